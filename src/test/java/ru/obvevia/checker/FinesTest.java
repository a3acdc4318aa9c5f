/*
 * Robolectric tests of the fines flow, from the form through the result list to paying, the
 * article dialog, the photo viewer and the details screen. Helpers build result screens from the
 * three request extras and create rows and touches directly, so tests can inspect rows without
 * scrolling. Results are awaited until an outcome view or a dialog appears, and later steps often
 * idle the main looper so that posted fragment work is done before checking.
 */
package ru.obvevia.checker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.obvevia.checker.T.P;
import static ru.obvevia.checker.T.shown;
import static ru.obvevia.checker.T.waitFor;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.security.KeyStore;

import com.androidquery.callback.AjaxCallback;
import org.apache.http.conn.ssl.SSLSocketFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Fines: the form, the result against the stand-in service, pay, article, photos, details. */
@RunWith(RobolectricTestRunner.class)
public class FinesTest {

    /**
     * Reads a TextView's text found by id under any root, whether a window or a row.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static FinesResultActivity result(String regnum, String regreg, String stsnum) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FinesResultActivity.class)
                .putExtra(P + "REGNUM", regnum).putExtra(P + "REGREG", regreg).putExtra(P + "STSNUM", stsnum);
        FinesResultActivity a = Robolectric.buildActivity(FinesResultActivity.class, i).setup().get();
        // A dialog also ends the wait, because the update error shows only a dialog and none of
        // the three views.
        waitFor(() -> shown(a, R.id.listViewRes) || shown(a, R.id.textViewErr)
                || shown(a, R.id.textViewClearRestricted) || ShadowDialog.getLatestDialog() != null);
        return a;
    }

    static FinesResultActivity finesFound() throws Exception {
        // These three values get two fines back: a discounted 500 and a 1500 without discount.
        return result("А123ВС", "77", "7700123456");
    }

    static View row(FinesResultActivity a, int position) {
        ListView lv = a.findViewById(R.id.listViewRes);
        // Each call builds a new row view, so clicks and reads act on that copy, not on a row on
        // screen.
        return lv.getAdapter().getView(position, null, lv);
    }

    static void touch(View v, int... actions) {
        for (int action : actions) {
            // Sends one event per action at point (1,1) straight to the view, bypassing its
            // parents' touch handling.
            v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, 1, 0));
        }
    }

    @Test
    public void formChecksKeepsLastRequestAndTakesCarFromList() {
        FinesMainActivity form = Robolectric.setupActivity(FinesMainActivity.class);
        // The fines form opens the same car list as the car check on its first start.
        assertEquals(LAutoMainActivity.class.getName(),
                shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        form.etRegnum.setText("А123ВС");
        form.etRegreg.setText("77");
        form.etStsnum.setText("7700123456");
        form.findViewById(R.id.buttonFindFines).performClick();
        Intent check = shadowOf(form).getNextStartedActivity();
        assertEquals("7700123456", check.getStringExtra(P + "STSNUM"));

        FinesMainActivity again = Robolectric.setupActivity(FinesMainActivity.class);
        // Nothing starts on the second form, so the list opened only once, and the last regnum
        // value is restored.
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals("А123ВС", again.etRegnum.getText().toString());

        Intent car = new Intent().putExtra(P + "REGNUM", "В456ОР").putExtra(P + "REGREG", "99")
                .putExtra(P + "STSNUM", "9900654321");
        shadowOf(again).receiveResult(new Intent(again, LAutoMainActivity.class), Activity.RESULT_OK, car);
        // A picked car starts a check at once, carrying its REGNUM.
        assertEquals("В456ОР", shadowOf(again).getNextStartedActivity().getStringExtra(P + "REGNUM"));
    }

    @Test
    public void formRefusesEachShortField() {
        FinesMainActivity form = Robolectric.setupActivity(FinesMainActivity.class);
        shadowOf(form).getNextStartedActivity();
        // Each case spoils one field, the first, second or third in turn, and gives a fragment
        // that the toast for that field must contain.
        String[][] cases = { { "Б/Н", "77", "7700123456", "5 русских" }, { "А123ВС", "7", "7700123456", "региона" },
                { "А123ВС", "77", "не знаю", "свидетельства" } };
        for (String[] c : cases) {
            form.etRegnum.setText(c[0]);
            form.etRegreg.setText(c[1]);
            form.etStsnum.setText(c[2]);
            form.startResult();
            assertTrue(ShadowToast.getTextOfLatestToast().contains(c[3]));
            assertNull(shadowOf(form).getNextStartedActivity());
        }
    }

    @Test
    public void resultShowsFinesTotalAndHalfPrice() throws Exception {
        FinesResultActivity a = finesFound();
        // The total adds both fines: 500 + 1500 = 2000 for 2 fines.
        assertEquals("Итого: 2 на 2000 р.", text(a.getWindow().getDecorView(), R.id.resultH3));
        View first = row(a, 0);
        assertEquals("500 р.", text(first, R.id.cSumma));
        // The discount date, which goes into the payment link as 2016-03-25, appears as 25.03.2016
        // beside the posting date.
        assertEquals("05.03.2016\n(до 25.03.2016 -50%)", text(first, R.id.cDatePost));
        assertEquals("12.9 ч.2", text(first, R.id.cKoAPcode));
        assertEquals("ОБ ДПС ГИБДД УВД по ЦАО", text(first, R.id.cDivision));
        // Only the second fine's photo button is visible, and the photo tests below use that row.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.picsImageButton).getVisibility());
        assertEquals("12.02.2016", text(row(a, 1), R.id.cDatePost));
        assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.picsImageButton).getVisibility());
        assertEquals(1, Settings.getCounterRequest(a, Settings.REQUEST_COUNTER_FINES));

        // The site link reacts to the first touch, ACTION_DOWN alone, with no click needed.
        a.findViewById(R.id.linkToSite).dispatchTouchEvent(
                MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The three request values are URL-encoded and joined with '+' after the '#'.
        assertEquals("http://www.gibdd.ru/check/fines/#%D0%90123%D0%92%D0%A1+77+7700123456",
                shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void resultKeepsItsAnswerAcrossRotation() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FinesResultActivity.class)
                .putExtra(P + "REGNUM", "А123ВС").putExtra(P + "REGREG", "77").putExtra(P + "STSNUM", "7700123456");
        org.robolectric.android.controller.ActivityController<FinesResultActivity> c =
                Robolectric.buildActivity(FinesResultActivity.class, i).setup();
        waitFor(() -> shown(c.get(), R.id.listViewRes));
        c.recreate();
        // Shown right after recreate with no wait, so the answer is restored at once rather than
        // awaited again.
        assertTrue(shown(c.get(), R.id.listViewRes));
        assertEquals(2, ((ListView) c.get().findViewById(R.id.listViewRes)).getAdapter().getCount());
    }

    @Test
    public void resultNoFinesAndNeedsCheck() throws Exception {
        FinesResultActivity clean = result("В456ОР", "99", "9900654321");
        assertTrue(shown(clean, R.id.textViewClearRestricted));
        assertFalse(shown(clean, R.id.listViewRes));
        FinesResultActivity other = result("Е789КХ", "50", "5000999999");
        assertTrue(shown(other, R.id.textViewErr));
        assertFalse(shown(other, R.id.textViewClearRestricted));
        // The needs-check outcome leaves the fines counter at 0.
        assertEquals(0, Settings.getCounterRequest(other, Settings.REQUEST_COUNTER_FINES));
    }

    @Test
    public void resultAsksForUpdateWhenVersionIsTooOld() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("ru.obvevia.checker").versionCode = 0;
        FinesResultActivity a = finesFound();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("обнов"));
        dialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Unlike the car and driver checks, OK here opens FinesMainActivity.
        assertEquals(FinesMainActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void payOpensPaymentPageWithTheFinesValues() throws Exception {
        FinesResultActivity a = finesFound();
        row(a, 0).findViewById(R.id.buttonPayOnline).performClick();
        String paid = shadowOf(a).getNextStartedActivity().getDataString();
        // The first fine's values go into the payment link, including discount=1 and the date in
        // yyyy-MM-dd form.
        assertTrue(paid, paid.contains("&postsum=500&divid=1145&uin=18810177160305000001&reg=7700123456"
                + "&discount=1&discountdate=2016-03-25&app_id="));
        row(a, 1).findViewById(R.id.payImageButton).performClick();
        paid = shadowOf(a).getNextStartedActivity().getDataString();
        // The undiscounted fine pays the full 1500 and carries no discount parameter.
        assertTrue(paid, paid.contains("&postsum=1500&") && !paid.contains("discount"));
    }

    @Test
    public void articleDialogShowsTextAndClosesOnBack() throws Exception {
        FinesResultActivity a = finesFound();
        row(a, 1).findViewById(R.id.cKoAPcode).performClick();
        // Idling commits the dialog's fragment transaction before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) a.getFragmentManager().findFragmentByTag("fine_dialog");
        assertEquals("Проезд на запрещающий сигнал светофора", text(dialog.getView(), R.id.koapCode));
        dialog.getView().findViewById(R.id.btnBack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Back removes the dialog fragment, so its tag is no longer found.
        assertNull(a.getFragmentManager().findFragmentByTag("fine_dialog"));
    }

    static ListView openPhotos(FinesResultActivity a) throws Exception {
        // Row 1 is the fine whose photo button is visible.
        row(a, 1).findViewById(R.id.picsImageButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment viewer = (DialogFragment) a.getFragmentManager().findFragmentByTag("list_pics");
        ListView lv = viewer.getView().findViewById(R.id.lvPicturies);
        // The list becomes visible only once loading ends, so this waits for the photos.
        waitFor(() -> lv.getVisibility() == View.VISIBLE);
        return lv;
    }

    @Test
    public void photosLoadThenComeFromCacheAndSave() throws Exception {
        FinesResultActivity a = finesFound();
        // a request that fails ends the loading with the error text
        KeyStore none = KeyStore.getInstance("JKS");
        // An empty keystore must still be loaded before use; a factory built on it trusts no
        // server, so the photo request fails.
        none.load(null, null);
        // Switched off here so the next request builds its client with the factory set below.
        AjaxCallback.setReuseHttpClient(false);
        AjaxCallback.setSSF(new SSLSocketFactory(none));
        try {
            row(a, 1).findViewById(R.id.picsImageButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment failed = (DialogFragment) a.getFragmentManager().findFragmentByTag("list_pics");
            // Loading has ended when the progress bar hides, and the error text then stands in
            // place of the photos.
            waitFor(() -> failed.getView().findViewById(R.id.progressLoadPics).getVisibility() != View.VISIBLE);
            assertEquals(a.getString(R.string.finesPicsLoadError), text(failed.getView(), R.id.tvLoadError));
            failed.dismiss();
        } finally {
            // reuse stays off: the client built with the failing factory must not be reused
            AjaxCallback.setSSF(null);
        }
        // With the factory reset, the photos load over the network, two of them, and the answer is
        // cached as a .json file named by the second fine's identifier.
        assertEquals(2, openPhotos(a).getAdapter().getCount());
        File cache = new File(a.getCacheDir(), "18810177160212000002.json");
        assertTrue(cache.isFile());
        // the second opening reads the cache: one photo left in it shows one
        String one = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(cache.toPath())))
                .put("photos", new org.json.JSONArray().put(new org.json.JSONObject().put("base64Value",
                        android.util.Base64.encodeToString(java.nio.file.Files.readAllBytes(
                                new File("stubs/photos/1.jpg").toPath()), 0)))).toString();
        try (FileWriter w = new FileWriter(cache)) {
            w.write(one);
        }
        ListView lv = openPhotos(a);
        assertEquals(1, lv.getAdapter().getCount());

        View item = lv.getAdapter().getView(0, null, lv);
        View download = item.findViewById(R.id.ibDownload);
        // The save button stays hidden until the picture is touched.
        assertEquals(View.INVISIBLE, download.getVisibility());
        touch(item.findViewById(R.id.picView), MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, download.getVisibility());
        touch(download, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("image/*", view.getType());
        File saved = new File(view.getData().getPath());
        // The name joins regnum and regreg (А123ВС77), the fine's identifier and the photo
        // position, here 0.
        assertEquals("А123ВС77_18810177160212000002_0.jpg", saved.getName());
        assertNotNull(BitmapFactory.decodeFile(saved.getPath()));
        // After saving, the button hides again.
        assertEquals(View.INVISIBLE, download.getVisibility());

        // a recycled row whose picture can't be read shows none and saves its own
        PicsAdapter pics = (PicsAdapter) lv.getAdapter();
        pics.objects.add(new FinePicture(new org.json.JSONObject().put("base64Value", "A")));
        // Reusing the first row as convertView checks that both its old picture and its save
        // target are replaced.
        pics.getView(1, item, lv);
        assertNull(((ImageView) item.findViewById(R.id.picView)).getDrawable());
        // The save button's tag now holds the new position 1.
        assertEquals(1, download.getTag());
    }

    @Test
    public void rowOpensDetailsAndBackReturnsToResults() throws Exception {
        FinesResultActivity a = finesFound();
        ListView lv = a.findViewById(R.id.listViewRes);
        // A click on row 0 opens the details of the 500 fine.
        lv.performItemClick(row(a, 0), 0, 0);
        Intent details = shadowOf(a).getNextStartedActivity();
        FinesActionActivity d = Robolectric.buildActivity(FinesActionActivity.class, details).setup().get();
        assertEquals("500", text(d.getWindow().getDecorView(), R.id.resultH1));
        assertEquals("18810177160305000001 от 05.03.2016", text(d.getWindow().getDecorView(), R.id.resultH2));
        // The details show the sum, the identifier with the posting date, and the time of the
        // violation.
        assertEquals("за нарушение 01.03.2016 10:15", text(d.getWindow().getDecorView(), R.id.resultH3));
        d.findViewById(R.id.btnBack).performClick();
        assertTrue(d.isFinishing());
        // Back only finishes the details screen and starts nothing.
        assertNull(shadowOf(d).getNextStartedActivity());
    }
}
