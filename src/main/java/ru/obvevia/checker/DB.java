/*
 * Stores vehicles, drivers and a regions directory in one local SQLite database and gives callers
 * simple add, update, delete and lookup calls over it. open() must run before any other method,
 * because it builds the DBHelper and fetches the writable database that every query, insert,
 * update and delete goes through. The private DBHelper creates all three tables on a fresh
 * install. On a version raise it rebuilds only drivers and regions. Each query returns a raw
 * Cursor over every column, and the caller reads it using the public COL_ constants.
 */
package ru.obvevia.checker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One instance owns one helper and one open database handle. Both stay null until open(), and
 * close() releases them.
 */
public class DB {

	// для работы с БД
	private static final String DB_NAME = "obvevia";
	/**
	 * Raising this number runs onUpgrade on existing installs, which drops and recreates the
	 * drivers and regions tables, so every stored driver is lost while vehicles are kept.
	 */
	private static final int DB_VERSION = 9;
	/**
	 * Table names shared by the create scripts, the queries and the drop statements in onUpgrade.
	 */
	private static final String T_REGION = "regions";
	private static final String T_DRIVER = "drivers";
	private static final String T_AUTO = "vehicles";
	
	// поля
	public static final String COL_ID = "_id";
	/**
	 * COL_NAME is used by all three tables, so a cursor from any of them can read its name through
	 * this one constant.
	 */
	public static final String COL_NAME = "name";
	public static final String COL_VIN = "vin";
	public static final String COL_REGNUM = "regnum";
	public static final String COL_REGREG = "regreg";
	public static final String COL_STSNUM = "stsnum";
	public static final String COL_DOCNUM = "docnum";
	public static final String COL_DOCDATE = "docdate";
	public static final String COL_REGID = "regid";
	public static final String COL_REGKOD = "regkod";

	
	// скрипты создания таблиц
	private static final String T_AUTO_CREATE = "create table " + T_AUTO + " (" +
			COL_ID + " integer primary key autoincrement," +
			COL_NAME + " text," +
			COL_VIN + " text," +
			COL_REGNUM + " text," +
			COL_REGREG + " text," +
			COL_STSNUM + " text" +
			");";
	private static final String T_DRIVER_CREATE = "create table " + T_DRIVER + " (" +
			COL_ID + " integer primary key autoincrement," +
			COL_NAME + " text," +
			COL_DOCNUM + " text," +
			COL_DOCDATE + " text" +
			");";
	/**
	 * Regions can be looked up by _id, by the numeric regid or by the text code regkod.
	 */
	private static final String T_REGION_CREATE = "create table " + T_REGION + " (" +
			COL_ID + " integer primary key autoincrement," +
			COL_REGID + " integer," +
			COL_REGKOD + " text," +
			COL_NAME + " text" +
			");";
	
	/**
	 * Kept so that open() can build the helper later.
	 */
	private final Context mCtx;
	
	private DBHelper mDBHelper;
	private SQLiteDatabase mDB;
	
	public DB(Context ctx) {
		mCtx = ctx;
	}
	
	// открыть соединение
	public void open() {
		// getWritableDatabase runs onCreate when the file does not exist yet, or onUpgrade when
		// its stored version is below DB_VERSION, before it returns.
		mDBHelper = new DBHelper(mCtx, DB_NAME, null, DB_VERSION);
		mDB = mDBHelper.getWritableDatabase();
	}
	
	// закрыть соединение
	public void close() {
		// The null check makes close() harmless before open(). Afterwards mDB refers to a closed
		// database, so open() must run again before more queries.
		if (mDBHelper != null) mDBHelper.close();
	}
	
	// получить запись по _ID
	public Cursor getRegById(long id) {
		String condition = COL_ID + " = ?";
		String[] args = { "" + id };
		// The cursor starts before the first row and holds zero rows when nothing matches. The
		// caller must move it and close it.
		return mDB.query(T_REGION, null, condition, args, null, null, null);
	}
	
	// получить запись по идентификатору региона
	public Cursor getRegByRid(Integer regid) {
		String condition = COL_REGID + " = ?";
		// The value is bound as text, so a null regid becomes the string "null".
		String[] args = { "" + regid };
		return mDB.query(T_REGION, null, condition, args, null, null, null);
	}
	
	// получить запись по коду региона
	public Cursor getRegByKod(String regcode) {
		String condition = COL_REGKOD + " = ?";
		String[] args = { "" + regcode };
		return mDB.query(T_REGION, null, condition, args, null, null, null);
	}

