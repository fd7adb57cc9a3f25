package com.pelvotia.gamelib;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * The windowed video player: the full-screen player with its video view placed at the x, y, w, h
 * extras and not full, looping when the "looped" extra is true.
 */
public class VideoPlayer extends FullScreenVideoPlayer
{
	private boolean mLooped = false;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		// Null when the full-screen player finished without showing its layout.
		BlamVideoView videoView = (BlamVideoView)findViewById(R.id.videoView);
		if (videoView != null)
		{
			Bundle extras = getIntent().getExtras();
			// Width, height and margins are in pixels, with the top-left corner at x, y; a missing
			// extra reads as 0.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(extras.getInt("w"), extras.getInt("h"));
			params.leftMargin = extras.getInt("x");
			params.topMargin = extras.getInt("y");
			videoView.setLayoutParams(params);
			videoView.setIsFullVideo(false);
			mLooped = extras.getBoolean("looped");
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// Looping is set before handing on, so it is in place whatever the parent's onPrepared
		// does with playback.
		mp.setLooping(mLooped);
		super.onPrepared(mp);
	}
}
