/*
 * Robolectric tests of the splash, menu, settings and about screens: the splash timer, the menu
 * buttons and options items, the agreement and rate panels, and the hidden counter reset. The
 * splash tests reach the private timer thread by reflection and join it, so their outcome depends
 * on that thread ending; the preference checks read stored values through T.prefs() after each
 * click.
 */
package ru.obvevia.checker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.obvevia.checker.T.*;

import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static final Uri MARKET = Uri.parse("market://details?id=ru.obvevia.checker");

    /**
     * Reads the private splashThread field, so renaming it breaks these tests at run time, not at
     * compile time.
     */
    private static Thread timer(SplashActivity s) throws Exception {
        Field f = SplashActivity.class.getDeclaredField("splashThread");
        f.setAccessible(true);
        return (Thread) f.get(s);
    }

    private static void touch(SplashActivity s) throws Exception {
        Thread t = timer(s);
        // Sends a touch up to 50 times, waiting 20 ms on the thread after each, so the splash gets
        // about a second to stop its timer before the assertion fails.
        for (int i = 0; i < 50 && t.isAlive(); i++) {
            s.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            t.join(20);
        }
        assertFalse(t.isAlive());
    }

    @Test
    public void splashOpensMenuAfterTwoSecondsOrOnTouchButNotAfterBanner() throws Exception {
        long t0 = System.nanoTime();
        SplashActivity s = start(SplashActivity.class);
        // Nothing starts right away; the menu opens only when the timer ends.
        assertNull(shadowOf(s).getNextStartedActivity());
        timer(s).join(3000);
        // Elapsed milliseconds must reach 1900, leaving 100 ms of slack under the two-second wait.
        assertTrue((System.nanoTime() - t0) / 1_000_000 >= 1900);
        opened(s, MenuActivity.class);
        assertTrue(s.isFinishing());

        s = start(SplashActivity.class);
        touch(s);
        opened(s, MenuActivity.class);

        s = start(SplashActivity.class);
        ((ViewGroup) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        touch(s);
        Intent web = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("http://www.company-site.example/"), web.getData());
        assertNull(shadowOf(s).getNextStartedActivity());
        assertTrue(s.isFinishing());

        s = start(SplashActivity.class);
        // After back is pressed, ending the splash starts nothing.
        s.onBackPressed();
        touch(s);
        assertNull(shadowOf(s).getNextStartedActivity());
    }

    @Test
    public void menuButtonsOpenTheirSections() {
        MenuActivity m = start(MenuActivity.class);
        m.findViewById(R.id.buttonFines).performClick();
        opened(m, FinesMainActivity.class);
        m.findViewById(R.id.buttonAuto).performClick();
        opened(m, AutoMainActivity.class);
        m.findViewById(R.id.buttonDriver).performClick();
        opened(m, DriverMainActivity.class);
    }

    @Test
    public void optionsMenuOpensSettingsOnceStorePageAndAbout() {
        MenuActivity m = start(MenuActivity.class);
        Menu menu = shadowOf(m).getOptionsMenu();
        // Options item 1 opens settings, and the next check shows it starts only one activity.
        menu.performIdentifierAction(1, 0);
        opened(m, PrefActivity.class);
        assertNull(shadowOf(m).getNextStartedActivity());
        menu.performIdentifierAction(2, 0);
        // Item 2 opens the store page through a market URI with the app's package.
        assertEquals(MARKET, shadowOf(m).getNextStartedActivity().getData());
        menu.performIdentifierAction(3, 0);
        // Item 3 starts AboutActivity, launched here with that same intent to check its text.
        AboutActivity about = start(AboutActivity.class, opened(m, AboutActivity.class));
        assertEquals(m.getString(R.string.textViewAbout), text(about, R.id.textViewAbout));

        shadowOf(m.getApplication()).checkActivities(true); // no app takes the store link
        menu.performIdentifierAction(2, 0);
        // With no activity to take the intent, the menu must show the no-store message as a toast.
        assertEquals(m.getString(R.string.msgNoMarketApp), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void agreementShowsOnMenuUntilAccepted() {
        MenuActivity m = start(MenuActivity.class);
        assertEquals(m.getString(R.string.textViewAbout), text(m, R.id.textViewAbout));
        assertTrue(m.findViewById(R.id.buttonAgree).isShown());
        m.findViewById(R.id.buttonAgree).performClick();
        idle();
        // Accepting stores the current agreement version under the menu's key and removes the
        // button, and a fresh menu start shows none.
        assertEquals(Settings.CURRENT_AGREE_VERSION_MAIN, prefs().getInt("MenuActivityAgreeVersion", 0));
        assertNull(m.findViewById(R.id.buttonAgree));
        assertNull(start(MenuActivity.class).findViewById(R.id.buttonAgree));
    }

    @Test
    public void rateInvitationGoesLaterOrOpensStore() {
        // Agreement accepted and 2+2+2 checks, enough for the rate invitation to show when the
        // menu starts.
        prefs().edit().putInt("MenuActivityAgreeVersion", Settings.CURRENT_AGREE_VERSION_MAIN)
                .putInt(Settings.REQUEST_COUNTER_AUTO, 2).putInt(Settings.REQUEST_COUNTER_DRIVER, 2)
                .putInt(Settings.REQUEST_COUNTER_FINES, 2).commit();
        MenuActivity m = start(MenuActivity.class);
        m.findViewById(R.id.rateLater).performClick();
        idle();
        assertNull(m.findViewById(R.id.rateLater));
        // Later removes the panel but leaves the invitation flag true, so it can appear again.
        assertTrue(prefs().getBoolean(Settings.PARAM_SHOW_RATE, true));

        m = start(MenuActivity.class);
        m.findViewById(R.id.buttonAppRate).performClick();
        // Rating turns the flag off and opens the store page.
        assertFalse(prefs().getBoolean(Settings.PARAM_SHOW_RATE, true));
        Intent market = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(MARKET, market.getData());

        shadowOf(m.getApplication()).checkActivities(true);
        // Cleared so the toast checked below can only come from marketAppRate.
        ShadowToast.reset();
        m.marketAppRate();
        assertEquals(m.getString(R.string.msgNoMarketApp), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void headerResetsCountersOnlyAfterLongPressOnBrand() {
        String[] keys = {Settings.REQUEST_COUNTER, Settings.REQUEST_COUNTER_AUTO, Settings.REQUEST_COUNTER_DRIVER,
                Settings.REQUEST_COUNTER_FINES, "MenuActivityAgreeVersion", "AutoResultActivityAgreeVersion",
                "DriverResultActivityAgreeVersion", "FinesResultActivityAgreeVersion"};
        // Every key starts at 7 and the rate flag at false, so the zeros and true checked at the
        // end can only come from the reset.
        for (String k : keys) prefs().edit().putInt(k, 7).commit();
        prefs().edit().putBoolean(Settings.PARAM_SHOW_RATE, false).commit();
        MenuActivity m = start(MenuActivity.class);
        TextView header = m.findViewById(R.id.textViewMenuH1);
        header.performClick();
        // A click before the long press on the brand leaves the counters as they were.
        assertEquals(7, prefs().getInt(Settings.REQUEST_COUNTER_AUTO, 0));
        m.findViewById(R.id.labelBrand).performLongClick();
        header.performClick();
        // The default of -1 makes the check fail if a key is removed instead of set to 0.
        for (String k : keys) assertEquals(k, 0, prefs().getInt(k, -1));
        assertTrue(prefs().getBoolean(Settings.PARAM_SHOW_RATE, false));
    }

    @Test
    public void settingsScreenShowsThreeSettingsAndBackReturnsToMenu() {
        PrefActivity p = start(PrefActivity.class);
        // Exactly three preferences, each a checkbox checked by default.
        assertEquals(3, p.getPreferenceScreen().getPreferenceCount());
        for (String k : new String[] {"prefSafeRequest", "prefCheckFromList", "viewsafedimage"}) {
            assertTrue(k, ((CheckBoxPreference) p.findPreference(k)).isChecked());
        }
        // The back key opens the menu and closes settings.
        p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        opened(p, MenuActivity.class);
        assertTrue(p.isFinishing());
    }
}
