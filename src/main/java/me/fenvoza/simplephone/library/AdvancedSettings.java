/*
 * Shows the advanced settings screen built from the preferences XML and connects each row to a
 * listener. Depending on the row, the listener opens another activity, collects a value through
 * EnterContactData, or starts or stops a sensor service. onCreate loads the XML and then
 * bindPreferences finds the rows by key and attaches listeners, so binding has to follow loading.
 * Input screens are started with request code 1991, and onActivityResult writes what they return
 * into the default shared preferences under the matching key. onResume hides or shows rows from
 * the stored values, and the nested listeners use the same prefs and preference groups.
 */
package me.fenvoza.simplephone.library;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;

import me.fenvoza.simplephone.R;
import me.fenvoza.library.gui.MACInputActivity;
import me.fenvoza.library.gui.PasswordInputActivity;
import me.fenvoza.simplephone.ui.PhoneStore;

public class AdvancedSettings extends PreferenceActivity {
    /**
     * Rows that act as buttons. bindPreferences gives each one a click listener, and onResume
     * removes changePasswordScreen from its category or adds it back.
     */
    private PreferenceScreen predefinedMessagesScreen;
    private PreferenceScreen contactsScreen;
    private PreferenceScreen onSmsTextScreen;
    private PreferenceScreen offSmsTextScreen;
    private PreferenceScreen delayOffSmsScreen;
    private PreferenceScreen editLauncherScreen;
    private PreferenceScreen phoneSettingsScreen;
    private PreferenceScreen changePasswordScreen;
    private PreferenceScreen miscScreen;
    private PreferenceScreen accThresholdScreen;
    private PreferenceScreen hrMinThresholdScreen;
    private PreferenceScreen hrMaxThresholdScreen;
    private PreferenceScreen peersMacScreen;
    private PreferenceScreen miband2MacScreen;
    /**
     * Groups from which rows are removed to hide them and re-added to show them. The rows stay in
     * their fields, so they can be put back later.
     */
    private PreferenceCategory otherCategory;
    private PreferenceCategory phoneCategory;
    private PreferenceCategory textMessagesCategory;
    private PreferenceManager preferenceManager;

    /**
     * Checkboxes whose changes go through change listeners. showDialerPref gets no listener here
     * and is only hidden or shown inside phoneCategory.
     */
    private CheckBoxPreference advancedSettingsPref;
    private CheckBoxPreference advancedModePref;
    private CheckBoxPreference passwordPref;
    private CheckBoxPreference soundPref;
    private CheckBoxPreference vibratePref;
    private CheckBoxPreference showDialerPref;
    private CheckBoxPreference showHelpPref;
    private CheckBoxPreference enableSensorInternalPref;
    private CheckBoxPreference enableSensorPersPref;
    private CheckBoxPreference enableSensorMiband2Pref;
    /**
     * Default shared preferences of the application context, the same store the XML checkboxes
     * save to and onActivityResult writes into.
     */
    private SharedPreferences prefs;

