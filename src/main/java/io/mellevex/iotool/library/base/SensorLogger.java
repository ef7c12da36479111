package io.mellevex.iotool.library.base;

/**
 * A SensorRecorder for a value kept per period (e.g. "DailySteps@SPActivePERS"): the subclass
 * stores it in recordReading, which the services call as addPeriodValue.
 */
public abstract class SensorLogger extends SensorRecorder {

    /**
     * overwrite is set when the period already has a row.
     */
    public abstract void recordReading(long timestamp, double reading, boolean overwrite);

    public void addPeriodValue(long timestamp, long value, boolean exists) {
        recordReading(timestamp, value, exists);
    }
}
