/*
 * Shows the access points from the Wi-Fi manager's latest scan results in a full-size list and
 * rebuilds it whenever a scan-results broadcast arrives. Attaching registers the receiver, shows
 * the cached results at once and starts a new scan; detaching unregisters the receiver. The
 * devices field keeps the scan results in row order, so a tapped position maps back to its SSID
 * and BSSID.
 */
package io.mellevex.iotool.library.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import me.fenvoza.simplephone.R;

/**
 * Lists the Wi-Fi devices (access points) in range, one row "SSID\nBSSID" each, and refreshes the
 * list on every scan result while the view is attached. Tapping a row hands its SSID and BSSID to
 * onDeviceSelected.
 */
public abstract class WifiDeviceView extends LinearLayout {

    private WifiManager wifiManager;
    private ArrayAdapter<String> devicesAdapter;
    /**
     * Kept in the same order as the adapter's rows, because showDevices replaces both together; a
     * row position therefore indexes this list directly.
     */
    private List<ScanResult> devices = new ArrayList<>();

    /**
     * Any scan-results broadcast refreshes the list, but only while the receiver is registered
     * between attach and detach.
     */
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showDevices();
        }
    };

    public WifiDeviceView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        devicesAdapter = new ArrayAdapter<String>(context, R.layout.devicename);
        ListView devicesListView = new ListView(context);
        devicesListView.setAdapter(devicesAdapter);
        devicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                onDeviceSelected(devices.get(position).SSID, devices.get(position).BSSID);
            }
        });
        addView(devicesListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * serviceName receives the tapped row's SSID and address its BSSID.
     */
    public abstract void onDeviceSelected(String serviceName, String address);

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getContext().registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Shows the results already cached before the new scan finishes; the scan's broadcast then
        // refreshes them.
        showDevices();
        wifiManager.startScan();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getContext().unregisterReceiver(scanReceiver);
    }

    private void showDevices() {
        List<ScanResult> results = wifiManager.getScanResults();
        // A null result counts as no devices, so the list empties instead of failing.
        devices = results != null ? results : new ArrayList<ScanResult>();
        devicesAdapter.clear();
        for (ScanResult device : devices)
            devicesAdapter.add(device.SSID + "\n" + device.BSSID);
    }
}
