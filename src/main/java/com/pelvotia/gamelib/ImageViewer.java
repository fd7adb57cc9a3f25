package com.pelvotia.gamelib;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the image named by the "imageName" extra full screen, read from the main expansion file
 * when it is loaded, else from the assets; a name it cannot open finishes it.
 */
public class ImageViewer extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bitmap bitmap = null;
		try
		{
			// An IOException, such as from a missing asset, leaves bitmap null, and the viewer
			// finishes below.
			InputStream in = open(getIntent().getStringExtra("imageName"));
			if (in != null)
			{
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			}
		}
		catch (IOException e)
		{
		}

		// Also null when the stream does not decode to an image.
		if (bitmap == null)
		{
			finish();
			return;
		}

		ImageView imageView = new ImageView(this);
		imageView.setBackgroundColor(Color.BLACK);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageBitmap(bitmap);
		setContentView(imageView);
	}

	private InputStream open(String name) throws IOException
	{
		// While expansion files are in use, only the expansion file is searched, with no fallback
		// to the assets.
		if (GameActivity.USE_EXTENSION_FILES && GameActivity.mMainExpansionFile != null)
		{
			AssetFileDescriptor afd = GameActivity.mMainExpansionFile.getAssetFileDescriptor(name);
			// A name that is not in the expansion file gives null.
			return afd == null ? null : afd.createInputStream();
		}
		return getAssets().open(name);
	}
}
