/*
 * An activity that lets the user pick a device through a WifiDeviceView and hands the chosen
 * address back to its caller. The result is canceled until a choice is made, so leaving by Back or
 * Up returns no address. On a choice it sets RESULT_OK with the address and the category it was
 * started with, then finishes. The toolbar is inserted at the top of the root layout before the
 * device view is appended below it.
 */
package io.mellevex.iotool.library.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import me.fenvoza.simplephone.R;

public class WifiDeviceList extends AppCompatActivity {
    /**
     * Uses the same key string as DeviceList, so a caller reads the address the same way from
     * either list.
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    private String sensorCategoryType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wifidevicelist);

        // Set default result code
        setResult(Activity.RESULT_CANCELED);

        setupToolbar();

        // Get name of sensor category from the intent provided on start
        sensorCategoryType = getIntent().getStringExtra("SENSOR_CATEGORY_TYPE");

        // The subclass only turns a selection into a result; the service name it receives is not
        // copied into the intent.
        WifiDeviceView wifiDevice = new WifiDeviceView(this) {
            @Override
            public void onDeviceSelected(String serviceName, String address) {

                // Create the result Intent and include the device address
                Intent intent = new Intent();
                intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
                // Returns the category read from the starting intent, which is null if none was
                // given.
                intent.putExtra("SENSOR_CATEGORY_TYPE", sensorCategoryType);

                // Set result and finish this Activity
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        };
        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.root);
        // Appended after setupToolbar, so the device view sits below the toolbar.
        rootLayout.addView(wifiDevice);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Sets the RGBA_8888 window format and the dither flag each time the window attaches.
        SensorServiceHelper.setupWindow(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the menu holds only what the toolbar adds.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // Up finishes with the canceled result set in onCreate; the switch has no break,
                // and every item is reported as handled.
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
}
