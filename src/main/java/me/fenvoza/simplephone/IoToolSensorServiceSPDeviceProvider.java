package me.fenvoza.simplephone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;

import io.mellevex.iotool.library.base.SensorServiceHelper;

import java.util.List;

/**
 * This is a content provider for IoTool phones to define the sensors, profiles, readings and their properties available on the phone.
 *
 */
public class IoToolSensorServiceSPDeviceProvider extends ContentProvider {

	// Properties of this device
	static final String[] propertyColumns = {
			"_id",
			"id",
			"name",
			"developer",
			"bluetoothmode"
	};
	/**
	 * The device has exactly one row, with values in the order of propertyColumns.
	 */
	static final Object[] spDeviceRow = {
		1,
		"SPDevice",
		"SP Device internal",
		"Sample Developer",
		"None"
	};

	// Sensor profiles on this device. Readings are a string array containing the ids of the readings.
	static final String[] profileColumns = {
		"_id",
		"name",
		"readings"
	};
	/**
	 * Each reading id in a profile must equal an id value in sensorRows. The readings array goes
	 * through SensorServiceHelper.joinStrings before it is put into the cursor.
	 */
	static final Object[][] profileRows = {
			{
					1,
					"SP Device internal",
				new String[]{
						"AccelerometerX@SPDevice",
						"AccelerometerY@SPDevice",
						"AccelerometerZ@SPDevice"
				}
			},
			{
					2,
					"SP Device internal advanced",
					new String[]{
							"AccelerometerX@SPDevice",
							"AccelerometerY@SPDevice",
							"AccelerometerZ@SPDevice",
                            "OrientationAzimuth@SPDevice",
                            "OrientationPitch@SPDevice",
                            "OrientationRoll@SPDevice",
							"Light@SPDevice",
							"Proximity@SPDevice"
					}
            }
	};

