/*
 * Settings holds the app's shared constants (service and data URLs, date patterns, preference
 * keys, agreement versions, the request limit) and static helpers for dates, status texts,
 * capitalisation and counters kept in the "appSettings" preferences file. incrementCounter and
 * resetCounter write the counters and agreement keys that showFragmentDialog reads.
 * showFragmentDialog uses those values and the calling activity's local class name to decide
 * whether to add an agreement fragment or a rating fragment. As an Activity it also reports a view
 * action to App Indexing between onStart and onStop, using a client built in onCreate.
 */
package ru.obvevia.checker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class Settings extends Activity {

	private Settings(){
		
	}
	
    /**
     * The holder class is initialised on the first call here, so INSTANCE is created lazily, and
     * Java class initialisation guarantees it is created only once.
     */
    public static Settings getInstance() { return SettingsInstanceHolder.INSTANCE; }
    
    public static class SettingsInstanceHolder{
        private static Settings INSTANCE = new Settings();
    }	
	
	public static final String SERVICE_DIR = "https://service-host.example/svc/v40/";
	/**
	 * Built from SERVICE_DIR, so changing the directory moves both values.
	 */
	public static final String SERVICE_URL = SERVICE_DIR + "index.php";
	public static final String PAY_URI = "payonline.php?url_action=http%3A%2F%2Fpartner-site.example%2F";
	public static final String DIVISION_URL = "http://www.gibdd.ru/div";
	public static final String REGIONS_URL = "http://www.gibdd.ru/data/regions/index.php";
	public static final String PICTURIES_URL = "http://www.gibdd.ru/proxy/check/fines/2.0/pics.php";

	/**
	 * These are SimpleDateFormat patterns for dateTransform; for example "2016-03-12" read with
	 * DATE_UNIX and written with DATE_VIEW becomes "12.03.2016".
	 */
	public static final String DATE_VIEW = "dd.MM.yyyy";
	public static final String DATE_UNIX = "yyyy-MM-dd";
	public static final String DATETIME_VIEW = "dd.MM.yyyy HH:mm:ss";
	public static final String DATETIME_VIEW_SHORT = "dd.MM.yyyy HH:mm";
	public static final String DATETIME_UNIX = "yyyy-MM-dd HH:mm:ss";
	/**
	 * dateTransform returns this whenever parsing or formatting fails.
	 */
	public static final String DATE_DEFAULT = "неизвестно";
	public static final String PARAM_SHOW_RATE = "showInviteToRate";
	public static final String REQUEST_COUNTER = "requestCounter";
	public static final String REQUEST_COUNTER_AUTO = "requestCounterAuto";
	public static final String REQUEST_COUNTER_DRIVER = "requestCounterDriver";
	public static final String REQUEST_COUNTER_FINES = "requestCounterFines";	
	public static final String APP_SETTINGS = "appSettings";
	/**
	 * Appended to an FMODE_ name to form the key of the accepted agreement version, for example
	 * "MenuActivity" + "AgreeVersion".
	 */
	public static final String SUFFIX_AGREE_VERSION = "AgreeVersion";

	/**
	 * showFragmentDialog compares these with getLocalClassName(), so each must equal an activity's
	 * class name relative to the package.
	 */
	public static final String FMODE_MAIN = "MenuActivity";
	public static final String FMODE_AUTO = "AutoResultActivity";
	public static final String FMODE_DRIVER = "DriverResultActivity";
	public static final String FMODE_FINES = "FinesResultActivity";

	/**
	 * The agreement is shown while the stored value differs, so raising a number shows that
	 * screen's agreement again.
	 */
	public static final int CURRENT_AGREE_VERSION_MAIN = 20160312; //yyyyMMdd
	public static final int CURRENT_AGREE_VERSION_AUTO = 20160312; //yyyyMMdd
	public static final int CURRENT_AGREE_VERSION_DRIVER = 20160312; //yyyyMMdd
	public static final int CURRENT_AGREE_VERSION_FINES = 20160312; //yyyyMMdd
	
	/**
	 * The trial ends when the three per-screen counters together exceed this, so at a sum of 6 or
	 * more.
	 */
	public static final int REQUEST_COUNT_LIMIT = 5;
	public static final String LOG_TAG = "DEBUG";

	// App Indexing API client
	private GoogleApiClient client;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The client must exist before onStart connects it.
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
		
	}

	@Override
	public void onStart() {
		super.onStart();

		client.connect();
		Action viewAction = Action.newAction(
				Action.TYPE_VIEW,
				"Settings Page",
				Uri.parse("http://host/path"),
				Uri.parse("android-app://ru.obvevia.checker/http/host/path")
		);
		// Paired with end in onStop, which uses an identical action.
		AppIndex.AppIndexApi.start(client, viewAction);
	}

	@Override
	public void onStop() {
		super.onStop();

		Action viewAction = Action.newAction(
				Action.TYPE_VIEW,
				"Settings Page",
				Uri.parse("http://host/path"),
				Uri.parse("android-app://ru.obvevia.checker/http/host/path")
		);
		// The view is ended before the client disconnects.
		AppIndex.AppIndexApi.end(client, viewAction);
		client.disconnect();
	}


	/**
	 * Each call builds its own formatters. Any exception from a bad pattern or unreadable input is
	 * caught and printed, and DATE_DEFAULT is returned.
	 */
	@SuppressLint("SimpleDateFormat") public static String dateTransform(String in_date, String in_format, String out_format){
		String out_date = DATE_DEFAULT;
		try{
			SimpleDateFormat fin = new SimpleDateFormat(in_format);
			SimpleDateFormat fout = new SimpleDateFormat(out_format);
			// The parser is lenient by default, so "32.01.2016" read as DATE_VIEW rolls over to
			// 01.02.2016 instead of failing.
			Date dnow = fin.parse(in_date);
			out_date = fout.format(dnow);
		}
		catch(Exception e){
			e.printStackTrace();
		}	
		return out_date;
	}
	
	/**
	 * Builds a new map on every call. Codes "69" and "99" share the same text, and the keys are
	 * strings, not numbers.
	 */
	public static HashMap<String, String> getArrStatus(){
		HashMap<String, String> arrStatus = new HashMap<String, String>();
		arrStatus.put("42","Получение постановления по делу подразделением ГИБДД для исполнения");
		arrStatus.put("60","Вступление постановления в законную силу");
		arrStatus.put("64","Обжалование постановления");
		arrStatus.put("67","Опротестование постановления");
		arrStatus.put("68","Прерывание течения срока лишения");
		arrStatus.put("69","Иное");
		arrStatus.put("78","Начало течения срока лишения");
		arrStatus.put("71","Окончание течения срока лишения");
		arrStatus.put("99","Иное");
		return arrStatus;
	}	
	
	/**
	 * Null or empty input gives "". Otherwise, for example, "aBC" becomes "Abc", using the default
	 * locale's case rules.
	 */
	public static String firstUpperCase(String word){
	    if(word == null || word.isEmpty()) return "";
	    return word.substring(0, 1).toUpperCase() + word.substring(1).toLowerCase();
	}
	
	/**
	 * A version of 0 never equals a current version, so after this every screen shows its
	 * agreement again. The rating prompt is also re-enabled, and all four counters return to zero.
	 */
	public static void resetCounter(Activity context){
		Log.d(LOG_TAG, "Сброс счетчиков");
		SharedPreferences sPref = context.getSharedPreferences(APP_SETTINGS, MODE_PRIVATE);
		SharedPreferences.Editor ed = sPref.edit();
		ed.putInt(Settings.FMODE_MAIN + Settings.SUFFIX_AGREE_VERSION, 0);
		ed.putInt(Settings.FMODE_AUTO + Settings.SUFFIX_AGREE_VERSION, 0);
		ed.putInt(Settings.FMODE_DRIVER + Settings.SUFFIX_AGREE_VERSION, 0);
		ed.putInt(Settings.FMODE_FINES + Settings.SUFFIX_AGREE_VERSION, 0);
		ed.putBoolean(Settings.PARAM_SHOW_RATE, true);
		ed.putInt(Settings.REQUEST_COUNTER, 0);
		ed.putInt(Settings.REQUEST_COUNTER_AUTO, 0);
		ed.putInt(Settings.REQUEST_COUNTER_DRIVER, 0);
		ed.putInt(Settings.REQUEST_COUNTER_FINES, 0);
		ed.commit();
	}
	
	/**
	 * Both reads happen before either put. If counterName is REQUEST_COUNTER, the second put
	 * stores the same old+1 value, so the request counts once.
	 */
	public static void incrementCounter(Activity context, String counterName){
		SharedPreferences sPref = context.getSharedPreferences(APP_SETTINGS, MODE_PRIVATE);
		SharedPreferences.Editor ed = sPref.edit();		
		int reqCount = sPref.getInt(REQUEST_COUNTER, 0);
		reqCount++;
		ed.putInt(REQUEST_COUNTER, reqCount);
		int counterValue = sPref.getInt(counterName, 0);
		counterValue++;
		ed.putInt(counterName, counterValue);
		ed.commit();
		Log.d(LOG_TAG, "Увеличение счетчика успешных запросов. Текущее значение " + Integer.toString(reqCount));
	}
	
	/**
	 * Returns 0 when the key has never been written.
	 */
	public static int getCounterRequest(Activity context, String counterName){
		SharedPreferences sPref = context.getSharedPreferences(APP_SETTINGS, MODE_PRIVATE);
		return sPref.getInt(counterName, 0);		
	}
	
	public static void showFragmentDialog(FragmentActivity context){
		// Keeps its default of true for any activity that matches no FMODE_ name, so such screens
		// always get the agreement.
		Boolean showAgreement = true;
		Boolean trialEnd = false;
		Boolean showRating = false;
		
		String parentName = context.getLocalClassName();
		
		SharedPreferences sPref = context.getSharedPreferences(APP_SETTINGS, MODE_PRIVATE);
		Log.d(LOG_TAG, "Последняя версия соглашения для " +  parentName + SUFFIX_AGREE_VERSION + ": " + sPref.getInt(parentName + SUFFIX_AGREE_VERSION, 0));
		
		if(parentName.equals(FMODE_MAIN)){
			// A missing key reads as 0, so on first launch the agreement is shown.
			showAgreement = (sPref.getInt(parentName + SUFFIX_AGREE_VERSION, 0) != CURRENT_AGREE_VERSION_MAIN);
			showRating = sPref.getBoolean(PARAM_SHOW_RATE, true);
			int countA = sPref.getInt(REQUEST_COUNTER_AUTO, 0),
			countD = sPref.getInt(REQUEST_COUNTER_DRIVER, 0),
			countF = sPref.getInt(REQUEST_COUNTER_FINES, 0);
			// For counts 2/2/2 the sum is 6 > 5 and the trial ends; a sum of exactly 5 does not
			// end it.
			trialEnd = ((countA + countD + countF) > REQUEST_COUNT_LIMIT);
			Log.d(LOG_TAG, "Счетчик успешных запросов " + countA + "/" + countD + "/" + countF);
		}
		else if(parentName.equals(FMODE_AUTO)){
			showAgreement = (sPref.getInt(parentName + SUFFIX_AGREE_VERSION, 0) != CURRENT_AGREE_VERSION_AUTO);
		}
		else if(parentName.equals(FMODE_DRIVER)){
			showAgreement = (sPref.getInt(parentName + SUFFIX_AGREE_VERSION, 0) != CURRENT_AGREE_VERSION_DRIVER);
		}
		else if(parentName.equals(FMODE_FINES)){
			showAgreement = (sPref.getInt(parentName + SUFFIX_AGREE_VERSION, 0) != CURRENT_AGREE_VERSION_FINES);
		}

		// Without the container nothing is added. When both fragments would apply, the agreement
		// takes priority over the rating dialog.
		if(context.findViewById(R.id.fragmentFillContainer) != null){
			if(showAgreement){
				 FragmentAgreement frag = new FragmentAgreement();
	             FragmentManager manager = context.getSupportFragmentManager();
	             manager.beginTransaction().add(R.id.fragmentFillContainer, frag).commit();		
			}
			else if(trialEnd && showRating){
				 FragmentRateDialog frag = new FragmentRateDialog();
	             FragmentManager manager = context.getSupportFragmentManager();
	             manager.beginTransaction().add(R.id.fragmentFillContainer, frag).commit();	
			}
		}
		else
			Log.d(LOG_TAG, "Фрагмент для вывода соглашения не найден!");		
	}
	
}
