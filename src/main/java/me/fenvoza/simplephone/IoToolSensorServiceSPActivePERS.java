/*
 * Runs a foreground service that keeps scanning for Bluetooth LE advertisements from one
 * configured device address and records the decoded battery, panic, fall, clear-alarm and step
 * values through per-value recorders. onStartCommand sets everything up once. After that, a
 * delayed task stops and restarts the scan every scanPeriodMillis while the state stays 1.
 * onLeScan splits each advertisement record into fields for parseAdvertisement, which filters,
 * throttles and decodes packets and broadcasts on panic or fall. Period step counts are the
 * device's running total minus the newest value stored in the matching SQLite file. Broadcast
 * commands stop the service or re-apply which recorders are enabled.
 */
package me.fenvoza.simplephone;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import io.mellevex.iotool.library.base.SensorRecorder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The service itself is the LeScanCallback passed to both startLeScan and stopLeScan, so a stop
 * always cancels the scan this service started.
 */
public class IoToolSensorServiceSPActivePERS extends Service implements BluetoothAdapter.LeScanCallback
{
	// Minimum time between two fall broadcasts
	private static int fallIntervalMillis = 10000;
	// Minimum time between two panic broadcasts
	private static int panicIntervalMillis = 10000;

	// Running state of the service
	private int state = -1;
	/**
	 * Packets are parsed only when their sender address equals this exactly (compareTo == 0). It
	 * is set in onStartCommand from preferences or the start intent, and shutdown clears it so no
	 * later packet matches.
	 */
	private String mac = "";

	/**
	 * Both flags come from the start intent and are passed unchanged to every recorder's setup
	 * call, including re-applies triggered by a sensors-changed command.
	 */
	private boolean setupBroadcast;
	private boolean setupDatabase;

	// Directory for stored sensor data
	private File dataDir;

	// Sensors
	private SensorRecorder batterySensor;
	private SensorRecorder panicSensor;
	private SensorRecorder fallSensor;
	private SensorRecorder clearAlarmSensor;
	private SensorRecorder totalStepsSensor; // total

	/**
	 * readPeriodSteps and hasPeriodRecord query an SQLite file in dataDir named after each period
	 * recorder's setup name plus .sqlite, to derive the per-period values fed back into these
	 * recorders.
	 */
	private ReadingLogger dailyStepsRecorder; // for daily
	private ReadingLogger weeklyStepsRecorder; // for weekly
	private ReadingLogger monthlyStepsRecorder; // for monthly
	private ReadingLogger yearlyStepsRecorder; // for yearly

	// Bluetooth
	private BluetoothAdapter bluetoothAdapter;

	/**
	 * Created in onStartCommand, so scanTimeoutTask runs on that thread's looper; each startScan
	 * posts the task once, scheduling one restart per scan.
	 */
	private Handler handler;
	private Runnable scanTimeoutTask;
	/**
	 * 3000 ms, or 7000 ms on API levels above M; this is how long each scan runs before it is
	 * stopped and started again.
	 */
	private int scanPeriodMillis;

	// Last packet
	private long lastPacketTime;
	/**
	 * Times of the last panic and fall broadcasts, each throttled on its own. They start at 0, so
	 * the first alarm of each kind passes the interval check.
	 */
	private long lastFallTime;
	private long lastPanicTime;

	private NotificationManager notificationManager;
	private Notification notification;
	private PendingIntent pendingIntent;
	
	private CommandReceiver commandReceiver;
    /**
     * Dispatches on the ServiceCommandType extra. Either stop command shuts the service down
     * unless a KeepBeacons extra is present, and the sensors-changed command re-applies recorder
     * settings from the broadcast's own extras.
     */
    private static class CommandReceiver extends BroadcastReceiver{
    	// Using a WeakReference to service to ensure that the BroadcastReceiver can not prevent garbage collection
        private WeakReference<IoToolSensorServiceSPActivePERS> serviceRef;

        public CommandReceiver(IoToolSensorServiceSPActivePERS service)
        {
            serviceRef = new WeakReference<>(service);
        }
        
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            if (intent == null || !intent.hasExtra("io.mellevex.iotool.ServiceCommandType"))
                return;

            IoToolSensorServiceSPActivePERS service = serviceRef.get();
            if (service == null)
                return;

