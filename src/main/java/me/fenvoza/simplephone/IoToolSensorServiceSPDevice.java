package me.fenvoza.simplephone;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import io.mellevex.iotool.library.base.SensorRecorder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;

/**
 * Records the phone's own sensors: each reading of IoToolSensorServiceSPDeviceProvider that
 * SensorManager, the battery broadcast, the GSM signal callback, Wi-Fi scans or Bluetooth discovery
 * deliver, when the start intent asks for it with "io.mellevex.iotool.Data<reading id>".
 */
public class IoToolSensorServiceSPDevice extends Service implements SensorEventListener
{
	// Values of a reading not taken by index from SensorEvent.values
	private static final int ABSOLUTE = -1;		// length of the vector values[0..2]
	private static final int FAHRENHEIT = -2;	// values[0], from degrees Celsius to Fahrenheit

	// Sources of the readings that the host gives outside SensorManager, in place of a sensor type
	private static final int SIGNAL_GSM = -1;
	private static final int SIGNAL_WIFI = -2;
	private static final int SIGNAL_BLUETOOTH = -3;
	private static final int BATTERY = -4;

	// Readings of the provider: reading id, sensor type or host source, value index
	private static final Object[][] sensorReadings = {
		{"AccelerometerX@SPDevice", Sensor.TYPE_ACCELEROMETER, 0},
		{"AccelerometerY@SPDevice", Sensor.TYPE_ACCELEROMETER, 1},
		{"AccelerometerZ@SPDevice", Sensor.TYPE_ACCELEROMETER, 2},
		{"AccelerometerAbsolute@SPDevice", Sensor.TYPE_ACCELEROMETER, ABSOLUTE},
		{"MagneticFieldX@SPDevice", Sensor.TYPE_MAGNETIC_FIELD, 0},
		{"MagneticFieldY@SPDevice", Sensor.TYPE_MAGNETIC_FIELD, 1},
		{"MagneticFieldZ@SPDevice", Sensor.TYPE_MAGNETIC_FIELD, 2},
		{"OrientationAzimuth@SPDevice", Sensor.TYPE_ORIENTATION, 0},
		{"OrientationPitch@SPDevice", Sensor.TYPE_ORIENTATION, 1},
		{"OrientationRoll@SPDevice", Sensor.TYPE_ORIENTATION, 2},
		{"Light@SPDevice", Sensor.TYPE_LIGHT, 0},
		{"Proximity@SPDevice", Sensor.TYPE_PROXIMITY, 0},
		{"TemperatureAmbient@SPDevice", Sensor.TYPE_AMBIENT_TEMPERATURE, 0},
		{"TemperatureDevice@SPDevice", Sensor.TYPE_TEMPERATURE, 0},
		{"Pressure@SPDevice", Sensor.TYPE_PRESSURE, 0},
		{"Humidity@SPDevice", Sensor.TYPE_RELATIVE_HUMIDITY, 0},
		{"TemperatureAmbientImperial@SPDevice", Sensor.TYPE_AMBIENT_TEMPERATURE, FAHRENHEIT},
		{"TemperatureDeviceImperial@SPDevice", Sensor.TYPE_TEMPERATURE, FAHRENHEIT},
		{"GravityX@SPDevice", Sensor.TYPE_GRAVITY, 0},
		{"GravityY@SPDevice", Sensor.TYPE_GRAVITY, 1},
		{"GravityZ@SPDevice", Sensor.TYPE_GRAVITY, 2},
		{"GyroscopeX@SPDevice", Sensor.TYPE_GYROSCOPE, 0},
		{"GyroscopeY@SPDevice", Sensor.TYPE_GYROSCOPE, 1},
		{"GyroscopeZ@SPDevice", Sensor.TYPE_GYROSCOPE, 2},
		{"LinearAccelerationX@SPDevice", Sensor.TYPE_LINEAR_ACCELERATION, 0},
		{"LinearAccelerationY@SPDevice", Sensor.TYPE_LINEAR_ACCELERATION, 1},
		{"LinearAccelerationZ@SPDevice", Sensor.TYPE_LINEAR_ACCELERATION, 2},
		{"RotationVectorX@SPDevice", Sensor.TYPE_ROTATION_VECTOR, 0},
		{"RotationVectorY@SPDevice", Sensor.TYPE_ROTATION_VECTOR, 1},
		{"RotationVectorZ@SPDevice", Sensor.TYPE_ROTATION_VECTOR, 2},
		{"StepDetector@SPDevice", Sensor.TYPE_STEP_DETECTOR, 0},
		{"StepCount@SPDevice", Sensor.TYPE_STEP_COUNTER, 0},
		{"SignalStrengthGSM@SPDevice", SIGNAL_GSM, 0},
		{"SignalStrengthWIFI@SPDevice", SIGNAL_WIFI, 0},
		{"SignalStrengthBluetooth@SPDevice", SIGNAL_BLUETOOTH, 0},
		{"BatteryLevel@SPDevice", BATTERY, 0},
		{"BatteryTemperature@SPDevice", BATTERY, 1},
		{"BatteryVoltage@SPDevice", BATTERY, 2}
	};

