/*
 * Builds its list from the adapter's bonded devices each time SettingsPageActivity asks getList,
 * wrapping each device in a DeviceItem; the base class handles paging and drawing. A chosen item
 * puts its name and address in a result intent and finishes the screen. On a device without
 * Bluetooth the list is empty.
 */
package me.fenvoza.library.triggers;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.ListItem;
import me.fenvoza.simplephone.ui.SettingsPageActivity;

/**
 * Lists the paired Bluetooth devices, four a page. Choosing one returns RESULT_OK to
 * SelectInCarTrigger with its name and address under the TriggerConstants extras.
 */
public class BluetoothTrigger extends SettingsPageActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HeaderView header = getHeader();
		header.setBackground(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setTitleIcon(R.drawable.header_icon_settings);
		header.setTitleResource(R.string.prefs_choose_incar_trigger_bluetooth);
		// Button 2 has no action on this screen, so it is disabled.
		getFooter().disableButton(2, true);
	}

	@Override
	protected ArrayList<ListItem> getList() {
		ArrayList<ListItem> devices = new ArrayList<ListItem>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter returns null when the device has no Bluetooth, which leaves the list
		// empty.
		if (adapter != null) {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				devices.add(new DeviceItem(this, device));
			}
		}
		return devices;
	}

	@Override
	protected void setHelp() {
	}

	/**
	 * Holds the screen weakly; a click after it is gone does nothing.
	 */
	private static class DeviceItem extends ListItem {
		private WeakReference<BluetoothTrigger> activityRef;
		private String name, address;

		public DeviceItem(BluetoothTrigger activity, BluetoothDevice device) {
			// Devices without a name are titled by their address, so the title is never null.
			super(0, device.getName() != null ? device.getName() : device.getAddress(), true);
			activityRef = new WeakReference<BluetoothTrigger>(activity);
			// name is the shown title, so for a nameless device it equals the address.
			name = getTitle();
			address = device.getAddress();
		}

		@Override
		public void execute(boolean state) {
			BluetoothTrigger activity = activityRef.get();
			if (activity == null)
				return;
			// The extra keys are the package name followed by the dotted constants, the same form
			// the receiver reads.
			String pkg = activity.getApplicationContext().getPackageName();
			Intent data = new Intent();
			data.putExtra(pkg + TriggerConstants.EXTRA_DEVICE_NAME, name);
			data.putExtra(pkg + TriggerConstants.EXTRA_DEVICE_ADDRESS, address);
			activity.setResult(Activity.RESULT_OK, data);
			activity.finish();
		}
	}
}
