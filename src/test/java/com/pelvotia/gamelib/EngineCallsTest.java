/*
 * Checks the GL thread's engine-facing calls against Robolectric's shadows: audio tracks, asset
 * files and device strings, saving and showing wallpapers, blocking dialogs, URLs and vibration.
 * Each test starts the example game through startGame, with the Google store installed, and calls
 * the thread's methods directly. The dialog calls do not return until their dialog is answered.
 * The test therefore runs each of them on a thread of its own through answer and clicks or cancels
 * the dialog from the test thread.
 */
package com.pelvotia.gamelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Jobs 12 to 16: the engine's calls for sound, files, device facts, wallpapers, dialogs and device actions. */
public class EngineCallsTest extends GameTestBase
{
	@Test
	public void soundGetsAnAudioTrackOfItsFormat()
	{
		GGEGLSurfaceView.GLThread thread = startGame();
		// Two channels and 16 bits give stereo 16-bit PCM. The buffer size and looping arguments
		// are not checked here.
		AudioTrack stereo = thread.androidCreateSound(22050, 2, 16, 4096, true).mAudioTrack;
		assertEquals(22050, stereo.getSampleRate());
		assertEquals(2, stereo.getChannelCount());
		assertEquals(AudioFormat.ENCODING_PCM_16BIT, stereo.getAudioFormat());

		// Any channel count other than 2 gives mono, and 8 bits gives 8-bit PCM.
		AudioTrack mono = thread.androidCreateSound(8000, 1, 8, 1024, false).mAudioTrack;
		assertEquals(1, mono.getChannelCount());
		assertEquals(AudioFormat.ENCODING_PCM_8BIT, mono.getAudioFormat());
	}

	@Test
	public void filesAndDeviceFacts()
	{
		GGEGLSurfaceView.GLThread thread = startGame();
		// music/one.ogg is a 9-byte asset. A missing asset gives null instead of an exception.
		assertEquals(9, thread.openAndroidFile("music/one.ogg").nLength);
		assertNull(thread.openAndroidFile("music/missing.ogg"));
		assertEquals(game.getFilesDir().getAbsolutePath(), thread.androidGetFilesDir());

		// Index 0 is the OS release, index 1 the model, and index 2 the display name of the
		// configured locale.
		assertEquals(Build.VERSION.RELEASE, thread.androidGetOSString(0));
		assertEquals(Build.MODEL, thread.androidGetOSString(1));
		assertEquals(game.getResources().getConfiguration().locale.getDisplayName(), thread.androidGetOSString(2));
		// Index 3 is a language code: German passes through as "de", while Korean comes back as
		// "en".
		Locale.setDefault(Locale.GERMANY);
		assertEquals("de", thread.androidGetOSString(3));
		Locale.setDefault(Locale.KOREA);
		assertEquals("en", thread.androidGetOSString(3));
		// Index 4 has no value and gives an empty string.
		assertEquals("", thread.androidGetOSString(4));

		assertEquals(game.getResources().getDisplayMetrics().widthPixels, thread.androidGetWindowWidth());
		assertEquals(Integer.valueOf(0), thread.androidGetScreenRotation());
		assertFalse(thread.androidIsFullBuild());
	}

