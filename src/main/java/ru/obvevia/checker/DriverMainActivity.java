/*
 * Screen for checking a driving licence. The user enters its number and issue date, picks the date
 * through DateSetter, or chooses a saved driver from LDriverMainActivity. startResult strips
 * spaces, rejects short numbers and hands number and date to DriverResultActivity. Two default
 * preferences, read once in onCreate, decide whether the last input is saved and restored, and
 * whether a choice from the list is submitted at once. On the first launch, counted through
 * Settings, the list opens straight away instead.
 */
package ru.obvevia.checker;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.androidquery.AQuery;

/**
 * Главный экран проверки водительского удостоверения
 */
public class DriverMainActivity extends Activity {

	/**
	 * LAST_NUM and LAST_DATE are keys in this activity's private preferences. PATTERN_NUM is one
	 * character: a digit or a Latin letter other than o or q, in either case.
	 */
	public static final String 
		LAST_NUM = "lastNum",
		LAST_DATE = "lastDate",
		REQUEST_CODE = "lastCode",
		/**
		 * Паттерн номера водительского удостоверения
		 */
		PATTERN_NUM = "[0-9abcdefghijklmnprstuvwxyzABCDEFGHIJKLMNPRSTUVWXYZ]",
		/**
		 * Паттерн даты выдачи
		 */
		PATTERN_DATE = "[0-9]{2}.[0-9]{2}.20[0-9]{2}";
	
	/**
	 * Extra keys used both to send data to DriverResultActivity and to read the choice returned by
	 * the driver list.
	 */
	private static final String 
		I_NUM ="ru.obvevia.checker.DOCNUM",
		I_DATE ="ru.obvevia.checker.DOCDATE";
	
	public static final int REQUEST_LIST = 1;
	
	SharedPreferences sPref;

	int myYear = 2011;
	int myMonth = 2;
	int myDay = 3;
	
	basicDialog dlg;
	
	SharedPreferences sp; 

	private AQuery aq;
	
	EditText editTextDate, editTextNum;
	ImageButton buttonDriverList;
	Button buttonFindDriver;
	Boolean safeRequest,checkFromList;
	
