/*
 * Plays one video full screen over the game and reports back to GameActivity when it ends.
 * onCreate reads the video name, skip text, volume, subtitles and resume point from the intent
 * extras or, failing that, from the bundle GameActivity keeps, then builds the view, schedules
 * subtitles and calls playVideo. onPause records the position and hands the bundle back to
 * GameActivity; onResume, unless the screen is locked, replays from that position and reposts
 * subtitles. Completion, error or a tap on the skip text all route through finish, which notifies
 * GameActivity via sendCallback.
 */
package com.pelvotia.gamelib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FullScreenVideoPlayer extends Activity implements MediaPlayer.OnCompletionListener, View.OnClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener
{
	private static final String TAG 					= "FullScreenVideoPlayer";
	/**
	 * Kept static, like mStopPosition, so both outlive a destroyed instance; onPause writes the
	 * position into this bundle before passing it to GameActivity.
	 */
	private static Bundle		mExtras;
	
	private BlamVideoView 		mVideoView;
	private String				mFileName;
	private TextView			mSkip;
	private String				mSkipText;
	private TextView			mSubtitleBox;
	private ArrayList<VideoSubtitle> mSubtitles				= null;
	/**
	 * Playback position in milliseconds, taken from the player on pause and used both for seekTo
	 * and to offset subtitle delays.
	 */
	private static int			mStopPosition;
	private ScreenStateReceiver mScreenStateReceiver;
	private List<ShowSubtitleTask>	mShowSubtitleTasks;
	private List<HideSubtitleTask> mHideSubtitleTasks;
	private int 				mVolume = 100;
	private static FullScreenVideoPlayer mInstance;
	/**
	 * Set by pauseVideo so that resumeVideo restarts playback only after a real pause, not on the
	 * first onResume following onCreate.
	 */
	private boolean				mOnPauseCalled = false;
	private boolean				isGingerBreadOrLower = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);

		// Without a running GameActivity there is nowhere to report the end of the video, so the
		// app's launch intent is started with CLEAR_TOP and this activity closes.
		if (GameActivity.getInstance() == null)
		{
			Log.e (TAG, "Extras is null. Finishing");
			Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return;
		}
		
		mInstance = this;
		mExtras = getIntent().getExtras();
		
		// try to get bundle from parent if it's null.
		if (mExtras == null)
		{
			// Intent extras take priority; the bundle GameActivity holds covers a launch without
			// extras.
			mExtras = GameActivity.getInstance().getVideoBundle();
		}
		
		if (mExtras != null)
		{
			mFileName 		= mExtras.getString("videoName");
			mSkipText 		= mExtras.getString("skipText");
			// Bundle.getInt returns 0 for a missing key, so a bundle without "volume" plays
			// silently rather than at the default 100.
			mVolume			= mExtras.getInt("volume");
			mSubtitles		= mExtras.getParcelableArrayList("subtitles");
			mStopPosition	= mExtras.getInt("stopPosition", 0);
		}

		// A missing or empty name finishes at once, which still runs the GameActivity callback in
		// finish.
		if (mFileName != null && mFileName.equals("") == false)
		{	
			setContentView(R.layout.full_screen_video_layout);
			
			// Get the screen's display metrics
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

			// skip button:
			if (mSkipText != null && mSkipText.equals("") == false)
			{
				mSkip = (TextView)findViewById(R.id.skipText);
				mSkip.setText(mSkipText);
				mSkip.setOnClickListener(this);
				
				if (isGingerBreadOrLower && displayMetrics.heightPixels == 600)
				{
					// Bigger font on 600px-high pre-Honeycomb screens
					mSkip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
				}
			}

			// Set up the video view
			mVideoView = (BlamVideoView)findViewById(R.id.videoView);
			mVideoView.setIsFullVideo(true);
			mVideoView.setOnCompletionListener(this);
			mVideoView.setFocusable(true);
			mVideoView.setFocusableInTouchMode(true);

			mVideoView.setOnPreparedListener(this);
			mVideoView.setOnErrorListener(this);
			
			// Subtitles
			if (mSubtitles != null && mSubtitles.isEmpty() == false)
			{
				mShowSubtitleTasks = new ArrayList<ShowSubtitleTask>();
				mHideSubtitleTasks = new ArrayList<HideSubtitleTask>();
				mSubtitleBox = (TextView)findViewById(R.id.subtitlesText);
				
				if (isGingerBreadOrLower && displayMetrics.heightPixels == 600)
				{
					// Bigger font on 600px-high pre-Honeycomb screens
					mSubtitleBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
				}
				
				// One show and one hide runnable per subtitle, kept in parallel lists so
				// resumeVideo can cancel exactly these instances with removeCallbacks.
				for (int i = 0; i < mSubtitles.size(); i++)
				{
					mShowSubtitleTasks.add(new ShowSubtitleTask(i));
					mHideSubtitleTasks.add(new HideSubtitleTask());
				}
				postSubtitles();
			}
			
			playVideo();
		}
		else
		{
			// failed to load the video filename. Return to previous screen.
			finish();
		}

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		registerScreenBroadcastReceiver();
		// While the screen is locked playback stays paused; resumeVideo is public so it can be
		// called later.
		if (GameActivity.getInstance().isScreenLocked() == false)
		{
			resumeVideo();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		unRegisterScreenBroadcastReceiver();

		pauseVideo();
		if (GameActivity.getInstance() != null)
		{
			// save the stop position to extra.
			if (mExtras != null)
			{
				mExtras.putInt("stopPosition", mStopPosition);
				GameActivity.getInstance().setVideoBundle(mExtras);
			}
			
			// user goes out of app so we need to save the last opened Activity
			// and save all info to file
			GameActivity.checkIsApplicationInBackground();
			if (GameActivity.isApplicationInBackground())
			{
				GameActivity.getInstance().saveLastViewedActivity(this.getClass());
				GameActivity.getInstance().saveUserData();
				GameActivity.getInstance().pauseBfg();
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// Destroy Video
		super.onDestroy();
		if (mVideoView != null)
		{
			mVideoView.stopPlayback();
			mVideoView = null;
		}
	}
	
	private void registerScreenBroadcastReceiver()
	{
		final IntentFilter theFilter = new IntentFilter();
		/** System Defined Broadcast */
		theFilter.addAction(Intent.ACTION_USER_PRESENT);

		// A new receiver is made on every resume; onPause unregisters the current one.
		mScreenStateReceiver = new ScreenStateReceiver();
		registerReceiver(mScreenStateReceiver, theFilter);
	}
	
	private void unRegisterScreenBroadcastReceiver()
	{
		if (mScreenStateReceiver != null)
		{
			try
			{
				unregisterReceiver(mScreenStateReceiver);
			} catch (IllegalArgumentException e)
			{
				// receiver was not registered
			}
		}
	}

	public static FullScreenVideoPlayer getInstance()
	{
		return mInstance;
	}
	
	@SuppressLint("ParserError")
	private void playVideo()
	{
		String authority;

		try
		{
			// Reduces the name to its bare stem, e.g. "movies/intro.webm" becomes "intro".
			int index = mFileName.lastIndexOf("/");
			if (index != -1)
			{
				// remove path
				mFileName = mFileName.substring(index + 1, mFileName.length());
			}
			index = mFileName.lastIndexOf(".");
			if (index != -1)
			{
				// remove extension
				mFileName = mFileName.substring(0, index);
			}

			// tries to play the file:
			Log.d(TAG, "Try to play video: " + mFileName);

			Uri uri;
			
			if (GameActivity.USE_EXTENSION_FILES)
			{
				if (mFileName.endsWith(".webm") == false)
				{
					mFileName += ".webm";
				}
					
				authority = GameActivity.getGameTitle() + ".provider.VideoProvider";
				
				uri = Uri.parse("content://" + authority);
				uri = Uri.parse(uri + "/" + mFileName);
			}
			else
			{
				if (mFileName.endsWith(".webm") == true)
				{
					int pointIndex = mFileName.lastIndexOf(".");
					mFileName = mFileName.substring(0, pointIndex);
				}
				
				int id = getResources().getIdentifier(mFileName, "raw", getPackageName());
				uri = Uri.parse("android.resource://" + getPackageName() + "/raw/" + id);
			}
			
			mVideoView.setVideoURI(uri);
			mVideoView.requestFocus();
			// Seeking before preparation lets onPrepared start from the saved position, which is 0
			// on a first launch.
			mVideoView.seekTo(mStopPosition);

		} catch (Exception e)
		{
			Log.e(TAG, "error: " + e.getMessage(), e);
			if (mVideoView != null)
			{
				mVideoView.stopPlayback();
			}
		}
	}

	private void pauseVideo()
	{
		mOnPauseCalled = true;
		
		// The position is saved only while the video is playing, so a second pause keeps the first
		// position.
		if (mVideoView != null && mVideoView.isPlaying())
		{
			mStopPosition = mVideoView.getCurrentPosition();
			mVideoView.pause();
		}
	}

	public void resumeVideo()
	{
		if (mVideoView != null && mOnPauseCalled)
		{
			mOnPauseCalled = false;
			// Sets the URI again and seeks to mStopPosition; onPrepared then starts playback.
			playVideo();
			
			// recalculate subtitles:
			if (mSubtitles != null && mSubtitles.isEmpty() == false)
			{
				for (int i = 0; i < mSubtitles.size(); i++)
				{
					// Removing the pending runnables first keeps subtitles from the old schedule
					// from firing alongside the new one.
					mSubtitleBox.removeCallbacks(mShowSubtitleTasks.get(i));
					mSubtitleBox.removeCallbacks(mHideSubtitleTasks.get(i));
				}
				
				postSubtitles();
			}
		}
	}

	private void postSubtitles()
	{
		for (int i = 0; i < mSubtitles.size(); i++)
		{
			// Subtitle times are scaled by 1000 to match the millisecond stop position. Example:
			// with mStopPosition 5000, a subtitle from 3 to 8 shows at once and hides after 3000
			// ms; one from 10 to 12 shows after 5000 ms and hides after 7000 ms.
			float timing = mSubtitles.get(i).mStartTime * 1000.0f;
			// Only subtitles ending after the stop point are posted, with delays counted from the
			// stop point where playback starts (0 on a first launch); one already under way shows at once.
			if (mSubtitles.get(i).mEndTime * 1000.0f > mStopPosition)
			{
				mSubtitleBox.postDelayed(mShowSubtitleTasks.get(i), (int)Math.max(0, timing - mStopPosition));
				mSubtitleBox.postDelayed(mHideSubtitleTasks.get(i), (int)(mSubtitles.get(i).mEndTime * 1000.0f - mStopPosition));
			}
		}
	}
	
	@Override
	public void finish()
	{
		super.finish();
		
		// Zero for both resources disables the exit animation.
		this.overridePendingTransition(0, 0);
		
		// Every exit path ends here, so GameActivity learns of the video end and clears its saved
		// activity and playing flag.
		if (GameActivity.getInstance() != null)
		{
			sendCallback();
			GameActivity.getInstance().saveLastViewedActivity(null);
			GameActivity.getInstance().setVideoPlaying(false);
		}
	}
	
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// Volume is a 0–100 percentage mapped to the player's 0.0–1.0 scale, e.g. 50 becomes 0.5
		// on both channels.
		mp.setVolume(mVolume/100f, mVolume/100f);
		
		mVideoView.start();
	}

	@Override
	public void onClick(View v)
	{
		finish();
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		finish();
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		finish();
		// Handled: the player does not also call onCompletion, which would finish again.
		return true;
	}

	protected void sendCallback()
	{
		GameActivity.getInstance().onVideoEnd();
	}
	
	private class ShowSubtitleTask implements Runnable
	{
		private int mSubtitleIndex = 0;
		
		public ShowSubtitleTask(int subtitleIndex)
		{
			mSubtitleIndex = subtitleIndex;
		}
		
		public void run()
		{
			ShowSubtitle(mSubtitleIndex);
		}
	}
	
	public void ShowSubtitle(int index)
	{
		// Guards against an index beyond the list and a missing subtitle box.
		if (mSubtitleBox != null && mSubtitles != null && mSubtitles.size() > index)
		{
			mSubtitleBox.setText(mSubtitles.get(index).mText);
		}
	}
	
	private class HideSubtitleTask implements Runnable
	{
		public void run()
		{
			HideSubtitle();
		}
	}
	
	public void HideSubtitle()
	{
		if (mSubtitleBox != null)
		{
			mSubtitleBox.setText( "" );
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{ 
		// Back is swallowed, so the video can only be left through the skip text, completion or an
		// error.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			return true;
		}
		return super.onKeyDown(keyCode,msg);
	}
	
}
