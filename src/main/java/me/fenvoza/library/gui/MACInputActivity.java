/*
 * Lets the user enter or confirm a Bluetooth device address for one of several sensor kinds,
 * chosen by the integer "mac_input_mode" extra, and stores it in the default shared preferences
 * under the key matching that mode. onCreate picks the key and prefills the text field. It then
 * shows either the system soft keyboard with a footer OK button (saveMac) or the app's
 * SmsKeyboard, whose done key runs KeyboardDoneClickListener. For modes 0 and 1 it also starts a
 * Bluetooth LE scan; a scan result is passed to UiRunnable on the UI thread, which fills the field
 * and stops the scan. Both save paths write the field text, commit it, broadcast a stop-services
 * command and close the activity.
 */
package me.fenvoza.library.gui;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Locale;

import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.PhoneStore;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;
import me.fenvoza.simplephone.ui.SmsKeyboard;

@SuppressLint("NewApi") public class MACInputActivity extends SimplePhoneActivity {

	private SharedPreferences defaultSharedPrefs;
	private SmsKeyboard keyboard;
	/**
	 * Selects the preference key: values 0 to 6 each map to one key, and any other value falls
	 * through every switch and keeps the peers key (for example, mode 9 reads and writes
	 * peers_mac).
	 */
	private int mode = 0;
	private BluetoothAdapter mBtAdapter;

