/*
 * Shows a splash screen, prepares first-run preferences, and then moves on to the app's next
 * screen. onCreate reads the reset flag from the launching intent, starts an external messaging
 * service, fills in locale-based defaults, lays out the texts for the current orientation, and
 * starts a timer. Two runnables on one Handler reveal the texts and then open the next screen. A
 * touch skips the wait. The shared active flag makes sure only one of these paths launches the
 * next screen.
 */
package me.fenvoza.library.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.Locale;

import me.fenvoza.library.core.SilentAutoUpdate;
import me.fenvoza.simplephone.R;

public class Splash extends Activity {

	private TextView link;
	private TextView simple;
	private TextView ground;
	private TextView appName;
	private TextView appVersion;
	private int config;
	private SharedPreferences sharedP;
	private SharedPreferences defaultSharedPrefs;
	/**
	 * The intent target, the reset flag and the timer are all handled in onCreate, the runnables
	 * and onTouchEvent.
	 */
	SilentAutoUpdate sau;

	/**
	 * Set from the ForceResetExtra intent extra and passed on to every activity this screen
	 * starts, including its own restart.
	 */
	public boolean forceReset = false;
	
	/**
	 * Cleared on the first touch so that any runnable still queued does nothing when it runs.
	 */
	protected boolean active = true;
	protected int splashTime = 3000;
	private Handler handler = new Handler();
	private boolean show = false;
	private boolean quickStart = true;
	/**
	 * Read from preferences in onCreate, where it is set to true on the first run or to the stored
	 * app_first_start value otherwise.
	 */
	private boolean firstStart = true;

