package com.bigfishgames.bfglib;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the publisher SDK bfglib's in-app purchase (billing is not rebuilt here). The
 * service connects only when the store's own app is installed. No payment is ever taken: a
 * purchase fails unpaid unless a test's own call to setAcceptsPayment(true) makes it succeed.
 */
public class bfgPurchase
{
	public enum bfgStoreType { google, amazon }

	private static final bfgPurchase sInstance = new bfgPurchase();

	private final Set<String> mPurchased = new HashSet<String>();
	private Activity mActivity;
	private boolean mInUse;
	private boolean mAcceptsPayment;

	public static bfgPurchase sharedInstance()
	{
		return sInstance;
	}

	/** For tests only. */
	public void setAcceptsPayment(boolean accepts)
	{
		mAcceptsPayment = accepts;
	}

	public void setupService(Activity activity)
	{
		mActivity = activity;
	}

	public boolean startUsingService()
	{
		bfgStoreType store = bfgStoreType.valueOf(bfgSettings.getString("app_store", "google"));
		String storeApp = store == bfgStoreType.amazon ? "com.amazon.venezia" : "com.android.vending";
		try
		{
			mActivity.getPackageManager().getPackageInfo(storeApp, 0);
			mInUse = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			mInUse = false;
		}
		return mInUse;
	}

	public void stopUsingService()
	{
		mInUse = false;
	}

	public void resumeUsingService()
	{
		startUsingService();
	}

	public void cleanupService()
	{
		mInUse = false;
		mActivity = null;
	}

	/** Returns false when the service is not in use; else asks the user and returns true. */
	public boolean startPurchase(String productId)
	{
		bfgManager.request("startPurchase " + productId);
		if (!mInUse)
			return false;
		NSNotificationCenter.defaultCenter().postNotification("NOTIFICATION_PURCHASE_STARTED", productId);
		NSNotificationCenter.defaultCenter().postNotification("NOTIFICATION_PURCHASE_ASKUSER", productId);
		return true;
	}

	public void completePurchase(String productId)
	{
		if (mAcceptsPayment)
		{
			mPurchased.add(productId);
			NSNotificationCenter.defaultCenter().postNotification("NOTIFICATION_PURCHASE_SUCCEEDED", productId);
		}
		else
		{
			NSNotificationCenter.defaultCenter().postNotification("NOTIFICATION_PURCHASE_FAILED", productId);
		}
	}

	public void restorePurchase(String productId)
	{
		bfgManager.request("restorePurchase " + productId);
		NSNotificationCenter.defaultCenter().postNotification(isPurchased(productId)
				? "NOTIFICATION_RESTORE_SUCCEEDED" : "NOTIFICATION_RESTORE_FAILED", productId);
	}

	public boolean isPurchased(String productId)
	{
		return mPurchased.contains(productId);
	}
}
