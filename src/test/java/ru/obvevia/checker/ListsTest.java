/*
 * Robolectric tests that drive the car and driver list screens through their editors and context
 * menu, then check the rows the list's loader shows and the extras it returns. The helpers chain:
 * editor() takes the intent the list just started and launches the editor with it, save() feeds
 * the editor's result back to the list, and rows() waits for the list's next cursor and flattens
 * it through dump(). Each rows() call must follow a change, because it fails unless the adapter
 * gets a cursor other than the last one seen, which the caller keeps in a one-element array.
 */
package ru.obvevia.checker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.obvevia.checker.T.*;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.widget.CursorAdapter;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    /**
     * View ids in the order editor() fills them; fewer values than ids leave the later fields as
     * the editor loaded them.
     */
    private static final int[] CAR = {R.id.etName, R.id.etRegnum, R.id.etRegreg, R.id.etStsnum, R.id.editTextVin};
    private static final int[] DRIVER = {R.id.etName, R.id.etNum};

    /** Waits for the loader's next cursor; its rows as "a|b;c|d". */
    private static String rows(ListView lv, Cursor[] old) throws InterruptedException {
        CursorAdapter a = (CursorAdapter) lv.getAdapter();
        // Polls up to 300 times, 10 ms apart (about 3 seconds), running main-looper tasks each
        // time so the loader can deliver, and stops once the adapter holds a non-null cursor that
        // differs from old[0].
        for (int i = 0; i < 300 && (a.getCursor() == null || a.getCursor() == old[0]); i++) {
            Thread.sleep(10);
            idle();
        }
        // Arguments are evaluated left to right, so the first is the previous cursor and the
        // second the new one just stored in old[0]; a timeout leaves them the same and fails here.
        assertNotSame(old[0], old[0] = a.getCursor());
        return dump(old[0]);
    }

    /**
     * Leaves the cursor past its last row, so a caller that reads a row afterwards must move it
     * back first.
     */
    private static String dump(Cursor c) {
        StringBuilder s = new StringBuilder();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            // Starts at column 1, so column 0 never appears; '|' joins the columns of a row and
            // ';' goes before each later row, so two rows of two columns give 'a|b;c|d'.
            for (int i = 1; i < c.getColumnCount(); i++) s.append(i > 1 ? "|" : s.length() > 0 ? ";" : "").append(c.getString(i));
        }
        return s.toString();
    }

    private static Activity editor(Activity list, Class<? extends Activity> c, int[] ids, String... values) {
        // opened() asserts the list started class c and returns that intent, so the editor gets
        // the same extras, such as the row to edit.
        Activity e = start(c, opened(list, c));
        for (int i = 0; i < values.length; i++) ((EditText) e.findViewById(ids[i])).setText(values[i]);
        return e;
    }

    private static void save(Activity list, Activity e) {
        e.findViewById(R.id.buttonSave).performClick();
        // The click must have finished the editor, or there is no result to pass on.
        assertTrue(e.isFinishing());
        // Calls the list's onActivityResult with the editor's result code and data, matched to the
        // request by the intent the list started the editor with.
        shadowOf(list).receiveResult(e.getIntent(), shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
    }

    private static RoboMenuItem item(int id, ListView lv, int position) {
        // A negative position means an action on no row and sends id 0; otherwise the adapter's id
        // for that row goes into the menu info the activity reads.
        final long rowId = position < 0 ? 0 : lv.getAdapter().getItemId(position);
        return new RoboMenuItem(id) {
            @Override public ContextMenu.ContextMenuInfo getMenuInfo() {
                // Only the row id is used here: no view and position 0 are passed.
                return new AdapterView.AdapterContextMenuInfo(null, 0, rowId);
            }
        };
    }

    private static DB db() {
        // Opens the app's database directly so stored rows can be checked apart from the list
        // screens.
        DB db = new DB(RuntimeEnvironment.getApplication());
        db.open();
        return db;
    }

    @Test
    public void carListAddsEditsDeletesClearsAndReturnsTappedCar() throws Exception {
        LAutoMainActivity l = start(LAutoMainActivity.class);
        ListView lv = l.findViewById(R.id.listAutoItems);
        Cursor[] c = {null};
        assertEquals("", rows(lv, c));
        l.findViewById(R.id.buttonAddCar).performClick();
        save(l, editor(l, LAutoEditActivity.class, CAR, "Лада", "А123ВС", "77", "1234", "VIN1"));
        // Waits out the reload after the first save so the next rows() call sees the cursor with
        // both cars.
        rows(lv, c);
        l.findViewById(R.id.buttonAddCar).performClick();
        save(l, editor(l, LAutoEditActivity.class, CAR, "Нива", "В456ОР", "50", "5678", "VIN2"));
        // Columns come as name, VIN, registration number, region and STS number, not in the order
        // the editor fields are filled.
        assertEquals("Лада|VIN1|А123ВС|77|1234;Нива|VIN2|В456ОР|50|5678", rows(lv, c));

        // Menu item 2 on row 1 opens the editor for the second car; only the name is changed, and
        // the check below shows the other fields were loaded from the row.
        l.onContextItemSelected(item(2, lv, 1));
        Activity e = editor(l, LAutoEditActivity.class, CAR, "Нива 2");
        assertEquals("В456ОР", text(e, R.id.etRegnum));
        save(l, e);
        assertEquals("Лада|VIN1|А123ВС|77|1234;Нива 2|VIN2|В456ОР|50|5678", rows(lv, c));
        // Menu item 3 on row 0 deletes the first car.
        l.onContextItemSelected(item(3, lv, 0));
        assertEquals("Нива 2|VIN2|В456ОР|50|5678", rows(lv, c));

        // Tapping a row ends the list with RESULT_OK and puts the car's fields in extras whose
        // keys start with P.
        lv.performItemClick(null, 0, lv.getAdapter().getItemId(0));
        assertTrue(l.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(l).getResultCode());
        Intent r = shadowOf(l).getResultIntent();
        assertEquals("В456ОР|50|5678|VIN2", r.getStringExtra(P + "REGNUM") + "|" + r.getStringExtra(P + "REGREG")
                + "|" + r.getStringExtra(P + "STSNUM") + "|" + r.getStringExtra(P + "VIN"));

        // item() ignores lv for a negative position, so passing the old ListView to the new list
        // instance changes nothing.
        l = start(LAutoMainActivity.class);
        // Menu item 4 clears every car and closes the list, which the database count confirms.
        l.onContextItemSelected(item(4, lv, -1));
        assertTrue(l.isFinishing());
        assertEquals(0, db().getAllAuto().getCount());
    }

    @Test
    public void driverListAddsWithDatePickerEditsDeletesClearsAndReturnsTappedDriver() throws Exception {
        LDriverMainActivity l = start(LDriverMainActivity.class);
        ListView lv = l.findViewById(R.id.listDriverItems);
        Cursor[] c = {null};
        rows(lv, c);
        l.findViewById(R.id.buttonAddDriver).performClick();
        Activity e = editor(l, LDriverEditActivity.class, DRIVER, "Иванов", "77 АА 123456");
        e.findViewById(R.id.etDate).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 of updateDate is January, hence '05.01.' followed by the year below.
        int year = Calendar.getInstance().get(Calendar.YEAR) - 1;
        d.updateDate(year, 0, 5);
        // Confirming writes the date into the field; idle() runs what the click posted before the
        // text is read.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String date = "05.01." + year;
        assertEquals(date, text(e, R.id.etDate));
        save(l, e);
        rows(lv, c);
        l.findViewById(R.id.buttonAddDriver).performClick();
        save(l, editor(l, LDriverEditActivity.class, DRIVER, "Петров", "50 ВВ 1"));
        // Spaces are stripped from the document number, and a driver saved without a date shows a
        // placeholder word in the list.
        assertEquals("Иванов|77АА123456|" + date + ";Петров|50ВВ1|неизвестно", rows(lv, c));

        // Item 2 on row 0 edits the first driver; the check below shows the stored date is loaded
        // back into the date field.
        l.onContextItemSelected(item(2, lv, 0));
        e = editor(l, LDriverEditActivity.class, DRIVER, "Иванов И.");
        assertEquals(date, text(e, R.id.etDate));
        save(l, e);
        assertEquals("Иванов И.|77АА123456|" + date + ";Петров|50ВВ1|неизвестно", rows(lv, c));
        // Item 3 on row 1 deletes the second driver.
        l.onContextItemSelected(item(3, lv, 1));
        assertEquals("Иванов И.|77АА123456|" + date, rows(lv, c));

        lv.performItemClick(null, 0, lv.getAdapter().getItemId(0));
        assertTrue(l.isFinishing());
        Intent r = shadowOf(l).getResultIntent();
        // The returned date has the same dd.MM.yyyy form as the field.
        assertEquals("Иванов И.|77АА123456|" + date, r.getStringExtra(P + "NAME") + "|"
                + r.getStringExtra(P + "DOCNUM") + "|" + r.getStringExtra(P + "DOCDATE"));

        l = start(LDriverMainActivity.class);
        l.onContextItemSelected(item(4, lv, -1));
        assertTrue(l.isFinishing());
        assertEquals(0, db().getAllDriver().getCount());
    }

    @Test
    public void listResultsWithoutNameChangeNothingAndDriverNumberLosesAllSpaces() {
        LAutoMainActivity cars = start(LAutoMainActivity.class);
        // Results go straight to onActivityResult; without a NAME extra nothing is stored.
        cars.onActivityResult(LAutoMainActivity.REQUEST_ADD, Activity.RESULT_OK, new Intent().putExtra(P + "REGNUM", "X1"));
        assertEquals("", dump(db().getAllAuto()));
        cars.onActivityResult(LAutoMainActivity.REQUEST_ADD, Activity.RESULT_OK, new Intent().putExtra(P + "NAME", "Без данных"));
        // With only a name, the other four columns are stored empty.
        assertEquals("Без данных||||", dump(db().getAllAuto()));

        LDriverMainActivity drivers = start(LDriverMainActivity.class);
        drivers.onActivityResult(LDriverMainActivity.REQUEST_ADD, Activity.RESULT_OK, new Intent().putExtra(P + "DOCNUM", "1"));
        assertEquals("", dump(db().getAllDriver()));
        drivers.onActivityResult(LDriverMainActivity.REQUEST_ADD, Activity.RESULT_OK,
                new Intent().putExtra(P + "NAME", "Сидоров").putExtra(P + "DOCNUM", " 77 АА\t12 34\n"));
        // Spaces, tabs and newlines all leave the document number, and a missing date is stored
        // empty, though the list shows a placeholder for it.
        assertEquals("Сидоров|77АА1234|", dump(db().getAllDriver()));
    }

    @Test
    public void regionsDirectoryWorksOnNewAndUpgradedInstall() {
        DB db = db();
        // The cursors give the two codes back in argument order and the name last: getRegByRid
        // matches the first code, getRegByKod the second.
        db.addRegion("Москва", "77", "45");
        db.addRegion("Санкт-Петербург", "78", "40");
        Cursor c = db.getRegByRid(78);
        assertEquals("78|40|Санкт-Петербург", dump(c));
        // dump() left the cursor past the end, so it is moved back to read column 0 for
        // getRegById.
        c.moveToFirst();
        assertEquals("78|40|Санкт-Петербург", dump(db.getRegById(c.getLong(0))));
        assertEquals("77|45|Москва", dump(db.getRegByKod("45")));
        db.delAllRegion();
        assertEquals(0, db.getRegByKod("45").getCount());
        // Closed before the database file is deleted below, so no open handle remains on it.
        db.close();

        // a database of an older version, made without the directory, gets it on upgrade
        Context app = RuntimeEnvironment.getApplication();
        app.deleteDatabase("obvevia");
        // The file holds only a vehicles table at version 8; db() then opens it through DB, and
        // addRegion below works only if that open adds the regions table.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("obvevia"), null);
        old.execSQL("create table vehicles (_id integer primary key autoincrement, name text)");
        old.setVersion(8);
        old.close();
        db = db();
        db.addRegion("Москва", "77", "45");
        assertEquals("77|45|Москва", dump(db.getRegByKod("45")));
    }
}
