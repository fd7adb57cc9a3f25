package com.mobileapptracker;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the MobileAppTracker install and event tracker (an ad service, not rebuilt here).
 * No tracking server can be reached, so each tracked action is reported in the log and answered
 * with a failure code (neither 1, success, nor 2, already installed).
 */
public class MobileAppTracker
{
	private static final String TAG = "MobileAppTracker";

	public static final int FAILED = -1;

	public MobileAppTracker(Context context, String advertiserId, String key)
	{
	}

	public void setDebugMode(boolean debug)
	{
	}

	public int trackAction(String eventId)
	{
		Log.d(TAG, "trackAction " + eventId);
		return FAILED;
	}
}
