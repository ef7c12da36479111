package io.mellevex.iotool.library.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Set;
import me.fenvoza.simplephone.R;

/**
 * Shows a list of available devices, either bluetooth paired devices
 * or bluetooth devices nearby. Filters by device name and category
 * and also can be set to auto-select a device if there's only one match.
 */
@SuppressWarnings("deprecation")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class DeviceList extends AppCompatActivity {

    /**
     * Result extra key for the chosen address. WifiDeviceList uses the same literal.
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter bluetoothAdapter;
    private ArrayAdapter<String> pairedDevicesAdapter;
    private ArrayAdapter<String> newDevicesAdapter;

    /**
     * A value > 0 enables auto-select of a single matching bonded device.
     */
    private int sensorProfile;
    private String sensorCategoryType;
    private String[][] sensorServices;
    private boolean bleMode = false;
    private String namePrefix = "";
    /**
     * Stays null when the callback class cannot be loaded, and every LE call checks it first.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = null;
    private DiscoveryReceiver discoveryReceiver;

    /**
     * Builds the device lists for the sensor category passed in the intent. The result stays
     * RESULT_CANCELED unless a device is chosen. In classic mode with SENSOR_PROFILE > 0 and
     * exactly one bonded device passing the name filter, it finishes at once with that device.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.devicelist);

        // Set default result code
        setResult(Activity.RESULT_CANCELED);

        setupToolbar();

        // Get name of sensor category from the intent provided on start
        sensorCategoryType = getIntent().getStringExtra("SENSOR_CATEGORY_TYPE");

        sensorServices = SensorServiceHelper.listSensorServices(this);

        // If the cursor is null or has no rows, bleMode stays false and namePrefix stays empty, so
        // every named device is accepted.
        Cursor cursor= SensorServiceHelper.querySensorProperties(this, sensorCategoryType, sensorServices);
        if(cursor != null && cursor.moveToFirst()) {
            // getColumnIndex returns -1 for an absent column, so each column is checked before it
            // is read. Only the exact, case-sensitive value "BLE" enables BLE mode.
            if(cursor.getColumnIndex("bluetoothmode") > -1)
                bleMode = !cursor.isNull(cursor.getColumnIndex("bluetoothmode")) &&
                        cursor.getString(cursor.getColumnIndex("bluetoothmode")).compareTo("BLE") == 0;
            if (cursor.getColumnIndex("prefix") > -1)
                namePrefix = cursor.isNull(cursor.getColumnIndex("prefix")) ? "" :
                        cursor.getString(cursor.getColumnIndex("prefix"));
        }

        try
            {
            // LE results arrive off the UI thread, so adapter changes are posted with
            // runOnUiThread. The same device is reported once per advertisement, so the name +
            // address check keeps one row per device. Unnamed devices get the name "Unknown" and
            // then go through the prefix filter like any other name.
            mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

                    runOnUiThread(new Runnable() {

                        public void run() {
                            String name = "Unknown";

                            if (device.getName() != null) {
                                name = device.getName();
                            }
                            if (newDevicesAdapter.getPosition(name + "\n" + device.getAddress()) == -1 &&
                                    isNameAllowed(name))
                                newDevicesAdapter.add(name + "\n" + device.getAddress());
                        }
                    });
                }
            };
            }
            catch (NoClassDefFoundError e)
            {
                // User probably has Android version < 4.3
                Log.e(this.getClass().getName(), "Could not instantiate mLeScanCallback. Android version is probably <4.3");
                mLeScanCallback = null;
            }

        // Initialize the button to perform device discovery
        ((Button)findViewById(R.id.button_scan)).setOnClickListener(new ScanButtonListener(this));

        // If the service profile is >0 it means we are in
        // scan-for-one-device-and-continue mode
        sensorProfile = getIntent().getIntExtra("SENSOR_PROFILE", 0);

        // Initialize array adapters. One for already paired devices and
        // one for newly discovered devices
        pairedDevicesAdapter = new ArrayAdapter<String>(this, R.layout.devicename);
        newDevicesAdapter = new ArrayAdapter<String>(this, R.layout.devicename);

        DeviceClickListener deviceClickListener = new DeviceClickListener(this);
        // Find and set up the ListView for paired devices
        if(!bleMode) {
            // In BLE mode bonded devices are not listed, so the paired ListView gets no adapter
            // and no click listener.
            ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
            pairedListView.setAdapter(pairedDevicesAdapter);
            pairedListView.setOnItemClickListener(deviceClickListener);
        }

        // Find and set up the ListView for newly discovered devices
        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(newDevicesAdapter);
        newDevicesListView.setOnItemClickListener(deviceClickListener);

        // Register for broadcasts when a device is discovered
        discoveryReceiver = new DiscoveryReceiver(this);
        // The same receiver is registered twice, once per action. The single unregisterReceiver in
        // onDestroy removes both registrations.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        this.registerReceiver(discoveryReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(discoveryReceiver, filter);

        if(bleMode) {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bm.getAdapter();
            }else{
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
        }else
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if(!bleMode) {
            // Get a set of currently paired devices
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

            // If there are paired devices, add each one to the ArrayAdapter
            if (pairedDevices.size() > 0) {
                findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
                for (BluetoothDevice device : pairedDevices) {
                    if (isNameAllowed(device.getName()))
                        pairedDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
                }

                // Auto-select needs exactly one filtered bonded device and SENSOR_PROFILE > 0.
                // With zero or several matches the list is shown for a manual pick.
                if(pairedDevicesAdapter.getCount() == 1 && sensorProfile > 0) {
                    String lastDevice = pairedDevicesAdapter.getItem(0);
                    // The address is the last 17 characters of the entry: six two-digit hex groups
                    // joined by five colons, 6*2 + 5 = 17. Entries are always built as name + "\n"
                    // + address, so the address is the suffix.
                    String address = lastDevice.substring(lastDevice.length() - 17);

                    // Create the result Intent and include the MAC address
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
                    // The category is echoed back next to the address.
                    intent.putExtra("SENSOR_CATEGORY_TYPE", sensorCategoryType);

                    // Set result and finish this Activity
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Make sure we're not doing discovery anymore
        if (bluetoothAdapter != null) {
            // Stops the kind of scan this mode started. The LE stop is used only when the callback
            // could be created.
            if(bleMode && mLeScanCallback != null)
                bluetoothAdapter.stopLeScan(mLeScanCallback);
            else
                bluetoothAdapter.cancelDiscovery();
        }

        // Unregister broadcast listeners
        this.unregisterReceiver(discoveryReceiver);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        SensorServiceHelper.setupWindow(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return true;
    }

    /**
     * Up closes the activity. Every item, including unknown ones, is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return true;
    }

    private void setupToolbar() {
        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.root);
        Toolbar toolbar = (Toolbar) LayoutInflater.from(this)
                .inflate(R.layout.preferencestoolbar, rootLayout, false);
        rootLayout.addView(toolbar, 0); // insert at top

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Show the Up button in the action bar.
        getSupportActionBar().setTitle(getResources().getString(R.string.devicelist_choose) + " " + getResources().getString(R.string.devicelist_fromlist));
    }

    /**
     * A null name is never allowed. An empty prefix allows every non-null name.
     */
    private boolean isNameAllowed(String name) {
        return (name != null && (namePrefix.compareTo("") == 0 || name.startsWith(namePrefix)));
    }

    private void startScan() {
        // Indicate scanning in the title
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.scanning);

        // Turn on sub-title for new devices
        if(!bleMode)
            findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

        // If we're already discovering, stop it
        if (bluetoothAdapter.isDiscovering()) {
            if(bleMode && mLeScanCallback != null)
                bluetoothAdapter.stopLeScan(mLeScanCallback);
            else
                bluetoothAdapter.cancelDiscovery();
        }
        if(bleMode) {
            // The LE scan starts only when the device reports the LE feature and the callback
            // exists.
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) &&
                    mLeScanCallback != null)
                bluetoothAdapter.startLeScan(mLeScanCallback);
        }else
            bluetoothAdapter.startDiscovery();
    }

    /**
     * Broadcast receiver for receiving information on devices nearby.
     */
    private static class DiscoveryReceiver extends BroadcastReceiver {
        /**
         * Held weakly so the registered receiver does not keep the activity alive. Broadcasts that
         * arrive after the activity is gone are ignored.
         */
        private WeakReference<DeviceList> listRef;
        public DiscoveryReceiver(DeviceList list) {
            listRef = new WeakReference<>(list);
        }

            @Override
            public void onReceive(Context context, Intent intent) {
                DeviceList deviceList = listRef.get();
                if(deviceList == null)
                    return;

                // Classic discovery skips bonded devices because those already appear in the
                // paired list. The raw getName() is used here, so an unnamed device fails
                // isNameAllowed and is not listed.
                String action = intent.getAction();

                // When discovery finds a device
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // Get the BluetoothDevice object from the Intent
                    BluetoothDevice device =
                            (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // If the device is not already paired, add it to the
                    // new devices ArrayAdapter
                    if (device.getBondState() != BluetoothDevice.BOND_BONDED &&
                            deviceList.newDevicesAdapter.getPosition(device.getName() + "\n" + device.getAddress()) == -1 &&
                            deviceList.isNameAllowed(device.getName()))
                        deviceList.newDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
                    // When discovery is finished, change the Activity title
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // Discovery end clears the progress indicator and restores the selection
                    // title.
                    deviceList.setProgressBarIndeterminateVisibility(false);
                    deviceList.setTitle(R.string.select_device);
                    deviceList.newDevicesAdapter.getCount();
                }
            }
        }

    /**
     * The on-click listener for all devices in the ListViews
     */
    private static class DeviceClickListener implements AdapterView.OnItemClickListener {
        private WeakReference<DeviceList> listRef;
        public DeviceClickListener(DeviceList list) {
            listRef = new WeakReference<>(list);
        }

        /**
         * The clicked row's text is the adapter entry (name + "\n" + address). Any running scan is
         * stopped before the result is returned.
         */
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
            DeviceList deviceList = listRef.get();
            if(deviceList == null)
                return;

            // Cancel discovery before returning the chosen device
            if(deviceList.bleMode && deviceList.mLeScanCallback != null)
                deviceList.bluetoothAdapter.stopLeScan(deviceList.mLeScanCallback);
            else
                deviceList.bluetoothAdapter.cancelDiscovery();

            // Get the device MAC address, which is the last 17 chars in the View
            String info = ((TextView) v).getText().toString();
            // Same 17-character suffix rule as the auto-select path in onCreate. It relies on
            // every adapter entry ending with the device address.
            String address = info.substring(info.length() - 17);

            // Create the result Intent and include the MAC address
            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
            intent.putExtra("SENSOR_CATEGORY_TYPE", deviceList.sensorCategoryType);

            // Set result and finish this Activity
            deviceList.setResult(Activity.RESULT_OK, intent);
            deviceList.finish();
        }
    }

    /**
     * The button click listener for starting a new scan
     */
    private static class ScanButtonListener implements View.OnClickListener {
        private WeakReference<DeviceList> listRef;
        public ScanButtonListener(DeviceList list) {
            listRef = new WeakReference<>(list);
        }
        public void onClick(View v) {
            // On API 23+ a BLE scan is only started when location is turned on
            boolean locationed = true;

            DeviceList list = listRef.get();
            if(list == null)
                return;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && list.bleMode) {
                // If the setting is missing, location counts as off and the explanation toast is
                // shown instead of a scan.
                int locationMode = Settings.Secure.LOCATION_MODE_OFF;
                try {
                    locationMode = Settings.Secure.getInt(list.getContentResolver(), Settings.Secure.LOCATION_MODE);
                } catch (Settings.SettingNotFoundException ignored) {
                }
                locationed = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
            }
            if (locationed) {
                list.startScan();
                // After a scan starts the button is hidden and is never shown again on this
                // screen.
                v.setVisibility(View.GONE);
            } else {
                Toast.makeText(list, list.getString(R.string.location_enabled_explanation), Toast.LENGTH_LONG).show();
            }
        }
    }

}
