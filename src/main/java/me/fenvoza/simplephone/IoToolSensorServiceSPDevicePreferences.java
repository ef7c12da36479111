/*
 * Preference screen for the "SPDevice" sensor, loaded from an XML resource, where the user sets a
 * Wi-Fi and a Bluetooth MAC address and one of four sensor delay modes. The listeners are static
 * nested classes that reach the activity through weak references and call back into
 * startDeviceList, startWifiDeviceList or applySensorDelay. Addresses picked in the device list
 * activities return through onActivityResult under request codes 10001 and 10002 and are written
 * into the MAC preferences. On back press and on destroy, an empty MAC field is filled with a
 * default string. On API 23 and above, refusing the storage permission closes the screen.
 */
package me.fenvoza.simplephone;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.Toast;

import io.mellevex.iotool.library.base.DeviceList;
import io.mellevex.iotool.library.base.SensorServiceHelper;
import io.mellevex.iotool.library.base.ToolbarPreferenceActivity;
import io.mellevex.iotool.library.base.WifiDeviceList;

import java.lang.ref.WeakReference;

//
// Preferences for this Sensor Service.
//
public class IoToolSensorServiceSPDevicePreferences extends ToolbarPreferenceActivity
{
	private PreferenceManager preferenceManager;
	private EditTextPreference wifiMacPref;
	private EditTextPreference bluetoothMacPref;
	private PreferenceScreen bluetoothListScreen;
	private PreferenceScreen wifiListScreen;
	private PreferenceScreen sensorDelayScreen;
	private EditTextPreference sensorDelayPref;
	private PreferenceScreen fastestDelayScreen;
	private PreferenceScreen gameDelayScreen;
	private PreferenceScreen uiDelayScreen;
	private PreferenceScreen normalDelayScreen;

