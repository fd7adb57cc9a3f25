/*
 * Static pass-throughs from the game to bfglib. Most methods send bfgManager a named request
 * string, purchase calls go to bfgPurchase's shared instance, and the main-menu tap goes to
 * GGEGameLib together with the GL thread. The class keeps no state of its own.
 */
package com.pelvotia.gamelib;

import android.app.Activity;

import com.bigfishgames.bfglib.bfgManager;
import com.bigfishgames.bfglib.bfgPurchase;

/**
 * Hands the game's publisher calls (branding, purchases, ads, services and reporting) on to
 * bfglib, and the promo dashboard's main-menu tap on to the engine.
 */
public class BFGWrapper
{
	public static void showBranding()
	{
		bfgManager.startBranding();
	}

	public static void onMainMenuTapped(GGEGLSurfaceView.GLThread thread)
	{
		// The thread is handed on unchanged, so GGEGameLib knows which GL thread the tap belongs
		// to.
		GGEGameLib.onLibMainMenuTap(thread);
	}

	/** Returns whether the purchase began. */
	public static boolean beginPurchase(String productId)
	{
		return bfgPurchase.sharedInstance().startPurchase(productId);
	}

	public static void restorePurchase(String productId)
	{
		bfgPurchase.sharedInstance().restorePurchase(productId);
	}

	public static boolean isPurchased(String productId)
	{
		return bfgPurchase.sharedInstance().isPurchased(productId);
	}

	public static void startAds()
	{
		// Requests are plain command strings. Any argument is appended after one space, as
		// setAdsOrigin and the log calls below do.
		bfgManager.request("startAds");
	}

	public static void stopAds()
	{
		bfgManager.request("stopAds");
	}

	public static void setAdsOrigin(int origin)
	{
		// For example, origin 2 sends "setAdsOrigin 2".
		bfgManager.request("setAdsOrigin " + origin);
	}

	public static void showSupport()
	{
		bfgManager.request("showSupport");
	}

	public static void showTerms()
	{
		bfgManager.request("showTerms");
	}

	public static void showPrivacy()
	{
		bfgManager.request("showPrivacy");
	}

	public static void showTaF()
	{
		bfgManager.request("showTaF");
	}

	public static void showSequel()
	{
		bfgManager.request("showSequel");
	}

	public static boolean isSplashSent()
	{
		return bfgManager.isSplashSent();
	}

	public static void showSplash(Activity activity)
	{
		bfgManager.request("showSplash");
	}

	public static void rateInGame(Activity activity)
	{
		bfgManager.request("rateInGame");
	}

	public static void logMainMenuShown()
	{
		bfgManager.request("logMainMenuShown");
	}

	public static void logRateMainMenuCanceled()
	{
		bfgManager.request("logRateMainMenuCanceled");
	}

	public static void logOptionsShown()
	{
		bfgManager.request("logOptionsShown");
	}

	public static void logPurchaseMainMenuShown()
	{
		bfgManager.request("logPurchaseMainMenuShown");
	}

	public static void logPurchasePayWallShown(String paywallId)
	{
		// String concatenation turns a null paywallId into the text "null" rather than failing.
		bfgManager.request("logPurchasePayWallShown " + paywallId);
	}

	public static void logLevelStart(String levelId)
	{
		bfgManager.request("logLevelStart " + levelId);
	}

	public static void logLevelFinished(String levelId)
	{
		bfgManager.request("logLevelFinished " + levelId);
	}

	public static void logGameCompleted()
	{
		bfgManager.request("logGameCompleted");
	}
}
