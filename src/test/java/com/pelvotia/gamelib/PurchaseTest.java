/*
 * Runs purchases from the engine's GLThread against bfglib's bfgPurchase, whose payment is refused
 * unless setAcceptsPayment(true) is called, and checks the engine's buy callbacks, the billing
 * dialogs and the restore notification.
 */
package com.pelvotia.gamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.bigfishgames.bfglib.bfgPurchase;

import org.junit.Test;

import java.util.Locale;

/** Job 6: purchases through bfglib, and the billing dialogs. */
public class PurchaseTest extends GameTestBase
{
	@Test
	public void unpaidPurchaseFailsAndShowsTheBillingDialog()
	{
		GGEGLSurfaceView.GLThread thread = startGame();
		// The answer of a posted purchase is returned by the next call.
		assertFalse(thread.bfgBeginPurchase());
		idle();
		assertTrue(thread.bfgBeginPurchase());

		assertTrue(engine().contains("onBuyFailed GLThread"));
		assertEquals(Integer.valueOf(2), shadowOf(game).getLastShownDialogId());
		assertFalse(thread.bfgIsPurchase());
	}

	@Test
	public void paidPurchaseEndsTheBuyAndIsRestored()
	{
		setting("iap_default_product_id", "paid_product");
		GGEGLSurfaceView.GLThread thread = startGame();
		// The shared bfgPurchase keeps this flag, so completePurchase records the product and
		// posts success, and the restore below finds it.
		bfgPurchase.sharedInstance().setAcceptsPayment(true);
		thread.bfgBeginPurchase();
		idle();

		assertTrue(engine().contains("onBuyEnd GLThread"));
		// The paid buy is also reported to MobileAppTracker, which only logs the action.
		assertTrue(logs("MobileAppTracker").contains("trackAction example_unlock"));
		assertTrue(thread.bfgIsPurchase());

		thread.bfgRestorePurchase();
		idle();
		assertTrue(logs("bfglib").contains("post NOTIFICATION_RESTORE_SUCCEEDED"));
	}

	@Test
	public void purchaseDoesNotBeginWithoutBilling()
	{
		launch();
		GGEGLSurfaceView.GLThread thread = GameActivity.g_GLThread;
		thread.bfgBeginPurchase();
		idle();
		assertFalse(thread.bfgBeginPurchase());
		// startPurchase posts ASKUSER only while the service is in use, which needs the store's
		// own app to be installed.
		assertFalse(logs("bfglib").contains("post NOTIFICATION_PURCHASE_ASKUSER"));
	}

	@Test
	public void learnMoreOpensTheHelpPageForTheLocale()
	{
		startGame();
		// The default locale set after startup still picks the help page, fr-ca for Canadian
		// French.
		Locale.setDefault(Locale.CANADA_FRENCH);
		AlertDialog dialog = (AlertDialog) game.onCreateDialog(3, null);
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();

		assertEquals("https://help.example.com/fr-ca/purchases", shadowOf(game).getNextStartedActivity().getDataString());
	}
}