    /**
     * The resource-based PreferenceActivity methods are deprecated, which is why the warning is
     * suppressed.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        preferenceManager = getPreferenceManager();
        // Must run after addPreferencesFromResource and after preferenceManager is set, because
        // every lookup in bindPreferences goes through the inflated hierarchy.
        bindPreferences();
    }

    /**
     * Looks up each entry by its string resource key and casts it to the type the XML is expected
     * to declare. A key that is not in the XML gives null, and the first listener call on that
     * field then throws. A row of a different type throws ClassCastException.
     */
    private void bindPreferences() {
        contactsScreen = (PreferenceScreen) preferenceManager.findPreference(getString(R.string.preference_key_settings_contacts));
        predefinedMessagesScreen = (PreferenceScreen) preferenceManager.findPreference(getString(R.string.preference_key_settings_predefined_messages));
        onSmsTextScreen = (PreferenceScreen) preferenceManager.findPreference(getString(R.string.preference_key_settings_on_sms_text));
        offSmsTextScreen = (PreferenceScreen) preferenceManager.findPreference(getString(R.string.preference_key_settings_off_sms_text));
        delayOffSmsScreen = (PreferenceScreen) preferenceManager.findPreference(getString(R.string.preference_key_settings_delay_off_sms));
        editLauncherScreen = (PreferenceScreen) preferenceManager.findPreference(getString(R.string.preference_key_screen_settings_edit_launcher));
        phoneSettingsScreen = (PreferenceScreen) preferenceManager.findPreference(getString(R.string.preference_key_screen_settings_phone_setts));
        changePasswordScreen = (PreferenceScreen) preferenceManager.findPreference(getString(R.string.preference_key_settings_change_password));
        miscScreen = (PreferenceScreen) preferenceManager.findPreference(getString(R.string.preference_key_settings_peers_mac));
        peersMacScreen = (PreferenceScreen) preferenceManager.findPreference(getString(R.string.preference_key_settings_peers_mac));
        accThresholdScreen = (PreferenceScreen) preferenceManager.findPreference(getString(R.string.preference_key_settings_sensor_acc_threshold));
        hrMinThresholdScreen = (PreferenceScreen) preferenceManager.findPreference(getString(R.string.preference_key_settings_sensor_hrmin_threshold));
        hrMaxThresholdScreen = (PreferenceScreen) preferenceManager.findPreference(getString(R.string.preference_key_settings_sensor_hrmax_threshold));
        miband2MacScreen = (PreferenceScreen) preferenceManager.findPreference(getString(R.string.preference_key_settings_miband2_mac));
        otherCategory = (PreferenceCategory) preferenceManager.findPreference(getString(R.string.preference_key_screen_settings_other));
        phoneCategory = (PreferenceCategory) preferenceManager.findPreference(getString(R.string.preference_key_screen_settings_phone));
        textMessagesCategory = (PreferenceCategory) preferenceManager.findPreference(getString(R.string.preference_key_screen_settings_text_mesages));
        advancedSettingsPref = (CheckBoxPreference) preferenceManager.findPreference(getString(R.string.preference_key_screen_settings_advanced_setts));
        advancedModePref = (CheckBoxPreference) preferenceManager.findPreference(getString(R.string.preference_key_settings_advanced_mode));
        passwordPref = (CheckBoxPreference) preferenceManager.findPreference(getString(R.string.preference_key_settings_password));
        soundPref = (CheckBoxPreference) preferenceManager.findPreference(getString(R.string.preference_key_settings_sound));
        vibratePref = (CheckBoxPreference) preferenceManager.findPreference(getString(R.string.preference_key_settings_vibrate));
        showDialerPref = (CheckBoxPreference) preferenceManager.findPreference(getString(R.string.preference_key_settings_show_dialer));
        showHelpPref = (CheckBoxPreference) preferenceManager.findPreference(getString(R.string.preference_key_settings_show_help));
        enableSensorInternalPref = (CheckBoxPreference) preferenceManager.findPreference(getString(R.string.preference_key_settings_enable_sensor_internal));
        enableSensorPersPref = (CheckBoxPreference) preferenceManager.findPreference(getString(R.string.preference_key_settings_enable_sensor_pers));
        enableSensorMiband2Pref = (CheckBoxPreference) preferenceManager.findPreference(getString(R.string.preference_key_settings_enable_sensor_miband2));

        // The integer passed to a listener picks its branch, and the meaning depends on the
        // listener class: 3 opens the password screen in NavigationClickListener, asks for the
        // delay-off SMS in EnterDataClickListener, and toggles the dialer row in
        // SettingChangeListener.
        contactsScreen.setOnPreferenceClickListener(new ContactSelectionClickListener(this, false));
        predefinedMessagesScreen.setOnPreferenceClickListener(new NavigationClickListener(this, 0));
        onSmsTextScreen.setOnPreferenceClickListener(new EnterDataClickListener(this, 4));
        offSmsTextScreen.setOnPreferenceClickListener(new EnterDataClickListener(this, 5));
        delayOffSmsScreen.setOnPreferenceClickListener(new EnterDataClickListener(this, 3));
        editLauncherScreen.setOnPreferenceClickListener(new NavigationClickListener(this, 1));
        phoneSettingsScreen.setOnPreferenceClickListener(new NavigationClickListener(this, 2));
        changePasswordScreen.setOnPreferenceClickListener(new NavigationClickListener(this, 3));
        accThresholdScreen.setOnPreferenceClickListener(new EnterDataClickListener(this, 0));
        hrMinThresholdScreen.setOnPreferenceClickListener(new EnterDataClickListener(this, 1));
        hrMaxThresholdScreen.setOnPreferenceClickListener(new EnterDataClickListener(this, 2));
        peersMacScreen.setOnPreferenceClickListener(new MacInputClickListener(this, 0));
        miband2MacScreen.setOnPreferenceClickListener(new MacInputClickListener(this, 1));
        advancedSettingsPref.setOnPreferenceChangeListener(new SettingChangeListener(this, 0));
        soundPref.setOnPreferenceChangeListener(new SettingChangeListener(this, 1));
        vibratePref.setOnPreferenceChangeListener(new SettingChangeListener(this, 2));
        advancedModePref.setOnPreferenceChangeListener(new SettingChangeListener(this, 3));
        passwordPref.setOnPreferenceChangeListener(new PasswordChangeListener(this));
        showHelpPref.setOnPreferenceChangeListener(new SettingChangeListener(this, 4));
        enableSensorInternalPref.setOnPreferenceChangeListener(new SettingChangeListener(this, 5));
        enableSensorPersPref.setOnPreferenceChangeListener(new SettingChangeListener(this, 6));
        enableSensorMiband2Pref.setOnPreferenceChangeListener(new SettingChangeListener(this, 7));

        // The delay for the off SMS is only offered in the security phone app
        if ( 0 != getApplicationContext().getPackageName().compareTo("me.fenvoza.securityphone") ) {
            // compareTo returns 0 only for an exact match, so the delay row is removed for every
            // other package name.
            textMessagesCategory.removePreference(delayOffSmsScreen);
        }
    }