            if (intent.getStringExtra("io.mellevex.iotool.ServiceCommandType").equals("io.mellevex.iotool.ServiceCommandStopAllServices") ||
                intent.getStringExtra("io.mellevex.iotool.ServiceCommandType").equals("io.mellevex.iotool.ServiceCommandStopServiceSPActivePERS"))
            {
            	// Stop service if needed
        		// Don't stop if beacon services should be kept running
            	if(!intent.hasExtra("KeepBeacons"))
            		service.shutdown();
            }

            if (intent.getStringExtra("io.mellevex.iotool.ServiceCommandType").equals("io.mellevex.iotool.ServiceCommandSensorsChangedSPActivePERS"))
            {
            	// Any recorder flag missing from this broadcast defaults to false and disables
            	// that recorder.
            	service.applySensorSettings(intent);
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Setup runs only on the first start (state -1); later starts of this instance only
		// recheck that Bluetooth is enabled. Any exception during setup shuts the service down and
		// returns START_NOT_STICKY.
		if (state == -1)
		{
			try
			{
				// Check if preferences should be used or preferences from bundle

				boolean usePreferences = intent.getBooleanExtra("io.mellevex.iotool.UseServicePreferencesExtra", true);

				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

				// Stores the AllowAnalytics extra (default true) under a preference key looked up
				// by resource name, so each first start overwrites the stored tracking consent.
				String consentPreference = getString(getResources().getIdentifier("preference_key_allowtracking", "string", getPackageName()));
				SharedPreferences.Editor editor = settings.edit();

				editor.putBoolean(consentPreference, intent.getBooleanExtra("io.mellevex.iotool.AllowAnalytics", true));
				editor.commit();

				notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

				int icon = R.drawable.status_disconnected;
				String tickerText = "IoToolSensorServiceSPActivePERS " + getString(R.string.started);
				String contentTitle = "IoToolSensorServiceSPActivePERS";

				notification = new NotificationCompat.Builder(this)
						.setContentIntent(pendingIntent)
						.setSmallIcon(icon)
						.setWhen(System.currentTimeMillis())
						.setOngoing(true)
						.setContentTitle(contentTitle)
						.setContentText(tickerText)
						.build();

				Intent notificationIntent = new Intent();
				pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
				// The foreground notification id is the one setState reuses, so each state change
				// replaces this notification instead of adding another.
				startForeground(R.string.foreground_service_id_bcnapr, notification);

				scanPeriodMillis = 3000;

				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
				{
					scanPeriodMillis = 7000;
				}

				// Timestamps are reset to 0 so the first packet, panic and fall all pass their
				// filters.
				handler = new Handler();
				lastPacketTime = 0;
				lastFallTime = 0;
				lastPanicTime = 0;

				initBluetooth();
				// Without an adapter initBluetooth has shut the service down
				if (bluetoothAdapter == null)
					return Service.START_NOT_STICKY;

				// State 0 before scanning; the first startScan switches it to 1.
				setState(0);

				commandReceiver = new CommandReceiver(this);
				// Commands come from the app itself: before API 33 the app's signature permission keeps others out
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
					registerReceiver(commandReceiver, new IntentFilter("io.mellevex.iotool.ServiceCommand"), Context.RECEIVER_NOT_EXPORTED);
				else
					registerReceiver(commandReceiver, new IntentFilter("io.mellevex.iotool.ServiceCommand"), "me.fenvoza.simplephone.permission.SERVICE_COMMAND", null);

				// Use preference file or bundle data for sensor settings
				if(usePreferences)
					mac = settings.getString(getString(R.string.preference_key_mac_bcnapr), getString(R.string.preference_default_mac));
				else
					mac = intent.getStringExtra("io.mellevex.iotool.MACAddressExtraAPR");

				setupBroadcast = intent.getBooleanExtra("io.mellevex.iotool.ServiceSetupBroadcast", false);
				setupDatabase = intent.getBooleanExtra("io.mellevex.iotool.ServiceSetupDB", false);

				// The data directory is the external storage root plus the FileDirExtra path;
				// mkdir creates only the last path segment.
				dataDir = new File(Environment.getExternalStorageDirectory().toString() + "/" + intent.getStringExtra("io.mellevex.iotool.FileDirExtra"));
				if (!dataDir.exists())
					dataDir.mkdir();//creates the directory
				// Below API 23 (M) storage permission is granted at install, so it is treated as
				// available.
				boolean mExternalStorageAvailable = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

				if (!mExternalStorageAvailable)
				{
					// Let the preferences screen ask for the missing permission
					Intent preferencesIntent = new Intent();
					preferencesIntent.setClass(this, IoToolSensorServiceSPActivePERSPreferences.class);
					preferencesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(preferencesIntent);
					// Stop, so that a start after the permission is granted sets the service up
					shutdown();
					return Service.START_NOT_STICKY;
				}
				else
				{
					// Recorders must exist before applySensorSettings configures them, and
					// scanTimeoutTask must exist before startScan posts it.
					createSensors();
					applySensorSettings(intent);
					// Start scanning for devices
					scanTimeoutTask = new Runnable()
					{
						@Override
						public void run()
						{
							// Only restarts while still scanning. stopScan sets 0 and shutdown
							// sets 9, so a task firing after either does nothing.
							if (state == 1)
							{
								stopScan();
								startScan();
							}
						}
					};

					// First scan; from here on scanTimeoutTask keeps restarting it.
					startScan();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				shutdown();
				return Service.START_NOT_STICKY;
			}
		}

		// Runs on every start, including the first one after setup. With Bluetooth switched off
		// the user is told and the service stops.
		if (bluetoothAdapter.isEnabled() == false)
		{
			Toast.makeText(this, getResources().getString(R.string.toasts_bt_unavailable_enable_in_settings), Toast.LENGTH_LONG).show();
			shutdown();
			return Service.START_NOT_STICKY;
		}

		// A killed service is restarted with its start intent
		return Service.START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (commandReceiver != null)
			unregisterReceiver(commandReceiver);
		// A stopService skips shutdown: stop the scan and its restarts here
		if (bluetoothAdapter != null)
			bluetoothAdapter.stopLeScan(this);
		handler.removeCallbacks(scanTimeoutTask);

		// Prevent leaks
		batterySensor = null;
		panicSensor = null;
		fallSensor = null;
		clearAlarmSensor = null;
		totalStepsSensor = null;

		dailyStepsRecorder = null;
		weeklyStepsRecorder = null;
		monthlyStepsRecorder = null;
		yearlyStepsRecorder = null;
	}

	private void shutdown()
	{
		// State 9 is set first, then stopScan moves it to 0; either value keeps scanTimeoutTask
		// from starting a new scan.
		setState(9);

		// Stop scanning
		stopScan();
		// handler is null when shutdown runs before onStartCommand creates it; the resulting
		// exception is caught and logged.
		try
		{
			handler.removeCallbacks(scanTimeoutTask);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		scanTimeoutTask = null;

		// createSensors creates all recorders together, so a non-null batterySensor means every
		// other recorder exists too; before setup, closing is skipped.
		if (batterySensor != null)
		{
			if (batterySensor.isActive())
				batterySensor.close();

			if (panicSensor.isActive())
				panicSensor.close();

			if (fallSensor.isActive())
				fallSensor.close();

			if (clearAlarmSensor.isActive())
				clearAlarmSensor.close();

			if (totalStepsSensor.isActive())
				totalStepsSensor.close();

			if (dailyStepsRecorder.isActive())
				dailyStepsRecorder.close();

			if (weeklyStepsRecorder.isActive())
				weeklyStepsRecorder.close();

			if (monthlyStepsRecorder.isActive())
				monthlyStepsRecorder.close();

			if (yearlyStepsRecorder.isActive())
				yearlyStepsRecorder.close();

		}

		mac = "";

		// Removes the notification and ends the service; onDestroy then unregisters the receiver
		// and cancels any pending restart.
		stopForeground(true);
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	private void startScan()
	{
		// Start scanning
		bluetoothAdapter.startLeScan(this);
		// State 1 is what lets scanTimeoutTask restart the scan when it fires.
		setState(1);

		// Scanning has been started. Now, create a task to restart it after
		// scanPeriodMillis milliseconds.
		handler.postDelayed(scanTimeoutTask, scanPeriodMillis);
	}

	private void stopScan()
	{
		setState(0);
		// The adapter is null when initBluetooth failed; setState above still updates the
		// notification.
		if (bluetoothAdapter != null)
			bluetoothAdapter.stopLeScan(this);
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
	{
		// Parse each field in advertisement packet
		int i = 0;
		// The record is a series of length-type-data fields, where the length byte counts the type
		// byte plus the data. Example: bytes 1B FF followed by 26 data bytes give fieldLen 27, the
		// type at index 1, and data copied from index 2 up to 28 exclusive. Then i advances to 28,
		// the next length byte.
		while(i < scanRecord.length)
		{
			int fieldLen = scanRecord[i] & 0xff;
			i++;

			// A zero length marks the end of the advertisement record
			if(fieldLen == 0 || i >= scanRecord.length)
				break;
			else
			{
				int type = scanRecord[i] & 0xff;
				i++;

				// Stop at an empty field type
				if(type == 0)
				{
					break;
				}
				else
				{
					int startIndex = i;
					int endIndex = fieldLen + i - 1;

					// Stop at a field that runs past the end of the record
					if(endIndex > scanRecord.length)
						break;

					// Copy field data from scanRecord
					byte[] data = Arrays.copyOfRange(scanRecord, startIndex, endIndex);

					// len is the field length including the type byte, so data.length is len - 1.
					parseAdvertisement(data, type, fieldLen, device.getAddress(), rssi);
					i += fieldLen - 1;
				}
			}
		}
	}

	/**
	 * Keeps only manufacturer-specific fields (type 0xff) of at least 7 bytes whose bytes 3 to 6
	 * match a fixed signature. Next it drops packets inside a 2-second window, then packets not
	 * from mac. Accepting one at time T sets lastPacketTime to T + 2000, so the next packet must
	 * arrive after T + 2000. Byte 2 holds flag bits, and bytes 8 to 11 a total step count that is
	 * read only when data has at least 12 bytes.
	 */
	private void parseAdvertisement(byte[] data, int type, int len, String bluetoothAddress, int rssi)
	{
		long timestamp = System.currentTimeMillis();

		// Only manufacturer specific data with the expected signature
		if (type == 0xff)
		{
			if (data.length < 7)
				return;
			if ((data[3] & 0xff) != 0xc0 || (data[4] & 0xff) != 0xff || (data[5] & 0xff) != 0xee || (data[6] & 0xff) != 0x55)
				return;
		}
		else
		{
			return;
		}

		// Filter packets
		if (timestamp <= lastPacketTime)
		{
			return;
		}

		// Filter MAC address here
		if (bluetoothAddress.compareTo(mac) != 0)
			return;

        // Save time for next filter
        lastPacketTime = timestamp + 2000;

		// Step counter fields are present only in packets long enough to hold them
		boolean hasSteps = data.length >= 12;
		
		// Obtain fields
		if (batterySensor.isActive())
		{
			// The battery level is a value from 0 to 3.
			int batteryLevel = (data[2] & 0x03); // 2 LSB
			batterySensor.addValue(timestamp, batteryLevel);
		}

		if (panicSensor.isActive())
		{
			// Bit 2 is panic, bit 3 fall and bit 4 clear alarm. Each recorder gets the raw 0 or 1
			// on every accepted packet, while only a 1 can trigger a broadcast.
			int panicAlarm = (data[2] & 0x04) >> 2;
			panicSensor.addValue(timestamp, panicAlarm);
			if (panicAlarm == 1)
			{
				Calendar c = new GregorianCalendar();

				// Broadcasts at most once per panicIntervalMillis. With alarms at 0 s, 5 s and 11
				// s, only the first and last broadcast.
				if (c.getTimeInMillis() - lastPanicTime > panicIntervalMillis)
				{
					lastPanicTime = c.getTimeInMillis();
					sendBroadcast(new Intent("me.fenvoza.simplephone.library.fall.RECEIVED"));
				}
			}
		}

		if (fallSensor.isActive())
		{
			int fallDetect = (data[2] & 0x08) >> 3;
			fallSensor.addValue(timestamp, fallDetect);
			if (fallDetect == 1)
			{
				Calendar c = new GregorianCalendar();

				// Throttled separately from panic, so a panic and a fall in the same packet can
				// each broadcast.
				if (c.getTimeInMillis() - lastFallTime > fallIntervalMillis)
				{
					lastFallTime = c.getTimeInMillis();
					sendBroadcast(new Intent("me.fenvoza.simplephone.library.fall.RECEIVED"));
				}
			}
		}

		if (clearAlarmSensor.isActive())
		{
			int clearAlarm = (data[2] & 0x10) >> 4;
			clearAlarmSensor.addValue(timestamp, clearAlarm);
		}

		if (hasSteps && totalStepsSensor.isActive())
		{
			// Bytes 8 to 11 are combined most significant first; for example 00 00 3A 98 gives
			// 15000.
			long totalSteps = ((data[8] & 0xff) << 24)
					| ((data[9] & 0xff) << 16)
					| ((data[10] & 0xff) << 8)
					| (data[11] & 0xff);
			totalStepsSensor.addValue(timestamp, totalSteps);
		}

		if (hasSteps && dailyStepsRecorder.isActive())
		{
			// Each period recorder receives the steps since the newest stored row in its file,
			// plus whether that period's start row already exists.
			long readDaily = readPeriodSteps(Calendar.DAY_OF_MONTH, data);
			boolean hasDaily = hasPeriodRecord(Calendar.DAY_OF_MONTH);
			dailyStepsRecorder.addPeriodValue(timestamp, readDaily, hasDaily);
		}

		if (hasSteps && weeklyStepsRecorder.isActive())
		{
			long readWeekly = readPeriodSteps(Calendar.WEEK_OF_YEAR, data);
			boolean hasWeekly = hasPeriodRecord(Calendar.WEEK_OF_YEAR);
			weeklyStepsRecorder.addPeriodValue(timestamp, readWeekly, hasWeekly);
		}

		if (hasSteps && monthlyStepsRecorder.isActive())
		{
			long readMonthly = readPeriodSteps(Calendar.MONTH, data);
			boolean hasMonthly = hasPeriodRecord(Calendar.MONTH);
			monthlyStepsRecorder.addPeriodValue(timestamp, readMonthly, hasMonthly);
		}

		if (hasSteps && yearlyStepsRecorder.isActive())
		{
			long readYearly = readPeriodSteps(Calendar.YEAR, data);
			boolean hasYearly = hasPeriodRecord(Calendar.YEAR);
			yearlyStepsRecorder.addPeriodValue(timestamp, readYearly, hasYearly);
		}
	}

	/**
	 * Returns the current total minus the newest vals value stored in the period's file before a
	 * cutoff, or the whole total when no such row exists. The cutoff is 23:59:59 today for days,
	 * and 23:59:59 on Monday of this week, the 1st of this month or the first day of the year for
	 * longer periods. Example: total 15000 with newest daily row 12000 gives 3000. The database is
	 * opened and closed on every call.
	 */
	private long readPeriodSteps(int period, byte[] data)
	{
		int steps = ((data[8] & 0xff) << 24) | ((data[9] & 0xff) << 16) | ((data[10] & 0xff) << 8) | (data[11] & 0xff);
		Calendar now = new GregorianCalendar();
		long dayStart;
		long periodSteps;
		String fileName;

		now.set(Calendar.HOUR_OF_DAY, 23);
		now.set(Calendar.MINUTE, 59);
		now.set(Calendar.SECOND, 59);
		
		switch (period)
		{
        case Calendar.DAY_OF_MONTH:
			fileName = "DailySteps@SPActivePERS.sqlite";
			break;
        case Calendar.WEEK_OF_YEAR:
			now.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			fileName = "WeeklySteps@SPActivePERS.sqlite";
			break;
        case Calendar.MONTH:
			now.set(Calendar.DAY_OF_MONTH, 1);
			fileName = "MonthlySteps@SPActivePERS.sqlite";
			break;
        case Calendar.YEAR:
			now.set(Calendar.DAY_OF_YEAR, 1);
			fileName = "YearlySteps@SPActivePERS.sqlite";
			break;
        default:
			throw new InvalidParameterException();
		}

        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dataDir.toString() + "/" + fileName), null);
		String query = "SELECT * FROM data WHERE timestamp < " + now.getTimeInMillis() + " ORDER BY timestamp DESC";

		Cursor cursor = db.rawQuery(query, null);
		if (cursor == null)
		{
			dayStart = 0;
		}
		else
		{
			if (cursor.getCount() == 0)
			{
				dayStart = 0;
			}
			else
			{
				cursor.moveToFirst();
				// vals is read as a double and truncated to long.
				dayStart = (long) cursor.getDouble(cursor.getColumnIndex("vals"));
			}
			cursor.close();
		}

		periodSteps = steps - dayStart;
        db.close();
		return periodSteps;
	}

	/**
	 * Reports whether the period's file has a row stamped exactly 00:00:01.000 on the period's
	 * first day: today, Monday of this week, the 1st of the month or the first day of the year.
	 * The answer is passed to the recorder's addPeriodValue.
	 */
	private boolean hasPeriodRecord(int period)
	{
		boolean exists = false;
		Calendar now = new GregorianCalendar();
		String fileName;

		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 1);
		now.set(Calendar.MILLISECOND, 0);

		switch (period)
		{
        case Calendar.DAY_OF_MONTH:
			fileName = "DailySteps@SPActivePERS.sqlite";
			break;
        case Calendar.WEEK_OF_YEAR:
			now.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			fileName = "WeeklySteps@SPActivePERS.sqlite";
			break;
        case Calendar.MONTH:
			now.set(Calendar.DAY_OF_MONTH, 1);
			fileName = "MonthlySteps@SPActivePERS.sqlite";
			break;
        case Calendar.YEAR:
			now.set(Calendar.DAY_OF_YEAR, 1);
			fileName = "YearlySteps@SPActivePERS.sqlite";
			break;
        default:
			throw new InvalidParameterException();
		}

        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dataDir.toString() + "/" + fileName), null);
		String query = "SELECT * FROM data WHERE timestamp = " + now.getTimeInMillis();

