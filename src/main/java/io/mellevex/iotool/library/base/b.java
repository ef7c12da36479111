package io.mellevex.iotool.library.base;

/**
 * The short names a provider joins its arrays by; the joins are SensorServiceHelper's.
 */
public class b extends SensorServiceHelper {

    public static String a(String[] v) {
        return joinStrings(v);
    }

    public static String a(double[][] v) {
        return joinDoublePairs(v);
    }

    public static String a(int[][] v) {
        return joinIntPairs(v);
    }
}
