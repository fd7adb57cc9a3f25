package com.bigfishgames.bfglib;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Stand-in for the publisher SDK bfglib (not rebuilt here): settings are the application's
 * manifest meta-data, read through the activity given to bfgManager.initializeWithActivity.
 */
public class bfgSettings
{
	public static String getString(String key, String defaultValue)
	{
		Activity activity = bfgManager.sActivity;
		try
		{
			Bundle metaData = activity.getPackageManager()
					.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (metaData != null && metaData.get(key) != null)
				return String.valueOf(metaData.get(key));
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		return defaultValue;
	}
}
