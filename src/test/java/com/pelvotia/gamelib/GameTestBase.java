/*
 * Shared setup for the game tests. Before each test it resets the static flags that GameActivity
 * keeps, because static fields outlive a single test. After each test it detaches the game from
 * bfglib's notification center. The settings and installed-package helpers must run before launch,
 * which builds the activity through setup and idles the main looper. Results are then read from
 * logged messages by tag.
 */
package com.pelvotia.gamelib;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bigfishgames.bfglib.bfgPurchase;
import com.pelvotia.gamelib.example.ExampleGameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Starts the example game as the program does and reads what the stand-ins report. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase
{
	/**
	 * Kept so tests can drive later lifecycle steps, such as a pause and resume after launch.
	 */
	protected ActivityController<? extends GameActivity> controller;
	protected GameActivity game;

	@Before
	public void resetLibraryState()
	{
		GameActivity.IS_GAME_STARTED = false;
		GameActivity.NEED_TO_START_GAME = false;
		GameActivity.IS_EXTENSION_DOWNLOADED = false;
		GameActivity.STARTED_TO_DOWNLOAD_EXTENSION_FILES = false;
		GameActivity.mBillingAvailable = false;
		GameActivity.mMainExpansionFile = null;
		GameActivity.g_GLThread = null;
		// Each test starts with purchases not accepted.
		bfgPurchase.sharedInstance().setAcceptsPayment(false);
	}

	@After
	public void removeObservers()
	{
		if (game != null)
		{
			NSNotificationCenter.defaultCenter().removeObserver(game);
			// Clears the video-playing flag so that it does not carry into the next test.
			game.setVideoPlaying(false);
		}
	}

	/** A setting of the game, as its manifest meta-data. */
	protected static void setting(String key, String value)
	{
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		// Edits the package info that Robolectric holds for this app, so the game reads these
		// values back as its manifest meta-data.
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg);
		// Meta-data is null until the first setting is made.
		if (info.applicationInfo.metaData == null)
			info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putString(key, value);
	}

	protected static void installApp(String packageName)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// Only the package name is set, so the package merely appears as installed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	protected void launch()
	{
		launch(ExampleGameActivity.class);
	}

	protected void launch(Class<? extends GameActivity> gameClass)
	{
		controller = Robolectric.buildActivity(gameClass).setup();
		// Runs what setup posted to the main thread, so start-up has finished before the test
		// reads any state.
		idle();
		game = controller.get();
	}

	/** Google store with its app installed, game started. */
	protected GGEGLSurfaceView.GLThread startGame()
	{
		installApp("com.android.vending");
		launch();
		// The GL thread is a static of GameActivity. It is reset to null before each test and set
		// again by the launch.
		return GameActivity.g_GLThread;
	}

	/** Another app's task comes to the top, as when the user leaves the game. */
	protected void sendToBackground()
	{
		ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
		other.topActivity = new ComponentName("com.example.other", "com.example.other.Main");
		// Replaces the running-task list with a single task whose top activity belongs to another
		// app.
		shadowOf(game.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(other));
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static List<String> logs(String tag)
	{
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}

	/** What the native engine stand-in received. */
	protected static List<String> engine()
	{
		return logs("GGEGameLib");
	}
}
