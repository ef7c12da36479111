/*
 * Runs the home screen of a simplified phone launcher. It draws a status bar with ringer profile,
 * Wi-Fi, Bluetooth, signal and battery icons, and a line that shows either the operator, the
 * carers or a queue of alerts. It also shows four launcher buttons that page through a saved app
 * list, plus weather and sensor readings. onCreate builds the views, listeners and receiver
 * objects. onResume rebuilds the app list, registers the receivers once, requests location updates
 * and starts sensor services. onPause and onDestroy undo these steps. Receivers and timed tasks
 * hold the activity through weak references and post their view work back to the UI thread.
 */
package me.fenvoza.simplephone.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.Layout;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adapta.android.sensemp.weather.Weather;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import me.fenvoza.library.communication.MessageReceiver;
import me.fenvoza.library.core.Contact;
import me.fenvoza.library.core.LauncherAppData;
import me.fenvoza.library.core.SmsAbstractReceiver;
import me.fenvoza.library.gui.ExitScreen;
import me.fenvoza.library.gui.PermissionsActivity;
import me.fenvoza.library.gui.SenseViewGraphHR;
import me.fenvoza.library.gui.SenseViewGraphPeers;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.library.gui.Splash;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.util.InstallationId;
import me.fenvoza.simplephone.data.SenseDatabase;
import me.fenvoza.simplephone.ui.PhoneStore;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;

/**
 * Lifecycle order matters here: onCreate must run before onStart, because showPromoDialog reads
 * prefs, and onResume relies on the launcherButtons, weather layout and receiver objects that
 * onCreate creates.
 */
@SuppressLint({ "DefaultLocale", "NewApi" })
public class HomeLauncherActivity extends SimplePhoneActivity {
    
    // Shows the ringer profile; setProfile picks the image (speaker, vibrate or mute) at the same
    // time as it changes the ringer mode.
    private ImageView profileIcon;
    private ImageView bluetoothIcon;
    // Redrawn by updateWifiIcon, which also polls every two seconds while Wi-Fi is enabled so the
    // signal bars follow the RSSI.
    private ImageView wifiIcon;
    
    private boolean started = false;
    
    // Carries only BackgroundFlashTask posts; setFlashing(false) calls
    // removeCallbacksAndMessages(null) on it, which would also drop anything else posted here.
    private Handler handler;
    
    // Its background must be a TransitionDrawable, because BackgroundFlashTask and setFlashing
    // cast it without checking.
    private LinearLayout statusBarLayout;
    
    private BackgroundFlashTask backgroundFlashTask;
    
    // Direction of the last transition: true after startTransition, false after reverseTransition,
    // so the next run goes the other way.
    private boolean backgroundFlashing = false;
    
    // True while the flash loop is running; it makes setFlashing(true) idempotent, so the signal
    // and battery paths can both ask for flashing without starting two loops.
    private boolean flashing = false;
    
    // Info text under the status icons
    private TextView infoText;
    
    // Alert currently shown in the info text
    private AlertItem currentAlert;
    
    // Queue of persistent alerts (missed call, unread texts, incoming SMS). At most one entry
    // exists per type, and showNextAlert shows the head when the current alert times out or is
    // cleared.
    private ArrayList<AlertItem> alerts;
    
    // Four threads run the alert timeout and the Wi-Fi poll off the UI thread; both tasks hop back
    // with runOnUiThread before they touch views.
    private ScheduledThreadPoolExecutor scheduler;
    
    // Repeats every 30 seconds on mainHandler and refreshes sensor labels while the app list holds
    // a beacon entry not titled peers, or a heart-rate entry. onResume posts it and onPause
    // removes it, so it only runs while the screen is in front.
    private class StepCounterTask implements Runnable {
        
        private WeakReference<HomeLauncherActivity> activityRef;
        
        private Handler h;
        
        public StepCounterTask(HomeLauncherActivity activity, Handler h) {
            
            activityRef = new WeakReference<HomeLauncherActivity>(activity);
            
            this.h = h;
        }
        
        @Override
        public void run() {
            
            // Once the activity is collected, the task neither refreshes nor reposts, so the chain
            // stops by itself.
            if (activityRef.get() != null) {
                
                ArrayList<LauncherAppData> temp = activityRef.get().appList;
                
                Log.i(logTag, "checking database for step counter");
                for (LauncherAppData lad : temp) {
                    
                    // The beacon entry titled peers is used as an SOS button, not a reading
                    // display, so it does not trigger a refresh.
                    if (lad.packageName.equalsIgnoreCase("si.mobili.senseview.serviceblebeacons")
                            && !getResources().getString(lad.btnTitle).equalsIgnoreCase("peers")) {
                        
                        // Called once for each matching entry; refreshSenseViewValues itself walks
                        // all four buttons, so several matches only repeat the same work.
                        activityRef.get().refreshSenseViewValues();
                    }
                    
                    else
                        if (lad.packageName.equalsIgnoreCase("si.mobili.senseview.servicebleheartrate")) {
                            
                            activityRef.get().refreshSenseViewValues();
                        }
                    
                }
                
                // Reschedules itself on the same handler; the chain ends only when onPause calls
                // removeCallbacks or the activity reference clears.
                h.postDelayed(this, 30000l);
            }
        }
    }
    
    // Four fixed views, one per carer slot: view i shows carers.get(i) only when that contact is a
    // carer, otherwise it is left invisible.
    private TextView[] carerTexts;
    
    // The four on-screen slots. Slot j shows appList entry appListOffset + j, so the array is a
    // window onto one page of the list.
    private LauncherButton[] launcherButtons;
    
    // An entry for the info line. When alerts compete, a higher priority number wins: showAlert
    // keeps the current alert if its priority is strictly greater. Status messages use 3, signal
    // and battery warnings use 2, persistent items use 1, and showNextAlert demotes a replaced
    // alert to 0.
    private static class AlertItem {
        
        public AlertItem(CharSequence text, int priority, Runnable action, boolean persistent) {
            
            this.text = text;
            this.priority = priority;
            this.action = action;
            this.persistent = persistent;
            
            // Persistent items start with type 500, which queueAlert ignores; they join the queue
            // only after setType gives them a real type such as 501, 502 or 503.
            if (persistent) {
                this.type = 500;
            }
        }
        
        /**
         * Non-persistent items keep type 0, because the type only matters for queue replacement
         * and removal.
         */
        public void setType(int type) {
            
            if (persistent) {
                this.type = type;
            }
        }
        
        /**
         * Used for logging the queue; it has no effect on display.
         */
        @Override
        public String toString() {
            
            return "priority " + priority + " persistent " + persistent + " type " + type;
        }
        
        public CharSequence text;
        
        public int priority;
        
        public Runnable action;
        
        public boolean persistent;
        
        public int type;
    }
    
    // Adapts an alert's Runnable into a click handler on statusBarRoot, so tapping the status bar
    // runs the current alert's action.
    private static class RunnableClickListener implements OnClickListener {
        
        private Runnable action;
        
        public RunnableClickListener(Runnable action) {
            
            this.action = action;
        }
        
        @Override
        public void onClick(View v) {
            
            action.run();
        }
    }
    
    // One shared instance, scheduled again by each showAlert; only the future changes between
    // alerts.
    private AlertTimeoutTask alertTimeoutTask;
    
    // Cancelled and replaced on every showAlert, so each new alert gets a fresh 15 second display
    // window.
    private ScheduledFuture<?> alertTimeoutFuture;
    
    // Fires on a scheduler thread and posts AlertClearTask to the UI thread, because showNextAlert
    // changes views.
    private static class AlertTimeoutTask implements Runnable {
        
        private final WeakReference<HomeLauncherActivity> activityRef;
        
        public AlertTimeoutTask(HomeLauncherActivity activity) {
            
            this.activityRef = new WeakReference<HomeLauncherActivity>(activity);
        }
        
        @Override
        public void run() {
            
            HomeLauncherActivity activity = activityRef.get();
            if (activity != null) {
                activity.runOnUiThread(new AlertClearTask(activityRef));
            }
        }
    }
    
    // Runs on the UI thread and moves the info line to the next queued alert, or back to carers or
    // operator when the queue is empty.
    private static class AlertClearTask implements Runnable {
        
        private WeakReference<HomeLauncherActivity> activityRef;
        
        public AlertClearTask(WeakReference<HomeLauncherActivity> activityRef) {
            
            this.activityRef = activityRef;
        }
        
        @Override
        public void run() {
            
            HomeLauncherActivity activity = activityRef.get();
            if (activity != null) {
                activity.showNextAlert();
            }
        }
    }
    
    private WifiIconTask wifiIconTask;
    
    // Non-null exactly while the periodic Wi-Fi poll is scheduled; updateWifiIcon and onDestroy
    // use this to start or cancel the poll only once.
    private ScheduledFuture<?> wifiIconFuture;
    
    // Each run calls updateWifiIcon on the UI thread. That method either keeps the existing future
    // or cancels it once Wi-Fi is off.
    private static class WifiIconTask implements Runnable {
        
        private final WeakReference<HomeLauncherActivity> activityRef;
        
        public WifiIconTask(HomeLauncherActivity activity) {
            
            this.activityRef = new WeakReference<HomeLauncherActivity>(activity);
        }
        
