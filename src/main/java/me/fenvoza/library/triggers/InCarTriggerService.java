package me.fenvoza.library.triggers;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Keeps the in-car trigger chosen in SelectInCarTrigger: none (-1), Bluetooth (1), NFC (2) or
 * magnet (3). It answers the ACTION_COMMAND_TRIGGER_SERVICE broadcasts of the app and, when the
 * Bluetooth or magnet trigger fires while no screen of the app is shown, switches the app to
 * in-car mode and opens the home screen as NfcSilentDetector does for NFC.
 */
public class InCarTriggerService extends Service implements SensorEventListener {

	private SharedPreferences prefs;
	private CommandReceiver commandReceiver;
	private SensorManager sensorManager;

	private int trigger = -1;
	private boolean inApp = false;
	private String btAddress;
	private boolean magnetListening = false;
	/** The magnet fires once when the field rises past the threshold, not on every reading. */
	private boolean magnetAbove = false;

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		trigger = Integer.parseInt(prefs.getString("incar_mode_choose_trigger", "-1"));

		commandReceiver = new CommandReceiver(this);
		IntentFilter filter = new IntentFilter(TriggerConstants.ACTION_COMMAND_TRIGGER_SERVICE);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// all commands come from the app itself; system broadcasts still arrive
			registerReceiver(commandReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(commandReceiver, filter);
		}
		applyTrigger();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String pkg = getPackageName();
		if (intent != null && intent.hasExtra(pkg + TriggerConstants.EXTRA_CURRENTLY_SELECTED_TRIGGER)) {
			trigger = intent.getIntExtra(pkg + TriggerConstants.EXTRA_CURRENTLY_SELECTED_TRIGGER, -1);
			// sent by SelectInCarTrigger, so the user is inside the app
			inApp = true;
			Log.d("SimplePhone", "InCarTriggerService trigger: " + trigger);
			applyTrigger();
		}
		if (trigger == -1) {
			stopSelf();
			return START_NOT_STICKY;
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(commandReceiver);
		stopMagnet();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** Reads the chosen Bluetooth device and watches the magnetic field only for the magnet trigger. */
	private void applyTrigger() {
		btAddress = prefs.getString("incar_mode_bluetooth_chooser", null);
		if (trigger == 3 && !magnetListening) {
			magnetAbove = false;
			Sensor magnet = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			magnetListening = magnet != null && sensorManager.registerListener(this, magnet, SensorManager.SENSOR_DELAY_NORMAL);
		} else if (trigger != 3) {
			stopMagnet();
		}
	}

	private void stopMagnet() {
		if (magnetListening) {
			sensorManager.unregisterListener(this);
			magnetListening = false;
		}
	}

	void handleCommand(Intent intent) {
		String pkg = getPackageName();
		if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (trigger == 1 && device != null && device.getAddress().equalsIgnoreCase(btAddress)) {
				startInCarMode(1);
			}
			return;
		}
		if (intent.hasExtra(TriggerConstants.EXTRA_IN_APP)) {
			inApp = intent.getBooleanExtra(TriggerConstants.EXTRA_IN_APP, false);
		}
		if (intent.getBooleanExtra(pkg + TriggerConstants.EXTRA_RESET_BLUETOOTH_LOOPS, false)) {
			applyTrigger();
		}
		if (intent.getBooleanExtra(pkg + TriggerConstants.EXTRA_STOP_MAGNETIC_FIELD_SERVICE, false)) {
			stopMagnet();
		}
		if (intent.getBooleanExtra(pkg + TriggerConstants.EXTRA_PUBLISH_NFC_TRIGGER_STATUS, false)) {
			Intent reply = new Intent(pkg + TriggerConstants.ACTION_NFC_DETECTOR_COMMAND);
			reply.setPackage(pkg);
			reply.putExtra(pkg + TriggerConstants.EXTRA_NFC_DETECTOR_ENABLED, trigger == 2);
			reply.putExtra(TriggerConstants.EXTRA_IN_APP, inApp);
			sendBroadcast(reply);
		}
	}

	/**
	 * Same switch as NfcSilentDetector.startInCarMode; the extra tells the source: 1 Bluetooth,
	 * 2 NFC, 3 magnet.
	 */
	private void startInCarMode(int source) {
		if (inApp)
			return;
		Log.e("SimplePhone", "starting in-car mode from trigger " + source);
		prefs.edit().putInt("toggle_application_mode", 1).commit();
		prefs.edit().putBoolean("incar_is_incar_mode", true).commit();

		Intent i = new Intent(getPackageName() + ".START");
		i.putExtra(".Extra.FromExternalSrc", source);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		double field = Math.sqrt(x * x + y * y + z * z);
		float treshold;
		try {
			treshold = Float.parseFloat(prefs.getString(TriggerConstants.PREF_MAGNET_TRESHOLD, TriggerConstants.DEFAULT_MAGNET_TRESHOLD));
		} catch (NumberFormatException e) {
			treshold = Float.parseFloat(TriggerConstants.DEFAULT_MAGNET_TRESHOLD);
		}
		boolean above = field >= treshold;
		if (above && !magnetAbove) {
			startInCarMode(3);
		}
		magnetAbove = above;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Static, with a weak reference, so the registered receiver does not keep a destroyed service
	 * alive.
	 */
	private static class CommandReceiver extends BroadcastReceiver {
		private WeakReference<InCarTriggerService> serviceRef;

		public CommandReceiver(InCarTriggerService service) {
			serviceRef = new WeakReference<InCarTriggerService>(service);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			InCarTriggerService service = serviceRef.get();
			if (service != null)
				service.handleCommand(intent);
		}
	}
}
