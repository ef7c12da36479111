/*
 * Builds a location text message from the last known positions of the GPS and network providers.
 * The constructor stores the listener, the manager and an sos keyword, and puts the context in a
 * static field that getMessage uses for its prefixes. getLocationMessage reads each enabled
 * provider's last fix, picks the newest, the most accurate, or both by comparing the fixes' ages,
 * and formats the result through getMessage. It also sets searchAgain when neither fix was found
 * with GPS enabled, when both fixes are worse than 100 m, or when only a GPS fix exists and it is
 * over ten minutes old.
 */
package me.fenvoza.library.gui;


import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import me.fenvoza.simplephone.R;

public class LocationMessage extends Activity {

        private LocationListener locListener;
        private LocationManager mLocationManager;
        private String sos;
        private boolean searchAgain = false;

        /**
         * Static and shared by all instances. getMessage reads it, so a LocationMessage must have
         * been constructed before getMessage is called.
         */
        private static Context context;


        /**
         * Because this is an Activity with a custom constructor, it is used as a plain object. The
         * managers and sos string given here are what getLocationMessage relies on.
         */
        public LocationMessage(LocationListener locListener, String sos, LocationManager mLocationManager,
                        Context con) {
                super();
                this.locListener = locListener;
                this.sos = sos;
                this.mLocationManager = mLocationManager;
                LocationMessage.context = con;
        }


        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
        }


        public void setLocListener(LocationListener locListener) {
                this.locListener = locListener;
        }


        public void setLocManager(LocationManager mLocationManager) {
                this.mLocationManager = mLocationManager;

        }


        public void setSosString(String sos) {
                this.sos = sos;
        }


        /**
         * Only ever set to true within this class, so once a call sets it, it stays true for this
         * instance.
         */
        public boolean searchAgain() {
                return this.searchAgain;
        }


        /**
         * Returns "Unknown" when neither provider gives a fix. Otherwise it returns one or two
         * formatted messages, joined by a blank line.
         */
        public String getLocationMessage() {
                Location gpsFix = null;
                Location networkFix = null;
                Location newest = null;
                Location oldest = null;
                Location better = null;
                Location minerror = null;
                long timeNewest, timeOldest;
                // Despite its name, this records that the GPS provider was enabled, not that a GPS
                // fix was found.
                boolean gpsNotNull = false;
                String message;

                // Updates are requested and removed at once around getLastKnownLocation, so only
                // the cached fix is read and no new fix is waited for.
                if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        Log.e("locationMessage", "GPS Enabled");
                        //Start listening
                        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locListener);
                        //Get last location
                        gpsFix = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        //Stop listening
                        mLocationManager.removeUpdates(locListener);
                        gpsNotNull = true;
                }
                if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        Log.e("locationMessage", "Network");
                        //Start listening
                        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locListener);
                        //Get last location
                        networkFix = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        //Stop listening
                        mLocationManager.removeUpdates(locListener);

                }


                // When both fixes exist, their ages in ms are the current time minus each fix
                // time.
                if (gpsFix != null && networkFix != null) {
                        // When the times are equal, the network fix counts as the newest.
                        if (gpsFix.getTime() > networkFix.getTime()) {
                                Log.e("locationMessage", "GPSTIme>locationTime");
                                timeNewest = System.currentTimeMillis() - gpsFix.getTime();
                                timeOldest = System.currentTimeMillis() - networkFix.getTime();
                                newest = gpsFix;
                                oldest = networkFix;
                        } else {
                                Log.e("locationMessage", "GPSTIme<locationTime");
                                timeNewest = System.currentTimeMillis() - networkFix.getTime();
                                timeOldest = System.currentTimeMillis() - gpsFix.getTime();
                                newest = networkFix;
                                oldest = gpsFix;
                        }

                        // Lower accuracy means a smaller error radius. On a tie, the network fix
                        // is chosen.
                        if (gpsFix.getAccuracy() < networkFix.getAccuracy()) {
                                Log.e("locationMessage", "GPS Acc < location Acc");
                                minerror = gpsFix;
                        } else {
                                Log.e("locationMessage", "GPS Acc > location Acc");
                                minerror = networkFix;
                        }
                        // timeNewest and timeOldest are the fixes' ages in ms
                        //if the oldest age is above 5 times the newest age plus 20 -> send the newest
                        if (timeOldest > (5 * timeNewest + 20)) {
                                // Example: the newest fix is 1000 ms old and the oldest 6000 ms.
                                // 6000 > 5020, so only the newest is sent.
                                Log.e("locationMessage", "timeOldest > (5*timeNewest+20)");
                                better = newest;
                                message = getMessage(better, sos);
                        }
                        //if the oldest age is above 1,5 times the newest age -> send both
                        else if (timeOldest > (timeNewest * 1.5)) {
                                // Example: newest 1000 ms, oldest 2000 ms. 2000 is not above 5020
                                // but is above 1500, so both are sent, newest first.
                                Log.e("locationMessage", "timeOldest > 1.5*timeNewest");
                                String newSms = getMessage(newest, sos);
                                String oldSms = getMessage(oldest, sos);
                                message = (newSms + "\n\n" + oldSms);
                        }
                        //otherwise send the more accurate one
                        else {
                                Log.e("locationMessage", timeOldest + ":" + timeNewest + ":" + (5 * timeNewest) + "20");
                                // Example: newest 1000 ms, oldest 1400 ms. 1400 is not above 1500,
                                // so the fix with the smaller radius is sent.
                                better = minerror;
                                message = getMessage(better, sos);
                        }


                } else if (gpsFix != null && networkFix == null) {
                        Log.e("locationMessage", "GPS != null, Net = Null");
                        message = getMessage(gpsFix, sos);
                } else if (networkFix != null && gpsFix == null) {
                        Log.e("locationMessage", "Net != null GPS = Null");
                        message = getMessage(networkFix, sos);
                } else {
                        Log.e("locationMessage", "Neznano");
                        // Also reached when neither provider is enabled.
                        message = "Unknown";
                }

                //search again
                // obe null, gps enabled
                if ((gpsNotNull)
                    && (gpsFix == null && networkFix == null)){
                    Log.e("locationMessage", "Obe null");
                        // Set when GPS is enabled but neither provider produced a fix.
                        searchAgain = true;
                }
                // obe obstaja, vendar ne v roku 100m
                if (gpsFix != null && networkFix != null) {
                        // Both fixes exist but each has an error radius over 100 m.
                        if ((gpsFix.getAccuracy() > 100) && (networkFix.getAccuracy() > 100)){
                                searchAgain = true;
                        }
                }
                // only gps present and its time is older than 10 min
                if ((gpsFix != null) && (networkFix == null)) {
                        // 10 * 60 * 1000 = 600000 ms, so a lone GPS fix older than ten minutes
                        // asks for another search.
                        if ((System.currentTimeMillis() - gpsFix.getTime()) > 10 * 60 * 1000){
                                searchAgain = true;
                        }
                }

                return message;

        }


        /**
         * Puts latitude and longitude into a maps query link, followed by the fix time and
         * accuracy radius in metres. It needs a non-null Location and the static context set by
         * the constructor.
         */
        public static String getMessage(Location l, String sos) {
                Log.e("locationMessage", "V getMessage");
                String sms = " Google Maps link: http://maps.google.com/maps?f=q&z=19&q=" + l.getLatitude() + "+"
                             + l.getLongitude() + " at " + DateFormat.format("dd. MM. yyyy, kk:mm:ss", l.getTime()) + " in "
                             + l.getAccuracy() + "m radius.";

                // sos must be non-null. "SOS" prepends the problem text, "Location" the pick-me-up
                // text, and any other value leaves the link alone.
                if (sos.equals("SOS")) {
                        Log.e("locationMessage", "SOS");
                        sms = context.getString(R.string.predefined_sms_have_problem) + "\n\n" + sms;
                } else if (sos.equals("Location")) {
                        Log.e("locationMessage", "ne SOS");
                        sms = context.getString(R.string.please_pick_me_up) + "\n\n" + sms;
                } else {
                        Log.e("locationMessage", "panic");
                }

                return sms;
        }

}