		Cursor cursor = db.rawQuery(query, null);
		if (cursor == null)
		{
			exists = false;
		}
		else
		{
			if (cursor.getCount() == 0)
				exists = false;
			else
				exists = true;

			cursor.close();
		}
        db.close();
		return exists;
	}

	/**
	 * Stores the state and, for 0, 1 and 9, replaces the foreground notification under the same
	 * id. State 1 uses the connected icon, while 0 and 9 use the disconnected one. Any other value
	 * only changes the field.
	 */
	private void setState(int state)
	{
		this.state = state;
		Resources resource;
		String ticker;
		String title;

		switch (state)
		{
		case 0: // Idle, not scanning

			ticker = "IoToolSensorServiceSPActivePERS " + getResources().getString(R.string.service_is_waiting);
			title = "IoToolSensorServiceSPActivePERS";

			notification = new NotificationCompat.Builder(this)
					.setContentIntent(pendingIntent)
					.setSmallIcon(R.drawable.status_disconnected)
					.setWhen(System.currentTimeMillis())
					.setOngoing(true)
					.setContentTitle(title)
					.setContentText(ticker)
					.build();
			notificationManager.notify(R.string.foreground_service_id_bcnapr, notification);

			break;

		case 1: // Scanning for packets

			ticker = "IoToolSensorServiceSPActivePERS " + getResources().getString(R.string.service_is_listening);
			title = "IoToolSensorServiceSPActivePERS";

			notification = new NotificationCompat.Builder(this)
					.setContentIntent(pendingIntent)
					.setSmallIcon(R.drawable.status_connected)
					.setWhen(System.currentTimeMillis())
					.setOngoing(true)
					.setContentTitle(title)
					.setContentText(ticker)
					.build();
			notificationManager.notify(R.string.foreground_service_id_bcnapr, notification);

			break;

		case 9: // Stop order received

			resource = getResources();
			ticker = resource.getString(R.string.service_got_stop_order);
			title = "IoToolSensorServiceSPActivePERS";

			notification = new NotificationCompat.Builder(this)
					.setContentIntent(pendingIntent)
					.setSmallIcon(R.drawable.status_disconnected)
					.setWhen(System.currentTimeMillis())
					.setOngoing(true)
					.setContentTitle(title)
					.setContentText(ticker)
					.build();
			notificationManager.notify(R.string.foreground_service_id_bcnapr, notification);

			break;
		}
	}

