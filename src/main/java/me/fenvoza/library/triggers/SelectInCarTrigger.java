/*
 * A settings screen for choosing the in-car trigger. It has four rows, each with a text button and
 * a check image button, labelled none, Bluetooth, NFC and magnet, which map to the values -1, 1, 2
 * and 3. The choice is stored as a string under "incar_mode_choose_trigger". Clicking either
 * button in a row sends the choice to InCarTriggerService, saves it, redraws the check marks and
 * repurposes footer button 2 as a configuration button. For Bluetooth that button opens
 * BluetoothTrigger for a result, whose device name and address are saved. For magnet it opens
 * SetMagnetTreshold. onResume tells the service the app is in front and caches whether Bluetooth
 * is on.
 */
package me.fenvoza.library.triggers;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;

import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.PhoneStore;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;

public class SelectInCarTrigger extends SimplePhoneActivity {

	
	/**
	 * btnHelp is footer button 2. setIncarPreferencesDisplayed shows and relabels it for the
	 * Bluetooth and magnet triggers and hides it otherwise.
	 */
	private Button btnGreen, btnYellow, btnBlue, btnRed, btnHelp;
	private ImageButton btnprefsGreen, btnprefsYellow, btnprefsBlue, btnprefsRed;
	private SharedPreferences defaultSharedPreferences;
	private SharedPreferences.Editor editor;
	private HeaderView header;
	private FooterController footer;
	/**
	 * Refreshed only in onResume; it decides whether the Bluetooth footer click opens the device
	 * chooser or asks to enable Bluetooth.
	 */
	private boolean bluetoothEnabled = false;
	private boolean showHelp = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_four_button_settings);
		defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		editor = defaultSharedPreferences.edit();
		showHelp = defaultSharedPreferences.getBoolean("show_help", true);
		setViews();
		// setViews must run first because this call uses btnHelp. With the default "-1", the
		// footer button stays hidden.
		setIncarPreferencesDisplayed(Integer.parseInt(defaultSharedPreferences.getString("incar_mode_choose_trigger", "-1")));
		
		// apply preferences for menu text sizes
		adjustTextSizes(findViewById(R.id.activity_layout_four_button_settings_root));
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SimplePhoneActivity.unbindDrawables(findViewById(R.id.activity_layout_four_button_settings_root));
	}
	
	private void setViews(){
		btnGreen = (Button) findViewById(R.id.layout_four_button_settings_0);
		btnYellow = (Button) findViewById(R.id.layout_four_button_settings_1);
		btnBlue = (Button) findViewById(R.id.layout_four_button_settings_2);
		btnRed = (Button) findViewById(R.id.layout_four_button_settings_3);
		btnGreen.setText(getString(R.string.prefs_choose_incar_trigger_none));
		btnYellow.setText(getString(R.string.prefs_choose_incar_trigger_bluetooth));
		btnBlue.setText(getString(R.string.prefs_choose_incar_trigger_nfc));
		btnRed.setText(getString(R.string.prefs_choose_incar_trigger_magnet));
		
		btnprefsGreen = (ImageButton) findViewById(R.id.layout_four_button_settings_0_ib);
		btnprefsYellow = (ImageButton) findViewById(R.id.layout_four_button_settings_1_ib);
		btnprefsBlue = (ImageButton) findViewById(R.id.layout_four_button_settings_2_ib);
		btnprefsRed = (ImageButton) findViewById(R.id.layout_four_button_settings_3_ib);
		
		ClickListener cl = new ClickListener(this);
		btnGreen.setOnClickListener(cl);
		btnYellow.setOnClickListener(cl);
		btnBlue.setOnClickListener(cl);
		btnRed.setOnClickListener(cl);
		btnprefsGreen.setOnClickListener(cl);
		btnprefsYellow.setOnClickListener(cl);
		btnprefsBlue.setOnClickListener(cl);
		btnprefsRed.setOnClickListener(cl);
	
		header = new HeaderView(findViewById(R.id.header_root));
		header.setTitleIcon(R.drawable.header_icon_settings);
		header.setBackground(getResources().getColor(R.color.sc_dark_blue));
		header.setTitleResource(R.string.settings);
		
		// ========================================
		// setting up footer:
		// ========================================
		footer = new FooterController(this);
		footer.removeLine(0);
		footer.updateHelpLongClick(false);
		// use button 2 as help button:
		btnHelp  = footer.getButton(2);
		// Starts hidden; setIncarPreferencesDisplayed, called next from onCreate, shows it only
		// for triggers 1 and 3.
		btnHelp.setVisibility(View.INVISIBLE);
		footer.getButton(2).setOnClickListener(cl);
		footer.getButton(2).setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_showhelp, showHelp));
		
		
		// Draws the check marks from the stored trigger before any click.
		setCheckedUnchecked();
		
		
	}
	/**
	 * Static with a WeakReference so the views do not keep the activity alive. The text button and
	 * the image button of a row trigger the same action.
	 */
	private static class ClickListener implements View.OnClickListener{
		
		private WeakReference<SelectInCarTrigger> triggerRef;
		public ClickListener(SelectInCarTrigger settingsClass){
			this.triggerRef = new WeakReference<SelectInCarTrigger>(settingsClass);
		}
		
		@Override
		public void onClick(View v) {
			
			if(triggerRef.get() == null) return;
			SelectInCarTrigger settings = triggerRef.get();
            // haptic feedback on click
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			
			if(v.getId() == R.id.layout_four_button_settings_0){
				settings.startTrigger("-1");
				settings.setIncarPreferencesDisplayed(-1);
			}else if(v.getId() == R.id.layout_four_button_settings_0_ib){
				settings.startTrigger("-1");
				settings.setIncarPreferencesDisplayed(-1);
			}else if(v.getId() == R.id.layout_four_button_settings_1){
				settings.startTrigger("1");
				settings.setIncarPreferencesDisplayed(1);
			}else if(v.getId() == R.id.layout_four_button_settings_1_ib){
				settings.startTrigger("1");
				settings.setIncarPreferencesDisplayed(1);
			}else if(v.getId() == R.id.layout_four_button_settings_2){
				settings.startTrigger("2");
				settings.setIncarPreferencesDisplayed(2);
			}else if(v.getId() == R.id.layout_four_button_settings_2_ib){
				settings.startTrigger("2");
				settings.setIncarPreferencesDisplayed(2);
			}else if(v.getId() == R.id.layout_four_button_settings_3){
				settings.startTrigger("3");
				settings.setIncarPreferencesDisplayed(3);
			}else if(v.getId() == R.id.layout_four_button_settings_3_ib){
				settings.startTrigger("3");
				settings.setIncarPreferencesDisplayed(3);
			}
		}
	}
	
	/**
	 * Exactly one row gets the green background and check_yes image, and the other three get red
	 * and check_no. A stored value other than "-1", "1", "2" or "3" leaves the images unchanged.
	 */
	private void setCheckedUnchecked(){
		if(defaultSharedPreferences.getString("incar_mode_choose_trigger", "-1").equals("-1")){
			btnprefsGreen.setBackgroundResource(R.drawable.btn_green);
			btnprefsGreen.setImageResource(R.drawable.check_yes);
			
			btnprefsYellow.setBackgroundResource(R.drawable.btn_red);
			btnprefsYellow.setImageResource(R.drawable.check_no);
		
			btnprefsBlue.setBackgroundResource(R.drawable.btn_red);
			btnprefsBlue.setImageResource(R.drawable.check_no);
		
			btnprefsRed.setBackgroundResource(R.drawable.btn_red);
			btnprefsRed.setImageResource(R.drawable.check_no);
		}else if(defaultSharedPreferences.getString("incar_mode_choose_trigger", "-1").equals("1")){
			btnprefsGreen.setBackgroundResource(R.drawable.btn_red);
			btnprefsGreen.setImageResource(R.drawable.check_no);
			
			btnprefsYellow.setBackgroundResource(R.drawable.btn_green);
			btnprefsYellow.setImageResource(R.drawable.check_yes);
		
			btnprefsBlue.setBackgroundResource(R.drawable.btn_red);
			btnprefsBlue.setImageResource(R.drawable.check_no);
		
			btnprefsRed.setBackgroundResource(R.drawable.btn_red);
			btnprefsRed.setImageResource(R.drawable.check_no);
		}else if(defaultSharedPreferences.getString("incar_mode_choose_trigger", "-1").equals("2")){
			btnprefsGreen.setBackgroundResource(R.drawable.btn_red);
			btnprefsGreen.setImageResource(R.drawable.check_no);
			
			btnprefsYellow.setBackgroundResource(R.drawable.btn_red);
			btnprefsYellow.setImageResource(R.drawable.check_no);
		
			btnprefsBlue.setBackgroundResource(R.drawable.btn_green);
			btnprefsBlue.setImageResource(R.drawable.check_yes);
		
			btnprefsRed.setBackgroundResource(R.drawable.btn_red);
			btnprefsRed.setImageResource(R.drawable.check_no);
		}else if(defaultSharedPreferences.getString("incar_mode_choose_trigger", "-1").equals("3")){
			btnprefsGreen.setBackgroundResource(R.drawable.btn_red);
			btnprefsGreen.setImageResource(R.drawable.check_no);
			
			btnprefsYellow.setBackgroundResource(R.drawable.btn_red);
			btnprefsYellow.setImageResource(R.drawable.check_no);
		
			btnprefsBlue.setBackgroundResource(R.drawable.btn_red);
			btnprefsBlue.setImageResource(R.drawable.check_no);
		
			btnprefsRed.setBackgroundResource(R.drawable.btn_green);
			btnprefsRed.setImageResource(R.drawable.check_yes);
		}
	}
	
	/**
	 * triggerType must be a numeric string. Example: "2" is sent to the service as the int 2 with
	 * the Bluetooth-loop reset flag, stored as "2", draws a check on the third row and hides the
	 * footer button.
	 */
	private void startTrigger(String triggerType){
		Intent i = new Intent(this, InCarTriggerService.class);
		int triggerNum = Integer.parseInt(triggerType);
		i.putExtra(getApplicationContext().getPackageName()+".EXTRA_CURRENTLY_SELECTED_TRIGGER", triggerNum);
		i.putExtra(getApplicationContext().getPackageName()+".EXTRA_RESET_BLUETOOTH_LOOPS", true);
		startService(i);
		
		// commit() must finish before setCheckedUnchecked, because that method reads the choice
		// back from preferences.
		editor.putString("incar_mode_choose_trigger", triggerType).commit();
		setCheckedUnchecked();
		setIncarPreferencesDisplayed(triggerNum);
		
	}
	

	/**
	 * 1 gives the footer button the label "BT", and 3 gives it the magnet label. -1 and 2 hide it.
	 * Each call installs a new FooterClickListener in place of the previous one.
	 */
	private void setIncarPreferencesDisplayed(int triggerNum){
		switch(triggerNum){
		case 1:
			btnHelp.setVisibility(View.VISIBLE);
			btnHelp.setText("BT");
			FooterClickListener fcl = new FooterClickListener(this, "BT");
			btnHelp.setOnClickListener(fcl);
			break;
		case 3:
			btnHelp.setVisibility(View.VISIBLE);
			btnHelp.setText(getString(R.string.prefs_choose_incar_trigger_magnet));
			fcl = new FooterClickListener(this, "magnet");
			btnHelp.setOnClickListener(fcl);
			break;
		default:
			btnHelp.setVisibility(View.INVISIBLE);
			break;
		}
	}
	
	private static class FooterClickListener implements View.OnClickListener{
		private WeakReference<SelectInCarTrigger> triggerRef;
		/**
		 * Either "BT" or "magnet"; it selects which screen the footer click opens.
		 */
		private String sourceType = "";
		
		public FooterClickListener(SelectInCarTrigger trigger, String sourceType){
			this.triggerRef = new WeakReference<SelectInCarTrigger>(trigger);	
			this.sourceType = sourceType;
		}
		
		@Override
		public void onClick(View v) {
			
			if(triggerRef.get() == null) return;
			SelectInCarTrigger trigger = triggerRef.get();
            // haptic feedback on click
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			// Reacts only to the footer button's own id.
			if(v.getId() == R.id.footer_btn_2){
				if(sourceType.equals("BT")){
					if(trigger.bluetoothEnabled){
						Intent btTrigger = new Intent(trigger.getApplicationContext(), BluetoothTrigger.class);
						// This request code is the one onActivityResult checks before it stores
						// the chosen device.
						trigger.startActivityForResult(btTrigger, 1077952576);
					}else{
						// bluetooth is disabled, prompt user to enable it
						BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
						if(mBluetoothAdapter != null){
							if (!mBluetoothAdapter.isEnabled()) {
									Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
									trigger.startActivityForResult(enableBtIntent, 2);
							}
						}
					}	
				}else if(sourceType.equals("magnet")){
					Intent magnetTrigger = new Intent(trigger.getApplicationContext(), SetMagnetTreshold.class);
					trigger.startActivity(magnetTrigger);
				}
			}
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result from the Bluetooth chooser is handled; request code 2 from the
		// enable prompt is ignored here.
		if(requestCode == 1077952576 && resultCode == Activity.RESULT_OK){
			// returned from Bluetooth activity
			String btDeviceName = data.getStringExtra(getApplicationContext().getPackageName()+TriggerConstants.EXTRA_DEVICE_NAME);
			String btDeviceMac = data.getStringExtra(getApplicationContext().getPackageName()+TriggerConstants.EXTRA_DEVICE_ADDRESS);
			// The name and address go to separate keys, both read from extras keyed by the package
			// name plus a TriggerConstants suffix.
			defaultSharedPreferences.edit().putString("incar_mode_bluetooth_chooser_name", btDeviceName).commit();
			defaultSharedPreferences.edit().putString("incar_mode_bluetooth_chooser", btDeviceMac).commit();
			// tell the trigger service to reset its bluetooth loops
			Intent i = new Intent("me.fenvoza.simplephone.InCarTriggerService.ACTION_COMMAND_TRIGGER_SERVICE");
			i.putExtra(getApplicationContext().getPackageName()+".EXTRA_RESET_BLUETOOTH_LOOPS", true);
			sendBroadcast(i);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// EXTRA_IN_APP is the same flag the service reports back to NfcSilentDetector, which
		// starts in-car mode only when it is false.
		Intent i = new Intent("me.fenvoza.simplephone.InCarTriggerService.ACTION_COMMAND_TRIGGER_SERVICE");
		i.putExtra("me.fenvoza.simplephone.InCarTriggerService.EXTRA_IN_APP", true);
		sendBroadcast(i);
		
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// If the device has no Bluetooth adapter, bluetoothEnabled keeps its previous value, false
		// by default.
		if(mBluetoothAdapter != null){
			bluetoothEnabled = mBluetoothAdapter.isEnabled();
		}
	}
	
	
}
