package me.fenvoza.library.core;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Samples accelerometer magnitude in fixed windows and counts samples that deviate from the
 * window's average.
 */
public class FallDetectionService extends Service implements SensorEventListener {
	public final static String REPLY_SERVICE_INTENT_ACTION = ".ReplyService";
	/**
	 * Static and public, so a change here alters the window size of instances created afterwards.
	 */
	public static int DEFAULT_TIME = 5;
	public static int SAVE_TIME = 3;

	/**
	 * Holds the most recently created instance; null until onCreate has run.
	 */
	private static FallDetectionService sInstance;
	static SharedPreferences settings;
	
	/** Preferences */
	private SharedPreferences prefs;

	/* Minimum number of deviating samples that counts as movement */
	private int minAboveAvg = 5;
	/* Set constant */
	private int DEFAULT = 300;

	private SensorManager sensorManager;
	private double[] data;
	private int lastIndex;
	private int aboveBelowAvg;
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Lets a bound client in this package reach the running instance directly.
	 */
	public class LocalBinder extends Binder {
		FallDetectionService getService() {
			return FallDetectionService.this;
		}
	}
	
	/** Call when service is first created. Obtain settings data, Sets SensorManager, 
	 * Set array of data, set lastIndex
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		Log.i("fallDetection", "onCreate");
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		settings = getSharedPreferences("LoginPrefs", MODE_PRIVATE);

		/* register service */
		sInstance = this;

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Window is DEFAULT * DEFAULT_TIME = 300 * 5 = 1500 samples; the array is six times that,
		// 9000 entries, and only the first 1500 are written before it is replaced.
		data = new double[DEFAULT * DEFAULT_TIME * 6];
		lastIndex = 0;
	}

	public static FallDetectionService getInstance() {
		return sInstance;
	}
	
	/** Call when service is hit by the startService or startActivityForResult(requestCode not 0)
	 *  Starts listening to the accelerometer
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("fallDetection", "onStartCommand");
		setAndroidAcc();
		// START_STICKY asks the system to restart the service after it is killed.
		return START_STICKY;
	}

	// Called when service is destroyed
	@Override
	public void onDestroy() {
		// Unregistering failures are swallowed so destruction always completes.
		try {
			sensorManager.unregisterListener(this);
		} catch (Exception localException) {
			// ignore
		}
		Log.i("fallDetection", "onDestroy");
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// get x, y, z of the android device
			double x = event.values[0];
			double y = event.values[1];
			double z = event.values[2];
			x = x * x;
			y = y * y;
			z = z * z;
			// get total force
			double d = Math.sqrt(x + y + z);

			// filling the container
			data[lastIndex] = d;
			lastIndex++;

			// check if time is up for current data
			if (lastIndex == DEFAULT * DEFAULT_TIME) {
				calculateMoves();
				lastIndex = 0;
				data = new double[DEFAULT * DEFAULT_TIME * 6];
			}
		}
	}

	/**
	 * Counts the samples that deviate from the average of all data
	 */
	@SuppressWarnings("deprecation")
	public void calculateMoves() {
		aboveBelowAvg = 0;
		double avg = getAvg();
		for (int i = 0; i < DEFAULT * DEFAULT_TIME; i++) {
			// Measure distance from the average
			if (Math.abs(data[i] - avg) > 1.5) {
				Log.i("moveService", i + " " + Math.abs(data[i] - avg));
				aboveBelowAvg++;
			}
		}
		reactOnCalculationInActivity();
	}

	/**
	 * 
	 * Cases to check when there is a fall or not
	 * 
	 */
	public void reactOnCalculationInActivity() {

		// More than 5 deviating samples counts as movement, and the counter restarts from 0.
		if (aboveBelowAvg > minAboveAvg) {
			Log.i("fallDetection", aboveBelowAvg + " average");
			aboveBelowAvg = 0;
		} else if (getApplicationContext().getPackageName().equals("me.fenvoza.simplephone")) {
			// read the incarmode setting
			prefs.getBoolean("changeto_incarmode_on_off", false);
		} else {
			Log.i("fallDetection", "umru.xD");
		}
	}

	/**
	 * Calculate average of all sensors' data
	 */
	public double getAvg() {
		double sum = 0;
		int count = DEFAULT * DEFAULT_TIME;
		for (int i = 0; i < DEFAULT * DEFAULT_TIME; i++) {
			if (i < DEFAULT * DEFAULT_TIME + 1) {
				sum += data[i];
				count = i + 1;
			} else
				sum = sum + data[i] - data[i - DEFAULT * DEFAULT_TIME];
		}
		// Mean of the first 1500 samples; count ends at 1500.
		return sum / count;
	}

	/**
	 * Initialize all the callbacks from android sensor
	 */
	public void setAndroidAcc() {
		Log.i("fallDetection", "start listening phone acc");
		// The time a window covers depends on how often SENSOR_DELAY_NORMAL delivers events.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
