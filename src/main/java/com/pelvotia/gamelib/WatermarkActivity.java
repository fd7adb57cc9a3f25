/*
 * Opens bfglib's more-games view and finishes at once, without ever setting a content view of its
 * own.
 */
package com.pelvotia.gamelib;

import android.app.Activity;
import android.os.Bundle;

import com.bigfishgames.bfglib.bfgManager;

/**
 * Shows bfglib's more-games dashboard and finishes.
 */
public class WatermarkActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		bfgManager.showMoreGames();
		finish();
	}
}
