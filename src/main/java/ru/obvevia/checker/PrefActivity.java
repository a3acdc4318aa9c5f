/*
 * Shows the preference screen built from the pref XML resource. Back is intercepted: it starts
 * MenuActivity anew and finishes this activity.
 */
package ru.obvevia.checker;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;

public class PrefActivity extends PreferenceActivity {
	
	private final PrefActivity aPref = this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if(keyCode == KeyEvent.KEYCODE_BACK) 
		{
			// перехват клавиши назад: возвращаемся в главное меню
			Intent intent = new Intent( aPref, MenuActivity.class);
			startActivity(intent);
			finish();
			// Returning false keeps the default back handling from also running.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
}