    /**
     * Runs after onCreate and again each time the user comes back. Visibility therefore reflects
     * changes made in other activities, such as a password just saved by PasswordInputActivity.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // A missing or empty saved password hides the change-password row and unchecks the
        // password checkbox. The uncheck is saved, so the checkbox cannot stay on without a
        // password.
        if (prefs.getString("me.fenvoza.simplephone.PasswordInputActivity.SavedPassword", "").equals("")) {
            otherCategory.removePreference(changePasswordScreen);
            passwordPref.setChecked(false);
        } else {
            otherCategory.addPreference(changePasswordScreen);
        }
        // Advanced mode counts as true when it was never stored, so the dialer checkbox shows by
        // default. SettingChangeListener branch 3 applies the same rule while the screen is open.
        if (prefs.getBoolean(getString(R.string.preference_key_settings_advanced_mode), true)) {
            phoneCategory.addPreference(showDialerPref);
        } else {
            phoneCategory.removePreference(showDialerPref);
        }

    }

    /**
     * Receives results from the screens this activity started. The developers-mode result code is
     * checked before the request code, so it sets the flag no matter which screen returned it.
     * That write uses commit, which saves synchronously, while the other branches use apply.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == PasswordInputActivity.RESULT_DEVELOPERS_MODE) {
            prefs.edit().putBoolean(getString(R.string.preference_key_settings_developers_mode), true).commit();
        } else {
            // Every EnterDataClickListener branch uses request code 1991, so only the result code
            // tells which setting the returned value belongs to. A result code not listed below
            // stores nothing.
            if (requestCode == 1991){
                // Thresholds and the delay come back in the NUMBER extra and are stored as
                // strings. The two SMS texts further down come back in VALUE.
                if(resultCode == 7) {
                    Log.i("result","NUMBER");
                    String result = data.getStringExtra("NUMBER");
                    prefs.edit().putString(getString(R.string.preference_key_settings_sensor_acc_threshold), result).apply();
                } else if(resultCode == 11) {
                    Log.i("result","HRMIN");
                    String result = data.getStringExtra("NUMBER");
                    prefs.edit().putString(getString(R.string.preference_key_settings_sensor_hrmin_threshold), result).apply();
                } else if (resultCode == 22) {
                    Log.i("result","HRMAX");
                    String result = data.getStringExtra("NUMBER");
                    prefs.edit().putString(getString(R.string.preference_key_settings_sensor_hrmax_threshold), result).apply();
                } else if (resultCode == 33) {
                    Log.i("result","DELAY_OFF");
                    String result = data.getStringExtra("NUMBER");
                    prefs.edit().putString(getString(R.string.preference_key_settings_delay_off_sms), result).apply();
                } else if(resultCode == 44) {
                    // The SMS texts are saved exactly as returned. The same keys are read again as
                    // the prefilled text the next time the input screen opens.
                    Log.i("result","SMS_ON");
                    String result = data.getStringExtra("VALUE");
                    prefs.edit().putString(getString(R.string.preference_key_settings_on_sms_text), result).apply();
                } else if (resultCode == 55) {
                    Log.i("result","SMS_OFF");
                    String result = data.getStringExtra("VALUE");
                    prefs.edit().putString(getString(R.string.preference_key_settings_off_sms_text), result).apply();
                }
            }
        }
    }

    /**
     * Opens the screen chosen by actionType. 0 is predefined messages, 1 is the launcher editor, 2
     * is the system application settings, and 3 is password input.
     */
    private class NavigationClickListener implements Preference.OnPreferenceClickListener {
        private WeakReference<AdvancedSettings> settingsRef;
        private int actionType;

