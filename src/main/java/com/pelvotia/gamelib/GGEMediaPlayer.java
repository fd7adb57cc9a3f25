package com.pelvotia.gamelib;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Custom media player with multi-track playback support
 *
 */
public class GGEMediaPlayer {

	private static final String TAG = "GGEMediaPlayer";

	private static final GGEMediaPlayer instance = new GGEMediaPlayer();

	/** List of tracks that were requested while the application was in background. */
	private static final List<TrackInfo> musicThatWasStartedInBackground = new ArrayList<TrackInfo>();

    private MediaPlayer mFirstPlayer = null;
    private String mFirstChannelPath;
    private boolean mFirstChannelLooped = false;
    private boolean mFirstChannelPaused = false;

    private MediaPlayer mSecondPlayer = null;
    private String mSecondChannelPath;
    private boolean mSecondChannelLooped = false;
    private boolean mSecondChannelPaused = false;

    private MediaPlayer mThirdPlayer = null;
    private String mThirdChannelPath;
    private boolean mThirdChannelLooped = false;
    private boolean mThirdChannelPaused = false;

    /**
     * Channel volumes start at 0.0, so a track stays silent until setVolume has been called for
     * its channel.
     */
    private float mFirstChannelVolume = 0.0f;
    private float mSecondChannelVolume = 0.0f;
    private float mThirdChannelVolume = 0.0f;

    // Worker threads
	final Thread th1 = new Thread(new Runnable() {
		public void run() {
			try	{
				if(mFirstPlayer != null) {
					mFirstPlayer.release();
				}
				mFirstPlayer = new MediaPlayer();

				AssetFileDescriptor afd = null;
				try {
					if(GameActivity.USE_EXTENSION_FILES && GameActivity.mMainExpansionFile != null) {
						afd = GameActivity.mMainExpansionFile.getAssetFileDescriptor(mFirstChannelPath);
					}else {
						afd = GameActivity.getInstance().getAssets().openFd(mFirstChannelPath);
					}
					mFirstPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					mFirstPlayer.prepare();
				} catch(Exception e) {
					Log.v("BLAM_DEBUG", String.format("BlamMediaPlayer: error loading %1$s: %2$s", mFirstChannelPath, e));
				} finally {
					// Closing runs whether loading succeeded or not. setDataSource has already
					// been given the descriptor, offset and length, so the file is closed as soon
					// as prepare returns or fails.
					if(afd != null) {
						afd.close();
					}
				}

				// This runs even if loading failed above. Any IllegalStateException from start()
				// on an unprepared player falls to the outer catch, so the caller never sees it.
				mFirstPlayer.setVolume(mFirstChannelVolume, mFirstChannelVolume);
				mFirstPlayer.setLooping(mFirstChannelLooped);
				mFirstPlayer.start();
			} catch(Exception e)	{
				e.printStackTrace();
			}
		}
	});

