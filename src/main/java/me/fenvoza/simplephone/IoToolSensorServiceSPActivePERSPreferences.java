/*
 * Shows the preference screen for this sensor, where the device address can be typed or picked
 * from a device list. On each resume from API 23 it checks storage and coarse location permissions
 * and, if either is missing, requests both 100 ms later; a denial shows a toast and closes the
 * screen. A picked address is written into the address preference. Going back or destroying the
 * screen puts the default address back when the stored one is empty. Listeners and the background
 * save task hold the activity weakly and do nothing once it is gone.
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

public class IoToolSensorServiceSPActivePERSPreferences extends ToolbarPreferenceActivity {
    private EditTextPreference macPreference;
    private PreferenceScreen macScreen;
    private PreferenceManager preferenceManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(SensorServiceHelper.getSensorName(this, "SPActivePERS"));
        addPreferencesFromResource(R.xml.bcnaprservicepreferences);
        preferenceManager = getPreferenceManager();
        bindPreferences();

        // Shows the stored address in the summary when the screen opens; later edits set their own
        // summary text through MacChangeListener.
        updateMacSummary();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        switch (requestCode) {
            case 0x45:
                // 0x45 is the code used in onResume. An empty result array, as when the request is
                // interrupted, counts as denied, and so does any single permission that was not
                // granted.
                boolean denied = grantResults.length <= 0;
                for (int result : grantResults) {
                    if (!(result == PackageManager.PERMISSION_GRANTED))
                        denied = true;
                }
                if (denied) {
                    Toast.makeText(getApplicationContext(), "SPActivePERS " + getString(R.string
                            .request_permission_explanation), Toast.LENGTH_LONG).show();
                    finish();
                }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean missing = (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
                    .PERMISSION_GRANTED);
            missing = missing || (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED);
            if (missing)
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest
                                    .permission.ACCESS_COARSE_LOCATION}, 0x45);
                    }
                }, 100);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        SensorServiceHelper.setupWindow(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling, so an empty address is replaced while the screen
        // is closing.
        resetEmptyMac();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Runs resetEmptyMac once more on a background thread; if the activity has already been
        // collected, the task does nothing.
        SaveMacTask task = new SaveMacTask(this);
        task.execute();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10001 matches launchDeviceList. The result is applied only when it succeeded and the
        // list reports the SPActivePERS category. setText stores the address in the preference,
        // and the summary shows it.
        if (requestCode == 10001) {
            if (resultCode == Activity.RESULT_OK) {
                String sensorCategoryType = data.getStringExtra("SENSOR_CATEGORY_TYPE");
                if (sensorCategoryType.compareTo("SPActivePERS") == 0) {
                    macPreference.setText(data.getExtras().getString(DeviceList.EXTRA_DEVICE_ADDRESS));
                    macPreference.setSummary(getString(R.string.pref_str_et_sensor_mac_summary, data
                            .getExtras().getString(DeviceList.EXTRA_DEVICE_ADDRESS)));
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void launchDeviceList(String sensorCategory) {
        Intent serverIntent = new Intent(this, DeviceList.class);
        serverIntent.putExtra("SENSOR_CATEGORY_TYPE", sensorCategory);
        startActivityForResult(serverIntent, 10001);
    }

    private void bindPreferences() {
        macPreference = (EditTextPreference) preferenceManager.findPreference(getString(R.string
                .preference_key_mac_bcnapr));
        macPreference.setOnPreferenceChangeListener(new MacChangeListener(this));
        macScreen = (PreferenceScreen) preferenceManager.findPreference(getString(R.string
                .preference_key_screen_choose_bcnapr_mac_from_list));
        macScreen.setOnPreferenceClickListener(new SensorListClickListener(this, "SPActivePERS"));
    }

    private void updateMacSummary() {
        macPreference.setSummary(getString(R.string.pref_str_et_sensor_mac_summary, macPreference.getText()));
    }

    /**
     * An empty stored address is replaced with the default one; a null text throws inside the try
     * and is only logged.
     */
    private void resetEmptyMac() {
        try {
            if (macPreference.getText().toString().toUpperCase().equals(""))
                macPreference.setText(getString(R.string.preference_default_mac));
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("IoTool Log", "Error stack trace on save:" + ex.getMessage());
        }
    }

    private static class MacChangeListener implements Preference.OnPreferenceChangeListener {

        private WeakReference<IoToolSensorServiceSPActivePERSPreferences> prefsRef;

        public MacChangeListener(IoToolSensorServiceSPActivePERSPreferences preferences) {
            prefsRef = new WeakReference<>(preferences);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            IoToolSensorServiceSPActivePERSPreferences prefs = prefsRef.get();
            if (prefs != null) {
                preference.setSummary(prefs.getString(R.string.pref_str_set_to, newValue.toString()));
                return true;
            } else {
                return false;
            }
        }
    }

    private static class SaveMacTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<IoToolSensorServiceSPActivePERSPreferences> prefsRef;

        public SaveMacTask(IoToolSensorServiceSPActivePERSPreferences preferences) {
            prefsRef = new WeakReference<>(preferences);
        }

        @Override
        protected Void doInBackground(Void... params) {
            IoToolSensorServiceSPActivePERSPreferences prefs = prefsRef.get();
            if (prefs != null) {
                prefs.resetEmptyMac();
            }
            return null;
        }
    }

    private static class SensorListClickListener implements Preference.OnPreferenceClickListener {

        private WeakReference<IoToolSensorServiceSPActivePERSPreferences> prefsRef;
        private String category;

        public SensorListClickListener(IoToolSensorServiceSPActivePERSPreferences preferences, String category) {
            this.category = category;
            prefsRef = new WeakReference<>(preferences);
        }

        /**
         * Opens the device list for the category given at construction; the click counts as
         * handled only while the activity still exists.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            IoToolSensorServiceSPActivePERSPreferences prefs = prefsRef.get();
            if (prefs != null) {
                prefs.launchDeviceList(category);
                return true;
            } else {
                return false;
            }
        }
    }
}
