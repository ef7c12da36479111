/*
 * Settings screen for the SPXiaomiMiBand2 sensor service, where the user types a MAC address or
 * picks one from a device list. onCreate loads the preference XML, binds the MAC text preference
 * and the choose-from-list screen to listeners, and shows the stored address in the summary.
 * Clicking the list screen starts DeviceList for a result, and onActivityResult writes the
 * returned address back into the MAC preference. On back press, and again from a background task
 * started in onDestroy, an empty MAC is replaced by the default from resources. The nested
 * listeners and task hold the activity only through weak references, so each checks for null and
 * does nothing once it is gone.
 */
package me.fenvoza.simplephone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import io.mellevex.iotool.library.base.DeviceList;
import io.mellevex.iotool.library.base.SensorServiceHelper;
import io.mellevex.iotool.library.base.ToolbarPreferenceActivity;

import java.lang.ref.WeakReference;

public class IoToolSensorServiceSPXiaomiMiBand2Preferences extends ToolbarPreferenceActivity
{
   /**
    * Assigned once in onCreate; bindPreferences looks both preferences up through it.
    */
   private PreferenceManager preferenceManager;
   /**
    * Holds the MAC text; its value is shown in the summary and filled with the default by
    * restoreDefaultMac when empty.
    */
   private EditTextPreference macPreference;
   private PreferenceScreen chooseMacScreen;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      getSupportActionBar().setTitle(SensorServiceHelper.getSensorName(this, "SPXiaomiMiBand2"));
      addPreferencesFromResource(R.xml.servicepreferences2);

      preferenceManager = getPreferenceManager();

