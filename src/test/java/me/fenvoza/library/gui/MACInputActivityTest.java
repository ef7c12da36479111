/*
 * Tests MACInputActivity, where a sensor MAC address is typed or scanned in. Each test opens it
 * from a settings subscreen row (or with no intent), sets the text field or fires a fake Bluetooth
 * LE scan result, and presses the done key or OK. It then checks the value stored in prefs under
 * the key of that mode, and for two cases that the last broadcast is the stop-services command.
 * The subscreen, press, view, prefs and app helpers come from SettingsScreens.
 */
package me.fenvoza.library.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.library.SettingsScreens;
import me.fenvoza.simplephone.library.SettingsSubscreen;

/** Typing or scanning a sensor MAC: stored under the key of its mode, the connect command broadcast. */
@RunWith(RobolectricTestRunner.class)
public class MACInputActivityTest extends SettingsScreens {

	/**
	 * Presses the row, then opens the activity with the intent forResult takes from the subscreen
	 * for request code 147259.
	 */
	private MACInputActivity fromSubscreen(String subscreen, int row) {
		SettingsSubscreen s = subscreen(subscreen);
		pressRow(s, row);
		return open(MACInputActivity.class, forResult(s, 147259));
	}

	private TextView field(MACInputActivity m) {
		return (TextView) view(m, "et_enter_mac");
	}

	private void assertStoredAndBroadcast(MACInputActivity m, int keyRes, String mac) {
		assertEquals(mac, prefs.getString(app.getString(keyRes), ""));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the most recent broadcast is checked, so the command must be the last one the
		// activity sends.
		Intent command = sent.get(sent.size() - 1);
		assertEquals("si.mobili.senseview.ConnectServiceCommand", command.getAction());
		assertEquals("si.mobili.senseview.CommandStopServices", command.getStringExtra("si.mobili.senseview.ConnectServiceCommandType"));
		assertTrue(m.isFinishing());
	}

	@Test
	public void typedMacIsStoredWithTheKeyboardsDoneKey() {
		// A value already stored under this key is shown in the field when the screen opens.
		prefs.edit().putString(app.getString(R.string.preference_key_mac_bcnapr), "00:11:22:33:44:55").commit();
		MACInputActivity m = fromSubscreen("Sensors", 3);
		assertEquals("00:11:22:33:44:55", field(m).getText().toString());
		field(m).setText("AA:BB:CC:DD:EE:FF");
		// btn_sms_keyboard_2_3 is the keyboard's done key; pressing it stores the field and
		// broadcasts.
		press(m, "btn_sms_keyboard_2_3");
		assertStoredAndBroadcast(m, R.string.preference_key_mac_bcnapr, "AA:BB:CC:DD:EE:FF");
	}

	@Test
	public void withTheSystemKeyboardOkStoresTheMac() {
		// With the system keyboard on, footer_btn_2 stores the MAC instead of the done key.
		prefs.edit().putBoolean("me.fenvoza.simplephonelibrary.show_keyboard", true).commit();
		SettingsSubscreen s = subscreen("Sensors");
		press(s, "footer_btn_0");
		// After footer_btn_0, row 1 is the one whose MAC is stored under preference_key_mac2.
		pressRow(s, 1);
		MACInputActivity m = open(MACInputActivity.class, forResult(s, 147259));
		field(m).setText("11:22:33:44:55:66");
		press(m, "footer_btn_2");
		assertStoredAndBroadcast(m, R.string.preference_key_mac2, "11:22:33:44:55:66");
	}

	@Test
	public void scanFillsInTheFirstDeviceFound() {
		MACInputActivity m = fromSubscreen("Sensor", 1);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The activity registers an LE scan callback on opening; the test takes it to report a
		// device.
		BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getLeScanCallbacks().iterator().next();
		// A fake device with RSSI -60 and an empty scan record is enough to fill in the field.
		scan.onLeScan(adapter.getRemoteDevice("C0:FF:EE:00:00:01"), -60, new byte[0]);
		idle();
		assertEquals("C0:FF:EE:00:00:01", field(m).getText().toString());
		// After the first device the callback is removed, so the scan stops.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		press(m, "btn_sms_keyboard_2_3");
		assertEquals("C0:FF:EE:00:00:01", prefs.getString("me.fenvoza.simplephone.library.sensors.peers_mac", ""));
	}

	@Test
	public void withoutExtrasOrBluetoothThePeersMacIsTypedIn() {
		prefs.edit().putString("me.fenvoza.simplephone.library.sensors.peers_mac", "00:11:22:33:44:55").commit();
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// A null intent with Bluetooth unsupported falls back to typing the peers_mac value, which
		// is prefilled.
		MACInputActivity m = open(MACInputActivity.class, null);
		assertEquals("00:11:22:33:44:55", field(m).getText().toString());
		field(m).setText("AA:BB:CC:DD:EE:FF");
		press(m, "btn_sms_keyboard_2_3");
		assertEquals("AA:BB:CC:DD:EE:FF", prefs.getString("me.fenvoza.simplephone.library.sensors.peers_mac", ""));
	}
}