	@Test
	public void wallpaperIsSavedToPicturesAndShown() throws Exception
	{
		GGEGLSurfaceView.GLThread thread = startGame();
		// The name is given as Sample.png, but both the asset read and the file saved are
		// sample.png, so the name is lower-cased before use.
		assertTrue(thread.androidSaveWallPaper("Sample.png"));
		InputStream asset = game.getAssets().open("wallpapers/sample.png");
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "sample.png");
		assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(saved.toPath()));
		// The saved file is also handed to the media scanner, so it shows up among the device's
		// pictures.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
		// Null and unknown names return false instead of throwing.
		assertFalse(thread.androidSaveWallPaper(null));
		assertFalse(thread.androidSaveWallPaper("missing.png"));

		// Showing a wallpaper starts ImageViewer. The intent is taken from the game and the viewer
		// is built here by hand.
		thread.androidShowWallPaper("Sample.png");
		Intent intent = shadowOf(game).getNextStartedActivity();
		ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class, intent).setup().get();
		ImageView image = (ImageView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		// The sample image is 8 pixels wide, which shows that the bitmap was decoded from the
		// asset.
		assertEquals(8, image.getDrawable().getIntrinsicWidth());

		// Pointing imageName at a path that does not exist makes ImageViewer finish without a
		// view.
		intent.putExtra("imageName", "wallpapers/missing.png");
		assertTrue(Robolectric.buildActivity(ImageViewer.class, intent).setup().get().isFinishing());
	}

	/**
	 * Runs the engine's call on a thread of its own and answers its dialog with the button, or
	 * with 0 cancels it as Back does.
	 */
	private static String answer(Callable<String> call, int button) throws Exception
	{
		// Remembers the last dialog from before the call, so the loop can tell when the call's own
		// dialog appears.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		FutureTask<String> task = new FutureTask<String>(call);
		new Thread(task).start();
		AlertDialog dialog = before;
		// Polls up to 500 times, 10 ms apart (about 5 seconds). Each round idles the main looper
		// so the dialog that the call posts is built.
		for (int i = 0; i < 500 && dialog == before; i++)
		{
			Thread.sleep(10);
			idle();
			dialog = ShadowAlertDialog.getLatestAlertDialog();
		}
		// The call must still be waiting while its dialog is up, which is what shows that it
		// blocks.
		assertFalse(task.isDone());
		// 0 can stand for cancel because the DialogInterface button constants are the nonzero
		// values -1, -2 and -3.
		if (button == 0)
			dialog.cancel();
		else
			dialog.getButton(button).performClick();
		// Lets the click or cancel handlers run, then waits up to 5 seconds for the blocked call
		// to return.
		idle();
		return task.get(5, TimeUnit.SECONDS);
	}

	@Test
	public void engineDialogsBlockTheCallingThreadUntilAnswered() throws Exception
	{
		final GGEGLSurfaceView.GLThread thread = startGame();
		// The positive button answers "0" and the negative button "1".
		assertEquals("0", answer(() -> thread.androidShowAlertBox("Quit?", "Leave the game?", "Yes", "No"),
				DialogInterface.BUTTON_POSITIVE));
		assertEquals("1", answer(() -> thread.androidShowAlertBox("Quit?", "Leave the game?", "Yes", "No"),
				DialogInterface.BUTTON_NEGATIVE));
		// A message box returns nothing, so the callable returns a marker once it unblocks. Its
		// only button is the neutral one.
		assertEquals("shown", answer(() -> {
			thread.androidShowMessageBox("Saved", "The game was saved.");
			return "shown";
		}, DialogInterface.BUTTON_NEUTRAL));

		// Cancelling an alert box, as Back does, gives an empty string instead of a button index.
		assertEquals("", answer(() -> thread.androidShowAlertBox("Quit?", "Leave the game?", "Yes", "No"), 0));
		assertEquals("cancelled", answer(() -> {
			thread.androidShowMessageBox("Saved", "The game was saved.");
			return "cancelled";
		}, 0));
	}

	@Test
	public void urlOpensAViewAndVibrateVibrates()
	{
		GGEGLSurfaceView.GLThread thread = startGame();
		// The URL is opened as an ACTION_VIEW intent with the URL as its data.
		thread.androidLaunchURL("https://example.com/news");
		Intent view = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/news", view.getDataString());

		thread.androidVibrate();
		Vibrator vibrator = game.getSystemService(Vibrator.class);
		assertTrue(shadowOf(vibrator).isVibrating());
		// Each vibration lasts 300 ms.
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
	}
}
