/*
 * Runs a game subclass that uses expansion file version 3, against a real zip written into
 * Robolectric's OBB folder. On launch such a game does not start; it opens ExtensionDownloader
 * instead. Running the downloader, then pausing and resuming the game, either starts the game or,
 * when the size differs, finishes it. A started game serves stored zip entries as a file
 * descriptor and offset, and serves videos through a content URI.
 */
package com.pelvotia.gamelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.VideoView;

import com.pelvotia.gamelib.example.ExampleGameActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Job 2: the game starts from its main expansion file and reads its files from it. */
public class ExpansionFilesTest extends GameTestBase
{
	public static class ExpansionGame extends ExampleGameActivity
	{
		/**
		 * Static because Robolectric creates the activity, not the test. Each test sets it before
		 * launch to the written file's size, or one byte more.
		 */
		static long size;

		@Override
		public boolean isUsingExtensionFiles()
		{
			return true;
		}

		@Override
		public int getExtFileVersion()
		{
			return 3;
		}

		@Override
		public long getExtFileSize()
		{
			return size;
		}
	}

	/**
	 * Written as a stored entry, so these exact bytes lie in the zip file and can be read at an
	 * offset.
	 */
	private static final byte[] DATA = "main theme".getBytes();

	private static long writeExpansionFile() throws Exception
	{
		// Robolectric has no external storage, where the OBB folder lies, until one is added.
		ShadowEnvironment.addExternalDir("sdcard");
		Context app = RuntimeEnvironment.getApplication();
		File obb = new File(app.getObbDir(), "main.3." + app.getPackageName() + ".obb");
		obb.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb));
		// A compressed entry, which openAndroidFile answers with null further down.
		zip.putNextEntry(new ZipEntry("readme.txt"));
		zip.write("compressed".getBytes());
		ZipEntry entry = new ZipEntry("music/theme.ogg");
		// A STORED entry needs its size and CRC set before it is written, as ZipOutputStream
		// requires.
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(DATA.length);
		CRC32 crc = new CRC32();
		crc.update(DATA);
		entry.setCrc(crc.getValue());
		zip.putNextEntry(entry);
		zip.write(DATA);
		zip.close();
		// The file's length, which the downloader compares with getExtFileSize.
		return obb.length();
	}

	private Intent launchUntilDownloader()
	{
		installApp("com.android.vending");
		launch(ExpansionGame.class);
		// The game is not started on launch; instead, the next activity it starts is the
		// downloader.
		assertFalse(GameActivity.IS_GAME_STARTED);
		Intent downloader = shadowOf(game).getNextStartedActivity();
		assertEquals(ExtensionDownloader.class.getName(), downloader.getComponent().getClassName());
		return downloader;
	}

	@Test
	public void downloadedFileStartsTheGameAndServesItsStoredEntries() throws Exception
	{
		ExpansionGame.size = writeExpansionFile();
		setting("game_title", "com.example.game");
		Robolectric.buildActivity(ExtensionDownloader.class, launchUntilDownloader()).setup();
		// The game starts only when it comes back to the front, so a pause and resume follow the
		// downloader.
		controller.pause().resume();

		assertTrue(GameActivity.IS_GAME_STARTED);
		GGEGLSurfaceView.GLThread.GGEAndroidFile file = GameActivity.g_GLThread.openAndroidFile("music/theme.ogg");
		assertEquals(DATA.length, file.nLength);
		FileInputStream in = new FileInputStream(file.fd);
		// The entry's bytes begin at nStartOffset inside the whole zip's descriptor, so reading
		// from there returns DATA.
		in.getChannel().position(file.nStartOffset);
		byte[] read = new byte[DATA.length];
		assertEquals(DATA.length, in.read(read));
		assertArrayEquals(DATA, read);
		assertEquals(null, GameActivity.g_GLThread.openAndroidFile("readme.txt"));

		// The expected URI is the game_title setting made above plus .provider.VideoProvider, then
		// the file name without its folder.
		GameActivity.g_GLThread.androidVideoPlay("movies/intro.webm", false, "");
		FullScreenVideoPlayer video = Robolectric.buildActivity(FullScreenVideoPlayer.class,
				shadowOf(game).getNextStartedActivity()).setup().get();
		assertEquals("content://com.example.game.provider.VideoProvider/intro.webm",
				shadowOf((VideoView) video.findViewById(R.id.videoView)).getVideoURIString());
	}

	@Test
	public void fileOfAnotherSizeClosesTheGame() throws Exception
	{
		// One byte more than the written file, so the downloader's size check fails and it sets
		// FORCED_CLOSE.
		ExpansionGame.size = writeExpansionFile() + 1;
		Robolectric.buildActivity(ExtensionDownloader.class, launchUntilDownloader()).setup();
		assertTrue(GameActivity.FORCED_CLOSE);

		// On resume, FORCED_CLOSE makes the game finish instead of starting.
		controller.pause().resume();
		assertTrue(game.isFinishing());
		assertFalse(GameActivity.IS_GAME_STARTED);
	}
}