        public NavigationClickListener(AdvancedSettings settings, int actionType) {
            settingsRef = new WeakReference<AdvancedSettings>(settings);
            this.actionType = actionType;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The activity is held through a WeakReference. If get() returns null, the click is
            // reported as not handled.
            AdvancedSettings settings = settingsRef.get();
            if (settings != null) {
                if (actionType == 0) {
                    settings.startActivity(new Intent(settings.getApplicationContext(), PredefinedMessageSelectionActivity.class));
                } else if (actionType == 1) {
                    settings.startActivity(new Intent(settings.getApplicationContext(), LauncherAppEditor.class));
                } else if (actionType == 2) {
                    // Uses an action string instead of a class, so the system resolves the target
                    // rather than this package.
                    settings.startActivity(new Intent("android.settings.APPLICATION_SETTINGS"));
                } else if (actionType == 3) {
                    settings.startActivity(new Intent(settings.getApplicationContext(), PasswordInputActivity.class));
                }
                // Returns true while the activity is reachable, even for an actionType with no
                // branch, in which case nothing opens.
                return true;
            }
            return false;
        }
    }

    /**
     * Starts ContactSelectionActivity with a boolean extra that tells it whether carers are being
     * selected. bindPreferences creates this listener only with false.
     */
    private class ContactSelectionClickListener implements Preference.OnPreferenceClickListener {
        private WeakReference<AdvancedSettings> settingsRef;
        private boolean selectCarers;

        public ContactSelectionClickListener(AdvancedSettings settings, boolean selectCarers) {
            settingsRef = new WeakReference<AdvancedSettings>(settings);
            this.selectCarers = selectCarers;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            AdvancedSettings settings = settingsRef.get();
            if (settings != null) {

                // Create an intent to start the contact selection activity
                Intent intent = new Intent(settings.getApplicationContext(), ContactSelectionActivity.class);
                // The extra is always written, with true or false, so the receiver never has to
                // fall back to a default.
                if (selectCarers) {
                    intent.putExtra("me.fenvoza.simplephone.library.ACTION_SELECT_CARERS", true);
                } else {
                    intent.putExtra("me.fenvoza.simplephone.library.ACTION_SELECT_CARERS", false);
                }

                // Start the activity
                settings.startActivity(intent);

                return true;
            }

            return false;
        }
    }

    /**
     * Handles the password checkbox. Turning it on while no password is stored opens
     * PasswordInputActivity so one can be set.
     */
    private class PasswordChangeListener implements Preference.OnPreferenceChangeListener {
        private WeakReference<AdvancedSettings> settingsRef;

        public PasswordChangeListener(AdvancedSettings settings) {
            settingsRef = new WeakReference<AdvancedSettings>(settings);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            AdvancedSettings settings = settingsRef.get();
            if (settings != null) {
                Log.e("value", newValue + " vrednost");
                // The password screen opens only when the checkbox is turned on and the stored
                // password is missing or empty. Turning it off, or on with a password already
                // stored, just lets the change through.
                if (AdvancedSettings.this.prefs.getString("me.fenvoza.simplephone.PasswordInputActivity.SavedPassword", "").equals("") && newValue instanceof Boolean && (Boolean) newValue) {
                    settings.startActivity(new Intent(settings.getApplicationContext(), PasswordInputActivity.class));
                }
                // Returning true lets the checkbox save its new state at once, before any password
                // is entered. If the user comes back without saving one, onResume unchecks it
                // again.
                return true;
            }

            return false;
        }
    }

