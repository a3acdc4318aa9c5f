/*
 * Drives a launch through Robolectric. The launcher intent for this package is built and its
 * activity set up. The intent that activity starts next is then taken and set up the same way, and
 * the visible texts of this second screen are printed by walking its view tree.
 */
package ru.obvevia.checker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way a device's launcher does, with Robolectric as the device: the manifest's
 * launcher activity, whose splash hands over after its delay; then prints what the opened screen
 * shows. Run it with the README's start command (it is not one of the tests).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = open(intent);
        System.out.println("Started " + screen.getLocalClassName());
        Intent next = null;
        // Polls up to 100 times at 50 ms, about five seconds; if nothing was started by then, next
        // stays null and open fails on it.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            next = shadowOf(screen).getNextStartedActivity();
        }
        screen = open(next);
        System.out.println("Opened " + screen.getLocalClassName() + ", it shows:");
        print(screen.getWindow().getDecorView());
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // The class is loaded by the name in the intent's component; asSubclass rejects any class
        // that is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs tasks already posted to the main looper, so the screen's posted work is done before
        // it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void print(View view) {
        // An invisible or gone view hides its whole subtree; buttons and edit fields print too,
        // being TextViews.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