	/**
	 * Recorders start unconfigured; applySensorSettings decides which are set up and enabled.
	 */
	private void createSensors()
	{
		batterySensor = new SensorRecorder();
		panicSensor = new SensorRecorder();
		fallSensor = new SensorRecorder();
		clearAlarmSensor = new SensorRecorder();
		totalStepsSensor = new SensorRecorder();
		dailyStepsRecorder = new ReadingLogger();
		weeklyStepsRecorder = new ReadingLogger();
		monthlyStepsRecorder = new ReadingLogger();
		yearlyStepsRecorder = new ReadingLogger();
	}

	/**
	 * Each recorder is set up and enabled only when its boolean extra is true. A missing extra
	 * disables it, so every call must carry the full set of flags. Setup uses the current dataDir,
	 * setupDatabase and setupBroadcast.
	 */
	private void applySensorSettings(Intent intent)
	{
		if (intent.getBooleanExtra("io.mellevex.iotool.DataBatteryLevel@SPActivePERS", false))
		{
			batterySensor.setup("BatteryLevel@SPActivePERS", dataDir, setupDatabase, "S", 0, setupBroadcast, true, this);
			batterySensor.enable();
		}
		else
		{
			batterySensor.disable();
		}

		if (intent.getBooleanExtra("io.mellevex.iotool.DataPanic@SPActivePERS", false))
		{
			panicSensor.setup("Panic@SPActivePERS", dataDir, setupDatabase, "S", 0, setupBroadcast, true, this);
			panicSensor.enable();
		}
		else
		{
			panicSensor.disable();
		}

		if (intent.getBooleanExtra("io.mellevex.iotool.DataFallDetected@SPActivePERS", false))
		{
			fallSensor.setup("FallDetected@SPActivePERS", dataDir, setupDatabase, "S", 0, setupBroadcast, true, this);
			fallSensor.enable();
		}
		else
		{
			fallSensor.disable();
		}

		if (intent.getBooleanExtra("io.mellevex.iotool.DataClearAlarm@SPActivePERS", false))
		{
			clearAlarmSensor.setup("ClearAlarm@SPActivePERS", dataDir, setupDatabase, "S", 0, setupBroadcast, true, this);
			clearAlarmSensor.enable();
		}
		else
		{
			clearAlarmSensor.disable();
		}

		if (intent.getBooleanExtra("io.mellevex.iotool.DataTotalSteps@SPActivePERS", false))
		{
			totalStepsSensor.setup("TotalSteps@SPActivePERS", dataDir, setupDatabase, "S", 0, setupBroadcast, true, this);
			totalStepsSensor.enable();
		}
		else
		{
			totalStepsSensor.disable();
		}

		if (intent.getBooleanExtra("io.mellevex.iotool.DataDailySteps@SPActivePERS", false))
		{
			dailyStepsRecorder.setup("DailySteps@SPActivePERS", dataDir, setupDatabase, "S", 0, setupBroadcast, true, this);
			dailyStepsRecorder.enable();
		}
		else
		{
			dailyStepsRecorder.disable();
		}

		if (intent.getBooleanExtra("io.mellevex.iotool.DataWeeklySteps@SPActivePERS", false))
		{
			weeklyStepsRecorder.setup("WeeklySteps@SPActivePERS", dataDir, setupDatabase, "S", 0, setupBroadcast, true, this);
			weeklyStepsRecorder.enable();
		}
		else
		{
			weeklyStepsRecorder.disable();
		}

		if (intent.getBooleanExtra("io.mellevex.iotool.DataMonthlySteps@SPActivePERS", false))
		{
			monthlyStepsRecorder.setup("MonthlySteps@SPActivePERS", dataDir, setupDatabase, "S", 0, setupBroadcast, true, this);
			monthlyStepsRecorder.enable();
		}
		else
		{
			monthlyStepsRecorder.disable();
		}

		if (intent.getBooleanExtra("io.mellevex.iotool.DataYearlySteps@SPActivePERS", false))
		{
			yearlyStepsRecorder.setup("YearlySteps@SPActivePERS", dataDir, setupDatabase, "S", 0, setupBroadcast, true, this);
			yearlyStepsRecorder.enable();
		}
		else
		{
			yearlyStepsRecorder.disable();
		}
	}

	/**
	 * With no BluetoothManager or no adapter this calls shutdown and leaves bluetoothAdapter null,
	 * which onStartCommand checks right after.
	 */
	private void initBluetooth()
	{
		// initialize Bluetooth adapter
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null)
		{
			bluetoothAdapter = bluetoothManager.getAdapter();
			if (bluetoothAdapter == null)
			{
				shutdown();
			}
		}
		else
		{
			shutdown();
		}
	}
}
