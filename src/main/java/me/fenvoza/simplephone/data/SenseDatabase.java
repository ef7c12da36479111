/*
 * Two static readers that each open one sqlite file read-only and query the "val" column ordered
 * by "time" descending. Each returns the first row, or 0 when the file, the table or any rows are
 * missing.
 */
package me.fenvoza.simplephone.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

/**
 * Reads sqlite files under the BrineTra folder on external storage. Each file has a table
 * "data" with columns "val" and "time".
 */
public class SenseDatabase {
    // Reads the newest "val" of the given sensor database on external storage, 0 if none
    public static double readLatestValue(String senseSensor) {
        SQLiteDatabase db = null;
        Cursor res = null;
        double latestRes = 0;
        try {

            // A missing file throws, and the method returns 0.
            db = SQLiteDatabase
                    .openDatabase(
                            Environment.getExternalStorageDirectory()
                                    .toString() + "/BrineTra/" + senseSensor + ".sqlite",
                            null, SQLiteDatabase.OPEN_READONLY);
            // Ordering by time DESC puts the newest row first, so only the first row is read.
            res = db.query("data", new String[]{"val"}, null, null, null, null, "time DESC");

            if ((res != null)&& (!res.isAfterLast())) {
                res.moveToFirst();
                latestRes = res.getDouble(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each close is guarded on its own: res or db is still null when opening or querying
            // threw, and a failed close must not skip the other one.
            try {
                res.close();
            } catch (Exception e) {
            }
            try {
                db.close();
            } catch (Exception e) {
            }
        }
        return latestRes;
    }

    /**
     * Returns the newest value from the fixed database file named below as an int, or 0 when none
     * is found.
     */
    public static int readLastHeartRate() {
        SQLiteDatabase db = null;
        Cursor res = null;
        int lastHRInteger = 0;
        try {

            db = SQLiteDatabase
                    .openDatabase(Environment.getExternalStorageDirectory().toString()
                            + "/BrineTra/LEHHRMHR.sqlite", null, SQLiteDatabase.OPEN_READONLY);
            res = db.query("data", new String[]{"val"}, null, null,
                    null, null, "time DESC");

            if ((res != null) && (!res.isAfterLast())) {
                res.moveToFirst();
                double temp = res.getDouble(0);
                Log.w("BrineTra-SenseViewDBFun", "Last HR:" + temp);
                // The cast truncates toward zero, so 72.9 gives 72.
                lastHRInteger = (int) temp;
                res.close();
                db.close();

            } else {
                res.close();
                db.close();
                Log.w("BrineTra-SenseViewDBFun",
                      "No steps today - cursor after last or null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Any exception from closing a null or already-closed object is swallowed here.
            try {
                res.close();
            } catch (Exception e) {}
            try {
                db.close();
            } catch (Exception e) {}
        }
        return lastHRInteger;

    }


}
