package com.bigfishgames.bfglib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the publisher SDK bfglib (not rebuilt here). The first resume after
 * initialisation posts the cold start, later ones the warm start; branding has no film to show
 * and completes at once; the more-games dashboard closes straight back to the main menu. Every
 * other service (ads, support, terms, privacy, sequel, splash, rating, tell a friend) and every
 * reporting event is only reported in the log; the splash is never sent.
 */
public class bfgManager
{
	static final String TAG = "bfglib";

	static Activity sActivity;
	private static boolean sColdStartPosted;

	public static void initializeWithActivity(Activity activity, Bundle savedInstanceState)
	{
		sActivity = activity;
		sColdStartPosted = false;
		request("initializeWithActivity");
	}

	public static void activityCreated(Activity activity)
	{
		request("activityCreated");
	}

	public static void resume(Class<?> activityClass)
	{
		String name = sColdStartPosted ? "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED"
				: "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE";
		sColdStartPosted = true;
		NSNotificationCenter.defaultCenter().postNotification(name, null);
	}

	public static void pause(Class<?> activityClass)
	{
		request("pause");
	}

	public static void destroy()
	{
		request("destroy");
	}

	/** Runs the runnable on the main thread. */
	public static void postRunnable(Runnable runnable)
	{
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public static void startBranding()
	{
		request("startBranding");
		postRunnable(new Runnable()
		{
			public void run()
			{
				NSNotificationCenter.defaultCenter().postNotification("BFGBRANDING_NOTIFICATION_COMPLETED", null);
			}
		});
	}

	public static void showMoreGames()
	{
		request("showMoreGames");
		NSNotificationCenter.defaultCenter().postNotification("BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null);
	}

	/** A service or reporting event that the stand-in only reports. */
	public static void request(String call)
	{
		Log.d(TAG, call);
	}

	public static boolean isSplashSent()
	{
		return false;
	}
}