    /**
     * Reacts to checkbox changes by actionType. 0 switches to the Settings screen, 1 and 2 pass
     * sound and vibration to PhoneStore, 3 shows or hides the dialer row, and 5 to 7 start or stop
     * one sensor service each.
     */
    private class SettingChangeListener implements Preference.OnPreferenceChangeListener {
        private WeakReference<AdvancedSettings> settingsRef;
        private int actionType;

        public SettingChangeListener(AdvancedSettings settings, int actionType) {
            settingsRef = new WeakReference<AdvancedSettings>(settings);
            this.actionType = actionType;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            AdvancedSettings settings = settingsRef.get();
            // A newValue that is not a Boolean leaves value false, so a sensor branch would stop
            // its service rather than start it.
            boolean value = false;
            if (newValue instanceof Boolean) {
                value = (Boolean) newValue;
            }

            if (settings != null) {
                if (actionType == 0) {
                    // finish only asks for this activity to close, so it is still a valid context
                    // for the startActivity call on the next line.
                    settings.finish();
                    settings.startActivity(new Intent(settings.getApplicationContext(), Settings.class));
                } else if (actionType == 1) {
                    // The change listener runs before the checkbox stores its new state, so this
                    // logs the previous sound setting. The new one is the value passed on to
                    // PhoneStore.
                    Log.e("value", "sound " + settings.prefs.getBoolean(settings.getString(R.string.preference_key_settings_sound), true));
                    PhoneStore.onSoundSettingChanged(settings.getApplicationContext(), value);
                } else if (actionType == 2) {
                    PhoneStore.onVibrateSettingChanged(settings.getApplicationContext(), value);
                } else if (actionType == 3) {
                    if (value) {
                        // Keeps the dialer row in step with advanced mode immediately, without
                        // waiting for onResume.
                        phoneCategory.addPreference(showDialerPref);
                    } else {
                        phoneCategory.removePreference(showDialerPref);
                    }
                } else if (actionType == 5) {
                    if (value) {
                            Intent sensorServiceSPDeviceIntent = new Intent();
                            // The service class is named as this app's own package plus a fixed
                            // suffix, which makes the intent explicit. The same code therefore
                            // targets whichever package this screen runs in.
                            sensorServiceSPDeviceIntent.setClassName(AdvancedSettings.this.getApplication().getPackageName(), AdvancedSettings.this.getApplication().getPackageName() + ".IoToolSensorServiceSPDevice");
                            File dirFile = new File(Environment.getExternalStorageDirectory().toString() + "/SimplePhone");
                            sensorServiceSPDeviceIntent.putExtra("io.mellevex.iotool.UseServicePreferencesExtra", true);
                            sensorServiceSPDeviceIntent.putExtra("io.mellevex.iotool.ServiceSetupDB", true);
                            // getName keeps only the last path segment, so for a directory ending
                            // in /SimplePhone the extra carries just SimplePhone, not the full
                            // external storage path.
                            sensorServiceSPDeviceIntent.putExtra("io.mellevex.iotool.FileDirExtra", dirFile.getName());
                            sensorServiceSPDeviceIntent.putExtra("io.mellevex.iotool.ServiceSetupBroadcast", true);
                            sensorServiceSPDeviceIntent.putExtra("io.mellevex.iotool.AllowAnalytics", true);
                            sensorServiceSPDeviceIntent.putExtra("io.mellevex.iotool.DataAccelerometerAbsolute@SPDevice", true);
                            // Called on the enclosing activity rather than on settings. Both refer
                            // to the same activity in every listener created in bindPreferences.
                            startService(sensorServiceSPDeviceIntent);
                    } else {
                            Intent sensorServiceSPDeviceIntent = new Intent();
                            sensorServiceSPDeviceIntent.setClassName(AdvancedSettings.this.getApplication().getPackageName(), AdvancedSettings.this.getApplication().getPackageName() + ".IoToolSensorServiceSPDevice");
                            // Stopping matches the running service by component alone, so the
                            // extras given at start are not repeated.
                            stopService(sensorServiceSPDeviceIntent);
                    }
                } else if (actionType == 6) {
                    if (value) {
                            Intent sensorServiceSPPersIntent = new Intent();
                            // Same setup as branch 5, with a different service class and two data
                            // extras in place of the accelerometer one.
                            sensorServiceSPPersIntent.setClassName(AdvancedSettings.this.getApplication().getPackageName(), AdvancedSettings.this.getApplication().getPackageName() + ".IoToolSensorServiceSPActivePERS");
                            File dirFile = new File(Environment.getExternalStorageDirectory().toString() + "/SimplePhone");
                            sensorServiceSPPersIntent.putExtra("io.mellevex.iotool.UseServicePreferencesExtra", true);
                            sensorServiceSPPersIntent.putExtra("io.mellevex.iotool.ServiceSetupDB", true);
                            sensorServiceSPPersIntent.putExtra("io.mellevex.iotool.FileDirExtra", dirFile.getName());
                            sensorServiceSPPersIntent.putExtra("io.mellevex.iotool.ServiceSetupBroadcast", true);
                            sensorServiceSPPersIntent.putExtra("io.mellevex.iotool.AllowAnalytics", true);
                            sensorServiceSPPersIntent.putExtra("io.mellevex.iotool.DataPanic@SPActivePERS", true);
                            sensorServiceSPPersIntent.putExtra("io.mellevex.iotool.DataFallDetected@SPActivePERS", true);
                            startService(sensorServiceSPPersIntent);
                    } else {
                            Intent sensorServiceSPPersIntent = new Intent();
                            sensorServiceSPPersIntent.setClassName(AdvancedSettings.this.getApplication().getPackageName(), AdvancedSettings.this.getApplication().getPackageName() + ".IoToolSensorServiceSPActivePERS");
                            stopService(sensorServiceSPPersIntent);
                    }
                } else if (actionType == 7) {
                    if (value) {
                            Intent sensorServiceSPMibandIntent = new Intent();
                            // Same setup again, with a third service class and a heart-rate data
                            // extra.
                            sensorServiceSPMibandIntent.setClassName(AdvancedSettings.this.getApplication().getPackageName(), AdvancedSettings.this.getApplication().getPackageName() + ".IoToolSensorServiceSPXiaomiMiBand2");
                            File dirFile = new File(Environment.getExternalStorageDirectory().toString() + "/SimplePhone");
                            sensorServiceSPMibandIntent.putExtra("io.mellevex.iotool.UseServicePreferencesExtra", true);
                            sensorServiceSPMibandIntent.putExtra("io.mellevex.iotool.ServiceSetupDB", true);
                            sensorServiceSPMibandIntent.putExtra("io.mellevex.iotool.FileDirExtra", dirFile.getName());
                            sensorServiceSPMibandIntent.putExtra("io.mellevex.iotool.ServiceSetupBroadcast", true);
                            sensorServiceSPMibandIntent.putExtra("io.mellevex.iotool.AllowAnalytics", true);
                            sensorServiceSPMibandIntent.putExtra("io.mellevex.iotool.DataHeartRate@SPXiaomiMiBand2", true);
                            startService(sensorServiceSPMibandIntent);
                    } else {
                            Intent sensorServiceSPMibandIntent = new Intent();
                            sensorServiceSPMibandIntent.setClassName(AdvancedSettings.this.getApplication().getPackageName(), AdvancedSettings.this.getApplication().getPackageName() + ".IoToolSensorServiceSPXiaomiMiBand2");
                            stopService(sensorServiceSPMibandIntent);
                    }
                }
                // Accepting the change lets the checkbox save it. For actionType 4, which has no
                // branch here, saving is all that happens.
                return true;
            }
            return false;
        }
    }

