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

/**
 * Lists drivers through a cursor loader. Tapping a row returns that driver to the caller as the
 * activity result. The context menu adds, edits, deletes or clears records through
 * LDriverEditActivity.
 */
public class LDriverMainActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>{

	final LDriverMainActivity aListDriverMain = this;
	
	ListView lvDrivers;
	DB db;
	SimpleCursorAdapter scAdapter;
	SharedPreferences sPref;
	
    private static final int CM_ADD_ID = 1;
    private static final int CM_EDIT_ID = 2;
    private static final int CM_DELETE_ID = 3;
    private static final int CM_CLEAR_ID = 4;
    
    /**
     * Used both as the startActivityForResult request code and as the I_ACTION extra, so
     * onActivityResult can tell an add from an edit.
     */
    static final int REQUEST_ADD = 1;
    static final int REQUEST_EDIT = 2;
    
    
    /**
     * Extra keys shared with LDriverEditActivity and with whoever started this list; both sides
     * must use the same strings.
     */
    private static final String I_ACTION   = "ru.obvevia.checker.ACTION";
	private static final String I_ID   = "ru.obvevia.checker.ID";
	private static final String I_NAME = "ru.obvevia.checker.NAME";
	private static final String I_NUM       = "ru.obvevia.checker.DOCNUM";
	private static final String I_DATE    = "ru.obvevia.checker.DOCDATE";
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_driver);
		
        // открываем подключение к БД
        if (db==null){
        	db = new DB(this);
        	db.open();
        }
		
		// формируем столбцы сопоставления
		String[] from = new String[] { "name", "docnum", "docdate" };
		int[] to = new int[] { R.id.liName, R.id.liNum, R.id.liDate };
		
		// создаем адаптер и настраиваем список
		scAdapter = new SimpleCursorAdapter(this, R.layout.list_driver_row, null, from, to, 0);
		
		lvDrivers = (ListView) findViewById (R.id.listDriverItems);
		lvDrivers.setAdapter(scAdapter);

		// Needed for onCreateContextMenu to fire on a long press of a row.
		registerForContextMenu(lvDrivers);
		
        // Обрабатываем нажатие на элемент списка
        lvDrivers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
		        // id is the row's _id, taken from the _id column the adapter's cursor must carry.
		        Cursor c = db.getDriverById(id);
		        Intent i = new Intent();
		        // If no row matches, the caller still gets RESULT_OK with an intent carrying no
		        // extras.
		        if (c.moveToFirst()) {
		          // определяем номера столбцов по имени в выборке
		          int idColIndex = c.getColumnIndex("_id");
		          int colIndexName = c.getColumnIndex("name");
		          int colIndexNum = c.getColumnIndex("docnum");
		          int colIndexDate = c.getColumnIndex("docdate");
		            
		          // Here the id goes out as an int; the edit path below sends it as a String.
		          i.putExtra(I_ID, c.getInt(idColIndex));
		          i.putExtra(I_NAME, c.getString(colIndexName));
		          i.putExtra(I_NUM, c.getString(colIndexNum));
		          i.putExtra(I_DATE, c.getString(colIndexDate));
		        }
		        c.close();
	            setResult(RESULT_OK,i);
	            finish();
				
			}
        	
        });
        
        // Добавление водителя из списка
        Button btnAddDriver = (Button) findViewById (R.id.buttonAddDriver);
        btnAddDriver.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent iEd = new Intent (aListDriverMain, LDriverEditActivity.class);
				iEd.putExtra(I_ACTION, REQUEST_ADD);
				startActivityForResult(iEd, REQUEST_ADD);
				
			}
        });

        // готовим к работе с курсором
        getSupportLoaderManager().initLoader(0, null, this);

	}
	
	  @Override
	  public void onCreateContextMenu(ContextMenu menu, View v,
	      ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    menu.add(0, CM_ADD_ID, 0, R.string.cmiAddDriver);
	    menu.add(0, CM_EDIT_ID, 1, R.string.cmiEditDriver);
	    menu.add(0, CM_DELETE_ID, 2, R.string.cmiDeleteDriver);
	    menu.add(0, CM_CLEAR_ID, 3, R.string.cmiClearDriver);
	  }
	  
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		Intent iEd; 
		
		// Ids match those added in onCreateContextMenu; anything else goes to the superclass.
		switch (item.getItemId()) {
		case CM_ADD_ID:
			iEd = new Intent (aListDriverMain, LDriverEditActivity.class);
			iEd.putExtra(I_ACTION, REQUEST_ADD);
			startActivityForResult(iEd, REQUEST_ADD);			
			return true;
		case CM_EDIT_ID:
			iEd = new Intent (aListDriverMain, LDriverEditActivity.class);
		// получается из пункта контекстного меню информация
		// о пункте списка, для которого это меню вызвали.
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// получаем курсор по пришедшей в контекстном меню инфе о пункте списка.
			Cursor c = db.getDriverById(acmi.id);
			// If the record is gone, no editor starts but the item still counts as handled.
			if (c.moveToFirst()) {
				// получаем данные для редактируемого пункта
		          int idColIndex = c.getColumnIndex("_id");
		          int colIndexName = c.getColumnIndex("name");
		          int colIndexNum = c.getColumnIndex("docnum");
		          int colIndexDate = c.getColumnIndex("docdate");
				  iEd = new Intent (aListDriverMain, LDriverEditActivity.class);
				  iEd.putExtra(I_ACTION, REQUEST_EDIT);
				  iEd.putExtra(I_ID, c.getString(idColIndex));
				  iEd.putExtra(I_NAME, c.getString(colIndexName));
				  iEd.putExtra(I_NUM, c.getString(colIndexNum));
				  iEd.putExtra(I_DATE, c.getString(colIndexDate));
				  startActivityForResult(iEd, REQUEST_EDIT);		
			}
			c.close();
			 return true;
		// Deletes by the row's _id, then forces loader 0 to requery, since the adapter does not
		// observe changes.
		case CM_DELETE_ID:
			// получается из пункта контекстного меню информация
			// о пункте списка, для которого это меню вызвали.
			acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// удаляем запись в БД
			db.delDriver(acmi.id);
			// получаем новый курсор с данными
			getSupportLoaderManager().getLoader(0).forceLoad();
			Toast.makeText(aListDriverMain, "\u0417\u0430\u043f\u0438\u0441\u044c \u0443\u0434\u0430\u043b\u0435\u043d\u0430", Toast.LENGTH_LONG).show();
		    return true;
		case CM_CLEAR_ID:
			// Removes every driver and closes the list without asking for confirmation.
			db.delAllDriver();
			// закрываем текущую активность
			finish();
			Toast.makeText(aListDriverMain, "\u0421\u043f\u0438\u0441\u043e\u043a \u0432\u043e\u0434\u0438\u0442\u0435\u043b\u0435\u0439 \u043e\u0447\u0438\u0449\u0435\u043d", Toast.LENGTH_LONG).show();
			return true;
				
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// если пришли не с пустыми данными, то обрабатываем результат
		if (data != null) {
			// Extras are read as Strings, so the editor must return the id as a String for
			// updDriver.
			String cId=data.getStringExtra(I_ID);
			String cName=data.getStringExtra(I_NAME);
			String cNum=data.getStringExtra(I_NUM);
			String cDate=data.getStringExtra(I_DATE);
			// очищаем номер/серию вод.удост. от пробелов
			cNum = cNum.replaceAll("\\s+","");
			
	        // подключаемся к БД
	        // The connection opened in onCreate stays; the list's loader reads through it.
	        if (db==null){
	        	db = new DB(this);
	        	db.open();
	        }
			// проверим заполненность пришедшего имени, если оно пустое, то ничего не делаем
			if (cName != null) {
				if (cName == null) cName = "";
				if (cNum == null) cNum = "";
				if (cDate == null) cDate = "";
				// requestCode picks insert or update; any other code only forces a reload.
				if (requestCode == REQUEST_ADD) {
					db.addDriver(cName, cNum, cDate);
					Toast.makeText(aListDriverMain, "\u0417\u0430\u043f\u0438\u0441\u044c \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u0430", Toast.LENGTH_LONG).show();
				} else if (requestCode == REQUEST_EDIT) {
					db.updDriver(cId, cName, cNum, cDate);
					Toast.makeText(aListDriverMain, "\u0417\u0430\u043f\u0438\u0441\u044c \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0430", Toast.LENGTH_LONG).show();
				} 
				// получаем новый курсор с данными
				getSupportLoaderManager().getLoader(0).forceLoad();
				
			}
		}

	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// закрываем подключение при выходе
		db.close();
		
	}
	
    // Создаем лоадер
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bndl) {
		// The loader queries through the activity's DB instance, so that instance must stay open
		// while loads run.
		return new MyCursorLoader(this, db);
	}

	// Поменять наш старый курсор на новый
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Runs on the main thread after each load, including those started by forceLoad.
		scAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}
	  
	  // loader для выполнения запросов в БД
	  static class MyCursorLoader extends CursorLoader {

	    /**
	     * Reads through the shared DB instance on the loader's background thread.
	     */
	    DB db;

	    /***
	     * Переделываем базовый конструктор на нужную выборку из БД
	     * @param context - ссылка на активити где используется лоадер
	     * @param db - ссылка на экземпляр класса с подключением к БД
	     */
	    public MyCursorLoader(Context context, DB db) {
	      super(context);
	      this.db = db;
	    }

	    /**
	     * Replaces the ContentResolver query of CursorLoader entirely, so no content observer is
	     * registered and changes show only after forceLoad.
	     */
	    @Override
	    public Cursor loadInBackground() {
	    	// получаем все данные по водителям
	      Cursor cursor = db.getAllDriver();
	      return cursor;
	    }

	  }
	

}
