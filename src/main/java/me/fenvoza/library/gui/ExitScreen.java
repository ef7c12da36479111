/*
 * Shows a full-screen notice whose header and text depend on the activity-type extra. The exit
 * type starts a five-second countdown that rewrites the text each second. When the countdown ends,
 * the screen sets a result, finishes, opens the home screen and switches off in-car mode. The
 * display-full type only shows text passed in a second extra. setLayout builds the views in
 * onCreate and again on every configuration change, and the countDownText field carries the
 * current text across those rebuilds; the timer holds the screen weakly and is cancelled in
 * onPause.
 */
package me.fenvoza.library.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;

public class ExitScreen extends SimplePhoneActivity{

	/**
	 * Intent extra keys: callers pass a type value, one of the TYPE_ constants, and for the
	 * display type also the text to show.
	 */
	public static String EXTRA_ACTIVITY_TYPE = "me.fenvoza.simplephone.CountdownScreen.EXTRA_ACTIVITY_TYPE";
	public static String EXTRA_COUNTDOWN_TEXT = "me.fenvoza.simplephone.CountdownScreen.EXTRA_COUNTDOWN_TEXT";

	public static String TYPE_APP_EXIT = "exit";
	public static String TYPE_DISPLAY_FULL = "displayfull";

	private HeaderView header;
	private FooterController footer;

	private CountDownTimer exitApp;
	private TextView exitTxt;

	/**
	 * Text currently shown in the message view, kept in a field so that a layout rebuilt after
	 * rotation shows the same text instead of starting blank.
	 */
	private String countDownText="";

	@Override
	protected void onCreate(final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setLayout();

		final Intent intent = getIntent();
		if(intent.hasExtra(ExitScreen.EXTRA_ACTIVITY_TYPE)){
			final String type = intent.getStringExtra(ExitScreen.EXTRA_ACTIVITY_TYPE);
			// Only the exit type starts the countdown: 5000 ms in total with a tick every 1000 ms.
			// The display type gets its text in setLayout and never closes on its own.
			if(type.equals(TYPE_APP_EXIT)){
				exitApp = new ExitTimer(this, 5000, 1000);
				exitApp.start();
			}
		}
	}

	/**
	 * Inflates the layout afresh and rebinds header, footer and message view, so it can run again
	 * after a configuration change; the timer reads exitTxt from the screen on each tick and so
	 * writes to the newest view.
	 */
	private void setLayout(){
		setContentView(R.layout.activity_layout_blue_bg);

		header = new HeaderView(findViewById(R.id.header_root));
		footer = new FooterController(this);

		final Intent intent = getIntent();
		if(intent.hasExtra(ExitScreen.EXTRA_ACTIVITY_TYPE)){
			final String type = intent.getStringExtra(ExitScreen.EXTRA_ACTIVITY_TYPE);
			if(type.equals(TYPE_APP_EXIT)){
				header.setTitleIcon(R.drawable.header_icon_warning);
				header.setBackground(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.sc_dark_red)));
				header.setTitleResource(R.string.warning);
			} else if(type.equals(TYPE_DISPLAY_FULL)){
				header.setTitleIcon(R.drawable.header_icon_text);
				header.setBackground(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
				header.setTitleResource(R.string.read);
				countDownText = intent.getStringExtra(ExitScreen.EXTRA_COUNTDOWN_TEXT);
			}

		}

		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			footer.hideLine(0);
		else
			footer.removeLine(0);

		// INVISIBLE hides the button but keeps its space in the footer.
		footer.getButton(2).setVisibility(View.INVISIBLE);

		exitTxt = (TextView)findViewById(R.id.helpText);
		final ScrollView scrollView = (ScrollView)findViewById(R.id.scroll);

		scrollView.setBackgroundResource(R.drawable.msg_bg);
		exitTxt.setTextColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		exitTxt.setText(countDownText);

	}

	private static class ExitTimer extends CountDownTimer {

		/**
		 * Decremented on each tick before display, so the text reads 4, 3, 2, 1 and onFinish
		 * writes 0; the guard keeps it from going below 0 if extra ticks arrive.
		 */
		private int secondsLeft = 5;

		/**
		 * Weak reference so a pending timer does not keep a destroyed screen in memory; each
		 * callback checks for null and does nothing once the screen is gone.
		 */
		private WeakReference<ExitScreen> screenRef;

		public ExitTimer(final ExitScreen screen, final long millisInFuture, final long countDownInterval){
			super(millisInFuture, countDownInterval);
			screenRef = new WeakReference<ExitScreen>(screen);
		}

		@Override
		public void onFinish(){
			final ExitScreen screen = screenRef.get();
			if(screen!=null){
				screen.countDownText = screen.getString(R.string.exit_app) + " 0 " + screen.getString(R.string.seconds);
				screen.exitTxt.setText(screen.countDownText);
				// The result is set before finish so the caller receives it; only then is the home
				// screen started and in-car mode turned off.
				screen.setResult(16777217);
				screen.finish();
				screen.startDefaultLauncher();
				screen.stopInCarMode();
			}
		}

		@Override
		public void onTick(final long millisUntilFinished){
			final ExitScreen screen = screenRef.get();
			if(screen!=null){
				if(secondsLeft>0){
					secondsLeft--;
				}
				screen.countDownText = screen.getString(R.string.exit_app) + " " + secondsLeft + " " + screen.getString(R.string.seconds);
				screen.exitTxt.setText(screen.countDownText);
			}
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		adjustTextSizes(findViewById(R.id.activity_layout_blue_bg_root));
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		unbindDrawables(findViewById(R.id.activity_layout_blue_bg_root));
	}

	@Override
	protected void onPause(){
		super.onPause();
		// Leaving the screen stops the countdown, and nothing here restarts it, so returning to
		// the screen does not resume the exit.
		if(exitApp!=null)
			exitApp.cancel();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		setLayout();
	}

	/**
	 * Clears the in-car flag with commit, which writes synchronously, before broadcasting the
	 * trigger action with a stop extra whose key is prefixed by this app's package name.
	 */
	private void stopInCarMode(){
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putBoolean("incar_is_incar_mode", false).commit();
		final Intent trigger = new Intent("me.fenvoza.simplephone.InCarTriggerService.ACTION_COMMAND_TRIGGER_SERVICE");
		trigger.putExtra(getApplicationContext().getPackageName() + ".EXTRA_STOP_MAGNETIC_FIELD_SERVICE", true);
		sendBroadcast(trigger);
	}

	/**
	 * ACTION_MAIN with CATEGORY_HOME resolves to the device's home launcher; SINGLE_TOP with
	 * CLEAR_TOP reuses an existing launcher instance rather than stacking a new one.
	 */
	private void startDefaultLauncher(){
		final Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(startMain);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event){
		// The menu key is consumed and does nothing; all other keys get the default handling.
		if(keyCode == KeyEvent.KEYCODE_MENU){
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