      // Must run after preferenceManager is assigned, because it looks up the preferences through
      // it. updateMacSummary must follow it, because it reads the macPreference that this call
      // assigns.
      bindPreferences();
      updateMacSummary();
   }

   /**
    * Only request code 69, the code onResume uses, is handled; any denied permission or an empty
    * result array shows an explanation toast and closes the screen.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch(requestCode)
      {
         case 69:
            boolean granted = true;

            // An empty array, which Android returns when the request is interrupted, counts as not
            // granted.
            if(grantResults.length > 0)
            {
               // One denied entry is enough, e.g. storage granted but location denied leaves
               // granted false.
               for(int r : grantResults)
                  if(r != PackageManager.PERMISSION_GRANTED) granted = false;
            }
            else granted = false;

            if(!granted)
            {
               Toast.makeText(getApplicationContext(), "SPXiaomiMiBand2 " + getString(R.string.request_permission_explanation), Toast.LENGTH_LONG).show();
               finish();
            }
            break;
         default:
      }
   }

   /**
    * Runtime permissions exist only from API 23 (M), so older devices request nothing; if write
    * storage or coarse location is missing, both are asked for together with code 69 after a 100
    * ms delay.
    */
   @Override
   public void onResume()
   {
      super.onResume();

      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         boolean checkWrite = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
         boolean checkLocation = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;

         if(checkWrite || checkLocation)
         {
            new Handler().postDelayed(new Runnable() {
               @Override
               public void run()
               {
                  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION}, 69);
               }
            }, 100);
         }
      }
   }

   @Override
   public void onAttachedToWindow()
   {
      super.onAttachedToWindow();
      SensorServiceHelper.setupWindow(this);
   }

   @Override
   public void onBackPressed()
   {
      // super.onBackPressed runs first, so the empty-MAC check happens while the activity is
      // already finishing.
      super.onBackPressed();

      restoreDefaultMac();
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();

      // Repeats the empty-MAC check off the main thread; because the task holds the activity
      // weakly, the check is skipped if the activity has been collected.
      new MacCheckTask(this).execute();
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Accepts only the DeviceList result (request code 10001) with RESULT_OK, and only when the
      // returned category is SPXiaomiMiBand2. setText stores the address without calling the
      // change listener, so the summary is set here by hand.
      if(requestCode == 10001 && resultCode == Activity.RESULT_OK)
      {
         // Get the device MAC address
         String selection = data.getStringExtra("SENSOR_CATEGORY_TYPE");
         if(selection.compareTo("SPXiaomiMiBand2") == 0)
         {
            macPreference.setText(data.getExtras().getString(DeviceList.EXTRA_DEVICE_ADDRESS));
            macPreference.setSummary(getString(R.string.pref_str_et_sensor_mac_summary, data.getExtras().getString(DeviceList.EXTRA_DEVICE_ADDRESS)));
         }
      }
   }

   @Override
   public void onConfigurationChanged(Configuration config)
   {
      super.onConfigurationChanged(config);
   }

   /**
    * Open the device list for the given sensor category
    *
    * @param sensorCategory Category type of the sensor
    */
   private void openDeviceList(String sensorCategory)
   {
      Intent serverIntent = new Intent(this, DeviceList.class);
      serverIntent.putExtra("SENSOR_CATEGORY_TYPE", sensorCategory);
      // 10001 is the request code that onActivityResult checks for.
      startActivityForResult(serverIntent, 10001);
   }

   /**
    * Find the MAC preferences and attach their listeners
    */
   @SuppressWarnings("deprecation")
   private void bindPreferences()
   {
      // The casts require the XML to declare these keys as an EditTextPreference and a
      // PreferenceScreen; any other type throws ClassCastException.
      macPreference = (EditTextPreference) preferenceManager.findPreference(getString(R.string.preference_key_mac2));
      macPreference.setOnPreferenceChangeListener(new SummaryUpdateListener(this));

      chooseMacScreen = (PreferenceScreen) preferenceManager.findPreference(getString(R.string.preference_key_screen_choose_mac_from_list2));
      chooseMacScreen.setOnPreferenceClickListener(new DeviceListClickListener(this, "SPXiaomiMiBand2"));
   }

   /**
    * Show the current MAC address in the summary
    */
   private void updateMacSummary()
   {
      // Shows the stored text in the resource format; later edits update the summary through
      // SummaryUpdateListener.
      macPreference.setSummary(getString(R.string.pref_str_et_sensor_mac_summary, macPreference.getText()));
   }

   /**
    * Check for empty MAC
    */
   private void restoreDefaultMac()
   {
      try
      {
         // Only an empty string triggers the default, since upper-casing never changes emptiness;
         // a null text throws inside the try and is logged by the catch.
         if(macPreference.getText().toString().toUpperCase().equals(""))
         {
            macPreference.setText(getString(R.string.preference_default_mac));
         }

         // free memory
         System.gc();
      }
      catch(Exception e)
      {
         e.printStackTrace();
         Log.e("IoTool Log", "Error stack trace on save:" + e.getMessage());
      }
   }

   /**
    * Static class that restores the default MAC address in the background
    */
   private static class MacCheckTask extends AsyncTask<Void, Void, Void>
   {
      /**
       * Weak, so a pending task does not keep the destroyed activity alive.
       */
      private WeakReference<IoToolSensorServiceSPXiaomiMiBand2Preferences> prefs;

      public MacCheckTask(IoToolSensorServiceSPXiaomiMiBand2Preferences prefs)
      {
         this.prefs = new WeakReference<IoToolSensorServiceSPXiaomiMiBand2Preferences>(prefs);
      }

      @Override
      protected Void doInBackground(Void... v)
      {
         IoToolSensorServiceSPXiaomiMiBand2Preferences prefs = this.prefs.get();

         if(prefs != null) prefs.restoreDefaultMac();

         return null;
      }
   }

   /**
    * Static class that is called when a choose device screen is clicked
    */
   private static class DeviceListClickListener implements Preference.OnPreferenceClickListener
   {
      private String sensor;
      /**
       * When the activity is gone the click returns false, telling the framework it was not
       * handled.
       */
      private WeakReference<IoToolSensorServiceSPXiaomiMiBand2Preferences> prefs;

      public DeviceListClickListener(IoToolSensorServiceSPXiaomiMiBand2Preferences prefs, String sensor)
      {
         this.sensor = sensor;
         this.prefs = new WeakReference<IoToolSensorServiceSPXiaomiMiBand2Preferences>(prefs);
      }

      @Override
      public boolean onPreferenceClick(Preference preference)
      {
         IoToolSensorServiceSPXiaomiMiBand2Preferences prefs = this.prefs.get();

         if(prefs != null)
         {
            prefs.openDeviceList(sensor);
            return true;
         }
         else return false;
      }
   }

   /**
    * Static class that is called when a preference change is detected
    */
   private static class SummaryUpdateListener implements Preference.OnPreferenceChangeListener
   {
      /**
       * Returning false when the activity is gone makes the framework reject the change, so the
       * new value is not stored.
       */
      private WeakReference<IoToolSensorServiceSPXiaomiMiBand2Preferences> prefs;

      public SummaryUpdateListener(IoToolSensorServiceSPXiaomiMiBand2Preferences prefs)
      {
         this.prefs = new WeakReference<IoToolSensorServiceSPXiaomiMiBand2Preferences>(prefs);
      }

      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue)
      {
         IoToolSensorServiceSPXiaomiMiBand2Preferences prefs = this.prefs.get();

         if(prefs != null)
         {
            // Returning true lets the framework persist newValue after the summary shows it.
            preference.setSummary(prefs.getString(R.string.pref_str_set_to, newValue.toString()));
            return true;
         }
         else return false;
      }
   }
}
