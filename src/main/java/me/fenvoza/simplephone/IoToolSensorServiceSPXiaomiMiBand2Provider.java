/*
 * Read-only content provider that describes the SPXiaomiMiBand2 sensor service through three fixed
 * tables held in static arrays. query maps the properties, profiles and readings paths under this
 * provider's authority to codes 1 to 3 and builds a MatrixCursor from the matching arrays,
 * flattening array-valued cells into strings with SensorServiceHelper join methods. getType
 * reports a directory MIME type for the same three paths and throws for anything else. insert
 * always throws SQLException, while delete and update change nothing and return 0.
 */
package me.fenvoza.simplephone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.net.Uri;

import io.mellevex.iotool.library.base.SensorServiceHelper;

public class IoToolSensorServiceSPXiaomiMiBand2Provider extends ContentProvider
{
   /**
    * Column order must match propertyRow cell for cell; MatrixCursor.addRow throws if the counts
    * differ.
    */
   static final String[] propertyColumns = {"_id", "id", "name", "developer", "bluetoothmode"};
   static final Object[] propertyRow = {1, "SPXiaomiMiBand2", "Xiaomi Mi Band 2 & 3", "Example Vendor", "BLE"};

   static final String[] profileColumns = {"_id", "name", "readings"};
   /**
    * The third cell of each row is a String array of reading ids in the same form as the id column
    * of readingRows; query joins it into one string.
    */
   static final Object[][] profileRows = {
      {1, "Xiaomi Mi Band 2 Sensor", new String[] {"HeartRate@SPXiaomiMiBand2", "Button@SPXiaomiMiBand2"}}
   };

   static final String[] readingColumns = {"_id", "id", "name", "shortname", "unit", "interval", "decimals", "charttype", "thresholds", "colors"};
   /**
    * Interval 3000 and the null decimals and charttype cells pass through unchanged. The
    * thresholds are five ranges split at 60, 70, 85 and 140, from negative to positive infinity,
    * each paired by index with one of the five colour pairs in the last cell.
    */
   static final Object[][] readingRows = {
      {
         1, "HeartRate@SPXiaomiMiBand2", "Heart Rate", "HeartR", "bpm", 3000, null, null, new double[][] {{Double.NEGATIVE_INFINITY, 60}, {60, 70}, {70, 85}, {85, 140}, {140, Double.POSITIVE_INFINITY}},
         new int[][] {{0xFFFF0000, 0x3FFF0000}, {0xFFFFFF00, 0x3FFFFF00}, {0xFF00FF00, 0x3F00FF00}, {0xFFFFFF00, 0x3FFFFF00}, {0xFFFF0000, 0x3FFF0000}}
      }
   };

   static final UriMatcher uriMatcher;
   static {
      // NO_MATCH makes match return -1 for any other URI, which sends query and getType to their
      // throwing default branch.
      uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
      uriMatcher.addURI("me.fenvoza.simplephone.IoToolSensorServiceSPXiaomiMiBand2Provider", "properties", 1);
      uriMatcher.addURI("me.fenvoza.simplephone.IoToolSensorServiceSPXiaomiMiBand2Provider", "profiles", 2);
      uriMatcher.addURI("me.fenvoza.simplephone.IoToolSensorServiceSPXiaomiMiBand2Provider", "readings", 3);
   }

   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs)
   {
      return 0;
   }

   @Override
   public String getType(Uri uri)
   {
      switch(uriMatcher.match(uri))
      {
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
   public Uri insert(Uri uri, ContentValues values)
   {
      // Always throws, so no record can be added.
      throw new SQLException("Failed to add a record into " + uri);
   }

   @Override
   public boolean onCreate()
   {
      return true;
   }

   /**
    * projection, selection, selectionArgs and sortOrder are ignored; each query returns every
    * column and row of the matched table.
    */
   @Override
   public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
   {
      MatrixCursor cursor;
      switch(uriMatcher.match(uri))
      {
         case 1:
            cursor = new MatrixCursor(propertyColumns);
            cursor.addRow(propertyRow);
            break;
         case 2:
            cursor = new MatrixCursor(profileColumns);
            // Cells 0 and 1 pass through, and cell 2 is joined, so the readings column holds a
            // single string.
            for(int i = 0; i < profileRows.length; ++i)
               cursor.addRow(new Object[] {profileRows[i][0], profileRows[i][1], SensorServiceHelper.joinStrings((String[])profileRows[i][2])});
            break;
         case 3:
            cursor = new MatrixCursor(readingColumns);
            // The first eight cells pass through as they are; only thresholds and colors are
            // turned into strings.
            for(int i = 0; i < readingRows.length; ++i)
               cursor.addRow(new Object[] {readingRows[i][0], readingRows[i][1], readingRows[i][2], readingRows[i][3], readingRows[i][4], readingRows[i][5], readingRows[i][6], readingRows[i][7], SensorServiceHelper.joinDoublePairs((double[][])readingRows[i][8]), SensorServiceHelper.joinIntPairs((int[][])readingRows[i][9])});
            break;
         default:
            throw new IllegalArgumentException("Unknown URI " + uri);
      }

      return cursor;
   }

   @Override
   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
   {
      return 0;
   }
}
