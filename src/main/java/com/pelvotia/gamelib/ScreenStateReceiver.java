package com.pelvotia.gamelib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Resumes what the locked screen held back once the user unlocks it: the game when it is
 * visible, else the open video player.
 */
public class ScreenStateReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Any action other than the user unlocking is ignored.
		if (!Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
			return;

		GameActivity game = GameActivity.getInstance();
		// A visible game takes priority; the video is resumed only when the game is absent or
		// hidden.
		if (game != null && game.isVisible())
		{
			game.resumeMusic();
		}
		else if (FullScreenVideoPlayer.getInstance() != null)
		{
			FullScreenVideoPlayer.getInstance().resumeVideo();
		}
	}
}
