/*
 * Form for the VIN check: a typed or list-picked VIN loses its whitespace, must be 17 characters
 * long, and is then sent to AutoResultActivity. Default preferences decide whether the last VIN is
 * restored and whether a picked car is checked at once.
 */
package ru.obvevia.checker;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.androidquery.AQuery;

/**
 * Главный экран проверки автомобиля по VIN
 */
public class AutoMainActivity extends Activity {

	/**
	 * Kept in this activity's own preferences, not in the default ones read into sp.
	 */
	public static final String LAST_VIN = "lastVin";

	/**
	 * Extra key used both to send the VIN to AutoResultActivity and to read the car list's result.
	 */
	private static final String I_VIN = "ru.obvevia.checker.VIN";

	public static final int REQUEST_LIST = 1;

	SharedPreferences sPref, sp;
	private AQuery aq;
	Boolean safeRequest, checkFromList;

	final AutoMainActivity aAutoMain = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auto_main);

		aq = new AQuery(this);

		sp = PreferenceManager.getDefaultSharedPreferences(this);
		safeRequest = sp.getBoolean(getString(R.string.prefSafeRequestKey), true);
		checkFromList = sp.getBoolean(getString(R.string.prefCheckFromListKey), true);

		aq.id(R.id.buttonAutoList).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// показываем список автомобилей
				startActivityForResult(new Intent(aAutoMain, LAutoMainActivity.class), REQUEST_LIST);
			}
		});
		// AQuery calls startResult by name, so renaming it or changing its public no-argument
		// signature breaks the button only at run time.
		aq.id(R.id.buttonFindAuto).clicked(aAutoMain, "startResult");

		// при первом запуске сразу показываем список автомобилей
		if (Settings.getCounterRequest(aAutoMain, Settings.REQUEST_COUNTER_AUTO) == 0) {
			aq.id(R.id.buttonAutoList).getView().performClick();
			// Counted at once, so the next start restores the last VIN instead of opening the list
			// again, even if no check was made.
			Settings.incrementCounter(aAutoMain, Settings.REQUEST_COUNTER_AUTO);
		}
		// если установлено в настройках, то восстанавливаем последнее значение
		else if (safeRequest) {
			aq.id(R.id.editTextVin).text(getPreferences(MODE_PRIVATE).getString(LAST_VIN, ""));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always opens MenuActivity and closes this form, instead of going to the screen
		// below it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// возврат в главное меню
			startActivity(new Intent(aAutoMain, MenuActivity.class));
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Проверяем VIN и отправляем его на экран результата
	 */
	public void startResult() {
		// Inner spaces go too: 'XTA 21099 012345678' becomes the 17 characters
		// 'XTA21099012345678'.
		String vin = aq.id(R.id.editTextVin).getText().toString().replaceAll("\\s+", "");
		// Only the length is tested, so any 17 characters pass here.
		if (vin.length() != 17) {
			Toast.makeText(aAutoMain, "VIN должен состоять из 17 символов", Toast.LENGTH_LONG).show();
		} else {
			if (safeRequest) {
				sPref = getPreferences(MODE_PRIVATE);
				// Saved only when a check is sent, so a rejected VIN never replaces the last one.
				sPref.edit().putString(LAST_VIN, vin).commit();
			}
			Intent i = new Intent(aAutoMain, AutoResultActivity.class);
			i.putExtra(I_VIN, vin);
			startActivity(i);
		}
	}

	/**
	 * Получение результата из списка автомобилей
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null && resultCode == RESULT_OK) {
			aq.id(R.id.editTextVin).text(data.getStringExtra(I_VIN));
			// Runs the same length check, so a picked VIN of the wrong length only shows the
			// toast.
			if (checkFromList) startResult();
		}
	}
}