    /**
     * Opens EnterContactData to edit one stored value. The result comes back to onActivityResult,
     * which saves it.
     */
    private class EnterDataClickListener implements Preference.OnPreferenceClickListener {
        private WeakReference<AdvancedSettings> settingsRef;
        private int actionType;

        public EnterDataClickListener(AdvancedSettings settings, int actionType) {
            settingsRef = new WeakReference<AdvancedSettings>(settings);
            this.actionType = actionType;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            AdvancedSettings settings = settingsRef.get();
            if (settings != null) {
                // Each branch passes a label for the input screen and the current stored value. If
                // the key was never written, the default from the string resources is passed
                // instead.
                if (actionType == 0) {
                    Intent intent = new Intent(getApplicationContext(), EnterContactData.class);
                    intent.putExtra("com.simplephone.outofarea.typeoftext", getString(R.string.sensor_acc_threshold));
                    intent.putExtra("com.simplephone.outofarea.text", prefs.getString(getString(R.string.preference_key_settings_sensor_acc_threshold), getString(R.string.preference_default_acc_threshold)));
                    // Started from the activity under request code 1991, so the result reaches
                    // onActivityResult. The result code set by EnterContactData decides which key
                    // receives the value.
                    startActivityForResult(intent, 1991);
                } else if (actionType == 1) {
                    Intent intent = new Intent(getApplicationContext(), EnterContactData.class);
                    intent.putExtra("com.simplephone.outofarea.typeoftext", getString(R.string.sensor_hrmin_threshold));
                    intent.putExtra("com.simplephone.outofarea.text", prefs.getString(getString(R.string.preference_key_settings_sensor_hrmin_threshold), getString(R.string.preference_default_hrmin_threshold)));
                    startActivityForResult(intent, 1991);
                } else if (actionType == 2) {
                    Intent intent = new Intent(getApplicationContext(), EnterContactData.class);
                    intent.putExtra("com.simplephone.outofarea.typeoftext", getString(R.string.sensor_hrmax_threshold));
                    intent.putExtra("com.simplephone.outofarea.text", prefs.getString(getString(R.string.preference_key_settings_sensor_hrmax_threshold), getString(R.string.preference_default_hrmax_threshold)));
                    startActivityForResult(intent, 1991);
                } else if (actionType == 3) {
                    /* delay off SMS */
                    Intent intent = new Intent(getApplicationContext(), EnterContactData.class);
                    intent.putExtra("com.simplephone.outofarea.typeoftext", getString(R.string.delay_off_sms));
                    intent.putExtra("com.simplephone.outofarea.text", prefs.getString(getString(R.string.preference_key_settings_delay_off_sms), getString(R.string.preference_default_delay_off_sms)));
                    startActivityForResult(intent, 1991);
                } else if (actionType == 4) {
                    /* on SMS */
                    Intent intent = new Intent(getApplicationContext(), EnterContactData.class);
                    intent.putExtra("com.simplephone.outofarea.typeoftext", getString(R.string.on_sms_text));
                    intent.putExtra("com.simplephone.outofarea.text", prefs.getString(getString(R.string.preference_key_settings_on_sms_text), getString(R.string.preference_default_on_sms_text)));
                    startActivityForResult(intent, 1991);
                } else if (actionType == 5) {
                    /* off SMS */
                    Intent intent = new Intent(getApplicationContext(), EnterContactData.class);
                    intent.putExtra("com.simplephone.outofarea.typeoftext", getString(R.string.off_sms_text));
                    intent.putExtra("com.simplephone.outofarea.text", prefs.getString(getString(R.string.preference_key_settings_off_sms_text), getString(R.string.preference_default_off_sms_text)));
                    startActivityForResult(intent, 1991);
                }
                // Returns true whenever the activity is reachable, including for an actionType
                // with no branch.
                return true;
            }
            return false;
        }
    }

