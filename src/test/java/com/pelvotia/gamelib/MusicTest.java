/*
 * Checks the engine's music channels on GGEMediaPlayer by reading its private MediaPlayer fields
 * through reflection, one field per channel number. Robolectric needs a media info for each source
 * before a shadow player can prepare it, which the @Before hook supplies.
 */
package com.pelvotia.gamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

/** Job 11: music channels. */
public class MusicTest extends GameTestBase
{
	@Before
	public void knowEveryTrack()
	{
		// Every source gets a 1000 ms duration and no preparation delay, so any track path can
		// play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	private static MediaPlayer channel(String field) throws Exception
	{
		Field player = GGEMediaPlayer.class.getDeclaredField(field);
		player.setAccessible(true);
		// Null when the channel holds no player.
		return (MediaPlayer) player.get(GGEMediaPlayer.getInstance());
	}

	@Test
	public void tracksPlayInTurnOnTheirChannels() throws Exception
	{
		GGEMediaPlayer music = startGame().androidCreateMediaPlayer();
		String[] fields = { "mFirstPlayer", "mSecondPlayer" };
		for (int number = 0; number < fields.length; number++)
		{
			music.setVolume(number, 0.2f, 0.6f);
			music.play(number, "music/one.ogg", true);
			MediaPlayer first = channel(fields[number]);
			music.play(number, "music/two.ogg", false);
			MediaPlayer second = channel(fields[number]);

			// A second track on the channel must end the first player and put a new, non-looping
			// one in its place.
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
			assertTrue(second.isPlaying());
			assertFalse(second.isLooping());
			assertEquals(0.6f, shadowOf(second).getLeftVolume(), 0f);
			music.pause(number);
			assertFalse(second.isPlaying());
			music.resume(number);
			assertTrue(second.isPlaying());
			music.release(number);
			assertNull(channel(fields[number]));
		}
		// No BLAM_DEBUG log entry is allowed over both channels.
		assertTrue(logs("BLAM_DEBUG").isEmpty());
	}

	@Test
	public void trackAskedForInTheBackgroundPlaysOnResume() throws Exception
	{
		GGEMediaPlayer music = startGame().androidCreateMediaPlayer();
		controller.pause().stop();
		music.play(2, "music/one.ogg", true);
		// While the activity is stopped the track is only held; channel 2 has no player until the
		// restart and resume.
		assertNull(channel("mThirdPlayer"));

		controller.restart().resume();
		assertTrue(channel("mThirdPlayer").isPlaying());
	}
}