	final Thread th2 = new Thread(new Runnable() {
		public void run() {
			try	{
				// The previous player on this channel is released before a new one replaces it, so
				// at most one player per channel holds native resources.
				if(mSecondPlayer != null) {
					mSecondPlayer.release();
				}
				mSecondPlayer = new MediaPlayer();

				AssetFileDescriptor afd = null;
				try	{
					if(GameActivity.USE_EXTENSION_FILES && GameActivity.mMainExpansionFile != null) {
						afd = GameActivity.mMainExpansionFile.getAssetFileDescriptor(mSecondChannelPath);
					}else {
						afd = GameActivity.getInstance().getAssets().openFd(mSecondChannelPath);
					}
					mSecondPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					mSecondPlayer.prepare();
				} catch(Exception e) {
					Log.v("BLAM_DEBUG", String.format("BlamMediaPlayer: error loading %1$s: %2$s", mSecondChannelPath, e));
				} finally {
					if(afd != null) {
						afd.close();
					}
				}

				mSecondPlayer.setVolume(mSecondChannelVolume, mSecondChannelVolume);
				mSecondPlayer.setLooping(mSecondChannelLooped);
				mSecondPlayer.start();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	});

	final Thread th3 = new Thread(new Runnable() {
		public void run() {
			try {
				if(mThirdPlayer != null) {
					mThirdPlayer.release();
				}
				mThirdPlayer = new MediaPlayer();

				AssetFileDescriptor afd = null;
				try	{
					if(GameActivity.USE_EXTENSION_FILES && GameActivity.mMainExpansionFile != null) {
						afd = GameActivity.mMainExpansionFile.getAssetFileDescriptor(mThirdChannelPath);
					}else {
						afd = GameActivity.getInstance().getAssets().openFd(mThirdChannelPath);
					}
					mThirdPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					mThirdPlayer.prepare();
				} catch(Exception e) {
					Log.v("BLAM_DEBUG", String.format("BlamMediaPlayer: error loading %1$s: %2$s", mThirdChannelPath, e));
				} finally {
					if(afd != null) {
						afd.close();
					}
				}

				mThirdPlayer.setVolume(mThirdChannelVolume, mThirdChannelVolume);
				mThirdPlayer.setLooping(mThirdChannelLooped);
				mThirdPlayer.start();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	});

	private GGEMediaPlayer() {}

	public static GGEMediaPlayer getInstance() {
		return instance;
	}

	/**
	 * Plays specified file in specified channel.
	 */
	public void play(int playerNumber, String path, boolean bLoops) {
		if (!GameActivity.getInstance().isVisible()) {
			// add this player to the list of players that should be started when application is restored.
			if (path!=null && !path.equals("")) {
				TrackInfo ts = new TrackInfo();
				ts.playerNumber = playerNumber;
				ts.path = path;
				ts.bLoops = bLoops;
				// While in background, requests are deduplicated by channel. Example:
				// play(1,"a",true) then play(1,"b",false) leaves only "b" queued for channel 1.
				musicThatWasStartedInBackground.remove(ts);
				musicThatWasStartedInBackground.add(ts);
			}
		}else {
			// play music track immediately.
			switch(playerNumber) {
				case 0: {
					playFirstChannel(path, bLoops);
				}
				break;
				case 1: {
					playSecondChannel(path, bLoops);
				}
				break;
				case 2: {
					playThirdChannel(path, bLoops);
				}
				break;
			}
		}
	}

    public void playFirstChannel(String firstChPath, boolean bLoops) {
    	mFirstChannelPath = firstChPath;
    	mFirstChannelLooped = bLoops;

    	if (th1.isInterrupted()) {
    		th1.interrupt();
    	}

    	// the playback setup runs on the calling thread; an empty path releases the channel.
    	if(mFirstChannelPath != null && !mFirstChannelPath.equals("")) {
			th1.run();
		} else {
			release(0);
		}
	}

    public void playSecondChannel(String secondChPath, boolean bLoops) {
    	mSecondChannelPath = secondChPath;
    	mSecondChannelLooped = bLoops;

    	if (th2.isInterrupted()) {
    		th2.interrupt();
    	}

    	// the playback setup runs on the calling thread; an empty path releases the channel.
    	if(mSecondChannelPath != null && !mSecondChannelPath.equals("")) {
    		th2.run();
    	} else {
			release(1);
		}
    }

	public void playThirdChannel(String thirdChPath, boolean bLoops) {
		mThirdChannelPath = thirdChPath;
		mThirdChannelLooped = bLoops;

		if (th3.isInterrupted()) {
			th3.interrupt();
		}

		// the playback setup runs on the calling thread; an empty path releases the channel.
		if(mThirdChannelPath != null && !mThirdChannelPath.equals("")) {
			th3.run();
		} else {
			release(2);
		}
	}

	/**
	 * Sets specified channel volume; the louder side is remembered for the next track on that channel.
	 * @param playerNumber player to set volume on
	 * @param fLeftVolume float representing left channel volume (0.0 - 1.0)
	 * @param fRightVolume float representing right channel volume (0.0 - 1.0)
	 */
	public void setVolume(int playerNumber, float fLeftVolume, float fRightVolume) {
		switch (playerNumber) {
			case 0:	{
				// Only one value is kept for the next track, applied to both sides. Example: left
				// 0.3, right 0.8 stores 0.8, and the next track on this channel starts at 0.8/0.8.
				mFirstChannelVolume = Math.max(fLeftVolume, fRightVolume);
				// With no player, only the stored value changes, and it takes effect when the
				// channel next starts a track.
				if (mFirstPlayer != null) {
					mFirstPlayer.setVolume(fLeftVolume, fRightVolume);
				}
			} break;

			case 1: {
				mSecondChannelVolume = Math.max(fLeftVolume, fRightVolume);
				if (mSecondPlayer != null) {
					mSecondPlayer.setVolume(fLeftVolume, fRightVolume);
				}
			} break;

			case 2: {
				mThirdChannelVolume = Math.max(fLeftVolume, fRightVolume);
				if (mThirdPlayer != null) {
					mThirdPlayer.setVolume(fLeftVolume, fRightVolume);
				}
			} break;
		}
	}

	public void stop(int playerNumber) {
		switch (playerNumber) {
			case 0: {
				try {
					if(mFirstPlayer != null) {
						// IllegalStateException from a player in the wrong state is logged, not
						// thrown, here and in the pause, resume and release methods.
						mFirstPlayer.stop();
					}
				}catch(IllegalStateException e) {
					Log.d(TAG, "stop("+playerNumber+") " + e.getMessage());
				}
			} break;

			case 1: {
				try {
					if(mSecondPlayer != null) {
						mSecondPlayer.stop();
					}
				}catch(IllegalStateException e) {
					Log.d(TAG, "stop("+playerNumber+") " + e.getMessage());
				}
			} break;

			case 2: {
				try {
					if(mThirdPlayer != null) {
						mThirdPlayer.stop();
					}
				}catch(IllegalStateException e) {
					Log.d(TAG, "stop("+playerNumber+") " + e.getMessage());
				}
			} break;
		}
	}

	public void resume(int playerNumber) {
		switch (playerNumber) {
			case 0: {
				try {
					// start() is called only after pause() set the flag, so resume does not start
					// a channel that was stopped or never paused.
					if(mFirstPlayer != null && mFirstChannelPaused) {
						mFirstPlayer.start();
					}
					// The flag is cleared even when there is no player.
					mFirstChannelPaused = false;
				}catch(IllegalStateException e) {
					Log.d(TAG, "resume("+playerNumber+") " + e.getMessage());
				}
			} break;

			case 1: {
				try {
					if(mSecondPlayer != null && mSecondChannelPaused) {
						mSecondPlayer.start();
					}
					mSecondChannelPaused = false;
				}catch(IllegalStateException e) {
					Log.d(TAG, "resume("+playerNumber+") " + e.getMessage());
				}
			} break;

			case 2: {
				try {
					if(mThirdPlayer != null && mThirdChannelPaused) {
						mThirdPlayer.start();
					}
					mThirdChannelPaused = false;
				}catch(IllegalStateException e) {
					Log.d(TAG, "resume("+playerNumber+") " + e.getMessage());
				}
			} break;
		}
	}

	public void pause(int playerNumber) {
		switch (playerNumber) {
			case 0: {
				try {
					// The flag is set only when a track was playing, so a later resume does not
					// restart a track that has finished.
					if(mFirstPlayer != null && mFirstPlayer.isPlaying()) {
						mFirstPlayer.pause();
						mFirstChannelPaused = true;
					}
				}catch(IllegalStateException e) {
					Log.d(TAG, "pause("+playerNumber+") " + e.getMessage());
				}
			} break;

			case 1: {
				try {
					if(mSecondPlayer != null && mSecondPlayer.isPlaying()) {
						mSecondPlayer.pause();
						mSecondChannelPaused = true;
					}
				}catch(IllegalStateException e) {
					Log.d(TAG, "pause("+playerNumber+") " + e.getMessage());
				}
			} break;

			case 2: {
				try {
					if(mThirdPlayer != null && mThirdPlayer.isPlaying()) {
						mThirdPlayer.pause();
						mThirdChannelPaused = true;
					}
				}catch(IllegalStateException e) {
					Log.d(TAG, "pause("+playerNumber+") " + e.getMessage());
				}
			} break;
		}
	}

	/**
	 * Releases the player of the given channel, ending its playback.
	 * @param playerNumber channel whose player is released
	 */
	public void release(int playerNumber) {
		switch (playerNumber) {
			case 0: {
				try {
					if(mFirstPlayer != null) {
						mFirstPlayer.release();
					}
					// Clearing the field makes setVolume, pause, resume and stop skip this channel
					// until a new track is played.
					mFirstPlayer = null;
					th1.interrupt();
				}catch(IllegalStateException e) {
					Log.d(TAG, "release("+playerNumber+") " + e.getMessage());
				}
			} break;

			case 1: {
				try {
					if(mSecondPlayer != null) {
						mSecondPlayer.release();
					}
					mSecondPlayer = null;
					th2.interrupt();
				}catch(IllegalStateException e) {
					Log.d(TAG, "release("+playerNumber+") " + e.getMessage());
				}
			} break;

			case 2: {
				try {
					if(mThirdPlayer != null) {
						mThirdPlayer.release();
					}
					mThirdPlayer = null;
					th3.interrupt();
				}catch(IllegalStateException e) {
					Log.d(TAG, "release("+playerNumber+") " + e.getMessage());
				}
			} break;
		}
	}

	/**
	 * Play all of the music that was added to the list while the application was in background.
	 */
	public void playMusicThatWasStartedInBackground() {
		// Each entry is handed back to play() and then removed, so a queued track is replayed at
		// most once per call.
		if (!musicThatWasStartedInBackground.isEmpty()) {
			for (Iterator<TrackInfo> iterator = musicThatWasStartedInBackground.iterator(); iterator.hasNext();) {
				TrackInfo ts = iterator.next();
				play(ts.playerNumber, ts.path, ts.bLoops);
				iterator.remove();
			}
		}
	}

	/**
	 * Internal class for storing track information for subsequent playback
	 */
	private class TrackInfo {
		public int playerNumber = -1;
		public String path = "";
		public boolean bLoops = false;

        @Override
        public boolean equals(Object o) {
            // Equality looks only at the channel number, so the background list holds at most one
            // request per channel; remove() drops an earlier request queued for the channel.
            TrackInfo ts = (TrackInfo) o;
            return this.playerNumber == ts.playerNumber;
        }
    }
}
