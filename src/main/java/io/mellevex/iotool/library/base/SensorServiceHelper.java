package io.mellevex.iotool.library.base;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SensorServiceHelper {

    public static void setupWindow(Activity activity) {
        Window window = activity.getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
        window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
    }

    /**
     * E.g. "Foo" gives "IoToolSensorServiceFoo".
     */
    public static String getSensorServiceName(String sensorCategoryType) {
        return "IoToolSensorService"+sensorCategoryType;
    }

    /**
     * The first entry whose category matches wins. An empty string is returned when none matches.
     * A null category throws from compareTo.
     */
    public static String findPackageForCategory(Context context, String sensorCategoryType, String[][] sensorServices) {
        String packageName = "";
        for (String[] i : sensorServices) {
            if (i[0].compareTo(sensorCategoryType) == 0) {
                packageName = i[1];
                break;
            }
        }
        return packageName;
    }

    /**
     * Scans services of every installed package. A service whose simple class name starts with
     * "IoToolSensorService" (19 characters) yields the category after that prefix, e.g.
     * "IoToolSensorServiceFoo" gives "Foo". Rows are [category, package], sorted
     * case-insensitively.
     */
    public static String[][] listSensorServices(Context context) {
        String sensorCategoryType;

        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_SERVICES);
        List<String> sensorServices = new ArrayList<>();
        for (PackageInfo pi: packages) {
            ServiceInfo[] services = pi.services;
            if (services != null) {
                for (ServiceInfo i: services) {
                    String className = i.name.substring(i.name.lastIndexOf(".")+1);

                    if (className.startsWith("IoToolSensorService")) {
                        sensorCategoryType = className.substring(19);
                        if (!sensorServices.contains(sensorCategoryType)) {
                            // Category and package are joined so they stay paired while sorting,
                            // and are split apart again below.
                            sensorServices.add(sensorCategoryType+" ##### "+i.packageName);
                        }
                    }
                }
            }
        }
        Collections.sort(sensorServices, String.CASE_INSENSITIVE_ORDER);
        String[][] res = new String[sensorServices.size()][2];
        for (int i=0; i<sensorServices.size(); i++) {
            String[] src = sensorServices.get(i).split(" ##### ");
            res[i][0] = src[0];
            res[i][1] = src[1];
        }
        return res;
    }

    /** Query the content provider of the sensor service which lists known sensor properties.
     *
     * @param context    Application context
     * @param sensorCategoryType  Which service (category) to query
     * @param sensorServices  Known sensor categories with their packages
     * @return       Cursor object
     */
    public static Cursor querySensorProperties(Context context, String sensorCategoryType, String[][] sensorServices) {
        String packageName = findPackageForCategory(context, sensorCategoryType, sensorServices);
        Uri propuri = Uri.parse("content://" + packageName +
                "." + SensorServiceHelper.getSensorServiceName(sensorCategoryType) +
                "Provider/properties");
        ContentResolver content = context.getContentResolver();
        return content.query(propuri, null, null, null, null);
    }

    public static String getSensorName(Context context, String sensorCategoryType) {
        // Uses the caller's own package, not the installed-services table. Returns an empty string
        // when the provider has no rows.
        Uri propuri = Uri.parse("content://" + context.getPackageName() +
                "." + SensorServiceHelper.getSensorServiceName(sensorCategoryType) +
                "Provider/properties");
        ContentResolver content = context.getContentResolver();
        Cursor cursor = content.query(propuri, null, null, null, null);
        String name = "";
        if (cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndex("name"));
        }
        cursor.close();
        return name;
    }

    /** Join the pairs of an array into one string.
     *
     * @param v   Integer vector
     * @return    String representation delimited by the character '#', or null for a null vector
     */
    public static String joinIntPairs(int[][] v) {
        // E.g. {{1,2},{3,4}} gives "1;2#3;4", and an empty array gives "". Only the first two
        // values of each row are used.
        String str = null;
        if (v != null) {
            str = "";
            for (int i = 0; i < v.length; i++) {
                if (str.length() > 0)
                    str += "#";
                str += v[i][0]+";"+v[i][1];
            }
        }
        return str;
    }

    /** Join the pairs of an array into one string.
     *
     * @param v   Double vector
     * @return    String representation delimited by the character '#', or null for a null vector
     */
    public static String joinDoublePairs(double[][] v) {
        // E.g. {{1.5,2}} gives "1.5;2.0" through Java's double-to-string conversion.
        String str = null;
        if (v != null) {
            str = "";
            for (int i = 0; i < v.length; i++) {
                if (str.length() > 0)
                    str += "#";
                str += v[i][0]+";"+v[i][1];
            }
        }
        return str;
    }

    /** Join the items of an array into one string.
     *
     * @param v  String vector
     * @return   String representation delimited by the character '#', or null for a null vector
     */
    public static String joinStrings(String[] v) {
        // A separator is added only once the result is non-empty, so leading empty items leave no
        // "#": {"", "b"} gives "b".
        String str = "";
        if (v != null) {
            for (int i = 0; i < v.length; i++) {
                if (str.length() > 0)
                    str += "#";
                str += v[i];
            }
        } else {
            str = null;
        }
        return str;
    }
}
