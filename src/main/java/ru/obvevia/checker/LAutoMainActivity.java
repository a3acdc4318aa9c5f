/*
 * Lists vehicle records and acts as a picker: tapping a row returns that record's fields to
 * whichever activity started this one. Adding and editing go through LAutoEditActivity started for
 * a result. onActivityResult then writes the returned values through db and forces loader 0 to
 * reload. That loader's MyCursorLoader fetches a fresh Cursor, which onLoadFinished swaps into the
 * adapter. One db instance is opened in onCreate, shared with the loader and closed in onDestroy.
 */
package ru.obvevia.checker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

public class LAutoMainActivity extends FragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * These keys must match LAutoEditActivity's exactly, since both sides read and write the same
	 * extras.
	 */
	private static final String I_ACTION = "ru.obvevia.checker.ACTION";
	private static final String I_ID = "ru.obvevia.checker.ID";
	private static final String I_NAME = "ru.obvevia.checker.NAME";
	private static final String I_REGNUM = "ru.obvevia.checker.REGNUM";
	private static final String I_REGREG = "ru.obvevia.checker.REGREG";
	private static final String I_STSNUM = "ru.obvevia.checker.STSNUM";
	private static final String I_VIN = "ru.obvevia.checker.VIN";

	/**
	 * onContextItemSelected dispatches on these menu IDs, so each must stay distinct.
	 */
	private static final int CM_ADD_ID = 1;
	private static final int CM_EDIT_ID = 2;
	private static final int CM_DELETE_ID = 3;
	private static final int CM_CLEAR_ID = 4;

	// requestCode
	static final int REQUEST_ADD = 1;
	/**
	 * Both codes serve as the startActivityForResult request code and as the action extra, so the
	 * editor picks its title from the same value onActivityResult later branches on.
	 */
	static final int REQUEST_EDIT = 2;

	final LAutoMainActivity aListAutoMain = this;
	DB db;
	SimpleCursorAdapter scAdapter;
	ListView lvCars;

	SharedPreferences sPref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_auto);

		if (db == null) {
			db = new DB(this);
			// открываем подключение к БД
			db.open();
		}

		// формирует столбцы сопоставления
		String[] from = new String[] { "name", "regnum", "regreg", "stsnum",
				"vin" };

		// создаем адаптер и настраиваем список
		scAdapter = new SimpleCursorAdapter(this, R.layout.list_auto_row, null,
				from, new int[] { R.id.liName, R.id.liRegnum, R.id.liRegreg,
						R.id.liStsnum, R.id.liVin }, 0);

		// Each column in from is shown in the view at the same index of the id array, so the two
		// arrays must stay in step. CursorAdapter needs an _id column, and its value is what
		// clicks and context menus report as the row id. The adapter starts with no cursor and
		// must exist before initLoader at the end of onCreate, because onLoadFinished swaps
		// cursors into it.
		lvCars = (ListView) findViewById(R.id.listAutoItems);
		lvCars.setAdapter(scAdapter);
		// A long press on a row opens the menu from onCreateContextMenu, and
		// AdapterContextMenuInfo carries that row's id.
		registerForContextMenu(lvCars);

		// при нажатии на строку возвращаем запись в окно записи
		lvCars.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Извлекаем строку, на которую кликнули
				Cursor c = db.getAutoById(id);

				// Объявляем намерение
				Intent i = new Intent();

				// If the cursor is empty, the caller still gets RESULT_OK, just with no extras.
				if (c.moveToFirst()) {
					// Определяем номера столбцов по имени
					int idColIndex = c.getColumnIndex("_id");
					int colIndexName = c.getColumnIndex("name");
					int colIndexVin = c.getColumnIndex("vin");
					int colIndexRegnum = c.getColumnIndex("regnum");
					int colIndexRegreg = c.getColumnIndex("regreg");
					int colIndexStsnum = c.getColumnIndex("stsnum");

					i.putExtra(I_ID, c.getInt(idColIndex));
					i.putExtra(I_NAME, c.getString(colIndexName));
					i.putExtra(I_VIN, c.getString(colIndexVin));
					i.putExtra(I_REGNUM, c.getString(colIndexRegnum));
					i.putExtra(I_REGREG, c.getString(colIndexRegreg));
					i.putExtra(I_STSNUM, c.getString(colIndexStsnum));
				}
				// The cursor is closed on both paths before the activity finishes.
				c.close();

				setResult(RESULT_OK, i);
				finish();

			}
		});

		// Начать ввод новой записи
		Button btnAddCar = (Button) findViewById(R.id.buttonAddCar);
		// Same start as the context-menu Add item: both the action extra and the request code are
		// REQUEST_ADD.
		btnAddCar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// отправляем авто на редактирование
				Intent iEd = new Intent(aListAutoMain, LAutoEditActivity.class);
				iEd.putExtra(I_ACTION, REQUEST_ADD);
				startActivityForResult(iEd, REQUEST_ADD);
			}
		});

		// создаем loader для чтения данных
		getSupportLoaderManager().initLoader(0, null, this);

	}

	/*
	 * Формируем контекстное меню
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Every row gets the same four items in group 0, ordered 0 to 3, whichever row was
		// pressed.
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, CM_ADD_ID, 0, R.string.cmiAddAuto);
		menu.add(0, CM_EDIT_ID, 1, R.string.cmiEditAuto);
		menu.add(0, CM_DELETE_ID, 2, R.string.cmiDeleteAuto);
		menu.add(0, CM_CLEAR_ID, 3, R.string.cmiClearAuto);
	}

	/*
	 * Обработчик пунктов меню
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Stays false only for items outside the switch, which are then passed to the superclass.
		boolean bResult = false;

		switch (item.getItemId()) {
		case (CM_ADD_ID): {
			// Начать ввод новой записи
			Intent iEd = new Intent(aListAutoMain, LAutoEditActivity.class);
			iEd.putExtra(I_ACTION, REQUEST_ADD);

			startActivityForResult(iEd, REQUEST_ADD);
			bResult = true;
			break;
		}

		case (CM_EDIT_ID): {

			Intent iEd = new Intent(aListAutoMain, LAutoEditActivity.class);

			// Редактируем авто
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();

			// Извлекаем строку, на которую кликнули
			Cursor c = db.getAutoById(acmi.id);

			// The editor starts only when the row is found; an empty cursor is just closed, and
			// the item still counts as handled.
			if (c.moveToFirst()) {
				// Определяем номера столбцов по имени
				int idColIndex = c.getColumnIndex("_id");
				int colIndexName = c.getColumnIndex("name");
				int colIndexVin = c.getColumnIndex("vin");
				int colIndexRegnum = c.getColumnIndex("regnum");
				int colIndexRegreg = c.getColumnIndex("regreg");
				int colIndexStsnum = c.getColumnIndex("stsnum");

				iEd.putExtra(I_ACTION, REQUEST_EDIT);
				iEd.putExtra(I_ID, c.getString(idColIndex));
				iEd.putExtra(I_NAME, c.getString(colIndexName));
				iEd.putExtra(I_VIN, c.getString(colIndexVin));
				iEd.putExtra(I_REGNUM, c.getString(colIndexRegnum));
				iEd.putExtra(I_REGREG, c.getString(colIndexRegreg));
				iEd.putExtra(I_STSNUM, c.getString(colIndexStsnum));

				startActivityForResult(iEd, REQUEST_EDIT);
			}
			c.close();

			bResult = true;
			break;
		}

		case (CM_DELETE_ID): {

			// удаляем выбранную запись
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();

			// acmi.id is the long-pressed row's _id, as reported by the adapter.
			db.delAuto(acmi.id);

			// Loader 0 exists from initLoader in onCreate; forceLoad reruns loadInBackground, so
			// the list drops the deleted row.
			getSupportLoaderManager().getLoader(0).forceLoad();
			Toast.makeText(aListAutoMain, "Запись удалена", Toast.LENGTH_LONG)
					.show();
			bResult = true;

			break;
		}

		case (CM_CLEAR_ID): {
			// удаляем все записи
			db.delAllAuto();
			// After clearing, this activity closes instead of reloading the list.
			LAutoMainActivity.this.finish();
			Toast.makeText(aListAutoMain, "Список автотранспорта очищен",
					Toast.LENGTH_LONG).show();
			bResult = true;

			break;
		}
		}

		return bResult ? true : super.onContextItemSelected(item);
	}

	/*
	 * Получение результата с вызываемой activity (LAutoEditActivity)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// data is null when the editor closed without setResult, for example by Back, so nothing
		// is written.
		if (data != null) {

			String cId = data.getStringExtra(I_ID);
			String cName = data.getStringExtra(I_NAME);
			String cRegnum = data.getStringExtra(I_REGNUM);
			String cRegreg = data.getStringExtra(I_REGREG);
			String cStsnum = data.getStringExtra(I_STSNUM);
			String cVin = data.getStringExtra(I_VIN);

			// The connection opened in onCreate stays; the list's loader reads through it.
			if (db == null) {
				db = new DB(this);
				// открываем подключение к БД
				db.open();
			}

			// A saving editor always returns a name, so a null name means no record came back. The
			// other fields default to empty strings, so addAuto and updAuto never receive null for
			// them.
			if (cName != null) {

				cRegnum = cRegnum == null ? "" : cRegnum;
				cRegreg = cRegreg == null ? "" : cRegreg;
				cStsnum = cStsnum == null ? "" : cStsnum;
				cVin = cVin == null ? "" : cVin;

				// requestCode is the code given to startActivityForResult. REQUEST_ADD calls
				// addAuto, and REQUEST_EDIT calls updAuto with the echoed cId. Any other code
				// writes nothing, but the list is still reloaded.
				if ((requestCode == REQUEST_ADD)) {
					db.addAuto(cName, cRegnum, cRegreg, cStsnum, cVin);
					Toast.makeText(aListAutoMain, "Запись добавлена",
							Toast.LENGTH_LONG).show();
				} else if ((requestCode == REQUEST_EDIT)) {
					db.updAuto(cId, cName, cRegnum, cRegreg, cStsnum, cVin);
					Toast.makeText(aListAutoMain, "Запись изменена",
							Toast.LENGTH_LONG).show();
				}

				getSupportLoaderManager().getLoader(0).forceLoad();
			}
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// Closes the instance opened in onCreate; MyCursorLoader holds this same reference.
		db.close();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bndl) {
		// The id and bundle are ignored; only loader 0 is started here, and it reads through the
		// activity's db.
		return new MyCursorLoader(this, db);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Runs after every load, including each forceLoad, so the list shows the new cursor's
		// rows.
		scAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Being static, it keeps no reference to the activity. It overrides loadInBackground to take
	 * its cursor from getAllAuto, so the constructor sets no query URI.
	 */
	static class MyCursorLoader extends CursorLoader {

		DB db;

		public MyCursorLoader(Context context, DB db) {
			super(context);
			this.db = db;
		}

		@Override
		public Cursor loadInBackground() {
			Cursor cursor = db.getAllAuto();
			return cursor;
		}

	}

}
