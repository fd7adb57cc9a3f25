package com.pelvotia.gamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 6 and 8 on the Amazon store. A class of its own: the game view reads the store once per
 * process, and each test class runs in a process of its own.
 */
public class AmazonStoreTest extends GameTestBase
{
	@Before
	public void startOnAmazon()
	{
		setting("app_store", "amazon");
		// The game title also serves as the package in the Amazon link: p=com.example.game.
		setting("game_title", "com.example.game");
		// Amazon's store app must be installed; with no store app the game asks for the
		// cannot-connect dialog instead.
		installApp("com.amazon.venezia");
		launch();
	}

	@Test
	public void tellAFriendMailsTheAmazonLink()
	{
		GameActivity.g_GLThread.bfgTaF();
		idle();

		Intent mail = TellAFriendTest.sentMail(game);
		assertEquals("Check out Game Library for Kindle", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I am playing Game Library on Kindle. Get it here: "
				+ "http://www.amazon.com/gp/mas/dl/android?p=com.example.game", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void failedPurchaseReachesTheEngineWithoutADialog()
	{
		GameActivity.g_GLThread.bfgBeginPurchase();
		idle();

		assertTrue(engine().contains("onBuyFailed GLThread"));
		// On Amazon a failed purchase goes only to the engine, with no dialog.
		assertNull(shadowOf(game).getLastShownDialogId());
	}
}
