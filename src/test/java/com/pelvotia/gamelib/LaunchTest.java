/*
 * Launches the example game with the Google store app, with the Amazon store app, and with no
 * store app. In each case it checks that the game starts, and whether billing became available.
 */
package com.pelvotia.gamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import org.junit.Test;

/** Job 1: a game starts through bfglib's cold start and branding, on both stores. */
public class LaunchTest extends GameTestBase
{
	@Test
	public void googleStartsTheGameAfterBrandingWithBilling()
	{
		installApp("com.android.vending");
		launch();

		ViewGroup content = game.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof GGEGLSurfaceView);
		assertTrue(GameActivity.IS_GAME_STARTED);
		assertTrue(GameActivity.mBillingAvailable);
		// bfglib posts branding completion, and the install id from ExampleGameActivity is
		// reported as a tracked action.
		assertTrue(logs("bfglib").contains("post BFGBRANDING_NOTIFICATION_COMPLETED"));
		assertTrue(logs("MobileAppTracker").contains("trackAction example_install"));
	}

	@Test
	public void amazonStartsTheGameFromResumeAndAsksForARestore()
	{
		setting("app_store", "amazon");
		setting("iap_default_product_id", "full_game");
		installApp("com.amazon.venezia");
		launch();

		assertTrue(GameActivity.isAmazon());
		assertTrue(GameActivity.IS_GAME_STARTED);
		assertTrue(GameActivity.mBillingAvailable);
		// On Amazon, the product named by the iap_default_product_id setting is restored, and the
		// engine is told of a resume.
		assertTrue(logs("bfglib").contains("restorePurchase full_game"));
		assertTrue(engine().contains("onResume GLThread"));
	}

	@Test
	public void storeThatCannotBeReachedAsksForTheCannotConnectDialog()
	{
		// With no store app installed, billing stays off and dialog 1 is asked for, yet the game
		// still starts.
		launch();

		assertTrue(GameActivity.IS_GAME_STARTED);
		assertFalse(GameActivity.mBillingAvailable);
		assertEquals(Integer.valueOf(1), shadowOf(game).getLastShownDialogId());
	}
}
