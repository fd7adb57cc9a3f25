/*
 * Checks that bfglib services called from the engine's GLThread reach the bfglib log, and that
 * more games sends the engine back to its main menu through WatermarkActivity.
 */
package com.pelvotia.gamelib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

/** Job 7: reporting and services reach bfglib; more games returns to the engine's main menu. */
public class PublisherServicesTest extends GameTestBase
{
	@Test
	public void reportingAndServicesReachBfglib()
	{
		GGEGLSurfaceView.GLThread thread = startGame();
		thread.bfgLogLevelStart("level_3");
		thread.bfgSupport();
		idle();

		assertTrue(logs("bfglib").containsAll(Arrays.asList("logLevelStart level_3", "showSupport")));
		// bfgManager.isSplashSent always answers false.
		assertFalse(thread.bfgSplashSent());
	}

	@Test
	public void moreGamesReturnsToTheMainMenuThroughTheEngine()
	{
		GGEGLSurfaceView.GLThread thread = startGame();
		thread.bfgMoreGames();
		// The watermark activity is built from the intent the game started; it must finish at once
		// and tell the engine the main menu was tapped.
		WatermarkActivity watermark = Robolectric.buildActivity(WatermarkActivity.class,
				shadowOf(game).getNextStartedActivity()).setup().get();

		assertTrue(watermark.isFinishing());
		assertTrue(engine().contains("onLibMainMenuTap GLThread"));
	}
}
