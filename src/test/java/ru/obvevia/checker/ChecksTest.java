/*
 * Robolectric tests of the two check forms and their result screens. Forms are driven through
 * their views, and the intents they start are inspected; result screens are built from intents and
 * waited on until one of the three outcome views appears. Each test starts with empty preferences,
 * so counters and saved values begin at zero.
 */
package ru.obvevia.checker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.obvevia.checker.T.P;
import static ru.obvevia.checker.T.shown;
import static ru.obvevia.checker.T.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The driver's licence and car checks: their forms and their results from the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class ChecksTest {

    static <T extends CheckResultActivity> T result(Class<T> type, Intent intent) throws Exception {
        // Sets the class on the caller's intent itself, so callers pass only the extras.
        T a = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        // Only the list, the yellow text or the green text ends the wait; an error dialog is not
        // awaited here.
        waitFor(() -> shown(a, R.id.listViewRes) || shown(a, R.id.textViewErr) || shown(a, R.id.textViewClearRestricted));
        return a;
    }

    static String line(Activity a, int position, int id) {
        ListView lv = a.findViewById(R.id.listViewRes);
        // Builds a fresh row without a recycled view and reads one of its text views.
        return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(id)).getText().toString();
    }

    @Test
    public void driverFormOpensListFirstThenChecksAndKeepsLast() {
        DriverMainActivity form = Robolectric.setupActivity(DriverMainActivity.class);
        // With the counter at zero, the form opens the driver list first.
        assertEquals(LDriverMainActivity.class.getName(),
                shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        form.editTextNum.setText("77 12 345678");
        form.editTextDate.setText("12.03.2014");
        form.buttonFindDriver.performClick();
        Intent check = shadowOf(form).getNextStartedActivity();
        assertEquals(DriverResultActivity.class.getName(), check.getComponent().getClassName());
        // Spaces are stripped from the number, but the date is sent as typed.
        assertEquals("7712345678", check.getStringExtra(P + "DOCNUM"));
        assertEquals("12.03.2014", check.getStringExtra(P + "DOCDATE"));

        DriverMainActivity again = Robolectric.setupActivity(DriverMainActivity.class);
        // The restored number still has its spaces, unlike the one that was sent.
        assertEquals("77 12 345678", again.editTextNum.getText().toString());
        Intent picked = new Intent().putExtra(P + "DOCNUM", "5098765432").putExtra(P + "DOCDATE", "01.02.2015");
        shadowOf(again).receiveResult(new Intent(again, LDriverMainActivity.class), Activity.RESULT_OK, picked);
        // The first intent from this form is already the check, which also shows that the list did
        // not open again on the second start.
        assertEquals("5098765432", shadowOf(again).getNextStartedActivity().getStringExtra(P + "DOCNUM"));
    }

    @Test
    public void driverFormRefusesShortNumberAndPlaceholderWord() {
        DriverMainActivity form = Robolectric.setupActivity(DriverMainActivity.class);
        // Takes the list intent from the first start, so the assertNull below sees only what
        // startResult starts.
        shadowOf(form).getNextStartedActivity();
        // A short number and a word both get the same toast.
        for (String num : new String[] { "77 12 3456", "ИНКОГНИТО" }) {
            form.editTextNum.setText(num);
            form.startResult();
            assertEquals("Необходимо ввести номер водительского удостоверения", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(form).getNextStartedActivity());
        }
    }

    @Test
    public void driverResultShowsDecisionsOrNone() throws Exception {
        DriverResultActivity a = result(DriverResultActivity.class,
                new Intent().putExtra(P + "DOCNUM", "7712345678").putExtra(P + "DOCDATE", "12.03.2014"));
        // Two decisions come back for this number and date.
        assertEquals(2, ((ListView) a.findViewById(R.id.listViewRes)).getAdapter().getCount());
        assertEquals("01.06.2015, срок 18 мес.", line(a, 0, android.R.id.text1));
        assertEquals("Начало течения срока лишения", line(a, 0, android.R.id.text2));
        assertNotNull(a.getSupportFragmentManager().findFragmentById(R.id.fragmentFillContainer));
        // Counted once, by this successful answer; the two checks below run after this assertion.
        assertEquals(1, Settings.getCounterRequest(a, Settings.REQUEST_COUNTER_DRIVER));

        assertTrue(shown(result(DriverResultActivity.class, new Intent().putExtra(P + "DOCNUM", "5098765432")
                .putExtra(P + "DOCDATE", "01.02.2015")), R.id.textViewClearRestricted));
        // The same number with another date yields the yellow needs-check outcome.
        assertTrue(shown(result(DriverResultActivity.class, new Intent().putExtra(P + "DOCNUM", "7712345678")
                .putExtra(P + "DOCDATE", "13.03.2014")), R.id.textViewErr));
    }

    @Test
    public void resultShowsServiceErrorAndReturnsToForm() throws Exception {
        // A version code of 0 goes out with the request, and the service answers with the update
        // error, whose own message is shown.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("ru.obvevia.checker").versionCode = 0;
        AutoResultActivity a = Robolectric.buildActivity(AutoResultActivity.class,
                new Intent().putExtra(P + "VIN", "XTA21099012345678")).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("обнов"));
        // OK finishes the result screen, and no result list was ever shown on it.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertFalse(shown(a, R.id.listViewRes));
    }

    @Test
    public void carFormChecksVinLengthAndTakesCarFromList() {
        AutoMainActivity form = Robolectric.setupActivity(AutoMainActivity.class);
        assertEquals(LAutoMainActivity.class.getName(),
                shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        EditText vin = form.findViewById(R.id.editTextVin);
        // One character short, and an 11-letter word: both fail the length check.
        for (String bad : new String[] { "XTA2109901234567", "отсутствует" }) {
            vin.setText(bad);
            form.findViewById(R.id.buttonFindAuto).performClick();
            assertEquals("VIN должен состоять из 17 символов", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(form).getNextStartedActivity());
        }
        vin.setText("XTA21099012345678");
        form.findViewById(R.id.buttonFindAuto).performClick();
        Intent check = shadowOf(form).getNextStartedActivity();
        assertEquals(AutoResultActivity.class.getName(), check.getComponent().getClassName());
        assertEquals("XTA21099012345678", check.getStringExtra(P + "VIN"));

        AutoMainActivity again = Robolectric.setupActivity(AutoMainActivity.class);
        // Restored from the last VIN sent, since the first start already counted.
        assertEquals("XTA21099012345678", ((EditText) again.findViewById(R.id.editTextVin)).getText().toString());
        shadowOf(again).receiveResult(new Intent(again, LAutoMainActivity.class), Activity.RESULT_OK,
                new Intent().putExtra(P + "VIN", "WVWZZZ1JZXW000001"));
        // A picked car is checked at once because checkFromList defaults to true.
        assertEquals("WVWZZZ1JZXW000001", shadowOf(again).getNextStartedActivity().getStringExtra(P + "VIN"));
    }

    @Test
    public void carResultShowsRecordsOrNone() throws Exception {
        AutoResultActivity a = result(AutoResultActivity.class, new Intent().putExtra(P + "VIN", "XTA21099012345678"));
        // Row 0 shows the first record's converted date and row 1 the second record's text.
        assertEquals("15.01.2016", line(a, 0, android.R.id.text1));
        assertEquals("Розыск транспортного средства", line(a, 1, android.R.id.text2));
        assertEquals(1, Settings.getCounterRequest(a, Settings.REQUEST_COUNTER_AUTO));
        assertTrue(shown(result(AutoResultActivity.class, new Intent().putExtra(P + "VIN", "WVWZZZ1JZXW000001")),
                R.id.textViewClearRestricted));
    }
}
