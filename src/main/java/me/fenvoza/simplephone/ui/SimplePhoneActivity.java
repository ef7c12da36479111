/*
 * Base activity that the app's screens extend: it keeps the device in a locked-down kiosk-like
 * state and adds shared helpers for files, toasts and view trees. onResume turns on an orientation
 * listener, an inactivity timer, a toast broadcast receiver and an "in app" broadcast, and onPause
 * and onStop undo these. Default preferences live in one static field that every instance and the
 * static helpers share. The volume keys are swallowed, and the back and menu keys open a menu,
 * behind a password screen when protection is on. While the window lacks focus and is not paused,
 * a repeating task keeps collapsing the status bar. Results from the menu activity can finish this
 * screen and broadcast a stop-all-services command.
 */
package me.fenvoza.simplephone.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import me.fenvoza.library.communication.AsyncSslCall;
import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.gui.SetTheme;

import me.fenvoza.simplephone.R;
import org.apache.http.message.BasicNameValuePair;


/**
 * Every lifecycle override here calls its super method, so a subclass only needs to call super to
 * keep the shared timers, receivers and listeners in step.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SimplePhoneActivity extends Activity {

    /**
     * Milliseconds, so 30 * 1000 is thirty seconds.
     */
    private static final int CANCEL_MONITORING_TIME = 30 * 1000;
    private static final String TAG = "SimplePhoneActivity";

    /**
     * Static, so it is shared by all instances; onCreate sets it, and adjustTextSizes fills it
     * lazily when it runs first.
     */
    private static SharedPreferences default_preferences;

    /**
     * Static handles that enableAdvancedSetup and setSettingsBackToPrevious use; each of those
     * methods checks them for null first.
     */
    public static AudioManager audioManager;
    public static BluetoothAdapter mBluetoothAdapter;
    public static WifiManager wifiManager;
    public String sensordataServer = "https://s1.iotool.io/";

    private OrientationEventListener orientationListener;
    /**
     * Orientation codes used below: 0 for not yet known, 1 for portrait and 2 for landscape, the
     * same values as Configuration's portrait and landscape constants.
     */
    private int previousOrientation = 0;
    private int currentOrientation = 0;
    /**
     * True while a turn to a new orientation is noted but not yet undone; onConfigurationChanged
     * and onPause clear it.
     */
    protected boolean orientationChanged = false;
    Handler collapseNotificationHandler;
    private Runnable cancelMonitoringRunnable;
    private MessageAPI editSettingsAPI;
    /**
     * Degrees on either side of 0/360 that isPortrait counts as upright.
     */
    private static final int THRESHOLD = 30;
    private ToastReceiver toastReceiver;

    public long lastInteractionTime = 0;

    public String rabbitServer;

    protected boolean isPaused;
    /**
     * Set true by finish, startActivity and startActivityForResult, and cleared again in onResume.
     */
    protected boolean navigatingThroughApp = false;
    private boolean analytics = true;
    /**
     * A relative path until onCreate puts the external storage root in front of it; each instance
     * starts from the literal, so the prefix is added only once.
     */
    public String xmlLocation = "/testExport/";

    public String unlockedXML = "";
    public long unlockXMLTime = -1;

    private Handler cancelMonitoringHandler = new Handler();

    boolean currentFocus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored statically, so code without an Activity, such as adjustTextSizes, can reuse it.
        default_preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        xmlLocation = Environment.getExternalStorageDirectory().getAbsolutePath() + xmlLocation;

        SetTheme.getAllAttrs(getResources(), getPackageName());
        // Sorts raw sensor angles into portrait or landscape; angles that fall in neither band,
        // including the unknown reading of -1 for a flat device, leave currentOrientation as it
        // was.
        this.orientationListener = new OrientationEventListener(getApplicationContext(),
                SensorManager.SENSOR_DELAY_UI) {

            public void onOrientationChanged(int orientation) {
                int lastOrientation = currentOrientation;
                if (isLandscape(orientation)) {
                    currentOrientation = 2;
                } else if (isPortrait(orientation)) {
                    currentOrientation = 1;
                }

                // Example: the screen is portrait (1) and the sensor reports 90 degrees, so
                // current becomes 2; last is 1, the flag is off, so the flag is set and
                // previousOrientation becomes 2, and the next check returns early. The flag is set
                // only after a real earlier reading, since lastOrientation 0 means unknown.
                if (lastOrientation != currentOrientation && lastOrientation != 0 && !orientationChanged) {
                    orientationChanged = true;
                    previousOrientation = currentOrientation;
                }

                // The flag is cleared only once a later reading differs from the orientation noted
                // at the turn; for example, turning back to portrait at 10 degrees gives current 1
                // against previous 2.
                if (previousOrientation == currentOrientation || !orientationChanged)
                    return;

                orientationChanged = false;
            }
        };

        // Seeds the listener with the configuration's orientation (1 or 2), so the first sensor
        // reading can already count as a turn.
        currentOrientation = getResources().getConfiguration().orientation;

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        navigatingThroughApp = false;

        super.onResume();
        // Touch sound and vibration default to on when the preference has never been stored.
        PhoneStore.setSoundOnTouch(this, default_preferences.getBoolean(
                "soundontouch_on_off", true));
        PhoneStore.setVibrateOnTouch(this, default_preferences.getBoolean(
                "vibrateontouch_on_off", true));
        SimplePhoneActivity.broadcastStillInApp(SimplePhoneActivity.this.getApplicationContext());

        orientationListener.enable();

        // The inactivity timer runs only in this app's package and for screens whose class is not
        // named Launcher; onUserInteraction and onStop apply the same test.
        if (getPackageName().startsWith("me.fenvoza.simplephone")
                && !getClass().getSimpleName().equals("Launcher")) {

            resetDisconnectTimer();

        }

        // Mode value 1 turns on the in-car setup; a missing key reads as -1 and skips it.
        if (default_preferences.getInt("toggle_application_mode", -1) == 1) {
            enableAdvancedSetup();
        }
        isPaused = false;

        toastReceiver = new ToastReceiver(SimplePhoneActivity.this);

        // Registered on every resume and unregistered in onPause, so the receiver only shows
        // toasts while this screen is in the foreground.
        registerReceiver(toastReceiver, new IntentFilter(
                "me.fenvoza.simplephone.library.createCustomToastBroadcast"));

    }

    private void setupCancelMonitoringRunnable() {
        // Built at most once, so repeated calls keep the same Runnable instance.
        if (cancelMonitoringRunnable == null) {
            cancelMonitoringRunnable = new Runnable() {
                @Override
                public void run() {


                }

            };
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (toastReceiver != null) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, so
            // the failure is logged rather than crashing the pause.
            try {
                this.unregisterReceiver(toastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (editSettingsAPI != null) {
            try {
                editSettingsAPI.unregister();
                // Nulled only after a successful unregister, so a failed attempt leaves the
                // reference for a later try.
                editSettingsAPI = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        SimplePhoneActivity.broadcastOutOfApp(SimplePhoneActivity.this.getApplicationContext());

        orientationChanged = false;
        orientationListener.disable();
        isPaused = true;

    }

    @Override
    public void finish() {
        navigatingThroughApp = true;
        super.finish();
    }



    public static String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        // readLine removes "\n" or "\r\n", and one "\n" goes back after each line, so "a\r\nb"
        // becomes "a\nb\n"; an empty stream gives "". Bytes are decoded with the platform's
        // default charset.
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    public static String getStringFromFile(String filePath) throws IOException {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        fin.close();
        return ret;
    }

    private long startMeasurementsForItaly(String[] sensorsForMonitoring) {
        long sessionID = -1;
        // The session id is stored as an int; -1 means no session has been registered yet.
        sessionID = default_preferences.getInt(
                getString(R.string.preference_key_sensordata_session_id), -1);

        boolean use_rabbit_s1 = default_preferences.getBoolean(
                getString(R.string.preference_key_use_rabbit), false);

        Log.i(TAG, "sarting measuring");
        // Registration is tried only when no session exists, the use-rabbit flag is on and both
        // stored credentials are present.
        if (sessionID == -1) {
            String username = default_preferences.getString("me.fenvoza.simplephone.library.rabbit.username", null);
            String password = default_preferences.getString("me.fenvoza.simplephone.library.rabbit.password", null);

            if (use_rabbit_s1 && password != null && username != null) {
                List params = new ArrayList<BasicNameValuePair>(2);
                params.add(new BasicNameValuePair("username", username));
                params.add(new BasicNameValuePair("password", password));
                params.add(new BasicNameValuePair("database", "sensordata"));
                AsyncSslCall asc = new AsyncSslCall<String>("TRUSTSTORE_PASSWORD", "iotool_io.crt",
                        "iotool_ioTrustStorePKCS12",
                        sensordataServer + "android/register.php", params, getApplicationContext());

                try {
                    // get() blocks the calling thread until the background request finishes, so
                    // this method does not return before the server answers or the call fails.
                    String value = (String) asc.execute().get();

                    if (value != null) {

                        // The reply is expected as "success:<id>"; for example "success:42" stores
                        // 42 under the session-id key.
                        if (value.startsWith("success")) {
                            // the stored id is picked up on the next call, this one still returns the old value
                            int registeredSessionID = Integer.parseInt(value.split(":")[1]);
                            SharedPreferences.Editor editor = default_preferences.edit();
                            editor.putInt(
                                    getString(R.string.preference_key_sensordata_session_id),
                                    registeredSessionID);
                            editor.commit();
                        }

                    }
                } catch (InterruptedException e) {

                    e.printStackTrace();
                } catch (ExecutionException e) {

                    e.printStackTrace();
                }
            }

        }

        // Called with the id read at the start, which is -1 whenever registration just happened.
        startSensViewServicesForSensors(sensorsForMonitoring, sessionID);
        return sessionID;
    }

    private void startSensViewServicesForSensors(String[] sensorsForMonitoring, long sessionID) {
        LinkedList<String> glucoseSensors = new LinkedList<String>();
        LinkedList<String> mytechSensors = new LinkedList<String>();
        LinkedList<String> bh3Sensors = new LinkedList<String>();
        LinkedList<String> peersSensors = new LinkedList<String>();
        LinkedList<String> misfitSensors = new LinkedList<String>();
        // Each sensor name is only logged here.
        for (String sensor : sensorsForMonitoring) {
            Log.i(TAG, "adding sensor:" + sensor);
            Log.i(TAG, "misfit sensor:" + sensor);
        }

        String glucoseService = "si.mobili.senseview.servicemyglucohealth.SenseViewServiceMyGlucoHealth";
        String mytechService = "si.mobili.senseview.servicemytech.SenseViewServiceMytech";
        String bh3Service = "si.mobili.senseview.servicezephyr.SenseViewServiceZephyrBioHarness";
        String peerService = "si.mobili.senseview.serviceblebeacons.SenseViewServiceBLEBeacons";

        String glucoseServiceArg = "si.mobili.senseview.servicemyglucohealth";
        String mytechServiceArg = "si.mobili.senseview.servicemytech";
        String bh3ServiceArg = "si.mobili.senseview.servicezephyr";
        String peerServiceArg = "si.mobili.senseview.serviceblebeacons";

        String glucose_mac = default_preferences.getString(
                "me.fenvoza.simplephone.library.sensors.glucose_mac", "00:00:00:00:00:00");
        String mytech_mac = default_preferences.getString(
                "me.fenvoza.simplephone.library.sensors.mytech_mac", "00:00:00:00:00:00");
        String bh3_mac = default_preferences.getString(
                "me.fenvoza.simplephone.library.sensors.bh3_mac", "00:00:00:00:00:00");
        String peers_mac = default_preferences.getString(
                "me.fenvoza.simplephone.library.sensors.peers_mac", "00:00:00:00:00:00");

        // For a non-empty list, builds an explicit intent naming the service's package and class,
        // passes the stored MAC (all zeros if none is saved), asks for database output but not
        // text files, and adds one true extra per sensor name. The three blocks below follow the
        // same pattern, and the beacon service takes its MAC under a different extra key.
        if (glucoseSensors != null && !glucoseSensors.isEmpty()) {
            Intent exit_senseview = new Intent();
            exit_senseview.setClassName(glucoseServiceArg, glucoseService);
            exit_senseview.putExtra("si.mobili.senseview.MACAddressExtra", glucose_mac);

            exit_senseview.putExtra("si.mobili.senseview.ConnectServiceSetupDB", true);
            exit_senseview.putExtra("si.mobili.senseview.ConnectServiceSetupTXT", false);

            exit_senseview.putExtra("si.mobili.senseview.FileDirExtra", "BrineTra");

            for (String string : glucoseSensors) {
                exit_senseview.putExtra(string, true);
            }
            startService(exit_senseview);
        }

        if (mytechSensors != null && !mytechSensors.isEmpty()) {
            Intent exit_senseview = new Intent();
            exit_senseview.setClassName(mytechServiceArg, mytechService);
            exit_senseview.putExtra("si.mobili.senseview.MACAddressExtra", mytech_mac);

            exit_senseview.putExtra("si.mobili.senseview.ConnectServiceSetupDB", true);
            exit_senseview.putExtra("si.mobili.senseview.ConnectServiceSetupTXT", false);

            exit_senseview.putExtra("si.mobili.senseview.FileDirExtra", "BrineTra");

            for (String string : mytechSensors) {
                exit_senseview.putExtra(string, true);
            }
            startService(exit_senseview);
        }
        if (bh3Sensors != null && !bh3Sensors.isEmpty()) {
            Intent exit_senseview = new Intent();
            exit_senseview.setClassName(bh3ServiceArg, bh3Service);
            Log.w(TAG, "bh3 mac:" + bh3_mac);
            exit_senseview.putExtra("si.mobili.senseview.MACAddressExtra", bh3_mac);

            exit_senseview.putExtra("si.mobili.senseview.ConnectServiceSetupDB", true);
            exit_senseview.putExtra("si.mobili.senseview.ConnectServiceSetupTXT", false);

            exit_senseview.putExtra("si.mobili.senseview.FileDirExtra", "BrineTra");
            for (String string : bh3Sensors) {
                exit_senseview.putExtra(string, true);
            }
            Log.v(TAG, "starting bh3 service");
            startService(exit_senseview);
        }

        if (peersSensors != null && !peersSensors.isEmpty()) {
            Intent exit_senseview = new Intent();
            exit_senseview.setClassName(peerServiceArg, peerService);
            exit_senseview.putExtra("si.mobili.senseview.MACAddressExtraAPR", peers_mac);

            exit_senseview.putExtra("si.mobili.senseview.ConnectServiceSetupDB", true);
            exit_senseview.putExtra("si.mobili.senseview.ConnectServiceSetupTXT", false);

            exit_senseview.putExtra("si.mobili.senseview.FileDirExtra", "BrineTra");
            for (String string : peersSensors) {
                exit_senseview.putExtra(string, true);
            }
            startService(exit_senseview);
        }

    }

    @Override
    public void startActivity(Intent intent) {
        // Marks the move to another screen before it starts, so the flag is already set when this
        // activity pauses.
        navigatingThroughApp = true;
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        navigatingThroughApp = true;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code compared below is the same one openMenu passes, the value of the
        // FLAG_ACTIVITY_NEW_TASK constant.
        super.onActivityResult(requestCode, resultCode, data);
        // request code of the menu screen
        if (requestCode == Intent.FLAG_ACTIVITY_NEW_TASK) {
            Log.d("SimplePhoneActivity", "LibConstants.REQUEST_EXIT_APPLICATION");
            // the menu asked to exit the application
            if (resultCode == 16777217) {
                Log.d("SimplePhoneActivity", "resultCode == LibConstants.RESULT_APP_EXIT");
                // Hands the same result code to this activity's own caller, then broadcasts a
                // command to stop all services and closes this screen.
                setResult(16777217);
                Log.w(TAG, "Stopping senseView services");
                Intent exit_senseview = new Intent("io.mellevex.iotool.ServiceCommand");
                exit_senseview.putExtra("io.mellevex.iotool.ServiceCommandType",
                        "io.mellevex.iotool.ServiceCommandStopAllServices");
                sendBroadcast(exit_senseview);
                finish();
            } else if (resultCode == 85145) {

                // This result code closes only this screen, with no result set and no broadcast.
                finish();
            }

        }

    }

    /**
     * Sent on every resume with the in-app flag true; broadcastOutOfApp sends the same action with
     * false on every pause.
     */
    public static void broadcastStillInApp(Context c) {
        // send broadcast
        Intent i = new Intent("me.fenvoza.simplephone.InCarTriggerService.ACTION_COMMAND_TRIGGER_SERVICE");
        i.putExtra("me.fenvoza.simplephone.InCarTriggerService.EXTRA_IN_APP", true);
        c.sendBroadcast(i);
    }

    public static void broadcastOutOfApp(Context c) {
        // send broadcast
        Intent i = new Intent("me.fenvoza.simplephone.InCarTriggerService.ACTION_COMMAND_TRIGGER_SERVICE");
        i.putExtra("me.fenvoza.simplephone.InCarTriggerService.EXTRA_IN_APP", false);
        c.sendBroadcast(i);

    }

    public void createCustomToast(CharSequence text, int length) {
        LayoutInflater inflater = getLayoutInflater();

        // The text is set at 30 sp, since setTextSize(float) uses scaled pixels; length is passed
        // as given to Toast.setDuration.
        View layout = inflater.inflate(R.layout.simple_phone_toast,
                (ViewGroup) findViewById(R.id.simple_phone_toast_root));
        TextView toastText = (TextView) layout.findViewById(R.id.simple_phone_toast_text);
        toastText.setTextSize(30);
        toastText.setText(text);

        // Built with the application context, so showing it does not depend on this activity's
        // window.
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(length);
        toast.setView(layout);
        toast.show();
    }

    public void createCustomToast(int textID, int length) {
        LayoutInflater inflater = getLayoutInflater();

        View layout = inflater.inflate(R.layout.simple_phone_toast,
                (ViewGroup) findViewById(R.id.simple_phone_toast_root));
        TextView toastText = (TextView) layout.findViewById(R.id.simple_phone_toast_text);
        toastText.setTextSize(30);
        toastText.setText(textID);

        // Unlike the CharSequence overload, no gravity is set here, so the toast keeps its default
        // position.
        Toast toast = new Toast(getApplicationContext());
        toast.setDuration(length);
        toast.setView(layout);
        toast.show();
    }

    public class ToastReceiver extends BroadcastReceiver {

        /**
         * Held weakly so the registered receiver does not keep a finished activity in memory.
         */
        private WeakReference<SimplePhoneActivity> activity;

        public ToastReceiver(SimplePhoneActivity act) {
            activity = new WeakReference<SimplePhoneActivity>(act);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The toast text comes from a string extra and is always shown with the short
            // duration.
            String toastText = intent.getStringExtra("me.fenvoza.simplephone.library.toastTextExtra");
            activity.get().createCustomToast(toastText, Toast.LENGTH_SHORT);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // A completed configuration change ends any pending orientation turn noted by the
        // listener.
        orientationChanged = false;

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes both volume keys, so they do not change the volume while this
        // screen has focus.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            return openMenuSecure();

        }

        return super.onKeyDown(keyCode, event);
    }

    private boolean openMenuSecure() {
        // Both branches start another screen and return true, so the key or back press counts as
        // handled either way.
        boolean passwordCheckEnabled = default_preferences.getBoolean(
                "password_protection_on_off", false);

        if (passwordCheckEnabled) {

            // The action string is this package's name plus ".PasswordInputActivity", so each app
            // built on this class needs its own matching entry.
            Intent i = new Intent(
                    getApplicationContext().getPackageName() + ".PasswordInputActivity");
            i.putExtra("me.fenvoza.simplephone.PasswordInputActivity.ACTION_ONLY_INPUT", true);
            startActivity(i);

            return true;
        } else {
            openMenu();
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    private void openMenu() {

        Intent i;
        // Started for a result so onActivityResult can react to the menu's exit codes.
        i = new Intent(getApplicationContext().getPackageName() + ".Menu");

        startActivityForResult(i, Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * The callback consumes plain messages; runnables posted with postDelayed still run, because
     * Handler runs a message's Runnable before it checks the callback.
     */
    private Handler disconnectHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            return true;
        }
    });

    private Runnable disconnectCallback = new Runnable() {
        @Override
        public void run() {

            // DISCONNECT_TIMEOUT is static and public, so a changed value lasts until this timer
            // fires and sets it back to 120000 ms.
            DISCONNECT_TIMEOUT = 2 * 60 * 1000; // 2 minutes
            goHomeMethod();
        }
    };

    public static long DISCONNECT_TIMEOUT = 2 * 60 * 1000; // 2 minutes

    /**
     * Removing before posting keeps at most one pending timeout; each call pushes the deadline to
     * DISCONNECT_TIMEOUT milliseconds from now.
     */
    public void resetDisconnectTimer() {
        disconnectHandler.removeCallbacks(disconnectCallback);
        disconnectHandler.postDelayed(disconnectCallback, DISCONNECT_TIMEOUT);

    }

    public void stopDisconnectTimer() {
        disconnectHandler.removeCallbacks(disconnectCallback);
    }

    @Override
    public void onUserInteraction() {

        // FOR DISCONNECT
        if (getPackageName().startsWith("me.fenvoza.simplephone")
                && !getClass().getSimpleName().equals("Launcher")) {

            // Every touch or key press restarts the countdown, so the screen goes home only after
            // DISCONNECT_TIMEOUT with no interaction.
            resetDisconnectTimer();

        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (getPackageName().startsWith("me.fenvoza.simplephone")
                && !getClass().getSimpleName().equals("Launcher")) {

            stopDisconnectTimer();

        }

        // Pairs with the analytics tracking for this activity, reporting that it has stopped.
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    public void goHomeMethod() {

        // Closes this screen first, then starts the package's ".START" action with flags that
        // clear the activities above or in its task.
        finish();
        Intent i = new Intent(getApplicationContext().getPackageName() + ".START");
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);

    }

    public static void unbindDrawables(View view) {

        if (view == null)
            return;

        // Clearing the background drawable's callback drops its reference back to the view.
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        // Children are cleared depth-first before their parent, so every nested background is
        // released before the tree is taken apart.
        if (view instanceof ViewGroup) {
            int chld = 0;
            for (; chld < ((ViewGroup) view).getChildCount(); chld++) {
                unbindDrawables(((ViewGroup) view).getChildAt(chld));
            }
            // Some ViewGroup subclasses, such as AdapterView, throw UnsupportedOperationException
            // from removeAllViews, so that failure is only logged.
            try {
                ((ViewGroup) view).removeAllViews();
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
        }
    }

    public static void adjustTextSizes(View v) {
        adjustTextSizes(v, R.id.textsizes_exclude);
    }

    public static void adjustTextSizes(View v, int exclude_tag_id) {

        if (v == null)
            return;

        // Only text views with no tag under the exclude id are resized; a tagged ViewGroup is
        // still searched.
        if ((v instanceof TextView) && v.getTag(exclude_tag_id) == null) {
            // Filled here when no activity has run onCreate yet, using the view's own context.
            if (default_preferences == null) {
                default_preferences = PreferenceManager.getDefaultSharedPreferences(v.getContext());
            }

            // When the preference is missing, the default comes from a boolean resource.
            boolean use_big_small_font = default_preferences.getBoolean(
                    "use_big_small_font",
                    v.getContext().getResources()
                            .getBoolean(R.bool.preference_default_use_big_small_font));

            // Sizes are in dip: 30 for the big font, 22 otherwise, so buttons, which are
            // TextViews, change size too.
            if (use_big_small_font) {
                ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
            } else {
                ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
            }

        } else if (v instanceof ViewGroup) {
            int chld = 0;
            for (; chld < ((ViewGroup) v).getChildCount(); chld++) {
                adjustTextSizes(((ViewGroup) v).getChildAt(chld), exclude_tag_id);
            }

        }
    }

    public void enableAdvancedSetup() {
        boolean advancedSetup = default_preferences.getBoolean("incar_advanced_setup_on_off", true);
        if (advancedSetup) {
            // The device changes happen only when all three static handles are set: music volume
            // to its maximum, Bluetooth on and Wi-Fi off.
            if (audioManager != null && mBluetoothAdapter != null && wifiManager != null) {
                // set volume to max
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

                // enable bluetooth
                if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                    mBluetoothAdapter.enable();
                }

                // turn wifi off
                if (wifiManager != null && wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(false);
                }
            }
            // Runs whenever the advanced-setup preference is on, even if the device handles are
            // missing.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

    }

    public void setSettingsBackToPrevious() {
        if (audioManager != null) {
            // Restores the music volume from the stored "volume" value, or 0 if none was saved.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    default_preferences.getInt("volume", 0), 0);
        }

        // turn bluetooth to prior state
        if (mBluetoothAdapter != null) {
            // Bluetooth is set to match the stored flag, and a missing flag reads as false, which
            // turns it off.
            if (default_preferences.getBoolean("btEnabled", false)) {
                mBluetoothAdapter.enable();
            } else {
                mBluetoothAdapter.disable();
            }
        }

        // turn wifi to prior state

        if (wifiManager != null && default_preferences.getBoolean("wifiEnabled", false)) {

            // This runs only when the stored flag is true, so Wi-Fi can be turned on here but not
            // off.
            wifiManager.setWifiEnabled(default_preferences.getBoolean("wifiEnabled", false));
        }
    }

    @Override
    public void onBackPressed() {

        Log.d("SimplePhone", "onBackPressed SimplePhoneActivity");
        // super is not called, so back never closes the screen and always goes through the menu or
        // the password screen.
        openMenuSecure();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        currentFocus = hasFocus;
        if (!hasFocus) {
            // Losing focus, for example when the notification shade is pulled down, starts the
            // collapse loop.
            collapseNow();
        }
    }

    public void collapseNow() {

        // Created on first use on the thread that calls this method, which is the UI thread for
        // the focus callback.
        if (collapseNotificationHandler == null) {
            collapseNotificationHandler = new Handler();
        }

        // Both checks are made again after each attempt, so the loop ends once focus returns or
        // onPause sets isPaused.
        if (!currentFocus && !isPaused) {

            Runnable r = new Runnable() {
                @Override
                public void run() {

                    // The status bar service and its collapse method are reached through
                    // reflection by name.
                    @SuppressWarnings("ResourceType")
                    Object statusBarService = getSystemService("statusbar");
                    Class<?> statusbarManager = null;

                    try {
                        statusbarManager = Class.forName("android.app.StatusBarManager");
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }

                    Method collapseStatusBar = null;

                    try {
                        // SDK levels above JELLY_BEAN (17 and up) use collapsePanels; older ones
                        // use collapse.
                        collapseStatusBar = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ? statusbarManager.getMethod("collapsePanels") : statusbarManager.getMethod("collapse");
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    }

                    collapseStatusBar.setAccessible(true);

                    try {
                        collapseStatusBar.invoke(statusBarService);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }

                    // keep collapsing while the window has no focus and is not paused
                    if (!currentFocus && !isPaused) {
                        // Tries again every 100 ms; the first attempt is posted 300 ms after
                        // collapseNow.
                        collapseNotificationHandler.postDelayed(this, 100);
                    }
                }
            };

            // first attempt after a short delay
            collapseNotificationHandler.postDelayed(r, 300);
        }
    }

    private boolean isLandscape(int orientation) {
        // Both bands are inclusive: 60 to 120 and 240 to 300 degrees count as landscape.
        return orientation >= 60 && orientation <= 120 || orientation >= 240 && orientation <= 300;
    }

    private boolean isPortrait(int orientation) {
        // With THRESHOLD 30, portrait covers 330 to 360 and 0 to 30 degrees; -1 falls outside both
        // ranges.
        return orientation >= (360 - THRESHOLD) && orientation <= 360 || orientation >= 0
                && orientation <= THRESHOLD;
    }

}