	// Different sensor readings available on this device and their parameters.
	static final String[] readingColumns = {
			"_id",
			"id",			// Unique id of the reading.
			"name",			// Readable reading name.
			"shortname",	// Short name of the reading.
			"unit",			// Unit of measurement.
			"interval",		// Optional hint on sampling interval.
			"decimals",		// Optional hint on the number of decimals.
			"thresholds",	// Optional pairs of thresholds (from, to), in ascending order, defining the threshold colors.
			"colors",		// Optional colors, one for each threshold range (see above).
			"charttype"		// Optional type of the chart.
	};
	/**
	 * Row order matters: query() turns rows on by their position in this array, so position i
	 * holds the row with _id i+1 (position 24 is _id 25, Gyroscope X). Inserting, removing or
	 * reordering rows shifts every hard-coded index in query(). Each row has ten values in the
	 * order of readingColumns.
	 */
	static final Object[][] sensorRows = {
		// Turn the three dimensional sensor readings into separate readings
		{1, "AccelerometerX@SPDevice", "Accelerometer X", "AccelX", "m/s^2", 50, 1, null, null, null},
		{2, "AccelerometerY@SPDevice", "Accelerometer Y", "AccelY", "m/s^2", 50, 1, null, null, null},
		{3, "AccelerometerZ@SPDevice", "Accelerometer Z", "AccelZ", "m/s^2", 50, 1, null, null, null},
		{4, "AccelerometerAbsolute@SPDevice", "Accelerometer Absolute Value", "AccelAbs", "m/s^2", 50, 1, null, null, null},
		{5, "MagneticFieldX@SPDevice", "Magnetic Field X", "MagFldX", "uT", 200, null, null, null, null},
		{6, "MagneticFieldY@SPDevice", "Magnetic Field Y", "MagFldY", "uT", 200, null, null, null, null},
		{7, "MagneticFieldZ@SPDevice", "Magnetic Field Z", "MagFldZ", "uT", 200, null, null, null, null},
		{8, "OrientationAzimuth@SPDevice", "Orientation Azimuth", "OrientAz", "\u00B0", 200, null, null, null, null},
		{9, "OrientationPitch@SPDevice", "Orientation Pitch", "OrientPi", "\u00B0", 200, null, null, null, null},
		{10, "OrientationRoll@SPDevice", "Orientation Roll", "OrientRo", "\u00B0", 200, null, null, null, null},
		{11, "Light@SPDevice", "Light", "Light", "lux", null, null, null, null, null},
		{12, "Proximity@SPDevice", "Proximity", "Proxim", "cm", null, null, null, null, null},
		{13, "TemperatureAmbient@SPDevice", "Ambient Temperature \u00B0C", "Amb.Temp", "\u00B0C", null, null, null, null, null},
		{14, "TemperatureDevice@SPDevice", "Device Temperature \u00B0C", "Dev.Temp", "\u00B0C", null, null, null, null, null},
		{15, "Pressure@SPDevice", "Pressure", "Pressure", "mbar", null, null, null, null, null},
		{16, "Humidity@SPDevice", "Relative Humidity", "R.Humid", "%", null, null, null, null, null},

		// Temperatures in fahrenheit
		{17, "TemperatureAmbientImperial@SPDevice", "Ambient Temperature \u00B0F", "Amb.Temp", "\u00B0F", null, null, null, null, null},
		{18, "TemperatureDeviceImperial@SPDevice", "Device Temperature \u00B0F", "Dev.Temp", "\u00B0F", null, null, null, null, null},

		{19, "SignalStrengthGSM@SPDevice", "Signal Strength GSM", "GSM Sig.", "dBm", null, null, null, null, null},
		{20, "SignalStrengthWIFI@SPDevice", "Signal Strength WIFI", "WIFI Sig", "dBm", null, null, null, null, null},
		{21, "SignalStrengthBluetooth@SPDevice", "Signal Strength Bluetooth", "BT Sig.", "dBm", null, null, null, null, null},
		{22, "GravityX@SPDevice", "Gravity X", "Grav.X", "m/s^2", 20, 1, null, null, null},
		{23, "GravityY@SPDevice", "Gravity Y", "Grav.Y", "m/s^2", 20, 1, null, null, null},
		{24, "GravityZ@SPDevice", "Gravity Z", "Grav.Z", "m/s^2", 20, 1, null, null, null},
		{25, "GyroscopeX@SPDevice", "Gyroscope X", "Gyr.X", "rad/s", 20, 1, null, null, null},
		{26, "GyroscopeY@SPDevice", "Gyroscope Y", "Gyr.Y", "rad/s", 20, 1, null, null, null},
		{27, "GyroscopeZ@SPDevice", "Gyroscope Z", "Gyr.Z", "rad/s", 20, 1, null, null, null},
		{28, "LinearAccelerationX@SPDevice", "Linear Acceleration X", "LAccX", "m/s^2", 20, 1, null, null, null},
		{29, "LinearAccelerationY@SPDevice", "Linear Acceleration Y", "LAccY", "m/s^2", 20, 1, null, null, null},
		{30, "LinearAccelerationZ@SPDevice", "Linear Acceleration Z", "LAccZ", "m/s^2", 20, 1, null, null, null},
		{31, "RotationVectorX@SPDevice", "Rotation Vector X", "RotVX", null, 20, 1, null, null, null},
		{32, "RotationVectorY@SPDevice", "Rotation Vector Y", "RotVY", null, 20, 1, null, null, null},
		{33, "RotationVectorZ@SPDevice", "Rotation Vector Z", "RotVZ", null, 20, 1, null, null, null},
		{34, "StepDetector@SPDevice", "Step Detector", "Step det.", null, null, null, null, null, "Point"},
		{35, "StepCount@SPDevice", "Step Count since the last reboot while activated", "Step count", null, null, null, null, null, null},	// Step count is a counter since the last reboot.

		// Battery level with predefined thresholds
		{36, "BatteryLevel@SPDevice", "Battery Level", "Bat.Lev", "%", null, null, new double[][]{
                {Double.NEGATIVE_INFINITY, 10},
                {10, 30},
                {30, Double.POSITIVE_INFINITY}
        }, new int[][]{
                {0xFFFF0000, 0x3FFF0000},
                {0xFFFFFF00, 0x3FFFFF00},
                {0xFF00FF00, 0x3F00FF00}
        }, null},

        // Battery temperature
        {37, "BatteryTemperature@SPDevice", "Battery Temperature", "Bat.Temp", "\u00B0C", null, 1, null, null, null},

        // Battery voltage
        {38, "BatteryVoltage@SPDevice", "Battery Voltage", "Bat.Volt", "V", null, 2, null, null, null}

	};

