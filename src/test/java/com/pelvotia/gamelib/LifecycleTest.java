/*
 * Drives an ExampleGameActivity through Robolectric's activity controller and checks, through
 * engine() entries and the bfglib log, how pause, resume, keyguard unlock, re-creation and halt
 * reach the game.
 */
package com.pelvotia.gamelib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.view.KeyEvent;

import com.bigfishgames.bfglib.NSNotificationCenter;
import com.pelvotia.gamelib.example.ExampleGameActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;


/** Job 3: pause, resume, unlock and halt. */
public class LifecycleTest extends GameTestBase
{
	@Test
	public void userDataIsSavedOnlyWhenTheAppGoesToTheBackground()
	{
		startGame();
		// A pause in the foreground reaches the engine and bfglib, but must not save user data.
		controller.pause();
		assertTrue(engine().contains("onPause GLThread"));
		assertFalse(engine().contains("saveUserData GLThread"));
		assertTrue(logs("bfglib").contains("pause"));

		controller.resume();
		// Only a pause after sendToBackground() saves.
		sendToBackground();
		controller.pause();
		assertTrue(engine().contains("saveUserData GLThread"));
	}

	@Test
	public void lockedScreenHoldsTheGameUntilUnlocked()
	{
		startGame();
		KeyguardManager keyguard = game.getSystemService(KeyguardManager.class);
		// While the keyguard restricts input, the resume below must not reach the engine.
		shadowOf(keyguard).setinRestrictedInputMode(true);
		controller.pause().resume();
		assertFalse(engine().contains("onResume GLThread"));

		shadowOf(keyguard).setinRestrictedInputMode(false);
		// The unlock broadcast, delivered by idle(), releases the held resume.
		game.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		assertTrue(engine().contains("onResume GLThread"));
	}

	@Test
	public void recreatedActivityStartsItsOwnGame()
	{
		startGame();
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(ExampleGameActivity.class).create();
		game = controller.get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// This back key, sent before start and resume, is not checked.
		game.onKeyUp(KeyEvent.KEYCODE_BACK, back);

		controller.start().resume();
		idle();
		ShadowLog.clear();
		assertTrue(game.onKeyUp(KeyEvent.KEYCODE_BACK, back));
		assertTrue(engine().contains("onBackBtnClick GLThread"));
	}

	@Test
	public void haltDestroysBfglibAndDropsTheGamesObservers()
	{
		startGame().androidAppHalt();
		assertTrue(logs("bfglib").contains("destroy"));

		ShadowLog.clear();
		// No engine entry after halt shows that the game's observers were removed from the shared
		// centre.
		NSNotificationCenter.defaultCenter().postNotification("BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null);
		assertTrue(engine().isEmpty());
	}
}
