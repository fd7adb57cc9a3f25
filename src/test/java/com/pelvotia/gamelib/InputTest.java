/*
 * Sends touch events to the game's view and Back to the activity, then reads the GGEGameLib log to
 * see what reached the engine and in what order.
 */
package com.pelvotia.gamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

/** Job 5: touches and Back reach the engine with the GL thread. */
public class InputTest extends GameTestBase
{
	@Test
	public void touchesReachTheEngine()
	{
		startGame();
		View view = ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		long now = SystemClock.uptimeMillis();
		// The first finger goes down at (10, 20), with pointer id 0.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));

		MotionEvent.PointerProperties[] pointers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		pointers[0].id = 0;
		pointers[1].id = 5;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[0].x = 10;
		coords[0].y = 20;
		coords[1].x = 30;
		coords[1].y = 40;
		// A second finger goes down; its pointer index, 1, is placed in the action's index bits.
		int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, secondDown, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		coords[1].x = 35;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		idle();

		// Each line holds x, y, an action code, two counts and a pointer id. A first down gives 1
		// with counts 1 1, and a pointer down reports only the new pointer. A move gives 2 for
		// each pointer with counts 2 2. A cancel gives -1 at (0, 0).
		assertEquals(Arrays.asList("handleTouchEvent GLThread 10.0 20.0 1 1 1 0",
				"handleTouchEvent GLThread 30.0 40.0 1 2 2 5",
				"handleTouchEvent GLThread 10.0 20.0 2 2 2 0",
				"handleTouchEvent GLThread 35.0 40.0 2 2 2 5",
				"handleTouchEvent GLThread 0.0 0.0 -1 1 1 0"), engine());
	}

	@Test
	public void backReachesTheEngineUnlessBlocked()
	{
		GGEGLSurfaceView.GLThread thread = startGame();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// Back is consumed (true) and reported to the engine.
		assertTrue(game.onKeyUp(KeyEvent.KEYCODE_BACK, back));
		assertEquals(Collections.singletonList("onBackBtnClick GLThread"), engine());

		// Clears the log so the next check sees only what follows.
		ShadowLog.clear();
		// While Back is blocked, it is still consumed but nothing reaches the engine.
		thread.androidBlockBackButton(true);
		assertTrue(game.onKeyUp(KeyEvent.KEYCODE_BACK, back));
		assertTrue(engine().isEmpty());

		thread.androidBlockBackButton(false);
		game.onKeyUp(KeyEvent.KEYCODE_BACK, back);
		assertEquals(Collections.singletonList("onBackBtnClick GLThread"), engine());
	}
}
