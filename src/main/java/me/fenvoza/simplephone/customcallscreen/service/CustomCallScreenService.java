/*
 * Shows a full-screen overlay for an incoming call and keeps it in step with the call.
 * onStartCommand checks the overlay permission and the call-screen preference, adds the
 * CallScreenView to the window manager, registers a receiver for the app's own call-state
 * broadcast and fills in the number. A ContactLookupTask then fills in the caller's name and photo
 * on the main thread. A proximity listener switches the speaker on and off during a call.
 * onDestroy removes the view, the receiver, the listener and any pending lookup.
 */
package me.fenvoza.simplephone.customcallscreen.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.WindowManager;

import java.io.File;

import me.fenvoza.library.core.Contact;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.PhoneStore;
import me.fenvoza.simplephone.customcallscreen.view.CallScreenView;

public class CustomCallScreenService extends Service {

    /**
     * Null until showCallScreen adds the overlay, and null again after onDestroy removes it. The
     * receiver and applyContact check it before using it.
     */
    private CallScreenView callScreen;
    /**
     * Only the latest lookup is kept. startContactLookup cancels the previous one, and a cancelled
     * AsyncTask does not run onPostExecute, so a result for an older number cannot overwrite a
     * newer one.
     */
    private ContactLookupTask contactLookupTask;
    private SensorManager sensorManager;
    private AudioManager audioManager;

    private BroadcastReceiver callStateReceiver;
    /**
     * Lets onDestroy unregister only a receiver that was registered. Unregistering a receiver that
     * was never registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered;

    @Override
    public void onCreate() {
        super.onCreate();

        // Handles the app's own call-state broadcast. It is created here but registered only after
        // the overlay has been shown.
        callStateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (callScreen != null) {
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // Once the phone is back to idle the call is over, so the overlay's end-call
                    // path runs. Otherwise the extras update the buttons and the number. Both
                    // button extras default to true, so a broadcast without them shows both
                    // buttons.
                    if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                        callScreen.rejectCall();
                    } else {
                        callScreen.setAnswerButtonShown(intent.getBooleanExtra("show_answer_button_extra", true));
                        callScreen.setDismissButtonShown(intent.getBooleanExtra("show_dismiss_button_extra", true));
                        String phoneNumber = intent.getStringExtra("phone_number_extra");
                       callScreen.setPhoneNumber(phoneNumber);

                        startContactLookup(phoneNumber);
                    }
                }
            }
        };

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Devices without a proximity sensor get no listener, so the speaker is never switched
        // automatically on them.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY)){
            Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Switches audio by how close the phone is to an object, and acts only while a call is in
     * progress (MODE_IN_CALL).
     */
    private SensorEventListener proximityListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                if (audioManager.getMode() == AudioManager.MODE_IN_CALL) {
                    // A reading of 0 counts as near, for example the phone held to the ear, and
                    // turns the speaker off. Any other reading turns the speaker on and sets
                    // voice-call volume to its maximum, but only if the speakerphone preference
                    // allows it (default true).
                    if (event.values[0] == 0.0f) {
                        audioManager.setSpeakerphoneOn(false);
                    } else {
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(CustomCallScreenService.this);

                        if (settings.getBoolean(getString(R.string.preference_key_settings_speakerphone), true)) {
                            audioManager.setSpeakerphoneOn(true);

                            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVolume, 0);
                        }
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart brings no intent, so there is no call to show.
        if (intent == null) return START_STICKY;
        // From Android M on, an overlay needs the draw-over-apps permission; before M the check is
        // skipped. Without the permission nothing is shown and the service stays sticky.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this))) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            // Same preference key and the same default on every version. A
            // stored value overrides either default.
            boolean callScreenEnabled = (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) ? settings.getBoolean(getString(R.string.preference_key_settings_call_screen), getResources().getBoolean(R.bool.preference_default_call_screen)): settings.getBoolean(getString(R.string.preference_key_settings_call_screen), getResources().getBoolean(R.bool.preference_default_call_screen_8));
            // With the call screen turned off, nothing is shown and no receiver is registered.
            if (!callScreenEnabled) {
                return START_STICKY;
            }

            // The view must exist before the receiver is registered and before the setters below,
            // which use callScreen without a null check.
            showCallScreen();

            IntentFilter callStateFilter = new IntentFilter("CustomCallScreenService.action.PHONE_STATE_CHANGE_ACTION");
            receiverRegistered = true;
            // The receiver-export flag exists from API 33. RECEIVER_NOT_EXPORTED limits this
            // receiver to broadcasts sent by this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(callStateReceiver, callStateFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(callStateReceiver, callStateFilter);
            }

