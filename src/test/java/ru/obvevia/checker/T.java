package ru.obvevia.checker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

final class T {
    static <A extends Activity> A start(Class<A> c) { return start(c, new Intent()); }

    static <A extends Activity> A start(Class<A> c, Intent i) {
        A a = Robolectric.buildActivity(c, i).setup().get();
        idle();
        return a;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Settings.APP_SETTINGS, 0);
    }

    static Intent opened(Activity a, Class<?> c) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
}