	private LeScanCallback mLeScanCallback;
	private TextView macText;
	private EditText etMac;
	private HeaderView header;
	/**
	 * Read from the "show_help" preference and handed to every help long-click listener on the
	 * custom keyboard.
	 */
	private boolean showHelp = true;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_mac);

		Bundle extras = getIntent().getExtras();
		// Without extras, mode stays 0.
		if (extras != null) mode = extras.getInt("mac_input_mode", 0);

		defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		showHelp = defaultSharedPrefs.getBoolean("show_help", true);
		header = new HeaderView(findViewById(R.id.header_root));
		header.setBackground(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setTitle(getResources().getString(R.string.mac_input_header).toUpperCase(Locale.getDefault()));

		macText = (TextView) findViewById(R.id.tv_mac_title);
		etMac = (EditText) findViewById(R.id.et_enter_mac);
		// The same mode-to-key mapping appears in onDoneClick and in saveMac; all three switches
		// must stay in step, or the address would be saved under a different key than the one it
		// is read from.
		String macKey = "me.fenvoza.simplephone.library.sensors.peers_mac";
		switch (mode) {
			case 0:
				macKey = "me.fenvoza.simplephone.library.sensors.peers_mac";
				break;
			case 1:
				macKey = "me.fenvoza.simplephone.library.sensors.lehr_mac";
				break;
			case 2:
				macKey = "me.fenvoza.simplephone.library.sensors.bh3_mac";
				break;
			case 3:
				macKey = "me.fenvoza.simplephone.library.sensors.mytech_mac";
				break;
			case 4:
				macKey = "me.fenvoza.simplephone.library.sensors.glucose_mac";
				break;
			case 5:
				macKey = getString(R.string.preference_key_mac2);
				break;
			case 6:
				macKey = getString(R.string.preference_key_mac_bcnapr);
				break;
		}
		// Prefills the stored address, or an empty field if none was saved for this key.
		etMac.setText(defaultSharedPrefs.getString(macKey, ""));

		// When the "show_keyboard" preference is true, the system keyboard is used and the custom
		// keyboard view is hidden; otherwise an SmsKeyboard is attached.
		if (defaultSharedPrefs.getBoolean("me.fenvoza.simplephonelibrary.show_keyboard", false)) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			((LinearLayout) findViewById(R.id.sp_keyboard)).setVisibility(View.GONE);

			LinearLayout buttons = (LinearLayout) findViewById(R.id.footer);
			buttons.setVisibility(View.VISIBLE);
			// resize the buttons and text
			LinearLayout smsEditLayout = (LinearLayout) findViewById(R.id.smsbody);
			LinearLayout.LayoutParams buttonsParams;
			LinearLayout.LayoutParams smsEditLayoutParams;
			// The footer and text area split the screen 1:2 by weight: across the width in
			// landscape and down the height in portrait, so the weighted dimension is 0.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				buttonsParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
				smsEditLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2.0f);
			} else {
				buttonsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
				smsEditLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2.0f);
			}
			buttons.setLayoutParams(buttonsParams);
			smsEditLayout.setLayoutParams(smsEditLayoutParams);

			FooterController footerController = new FooterController(this);
			footerController.removeLine(0);
			Button b = footerController.getButton(2);
			b.setText(R.string.ok);
			b.setOnClickListener(saveMac);
		} else {
			keyboard = new SmsKeyboard(this, R.id.et_enter_mac);
			keyboard.attachToActivity();
			keyboard.setDoneListener(new MACInputActivity.KeyboardDoneClickListener(this));
			keyboard.setDeleteEnabled(true);
			// Pairs with keyboard.saveState in onSaveInstanceState; on a first launch
			// savedInstanceState is null.
			keyboard.restoreState(savedInstanceState);

			// Keys are looked up by row and column; [2][2] and [2][3] are cast to ImageKey, so the
			// keyboard layout must put image keys there or the cast throws ClassCastException.
			SmsKeyboard.Key[][] keys = keyboard.getKeys();
			SmsKeyboard.ImageKey buttonDone = (SmsKeyboard.ImageKey) keys[2][3];
			buttonDone.image.setBackgroundDrawable(getResources().getDrawable(SetTheme.getAttributeID(getTheme(), R.attr.btngreen)));
			buttonDone.image.setImageDrawable(getResources().getDrawable(R.drawable.check_yes));

			SmsKeyboard.Key buttonpoint = keys[2][1];
			SmsKeyboard.Key buttonclick = keys[2][0];
			SmsKeyboard.ImageKey buttonspace = (SmsKeyboard.ImageKey) keys[2][2];

			buttonclick.button.setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_sms_keyboard_next, showHelp));
			buttonpoint.button.setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_sms_keyboard_switch, showHelp));
			buttonspace.image.setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_sms_keyboard_space, showHelp));
			buttonDone.image.setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_mac_keyboard_commit, showHelp));
		}

		adjustTextSizes(findViewById(R.id.create_mac_root));

		// Only modes 0 and 1 scan for a device; below Android 4.3 (API 18) the activity shows a
		// toast and closes before any address can be entered.
		if (mode == 0 || mode == 1) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) { // Android 4.3
				findLEDevice();
			} else {
				Toast.makeText(this, "API level to low for Bluetooth low energy", Toast.LENGTH_SHORT).show();
				finish();
			}
		}

	}

	/**
	 * Uses the adapter from BluetoothManager when the device reports LE support, otherwise the
	 * default adapter. The scan runs until a device is found or the screen is destroyed. Without
	 * Bluetooth there is no adapter and no scan, and the address can only be typed in.
	 */
	@SuppressLint("NewApi") private void findLEDevice() {

		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			mBtAdapter = bluetoothManager.getAdapter();
		} else {
			mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		// The scan callback is not assumed to run on the UI thread, so the address is posted
		// through runOnUiThread, because views may only be changed there.
		mLeScanCallback = new LeScanCallback() {

			@Override public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				UiRunnable foundDevice = new UiRunnable(device.getAddress());
				runOnUiThread(foundDevice);
			}
		};
		if (mBtAdapter != null) mBtAdapter.startLeScan(mLeScanCallback);

	}

	@Override protected void onResume() {
		super.onResume();
		// Reenables the delete key of the custom keyboard whenever the screen returns; in
		// system-keyboard mode keyboard is null.
		if (keyboard != null) keyboard.setDeleteEnabled(true);
	}

	@SuppressLint("NewApi") @Override protected void onDestroy() {
		super.onDestroy();
		// Uses the same conditions as the start of the scan, so a scan that was never started is
		// not stopped.
		if (mLeScanCallback != null && mBtAdapter != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			mBtAdapter.stopLeScan(mLeScanCallback);
		}
		unbindDrawables(findViewById(R.id.create_mac_root));
	}

	/**
	 * Keyboard state is saved only in custom-keyboard mode; saveState returns the bundle that is
	 * then passed to the superclass.
	 */
	@Override protected void onSaveInstanceState(Bundle outState) {
		if (keyboard != null) {
			outState = keyboard.saveState(outState);
			outState.putString("macText", macText.getText().toString());
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * The menu key is consumed so no menu opens.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hides menu button
		if (keyCode == KeyEvent.KEYCODE_MENU) return true;
		else return super.onKeyDown(keyCode, event);
	}
	/**
	 * Held by the keyboard through a weak reference, so the listener does not keep a finished
	 * activity alive; once the activity is collected, a click does nothing.
	 */
	private static class KeyboardDoneClickListener implements SmsKeyboard.KeyboardDoneListener {
		private WeakReference<MACInputActivity> activityRef;

		public KeyboardDoneClickListener(MACInputActivity activity) {
			activityRef = new WeakReference<MACInputActivity>(activity);
		}

		@Override public void onDoneClick() {
			MACInputActivity activity = activityRef.get();
			if (activity != null) {
				Log.d("SimplePhone", "onDone click");
				SharedPreferences.Editor editor = activity.defaultSharedPrefs.edit();
				String macKey = "me.fenvoza.simplephone.library.sensors.peers_mac";
				switch (activity.mode) {
					case 0:
						macKey = "me.fenvoza.simplephone.library.sensors.peers_mac";
						break;
					case 1:
						macKey = "me.fenvoza.simplephone.library.sensors.lehr_mac";
						break;
					case 2:
						macKey = "me.fenvoza.simplephone.library.sensors.bh3_mac";
						break;
					case 3:
						macKey = "me.fenvoza.simplephone.library.sensors.mytech_mac";
						break;
					case 4:
						macKey = "me.fenvoza.simplephone.library.sensors.glucose_mac";
						break;
					case 5:
						macKey = activity.getString(R.string.preference_key_mac2);
						break;
					case 6:
						macKey = activity.getString(R.string.preference_key_mac_bcnapr);
						break;
				}
				// The text is stored exactly as entered, so an empty field stores an empty string.
				editor.putString(macKey, activity.etMac.getText().toString());
				editor.commit();

				// Broadcasts the stop-services command type on the ConnectServiceCommand action
				// before closing.
				activity.sendBroadcast(new Intent("si.mobili.senseview.ConnectServiceCommand").putExtra("si.mobili.senseview.ConnectServiceCommandType", "si.mobili.senseview.CommandStopServices"));
				activity.finish();
			}
		}

	}

	/**
	 * Save path for system-keyboard mode; it does the same work as onDoneClick, but on the
	 * enclosing activity directly.
	 */
	private OnClickListener saveMac = new OnClickListener() {

		 @Override public void onClick(View v) {
			 
			Log.d("SimplePhone", "onDone click 2.0");
			SharedPreferences.Editor editor = defaultSharedPrefs.edit();
			String macKey = "me.fenvoza.simplephone.library.sensors.peers_mac";
			switch (mode) {
				case 0:
					macKey = "me.fenvoza.simplephone.library.sensors.peers_mac";
					break;
				case 1:
					macKey = "me.fenvoza.simplephone.library.sensors.lehr_mac";
					break;
				case 2:
					macKey = "me.fenvoza.simplephone.library.sensors.bh3_mac";
					break;
				case 3:
					macKey = "me.fenvoza.simplephone.library.sensors.mytech_mac";
					break;
				case 4:
					macKey = "me.fenvoza.simplephone.library.sensors.glucose_mac";
					break;
				case 5:
					macKey = getString(R.string.preference_key_mac2);
					break;
				case 6:
					macKey = getString(R.string.preference_key_mac_bcnapr);
					break;
			}
			editor.putString(macKey, etMac.getText().toString());
			editor.commit();

			sendBroadcast(new Intent("si.mobili.senseview.ConnectServiceCommand").putExtra("si.mobili.senseview.ConnectServiceCommandType", "si.mobili.senseview.CommandStopServices"));
			finish();

		}

	};

	/**
	 * Carries one scanned address from the scan callback to the UI thread.
	 */
	private class UiRunnable implements Runnable {
		private String deviceAdd = "";

		public UiRunnable(String device) {
			this.deviceAdd = device;
		}

		@Override public void run() {
			etMac.setText(deviceAdd);

			// Stops the scan once the field is filled; callbacks already queued before the stop
			// can still run and overwrite the field with a later address.
			if (mLeScanCallback != null && mBtAdapter != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
				mBtAdapter.stopLeScan(mLeScanCallback);
			}
		}

	}

}
