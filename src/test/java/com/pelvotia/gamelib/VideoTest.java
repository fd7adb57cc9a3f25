/*
 * Drives the engine's video calls on the GLThread and opens, with Robolectric, the player activity
 * the game starts. Subtitles, volume, skip text and the rect are set before androidVideoPlay; the
 * tests call onPrepared with a fresh MediaPlayer and idle the main looper for set times before
 * reading the views. Each way of ending must report onVideoEnd exactly once.
 */
package com.pelvotia.gamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/** Jobs 9 and 10: the engine's videos, full screen and windowed. */
public class VideoTest extends GameTestBase
{
	/**
	 * The last player opened, kept so a test can pause, resume or stop it.
	 */
	private ActivityController<? extends FullScreenVideoPlayer> player;

	private FullScreenVideoPlayer open(Class<? extends FullScreenVideoPlayer> type)
	{
		// Takes the next activity the game started and fails unless it is of the expected class.
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		player = Robolectric.buildActivity(type, intent).setup();
		return player.get();
	}

	private static int videoEnds()
	{
		// Counting, not just finding, catches a second end report.
		return Collections.frequency(engine(), "onVideoEnd GLThread");
	}

	private static String textAfter(Activity activity, int id, long millis)
	{
		// Advances the main looper's clock first, so timed subtitle changes have run before the
		// text is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void fullScreenVideoShowsSubtitlesAndSkipEndsItOnce()
	{
		GGEGLSurfaceView.GLThread thread = startGame();
		thread.androidVideoAddSubtitle("Hello", 1f, 2f);
		thread.androidVideoAddSubtitle("World", 3f, 4f);
		// Volume 50 comes out as 0.5 on the MediaPlayer given to onPrepared.
		thread.androidSetVideoVolume(50);
		thread.androidVideoPlay("movies/intro.webm", false, "Skip intro");
		FullScreenVideoPlayer video = open(FullScreenVideoPlayer.class);

		MediaPlayer mediaPlayer = new MediaPlayer();
		video.onPrepared(mediaPlayer);
		assertEquals(0.5f, shadowOf(mediaPlayer).getLeftVolume(), 0f);
		assertEquals("Skip intro", textAfter(video, R.id.skipText, 0));
		// Times add up from onPrepared: at 1500 ms Hello (1 to 2 s) shows, at 2500 ms the gap is
		// empty, at 3500 ms World (3 to 4 s) shows.
		assertEquals("Hello", textAfter(video, R.id.subtitlesText, 1500));
		assertEquals("", textAfter(video, R.id.subtitlesText, 1000));
		assertEquals("World", textAfter(video, R.id.subtitlesText, 1000));

		video.findViewById(R.id.skipText).performClick();
		assertTrue(video.isFinishing());
		assertEquals(1, videoEnds());
	}

	@Test
	public void errorEndsTheVideoOnce()
	{
		startGame().androidVideoPlay("intro", false, "");
		FullScreenVideoPlayer video = open(FullScreenVideoPlayer.class);
		VideoView videoView = video.findViewById(R.id.videoView);
		assertEquals("", textAfter(video, R.id.skipText, 0));

		// An error must finish the player and report the end once, as skip does.
		assertTrue(shadowOf(videoView).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
		assertTrue(video.isFinishing());
		assertEquals(1, videoEnds());
	}

	@Test
	public void emptyVideoNameFinishesWithoutPlaying()
	{
		startGame().androidVideoPlay("", false, "Skip");
		FullScreenVideoPlayer video = open(FullScreenVideoPlayer.class);

		assertTrue(video.isFinishing());
		// An empty name finishes the activity before any VideoView is placed.
		assertNull(video.findViewById(R.id.videoView));
	}

	@Test
	public void subtitlesFollowTheStopPositionWhenResumedOrReopened()
	{
		GGEGLSurfaceView.GLThread thread = startGame();
		thread.androidVideoAddSubtitle("Intro line", 1f, 2f);
		thread.androidVideoAddSubtitle("Chapter one", 3.5f, 4.5f);
		thread.androidVideoAddSubtitle("Chapter two", 6f, 7f);
		thread.androidVideoPlay("story", false, "");
		controller.pause().stop();
		FullScreenVideoPlayer video = open(FullScreenVideoPlayer.class);
		video.onPrepared(new MediaPlayer());
		((VideoView) video.findViewById(R.id.videoView)).seekTo(4000);

		// After the seek to 4000 ms, pause and resume show Chapter one (3.5 to 4.5 s) at once; at
		// 5.9 s nothing shows; at 6.1 s Chapter two (6 to 7 s) shows.
		player.pause().resume();
		assertEquals("Chapter one", textAfter(video, R.id.subtitlesText, 0));
		assertEquals("", textAfter(video, R.id.subtitlesText, 1900));
		assertEquals("Chapter two", textAfter(video, R.id.subtitlesText, 200));

		sendToBackground();
		player.pause().stop();
		assertTrue(engine().contains("saveUserData GLThread"));
		// The player reopened after the save and restart must pick up the subtitles from the same
		// 4 s position.
		controller.restart();
		video = open(FullScreenVideoPlayer.class);
		assertEquals("Chapter one", textAfter(video, R.id.subtitlesText, 0));
		assertEquals("", textAfter(video, R.id.subtitlesText, 1900));
		assertEquals("Chapter two", textAfter(video, R.id.subtitlesText, 200));
	}

	@Test
	public void windowedVideoIsPlacedAtItsRectAndLoops()
	{
		GGEGLSurfaceView.GLThread thread = startGame();
		thread.androidVideoSetRect(10, 20, 300, 200);
		thread.androidVideoPlay("intro", true, "");
		FullScreenVideoPlayer video = open(VideoPlayer.class);

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) video.findViewById(R.id.videoView).getLayoutParams();
		// The rect 10, 20, 300, 200 becomes the VideoView's left and top margins, width and
		// height.
		assertEquals(Arrays.asList(10, 20, 300, 200), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
		MediaPlayer mediaPlayer = new MediaPlayer();
		video.onPrepared(mediaPlayer);
		assertTrue(mediaPlayer.isLooping());

		// The rect serves one play.
		thread.androidVideoPlay("intro", false, "");
		assertEquals(FullScreenVideoPlayer.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
	}
}
