/*
 * Runs the main menu: three buttons open the fines, auto and driver screens, and the options menu
 * opens settings, the store page or the about screen. A long press on the brand label hides it and
 * only then hooks a click listener to the header, so a header click resets the counters only after
 * that long press. All listeners are anonymous fields or locals that reach the activity through
 * aMenu.
 */
package ru.obvevia.checker;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

public class MenuActivity extends FragmentActivity {
	// тэг для показа в логе сообщений
    private static final String LOG_TAG = "DEBUG";

	Button buttonAuto;
	Button buttonDriver;
	Button buttonFines;
	SharedPreferences sp;
	TextView labelBrand;
	TextView header;
	/**
	 * The anonymous listeners pass aMenu as their Context, since inside them a plain this would be
	 * the listener object.
	 */
	final MenuActivity aMenu = this;
	
	private AQuery aq;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_main);
        
		// готовим модуль AQuery
		aq = new AQuery(this);
        
	    buttonAuto = (Button) findViewById(R.id.buttonAuto);
	    buttonDriver = (Button) findViewById(R.id.buttonDriver);
	    buttonFines = (Button) findViewById(R.id.buttonFines);
	    labelBrand = (TextView) findViewById(R.id.labelBrand);
	    header = (TextView) findViewById(R.id.textViewMenuH1);
        
        // One listener serves all three buttons and picks the screen by the clicked view's id; a
        // view with any other id starts nothing.
        View.OnClickListener clickMainButtons = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.buttonFines:
					startActivity(new Intent(aMenu, FinesMainActivity.class));
					break;
				case R.id.buttonAuto:
					startActivity(new Intent(aMenu, AutoMainActivity.class));
					break;
				case R.id.buttonDriver:
					startActivity(new Intent(aMenu, DriverMainActivity.class));
					break;
				}
			}
		};
		buttonAuto.setOnClickListener(clickMainButtons);
		buttonDriver.setOnClickListener(clickMainButtons);
		buttonFines.setOnClickListener(clickMainButtons);
		
		sp = PreferenceManager.getDefaultSharedPreferences(this);
				
		// При длинном нажатии на надпись бренда заголовок начинает сбрасывать счетчики
		if (labelBrand != null) labelBrand.setOnLongClickListener(labelBrandOnLongClick);
		
        // при необходимости показываем диалог
        Settings.showFragmentDialog(aMenu);
		
    } // onCreate
    
	
    // определяем реакцию на нажатие на кнопку возврата
    // нам надо закрыть программу
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back finishes the activity and returns false, so the key is not passed on to the default
		// handling.
		if(keyCode == KeyEvent.KEYCODE_BACK) 
		{
			aMenu.finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	  @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	    	// Item ids 1, 2 and 3 given here are the cases matched in onOptionsItemSelected, so
	    	// changing one means changing the other.
	    	menu.add(Menu.NONE, 1, 1, aMenu.getString(R.string.mainMenuSettings));
	    	menu.add(Menu.NONE, 2, 2, aMenu.getString(R.string.MenuButtonMarket));
	    	menu.add(Menu.NONE, 3, 3, aMenu.getString(R.string.MenuButtonAbout));
	    	return super.onCreateOptionsMenu(menu);
	    }
	    
	    public boolean onOptionsItemSelected(MenuItem item) {
	    	// One ACTION_VIEW intent serves every item: settings and about set an explicit class,
	    	// while the store item only sets a URI and lets the system find a handler.
	    	Intent i = new Intent(Intent.ACTION_VIEW);
	    	int miId = item.getItemId();
	    	
	    	switch (miId) {
			case 1:
				// запускаем активити с настройками
				i.setClass(aMenu, PrefActivity.class);

				break;

			case 2:
				// The market scheme needs an app that handles it; without one a message says so.
				i.setData(Uri.parse("market://details?id=ru.obvevia.checker"));
				break;

			case 3:
				i.setClass(aMenu, AboutActivity.class);
				break;

			default:
				break;
			}
	    	
	    	// A missing handler for any item lands here and shows the no-market-app message.
	    	try {
	    		aMenu.startActivity(i);
	    	} catch (ActivityNotFoundException e) {
	    		Toast.makeText(aMenu, R.string.msgNoMarketApp, Toast.LENGTH_LONG).show();
	    	}

	    		    	
	    	return super.onOptionsItemSelected(item);
	    }
	    
	    
	    // по нажатию на заголовок сбрасываем счетчики
	private View.OnClickListener headerOnClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Settings.resetCounter does the reset; the toast only reports it.
			Settings.resetCounter(aMenu);
			Toast.makeText(aMenu, "\u0421\u0447\u0435\u0442\u0447\u0438\u043a\u0438 \u0431\u044b\u043b\u0438 \u0441\u0431\u0440\u043e\u0448\u0435\u043d\u044b", Toast.LENGTH_LONG).show();						
		}
	}; // headerOnClick

    	  @Override
    	  protected void onResume() {
    		  super.onResume();
    	  }

    	  // побуждаем юзверей оценить 
    	  public void marketAppRate () {
    		  Log.d(LOG_TAG, "\u0417\u0430\u043f\u0443\u0441\u043a PlayMarket");
    		  try {
    			  // Same store URI and same missing-handler message as options item 2.
    			  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.obvevia.checker")));
    		  } catch (ActivityNotFoundException e) {
    			  Toast.makeText(this, R.string.msgNoMarketApp, Toast.LENGTH_LONG).show();
    		  }
    	  }
    	     
    	// описываем реакцию на долгое нажатие
    	private View.OnLongClickListener labelBrandOnLongClick = new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Until this runs the header has no click listener, so a header click does nothing
				// before the first long press on the brand label.
				header.setOnClickListener(headerOnClick);			
				labelBrand.setVisibility(View.INVISIBLE);
				// Returning false leaves the long press unconsumed, so the view's normal click
				// handling can still follow.
				return false;
			}
		};
		

}