	// Running state of the service
	private int state = -1;

	private boolean setupBroadcast;
	private boolean setupDatabase;

	// Directory for stored sensor data
	private File dataDir;

	// One recorder per row of sensorReadings
	private SensorRecorder[] recorders;

	private SensorManager sensorManager;
	private int sensorDelay;

	private TelephonyManager telephonyManager;
	private WifiManager wifiManager;
	private BluetoothAdapter bluetoothAdapter;
	// MAC of the Wi-Fi and the Bluetooth device whose signal is read
	private String wifiMac;
	private String bluetoothMac;

	private final PhoneStateListener signalListener = new PhoneStateListener()
	{
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength)
		{
			int asu = signalStrength.getGsmSignalStrength();	// 99 when not known
			if (asu != 99)
				record(SIGNAL_GSM, 0, 2 * asu - 113);
		}
	};

	// Actions that hostReceiver is registered for, null when it is not
	private IntentFilter hostFilter;
	private final BroadcastReceiver hostReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action))
			{
				// Level out of the scale, temperature in tenths of a degree Celsius, voltage in mV
				record(BATTERY, 0, intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100.0 / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
				record(BATTERY, 1, intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0);
				record(BATTERY, 2, intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000.0);
			}
			else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action))
			{
				for (ScanResult result : wifiManager.getScanResults())
					if (result.BSSID.equalsIgnoreCase(wifiMac))
						record(SIGNAL_WIFI, 0, result.level);
			}
			else if (BluetoothDevice.ACTION_FOUND.equals(action))
			{
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device.getAddress().equalsIgnoreCase(bluetoothMac) && intent.hasExtra(BluetoothDevice.EXTRA_RSSI)) // RSSI only if available
					record(SIGNAL_BLUETOOTH, 0, intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
			}
			else // Discovery finished: look again
				bluetoothAdapter.startDiscovery();
		}
	};

	private NotificationManager notificationManager;
	private PendingIntent pendingIntent;

	private CommandReceiver commandReceiver;
	private static class CommandReceiver extends BroadcastReceiver
	{
		// Using a WeakReference to service to ensure that the BroadcastReceiver can not prevent garbage collection
		private WeakReference<IoToolSensorServiceSPDevice> serviceRef;

		public CommandReceiver(IoToolSensorServiceSPDevice service)
		{
			serviceRef = new WeakReference<>(service);
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent == null || !intent.hasExtra("io.mellevex.iotool.ServiceCommandType"))
				return;

			IoToolSensorServiceSPDevice service = serviceRef.get();
			if (service == null)
				return;

			String command = intent.getStringExtra("io.mellevex.iotool.ServiceCommandType");
			if (command.equals("io.mellevex.iotool.ServiceCommandStopAllServices") ||
				command.equals("io.mellevex.iotool.ServiceCommandStopServiceSPDevice"))
			{
				service.shutdown();
			}
			else if (command.equals("io.mellevex.iotool.ServiceCommandSensorsChangedSPDevice"))
			{
				service.applySensorSettings(intent);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (state == -1)
		{
			try
			{
				// Check if preferences should be used or the defaults
				boolean usePreferences = intent.getBooleanExtra("io.mellevex.iotool.UseServicePreferencesExtra", true);

				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

				String consentPreference = getString(getResources().getIdentifier("preference_key_allowtracking", "string", getPackageName()));
				settings.edit().putBoolean(consentPreference, intent.getBooleanExtra("io.mellevex.iotool.AllowAnalytics", true)).commit();

				notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
				startForeground(R.string.foreground_service_id_android, buildNotification(R.drawable.status_disconnected,
						"IoToolSensorServiceSPDevice " + getString(R.string.started)));

				sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				setState(0);

				commandReceiver = new CommandReceiver(this);
				// Commands come from the app itself: before API 33 the app's signature permission keeps others out
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
					registerReceiver(commandReceiver, new IntentFilter("io.mellevex.iotool.ServiceCommand"), Context.RECEIVER_NOT_EXPORTED);
				else
					registerReceiver(commandReceiver, new IntentFilter("io.mellevex.iotool.ServiceCommand"), "me.fenvoza.simplephone.permission.SERVICE_COMMAND", null);

				// Use preference file or the default for the sensor delay
				sensorDelay = SensorManager.SENSOR_DELAY_NORMAL;
				if (usePreferences)
					sensorDelay = Integer.parseInt(settings.getString(getString(R.string.preference_key_sensordelay), "" + sensorDelay));

				// Use preference file or the default for the Wi-Fi and Bluetooth MAC
				wifiMac = bluetoothMac = getString(R.string.preference_default_mac);
				if (usePreferences)
				{
					wifiMac = settings.getString(getString(R.string.preference_key_mac_andwif), wifiMac);
					bluetoothMac = settings.getString(getString(R.string.preference_key_mac_andbth), bluetoothMac);
				}

				setupBroadcast = intent.getBooleanExtra("io.mellevex.iotool.ServiceSetupBroadcast", false);
				setupDatabase = intent.getBooleanExtra("io.mellevex.iotool.ServiceSetupDB", false);

				dataDir = new File(Environment.getExternalStorageDirectory().toString() + "/" + intent.getStringExtra("io.mellevex.iotool.FileDirExtra"));
				if (!dataDir.exists())
					dataDir.mkdir();//creates the directory

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
				{
					// Let the preferences screen ask for the missing permission
					Intent preferencesIntent = new Intent(this, IoToolSensorServiceSPDevicePreferences.class);
					preferencesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(preferencesIntent);
					// Stop, so that a start after the permission is granted sets the service up
					shutdown();
					return Service.START_NOT_STICKY;
				}
				else
				{
					recorders = new SensorRecorder[sensorReadings.length];
					for (int i = 0; i < recorders.length; i++)
						recorders[i] = new SensorRecorder();
					applySensorSettings(intent);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				shutdown();
				return Service.START_NOT_STICKY;
			}
		}

		// A killed service is restarted with its start intent
		return Service.START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		unregisterReceiver(commandReceiver);
		sensorManager.unregisterListener(this);
		stopHostSources();
		if (recorders != null)
		{
			for (SensorRecorder recorder : recorders)
				recorder.close();
		}
	}

	private void shutdown()
	{
		setState(9);

		stopForeground(true);
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	// Records the readings that the intent asks for, listening to the sensors and host sources they need
	private void applySensorSettings(Intent intent)
	{
		sensorManager.unregisterListener(this);
		stopHostSources();
		HashSet<Object> listened = new HashSet<>();
		IntentFilter filter = new IntentFilter();

		for (int i = 0; i < sensorReadings.length; i++)
		{
			String readingId = (String) sensorReadings[i][0];
			int type = (Integer) sensorReadings[i][1];
			// A host source is always there, a sensor only if the phone has one of its type
			Object source = type < 0 ? (Object) type : sensorManager.getDefaultSensor(type);

			if (source != null && intent.getBooleanExtra("io.mellevex.iotool.Data" + readingId, false))
			{
				recorders[i].setup(readingId, dataDir, setupDatabase, "S", 0, setupBroadcast, true, this);
				recorders[i].enable();
				// Readings of one sensor or host source share its listener
				if (listened.add(source))
					listen(source, filter);
			}
			else
			{
				recorders[i].disable();
			}
		}

		if (filter.countActions() > 0)
			registerReceiver(hostReceiver, hostFilter = filter);
		setState(listened.isEmpty() ? 0 : 1);
	}

	// Listens to a sensor or a host source; hostReceiver is to get the broadcasts whose actions this adds to filter
	private void listen(Object source, IntentFilter filter)
	{
		if (source instanceof Sensor)
		{
			sensorManager.registerListener(this, (Sensor) source, sensorDelay);
			return;
		}
		switch ((Integer) source)
		{
		case SIGNAL_GSM:
			telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			break;

		case SIGNAL_WIFI:
			filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			wifiManager.startScan();
			break;

		case SIGNAL_BLUETOOTH:
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			bluetoothAdapter.startDiscovery();
			break;

		case BATTERY:
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
			break;
		}
	}

	private void stopHostSources()
	{
		telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
		if (hostFilter == null)
			return;
		unregisterReceiver(hostReceiver);
		if (hostFilter.hasAction(BluetoothDevice.ACTION_FOUND))
			bluetoothAdapter.cancelDiscovery();
		hostFilter = null;
	}

	// Records a value of a host source to its readings that take this value index
	private void record(int source, int index, double value)
	{
		for (int i = 0; i < sensorReadings.length; i++)
		{
			if ((Integer) sensorReadings[i][1] == source && (Integer) sensorReadings[i][2] == index)
				recorders[i].addValue(System.currentTimeMillis(), value);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		long timestamp = System.currentTimeMillis();

		for (int i = 0; i < sensorReadings.length; i++)
		{
			if ((Integer) sensorReadings[i][1] != event.sensor.getType() || !recorders[i].isActive())
				continue;

			int index = (Integer) sensorReadings[i][2];
			double value;
			if (index == ABSOLUTE)
				value = Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2]);
			else if (index == FAHRENHEIT)
				value = event.values[0] * 9 / 5 + 32;
			else
				value = event.values[index];

			recorders[i].addValue(timestamp, value);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	private void setState(int state)
	{
		this.state = state;

		switch (state)
		{
		case 0: // Idle, no sensor to listen to
			notificationManager.notify(R.string.foreground_service_id_android, buildNotification(R.drawable.status_disconnected,
					"IoToolSensorServiceSPDevice " + getString(R.string.service_is_waiting)));
			break;

		case 1: // Listening to the sensors
			notificationManager.notify(R.string.foreground_service_id_android, buildNotification(R.drawable.status_connected,
					"IoToolSensorServiceSPDevice " + getString(R.string.service_is_listening)));
			break;

		case 9: // Stop order received
			notificationManager.notify(R.string.foreground_service_id_android, buildNotification(R.drawable.status_disconnected,
					getString(R.string.service_got_stop_order)));
			break;
		}
	}

	private android.app.Notification buildNotification(int icon, String ticker)
	{
		return new NotificationCompat.Builder(this)
				.setContentIntent(pendingIntent)
				.setSmallIcon(icon)
				.setWhen(System.currentTimeMillis())
				.setOngoing(true)
				.setContentTitle("IoToolSensorServiceSPDevice")
				.setContentText(ticker)
				.build();
	}
}
