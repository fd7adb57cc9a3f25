package com.pelvotia.gamelib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;

import com.bigfishgames.bfglib.NSNotificationCenter;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;


/** Job 3: pause, resume, unlock and halt. */
public class LifecycleTest extends GameTestBase
{
	@Test
	public void userDataIsSavedOnlyWhenTheAppGoesToTheBackground()
	{
		startGame();
		controller.pause();
		assertTrue(engine().contains("onPause GLThread"));
		assertFalse(engine().contains("saveUserData GLThread"));
		assertTrue(logs("bfglib").contains("pause"));

		controller.resume();
		sendToBackground();
		controller.pause();
		assertTrue(engine().contains("saveUserData GLThread"));
	}

	@Test
	public void lockedScreenHoldsTheGameUntilUnlocked()
	{
		startGame();
		KeyguardManager keyguard = game.getSystemService(KeyguardManager.class);
		shadowOf(keyguard).setinRestrictedInputMode(true);
		controller.pause().resume();
		assertFalse(engine().contains("onResume GLThread"));

		shadowOf(keyguard).setinRestrictedInputMode(false);
		game.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		assertTrue(engine().contains("onResume GLThread"));
	}

	@Test
	public void haltDestroysBfglibAndDropsTheGamesObservers()
	{
		startGame().androidAppHalt();
		assertTrue(logs("bfglib").contains("destroy"));

		ShadowLog.clear();
		NSNotificationCenter.defaultCenter().postNotification("BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null);
		assertTrue(engine().isEmpty());
	}
}
