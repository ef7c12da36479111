package io.mellevex.iotool.library.base;

/**
 * A SensorRecorder for a value kept per period (e.g. "DailySteps@SPActivePERS"): the subclass
 * stores it in addPeriodValue.
 */
public abstract class SensorLogger extends SensorRecorder {

    /**
     * overwrite is set when the period already has a row.
     */
    public abstract void addPeriodValue(long timestamp, double value, boolean overwrite);
}
