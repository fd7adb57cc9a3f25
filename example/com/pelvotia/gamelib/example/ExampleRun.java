/*
 * Drives the example game through one session under Robolectric: launch, a tap, Back, a pause and
 * resume, then shutdown. It then prints every message logged under the GGEGameLib tag, where the
 * engine calls show up. It makes no assertions and is run on demand.
 */
package com.pelvotia.gamelib.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the example game with Android's part done by Robolectric, and prints what the native
 * engine stand-in received: mvn -q -Pexample test. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun
{
    @Test
    public void run()
    {
        ActivityController<ExampleGameActivity> game = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        // Runs the work that setup posted to the main thread, so the game's view exists before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        // The first child of the content frame is the game's view, as InputTest also assumes.
        View view = ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A down and an up at (120, 80), 50 ms apart, make one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 120, 80, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 120, 80, 0));
        shadowOf(Looper.getMainLooper()).idle();
        game.get().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();

        // One pause and resume before shutdown, so the log also shows what the game sends on
        // resume.
        game.pause().resume();
        game.pause().stop().destroy();

        System.out.println("The native engine stand-in received:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GGEGameLib"))
        {
            System.out.println("  " + item.msg);
        }
    }
}