            callScreen.setAnswerButtonShown(intent.getBooleanExtra("show_answer_button_extra", true));
            callScreen.setDismissButtonShown(intent.getBooleanExtra("show_dismiss_button_extra", true));
            String phoneNumber = intent.getStringExtra("phone_number_extra");

            // With the carers-only preference on, a number that PhoneStore.hasContactNumber does
            // not find is ended at once, and no number or lookup is shown.
            boolean isWhitelisted = settings.getBoolean(getString(R.string.preference_key_settings_only_carers_calls), getResources().getBoolean(R.bool.preference_default_only_carers_calls));
            if (isWhitelisted && !PhoneStore.hasContactNumber(this, phoneNumber)) {
                callScreen.rejectCall();
                return START_STICKY;
            }

            callScreen.setPhoneNumber(phoneNumber);
            startContactLookup(phoneNumber);
        }

        return START_STICKY;
    }

    /**
     * Cancels any running lookup before starting one for phoneNumber, so only the newest lookup
     * can reach the view.
     */
    private void startContactLookup(String phoneNumber) {
        if (contactLookupTask != null) {
            contactLookupTask.cancel(true);
        }
        contactLookupTask = new ContactLookupTask();
        contactLookupTask.execute(phoneNumber);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (receiverRegistered) unregisterReceiver(callStateReceiver);
        sensorManager.unregisterListener(proximityListener);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The view is removed only if it was added. Setting it to null also makes a later
        // broadcast skip it.
        if (callScreen != null) {
            wm.removeView(callScreen);
            callScreen = null;
        }

        if (contactLookupTask != null) {
            contactLookupTask.cancel(true);
            contactLookupTask = null;
        }
    }

    /**
     * The service is only started, never bound, so null means no binding is offered.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Adds the overlay only once. Later start commands return here early and reuse the same view.
     */
    private void showCallScreen() {
        if (callScreen != null) return;

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with a null parent because the window manager, not a view group, becomes its
        // parent.
        callScreen = (CallScreenView) inflater.inflate(R.layout.caller_activity, null);

        WindowManager.LayoutParams params;
        // From O on, app overlays must use TYPE_APPLICATION_OVERLAY instead of TYPE_SYSTEM_ALERT.
        // Both branches use the same flags: full screen, shown over the lock screen, waking and
        // keeping the screen on, and not focusable, so key input goes to the window beneath.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }else{
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.addView(callScreen, params);
        callScreen.bringToFront();
        if (callScreen.getParent() != null) {
            callScreen.getParent().requestLayout();
        }
    }

    /**
     * Looks up the number off the main thread and applies the result on it. params[0] is the
     * single number passed to execute.
     */
    private class ContactLookupTask extends AsyncTask<String, Void, Contact> {

        @Override
        protected Contact doInBackground(String[] params) {
            return lookupContact(params);
        }

        @Override
        protected void onPostExecute(Contact contact) {
            applyContact(contact);
        }

        protected Contact lookupContact(String[] params) {
            Contact contact = null;
            try {
                // Any lookup failure is logged and yields null, which applyContact ignores.
                contact = PhoneStore.findContactByNumber(CustomCallScreenService.this, params[0], true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return contact;
        }

        protected void applyContact(Contact contact) {
            super.onPostExecute(contact);
            // Skipped when the overlay is gone or no contact matched, which leaves the formatted
            // number on screen.
            if (callScreen != null && contact != null) {
                if (contact.getName() != null && contact.getName().length() > 0) {
                    callScreen.setCallerName(contact.getName());
                }

                if (!TextUtils.isEmpty(contact.getPicPath())) {
                    callScreen.setContactImage(Uri.fromFile(new File(contact.getPicPath())).toString());
                } else if (contact.getContactID() != 0) {
                    Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getContactID());
                    Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                    callScreen.setContactImage(photoUri.toString());
                } else {
                    callScreen.resetContactImage();
                }
            }
        }
    }
}
