/*
 * Shared helpers for the Robolectric tests: starting activities, running the main looper's queued
 * work, reading preferences and views, and checking which activity a screen started.
 */
package ru.obvevia.checker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

final class T {
    static final String P = "ru.obvevia.checker.";

    static <A extends Activity> A start(Class<A> c) { return start(c, new Intent()); }

    static <A extends Activity> A start(Class<A> c, Intent i) {
        // setup() takes the activity through create, start and resume and makes it visible; idle()
        // then runs what those steps posted.
        A a = Robolectric.buildActivity(c, i).setup().get();
        idle();
        return a;
    }

    /**
     * Runs every task queued on the main looper; tests call it after clicks because posted work
     * does not run by itself.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Waits for the stand-in's answer: AQuery calls back on the main looper from its own thread. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 25 ms, about 10 seconds, then a last idle so a callback posted
        // during the final sleep still runs.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    static boolean shown(Activity a, int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

    static SharedPreferences prefs() {
        // Mode 0 is the private mode; the file is the one named by Settings.APP_SETTINGS.
        return RuntimeEnvironment.getApplication().getSharedPreferences(Settings.APP_SETTINGS, 0);
    }

    static Intent opened(Activity a, Class<?> c) {
        // Takes the next started intent off the queue, so each start is checked once; it throws
        // when nothing was started.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
}