	// URI matcher for the paths served by this provider
	static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Codes 1 to 3 must match the cases in query() and getType(). Any other path gives
		// NO_MATCH, which both methods reject with IllegalArgumentException.
		uriMatcher.addURI(
				"me.fenvoza.simplephone.IoToolSensorServiceSPDeviceProvider",
				"properties", 1);
		uriMatcher.addURI(
				"me.fenvoza.simplephone.IoToolSensorServiceSPDeviceProvider",
				"profiles", 2);
		uriMatcher.addURI(
				"me.fenvoza.simplephone.IoToolSensorServiceSPDeviceProvider",
				"readings", 3);
	}


	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Insert always throws. delete() and update() always report zero affected rows, so the
		// tables can't be changed through this provider.
		throw new SQLException("Failed to add a record into " + uri);
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// projection, selection, selectionArgs and sortOrder are not applied. Every query returns
		// all columns of the matched table in declaration order.
		MatrixCursor myCursor;
		switch (uriMatcher.match(uri)) {
			case 1:		// properties
				myCursor = new MatrixCursor(propertyColumns);

				// Simply return this as there is only one property of the device
				myCursor.addRow(spDeviceRow);
				break;
			case 2:		// profiles
				myCursor = new MatrixCursor(profileColumns);

				// Generate response on all profiles
				for(int i=0; i<profileRows.length; i++) {
					// Only the readings column is converted. _id and name are copied as they are.
					myCursor.addRow(new Object[]{
							profileRows[i][0],
							profileRows[i][1],
							SensorServiceHelper.joinStrings((String[]) profileRows[i][2])
					});
				}
				break;
			case 3:		// readings
				myCursor = new MatrixCursor(readingColumns);

				// Check available sensors and turn on the booleans in tmpRow to set which one is present
				boolean tmpRow[] = new boolean[sensorRows.length];
				for(int i = 0; i < tmpRow.length; i++)
					tmpRow[i] = false;	// Initialize all booleans with false

				// A fresh MatrixCursor is built per query, so sensor availability is checked on
				// every call rather than cached.
				SensorManager sensorM = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
				// Devices may report several sensors of one type, which only sets the same flags
				// again. Types without a case below add no readings.
				List<Sensor> list = sensorM.getSensorList(Sensor.TYPE_ALL);
				for (int i = 0; i < list.size(); i++) {
				    int sensorType = list.get(i).getType();
				    switch (sensorType) {
				    	// One accelerometer also enables the absolute-value reading at position 3.
				    	case Sensor.TYPE_ACCELEROMETER:
				    		tmpRow[0] = true;	// X
				    		tmpRow[1] = true;	// Y
				    		tmpRow[2] = true;	// Z
				    		tmpRow[3] = true;	// Absolute
				    		break;
				    	case Sensor.TYPE_MAGNETIC_FIELD:
				    		tmpRow[4] = true;	// X
				    		tmpRow[5] = true;	// Y
				    		tmpRow[6] = true;	// Z
				    		break;
				    	case Sensor.TYPE_ORIENTATION:
				    		tmpRow[7] = true;	// Azimuth
				    		tmpRow[8] = true;	// Pitch
				    		tmpRow[9] = true;	// Roll
				    		break;
				    	case Sensor.TYPE_GYROSCOPE:
				    		// Indices here are zero-based positions in sensorRows, one less than
				    		// _id: positions 24 to 26 are _id 25 to 27, the gyroscope readings.
				    		tmpRow[24] = true;	// X
				    		tmpRow[25] = true;	// Y
				    		tmpRow[26] = true;	// Z
				    		break;
				    	case Sensor.TYPE_LIGHT:
				    		tmpRow[10] = true;
				    		break;
				    	case Sensor.TYPE_PRESSURE:
				    		tmpRow[14] = true;
				    		break;
				    	// This sensor type maps to the device temperature rows (_id 14 and 18).
				    	// Ambient temperature below maps to _id 13 and 17.
				    	case Sensor.TYPE_TEMPERATURE:
				    		tmpRow[13] = true; // Celsius
				    		tmpRow[17] = true; // Fahrenheit
				    		break;
				    	case Sensor.TYPE_PROXIMITY:
				    		tmpRow[11] = true; // Centimeters
				    		break;
				    	case Sensor.TYPE_GRAVITY:
				    		tmpRow[21] = true;	// X
				    		tmpRow[22] = true;	// Y
				    		tmpRow[23] = true;	// Z
				    		break;
				    	case Sensor.TYPE_LINEAR_ACCELERATION:
				    		tmpRow[27] = true;	// X
				    		tmpRow[28] = true;	// Y
				    		tmpRow[29] = true;	// Z
				    		break;
				    	case Sensor.TYPE_ROTATION_VECTOR:
				    		tmpRow[30] = true;	// X
				    		tmpRow[31] = true;	// Y
				    		tmpRow[32] = true;	// Z
				    		break;
				    	case Sensor.TYPE_RELATIVE_HUMIDITY:
				    		tmpRow[15] = true;
				    		break;
				    	case Sensor.TYPE_AMBIENT_TEMPERATURE:
				    		tmpRow[12] = true; // Celsius
				    		tmpRow[16] = true; // Fahrenheit
				    		break;
				    	case Sensor.TYPE_STEP_DETECTOR:
				    		tmpRow[33] = true;
				    		break;
				    	case Sensor.TYPE_STEP_COUNTER:
				    		tmpRow[34] = true;
				    		break;
				    }
				}
				// Test if cellular module is present
				PackageManager manager = getContext().getPackageManager();
				// Telephony, wifi and Bluetooth turn on the signal strength rows, _id 19, 20 and
				// 21, from system features rather than from the sensor list.
				if(manager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
					tmpRow[18] = true;

				// Test if wifi is present
				if(manager.hasSystemFeature(PackageManager.FEATURE_WIFI))
					tmpRow[19] = true;
			
				// Test if Bluetooth is present
				if(manager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH))
					tmpRow[20] = true;

                // Battery level, temperature and voltage are always available
                tmpRow[35] = true;
                // Positions 35 to 37 are the battery rows, _id 36 to 38, added without any
                // hardware check.
                tmpRow[36] = true;
                tmpRow[37] = true;

				// Generate response on all available rows
				for(int i=0; i<sensorRows.length; i++) {
					// A reading is listed only if a sensor, system feature or the always-on
					// battery rule set its flag, and rows keep their sensorRows order.
					if(tmpRow[i]) {
						myCursor.addRow(new Object[]{
								sensorRows[i][0],
								sensorRows[i][1],
								sensorRows[i][2],
								sensorRows[i][3],
								sensorRows[i][4],
								sensorRows[i][5],
								sensorRows[i][6],
								SensorServiceHelper.joinDoublePairs((double[][]) sensorRows[i][7]),
								SensorServiceHelper.joinIntPairs((int[][]) sensorRows[i][8]),
								sensorRows[i][9]
						});
					}
				}
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return myCursor;
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri) {
		// All three paths are reported as directory types, since each returns a set of rows.
		switch (uriMatcher.match(uri)) {
			case 1:
				return "vnd.android.cursor.dir/vnd.iotool.properties";
			case 2:
				return "vnd.android.cursor.dir/vnd.iotool.profiles";
			case 3:
				return "vnd.android.cursor.dir/vnd.iotool.readings";
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		// Nothing to set up: all tables are static constants, and sensors and features are checked
		// on each readings query.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
