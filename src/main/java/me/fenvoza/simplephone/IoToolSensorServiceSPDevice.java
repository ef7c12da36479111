package me.fenvoza.simplephone;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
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
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import io.mellevex.iotool.library.base.SensorRecorder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;

/**
 * Records the phone's own sensors: each reading of IoToolSensorServiceSPDeviceProvider that
 * SensorManager delivers, when the start intent asks for it with "io.mellevex.iotool.Data<reading id>".
 */
public class IoToolSensorServiceSPDevice extends Service implements SensorEventListener
{
	// Values of a reading not taken by index from SensorEvent.values
	private static final int ABSOLUTE = -1;		// length of the vector values[0..2]
	private static final int FAHRENHEIT = -2;	// values[0], from degrees Celsius to Fahrenheit

	// Readings of the provider that come from SensorManager: reading id, sensor type, value index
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
		{"StepCount@SPDevice", Sensor.TYPE_STEP_COUNTER, 0}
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
				setState(0);

				commandReceiver = new CommandReceiver(this);
				registerReceiver(commandReceiver, new IntentFilter("io.mellevex.iotool.ServiceCommand"));

				// Use preference file or the default for the sensor delay
				sensorDelay = SensorManager.SENSOR_DELAY_NORMAL;
				if (usePreferences)
					sensorDelay = Integer.parseInt(settings.getString(getString(R.string.preference_key_sensordelay), "" + sensorDelay));

				setupBroadcast = intent.getBooleanExtra("io.mellevex.iotool.ServiceSetupBroadcast", false);
				setupDatabase = intent.getBooleanExtra("io.mellevex.iotool.ServiceSetupDB", false);

				dataDir = new File(Environment.getExternalStorageDirectory().toString() + "/" + intent.getStringExtra("io.mellevex.iotool.FileDirExtra"));
				if (!dataDir.exists())
					dataDir.mkdir();//creates the directory

				if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
				{
					// Let the preferences screen ask for the missing permission
					Intent preferencesIntent = new Intent(this, IoToolSensorServiceSPDevicePreferences.class);
					preferencesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(preferencesIntent);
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

		return Service.START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		unregisterReceiver(commandReceiver);
		sensorManager.unregisterListener(this);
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

	// Records the readings that the intent asks for, listening to the sensors they need
	private void applySensorSettings(Intent intent)
	{
		sensorManager.unregisterListener(this);
		HashSet<Sensor> listened = new HashSet<>();

		for (int i = 0; i < sensorReadings.length; i++)
		{
			String readingId = (String) sensorReadings[i][0];
			Sensor sensor = sensorManager.getDefaultSensor((Integer) sensorReadings[i][1]);

			if (sensor != null && intent.getBooleanExtra("io.mellevex.iotool.Data" + readingId, false))
			{
				recorders[i].setup(readingId, dataDir, setupDatabase, "S", 0, setupBroadcast, true, this);
				recorders[i].enable();
				// Readings of one sensor share its listener
				if (listened.add(sensor))
					sensorManager.registerListener(this, sensor, sensorDelay);
			}
			else
			{
				recorders[i].disable();
			}
		}

		setState(listened.isEmpty() ? 0 : 1);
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
				.a(pendingIntent)
				.a(icon)
				.a(System.currentTimeMillis())
				.a(true)
				.a("IoToolSensorServiceSPDevice")
				.b(ticker)
				.a();
	}
}