    /**
     * Opens MACInputActivity for one of two MAC entries. actionType 0 is the peers row and 1 is
     * the band row.
     */
    private class MacInputClickListener implements Preference.OnPreferenceClickListener {
        private WeakReference<AdvancedSettings> settingsRef;
        private int actionType;

        public MacInputClickListener(AdvancedSettings settings, int actionType) {
            settingsRef = new WeakReference<AdvancedSettings>(settings);
            this.actionType = actionType;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            AdvancedSettings settings = settingsRef.get();
            if (settings != null) {
                if (actionType == 0) {
                    Intent intent = new Intent(getApplicationContext(), MACInputActivity.class);
                    // The two branches differ only in the mode number they pass to
                    // MACInputActivity.
                    intent.putExtra("mac_input_mode", 6);
                    // Both branches use request code 147259, which onActivityResult does not test.
                    // Only a developers-mode result code returned from this screen changes prefs
                    // in this class.
                    settings.startActivityForResult(intent, 147259);
                } else if (actionType == 1) {
                    Intent intent = new Intent(getApplicationContext(), MACInputActivity.class);
                    intent.putExtra("mac_input_mode", 5);
                    settings.startActivityForResult(intent, 147259);
                }
                // Returns true while the activity is reachable, even for an actionType with no
                // branch.
                return true;
            }
            return false;
        }
    }

}
