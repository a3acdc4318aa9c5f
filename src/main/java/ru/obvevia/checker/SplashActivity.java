package ru.obvevia.checker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

public class SplashActivity extends Activity {
	final SplashActivity aSplash = this;
	// таймер
	protected int _splashTime = 2000;
	
	private Thread splashThread;

	private volatile Boolean bannerIgnore=true;
	
	private String bannerTarget="http://www.company-site.example/";
	

	
	public void onCreate(Bundle savedInstanceState){
		
		
		super.onCreate(savedInstanceState);

		// установка вида splash окна
		setContentView(R.layout.splash);

		// поток для работы splash
		splashThread = new Thread() {

			@Override
			public void run() {
				try {
					// The wait is on the thread object itself, which is also the monitor notified
					// in onTouchEvent, so a touch ends the delay early.
					synchronized (this) {
						wait(_splashTime);
					}

				} catch (InterruptedException e) {
					return;
				} finally {
					// The finally block runs even after the interrupt return, so the splash always
					// closes. The menu opens only if the banner was not clicked and Back was not pressed.
					finish();
					if (bannerIgnore)
					{
						
						// создание вызова нового окна(начального activity программы)
						Intent i = new Intent();
						i.setClass(aSplash, MenuActivity.class);
						startActivity(i);
					}
				}

			}
		};

		// старт всего вышеописанного
		splashThread.start();
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		if (evt.getAction() == MotionEvent.ACTION_DOWN) {
			synchronized (splashThread) {
				splashThread.notifyAll();
			}
		}
		return true;
	}

	// Back leaves the app: the timer thread then opens no menu.
	@Override
	public void onBackPressed() {
		bannerIgnore=false;
		super.onBackPressed();
	}

	public void bannerClicked(View v)
	{
		// Stops the timer thread from opening the menu, so the browser opened here replaces it.
		bannerIgnore=false;

		
		Uri address = Uri.parse(bannerTarget);
		Intent surf = new Intent(Intent.ACTION_VIEW, address);
		startActivity(surf);
		
		
	}
	
}
