/*
 * Serves three fixed, read-only tables built from the static arrays below: one property row
 * describing the device, one profile that groups reading ids, and nine reading definitions. query
 * maps the URI path to a match code through uriMatcher and builds a new MatrixCursor for that
 * table on every call, ignoring projection, selection and sort order. The profile's String[] of
 * reading ids is turned into a single cell value by SensorServiceHelper.joinStrings. insert always
 * throws, while delete and update change nothing and return 0.
 */
package me.fenvoza.simplephone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.net.Uri;
import android.provider.BaseColumns;

import io.mellevex.iotool.library.base.SensorServiceHelper;

//
// Provider that exports the capabilities of the SensorService- needs IoTool.
//
public class IoToolSensorServiceSPActivePERSProvider extends ContentProvider
{
	//
	// Constants for the provider.
	final static String[] propertyColumns = { BaseColumns._ID,
											  "id",
											  "name",
	                                          "developer",
	                                          "bluetoothmode" };

	/**
	 * Values line up by position with propertyColumns, so _ID is 1 and "id" is "SPActivePERS"; the
	 * two arrays must keep the same length and order.
	 */
	final static Object[] propertyRow =    { 1,
											  "SPActivePERS",
											  "SPActivePERS BLE Beacon",
											  "Example Dev",
	                                          "BLE" };

	final static String[] profileColumns = { BaseColumns._ID,
											 "name",
											 "readings" };

	/**
	 * Each profile row holds _ID, name and a String[] of reading ids; the third element must stay
	 * a String[] because query casts it. The profile names five of the nine reading ids.
	 */
	final static Object[][] profileRows =  { {  1, "SPActivePERS",
												new String[] {
														"Panic@SPActivePERS",
														"FallDetected@SPActivePERS",
														"ClearAlarm@SPActivePERS",
														"TotalSteps@SPActivePERS",
														"BatteryLevel@SPActivePERS"
												}
											 }
										   };

	final static String[] readingColumns = { BaseColumns._ID,
											 "id",
											 "name",
											 "shortname",
	                                         "unit",
	                                         "interval",
	                                         "decimals",
	                                         "charttype" };

	/**
	 * Each row must hold exactly eight values in readingColumns order, because query copies
	 * indexes 0 to 7; a shorter row would throw ArrayIndexOutOfBoundsException. A null becomes a
	 * null cell in the cursor.
	 */
	final static Object[][] readingRows =  { 
		{  1, "BatteryLevel@SPActivePERS",    "Battery Level",    "Battery",   null, 60000, null, null  },
		{  2, "Panic@SPActivePERS",           "Panic",            "Panic",     null, 60000, null, "Point"  },
		{  3, "FallDetected@SPActivePERS",    "Fall Detected",    "Fall",      null, 60000, null, "Point"  },
		{  4, "ClearAlarm@SPActivePERS",      "Clear Alarm",      "ClrAlarm",  null, 60000, null, "Point"  },
		{  5, "TotalSteps@SPActivePERS",      "Total Steps",      "TotSteps",  "#",  60000, 0, null      },
		{  6, "DailySteps@SPActivePERS",      "Daily Steps",      "D.Steps",   "#",  60000, 0, "Point"  },
		{  7, "WeeklySteps@SPActivePERS",     "Weekly Steps",     "W.Steps",   "#",  60000, 0, "Point"  },
		{  8, "MonthlySteps@SPActivePERS",    "Monthly Steps",    "M.Steps",   "#",  60000, 0, "Point"  },
		{  9, "YearlySteps@SPActivePERS",     "Yearly Steps",     "Y.Steps",   "#",  60000, 0, "Point"  },
	};

	//
	// The ContentProvider API for this provider.
	static final String AUTHORITY = "me.fenvoza.simplephone.IoToolSensorServiceSPActivePERSProvider";

	static final UriMatcher uriMatcher;
	static{
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, "properties", 1);
		uriMatcher.addURI(AUTHORITY, "profiles", 2);
		uriMatcher.addURI(AUTHORITY, "readings", 3);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs){
		// Disallowed
		return 0;
	}

	@Override
	public String getType(Uri uri){
		// Each known path maps to a directory MIME type; an unknown URI throws
		// IllegalArgumentException instead of returning null.
		switch (uriMatcher.match(uri)){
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

	@Override
	public Uri insert(Uri uri, ContentValues values){
		// Every insert fails with SQLException, whatever the URI or values.
		throw new SQLException("Failed to add a record into " + uri);
	}

	@Override
	public boolean onCreate(){
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){

		MatrixCursor mc;
    	// The same match codes as getType select the table; an unmatched URI throws, so mc is
    	// always assigned before the return.
    	switch (uriMatcher.match(uri)){
    		case 1:
    			mc = new MatrixCursor(propertyColumns);
    			mc.addRow(propertyRow);
    			break;
    		case 2:
    			mc = new MatrixCursor(profileColumns);
    			// The id array is flattened so the row fits a plain cursor cell.
    			for(int s = 0; s < profileRows.length; s++){
    				mc.addRow(new Object[] {
								profileRows[s][0],
								profileRows[s][1],
								SensorServiceHelper.joinStrings((String[]) profileRows[s][2])
							});
    			}
    			break;
    		case 3:
    			mc = new MatrixCursor(readingColumns);
    			for(int s = 0; s < readingRows.length; s++){
    				// Each definition is copied into a new row array before it is added.
    				mc.addRow(new Object[] { readingRows[s][0],
											 readingRows[s][1],
											 readingRows[s][2],
											 readingRows[s][3],
											 readingRows[s][4],
											 readingRows[s][5],
											 readingRows[s][6],
											 readingRows[s][7] });
    			}
    			break;
            default:
            	throw new IllegalArgumentException("Unknown URI " + uri);
		}

    	return mc;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs){
		// Disallowed
		return 0;
	}
}