	@Override
	public void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);

		//
		// Set up the action bar.
		getSupportActionBar().setTitle(SensorServiceHelper.getSensorName(this, "SPDevice"));
		
		// The XML has to be loaded before the manager lookups in bindPreferences, or
		// findPreference returns nothing to cast.
		addPreferencesFromResource(R.xml.androidservicepreferences);
		
		preferenceManager = getPreferenceManager();

		//
		// Bind the preferences and their listeners.
		bindPreferences();

		//
		// Update the MAC address summaries.
		updateMacSummaries();
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){
		// Only this activity's own request code is handled; an empty grantResults array or any
		// result that is not PERMISSION_GRANTED shows a toast and closes the screen. For example,
		// {PERMISSION_GRANTED, PERMISSION_DENIED} sets denied and finishes.
		switch(requestCode){
			case PERMISSION_REQUEST_CODE:
				// No results count as a refusal.
				boolean denied = grantResults.length <= 0;
				for (int result : grantResults){
					if (result != PackageManager.PERMISSION_GRANTED){
						denied = true;
					}
				}
				if (denied){
					Toast.makeText(getApplicationContext(), "SPDevice" + " " + getString(R.string.request_permission_explanation), Toast.LENGTH_LONG).show();
					finish();
				}
				return;
		}
	}
	
	// Check if this class can WRITE_EXTERNAL_STORAGE, for API23 
	private final static int PERMISSION_REQUEST_CODE = 69;
	@Override
	public void onResume(){
		super.onResume();
		// The check runs on each resume, so the request is made again whenever the permission is
		// still missing. The request is posted 100 ms later through a Handler created on the main
		// thread.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run(){
					// The repeated version check keeps the API 23 method requestPermissions
					// guarded inside the Runnable as well.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
						// will only call if SDK>=23
						requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSION_REQUEST_CODE);
					}
				}
			}, 100);
		}
	}
	
	@Override
	public void onAttachedToWindow(){
		super.onAttachedToWindow();
		SensorServiceHelper.setupWindow(this);
	}
	
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		// Fills empty MAC fields with the default after the superclass handles the back press.
		ensureDefaultMacs();
	}

	@Override
	public void onDestroy(){
		
		super.onDestroy();

		//
		// Set up the default MAC addresses on exit.
		//
		new SaveMacTask(this).execute();
	}
	
	//
	// When the result from another activity comes back:
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both cases need RESULT_OK and a SENSOR_CATEGORY_TYPE extra equal to "SPDevice". Because
        // && short-circuits, data is read only after RESULT_OK is confirmed.
        switch (requestCode) {
	        case 10001:
	        	if ((resultCode == Activity.RESULT_OK) && ("SPDevice".compareTo(data.getStringExtra("SENSOR_CATEGORY_TYPE")) == 0)){
	        		// The chosen address becomes both the stored text and the formatted summary.
	        		bluetoothMacPref.setText(data.getExtras().getString(DeviceList.EXTRA_DEVICE_ADDRESS));
	        		bluetoothMacPref.setSummary(getString(R.string.pref_str_et_sensor_mac_summary, data.getExtras().getString(DeviceList.EXTRA_DEVICE_ADDRESS)));
				}
	            break;
	        case 10002:
	        	if ((resultCode == Activity.RESULT_OK) && ("SPDevice".compareTo(data.getStringExtra("SENSOR_CATEGORY_TYPE")) == 0)){
	        		// Same as the Bluetooth case, but reads WifiDeviceList's address extra into
	        		// the Wi-Fi field.
	        		wifiMacPref.setText(data.getExtras().getString(WifiDeviceList.EXTRA_DEVICE_ADDRESS));
	        		wifiMacPref.setSummary(getString(R.string.pref_str_et_sensor_mac_summary, data.getExtras().getString(WifiDeviceList.EXTRA_DEVICE_ADDRESS)));
				}
	            break;
        }
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}

	/////////////////////////////////////////////////////////////////////////////////////
	//
	// Local internal functions.
	//
	private void startDeviceList(String category){
		Intent serverIntent = new Intent(this, DeviceList.class);
		// onActivityResult compares this category extra with "SPDevice" before it accepts the
		// returned address.
		serverIntent.putExtra("SENSOR_CATEGORY_TYPE", category); 
		startActivityForResult(serverIntent, 10001);
	}
	
	private void startWifiDeviceList(String category){
		Intent serverIntent = new Intent(this, WifiDeviceList.class);
		serverIntent.putExtra("SENSOR_CATEGORY_TYPE", category); 
		// Request code 10002 sends the result to the Wi-Fi branch of onActivityResult.
		startActivityForResult(serverIntent, 10002);
	}

	/**
	 * Every key looked up here must exist in the loaded XML; a missing one yields null, and the
	 * listener call on the next line throws NullPointerException.
	 */
	private void bindPreferences(){
		
		wifiMacPref = (EditTextPreference)  preferenceManager.findPreference(getString(R.string.preference_key_mac_andwif));
		wifiMacPref.setOnPreferenceChangeListener(new SummaryChangeListener(this));
		
		bluetoothMacPref = (EditTextPreference)  preferenceManager.findPreference(getString(R.string.preference_key_mac_andbth));
		bluetoothMacPref.setOnPreferenceChangeListener(new SummaryChangeListener(this));
		
		wifiListScreen = (PreferenceScreen) preferenceManager.findPreference(getString(R.string.preference_key_screen_choose_andwif_mac_from_list));
		wifiListScreen.setOnPreferenceClickListener(new WifiListClickListener(this, "SPDevice"));
		
		bluetoothListScreen = (PreferenceScreen) preferenceManager.findPreference(getString(R.string.preference_key_screen_choose_andbth_mac_from_list));
		bluetoothListScreen.setOnPreferenceClickListener(new BluetoothListClickListener(this, "SPDevice"));

		sensorDelayScreen = (PreferenceScreen) preferenceManager.findPreference(getString(R.string.preference_key_screen_sensor_delay));

		normalDelayScreen = (PreferenceScreen) preferenceManager.findPreference(getString(R.string.preference_key_screen_sensor_delay_normal));
		// Each delay screen carries its own SensorManager constant: NORMAL 3, UI 2, GAME 1,
		// FASTEST 0.
		normalDelayScreen.setOnPreferenceClickListener(new SensorDelayClickListener(this, SensorManager.SENSOR_DELAY_NORMAL));

		uiDelayScreen = (PreferenceScreen) preferenceManager.findPreference(getString(R.string.preference_key_screen_sensor_delay_ui));
		uiDelayScreen.setOnPreferenceClickListener(new SensorDelayClickListener(this, SensorManager.SENSOR_DELAY_UI));

		gameDelayScreen = (PreferenceScreen) preferenceManager.findPreference(getString(R.string.preference_key_screen_sensor_delay_game));
		gameDelayScreen.setOnPreferenceClickListener(new SensorDelayClickListener(this, SensorManager.SENSOR_DELAY_GAME));

		fastestDelayScreen = (PreferenceScreen) preferenceManager.findPreference(getString(R.string.preference_key_screen_sensor_delay_fastest));
		fastestDelayScreen.setOnPreferenceClickListener(new SensorDelayClickListener(this, SensorManager.SENSOR_DELAY_FASTEST));
		
		sensorDelayPref = (EditTextPreference) preferenceManager.findPreference(getString(R.string.preference_key_sensordelay));
		// The raw delay field is removed from view but kept in sensorDelayPref, which
		// updateDelaySummary and applySensorDelay read and write.
		sensorDelayScreen.removePreference(sensorDelayPref);
	}
	
	private void updateMacSummaries(){
		// Needs bindPreferences to have run first, since it reads the bound fields.
		wifiMacPref.setSummary(getString(R.string.pref_str_et_sensor_mac_summary, wifiMacPref.getText()));
		bluetoothMacPref.setSummary(getString(R.string.pref_str_et_sensor_mac_summary, bluetoothMacPref.getText()));
		updateDelaySummary();
	}
	
	private void ensureDefaultMacs(){
		try{
	        // Only an empty text is replaced with the default. Any exception from the checks is
	        // caught and logged, so neither exit path is interrupted.
	        if (wifiMacPref.getText().toString().toUpperCase().equals("")){
	        	wifiMacPref.setText(getString(R.string.preference_default_mac));
	        }
	        if (bluetoothMacPref.getText().toString().toUpperCase().equals("")){
	        	bluetoothMacPref.setText(getString(R.string.preference_default_mac));
	        }
			System.gc();
		}catch (Exception f){
			f.printStackTrace();
			Log.e("IoTool Log", "Error stack trace on save:" + f.getMessage());
		}
	}

	private void updateDelaySummary(){
		String delayMode = "";
		// The stored text must parse as an integer, or NumberFormatException is thrown. For
		// example, "1" matches SENSOR_DELAY_GAME and gives the game label, while a number outside
		// the four constants leaves the label empty.
		switch(Integer.parseInt(sensorDelayPref.getText().toString())){
		case SensorManager.SENSOR_DELAY_FASTEST:	delayMode = getString(R.string.pref_str_sensor_delay_fastest);	break;
		case SensorManager.SENSOR_DELAY_GAME:		delayMode = getString(R.string.pref_str_sensor_delay_game);		break;
		case SensorManager.SENSOR_DELAY_UI:			delayMode = getString(R.string.pref_str_sensor_delay_ui);		break;
		case SensorManager.SENSOR_DELAY_NORMAL:		delayMode = getString(R.string.pref_str_sensor_delay_normal);	break;
		}
		sensorDelayScreen.setSummary(getString(R.string.pref_str_set_to, delayMode));
	}
	
	//
	// Setup for the delay.
	protected void applySensorDelay(String value){
		// Stores the new value, refreshes the summary, notifies the root adapter so the parent
		// list redraws that summary, then closes the open delay sub-screen.
		sensorDelayPref.setText(value);
		updateDelaySummary();
		((BaseAdapter)getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
		sensorDelayScreen.getDialog().dismiss();
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	//
	// Utility classes to keep track of the actions.
	//
	
	private static class WifiListClickListener implements OnPreferenceClickListener{
		/**
		 * A weak reference lets the listener exist without keeping the activity alive. The click
		 * counts as handled only while the activity still exists.
		 */
		private WeakReference<IoToolSensorServiceSPDevicePreferences> preferencesRef;
	   private String category;
	   public WifiListClickListener(IoToolSensorServiceSPDevicePreferences context, String category){
		  this.category = category;
		  preferencesRef = new WeakReference<IoToolSensorServiceSPDevicePreferences>(context);
	   }
	   @Override
	   public boolean onPreferenceClick(Preference preference){
		   IoToolSensorServiceSPDevicePreferences preferences = preferencesRef.get();
		   if (preferences != null){
			   preferences.startWifiDeviceList(category);
			   return true;
		   }
		   return false;
	   }
	}

	/**
	 * Same pattern as the Wi-Fi listener, but it opens the Bluetooth DeviceList under request code
	 * 10001.
	 */
	private static class BluetoothListClickListener implements OnPreferenceClickListener{
	   private String category;
		private WeakReference<IoToolSensorServiceSPDevicePreferences> preferencesRef;
	   public BluetoothListClickListener(IoToolSensorServiceSPDevicePreferences context, String category){
		  this.category = category;
		  preferencesRef = new WeakReference<IoToolSensorServiceSPDevicePreferences>(context);
	   }
	   @Override
	   public boolean onPreferenceClick(Preference preference){
		   IoToolSensorServiceSPDevicePreferences preferences = preferencesRef.get();
		   if (preferences != null){
			   preferences.startDeviceList(category);
			   return true;
		   }
		   return false;
	   }
	}

	private static class SensorDelayClickListener implements OnPreferenceClickListener{
		private String delayValue;
		private WeakReference<IoToolSensorServiceSPDevicePreferences> preferencesRef;
		public SensorDelayClickListener(IoToolSensorServiceSPDevicePreferences context, int delayValue){
			// The int is stored as text because the delay preference holds a string; for example
			// SENSOR_DELAY_UI (2) becomes "2".
			this.delayValue = delayValue + "";
			preferencesRef = new WeakReference<IoToolSensorServiceSPDevicePreferences>(context);
		}
		@Override
		public boolean onPreferenceClick(Preference preference){
			IoToolSensorServiceSPDevicePreferences preferences = preferencesRef.get();
			if (preferences != null){
				preferences.applySensorDelay(delayValue);
			}
			// Returns false even after the delay has been applied, so the click is never reported
			// as handled.
			return false;
		}
	}

	private static class SummaryChangeListener implements OnPreferenceChangeListener{
		private WeakReference<IoToolSensorServiceSPDevicePreferences> preferencesRef;
	   public SummaryChangeListener(IoToolSensorServiceSPDevicePreferences context){
		   preferencesRef = new WeakReference<IoToolSensorServiceSPDevicePreferences>(context);
	   }
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue){
			IoToolSensorServiceSPDevicePreferences preferences = preferencesRef.get();
			if (preferences != null){
				// Shows the new value in the summary. Returning true accepts the change, while
				// false, when the activity is gone, rejects it and leaves the stored value as it
				// was.
				preference.setSummary(preferences.getString(R.string.pref_str_set_to, newValue.toString()));
				return true;
			}
			return false;
		}
	}

	private static class SaveMacTask extends AsyncTask<Void, Void, Void>{
		private WeakReference<IoToolSensorServiceSPDevicePreferences> preferencesRef;
		public SaveMacTask(IoToolSensorServiceSPDevicePreferences context){
			preferencesRef = new WeakReference<IoToolSensorServiceSPDevicePreferences>(context);
		}
		@Override
		protected Void doInBackground(Void... params){
			IoToolSensorServiceSPDevicePreferences preferences = preferencesRef.get();
			if (preferences != null){
				preferences.ensureDefaultMacs();
			}
			return null;
		}
	}
}