	// получить запись по _ID
	public Cursor getAutoById(long id) {
		String condition = COL_ID + " = ?";
		String[] args = { "" + id };
		return mDB.query(T_AUTO, null, condition, args, null, null, null);
	}
	
	// получить запись по _ID
	public Cursor getDriverById(long id) {
		String condition = COL_ID + " = ?";
		String[] args = { "" + id };
		return mDB.query(T_DRIVER, null, condition, args, null, null, null);
	}
	
	public Cursor getAllAuto() {
		return mDB.query(T_AUTO, null, null, null, null, null, null);
	}
	
	public Cursor getAllDriver() {
		return mDB.query(T_DRIVER, null, null, null, null, null, null);
	}
	
	// добавить запись
	public void addRegion(String name, String rid, String code) {
		ContentValues cv = new ContentValues();
		// rid arrives as a String. The integer affinity of regid stores numeric text such as "77"
		// as the number 77.
		cv.put(COL_REGID, rid);
		cv.put(COL_REGKOD, code);
		cv.put(COL_NAME, name);
		mDB.insert(T_REGION, null, cv);
	}
	
	// добавить запись
	public void addAuto(String name,
			String regnum,
			String regreg,
			String stsnum,
			String vin) {
		ContentValues cv = new ContentValues();
		cv.put(COL_NAME, name);
		cv.put(COL_REGNUM, regnum);
		cv.put(COL_REGREG, regreg);
		cv.put(COL_STSNUM, stsnum);
		cv.put(COL_VIN, vin);
		mDB.insert(T_AUTO, null, cv);
	}

	public void addDriver(String name,
			String docnum,
			String docdate) {
		ContentValues cv = new ContentValues();
		cv.put(COL_NAME, name);
		cv.put(COL_DOCNUM, docnum);
		cv.put(COL_DOCDATE, docdate);
		mDB.insert(T_DRIVER, null, cv);
	}
	
	// обновить запись
	public void updAuto(String id, String name, 
		String regnum,
		String regreg,
		String stsnum,
		String vin) {
		ContentValues cv = new ContentValues();
		cv.put(COL_NAME, name);
		cv.put(COL_REGNUM, regnum);
		cv.put(COL_REGREG, regreg);
		cv.put(COL_STSNUM, stsnum);
		cv.put(COL_VIN, vin);
		// Only the row whose _id equals id is changed. If no row matches, nothing is updated.
		mDB.update(T_AUTO, cv, COL_ID + " = ?", new String[] { "" + id });
	}

	// обновить запись
	public void updDriver(String id, String name, 
			String docnum,
			String docdate) {
		ContentValues cv = new ContentValues();
		cv.put(COL_NAME, name);
		cv.put(COL_DOCNUM, docnum);
		cv.put(COL_DOCDATE, docdate);
		mDB.update(T_DRIVER, cv, COL_ID + " = ?", new String[] { "" + id });
	}
	
	// удалить запись
	public void delAuto(long id) {
		// id is a long, so the concatenated condition always holds just digits and an optional
		// minus sign.
		mDB.delete(T_AUTO, COL_ID + " = " + id, null);
	}

	// удалить запись
	public void delDriver(long id) {
		mDB.delete(T_DRIVER, COL_ID + " = " + id, null);
	}
	
	// очистить справочник регионов
	public void delAllRegion() {
		// A null where clause removes every row. AUTOINCREMENT keeps counting, so later inserts do
		// not reuse the removed ids.
		mDB.delete(T_REGION, null, null);
	}
	
	// очистить справочник ТС
	public void delAllAuto() {
		mDB.delete(T_AUTO, null, null);
	}

	// очистить справочник ВУ
	public void delAllDriver() {
		mDB.delete(T_DRIVER, null, null);
	}

	private class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, name, factory, version);
		}

		// создаем таблицы
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(T_AUTO_CREATE);
			db.execSQL(T_DRIVER_CREATE);
			db.execSQL(T_REGION_CREATE);
		}

		// пересоздаем таблицу водителей
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// This runs for any old version, whatever its number, and no driver rows are copied
			// across.
			db.execSQL("drop table if exists " + T_DRIVER + ";");
			db.execSQL(T_DRIVER_CREATE);
			// the regions directory is rebuilt the same way, so an older database gets it too
			db.execSQL("drop table if exists " + T_REGION + ";");
			db.execSQL(T_REGION_CREATE);
		}
		
	}
	
}
