package com.pelvotia.gamelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.IOException;

/**
 * Opens the game's main expansion file, main.VERSION.PACKAGE.obb in the OBB folder, so that the
 * game starts when it comes back. Downloading the file from Google Play's servers is not rebuilt:
 * when it is missing or of another size, a message says the game's data could not be downloaded
 * and the game closes when it comes back.
 */
public class ExtensionDownloader extends Activity
{
	private static final String TAG = "ExtensionDownloader";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		File file = new File(getObbDir(), "main." + GameActivity.mExtFileVersion + "." + getPackageName() + ".obb");
		// Any size mismatch counts as failure, even one byte over; fileOfAnotherSizeClosesTheGame
		// relies on this.
		if (file.isFile() && file.length() == GameActivity.mExtFileSize)
		{
			try
			{
				GameActivity.mMainExpansionFile = new ZipResourceFile(file.getPath());
				GameActivity.IS_EXTENSION_DOWNLOADED = true;
				// The game reads these flags when it comes back; finish returns to it.
				GameActivity.NEED_TO_START_GAME = true;
				finish();
				return;
			}
			catch (IOException e)
			{
				// A file that cannot be opened falls through to the failure dialog below.
				Log.e(TAG, "Cannot open " + file, e);
			}
		}

		// Set before the dialog; because it cannot be cancelled, OK is the only way out.
		GameActivity.FORCED_CLOSE = true;
		new AlertDialog.Builder(this)
				.setMessage(R.string.extension_download_failed)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				})
				.show();
	}
}
