package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Replacement for Google's expansion zip library (not served by Maven Central): opens an
 * expansion file (a zip) and hands out descriptors over the data of its stored, uncompressed
 * entries. The zip is read by Apache commons-compress.
 */
public class ZipResourceFile
{
	private final File mFile;
	private final ZipFile mZip;

	public ZipResourceFile(String zipFileName) throws IOException
	{
		mFile = new File(zipFileName);
		mZip = ZipFile.builder().setFile(mFile).get();
	}

	/**
	 * A descriptor over the zip file at the entry's data, or null when there is no such stored
	 * entry.
	 */
	public AssetFileDescriptor getAssetFileDescriptor(String assetPath)
	{
		ZipArchiveEntry entry = mZip.getEntry(assetPath);
		if (entry == null || entry.getMethod() != ZipArchiveEntry.STORED)
			return null;
		try
		{
			// Opening the raw stream resolves the entry's data offset from its local header.
			InputStream raw = mZip.getRawInputStream(entry);
			raw.close();
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY);
			return new AssetFileDescriptor(pfd, entry.getDataOffset(), entry.getSize());
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