        @Override
        public void run() {
            
            final HomeLauncherActivity launcher = activityRef.get();
            if (launcher != null) {
                launcher.runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        
                        launcher.updateWifiIcon();
                    }
                });
            }
        }
    }
    
    // Carer info
    private ArrayList<Contact> carers;
    
    // Container of the carer TextViews; it swaps visibility with operatorLayout according to the
    // show-network-operator preference.
    private LinearLayout carersLayout;
    
    // Signal and battery status
    private ImageView signalIcon, batteryIcon;
    
    // Charging animation, loaded once in onCreate; it only plays while the window has focus, so
    // updateBattery and onWindowFocusChanged both start it.
    private AnimationDrawable batteryAnim;
    
    // Last charging state from the battery broadcast, kept so a later focus gain can start the
    // animation.
    private boolean batteryCharging = false;
    
    // Mirrors window focus because AnimationDrawable.start is only called while the window is
    // focused.
    private boolean hasFocus = false;
    
    // Which of the signal and battery icons the blink timer showed last; BlinkTimer flips it on
    // every finish.
    private boolean blinkOn = false;
    
    private TelephonyManager telephonyManager;
    
    // Set when a call goes off hook. An idle state after it produces the end-call alert, while a
    // call that only rang never does.
    private boolean callActive = false;
    
    private PhoneStateHandler phoneStateHandler;
    
    // Makes onResume register the receivers once per activity instance, and lets onDestroy
    // unregister only what was registered.
    private boolean receiversRegistered = false;
    
    private SmsStatusReceiver smsSentReceiver;
    
    private SmsStatusReceiver smsDeliveredReceiver;
    
    private SmsAbstractReceiver incomingSmsReceiver;
    
    private BatteryReceiver batteryReceiver;
    
    private NetworkChangeReceiver networkReceiver;
    
    private WifiStateReceiver wifiReceiver;
    
    private BluetoothStateReceiver bluetoothReceiver;
    
    private FallReceiver fallReceiver;
    
    private HeartRateReceiver heartRateReceiver;
    
    private MessageReceiver messageReceiver;
    
    // A carer set active or inactive by command (CarerActiveStatus) shows on the carers line at once.
    private BroadcastReceiver carersReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            // Reloads the contacts on every broadcast and redraws the carer line, so the active
            // markers follow the stored state.
            carers = PhoneStore.getContacts(getApplicationContext(), true, true);
            showCarers();
        }
    };
    
    // The tap target for the current alert's action; its listener is cleared and set again with
    // each alert.
    private LinearLayout statusBarRoot;
    
    private LinearLayout operatorLayout;
    
    private LocationManager locationManager;
    
    // Weather view for the top weather layout. It exists only while no weather launcher button is
    // on the page, and it is recreated on resume and on network changes.
    private Weather weather;
    
    // Per-slot weather views for weather launcher buttons; refreshButtons clears and nulls them
    // before a page is redrawn.
    private Weather[] buttonWeathers;
    
    private LinearLayout weatherLayout;
    
    private LinearLayout appsLayout;
    
    // Set by showAppsFrom when the visible page has a weather entry. While true, no top-layout
    // Weather is created and no location updates are requested.
    private boolean weatherButtonShown = false;
    
    // Index into appList of the first slot on the current page. The paging buttons step it by
    // four, and it is saved in the instance state across re-creation.
    private int appListOffset = 0;
    
    // Rebuilt on each resume from saved data: a Call entry is put first and an Add App entry is
    // put last.
    private ArrayList<LauncherAppData> appList;
    
    private Button appsButton;
    
    // True when the visible page contains the applications entry; it decides whether the separate
    // apps layout is shown.
    private boolean appsButtonShown = false;
    
    private BlinkTimer blinkTimer;
    
    private AudioManager audioManager;
    
    private SensorEventListener sensorListener;
    
    private SensorManager sensorManager;
    
    private SharedPreferences prefs;
    
    private TextView operatorText;
    
    // show help
    private boolean showHelp = true;
    
    // debugging tag
    private String logTag = "SimplePhoneLAUNCHER2";
    
    // A 3 second countdown with empty ticks that restarts itself on finish. The signal and battery
    // icons therefore swap every 3 seconds until cancel() is called. From blinkOn false, the first
    // finish shows battery and hides signal, and the next one does the reverse.
    private class BlinkTimer extends CountDownTimer {
        
        public BlinkTimer(long millisInFuture, long countDownInterval) {
            
            super(millisInFuture, countDownInterval);
        }
        
        @Override
        public void onFinish() {
            
            if (blinkOn) {
                batteryIcon.setVisibility(ImageView.GONE);
                signalIcon.setVisibility(ImageView.VISIBLE);
                blinkOn = false;
            } else {
                batteryIcon.setVisibility(ImageView.VISIBLE);
                signalIcon.setVisibility(ImageView.GONE);
                blinkOn = true;
            }
            start();
        }
        
        @Override
        public void onTick(long millisUntilFinished) {
        }
    }
    
    private WeakReference<Context> appContext;
    
    private StepCounterTask stepCounterTask;
    
    // Created on the thread that builds the activity, so StepCounterTask posts run on the UI
    // thread.
    private Handler mainHandler = new Handler();
    
    // Whether labels under launcher buttons are shown; read from prefs in onResume and applied by
    // updateButtonTextVisibility.
    private boolean showButtonText = true;
    
    // Static with a weak reference, so the registered receiver does not keep a destroyed activity
    // alive.
    private static class BatteryReceiver extends BroadcastReceiver {
        
        private WeakReference<HomeLauncherActivity> activityRef;
        
        public BatteryReceiver(HomeLauncherActivity activity) {
            
            activityRef = new WeakReference<HomeLauncherActivity>(activity);
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            HomeLauncherActivity activity = activityRef.get();
            if (activity != null) {
                activity.onBatteryChanged(intent);
            }
        }
    }
    
    // Runs on connectivity and Wi-Fi state changes. It discards the current weather and, when no
    // weather button is shown, makes a new Weather and requests location updates; the location
    // listener then fetches fresh weather.
    private static class NetworkChangeReceiver extends BroadcastReceiver {
        
        private WeakReference<HomeLauncherActivity> activityRef;
        
        public NetworkChangeReceiver(HomeLauncherActivity activity) {
            
            activityRef = new WeakReference<HomeLauncherActivity>(activity);
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            HomeLauncherActivity activity = activityRef.get();
            Log.d("Launcher2.NetworkReceiver", "received something!");
            
            if (intent != null) {
                Log.d("Launcher2.NetworkReceiver", "intent action: " + intent.getAction());
            }
            
            if (activity != null) {
                if (activity.weather != null) {
                    // Clearing first stops the old Weather from drawing into the shared layout
                    // after it is replaced.
                    activity.weather.clearWeather();
                }
                
                if (!activity.weatherButtonShown) {
                    activity.weather = new Weather(activity.weatherLayout, activity);
                    
                    String provider = "network";
                    // onPause removes the updates and onResume requests them again
                    if (provider != null && activity.locationListener != null && !activity.isPaused
                            && activity.locationManager.getAllProviders().contains(provider)) {
                        // Zero time and zero distance ask for the first fix as soon as possible;
                        // onPause removes these updates again.
                        activity.locationManager.requestLocationUpdates(provider, 0, 0, activity.locationListener);
                    }
                }
            }
        }
    }
    
    // An inner class, so it reaches the activity's fields directly; the weak reference only acts
    // as a liveness check.
    private class WifiStateReceiver extends BroadcastReceiver {
        
        private WeakReference<HomeLauncherActivity> activityRef;
        
        public WifiStateReceiver(HomeLauncherActivity activity) {
            
            activityRef = new WeakReference<HomeLauncherActivity>(activity);
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            HomeLauncherActivity activity = activityRef.get();
            if (activity != null) {
                // A default of -1 means the extra was missing, and such broadcasts are ignored.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                if (state != -1) {
                    updateWifiIcon();
                    // The toast only confirms a toggle started from the Wi-Fi button. The flag is
                    // set for either direction but cleared only here on ENABLED, or in onPause.
                    if (state == WifiManager.WIFI_STATE_ENABLED && wifiToggleRequested) {
                        createCustomToast(R.string.wifi_enabled, Toast.LENGTH_SHORT);
                        wifiToggleRequested = false;
                    }
                }
            }
        }
    }
    
    private boolean wifiToggleRequested = false;
    
    // Updates the icon on every state broadcast, including intermediate ones, and toasts only when
    // a requested enable reaches STATE_ON.
    private class BluetoothStateReceiver extends BroadcastReceiver {
        
        private WeakReference<HomeLauncherActivity> activityRef;
        
        public BluetoothStateReceiver(HomeLauncherActivity activity) {
            
            activityRef = new WeakReference<HomeLauncherActivity>(activity);
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            HomeLauncherActivity activity = activityRef.get();
            if (activity != null) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_ON && bluetoothToggleRequested) {
                    createCustomToast(R.string.bluetooth_enabled, Toast.LENGTH_SHORT);
                    bluetoothToggleRequested = false;
                }
                updateBluetoothIcon();
            }
        }
    }
    
    // Set by the Bluetooth button when it enables the adapter and cleared when it disables it;
    // onPause clears it as well.
    private boolean bluetoothToggleRequested = false;
    
    // Reacts to the fall broadcast by starting the SOS countdown screen with request code 150, so
    // onActivityResult handles the outcome like a manual SOS press.
    private class FallReceiver extends BroadcastReceiver {
        
        private WeakReference<HomeLauncherActivity> activityRef;
        
        public FallReceiver(HomeLauncherActivity activity) {
            
            activityRef = new WeakReference<HomeLauncherActivity>(activity);
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            HomeLauncherActivity activity = activityRef.get();
            if (activity != null) {
                // With no contacts loaded there is no one to alert, so only a long toast is shown.
                if (activity.carers.size() > 0) {
                    // start the SOS countdown, which sends an sms to the listed contacts
                    Intent intentLoc = new Intent(activity.getApplicationContext(), SosLocationScreen.class);
                    intentLoc.putExtra(ExitScreen.EXTRA_COUNTDOWN_TEXT, "SOS");
                    // Passes on the event number from the broadcast, or -1 when it is missing, so
                    // the countdown screen can tell what triggered it.
                    intentLoc.putExtra("me.fenvoza.simplephone.library.SOSEvent",
                            intent.getIntExtra("me.fenvoza.simplephone.library.SOSEvent", -1));
                    activity.startActivityForResult(intentLoc, 150);
                } else {
                    activity.createCustomToast(R.string.no_contacts_defined,
                            Toast.LENGTH_LONG);
                }
            }
        }
    }
    
    // Same flow as FallReceiver for the heart-rate broadcast: with contacts, it opens the SOS
    // countdown under request code 150; without them, it shows a toast.
    private class HeartRateReceiver extends BroadcastReceiver {
        
        private WeakReference<HomeLauncherActivity> activityRef;
        
        public HeartRateReceiver(HomeLauncherActivity activity) {
            
            activityRef = new WeakReference<HomeLauncherActivity>(activity);
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            HomeLauncherActivity activity = activityRef.get();
            if (activity != null) {
                if (activity.carers.size() > 0) {
                    // start the SOS countdown, which sends an sms to the listed contacts
                    Intent intentLoc = new Intent(activity.getApplicationContext(), SosLocationScreen.class);
                    intentLoc.putExtra(ExitScreen.EXTRA_COUNTDOWN_TEXT, "SOS");
                    intentLoc.putExtra("me.fenvoza.simplephone.library.SOSEvent",
                            intent.getIntExtra("me.fenvoza.simplephone.library.SOSEvent", -1));
                    activity.startActivityForResult(intentLoc, 150);
                } else {
                    activity.createCustomToast(R.string.no_contacts_defined,
                            Toast.LENGTH_LONG);
                }
            }
        }
    }
    
    // Listens for call state and signal strength. It drives the end-call alert, forces the
    // speakerphone during calls and turns the signal level into icons, blinking and flashing.
    private static class PhoneStateHandler extends PhoneStateListener {
        
        private WeakReference<HomeLauncherActivity> activityRef;
        
        public PhoneStateHandler(HomeLauncherActivity activity) {
            
            activityRef = new WeakReference<HomeLauncherActivity>(activity);
        }
        
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            
            HomeLauncherActivity activity = activityRef.get();
            if (activity != null) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        // check if previous state was active; if so, set end
                        // call message
                        if (activity.callActive) {
                            // Cleared before the alert so a later idle state does not repeat the
                            // end-call message.
                            activity.callActive = false;
                            activity.showAlertResource(R.string.end_call, 3, null);
                        }
                        break;
                    
                    // There is no break here, so an off-hook call also runs the speakerphone code
                    // of the ringing case.
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        activity.callActive = true;
                    
                    case TelephonyManager.CALL_STATE_RINGING:
                        // check SharedPrefs for speakerphone settings
                        String key =
                                activity.getString(R.string.preference_key_settings_speakerphone);
                        // The preference defaults to true, so the speakerphone is forced unless
                        // the user turned it off.
                        if (activity.prefs.getBoolean(key, true)) {
                            activity.audioManager.setSpeakerphoneOn(true);
                            // Raises the voice-call stream to its maximum; a flags value of 0
                            // changes the volume without showing the volume UI.
                            activity.audioManager.setStreamVolume(
                                    AudioManager.STREAM_VOICE_CALL,
                                    activity.audioManager
                                            .getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                                    0);
                        }
                        break;
                }
            }
        }
        
        @Override
        public void onSignalStrengthsChanged(SignalStrength strength) {
            
            HomeLauncherActivity activity = activityRef.get();
            if (activity != null) {
                // Only GSM readings are handled; other signal types leave the icons as they are.
                if (strength.isGsm()) {
                    // check whether signal strength is not 0; if it is, start
                    // signal flashing
                    int gsmStrength = strength.getGsmSignalStrength();
                    
                    // 99 is the GSM value for an unknown strength. Below Q the code reads the
                    // tenth space-separated token of the description without its first character;
                    // from Q it uses the negated dBm of the first cell, so -85 dBm becomes 85.
                    if (gsmStrength == 99) {
                        String customStrength = strength.toString();
                        String[] parts = customStrength.split(" ");
                        try {
                            gsmStrength = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? Integer.parseInt(parts[9].substring(1))
                                    : strength.getCellSignalStrengths().isEmpty() ? 99 : -strength.getCellSignalStrengths().get(0).getDbm();
                        } catch (NumberFormatException | IndexOutOfBoundsException e) {
                            // a description in another format: the strength stays unknown (99)
                        }
                    }
                    // Values 1 to 4 count as weak: the sig2 icon is set and blinking starts.
                    // Values of 5 or more, including negated dBm figures, stop blinking and
                    // flashing and leave only the battery icon. Values 0 and 99 mean no network.
                    if (gsmStrength != 0 && gsmStrength != 99) {
                        // check if they are < 5 and set signal level icon,
                        // start blink timer, get operator name and set it
                        if (gsmStrength > 0 && gsmStrength < 5) {
                            activity.signalIcon.setImageResource(R.drawable.sig2);
                            activity.blinkTimer.start();
                            
                            String operatorName = activity.telephonyManager.getNetworkOperatorName();
                            if (operatorName != null && !operatorName.equals("")) {
                                activity.operatorText.setText(operatorName);
                            }
                        } else {
                            activity.blinkTimer.cancel();
                            activity.setFlashing(false);
                            activity.batteryIcon.setVisibility(View.VISIBLE);
                            activity.signalIcon.setVisibility(View.GONE);
                            
                            String operatorName = activity.telephonyManager.getNetworkOperatorName();
                            if (operatorName != null && !operatorName.equals("")) {
                                activity.operatorText.setText(operatorName);
                            }
                        }
                    } else {
                        // No network: the sig1 icon blinks, the status bar flashes, a priority 2
                        // alert is shown and the operator line reads no network.
                        activity.signalIcon.setImageResource(R.drawable.sig1);
                        activity.blinkTimer.start();
                        activity.setFlashing(true);
                        activity.showAlertText(activity.getString(R.string.signal), 2, null);
                        activity.operatorText.setText(R.string.no_network);
                    }
                }
            }
        }
    }
    
    // One class serves two registrations: the sent receiver and the delivered receiver. It turns
    // the broadcast result code into a priority 3 status alert.
    private static class SmsStatusReceiver extends BroadcastReceiver {
        
        boolean isSentReceiver;
        
        private WeakReference<HomeLauncherActivity> activityRef;
        
        public SmsStatusReceiver(HomeLauncherActivity activity, boolean isSentReceiver) {
            
            activityRef = new WeakReference<HomeLauncherActivity>(activity);
            this.isSentReceiver = isSentReceiver;
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            HomeLauncherActivity activity = activityRef.get();
            if (activity != null) {
                if (isSentReceiver) {
                    // RESULT_OK counts as success; any other code, whatever the error, produces
                    // the failure message.
                    if (getResultCode() == Activity.RESULT_OK) {
                        activity.showAlertResource(R.string.sms_sent, 3, null);
                    } else {
                        activity.showAlertResource(R.string.sms_not_sent, 3, null);
                    }
                } else {
                    if (getResultCode() == Activity.RESULT_OK) {
                        activity.showAlertResource(R.string.sms_delivered, 3, null);
                    } else {
                        activity.showAlertResource(R.string.sms_not_delivered, 3, null);
                    }
                }
            }
        }
    }
    
    // Looks at every incoming SMS. Carer status commands update the carer line; other texts become
    // a persistent alert that execute shows.
    private static class IncomingSmsReceiver extends SmsAbstractReceiver {
        
        private String lastMessage;
        
        private WeakReference<HomeLauncherActivity> activityRef;
        
        public IncomingSmsReceiver(HomeLauncherActivity activity) {
            
            activityRef = new WeakReference<HomeLauncherActivity>(activity);
        }
        
        @Override
        public boolean parseTextMessages(SmsMessage[] msgs) {
            
            HomeLauncherActivity activity = activityRef.get();
            if (activity != null) {
                boolean execute = true;
                // execute is reset for each message, so the returned flag and lastMessage reflect
                // only the last message in the array.
                for (SmsMessage sms : msgs) {
                    Log.i("SimplePhone", "msg num: " + sms.getOriginatingAddress() + ", body: "
                            + sms.getMessageBody());
                    execute = true;
                    // The whole body must be the word after lowercasing, with no trimming:
                    // "ACTIVE" matches, but "active " with a trailing space becomes an ordinary
                    // text.
                    if (sms.getMessageBody().toLowerCase().equals("active")
                    || sms.getMessageBody().toLowerCase().equals("inactive")) {
                        Log.i("SimplePhone", "msg body contains active or inactive");
                        for (Contact c : activity.carers) {
                            // PhoneNumberUtils.compare tolerates formatting differences, so a
                            // carer stored with a country code still matches a number that arrives
                            // in local form.
                            if (c.isCarer() && PhoneNumberUtils.compare(c.getNumber(), sms.getOriginatingAddress())) {
                                if (sms.getMessageBody().toLowerCase().equals("active")) {
                                    c.setActive(true);
                                } else
                                    if (sms.getMessageBody().toLowerCase().equals("inactive")) {
                                        c.setActive(false);
                                    }
                                activity.showCarers();
                                Log.i("SimplePhone", "execute = false");
                                // A command from a carer is used up and not shown as a text; the
                                // same word from anyone else stays an ordinary message.
                                execute = false;
                            }
                        }
                    }
                    if (execute) { // not a carer's status: an ordinary incoming text
                        lastMessage = activity.getString(R.string.sms_from)
                                + PhoneStore.getContactNameOrNumber(getOnReceiveContext(),
                                        sms.getOriginatingAddress(), true)
                                + "\n" + sms.getMessageBody();
                        Log.i("SimplePhone", "execute = true");
                    }
                }
                Log.i("SimplePhone", "return: " + execute);
                return execute;
            } else {
                Log.i("SimplePhone", "execute = false");
                return false;
            }
        }
        
        @Override
        public void execute() {
            
            Log.i("SimplePhone", "running execute()...");
            HomeLauncherActivity activity = activityRef.get();
            if (activity != null) {
                AlertItem item =
                        new AlertItem(lastMessage, 1, new MissedCallsTask(activityRef,
                                MessagesRead.class), true);
                item.setType(501);
                activity.showAlert(item);
            }
        }
    }
    
    // Registered on the proximity sensor in onCreate and unregistered in onDestroy; its callbacks
    // do nothing.
    private static class NoopSensorListener implements SensorEventListener {
        
        public NoopSensorListener(HomeLauncherActivity activity) {
            
        }
        
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            
        }
        
        @Override
        public void onSensorChanged(SensorEvent event) {
            
        }
    }
    
    // One listener per visible slot. position is the index in appList, which the Add App branch
    // passes on so the chosen app is inserted at that place.
    private class ButtonClickListener implements OnClickListener {
        
        private int position = -1;
        
        private LauncherAppData appData;
        
        private WeakReference<HomeLauncherActivity> activityRef;
        
        public ButtonClickListener(HomeLauncherActivity activity, int position,
                LauncherAppData appData) {
            
            activityRef = new WeakReference<HomeLauncherActivity>(activity);
            this.position = position;
            this.appData = appData;
        }
        
        @Override
        public void onClick(View v) {
            
            HomeLauncherActivity activity = activityRef.get();
            if (activity != null) {
                // Haptic feedback comes first, so every press vibrates even when the action then
                // fails.
                v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                
                // check for custom intents first
                if (appData.intentAction.equals("Launcher2.call")) {
                    activity.launchActivityForCarer(true, AdvancedCarerViewActivity.class);
                } else
                    if (appData.intentAction.equals("Launcher2.text")) {
                        // Converts an older string value of the advanced-mode preference before
                        // getBoolean reads it, which would otherwise throw ClassCastException.
                        checkTextMessageSetting();
                        if (activity.prefs.getBoolean(
                                getString(R.string.preference_key_settings_advanced_mode),
                                true)) {
                            activity.launchActivityForCarer(false, MessageWriteAdvanced.class);
                        } else {
                            activity.launchActivityForCarer(false, MessagesWriteSimple.class);
                        }
                        
                    } else
                        if (appData.intentAction.equals("Launcher2.locate")) {
                            if (activity.carers.size() > 0) {
                                // start the location countdown, which sends an sms
                                // to the listed contacts
                                Intent intent2 =
                                        new Intent(activity.getApplicationContext(), SosLocationScreen.class);
                                intent2.putExtra(ExitScreen.EXTRA_COUNTDOWN_TEXT, "Location");
                                activity.startActivityForResult(intent2, 350);
                            } else {
                                activity.createCustomToast(R.string.no_contacts_defined,
                                        Toast.LENGTH_LONG);
                            }
                            
                        } else
                            if (appData.intentAction.equals("Launcher2.sos")) {
                                if (activity.carers.size() > 0) {
                                    // start the SOS countdown, which sends an sms
                                    // to the listed contacts
                                    Intent intent2 =
                                            new Intent(activity.getApplicationContext(),
                                                    SosLocationScreen.class);
                                    intent2.putExtra(ExitScreen.EXTRA_COUNTDOWN_TEXT, "SOS");
                                    activity.startActivityForResult(intent2, 150);
                                } else {
                                    activity.createCustomToast(R.string.no_contacts_defined,
                                            Toast.LENGTH_LONG);
                                }
                                
                            } else
                                if (appData.intentAction
                                        .startsWith("Launcher2.selectedCall")) {
                                    
                                    // For an action of "Launcher2.selectedCall:+123", element 1 is
                                    // "+123"; Uri.encode keeps the "+" so the dialled number keeps
                                    // its prefix.
                                    String[] msgParts = appData.intentAction.split(":");
                                    Intent intentT = new Intent(Intent.ACTION_CALL);
                                    intentT.setData(Uri.parse("tel:" + Uri.encode(msgParts[1], "+")));
                                    String numberFormated = PhoneNumberUtils.formatNumber(msgParts[1]);
                                    // The formatted number is written with commit before the call
                                    // starts, so it is stored by the time the call begins.
                                    activity.prefs
                                            .edit()
                                            .putString("custom_caller_outgoing_phone_num",
                                                    numberFormated).commit();
                                    
                                    activity.startActivity(intentT);
                                    
                                } else
                                    if (appData.intentAction.equals("Launcher2.add_app")) {
                                        // Request code 100 with the slot index; onActivityResult
                                        // inserts the chosen app at that index when the result
                                        // code is 101.
                                        Intent appSelectionIntent = new Intent(activity, AppSelectionActivity.class);
                                        appSelectionIntent.putExtra(
                                                "me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_LAUNCHER_INDEX",
                                                position);
                                        
                                        activity.startActivityForResult(appSelectionIntent, 100);
                                        
                                    } else
                                        if (appData.intentAction
                                                .startsWith("Launcher2.outer_approved_app")) {
                                            // Element 1 is the package name.
                                            // getLaunchIntentForPackage returns null when the
                                            // package is not installed or has no launcher
                                            // activity, which leads to the toast.
                                            String[] msgParts =
                                                    appData.intentAction.split(":");
                                            Intent launchIntent = getPackageManager()
                                                    .getLaunchIntentForPackage(
                                                            msgParts[1]);
                                            if (launchIntent != null) {
                                                activity.startActivity(launchIntent);
                                            } else {
                                                activity.createCustomToast(
                                                        "APP NOT INSTALLED!",
                                                        Toast.LENGTH_SHORT);
                                            }
                                        } else
                                    {
                                        // Pages in steps of four. With 10 entries the offset goes
                                        // 0, 4, 8; at 8, 8 + 4 is not below 10, so it wraps to 0
                                        // and the label goes back to apps.
                                        if (appData.intentAction.equals("Launcher2.applications")) {
                                            if (appListOffset + launcherButtons.length < appList.size()) {
                                                appListOffset += launcherButtons.length;
                                            } else {
                                                appListOffset = 0;
                                                ((Button) v).setText(R.string.apps);
                                            }
                                            refreshButtons();
                                            showAppsFrom(appListOffset);
                                        } else
                                            if (appData.intentAction.startsWith("si.mobili.senseview.serviceblebeacons.START")) {
                                                
                                                // The beacon entry whose title is peers works as an
                                                // SOS button with request code 150; any other beacon
                                                // entry opens the peers graph screen.
                                                if (getResources().getString(appData.btnTitle)
                                                        .equalsIgnoreCase("peers")) {
                                                    if (activity.carers.size() > 0) {
                                                        Intent intent2 =
                                                                new Intent(activity.getApplicationContext(), SosLocationScreen.class);
                                                        intent2.putExtra(ExitScreen.EXTRA_COUNTDOWN_TEXT, "SOS");
                                                        activity.startActivityForResult(intent2, 150);
                                                    } else {
                                                        activity.createCustomToast(R.string.no_contacts_defined,
                                                                Toast.LENGTH_LONG);
                                                    }
                                                    
                                                } else {
                                                    Intent i =
                                                            new Intent(activity.getApplicationContext(),
                                                                    SenseViewGraphPeers.class);
                                                    activity.startActivity(i);
                                                    
                                                }
                                            } else
                                                if (appData.intentAction
                                                        .startsWith("si.mobili.senseview.servicebleheartrate.START")) {
                                                    
                                                    Intent i =
                                                            new Intent(activity.getApplicationContext(),
                                                                    SenseViewGraphHR.class);
                                                    activity.startActivity(i);
                                                    
                                                } else
                                                    if (appData.intentAction.startsWith("Launcher2.profile")) {
                                                        
                                                        // Cycles 0, 1, 2, 0, that is normal, vibrate,
                                                        // silent, normal; setProfile changes the ringer and
                                                        // the icon together.
                                                        int currentProfile = getCurrentProfile();
                                                        currentProfile++;
                                                        
                                                        if (currentProfile >= 3) {
                                                            currentProfile = 0;
                                                        }
                                                        
                                                        setProfile(currentProfile);
                                                        
                                                    } else
                                                        if (appData.intentAction.startsWith("Launcher2.wifi")) {
                                                            
                                                            // setWifiEnabled returns false when the request is
                                                            // refused, in which case neither the icon nor the
                                                            // flag changes.
                                                            WifiManager wm =
                                                                    (WifiManager) getSystemService(Context.WIFI_SERVICE);
                                                            boolean result = wm.setWifiEnabled(!wm.isWifiEnabled());
                                                            if (result) {
                                                                updateWifiIcon();
                                                                wifiToggleRequested = true;
                                                            }
                                                            
                                                        } else
                                                            if (appData.intentAction
                                                                    .startsWith("Launcher2.bluetooth")) {
                                                                
                                                                // Enabling sets the flag so the receiver toasts once
                                                                // the adapter is on; disabling clears it, so no
                                                                // toast follows.
                                                                BluetoothAdapter b =
                                                                        BluetoothAdapter.getDefaultAdapter();
                                                                if (b.isEnabled()) {
                                                                    b.disable();
                                                                    bluetoothToggleRequested = false;
                                                                } else {
                                                                    b.enable();
                                                                    bluetoothToggleRequested = true;
                                                                }
                                                                
                                                            } else {
                                                                // Any other string is treated as an implicit intent
                                                                // action; when nothing handles it the exception is
                                                                // caught and a toast is shown.
                                                                try {
                                                                    activity.startActivity(new Intent(
                                                                            appData.intentAction));
                                                                } catch (ActivityNotFoundException e) {
                                                                    
                                                                    e.printStackTrace();
                                                                    activity.createCustomToast(
                                                                            "APP NOT INSTALLED!",
                                                                            Toast.LENGTH_SHORT);
                                                                }
                                                            }
                }
            }
        }
    }
    
    // Receives fixes from the network provider. It stores the coordinates in prefs as strings,
    // feeds them to the weather view, fetches current weather and then settles which of the
    // weather and apps layouts is visible.
    private LocationListener locationListener = new LocationListener() {
        
        @Override
        public void onLocationChanged(Location location) {
            
            // Runs only while a Weather exists; it is null until onResume or the network receiver
            // creates one.
            if (weather != null) {
                prefs.edit().putString("WethLat", location.getLatitude() + "").commit();
                prefs.edit().putString("WethLong", location.getLongitude() + "").commit();
                
                weather.setLocation(location.getLatitude(), location.getLongitude());
                weather.retrieveCurrentWeather();
                
                weatherLayout.setVisibility(View.VISIBLE);
                if (!weatherButtonShown) {
                    weatherLayout.setVisibility(View.VISIBLE);
                    if (!appsButtonShown) {
                        appsLayout.setVisibility(View.VISIBLE);
                    }
                }
                // Whatever the branches above chose, the apps layout ends up hidden here. Only the
                // external-apps preference below can show it again.
                appsLayout.setVisibility(View.GONE);
                updateWeatherButtons();
                // With external apps on: if no applications entry is on the page, the apps layout
                // is shown instead of the weather; if one is shown but no weather button, the
                // weather layout is shown.
                if (prefs.getBoolean("toggle_install_external_apps", false)) {
                    if (!appsButtonShown) {
                        appsLayout.setVisibility(View.VISIBLE);
                        weatherLayout.setVisibility(View.GONE);
                    }
                    
                    else
                        if (appsButtonShown && !weatherButtonShown) {
                            weatherLayout.setVisibility(View.VISIBLE);
                            
                        }
                }
            }
        }
        
        @Override
        public void onProviderDisabled(String provider) {
            
        }
        
        @Override
        public void onProviderEnabled(String provider) {
            
        }
        
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            
        }
    };
    
    // On devices without a hardware menu key, reads the hidden FLAG_NEEDS_MENU_KEY window flag
    // through reflection and adds it. If the field does not exist nothing happens; an access
    // failure is only logged.
    private void addLegacyMenuKeyFlag() {
        
        if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
            try {
                final Field FLAG_NEEDS_MENU_KEY =
                        WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY");
                getWindow().addFlags(FLAG_NEEDS_MENU_KEY.getInt(null));
            } catch (NoSuchFieldException noHackAvailable) {
            } catch (IllegalAccessException noHackAvailable) {
                Log.w("SimplePhone",
                        "Could not access FLAG_NEEDS_MENU_KEY in addLegacyOverflowButton()",
                        noHackAvailable);
            }
        }
    }
    
    // Checked by PermissionsActivity.allPermissionsEnabled; the first entry is not an
    // android.permission name and is passed on as it stands.
    private ArrayList<String> requiredPermissions = new ArrayList<String>();
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        // Built on each onCreate; ANSWER_PHONE_CALLS is added only from Android O, where it
        // exists.
        requiredPermissions.add("permission_draw_over_apps");
        requiredPermissions.add("android.permission.CAMERA");
        
        requiredPermissions.add("android.permission.READ_CONTACTS");
        requiredPermissions.add("android.permission.ACCESS_FINE_LOCATION");
        requiredPermissions.add("android.permission.READ_PHONE_STATE");
        requiredPermissions.add("android.permission.CALL_PHONE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requiredPermissions.add("android.permission.ANSWER_PHONE_CALLS");
        }
        requiredPermissions.add("android.permission.SEND_SMS");
        requiredPermissions.add("android.permission.READ_SMS");
        requiredPermissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        requiredPermissions.add("android.permission.READ_CALL_LOG");
        requiredPermissions.add("android.permission.WRITE_CALL_LOG");
        
        // If permissions are not present, show the permissions activity
        if (!PermissionsActivity.allPermissionsEnabled(this, requiredPermissions)) {
            // Ask for permissions and restart
            Intent intent = new Intent(this, PermissionsActivity.class);
            // The whole list goes to PermissionsActivity so it can ask for the entries that are
            // still missing.
            intent.putExtra("permission_list", requiredPermissions);
            startActivity(intent);
            finish();
        }
        
        setContentView(R.layout.activity_layout_launcher);
        
        addLegacyMenuKeyFlag();
        
        Intent intent = getIntent();
        // This extra is the flag that onResume's recovery path puts on its restart intent; it
        // triggers a toast that the settings were reset.
        if (intent != null && intent.getBooleanExtra("ForceResetExtra", false)) {
            createCustomToast(R.string.reset_settings_because_upgrade, Toast.LENGTH_LONG);
        }
        
        // set installation id
        InstallationId.getInstallationId(this);
        
        // Only the application context is kept, and only weakly.
        appContext = new WeakReference<Context>(this.getApplicationContext());
        
        // The contacts database is synced only when every required permission is granted; the
        // toast appears only when the sync reports a change.
        if (PermissionsActivity.allPermissionsEnabled(this, requiredPermissions)) {
            
            if (PhoneStore.updateContactsDatabase(this)) {
                Toast.makeText(this, "Contacts updated", Toast.LENGTH_LONG).show();
            }
        }
        
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        // Hook for subclasses, called with the default preferences after the layout is set and
        // before the views are wired.
        onPreferencesLoaded(prefs);
        
        scheduler = new ScheduledThreadPoolExecutor(4);
        
        profileIcon = (ImageView) findViewById(R.id.layout_launcher_iv_profile);
        
        bluetoothIcon = (ImageView) findViewById(R.id.layout_launcher_iv_bt);
        
        wifiIcon = (ImageView) findViewById(R.id.layout_launcher_iv_wifi);
        
        statusBarLayout = (LinearLayout) findViewById(R.id.layout_launcher_ll_button_root);
        handler = new Handler();
        // Created before any flashing can start, because the signal and battery callbacks may call
        // setFlashing soon after registration.
        backgroundFlashTask = new BackgroundFlashTask(this);
        
        if (PermissionsActivity.allPermissionsEnabled(this, requiredPermissions)) {
            // Without permissions an empty list stands in, so later size checks and loops work and
            // the SOS buttons show the no-contacts toast.
            carers = PhoneStore.getContacts(getApplicationContext(), true, true);
        } else {
            carers = new ArrayList<Contact>();
        }
        
        // The carer views are found by the id names layout_launcher_tv_carer_0 to _3, with the
        // same show and hide rules as showCarers: green marker when active, red when not.
        carerTexts = new TextView[4];
        for (int i = 0; i < carerTexts.length; i++) {
            carerTexts[i] =
                    (TextView) findViewById(getResources().getIdentifier(
                            "layout_launcher_tv_carer_" + i, "id", getPackageName()));
            carerTexts[i].setVisibility(View.INVISIBLE);
            carerTexts[i].setSelected(true);
            if (i < carers.size() && carers.get(i).isCarer()) {
                carerTexts[i].setVisibility(View.VISIBLE);
                carerTexts[i].setText(carers.get(i).getName());
                if (carers.get(i).isActive()) {
                    carerTexts[i].setCompoundDrawablesWithIntrinsicBounds(getResources()
                            .getDrawable(R.drawable.green_on), null, null, null);
                } else {
                    carerTexts[i].setCompoundDrawablesWithIntrinsicBounds(getResources()
                            .getDrawable(R.drawable.red_off), null, null, null);
                }
            }
        }
        carersLayout = (LinearLayout) findViewById(R.id.layout_launcher_ll_carers);
        
        operatorLayout = (LinearLayout) findViewById(R.id.layout_launcher_ll_operater);
        
        statusBarRoot = (LinearLayout) findViewById(R.id.layout_launcher_ll_statusbar_root);
        
        infoText = (TextView) findViewById(R.id.layout_launcher_tv_info);
        infoText.setEllipsize(TruncateAt.END);
        infoText.setMaxLines(2);
        // Ellipsis is only known after layout. This listener gives a truncated alert without an
        // action an ExitScreenTask, so tapping shows the full text. showAlert's own check may
        // still see the previous layout.
        infoText.getViewTreeObserver().addOnGlobalLayoutListener(
                new OnGlobalLayoutListener() {
                    
                    @Override
                    public void onGlobalLayout() {
                        
                        AlertItem item = currentAlert;
                        if (item != null && item.action == null && isInfoEllipsized()) {
                            item.action = new ExitScreenTask(HomeLauncherActivity.this);
                            statusBarRoot.setOnClickListener(null);
                            statusBarRoot.setOnClickListener(new RunnableClickListener(item.action));
                        }
                    }
                });
        infoText.setVisibility(View.GONE);
        
        alertTimeoutTask = new AlertTimeoutTask(this);
        alerts = new ArrayList<AlertItem>();
        wifiIconTask = new WifiIconTask(this);
        
        weatherLayout = (LinearLayout) findViewById(R.id.layout_launcher_ll_weather);
        appsLayout = (LinearLayout) findViewById(R.id.layout_launcher_ll_apps);
        // The apps button pages exactly like the applications launcher entry; both must be kept in
        // step.
        appsButton = (Button) findViewById(R.id.layout_launcher_btn_apps);
        appsButton.setSelected(true);
        appsButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                if (appListOffset + launcherButtons.length < appList.size()) {
                    appListOffset += launcherButtons.length;
                } else {
                    appListOffset = 0;
                    ((Button) v).setText(R.string.apps);
                }
                refreshButtons();
                showAppsFrom(appListOffset);
            }
        });
        // Must come before any call to refreshButtons or showAppsFrom, which index launcherButtons
        // and buttonWeathers.
        createLauncherButtons();
        weatherLayout.setVisibility(View.GONE);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        
        // Only the offset is restored; onResume later pulls it back if the rebuilt list is
        // shorter.
        if (savedInstanceState != null) {
            // Initialise state menu from saved instance state
            appListOffset = savedInstanceState.getInt("Launcher2.setAppListIndex");
        }
        
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorListener = new NoopSensorListener(this);
        // Registers the do-nothing listener at normal rate on the default proximity sensor;
        // onDestroy unregisters it.
        sensorManager.registerListener(sensorListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
                SensorManager.SENSOR_DELAY_NORMAL);
        
        String operator = telephonyManager.getNetworkOperatorName();
        operatorText = (TextView) findViewById(R.id.layout_launcher_tv_operater);
        // An empty or null operator name shows the no-network text until the signal callback sets
        // a name.
        if (operator != null && !operator.equals("")) {
            operatorText.setText(operator);
        } else {
            operatorText.setText(R.string.no_network);
        }
        
        signalIcon = (ImageView) findViewById(R.id.layout_launcher_iv_signal);
        batteryIcon = (ImageView) findViewById(R.id.layout_launcher_iv_battery);
        // Loaded as an AnimationDrawable so the charging state can assign it to batteryIcon and
        // start it.
        batteryAnim = (AnimationDrawable) getResources().getDrawable(R.drawable.batteryfill_anim);
        
        phoneStateHandler = new PhoneStateHandler(this);
        
        // Each listen() call replaces the events of the listener, so both are requested at once
        telephonyManager.listen(phoneStateHandler, PhoneStateListener.LISTEN_CALL_STATE
                | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        
        // Three seconds per swap; the one second tick interval does nothing because onTick is
        // empty.
        blinkTimer = new BlinkTimer(3000, 1000);
        
        // The flag picks the message pair: true gives sent and not-sent, false gives delivered and
        // not-delivered.
        smsSentReceiver = new SmsStatusReceiver(this, true);
        smsDeliveredReceiver = new SmsStatusReceiver(this, false);
        incomingSmsReceiver = new IncomingSmsReceiver(this);
        
        batteryReceiver = new BatteryReceiver(this);
        
        networkReceiver = new NetworkChangeReceiver(this);
        
        wifiReceiver = new WifiStateReceiver(this);
        
        bluetoothReceiver = new BluetoothStateReceiver(this);
        
        messageReceiver = new MessageReceiver(this);
        
        fallReceiver = new FallReceiver(this);
        
        heartRateReceiver = new HeartRateReceiver(this);
        
        findViewById(R.id.layout_launcher_tv_clock).setTag(R.id.textsizes_exclude, new Object());
        findViewById(R.id.layout_launcher_tv_date).setTag(R.id.textsizes_exclude, new Object());
        
        // The preference defaults to true, so the operator line is shown unless the user chose the
        // carer line.
        if (prefs.getBoolean(
                getString(R.string.preference_key_settings_show_network_operator), true)) {
            operatorLayout.setVisibility(View.VISIBLE);
            infoText.setVisibility(View.GONE);
            carersLayout.setVisibility(View.GONE);
        } else {
            infoText.setVisibility(View.VISIBLE);
            operatorLayout.setVisibility(View.GONE);
            carersLayout.setVisibility(View.VISIBLE);
            showCarers();
        }
    }
    
    // Maps slot index to a themed background: 0 green, 1 yellow, 2 blue, 3 red; any other value
    // gets the placeholder colour.
    public int getButtonColorAttr(int position) { // uses SetTheme.java
                                                  
        switch (position) {
            case 0:
                return SetTheme.getAttributeID(getTheme(), R.attr.btngreen);
            case 1:
                return SetTheme.getAttributeID(getTheme(), R.attr.btnyellow);
            case 2:
                return SetTheme.getAttributeID(getTheme(), R.attr.btnblue);
            case 3:
                return SetTheme.getAttributeID(getTheme(), R.attr.btnred);
            default:
                return SetTheme.getAttributeID(getTheme(), R.attr.btnplaceholder);
        }
    }
    
    @Override
    protected void onResume() {
        
        super.onResume();
        
        // register updater for step counter
        if (stepCounterTask == null)
            stepCounterTask = new StepCounterTask(this, mainHandler);
        if (mainHandler != null) {
            mainHandler.postDelayed(stepCounterTask, 30000l);
        }
        
        adjustTextSizes(findViewById(R.id.layout_launcher_root));
        
        // Syncs the stored profile and icon with the ringer mode the system has now, which may
        // have changed while the launcher was in the background.
        setProfile(getCurrentProfile());
        updateWifiIcon();
        updateBluetoothIcon();
        // An older stored form of this setting is a string, "1" or "0". getBoolean then throws,
        // and the value is rewritten as a boolean. Any other string is simply removed, so the
        // default of true applies afterwards.
        try {
            prefs.getBoolean(getString(R.string.preference_key_settings_advanced_mode), true);
        } catch (ClassCastException ce) {
            String value =
                    prefs.getString(getString(R.string.preference_key_settings_advanced_mode),
                            "1");
            Log.e("exception", "it works " + value);
            prefs.edit()
                    .remove(getString(R.string.preference_key_settings_advanced_mode))
                    .commit();
            
            if (value.equals("1")) {
                prefs.edit()
                        .putBoolean(
                                getString(R.string.preference_key_settings_advanced_mode),
                                true).commit();
            } else
                if (value.equals("0")) {
                    prefs.edit()
                            .putBoolean(
                                    getString(R.string.preference_key_settings_advanced_mode),
                                    false).commit();
                }
        }
        
        String LoadAppkey = "me.fenvoza.simplephone.library.LoadApps.FirstTime_Third";
        // Runs once per install, guarded by its own key: it clears the saved launcher-app
        // preferences file and turns the external apps toggle on.
        if (prefs.getBoolean(LoadAppkey, true)) {
            SharedPreferences prefsSaved =
                    getSharedPreferences("me.fenvoza.simplephone.preferences.LauncherSetApps",
                            Context.MODE_PRIVATE);
            prefsSaved.edit().clear().commit();
            prefs.edit().putBoolean(LoadAppkey, false).commit();
            prefs.edit().putBoolean("toggle_install_external_apps", true).commit();
        }
        
        carers = PhoneStore.getContacts(getApplicationContext(), true, true);
        
        // An alert on screen keeps the info line; otherwise the carer or operator line is redrawn
        // from the fresh contacts.
        if (currentAlert == null) {
            showCarers_or_operator();
        }
        
        if (!receiversRegistered) {
            // Set before the calls, so onDestroy unregisters the whole set in one block.
            receiversRegistered = true;
            
            registerReceiver(smsSentReceiver, new IntentFilter(
                    "me.fenvoza.simplephone.library.SmsMessage.SENT"));
            registerReceiver(smsDeliveredReceiver, new IntentFilter(
                    "me.fenvoza.simplephone.library.SmsMessage.DELIVERED"));
            registerReceiver(incomingSmsReceiver, new IntentFilter(
                    Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
            
            registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            
            registerReceiver(wifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
            registerReceiver(bluetoothReceiver, new IntentFilter(
                    BluetoothAdapter.ACTION_STATE_CHANGED));
            
            registerReceiver(messageReceiver, new IntentFilter(
                    "me.fenvoza.simplephone.library.messaging.receiver"));
            registerReceiver(carersReceiver, new IntentFilter(
                    "me.fenvoza.simplephone.library.MESSAGE_PROCESSED_CARER"));
            
            // From Android 13, RECEIVER_NOT_EXPORTED limits these two receivers to broadcasts sent
            // from inside the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(fallReceiver, new IntentFilter(
                        "me.fenvoza.simplephone.library.fall.RECEIVED"),
                        Context.RECEIVER_NOT_EXPORTED);
                registerReceiver(heartRateReceiver, new IntentFilter(
                        "me.fenvoza.simplephone.library.hr.RECEIVED"),
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(fallReceiver, new IntentFilter(
                        "me.fenvoza.simplephone.library.fall.RECEIVED"));
                registerReceiver(heartRateReceiver, new IntentFilter(
                        "me.fenvoza.simplephone.library.hr.RECEIVED"));
            }
            
            // Wi-Fi state changes reach both this receiver and wifiReceiver: one refreshes the
            // weather, the other the icon.
            IntentFilter intentF = new IntentFilter();
            intentF.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentF.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            registerReceiver(networkReceiver, intentF);
            
        }
        
        // Without a ready SIM a priority 3 alert is shown and the call log is not checked for
        // missed calls.
        if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
            showAlertResource(R.string.no_sim, 3, null);
        } else {
            checkMissedCalls();
        }
        
        checkUnreadTexts();
        
        PhoneStore.putDefaultLauncherApps(this);
        
        // SHOW temperature alert
        boolean showTheTemperature =
                prefs.getBoolean(
                        getString(R.string.preference_key_settings_temperature), true);
        
        boolean previousStateSaved = true;
        // Compares the temperature setting with the last stored copy, which defaults to true, and
        // calls goHomeMethod only when they differ.
        if (showTheTemperature != prefs.getBoolean("temperature_on_off_check", previousStateSaved)) {
            prefs.edit().putBoolean("temperature_on_off_check", showTheTemperature).commit();
            goHomeMethod();
        }
        
        // The list is rebuilt fully here, so entries added in onActivityResult last only because
        // they were saved with saveLauncherApps.
        appList = PhoneStore.getSavedLauncherApps(this);
        // Insert the "Call" launcher activity
        appList.add(0, new LauncherAppData(R.string.call, "",
                R.drawable.call_launcher,
                R.string.btn_help_call, "Launcher2.call", getPackageName()));
        
        // Insert the "Add App" launcher activity
        appList.add(new LauncherAppData(R.string.add_app, "", 0,
                R.string.help_change_or_add_app, "Launcher2.add_app", getPackageName()));
        
        // Restrict the appListOffset if it is out of bounds
        if (appListOffset >= appList.size()) {
            // Steps back one page only: an offset of 8 with a list now of size 6 becomes 4.
            appListOffset = appListOffset - launcherButtons.length;
        }
        // Clears the buttons and slot weathers before showAppsFrom draws the page again.
        refreshButtons();
        
        showHelp = prefs.getBoolean("show_help", true);
        
        // Resources.NotFoundException comes from a saved entry whose resource no longer exists.
        // Recovery clears every default preference, schedules Splash 100 ms ahead through
        // AlarmManager and ends the process; the alarm survives the exit and restarts the app.
        try {
            showAppsFrom(appListOffset);
        } catch (android.content.res.Resources.NotFoundException e) {
            // The apps could not be read: reset ALL SharedPrefs to get back to
            // a working state
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.commit();
            
            // Restart through the Splash activity with the force reset flag
            Intent i = new Intent(getApplicationContext(), Splash.class);
            i.putExtra("ForceResetExtra", true);
            // The request code names this PendingIntent; FLAG_CANCEL_CURRENT replaces any earlier
            // one with the same code.
            int mPendingIntentId = 123456;
            PendingIntent mPendingIntent =
                    PendingIntent.getActivity(getApplicationContext(), mPendingIntentId, i,
                            PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr =
                    (AlarmManager) getApplicationContext().getSystemService(
                            Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100,
                    mPendingIntent);
            System.exit(0);
        }
        
        // check that appsButton should show
        Log.d("SimplePhone", "1 ");
        // With external apps off, both extra layouts are hidden and the offset goes back to 0,
        // after the page was already drawn.
        if (!prefs.getBoolean("toggle_install_external_apps", false)) {
            Log.d("SimplePhone", "2 ");
            weatherLayout.setVisibility(View.GONE);
            appsLayout.setVisibility(View.GONE);
            
            if (appListOffset != 0) {
                appListOffset = 0;
            }
            
        } else {
            Log.d("SimplePhone", "3 ");
            if (!appsButtonShown) {
                Log.d("SimplePhone", "4 ");
                appsLayout.setVisibility(View.VISIBLE);
                weatherLayout.setVisibility(View.GONE);
            }
            
        }
        
        // The old Weather is cleared before a new one is made for the same layout.
        if (weather != null) {
            weather.clearWeather();
        }
        
        if (!weatherButtonShown) {
            weather = new Weather(weatherLayout, this);
            
            String provider = "network";
            // Location updates are requested only when the network provider exists on the device.
            if (provider != null && locationManager.getAllProviders().contains(provider)) {
                // 0,0 for time in ms and distance in m because it should
                // happen quickly
                locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
            }
        }
        
        // Must follow the appList rebuild, because the services started depend on the entries in
        // the list.
        startSensorServices();
        
        showButtonText =
                prefs.getBoolean(
                        getString(R.string.preference_key_settings_show_text_launcher_btns),
                        true);
        Log.d("SimplePhone", "mainButtonsDisplayText: " + showButtonText);
        
        // Applied after showAppsFrom, which bound the labels this pass shows or hides.
        updateButtonTextVisibility();
        
    }
    
    // ------------------------
    // PROMO DIALOG
    
    boolean promoDoNotShow = false;
    
    // Keeps onStart from stacking a second promo dialog; it is cleared on dismiss.
    boolean promoShowing = false;
    
    @Override
    protected void onStart() {
        
        super.onStart();
        
        // Runs on every start, so the opt-out and the other conditions are checked again each
        // time.
        showPromoDialog();
    }
    
    private void showPromoDialog() {
        
        // The dialog is skipped when the package name differs, the user opted out, the current
        // time is past a fixed cutoff in milliseconds, or a dialog is already open.
        promoDoNotShow = prefs.getBoolean("seniors_home_promo_do_not_show", false);
        
        // Don't show promo if disabled, expired or already showing
        if (!getPackageName().equals("me.fenvoza.simplephone") || promoDoNotShow
                || System.currentTimeMillis() > 1496966400000L || promoShowing) {
            return;
        }
        promoShowing = true;
        
        LinearLayout content =
                (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_simple_do_not_show,
                        null, false);
        
        final ImageButton doNotShowIcon =
                (ImageButton) content.findViewById(R.id.do_not_show_ib);
        final Button doNotShowButton =
                (Button) content.findViewById(R.id.do_not_show_button);
        final Button voteButton =
                (Button) content.findViewById(R.id.btn_vote);
        
        // The check icon reflects the saved choice before the user touches anything.
        updatePromoButton(doNotShowIcon, promoDoNotShow);
        
        // The icon and the button toggle the same flag and save it with apply, which writes in the
        // background.
        doNotShowIcon.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                promoDoNotShow = !promoDoNotShow;
                prefs.edit().putBoolean("seniors_home_promo_do_not_show", promoDoNotShow).apply();
                updatePromoButton(doNotShowIcon, promoDoNotShow);
            }
        });
        
        doNotShowButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                promoDoNotShow = !promoDoNotShow;
                prefs.edit().putBoolean("seniors_home_promo_do_not_show", promoDoNotShow).apply();
                updatePromoButton(doNotShowIcon, promoDoNotShow);
            }
        });
        
        final Dialog dial = new Dialog(this);
        
        dial.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dial.setContentView(content);
        // Clearing the flag on dismiss lets the next onStart show the dialog again unless the user
        // opted out.
        dial.setOnDismissListener(new OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialog) {
                
                promoShowing = false;
            }
        });
        dial.show();
        
        // The vote button closes the dialog, opts out permanently and opens a web page with
        // ACTION_VIEW.
        voteButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                dial.dismiss();
                promoDoNotShow = true;
                prefs.edit().putBoolean("seniors_home_promo_do_not_show", promoDoNotShow).apply();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("https://www.seniorhomes.com/p/2017-best-phone-apps/#launchers")));
            }
        });
    }
    
    // Green with a check mark when opted out, red with a cross otherwise.
    private void updatePromoButton(ImageButton promoButton, boolean promoDoNotShow) {
        
        if (promoDoNotShow) {
            promoButton
                    .setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btngreen));
            promoButton.setImageResource(R.drawable.check_yes);
        } else {
            promoButton.setBackgroundResource(R.drawable.btn_red);
            promoButton.setImageResource(R.drawable.check_no);
        }
    }
    
    // PROMO DIALOG END
    // ------------------------
    
    private void startSensorServices() {
        
        // IF SENSORVIEW SERVICES ARE SET AS LAUNCHER BUTTONS, THEY WILL BE
        // STARTED HERE
        
        for (LauncherAppData lad : appList) {
            // Starts an external service for each sensor entry in appList through an explicit
            // component, passing the stored device address and a set of data flags. It then starts
            // this app's own sensor services whose enabling preferences are on, each default off.
            if (lad.packageName.equalsIgnoreCase("si.mobili.senseview.serviceblebeacons")) {
                // start SenseViewServiceBLEBeacons
                
                String peersMacAddress =
                        prefs.getString("me.fenvoza.simplephone.library.sensors.peers_mac",
                                "00:00:00:00:00:00");
                
                Intent i = new Intent();
                i.setClassName("si.mobili.senseview.serviceblebeacons",
                        "si.mobili.senseview.serviceblebeacons.SenseViewServiceBLEBeacons");
                // The address preference has a default, so the extra is always present even when
                // no device has been set.
                i.putExtra("si.mobili.senseview.MACAddressExtraAPR", peersMacAddress);
                i.putExtra("si.mobili.senseview.ConnectServiceSetupDB", true);
                i.putExtra("si.mobili.senseview.ConnectServiceSetupTXT", false);
                i.putExtra("si.mobili.senseview.FileDirExtra", "BrineTra");
                
                // Pick only the preferences neccessary to avoid unnecessary
                // dataflow
                i.putExtra("si.mobili.senseview.DataBCNAPRPA", true);
                i.putExtra("si.mobili.senseview.DataBCNAPRTS", true);
                i.putExtra("si.mobili.senseview.DataBCNAPRFD", true);
                
                startService(i);
                
                // Only the entry titled like the peers_steps string shows a reading, so only it
                // triggers an immediate label refresh.
                if (getResources().getString(lad.btnTitle)
                        .equalsIgnoreCase(getResources().getString(R.string.peers_steps))) {
                    refreshSenseViewValues();
                    
                }
                
            } else
                if (lad.packageName.equalsIgnoreCase("si.mobili.senseview.servicebleheartrate")) {
                    
                    // The heart-rate service gets one data flag and always triggers a label
                    // refresh.
                    String lehrMacAddress =
                            prefs.getString("me.fenvoza.simplephone.library.sensors.lehr_mac",
                                    "00:00:00:00:00:00");
                    Intent ii = new Intent();
                    ii.setClassName("si.mobili.senseview.servicebleheartrate",
                            "si.mobili.senseview.servicebleheartrate.SenseViewServiceBLESensorHeartRate");
                    ii.putExtra("si.mobili.senseview.MACAddressExtra", lehrMacAddress);
                    ii.putExtra("si.mobili.senseview.ConnectServiceSetupDB", true);
                    ii.putExtra("si.mobili.senseview.ConnectServiceSetupTXT", false);
                    ii.putExtra("si.mobili.senseview.FileDirExtra", "BrineTra");
                    
                    // Pick only the preferences neccessary to avoid
                    // unnecessary dataflow
                    ii.putExtra("si.mobili.senseview.DataLEHHRMHR", true);
                    
                    startService(ii);
                    
                    refreshSenseViewValues();
                    
                } else
                    if (lad.packageName
                            .equalsIgnoreCase("si.mobili.senseview.servicemytech")) {
                        
                        // Same pattern as the other external services, with three data flags,
                        // followed by a label refresh.
                        String mytechMacAddress =
                                prefs.getString("me.fenvoza.simplephone.library.sensors.mytech_mac",
                                        "00:00:00:00:00:00");
                        Intent iimytech = new Intent();
                        iimytech.setClassName("si.mobili.senseview.servicemytech",
                                "si.mobili.senseview.servicemytech.SenseViewServiceMytech");
                        iimytech.putExtra("si.mobili.senseview.MACAddressExtra", mytechMacAddress);
                        iimytech.putExtra("si.mobili.senseview.ConnectServiceSetupDB", true);
                        iimytech.putExtra("si.mobili.senseview.ConnectServiceSetupTXT", false);
                        iimytech.putExtra("si.mobili.senseview.FileDirExtra", "BrineTra");
                        
                        // Pick only the preferences neccessary to avoid
                        // unnecessary dataflow
                        iimytech.putExtra("si.mobili.senseview.DataMYTDIA", true);
                        iimytech.putExtra("si.mobili.senseview.DataMYTSYS", true);
                        iimytech.putExtra("si.mobili.senseview.DataMYTHRA", true);
                        
                        startService(iimytech);
                        
                        refreshSenseViewValues();
                        
                    } else
                        if (lad.packageName
                                .equalsIgnoreCase("si.mobili.senseview.servicezephyr")) {
                            
                            // Asks for the full set of data channels, followed by a label refresh.
                            String bh3MacAddress =
                                    prefs.getString("me.fenvoza.simplephone.library.sensors.bh3_mac",
                                            "00:00:00:00:00:00");
                            Intent iibh3 = new Intent();
                            iibh3.setClassName("si.mobili.senseview.servicezephyr",
                                    "si.mobili.senseview.servicezephyr.SenseViewServiceZephyrBioHarness");
                            iibh3.putExtra("si.mobili.senseview.MACAddressExtra", bh3MacAddress);
                            iibh3.putExtra("si.mobili.senseview.ConnectServiceSetupDB", true);
                            iibh3.putExtra("si.mobili.senseview.ConnectServiceSetupTXT", false);
                            iibh3.putExtra("si.mobili.senseview.FileDirExtra", "BrineTra");
                            
                            // Pick only the preferences neccessary to avoid
                            // unnecessary dataflow
                            iibh3.putExtra("si.mobili.senseview.DataZEPGPAHR", true);
                            iibh3.putExtra("si.mobili.senseview.DataZEPGPARR", true);
                            iibh3.putExtra("si.mobili.senseview.DataZEPGPAST", true);
                            iibh3.putExtra("si.mobili.senseview.DataZEPGPAPO", true);
                            iibh3.putExtra("si.mobili.senseview.DataZEPGPAAC", true);
                            iibh3.putExtra("si.mobili.senseview.DataZEPGPABS", true);
                            iibh3.putExtra("si.mobili.senseview.DataZEPGPAOK", true);
                            iibh3.putExtra("si.mobili.senseview.DataZEPECG", true);
                            iibh3.putExtra("si.mobili.senseview.DataZEPACCX", true);
                            iibh3.putExtra("si.mobili.senseview.DataZEPACCY", true);
                            iibh3.putExtra("si.mobili.senseview.DataZEPACCZ", true);
                            iibh3.putExtra("si.mobili.senseview.DataZEPACCA", true);
                            iibh3.putExtra("si.mobili.senseview.DataZEPACCPM", true);
                            iibh3.putExtra("si.mobili.senseview.DataZEPRTR", true);
                            iibh3.putExtra("si.mobili.senseview.DataZEPRTRA", true);
                            iibh3.putExtra("si.mobili.senseview.DataZEPRTRAD", true);
                            iibh3.putExtra("si.mobili.senseview.DataZEPPSDPDT", true);
                            iibh3.putExtra("si.mobili.senseview.DataZEPPSDPET", true);
                            
                            startService(iibh3);
                            
                            refreshSenseViewValues();
                            
                        }
            
        }
        
        if (prefs.getBoolean(
                getString(R.string.preference_key_settings_enable_sensor_internal),
                false)) {
            
            Log.v(logTag, "starting android service " + getApplication().getPackageName());
            
            // The class name is this app's package name plus a suffix, so the service must be
            // declared in this package.
            Intent iAcc = new Intent();
            iAcc.setClassName(getApplication().getPackageName(), getApplication()
                    .getPackageName() + ".IoToolSensorServiceSPDevice");
            
            // getName keeps only the last path segment, so the extra carries "SimplePhone" and not
            // the full storage path.
            File mFile =
                    new File(Environment.getExternalStorageDirectory().toString() + "/"
                            + "SimplePhone");
            
            iAcc.putExtra("io.mellevex.iotool.UseServicePreferencesExtra", true);
            iAcc.putExtra("io.mellevex.iotool.ServiceSetupDB", true);
            iAcc.putExtra("io.mellevex.iotool.FileDirExtra", mFile.getName());
            iAcc.putExtra("io.mellevex.iotool.ServiceSetupBroadcast", true);
            iAcc.putExtra("io.mellevex.iotool.AllowAnalytics", true);
            
            iAcc.putExtra("io.mellevex.iotool.DataAccelerometerAbsolute@SPDevice",
                    true);
            
            startService(iAcc);
            
        }
        
        if (prefs.getBoolean(
                getString(R.string.preference_key_settings_enable_sensor_pers),
                false)) {
            
            Log.v(logTag, "starting PERS service");
            
            // Same setup as the service above, with a different class suffix and two data flags.
            Intent iAcc = new Intent();
            iAcc.setClassName(getApplication().getPackageName(), getApplication()
                    .getPackageName() + ".IoToolSensorServiceSPActivePERS");
            
            File mFile =
                    new File(Environment.getExternalStorageDirectory().toString() + "/SimplePhone");
            
            iAcc.putExtra("io.mellevex.iotool.UseServicePreferencesExtra", true);
            iAcc.putExtra("io.mellevex.iotool.ServiceSetupDB", true);
            iAcc.putExtra("io.mellevex.iotool.FileDirExtra", mFile.getName());
            iAcc.putExtra("io.mellevex.iotool.ServiceSetupBroadcast", true);
            iAcc.putExtra("io.mellevex.iotool.AllowAnalytics", true);
            
            iAcc.putExtra("io.mellevex.iotool.DataPanic@SPActivePERS", true);
            iAcc.putExtra("io.mellevex.iotool.DataFallDetected@SPActivePERS", true);
            
            startService(iAcc);
            
        }
        
        if (prefs.getBoolean(
                getString(R.string.preference_key_settings_enable_sensor_miband2),
                false)) {
            
            Log.v(logTag, "starting MiBand2 service");
            
            // Same setup again, with its own class suffix and a single data flag.
            Intent iAcc = new Intent();
            iAcc.setClassName(getApplication().getPackageName(), getApplication()
                    .getPackageName() + ".IoToolSensorServiceSPXiaomiMiBand2");
            
            File mFile =
                    new File(Environment.getExternalStorageDirectory().toString() + "/SimplePhone");
            
            iAcc.putExtra("io.mellevex.iotool.UseServicePreferencesExtra", true);
            iAcc.putExtra("io.mellevex.iotool.ServiceSetupDB", true);
            iAcc.putExtra("io.mellevex.iotool.FileDirExtra", mFile.getName());
            iAcc.putExtra("io.mellevex.iotool.ServiceSetupBroadcast", true);
            iAcc.putExtra("io.mellevex.iotool.AllowAnalytics", true);
            
            iAcc.putExtra("io.mellevex.iotool.DataHeartRate@SPXiaomiMiBand2", true);
            
            startService(iAcc);
            
        }
        
    }
    
    private void updateButtonTextVisibility() {
        
        // When hiding, every label except Add App is hidden; when showing, only labels of enabled
        // buttons come back, so Launcher2.none slots stay blank.
        if (!showButtonText) {
            for (LauncherButton lb : launcherButtons) {
                if (!lb.getLabel().getText().toString().equals(getString(R.string.add_app))) {
                    lb.getLabel().setVisibility(View.INVISIBLE);
                }
            }
        } else {
            for (LauncherButton lb : launcherButtons) {
                if (lb.getButton().isEnabled()) {
                    lb.getLabel().setVisibility(View.VISIBLE);
                }
            }
        }
    }
    
    @Override
    protected void onPause() {
        
        super.onPause();
        
        // Removing updates
        locationManager.removeUpdates(locationListener);
        
        // Stops the step-counter chain; nulling the field makes onResume create a fresh task.
        if (mainHandler != null)
            mainHandler.removeCallbacks(stepCounterTask);
        stepCounterTask = null;
        
        // Pending toggle toasts are dropped so a state change seen after returning does not
        // confirm an old request.
        wifiToggleRequested = false;
        bluetoothToggleRequested = false;
    }
    
    @Override
    protected void onDestroy() {
        
        super.onDestroy();
        
        Log.e("SimplePhone", "ON DESTROY");
        
        // Dropping the button array leaves later callbacks nothing to draw into;
        // refreshSenseViewValues would then throw when it iterates it.
        launcherButtons = null;
        
        // LISTEN_NONE stops both call-state and signal callbacks from the single listen
        // registration.
        telephonyManager.listen(phoneStateHandler, PhoneStateListener.LISTEN_NONE);
        sensorManager.unregisterListener(sensorListener);
        sensorListener = null;
        
        if (receiversRegistered) {
            receiversRegistered = false;
            
            unregisterReceiver(smsSentReceiver);
            unregisterReceiver(smsDeliveredReceiver);
            unregisterReceiver(incomingSmsReceiver);
            unregisterReceiver(batteryReceiver);
            unregisterReceiver(networkReceiver);
            unregisterReceiver(wifiReceiver);
            unregisterReceiver(bluetoothReceiver);
            unregisterReceiver(fallReceiver);
            unregisterReceiver(heartRateReceiver);
            // Outstanding online-status requests are cancelled before the receiver is
            // unregistered.
            messageReceiver.cancelOnlineStatusRequests();
            unregisterReceiver(messageReceiver);
            unregisterReceiver(carersReceiver);
            
            smsSentReceiver = null;
            smsDeliveredReceiver = null;
            incomingSmsReceiver = null;
            batteryReceiver = null;
            networkReceiver = null;
            wifiReceiver = null;
            bluetoothReceiver = null;
            messageReceiver = null;
            fallReceiver = null;
            heartRateReceiver = null;
        }
        
        batteryAnim = null;
        
        // Detaches drawables in the view tree so the destroyed activity's bitmaps can be freed.
        SimplePhoneActivity.unbindDrawables(findViewById(R.id.layout_launcher_root));
        
        if (wifiIconFuture != null) {
            Log.d("SimplePhone", "canceling wifi icon update");
            // cancel(false) lets a poll already running finish but stops any further runs.
            wifiIconFuture.cancel(false);
            wifiIconFuture = null;
        }
        
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        
        super.onSaveInstanceState(outState);
        
        // Save away the appListOffset for potential saved instance state
        // later
        outState.putInt("Launcher2.setAppListIndex", appListOffset);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        
        super.onWindowFocusChanged(hasWindowFocus);
        
        hasFocus = hasWindowFocus;
        // Focus gain starts the animation if charging began while unfocused, and otherwise stops
        // it.
        if (hasWindowFocus) {
            // The charging animation only runs while the window has focus
            if (batteryCharging) {
                batteryIcon.setImageDrawable(batteryAnim);
                batteryAnim.start();
            } else {
                batteryAnim.stop();
            }
        }
    }
    
    // The stored profile counts only while it matches the real ringer mode (0 normal, 1 vibrate, 2
    // silent). If it is missing or stale, it is derived from the ringer: a stored 1 with the
    // ringer now normal gives 0.
    private int getCurrentProfile() {
        
        int profile = prefs.getInt(getString(R.string.preference_key_current_profile), -1);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        boolean rightProfile = false;
        if (profile == 2 && audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            rightProfile = true;
        } else
            if (profile == 1
                    && audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                rightProfile = true;
            } else
                if (profile == 0 && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    rightProfile = true;
                }
        
        if (profile == -1 || !rightProfile) {
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    profile = 2;
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    profile = 1;
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    profile = 0;
                    break;
            }
        }
        return profile;
    }
    
    private void setProfile(int profile) {
        
        // Saved with commit before the ringer changes, so getCurrentProfile finds the two in
        // agreement.
        prefs.edit().putInt(getString(R.string.preference_key_current_profile), profile)
                .commit();
        
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        
        // Values other than 0 to 2 are saved but change neither the icon nor the ringer.
        switch (profile) {
            case 0:
                profileIcon.setImageResource(R.drawable.profile_pic_speaker);
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                
                break;
            case 1:
                profileIcon.setImageResource(R.drawable.profile_pic_vibrate);
                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                
                break;
            case 2:
                profileIcon.setImageResource(R.drawable.profile_pic_mute);
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                
                break;
        }
    }
    
    /*
     * ACTIVITY RESULT
     */
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        super.onActivityResult(requestCode, resultCode, data);
        
        // Request 150 is the SOS countdown. 250 means cancelled. 750 means the message still has
        // to go out: the number is taken from prefs and GPSMessageService is started unless it is
        // already running. Any other code means it was already sent.
        if (requestCode == 150) {
            // set status app SOS has done
            if (resultCode == 250) {
                showAlertResource(R.string.sos_canceled, 3, null);
            } else
                if (resultCode == 750) {
                    String number = prefs.getString(".sosLocationPhoneNum", "");
                    boolean hasService =
                            PhoneStore.isServiceRunning(this,
                                    "me.fenvoza.library.core.GPSMessageService");
                    if (!hasService) {
                        // send the sos message directly, if the location
                        // service is not started
                        Intent i =
                                new Intent(this, me.fenvoza.library.core.GPSMessageService.class);
                        i.putExtra("PhoneNum", number);
                        i.putExtra("Message", "SOS");
                        startService(i);
                    }
                    // reset the number
                    prefs.edit().putString(".sosLocationPhoneNum", "").commit();
                } else {
                    showAlertResource(R.string.sos_msg_send, 3, null);
                }
        } else
            if (requestCode == 350) {
                // set status app location has done
                if (resultCode == 450) {
                    // Request 350 is the location countdown. 450 means cancelled, 550 means no
                    // location, 850 sends through the service, and any other code means it was
                    // already sent.
                    showAlertResource(R.string.location_canceled, 3, null);
                } else
                    if (resultCode == 550) {
                        showAlertResource(R.string.no_location, 3, null);
                    } else
                        if (resultCode == 850) {
                            String number = prefs.getString(".sosLocationPhoneNum", "");
                            boolean hasService =
                                    PhoneStore.isServiceRunning(this,
                                            "me.fenvoza.library.core.GPSMessageService");
                            if (!hasService) {
                                // send the location message directly, if the
                                // location service is not started
                                Intent i =
                                        new Intent(this, me.fenvoza.library.core.GPSMessageService.class);
                                i.putExtra("PhoneNum", number);
                                i.putExtra("Message", "Locate");
                                startService(i);
                            }
                            // reset the number
                            prefs.edit().putString(".sosLocationPhoneNum", "").commit();
                        } else {
                            showAlertResource(R.string.loc_send, 3, null);
                        }
            } else
                if ((requestCode == 100) && (resultCode == 101)) {
                    // The slot index comes back in the result so the app is inserted where the
                    // user pressed Add App.
                    int targetBtn =
                            data.getIntExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_LAUNCHER_INDEX", -1);
                    LauncherAppData customAppLad =
                            (LauncherAppData) data
                                    .getParcelableExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_SELECTED_APP");
                    
                    // A beacon app titled peers takes the place of the SOS entry, which is removed
                    // first; the index is then lowered by one to allow for the removed entry.
                    if (customAppLad.packageName
                            .startsWith("si.mobili.senseview.serviceblebeacons")
                            && getResources().getString(customAppLad.btnTitle)
                                    .equalsIgnoreCase(getResources().getString(R.string.peers))) {
                        removeSosButton();
                        targetBtn--;
                    }
                    appList.add(targetBtn, customAppLad);
                    // Saved at once, because onResume rebuilds appList from the saved data.
                    PhoneStore.saveLauncherApps(this, appList);
                    
                    refreshButtons();
                    // If there are more than four apps, allow to switch
                    // to another app list
                    if (appList.size() > 4) {
                        prefs.edit().putBoolean("toggle_install_external_apps", true).commit();
                    }
                    
                    showAppsFrom(appListOffset);
                    
                }
    }
    
    /*
     * HELPER METHODS
     */
    private void updateWifiIcon() {
        
        // Draws the Wi-Fi icon from the current state and manages its own two-second poll: it
        // starts the poll when Wi-Fi is enabled and stops it otherwise.
        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
        
        if (wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            
            int wifiRssi = wm.getConnectionInfo().getRssi();
            // calculateSignalLevel with 3 levels buckets the RSSI into 0, 1 or 2, matching the
            // one-, two- and three-bar images.
            int signalLevel = WifiManager.calculateSignalLevel(wifiRssi, 3);
            
            switch (signalLevel) { // values 0 1 2 mean one dot, two dots,
                                   // and three dots
                case 0:
                    wifiIcon.setImageResource(R.drawable.wifi_signal_1);
                    break;
                
                case 1:
                    wifiIcon.setImageResource(R.drawable.wifi_signal_2);
                    break;
                
                case 2:
                    wifiIcon.setImageResource(R.drawable.wifi_signal_3);
                    break;
            }
            // Only the first call schedules the poll. It runs at once and then every two seconds,
            // and each run comes back here, finds the future set and only redraws.
            if (wifiIconFuture == null) {
                wifiIconFuture =
                        scheduler.scheduleAtFixedRate(wifiIconTask, 0, 2000, TimeUnit.MILLISECONDS);
            }
        } else {
            wifiIcon.setImageResource(R.drawable.wifi_signal_0);
            // Once Wi-Fi is off the poll cancels itself, so nothing polls a disabled radio.
            if (wifiIconFuture != null) {
                Log.d("SimplePhone", "canceling wifi icon update");
                wifiIconFuture.cancel(false);
                wifiIconFuture = null;
            }
        }
    }
    
    private void updateBluetoothIcon() {
        
        // Reads the default adapter each time, so the icon always reflects the current state.
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            bluetoothIcon.setImageResource(R.drawable.bluetooth_on);
        } else {
            bluetoothIcon.setImageResource(R.drawable.bluetooth_off);
        }
    }
    
    private void removeSosButton() {
        
        // Removes the first entry whose title reads SOS, ignoring case. The break after remove is
        // required, because continuing the for-each loop over a changed list throws
        // ConcurrentModificationException.
        int i = 0;
        for (LauncherAppData lad : appList) {
            if (lad.btnTitle != 0 && getResources().getString(lad.btnTitle).equalsIgnoreCase("SOS")) {
                appList.remove(i);
                
                createCustomToast(
                        getResources().getString(
                                R.string.peers_replaces_sos_message),
                        Toast.LENGTH_LONG);
                break;
            }
            i++;
        }
        
    }
    
    @SuppressWarnings("deprecation")
    private void checkMissedCalls() {
        
        // Asks the call log only for missed calls still flagged new, newest first; only the newest
        // one is shown.
        String strOrder = android.provider.CallLog.Calls.DATE + " DESC";
        String[] strFields =
                { android.provider.CallLog.Calls.TYPE, android.provider.CallLog.Calls.NUMBER,
                        android.provider.CallLog.Calls.DATE, android.provider.CallLog.Calls.NEW };
        
        Uri CALLLOG_CONTENT_URI = CallLog.Calls.CONTENT_URI;
        
        String strWhere =
                android.provider.CallLog.Calls.TYPE + "=" + android.provider.CallLog.Calls.MISSED_TYPE + " AND "
                + android.provider.CallLog.Calls.NEW + "=" + "1";
        Cursor mCallCursor =
                getContentResolver().query(CALLLOG_CONTENT_URI, strFields, strWhere, null,
                        strOrder);
        
        if (mCallCursor == null) {
            return;
        }
        
        final int count = mCallCursor.getCount();
        
        // The cursor is moved before it is read; with a count of 0 no column is read.
        mCallCursor.moveToFirst();
        
        // Get missed calls
        if (count > 0) {
            int typeInd = mCallCursor.getColumnIndex(android.provider.CallLog.Calls.TYPE);
            int numInd = mCallCursor.getColumnIndex(android.provider.CallLog.Calls.NUMBER);
            int dateInd = mCallCursor.getColumnIndex(android.provider.CallLog.Calls.DATE);
            int newInd = mCallCursor.getColumnIndex(android.provider.CallLog.Calls.NEW);
            String type = mCallCursor.getString(typeInd);
            String number = mCallCursor.getString(numInd);
            String date = mCallCursor.getString(dateInd);
            String newCall = mCallCursor.getString(newInd);
            // DATE holds milliseconds since the epoch, so it turns directly into a Date.
            Date d = new Date(Long.parseLong(date));
            // The query already filtered on these conditions, so the else branch only covers rows
            // that fail to match them anyway.
            if (Integer.parseInt(type) == android.provider.CallLog.Calls.MISSED_TYPE
                    && Integer.parseInt(newCall) == 1) {
                
                // The date is shown as day.month.year hours:minutes in the default locale.
                SimpleDateFormat s = new SimpleDateFormat("dd.MM.yyyy HH:mm",
                        Locale.getDefault());
                
                String nameOrNumber =
                        PhoneStore.getContactNameOrNumber(this, number, true);
                String alertStringMissed =
                        getString(R.string.missed_call) + " "
                                + nameOrNumber.toUpperCase() + " "
                                + getString(R.string.missed_call_at) + " "
                                + s.format(d);
                MissedCallsTask action =
                        new MissedCallsTask(new WeakReference<HomeLauncherActivity>(this), CallDiary.class);
                
                // Persistent priority 1 with type 502, so a newer missed-call alert replaces the
                // older one in the queue; a tap opens CallDiary.
                AlertItem item = new AlertItem(alertStringMissed, 1, action, true);
                item.setType(502);
                showAlert(item);
                
            } else {
                if (removeAlertType(502)) {
                    showNextAlert();
                }
            }
        } else if (removeAlertType(502)) {
            showNextAlert();
        }
        
        mCallCursor.close();
    }
    
    // Counts inbox messages with read=0. While any remain it keeps one type 503 alert that opens
    // MessagesRead; when none remain it removes that alert.
    private void checkUnreadTexts() {
        
        final Cursor managedCur =
                getContentResolver().query(ReadMessagesTab.smsInboxUri, null, "read=0", null, null);
        
        if (managedCur.getCount() > 0) {
            MissedCallsTask action =
                    new MissedCallsTask(new WeakReference<HomeLauncherActivity>(this), MessagesRead.class);
            AlertItem item =
                    new AlertItem(getString(R.string.unread_texts), 1, action, true);
            item.setType(503);
            showAlert(item);
            
        } else {
            if (removeAlertType(503)) {
                showNextAlert();
            }
        }
        
        managedCur.close();
    }
    
    // The tap action for persistent alerts, shared by missed calls and texts. It always removes
    // the incoming-SMS alert (type 501) before opening the target screen.
    private static class MissedCallsTask implements Runnable {
        
        private WeakReference<HomeLauncherActivity> activityRef;
        
        private Class<?> targetClass;
        
        public MissedCallsTask(WeakReference<HomeLauncherActivity> activityRef,
                Class<?> targetClass) {
            
            this.activityRef = activityRef;
            this.targetClass = targetClass;
        }
        
        @Override
        public void run() {
            
            HomeLauncherActivity activity = activityRef.get();
            if (activity != null) {
                if (activity.removeAlertType(501)) {
                    activity.showNextAlert();
                }
                Intent i = new Intent(activity.getApplicationContext(), targetClass);
                // Both extras are set whatever the target class, so each screen reads only the one
                // it needs.
                i.putExtra("missedCalls", true);
                i.putExtra(ReadMessagesTab.statusKey, "sms");
                activity.startActivity(i);
            }
            
        }
    }
    
    // GONE frees the space for the info text, while showCarers uses INVISIBLE so the empty slots
    // keep their places.
    private void hideCarers() {
        
        for (int i = 0; i < carerTexts.length; i++) {
            carerTexts[i].setVisibility(View.GONE);
        }
    }
    
    private void showCarers() {
        
        for (int i = 0; i < carerTexts.length; i++) {
            carerTexts[i].setVisibility(View.INVISIBLE);
            // A carer's position in the list decides its slot; contacts past the fourth are not
            // shown.
            if (carers.size() > 0 && i < carers.size() && carers.get(i).isCarer()) {
                carerTexts[i].setVisibility(View.VISIBLE);
                carerTexts[i].setText(carers.get(i).getName());
                
                if (carers.get(i).isActive()) {
                    carerTexts[i].setCompoundDrawablesWithIntrinsicBounds(getResources()
                            .getDrawable(R.drawable.green_on), null, null, null);
                } else {
                    carerTexts[i].setCompoundDrawablesWithIntrinsicBounds(getResources()
                            .getDrawable(R.drawable.red_off), null, null, null);
                }
            }
        }
    }
    
    private void showAlert(AlertItem item) {
        
        // A persistent alert is queued even when it loses the priority check below, so
        // showNextAlert can show it later.
        if (item.persistent) {
            queueAlert(item);
        }
        // Equal priority replaces the current alert; only a strictly higher current priority keeps
        // it. A priority 1 SMS arriving during a priority 2 battery warning is queued and appears
        // after the warning times out.
        if (currentAlert != null && currentAlert.priority > item.priority) {
            return;
        }
        currentAlert = item;
        if (alertTimeoutFuture != null) {
            alertTimeoutFuture.cancel(false);
        }
        operatorLayout.setVisibility(View.GONE);
        // Switching from the carer line to the info text hides the carers first.
        if (infoText.getVisibility() == View.INVISIBLE || infoText.getVisibility() == View.GONE) {
            hideCarers();
            infoText.setVisibility(View.VISIBLE);
        }
        infoText.setText(item.text.toString().toUpperCase());
        
        // This check uses the layout already measured, which may still belong to the previous
        // text; the global layout listener covers the case once the new text is laid out.
        if (isInfoEllipsized() && item.action == null) {
            item.action = new ExitScreenTask(this);
        }
        
        statusBarRoot.setOnClickListener(null);
        if (item.action != null) {
            statusBarRoot.setOnClickListener(new RunnableClickListener(item.action));
        }
        // After 15 seconds AlertTimeoutTask calls showNextAlert, which either shows the queue head
        // or restores the carer or operator line.
        alertTimeoutFuture =
                scheduler.schedule(alertTimeoutTask, 15000, TimeUnit.MILLISECONDS);
    }
    
    private void showAlertResource(int stringId, int priority, Runnable action) {
        
        // Non-persistent, so these alerts show once and never enter the queue.
        showAlert(new AlertItem(getString(stringId), priority, action, false));
    }
    
    private void showAlertText(CharSequence text, int priority, Runnable action) {
        
        showAlert(new AlertItem(text, priority, action, false));
    }
    
    private boolean isInfoEllipsized() {
        
        // getLayout is null before the first layout pass, and then the text counts as not
        // ellipsized.
        Layout layout = infoText.getLayout();
        if (layout != null) {
            int lines = layout.getLineCount();
            if (lines > 0) {
                // Only the last line is checked, because with maxLines 2 and END ellipsizing only
                // the last line can be cut.
                if (layout.getEllipsisCount(lines - 1) > 0) {
                    return true;
                }
            }
        }
        return false;
    }
    
    private void showCarers_or_operator() {
        
        // Clearing currentAlert and the click listener ends the alert state, so a stray tap does
        // nothing.
        if (infoText.getVisibility() == View.VISIBLE) {
            infoText.setText("");
            infoText.setVisibility(View.GONE);
            currentAlert = null;
            statusBarRoot.setOnClickListener(null);
        }
        // The preference defaults to true, so the operator line is shown unless the user chose
        // carers.
        if (!prefs.getBoolean(
                getString(R.string.preference_key_settings_show_network_operator), true)) {
            carersLayout.setVisibility(View.VISIBLE);
            operatorLayout.setVisibility(View.GONE);
            showCarers();
        } else {
            carersLayout.setVisibility(View.GONE);
            operatorLayout.setVisibility(View.VISIBLE);
        }
    }
    
    private void queueAlert(AlertItem item) {
        
        // Type 500 marks a persistent item that setType has not typed yet; such items are not
        // queued.
        if (item.type == 500) {
            return;
        }
        boolean add = true;
        for (int i = 0; i < alerts.size(); i++) {
            Log.e("calls", alerts.get(i).type + " pers");
            // An alert with a type already in the queue removes the older one and is put at the
            // end, so each type appears at most once.
            if (item.type == alerts.get(i).type) {
                alerts.remove(i);
                alerts.add(alerts.size(), item);
                alerts.get(i).priority = 1; // IMPRV should not be hard
                                            // coded
                add = false;
                break;
            }
        }
        if (add)
            alerts.add(item);
    }
    
    // Removes only the first alert of the type; since queueAlert keeps one per type, that is the
    // only one.
    private boolean removeAlertType(int type) {
        
        boolean alertRemoved = false;
        for (int i = 0; i < alerts.size(); i++) {
            if (alerts.get(i).type == type) {
                alerts.remove(i);
                alertRemoved = true;
                break;
            }
        }
        return alertRemoved;
    }
    
    private void createLauncherButtons() {
        
        // Four slots are fixed here, and every paging calculation divides by this length.
        launcherButtons = new LauncherButton[4];
        buttonWeathers = new Weather[4];
        
        for (int i = 0; i < launcherButtons.length; i++) {
            // Views are found by the id names layout_launcher_button_N, _N_iv and _N_tv, so the
            // layout must define all three for N from 0 to 3.
            Button b =
                    (Button) findViewById(getResources().getIdentifier(
                            "layout_launcher_button_" + i, "id", getPackageName()));
            b.setSelected(true);
            ImageView bIcon =
                    (ImageView) findViewById(getResources().getIdentifier(
                            "layout_launcher_button_" + i + "_iv", "id", getPackageName()));
            TextView bLab =
                    (TextView) findViewById(getResources().getIdentifier(
                            "layout_launcher_button_" + i + "_tv", "id", getPackageName()));
            launcherButtons[i] = new LauncherButton(b, bIcon, bLab);
        }
    }
    
    private void refreshButtons() {
        
        for (int i = 0; i < launcherButtons.length; i++) {
            // A slot weather is cleared before reuse, so it cannot keep drawing over a button that
            // now shows an app.
            if (buttonWeathers[i] != null) {
                buttonWeathers[i].clearWeather();
                buttonWeathers[i] = null;
            }
            launcherButtons[i].resetButton();
        }
    }
    
    private void showWeatherButton(int position) {
        
        // The weather view is hosted by the launcher_button_N layout, not by the inner Button.
        RelativeLayout weatherItem =
                (RelativeLayout) findViewById(getResources().getIdentifier("launcher_button_"
                        + position, "id", getPackageName()));
        
        buttonWeathers[position] = new Weather(this, weatherItem);
        
        launcherButtons[position].setButtonBackground(getButtonColorAttr(position));
        
        TextView bLab =
                (TextView) findViewById(getResources().getIdentifier(
                        "layout_launcher_button_" + position + "_tv", "id", getPackageName()));
        bLab.setText(R.string.weather);
        bLab.setVisibility(View.VISIBLE);
        
    }
    
    // Turns weather entries on the visible page into weather buttons, but only once cached weather
    // data exists; without data the button keeps the no-data text set by showAppsFrom.
    private void updateWeatherButtons() {
        
        int listIndex = appListOffset;
        if (launcherButtons != null && appList != null) {
            int i = 0;
            for (i = listIndex; i < (appListOffset + launcherButtons.length)
                    && i < appList.size(); i++) {
                // j maps a list index to a slot: with offset 4, entries 4 to 7 go to slots 0 to 3.
                final int j = i % launcherButtons.length;
                if (appList.get(i).intentAction.equals("me.fenvoza.weather.START")) {
                    if (!prefs.getString("SSPWeatherLastData", "").equals("")) {
                        
                        if (buttonWeathers[j] != null) {
                            buttonWeathers[j].clearWeather();
                            buttonWeathers[j] = null;
                        }
                        launcherButtons[j].resetButton();
                        launcherButtons[j].getButton().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                        launcherButtons[j].setButtonText("");
                        showWeatherButton(j);
                    }
                }
            }
        }
    }
    
    // IMPRV update so weather button doesn't disappear and refresh
    private void showAppsFrom(int listIndex) {
        
        // Draws one page of four entries starting at listIndex. It resets the weather and apps
        // flags, binds each entry by its kind, clears slots past the end and sets the paging
        // labels to apps or home.
        weatherButtonShown = false;
        appsButtonShown = false;
        int i = 0;
        Button appsBtn = null;
        for (i = listIndex; i < (listIndex + launcherButtons.length)
                && i < appList.size(); i++) {
            // The modulo maps the list index to a slot; this assumes listIndex is a multiple of
            // four.
            final int j = i % launcherButtons.length;
            final LauncherAppData lad = appList.get(i);
            launcherButtons[j].getButton().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // "EMPTY" entries leave the slot blank, with no click or long-click handler.
            if (!lad.intentAction.equals("EMPTY")) {
                
                if (lad.intentAction.startsWith("Launcher2.outer_approved_app")) {
                    String[] msgIntentParts =
                            lad.intentAction.split(":");
                    
                    // Approved apps take their icon from the package named after the colon, looked
                    // up through the package manager.
                    Drawable drawable_app_icon =
                            ApprovedApplicationsActivity.findAppIcon(lad.titleString,
                                    msgIntentParts[1], getPackageManager(),
                                    getApplicationContext());
                    
                    launcherButtons[j]
                            .showAppItem(lad, getButtonColorAttr(j), drawable_app_icon);
                } else
                    if (lad.intentAction.equals("me.fenvoza.weather.START")) {
                        weatherButtonShown = true;
                        updateWeatherButtons();
                        // Without cached weather data the button centres its text and shows no
                        // data, or an empty label when button text is hidden.
                        if (prefs.getString("SSPWeatherLastData", "").equals("")) {
                            
                            launcherButtons[j].getButton().setGravity(Gravity.CENTER);
                            if (showButtonText) {
                                launcherButtons[j].setButtonTextRes(R.string.no_data);
                            } else {
                                launcherButtons[j].setButtonTextRes(0);
                            }
                        }
                    } else
                        if (lad.intentAction.equals("Launcher2.applications")) {
                            
                            appsButtonShown = true;
                            launcherButtons[j].bindAppData(appList.get(listIndex + j),
                                    getButtonColorAttr(j));
                            
                            // The slot's button is kept so its label can switch between apps and
                            // home below.
                            appsBtn = launcherButtons[j].getButton();
                            
                        } else {
                            // Special case: if the action is "none", clear the
                            // button's icon and texts
                            if (lad.intentAction.equals("Launcher2.none")) {
                                // A Launcher2.none entry is disabled and blanked, and
                                // updateButtonTextVisibility skips it because the button is
                                // disabled.
                                launcherButtons[j].getIcon().setImageResource(0);
                                launcherButtons[j].getButton().setEnabled(false);
                                launcherButtons[j].getButton().setText(null);
                                launcherButtons[j].getLabel().setText(null);
                            } else {
                                launcherButtons[j].bindAppData(appList.get(listIndex + j),
                                        getButtonColorAttr(j));
                            }
                            
                        }
                // The listener gets the list index i, not the slot index, so Add App inserts at
                // the right place in appList.
                launcherButtons[j]
                        .setClickListener(new ButtonClickListener(this, i, appList.get(i)));
                // A long press shows the entry's help text; showHelp decides whether the help
                // appears.
                launcherButtons[j].setLongClickListener(PhoneStore
                        .createHelpLongClickListener(this, appList.get(i).getBtnHelp(), showHelp));
            } else {
                launcherButtons[j].resetButton();
            }
        }
        
        Log.d("SimplePhone", "soffset+mainlength: " + (listIndex + launcherButtons.length)
                + ", list.size(): " + appList.size() + " " + appsButtonShown);
        // The loop ended at the list's end, so the slots after the last entry are reset. With 6
        // entries and offset 4, i stops at 6, j is 2, and slots 2 and 3 are cleared.
        if (i == appList.size()) {
            final int j = i % launcherButtons.length;
            if (j != 0) {
                for (i = 0; i < launcherButtons.length - j; i++) {
                    launcherButtons[i + j].resetButton();
                }
            }
            // On the last page of a list longer than one page, the paging buttons read home
            // because the next press wraps to the start.
            if (appList.size() > 4) {
                if (appsBtn != null) {
                    appsBtn.setText(R.string.home);
                }
                appsButton.setText(R.string.home);
            }
        } else {
            appsButton.setText(R.string.apps);
            if (appsBtn != null) {
                appsBtn.setText(R.string.apps);
            }
        }
        
        updateButtonTextVisibility();
    }
    
    // In simple mode the phone button always opens AdvancedCarerViewActivity with the phone-button
    // flag; every other case opens singleActivity and adds the flag only for the phone button.
    private void launchActivityForCarer(boolean launchListOnPhoneBtn, Class<?> singleActivity) {
        
        if (!prefs.getBoolean(
                getString(R.string.preference_key_settings_advanced_mode), true)) {
            if (launchListOnPhoneBtn) {
                Intent intent2 =
                        new Intent(getApplicationContext(), AdvancedCarerViewActivity.class);
                intent2.putExtra("me.fenvoza.simplephone.library.IsFromPhoneBtn", true);
                startActivity(intent2);
            } else {
                Intent intent2 = new Intent(getApplicationContext(), singleActivity);
                if (launchListOnPhoneBtn) {
                    intent2.putExtra("me.fenvoza.simplephone.library.IsFromPhoneBtn",
                            launchListOnPhoneBtn);
                }
                startActivity(intent2);
            }
        } else {
            Intent intent2 = new Intent(getApplicationContext(), singleActivity);
            if (launchListOnPhoneBtn) {
                intent2.putExtra("me.fenvoza.simplephone.library.IsFromPhoneBtn", launchListOnPhoneBtn);
            }
            startActivity(intent2);
            
        }
    }
    
    private void showNextAlert() {
        
        // Nothing changes unless the current alert differs from the queue head; then it is demoted
        // to priority 0 so the head wins the priority check in showAlert. A null current alert
        // leaves the queue waiting.
        if (alerts.size() > 0) {
            if (currentAlert != null && !currentAlert.equals(alerts.get(0))) {
                currentAlert.priority = 0;
                showAlert(alerts.get(0));
            }
        } else
            if (alerts.size() <= 0) {
                showCarers_or_operator();
            }
    }
    
    // Alternates the status bar background over 1 second transitions and posts itself again every
    // second until setFlashing(false) clears the handler.
    private static class BackgroundFlashTask implements Runnable {
        
        private WeakReference<HomeLauncherActivity> activityRef;
        
        public BackgroundFlashTask(HomeLauncherActivity activity) {
            
            activityRef = new WeakReference<HomeLauncherActivity>(activity);
        }
        
        @Override
        public void run() {
            
            HomeLauncherActivity activity = activityRef.get();
            if (activity != null) {
                TransitionDrawable trans =
                        (TransitionDrawable) activity.statusBarLayout.getBackground();
                if (!activity.backgroundFlashing) {
                    activity.backgroundFlashing = true;
                    trans.startTransition(1000);
                } else {
                    activity.backgroundFlashing = false;
                    trans.reverseTransition(1000);
                }
                activity.handler.postDelayed(activity.backgroundFlashTask, 1000);
            }
        }
    }
    
    private void setFlashing(boolean on) {
        
        // Starting runs the first step at once; later calls while flashing change nothing.
        if (on && !flashing) {
            flashing = true;
            backgroundFlashTask.run();
        } else
            if (!on) {
                flashing = false;
                // Removes every pending post on handler, then snaps the transition back to its
                // first layer.
                handler.removeCallbacksAndMessages(null);
                ((TransitionDrawable) statusBarLayout.getBackground()).resetTransition();
                backgroundFlashing = false;
            }
    }
    
    private void onBatteryChanged(Intent intent) {
        
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        
        // The level becomes a fraction: a raw level of 15 on a scale of 100 gives 0.15.
        float level = (float) intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                / intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Only the charging status counts as charging; a full battery on the charger gets the
        // static icons.
        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING;
        updateBattery(level, charging);
    }
    
    // Charging plays the animation. Otherwise the level picks one of five icons in steps of 0.2,
    // and below 0.2 a priority 2 low-battery alert is shown. At or below 0.05 the status bar also
    // flashes, and leaving the low range stops the flashing.
    private void updateBattery(float level, boolean charging) {
        // Set charging true only based on BatteryManager#EXTRA_STATUS
        batteryCharging = charging;
        if (batteryCharging) {
            // Use animation
            batteryIcon.setImageDrawable(batteryAnim);
            if (hasFocus) {
                // Animation doesn't start unless window has focus.
                batteryAnim.start();
            }
        } else {
            // Stop the animation
            if (batteryAnim != null) {
                batteryAnim.stop();
            }
            boolean lowBattery = false;
            if (level < 0.2f) { // IMPRV not hard-coded
                lowBattery = true;
                if (level <= 0.05f) {
                    setFlashing(true);
                }
                batteryIcon.setImageResource(R.drawable.bat_0);
                // 0.15 gives "15", so the alert ends in "(15%)".
                String text = String.format("%.0f", level * 100.0);
                showAlertText(getString(R.string.low_bat) + " (" + text + "%)", 2,
                        null); // IMPRV not hard-coded
            } else if (level < 0.4f) {
                batteryIcon.setImageResource(R.drawable.bat_1);
            } else if (level < 0.6f) {
                batteryIcon.setImageResource(R.drawable.bat_2);
            } else if (level < 0.8f) {
                batteryIcon.setImageResource(R.drawable.bat_3);
            } else {
                batteryIcon.setImageResource(R.drawable.bat_4);
            }
            
            // Flashing stops only once the level is back to 0.2 or more; between 0.05 and 0.2 any
            // earlier flashing goes on.
            if (!lowBattery && flashing) {
                setFlashing(false);
            }
            
        }
    }
    
    // Opens ExitScreen in full display mode with the info line's full text, for alerts whose text
    // was cut off.
    private static class ExitScreenTask implements Runnable {
        
        private WeakReference<HomeLauncherActivity> activityRef;
        
        public ExitScreenTask(HomeLauncherActivity activity) {
            
            activityRef = new WeakReference<HomeLauncherActivity>(activity);
        }
        
        @Override
        public void run() {
            
            HomeLauncherActivity activity = activityRef.get();
            if (activity != null) {
                Intent intent = new Intent(activity, ExitScreen.class);
                intent.putExtra(ExitScreen.EXTRA_ACTIVITY_TYPE, ExitScreen.TYPE_DISPLAY_FULL);
                intent.putExtra(ExitScreen.EXTRA_COUNTDOWN_TEXT,
                        activity.infoText.getText().toString());
                activity.startActivity(intent);
            }
        }
    }
    
    // Empty here; subclasses override it to read the preferences during onCreate.
    protected void onPreferencesLoaded(SharedPreferences prefs) {
        
    }
    
    // Rewrites the labels of sensor buttons as a fixed prefix plus the latest stored value. Steps
    // are cast to int, so 1234.7 shows as 1234; the other doubles are shown unrounded.
    private void refreshSenseViewValues() {
        
        for (LauncherButton lb : launcherButtons) {
            if (lb != null && lb.getAppData() != null) {
                // Only the beacon entry whose title reads "peers steps", ignoring case, shows the
                // step count.
                if (lb.getAppData().packageName.equalsIgnoreCase("si.mobili.senseview.serviceblebeacons")
                        && getResources().getString(lb.getAppData().btnTitle)
                                .equalsIgnoreCase("peers steps")) {
                    
                    double steps =
                            SenseDatabase
                                    .readLatestValue(PreferenceManager
                                            .getDefaultSharedPreferences(getApplicationContext())
                                            .getString(
                                                    getString(R.string.preference_key_current_activepers_graph),
                                                    getString(R.string.preference_default_activepers_graph)));
                    lb.getAppData().titleString =
                            getResources().getString(R.string.steps_lable) + (int) steps;
                    lb.getLabel().setText(lb.getAppData().titleString);
                } else
                    if (lb.getAppData().packageName
                            .equalsIgnoreCase("si.mobili.senseview.servicebleheartrate")) {
                        // The heart rate comes from its own reader and is already an int.
                        int hr = SenseDatabase.readLastHeartRate();
                        lb.getAppData().titleString =
                                getResources().getString(R.string.le_hr_lable) + hr;
                        lb.getLabel().setText(lb.getAppData().titleString);
                    } else
                        if (lb.getAppData().packageName
                                .equalsIgnoreCase("si.mobili.senseview.servicezephyr")) {
                            
                            double bh3 =
                                    SenseDatabase
                                            .readLatestValue(PreferenceManager
                                                    .getDefaultSharedPreferences(getApplicationContext())
                                                    .getString(
                                                            getString(R.string.preference_key_current_bh3_graph),
                                                            getString(R.string.preference_default_bh3_graph)));
                            lb.getAppData().titleString =
                                    getResources().getString(R.string.bh3_lable) + bh3;
                            lb.getLabel().setText(lb.getAppData().titleString);
                        } else
                            if (lb.getAppData().packageName
                                    .equalsIgnoreCase("si.mobili.senseview.servicemytech")) {
                                
                                double mytech =
                                        SenseDatabase
                                                .readLatestValue(PreferenceManager
                                                        .getDefaultSharedPreferences(getApplicationContext())
                                                        .getString(
                                                                getString(R.string.preference_key_current_mytech_graph),
                                                                getString(R.string.preference_default_mytech_graph)));
                                lb.getAppData().titleString =
                                        getResources().getString(R.string.mytech_lable) + mytech;
                                lb.getLabel().setText(lb.getAppData().titleString);
                            }
            }
            
        }
    }
    
    private void checkTextMessageSetting() {
        
        // PREFERENCE CHECKER if switched from older version to new version
        
        try {
            // The same string-to-boolean conversion as in onResume, run before the text button
            // reads the setting.
            prefs.getBoolean(getString(R.string.preference_key_settings_advanced_mode), true);
        } catch (ClassCastException ce) {
            String value =
                    prefs.getString(getString(R.string.preference_key_settings_advanced_mode),
                            "1");
            Log.e("exception", "it works " + value);
            prefs.edit()
                    .remove(getString(R.string.preference_key_settings_advanced_mode))
                    .commit();
            
            if (value.equals("1")) {
                prefs.edit()
                        .putBoolean(
                                getString(R.string.preference_key_settings_advanced_mode),
                                true).commit();
            } else
                if (value.equals("0")) {
                    prefs.edit()
                            .putBoolean(
                                    getString(R.string.preference_key_settings_advanced_mode),
                                    false).commit();
                }
            
        }
        // PREFERENCE CHECKER END
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        // The menu key opens the launcher menu; both volume keys are consumed, so pressing them on
        // this screen does nothing.
        switch (keyCode) {
        
            case KeyEvent.KEYCODE_MENU:
                return this.openLauncherMenu();
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                // disregard volume rocker
                return true;
            
        }
        return super.onKeyDown(keyCode, event);
    }
    
    // back button opens the menu
    @Override
    public void onBackPressed() {
        
        Log.d("SimplePhone", "onBackPressed Launcher2");
        // Back opens the menu instead of leaving the home screen.
        openLauncherMenu();
    }
    
    private boolean openLauncherMenu() {
        
        // With password protection on, the password screen opens first with an input-only flag.
        // Both screens are started through implicit actions built from this app's package name.
        if (prefs.getBoolean("password_protection_on_off", false)) {
            Intent i =
                    new Intent(getApplicationContext().getPackageName()
                            + ".PasswordInputActivity");
            i.putExtra("me.fenvoza.simplephone.PasswordInputActivity.ACTION_ONLY_INPUT", true);
            i.putExtra("exit_btn", true);
            // The int value of FLAG_ACTIVITY_NEW_TASK is used as the request code;
            // onActivityResult has no branch for it, so the result is not acted on here.
            startActivityForResult(i, Intent.FLAG_ACTIVITY_NEW_TASK);
            Log.e("menu", "finish launcher");
            return true;
        } else {
            Intent i = new Intent(getApplicationContext().getPackageName() + ".Menu");
            i.putExtra("exit_btn", true);
            startActivityForResult(i, Intent.FLAG_ACTIVITY_NEW_TASK);
            return true;
        }
    }
    
}
