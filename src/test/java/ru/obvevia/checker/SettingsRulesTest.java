/*
 * Robolectric tests of the Settings rules: which panel a screen shows for a stored agreement and
 * check counts, date and name formatting, the request counters, and the text DateSetter writes.
 */
package ru.obvevia.checker;

import static org.junit.Assert.*;
import static ru.obvevia.checker.T.*;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    /** Sets the stored state, opens the screen and names the panel it shows ("" for none). */
    private static String panel(Class<? extends FragmentActivity> screen, String agreedScreen, int a, int d, int f,
            boolean invite) {
        // Clears all preferences first, so only the given screen has an agreement stored, the
        // overall counter is 100, and the section counters and invite flag are as passed.
        prefs().edit().clear().putInt(agreedScreen + Settings.SUFFIX_AGREE_VERSION, 20160312)
                .putInt(Settings.REQUEST_COUNTER, 100).putInt(Settings.REQUEST_COUNTER_AUTO, a)
                .putInt(Settings.REQUEST_COUNTER_DRIVER, d).putInt(Settings.REQUEST_COUNTER_FINES, f)
                .putBoolean(Settings.PARAM_SHOW_RATE, invite).commit();
        // The panel is whatever fragment sits in fragmentFillContainer after start, named by its
        // simple class name.
        Fragment p = start(screen).getSupportFragmentManager().findFragmentById(R.id.fragmentFillContainer);
        return p == null ? "" : p.getClass().getSimpleName();
    }

    @Test
    public void showFragmentDialogPutsAgreementFirstAndInvitesToRateOnMenuAfterSixChecks() {
        String m = "MenuActivity";
        // An agreement stored for another screen still leaves the menu showing its own agreement.
        assertEquals("FragmentAgreement", panel(MenuActivity.class, "AutoResultActivity", 2, 2, 2, true));
        // The invitation follows the sum of the three counters: 2+2+1=5 shows nothing, 2+2+2 and
        // 0+0+6 reach 6 and show it, and a false invite flag hides it.
        assertEquals("", panel(MenuActivity.class, m, 2, 2, 1, true));
        assertEquals("FragmentRateDialog", panel(MenuActivity.class, m, 2, 2, 2, true));
        assertEquals("FragmentRateDialog", panel(MenuActivity.class, m, 0, 0, 6, true));
        assertEquals("", panel(MenuActivity.class, m, 2, 2, 2, false));
        assertEquals("FragmentAgreement", panel(AutoResultActivity.class, m, 2, 2, 2, true));
        assertEquals("", panel(AutoResultActivity.class, "AutoResultActivity", 2, 2, 2, true));
        assertEquals("FragmentAgreement", panel(DriverResultActivity.class, "AutoResultActivity", 0, 0, 0, true));
        // A result screen with its agreement stored shows no panel even at 9+9+9 checks, so the
        // invitation is only on the menu.
        assertEquals("", panel(DriverResultActivity.class, "DriverResultActivity", 9, 9, 9, true));
    }

    @Test
    public void dateTransformAndFirstUpperCase() {
        assertEquals("12.03.2016", Settings.dateTransform("2016-03-12", Settings.DATE_UNIX, Settings.DATE_VIEW));
        // A date not in the source format, or null, gives the placeholder word rather than an
        // exception.
        assertEquals("неизвестно", Settings.dateTransform("12/03/2016", Settings.DATE_UNIX, Settings.DATE_VIEW));
        assertEquals("неизвестно", Settings.dateTransform(null, Settings.DATE_UNIX, Settings.DATE_VIEW));
        assertEquals("", Settings.firstUpperCase(null));
        assertEquals("", Settings.firstUpperCase(""));
        // The first letter is raised and the rest lowered.
        assertEquals("Иванов", Settings.firstUpperCase("иВАНОВ"));
    }

    @Test
    public void incrementCounterRaisesNamedAndOverallCounters() {
        Activity a = Robolectric.buildActivity(AboutActivity.class).create().get();
        Settings.incrementCounter(a, Settings.REQUEST_COUNTER_AUTO);
        Settings.incrementCounter(a, Settings.REQUEST_COUNTER_AUTO);
        Settings.incrementCounter(a, Settings.REQUEST_COUNTER_DRIVER);
        assertEquals(2, Settings.getCounterRequest(a, Settings.REQUEST_COUNTER_AUTO));
        assertEquals(1, Settings.getCounterRequest(a, Settings.REQUEST_COUNTER_DRIVER));
        assertEquals(0, Settings.getCounterRequest(a, Settings.REQUEST_COUNTER_FINES));
        // Each call also raises the overall counter, 2+1=3, while the untouched counter reads 0.
        assertEquals(3, Settings.getCounterRequest(a, Settings.REQUEST_COUNTER));
    }

    @Test
    public void dateSetterKeepsTwoDigitDayAndMonth() {
        TextView field = new TextView(Robolectric.buildActivity(AboutActivity.class).get());
        // Month 10 becomes 11 because the picker counts months from 0, and day and month keep two
        // digits.
        new DateSetter(field.getContext(), field).onDateSet(null, 2016, 10, 15);
        assertEquals("15.11.2016", field.getText().toString());
    }
}