	@SuppressLint("NewApi") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);

		sharedP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						
		Intent i = getIntent();
		if (i != null) {
			if(i.getBooleanExtra("ForceResetExtra", false)) {
				forceReset = true;
			}
		}
		
		// Any failure while building or starting the service intent is only logged, so the splash
		// goes on either way.
		try {
			final Intent intent = new Intent();
			intent.setClassName("si.mellevex.mqttservice", "si.mellevex.mqttservice.MQTTService");
			defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
			// The topic is the stored username, or an empty string if none has been saved yet.
			intent.putExtra("topic", defaultSharedPrefs.getString("me.fenvoza.simplephone.library.rabbit.username", ""));
			intent.putExtra("server", "tcp://s1.broker.example:1883");
			intent.putExtra("broadcastReceiver", "me.fenvoza.simplephone.library.messaging.receiver");
			intent.putExtra("onlineStatusReceiver", "me.fenvoza.simplephone.library.messaging.status.receiver");
			startService(intent);
		
		
		} catch (Exception e) {
			Log.w("RabbitService", "exception");
			e.printStackTrace();
		}
		quickStart = QuickStartActivity.setTransl(getApplicationContext().getPackageName());
		// The app_first_start key is absent only on the first run. Its presence is what stops
		// these locale defaults from being written again.
		if (!sharedP.contains("app_first_start")) {
			sharedP.edit().putBoolean("app_first_start", true).commit();
			firstStart = true;
			Locale tempLoc = Locale.getDefault();
			// Locale.getDefault().getISO3Country() returns a three-letter code, so the USA
			// comparison turns temperature_on_off off and every other country turns it on.
			if (tempLoc.getISO3Country().equals("USA")) {
				sharedP.edit().putBoolean("temperature_on_off", false).commit();
			} else {
				sharedP.edit().putBoolean("temperature_on_off", true).commit();					
			}
			if (tempLoc.getISO3Country().equals("JPN") || tempLoc.getISO3Country().equals("CHN") || tempLoc.getISO3Country().equals("KOR")) {
				sharedP.edit().putBoolean("me.fenvoza.simplephonelibrary.show_keyboard", true).commit();
			} else {
				sharedP.edit().putBoolean("me.fenvoza.simplephonelibrary.show_keyboard", getResources().getBoolean(R.bool.preference_default_show_keyboard)).commit();
			}
		} else {
			firstStart = sharedP.getBoolean("app_first_start", false);
		}
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/yanonekaffeesatz.ttf");
		Typeface tfb = Typeface.createFromAsset(getAssets(), "fonts/yanonekaffeesatz-bold.ttf");
		config = getResources().getConfiguration().orientation;
		// The layout is set again here for the orientation. If the orientation is neither
		// landscape nor portrait, the first splash layout stays and simple remains null, which is
		// why the next line checks it.
		if (config == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.splashl);
			simple = (TextView) findViewById(R.id.simple);
			simple.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22f);
		} else if (config == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.splash);
			simple = (TextView) findViewById(R.id.simple);
			simple.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30f);
		}
		if (simple != null && tfb != null) simple.setTypeface(tfb);
		appName = (TextView) findViewById(R.id.appName);
		appName.setTypeface(tfb);
		appName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 52f);

		ground = (TextView) findViewById(R.id.groundedTV);
		ground.setText(R.string.app_title);
		ground.setTypeface(tfb);
		ground.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40f);

		appName.setText(R.string.app_name);
		
		appVersion = (TextView) findViewById(R.id.appVersion);
		appVersion.setTypeface(tfb);
		appVersion.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30f);
				
		link = (TextView) findViewById(R.id.link);
		link.setText(getResources().getText(R.string.link_ioguard));
		link.setTypeface(tf);
		link.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30f);
		Linkify.addLinks(link, Linkify.ALL);
		link.setLinkTextColor(getResources().getColor(R.color.splash_color));

		String[] tmp;
		try {
			// Only the part after the first colon is shown. For example, a versionName of
			// "build:1.2" gives "v1.2". A name with no colon leaves the layout's text unchanged.
			tmp = getPackageManager().getPackageInfo(getPackageName(), 0).versionName.split(":");
			if(tmp.length > 1) appVersion.setText("v" + tmp[1]);
		} catch (PackageManager.NameNotFoundException e1) {

		}
		// Timeline: after 1 s showApp reveals the texts, and 1 s later startNextRunnable finishes and
		// launches the next screen.
		handler.postDelayed(showAppRunnable, 1000);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		config = getResources().getConfiguration().orientation;
		// Both pending runnables are removed so this instance cannot start the next screen after
		// it is replaced by the fresh Splash launched below.
		handler.removeCallbacks(showAppRunnable);
		handler.removeCallbacks(startNextRunnable);
		if (config == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.splashl);
			finish();
			Intent i = new Intent(getApplicationContext(), Splash.class);
			if (forceReset) i.putExtra("ForceResetExtra", true);
			startActivity(i);
		} else if (config == Configuration.ORIENTATION_PORTRAIT) {
			finish();
			setContentView(R.layout.splash);
			Intent i = new Intent(getApplicationContext(), Splash.class);
			if (forceReset) i.putExtra("ForceResetExtra", true);
			startActivity(i);
		}
	}

	public Runnable showAppRunnable = new Runnable() {
		public void run() {
			// The finally block queues the next step even if showApp throws, so the screen still
			// moves on after an error.
			try {
				if (active) {
					showApp();
				}
			} catch (Exception e) {
				Log.e("Runnable", e.toString());
			} finally {
				if (active) {
					handler.postDelayed(startNextRunnable, 1000);
				}
			}
		}
	};

	private Runnable startNextRunnable = new Runnable() {
		public void run() {
			if (active) {
				finish();
				if (firstStart) {
					// With package a.b, the fallback intent uses the action a.b.START.
					// QuickStartActivity is chosen only on a first start with quickStart set and a
					// package other than the fixed one named here.
					if (quickStart && getApplicationContext().getPackageName().compareTo("me.fenvoza.securityphone") != 0) {
						Intent i = new Intent(getApplicationContext(), QuickStartActivity.class);
						if (forceReset) i.putExtra("ForceResetExtra", true);
						startActivity(i);
					} else {
						Intent i = new Intent(getApplicationContext().getPackageName() + ".START");
						if (forceReset) i.putExtra("ForceResetExtra", true);
						startActivity(i);
					}
				} else {
					Intent i = new Intent(getApplicationContext().getPackageName() + ".START");
					if (forceReset) i.putExtra("ForceResetExtra", true);
					startActivity(i);
				}
			}
		}
	};

	private void showApp() {
		// The simple text is revealed only when show is true. The ground and link texts are always
		// revealed.
		if (show) { 
			simple.setVisibility(View.VISIBLE);
		}
		ground.setVisibility(View.VISIBLE);
		link.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The first touch-down navigates at once and clears active, which stops the timer path
		// from launching a second screen. The method returns true for every event.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			active = false;
			finish();
			if (firstStart) {
				if (quickStart) {
					Intent i = new Intent(getApplicationContext(), QuickStartActivity.class);
					if (forceReset) i.putExtra("ForceResetExtra", true);
					startActivity(i);
				} else {
					Intent i = new Intent(getApplicationContext().getPackageName() + ".START");
					if (forceReset) i.putExtra("ForceResetExtra", true);
					startActivity(i);
				}
			} else {
				Intent i = new Intent(getApplicationContext().getPackageName() + ".START");
				if (forceReset) i.putExtra("ForceResetExtra", true);
				startActivity(i);
			}
		}
		return true;
	}

	/**
	 * Back presses are ignored, so the splash can be left only by touch, by the timer or by a
	 * rotation restart.
	 */
	@Override
	public void onBackPressed() {
		// consume event
	}
}