	final DriverMainActivity aDriverMain = this;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.driver_main);

        aq = new AQuery(this);
        
        // получить SharedPreferences
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Both flags default to true and are read only here, so a settings change takes effect the
		// next time this activity is created.
		safeRequest = sp.getBoolean(getString(R.string.prefSafeRequestKey), true);
		checkFromList = sp.getBoolean(getString(R.string.prefCheckFromListKey), true);
		
        buttonFindDriver = (Button) findViewById(R.id.buttonFindDriver);
        buttonDriverList =(ImageButton) findViewById(R.id.buttonDriverList);
        editTextNum = (EditText) findViewById(R.id.editTextNum);
        editTextDate = (EditText) findViewById(R.id.editTextDate);
        
        dlg = new basicDialog();

		View.OnClickListener clickMainButtons = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.editTextDate:
                	showDriverList();
                	break;
                case R.id.buttonDriverList:
                	// показываем список водителей
                	showDriverList();
                	break;
                case R.id.buttonFindDriver:
                	// отправить запрос
                	startResult();
                	break;
                default:
                    break;
                }
            }
        };

        buttonFindDriver.setOnClickListener(clickMainButtons);
        buttonDriverList.setOnClickListener(clickMainButtons);
        // Focus and click each get their own DateSetter. A tap that focuses the field opens the
        // picker through the focus listener, and taps while the field is already focused open it
        // through the click listener.
        editTextDate.setOnFocusChangeListener(new DateSetter(aDriverMain, editTextDate));
		editTextDate.setOnClickListener(new DateSetter(aDriverMain, editTextDate));
		editTextDate.setOnTouchListener(new View.OnTouchListener() {
			 @Override
			 public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch unconsumed, so the normal focus and click
				// handling still runs.
				return false;
			 }
	    });
        
        // при нажатии клавиши Enter
		editTextNum.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean flag = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Only the key-down of Enter submits and is consumed. Other keys and the
                    // key-up reach the field as usual.
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    	startResult();
                    	flag = true;
                    }
                }
				return flag;
			}
		});
        
        /**
         * при первом запуске сразу показываем список водителей
         */
		if (Settings.getCounterRequest(aDriverMain,"requestCounterDriver") == 0){
			// performClick goes through clickMainButtons and opens the list. The counter is raised
			// so later launches skip this branch.
			buttonDriverList.performClick();
			Settings.incrementCounter(aDriverMain,"requestCounterDriver");
		}
    	// если установлено в настройках, то восстанавливаем последние значения 
		else if (safeRequest) loadLast();

    }
    
    /**
     * Показываем список водителей
     */
    public void showDriverList(){
		Intent i = new Intent(aDriverMain, LDriverMainActivity.class );
		// The chosen driver comes back through onActivityResult with REQUEST_LIST.
		startActivityForResult(i, REQUEST_LIST);
    }
    
    /**
     * Действия при нажатии кнопки Назад
     */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
         // Check if this was the Back key
         if (keyCode == KeyEvent.KEYCODE_BACK) {
        	 // Back opens MenuActivity and finishes this screen instead of using the default back
        	 // behaviour. Other keys go to the superclass.
        	 returnMain();
         }
         else return super.onKeyDown(keyCode, event);
         return false;
    }
	
	/**
	 * Возврат в предыдущий экран приложения
	 */
	private void returnMain() {
		Intent intent;
		intent = new Intent(aDriverMain, MenuActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Обрабатываем краткую проверку
	 */
	public void startResult(){
		/*
		 * Получаем данные из <EditText>
		 */
		String 
			num=aq.id(R.id.editTextNum).getText().toString(),
			date=aq.id(R.id.editTextDate).getText().toString();
		
		/*
		 * Удаляем пробелы
		 */
		num = num.replaceAll("\\s+", "");
		
		/*
		 * Проверка корректности введенного номера
		 */
		if (num.length() < 10 || num.equalsIgnoreCase("Инкогнито")) {
			// Nothing is sent when the number is too short or equals the word in the check,
			// ignoring case.
			Toast.makeText(aDriverMain, 
					"Необходимо ввести номер водительского удостоверения", 
					Toast.LENGTH_LONG).show();
		} else {
			// saveLast re-reads the fields, so it stores the number as typed, spaces included,
			// rather than num.
			if (safeRequest) saveLast();			
			/*
			 * Отправка данных на экран результата
			 */
			Intent i = new Intent(aDriverMain, DriverResultActivity.class);
			i.putExtra(I_NUM, num);
			// The date is passed on unchecked and may be empty.
			i.putExtra(I_DATE, date);
			startActivity(i);
		}
	}

	/**
	 * Сохраняем последние значения
	 */
	void saveLast() {
		// getPreferences uses a file private to this activity, separate from the default
		// preferences read in onCreate.
		sPref = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor ed = sPref.edit();
		ed.putString(LAST_NUM, aq.id(R.id.editTextNum).getText().toString());
		ed.putString(LAST_DATE, aq.id(R.id.editTextDate).getText().toString());
		ed.commit();
	}
	
	/**
	 * Загружаем последние значения
	 */
	void loadLast() {
		sPref = getPreferences(MODE_PRIVATE);
		String 
			savedNum = sPref.getString(LAST_NUM, ""),
			savedDate = sPref.getString(LAST_DATE, "");
		// The fields change only when both keys exist. saveLast always writes the two keys
		// together.
		if (sPref.contains(LAST_NUM) && sPref.contains(LAST_DATE)) {
			aq.id(R.id.editTextNum).text(savedNum);
			aq.id(R.id.editTextDate).text(savedDate);
		}
	}
	
	/**
	 * Получение результата из списка водителей
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
    	// requestCode is not checked, so any result carrying data with RESULT_OK fills the fields.
    	if ( data!= null && resultCode == RESULT_OK) {
    		String 
    			num = data.getStringExtra(I_NUM),
    			date = data.getStringExtra(I_DATE);
    		aq.id(R.id.editTextNum).text(num);
    		aq.id(R.id.editTextDate).text(date);
    		// проверяем
    		if (checkFromList) startResult();
    	}
    }
	
}
