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
import android.text.format.DateFormat;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The main service that activates on stated <i>InactivityDetectionService.DEFAULT_TIME_INTERVAL</i> based on <i>SensorEventListener</i>. Activates the data collection and evaluation on
 * immobility.
 */
public class InactivityDetectionService extends Service implements SensorEventListener {
	/** The time between each checkup to find inactivity */
	public static int DEFAULT_TIME_INTERVAL = 3;
	/** Set when the service is created */
	private static InactivityDetectionService sInstance;
	/** Connects to the shared preferences assigned */
	static SharedPreferences settings;
	/** Stores the start hour of dormant phase */
	public static Date date1;
	/** Stores the end hour of dormant phase */
	public static Date date2;
	/** The indicator for activity */
	public static boolean serviceIsRunning = false;
	/** The pattern of date from preferences */
	private static String pattern = "k:mm";
	/** The format of date since preferences store is only hours and minutes */
	private static SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());

	/** Preferences */
	private SharedPreferences prefs;

	/** Minimum number of deviating samples that counts as movement */
	private int minAboveAvg = 5;
	/** Static amount of entries on collection */
	private int DEFAULT = 300;

	/** Android sensor classes */
	private SensorManager sensorManager;
	/** Data collection */
	private double[] data;
	/** Index holder */
	private int lastIndex;
	/** Holds result of calculated misplaced data */
	private int aboveBelowAvg;
	/** Interface used (link) between this service and the accompanying activity */
	private final IBinder mBinder = new LocalBinder();

	/**
	 * The interface used from the activity.
	 */
	public class LocalBinder extends Binder {
		@SuppressWarnings("synthetic-access")
		InactivityDetectionService getService() {
			return InactivityDetectionService.this;
		}
	}

	/**
	 * Call when the service is first created, gets start time end time from preferences and formats it.
	 */
	@Override
	public void onCreate() {
		Log.i("moveService", "onCreate");
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		settings = getSharedPreferences("LoginPrefs", MODE_PRIVATE);

		// Read once per creation; the window becomes 300 * interval samples, e.g. 900 for the
		// default 3.
		DEFAULT_TIME_INTERVAL = prefs.getInt("me.fenvoza.simplephone.interval", 3);

		sInstance = this;
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Buffer is six times the window length; only the first window's worth is filled before it
		// is replaced.
		data = new double[DEFAULT * DEFAULT_TIME_INTERVAL * 6];
		lastIndex = 0;
		try {
			// Only hours and minutes are parsed, so both dates fall on the same epoch day and
			// compare by time of day.
			date1 = sdf.parse(prefs.getString("me.fenvoza.simplephone.timeFrom", "20:00"));
			date2 = sdf.parse(prefs.getString("me.fenvoza.simplephone.timeTo", "8:00"));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				date1 = sdf.parse("20:00");
				date2 = sdf.parse("8:00");
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
		}

	}

	/**
	 * The return value for the instance of the class.
	 * 
	 * @return <i>sInstance</i> the value of the instance of the class.
	 */
	public static InactivityDetectionService getInstance() {
		return sInstance;
	}

	/**
	 * Call when service is hit by the startService or startActivityForResult(requestCode not 0). Starts listening to the accelerometer
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("moveService", "onStartCommand");
		// Static flag other classes can read without binding; cleared in onDestroy.
		serviceIsRunning = true;
		setAndroidAcc();
		return START_STICKY;
	}

	/** Destroys the active service running */
	@Override
	public void onDestroy() {
		try {
			sensorManager.unregisterListener(this);
		} catch (Exception localException) {
			// ignore
		}
		serviceIsRunning = false;
		Log.i("moveService", "onDestroy");

	}

	/**
	 * Based on the <i>SensorEventListener</i> listens to the android accelerometer while the service is running. Stores data in local field. Manages how data is to be collected based on time window.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			Date now = new Date(System.currentTimeMillis());
			String nowString = DateFormat.format(pattern, now).toString();
			try {
				// Reduces now to hour and minute so it compares with date1 and date2 on the same
				// day; if parsing fails, now keeps the full timestamp.
				now = sdf.parse(nowString);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// date1 after date2, e.g. 20:00 and 8:00: samples are taken strictly between 8:00 and
			// 20:00, so 12:00 is collected and 22:00 is not.
			if (checkTime(date1, date2) == 1) {
				if (checkTime(now, date1) == -1 && checkTime(now, date2) == 1) {
					getData(event);
				}
			} else if (checkTime(date1, date2) == -1) {
				if (checkTime(now, date1) == 1 && checkTime(now, date2) == 1) {
					getData(event);
				} else if (checkTime(now, date1) == -1 && checkTime(now, date2) == -1) {
					getData(event);
				}
			}

			// Every event during the minute equal to date1 starts a fresh zeroed buffer, whether
			// or not it was collected.
			if (checkTime(now, date1) == 0) {
				Log.i("moveService", "clear data");
				data = new double[DEFAULT * DEFAULT_TIME_INTERVAL * 6];
			}

		}
	}

	/**
	 * Gets the data from accelerometers and stores them into <i>data[]</i> one by one, once <i>data[]</i> is filled it call <i>calculateMoves()</i> and resets <i>data[]</i> <br>
	 *
	 * @param event
	 *            - Hosts the latest values from sensors
	 */
	private void getData(SensorEvent event) {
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
		if (lastIndex == DEFAULT * DEFAULT_TIME_INTERVAL) {
			calculateMoves();
			lastIndex = 0;
			data = new double[DEFAULT * DEFAULT_TIME_INTERVAL * 6];
		}
	}

	/**
	 * Based on two dates (start time and end time), gives value depending on calculation of the two dates.
	 * 
	 * @return <i>1</i> if dateOne is after dateTwo</br> <i>-1</i> if dateOne is before dateTwo</br> <i>0</i> if they're equal
	 */
	private int checkTime(Date dateOne, Date dateTwo) {
		// Date.compareTo yields -1, 0 or 1, which the callers test with ==.
		return dateOne.compareTo(dateTwo);
	}

	/**
	 * Counts the samples of the selected time window that deviate from their average
	 */
	public void calculateMoves() {
		aboveBelowAvg = 0;
		double avg = getAvg();

		for (int i = 0; i < DEFAULT * DEFAULT_TIME_INTERVAL; i++) {
			// Measure distance from the average
			if (Math.abs(data[i] - avg) > 1.5) {
				Log.i("moveService", i + " " + Math.abs(data[i] - avg));
				aboveBelowAvg++;
			}
		}
		reactOnCalculationInActivity();
	}

	/**
	 * Calls the Reply Service based on the calculation of <i>calculateMoves()</i>
	 */
	public void reactOnCalculationInActivity() {
		// More than 5 deviating samples counts as movement; otherwise the reply service is
		// started.
		if (aboveBelowAvg > minAboveAvg) {
			Log.i("moveservice", aboveBelowAvg + " average");
			aboveBelowAvg = 0;
		} else {
			// The action is the package name plus ".ReplyService", e.g.
			// "me.fenvoza.simplephone.ReplyService".
			startService(new Intent(getApplicationContext().getPackageName() + FallDetectionService.REPLY_SERVICE_INTENT_ACTION).setPackage(getPackageName()));
		}
	}

	/**
	 * Calculate average of all sensors' data that are stored based on selected time window. To be used locally only in class.
	 */
	public double getAvg() {
		double sum = 0;
		int count = DEFAULT * DEFAULT_TIME_INTERVAL;
		for (int i = 0; i < DEFAULT * DEFAULT_TIME_INTERVAL; i++) {
			if (i < DEFAULT * DEFAULT_TIME_INTERVAL + 1) {
				sum += data[i];
				count = i + 1;
			} else
				sum = sum + data[i] - data[i - DEFAULT * DEFAULT_TIME_INTERVAL];
		}
		// Mean over the whole window; count ends at DEFAULT * DEFAULT_TIME_INTERVAL.
		return sum / count;
	}

	/**
	 * Initialize all the callbacks from android sensor. Begins to listen to the accelerometer
	 */
	public void setAndroidAcc() {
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
