package io.mellevex.iotool.library.base;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Records the values of one sensor reading, e.g. "Panic@SPActivePERS". Each value becomes a row
 * (timestamp, vals, count) of table "data" in <data folder>/<reading id>.sqlite, and/or the
 * broadcast "io.mellevex.iotool.Data<reading id>" (the name callers ask for the reading by) with
 * the value as a one-item double array and the time under "io.mellevex.iotool.Timestamp".
 */
public class SensorRecorder {

    private String readingId;
    private Context context;
    private SQLiteDatabase database;
    private boolean outputEnabled;
    private boolean enabled;
    private boolean ready;

    /**
     * Binds the recorder to a reading, opening (or creating) its database when useDatabase is set.
     * valueType and interval are the reading's type ("S") and interval hint as the services pass
     * them; recording does not depend on them, nor on the last flag, which every caller sets.
     */
    public void setup(String readingId, File dataDir, boolean useDatabase, String valueType, int interval,
                      boolean useBroadcast, boolean flag, Context context) {
        close();
        this.readingId = readingId;
        this.context = context;
        outputEnabled = useBroadcast;
        if (useDatabase) {
            database = SQLiteDatabase.openOrCreateDatabase(new File(dataDir, readingId + ".sqlite"), null);
            database.execSQL("CREATE TABLE IF NOT EXISTS data (timestamp INTEGER, vals TEXT, count INTEGER)");
        }
        ready = true;
    }

    public void enable() {
        enabled = true;
    }

    /**
     * Stops recording and lets the database go; setup binds the recorder again.
     */
    public void disable() {
        close();
    }

    public void close() {
        enabled = false;
        ready = false;
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * True once set up and enabled, until disabled or closed.
     */
    public boolean isActive() {
        return enabled && ready;
    }

    public void addValue(long timestamp, double value) {
        if (isActive()) {
            if (isOutputEnabled())
                outputReading(timestamp, value);
            if (isDatabaseEnabled())
                insertReading(timestamp, value);
        }
    }

    protected boolean isOutputEnabled() {
        return outputEnabled;
    }

    protected boolean isDatabaseEnabled() {
        return database != null;
    }

    protected void outputReading(long timestamp, double value) {
        Intent intent = new Intent("io.mellevex.iotool.Data" + readingId);
        intent.putExtra("io.mellevex.iotool.Data" + readingId, new double[]{value});
        intent.putExtra("io.mellevex.iotool.Timestamp", timestamp);
        context.sendBroadcast(intent);
    }

    protected void executeSql(String sql) {
        database.execSQL(sql);
    }

    protected void insertReading(long timestamp, double value) {
        database.execSQL("INSERT INTO data (timestamp, vals, count) VALUES (?, ?, 1)", new Object[]{timestamp, String.valueOf(value)});
    }
}
