/*
 * Applies settings sent remotely in a text message. The started intent carries the message text,
 * its sender and a transport number, and the service turns the message into preference writes, new
 * predefined messages and new contacts. Mail transport messages are only shown as a toast. Other
 * messages are split at spaces into tokens, and one loop matches each keyword token against string
 * resources and reads the token or tokens after it. All writes go to editors and a list first and
 * are committed together only if the sender passes PhoneStore.hasContactNumber and every token was
 * valid, so a rejected message changes nothing stored.
 */
package me.fenvoza.simplephone.library;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.core.Contact;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.PhoneStore;

/**
 * Description:
 * <br>
 * Service that applies the settings contained in a received settings message.
 */
public class RemoteSettingsUpdate extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is only started with an intent, never bound, so clients
        // cannot bind to it.
        return null;
    }

    /**
     * Transport of the last processed message; it is switched to MAIL when the sender contains an
     * @ and passes PhoneStore.hasContactNumber, and left unchanged by messages that exit early as
     * mail.
     */
    public MessageAPI.Transport transport = null;
    /**
     * True only when that email branch was taken for the current message; reset to false for each
     * message that reaches the sender checks.
     */
    public boolean isEmailSender;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("RemoteSettingsUpdate", "service started");

        // Without extras nothing is parsed; only a warning is logged, and the service still stops
        // itself at the end.
        Bundle extras = intent.getExtras();

        if (extras != null) {
            String message = extras.getString("message");
            String sender = extras.getString("sender");

            // getInt returns 0 when the key is missing, so an intent without a transport number is
            // treated as SMS; ordinals other than 0, 1 and 2 also keep the SMS default.
            int transportOrdinal = extras.getInt("transType");
            MessageAPI.Transport messageTransport = MessageAPI.Transport.SMS;
            switch (transportOrdinal) {
                case 0:
                    messageTransport = MessageAPI.Transport.SMS;
                    break;
                case 1:
                    messageTransport = MessageAPI.Transport.MAIL;
                    break;
                case 2:
                    messageTransport = MessageAPI.Transport.MSG;
                    break;
            }
            // Both values are needed, since the sender is matched against stored contacts and the
            // text is tokenized; if either is null only a warning is logged.
            if (sender != null && message != null) {
                Log.i("RemoteSettingsUpdate", "debug: message-" + message + "; sender-" + sender);

                // Mail messages are never parsed as settings: the text is shown in a toast,
                // prefixed with 1: when the sender equals the routing key string ignoring case and
                // 2s: otherwise, and the service stops right away.
                if (messageTransport == MessageAPI.Transport.MAIL && sender.equalsIgnoreCase(getString(R.string.default_routing_key_rabbit))) {
                    Toast.makeText(getApplicationContext(), "1:" + message, Toast.LENGTH_LONG).show();
                    stopSelf();
                    return START_NOT_STICKY;
                } else if (messageTransport == MessageAPI.Transport.MAIL) {
                    Toast.makeText(getApplicationContext(), "2s:" + message, Toast.LENGTH_LONG).show();
                    stopSelf();
                    return START_NOT_STICKY;
                }

                // Reached only for the SMS and MSG transports, because both mail cases returned
                // above.
                isEmailSender = false;
                transport = messageTransport;
                // canCommit starts true and any failed check sets it false; exceptionToShow holds
                // the text of the most recent failure, starting with the generic default error.
                boolean canCommit = true;
                String exceptionToShow = getResources().getString(R.string.default_error);

                // A sender with an @ that passes the contact check is marked as mail here even
                // though the message came in as SMS or MSG.
                if (sender.contains("@") && PhoneStore.hasContactNumber(this, sender)) { // is a carer's email
                    isEmailSender = true;
                    transport = MessageAPI.Transport.MAIL;
                    Log.i("RemoteSettingsUpdate", "mail");
                } else {
                    // An unknown sender does not stop parsing: the loop below still runs, and if
                    // it meets a bad token that error text replaces this one, but nothing is
                    // committed either way.
                    if (PhoneStore.hasContactNumber(this, sender)) {
                        // sender is an approved carer
                    } else {
                        // is not a approved carer
                        exceptionToShow = getResources().getString(R.string.change_settings_sms_noCarer_error);
                        canCommit = false;
                    }
                    Log.i("RemoteSettingsUpdate", "sms");
                }

                // Splitting on single spaces breaks quoted predefined messages into several
                // tokens, which parseQuotedArgs joins again. For example the vibrate keyword, 1,
                // the sound keyword, 0 gives four tokens, each keyword followed by its value.
                String[] originalArgs = message.split(" ");

                // Every change goes into these editors and the contact list first; they are
                // written only in the commit block after the loop, so an error halfway through
                // leaves all stored settings as they were.
                SharedPreferences.Editor defPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                // The predefined messages file is read as well as edited, because free slot
                // numbers are looked up in its committed contents.
                SharedPreferences predefSP = getSharedPreferences("me.fenvoza.simplephone.preferences.PredefinedMessages", Context.MODE_PRIVATE);
                SharedPreferences.Editor predefPrefs = predefSP.edit();
                ArrayList<Contact> newContacts = new ArrayList<Contact>();
                // trim whitespace
                for (int j = 0; j < originalArgs.length; j++) {
                    originalArgs[j] = originalArgs[j].trim();
                }

                int i = 0;
                int freePredef = 0; // the slots this message fills are not committed yet, so a free one is looked for after them
                // Each keyword branch requires at least one more token after the keyword; a
                // keyword in last place matches none of them and is rejected by the final branch
                // as an unknown token. A bad value sets canCommit false and breaks out, so later
                // tokens are never read.
                while (i < originalArgs.length) {

                    if (originalArgs[i].startsWith("@")) {
                        // tokens starting with @ are skipped
                    } else if (originalArgs[i].equals(getResources().getString(R.string.change_settings_sms_vibrate)) && !(i == originalArgs.length - 1)) {
                        // vibrate
                        if (originalArgs[i + 1].equals("0")) {
                            defPrefs.putBoolean("vibrateontouch_on_off", false);
                        } else if (originalArgs[i + 1].equals("1")) {
                            defPrefs.putBoolean("vibrateontouch_on_off", true);
                        } else {
                            Log.e("RemoteSettingsUpdate", "error: wrong vibrate arguments");
                            exceptionToShow = getResources().getString(R.string.change_settings_sms_vibrate_error);
                            canCommit = false;
                            break;
                        }
                    } else if (originalArgs[i].equals(getResources().getString(R.string.change_settings_sms_sound)) && !(i == originalArgs.length - 1)) {
                        // sound
                        if (originalArgs[i + 1].equals("0")) {
                            defPrefs.putBoolean("soundontouch_on_off", false);
                        } else if (originalArgs[i + 1].equals("1")) {
                            defPrefs.putBoolean("soundontouch_on_off", true);
                        } else {
                            Log.e("RemoteSettingsUpdate", "error: wrong sound arguments");
                            exceptionToShow = getResources().getString(R.string.change_settings_sms_sound_error);
                            canCommit = false;
                            break;
                        }
                    } else if (originalArgs[i].equals(getResources().getString(R.string.change_settings_sms_speakerphone)) && !(i == originalArgs.length - 1)) {
                        // speakerphone
                        if (originalArgs[i + 1].equals("0")) {
                            defPrefs.putBoolean("speakerphone_on_off", false);
                        } else if (originalArgs[i + 1].equals("1")) {
                            defPrefs.putBoolean("speakerphone_on_off", true);
                        } else {
                            Log.e("RemoteSettingsUpdate", "error: wrong speakerphone arguments");
                            exceptionToShow = getResources().getString(R.string.change_settings_sms_speakerphone_error);
                            canCommit = false;
                            break;
                        }
                    } else if (originalArgs[i].equals(getResources().getString(R.string.change_settings_sms_advanced)) && !(i == originalArgs.length - 1)) {
                        // advanced
                        if (originalArgs[i + 1].equals("0")) {
                            // The advanced switch also sets the compose and dialer display flags
                            // to the same value; a later compose or dialer token in the same
                            // message overrides them, since the last put for a key wins.
                            defPrefs.putString("toggle_simple_advanced_version", "0");
                            defPrefs.putBoolean("toggle_display_compose_manual_msg", false);
                            defPrefs.putBoolean("toggle_display_enter_phone_number", false);
                        } else if (originalArgs[i + 1].equals("1")) {
                            defPrefs.putString("toggle_simple_advanced_version", "1");
                            defPrefs.putBoolean("toggle_display_compose_manual_msg", true);
                            defPrefs.putBoolean("toggle_display_enter_phone_number", true);
                        } else {
                            Log.e("RemoteSettingsUpdate", "error: wrong advanced arguments");
                            exceptionToShow = getResources().getString(R.string.change_settings_sms_advanced_error);
                            canCommit = false;
                            break;
                        }
                    } else if (originalArgs[i].equals(getResources().getString(R.string.change_settings_sms_password)) && !(i == originalArgs.length - 1)) {
                        // password
                        if (originalArgs[i + 1].equals("0")) {
                            defPrefs.putBoolean("password_protection_on_off", false);
                        } else if (originalArgs[i + 1].equals("1")) {
                            defPrefs.putBoolean("password_protection_on_off", true);
                        } else {
                            Log.e("RemoteSettingsUpdate", "error: wrong password arguments");
                            exceptionToShow = getResources().getString(R.string.change_settings_sms_password_error);
                            canCommit = false;
                            break;
                        }
                    } else if (originalArgs[i].equals(getResources().getString(R.string.change_settings_sms_autostart)) && !(i == originalArgs.length - 1)) {
                        // autostart
                        if (originalArgs[i + 1].equals("0")) {
                            defPrefs.putBoolean("general_toggle_autostart", false);
                        } else if (originalArgs[i + 1].equals("1")) {
                            defPrefs.putBoolean("general_toggle_autostart", true);
                        } else {
                            Log.e("RemoteSettingsUpdate", "error: wrong autostart arguments");
                            exceptionToShow = getResources().getString(R.string.change_settings_sms_autostart_error);
                            canCommit = false;
                            break;
                        }
                    } else if (originalArgs[i].equals(getResources().getString(R.string.change_settings_sms_sensors)) && !(i == originalArgs.length - 1)) {
                        // sensor_onoff
                        if (originalArgs[i + 1].equals("0")) {
                            defPrefs.putBoolean("sensor_onoff", false);
                        } else if (originalArgs[i + 1].equals("1")) {
                            defPrefs.putBoolean("sensor_onoff", true);
                        } else {
                            Log.e("RemoteSettingsUpdate", "error: wrong sensor arguments");
                            exceptionToShow = getResources().getString(R.string.change_settings_sms_sensors_error);
                            canCommit = false;
                            break;
                        }
                    } else if (originalArgs[i].equals(getResources().getString(R.string.change_settings_sms_compose)) && !(i == originalArgs.length - 1)) {
                        // compose
                        if (originalArgs[i + 1].equals("0")) {
                            defPrefs.putBoolean("toggle_display_compose_manual_msg", false);
                        } else if (originalArgs[i + 1].equals("1")) {
                            defPrefs.putBoolean("toggle_display_compose_manual_msg", true);
                        } else {
                            Log.e("RemoteSettingsUpdate", "error: wrong compose arguments");
                            exceptionToShow = getResources().getString(R.string.change_settings_sms_compose_error);
                            canCommit = false;
                            break;
                        }
                    } else if (originalArgs[i].equals(getResources().getString(R.string.change_settings_sms_autoreply)) && !(i == originalArgs.length - 1)) {
                        // auto send reply SMS
                        if (originalArgs[i + 1].equals("0")) {
                            defPrefs.putBoolean("sendreplysms_on_off", false);
                        } else if (originalArgs[i + 1].equals("1")) {
                            defPrefs.putBoolean("sendreplysms_on_off", true);
                        } else {
                            Log.e("RemoteSettingsUpdate", "error: wrong autoreply arguments");
                            exceptionToShow = getResources().getString(R.string.change_settings_sms_autoreply_error);
                            canCommit = false;
                            break;
                        }
                    } else if (originalArgs[i].equals(getResources().getString(R.string.change_settings_sms_default)) && !(i == originalArgs.length - 1)) {
                        // default
                        if (originalArgs[i + 1].equals("0")) {
                            defPrefs.putBoolean("replace_caller_with_custom_activity", false);
                        } else if (originalArgs[i + 1].equals("1")) {
                            defPrefs.putBoolean("replace_caller_with_custom_activity", true);
                        } else {
                            Log.e("RemoteSettingsUpdate", "error: wrong default arguments");
                            exceptionToShow = getResources().getString(R.string.change_settings_sms_default_error);
                            canCommit = false;
                            break;
                        }
                    } else if (originalArgs[i].equals(getResources().getString(R.string.change_settings_sms_dialer)) && !(i == originalArgs.length - 1)) {
                        // display enter number field (dialer) 0/1
                        if (originalArgs[i + 1].equals("0")) {
                            defPrefs.putBoolean("toggle_display_enter_phone_number", false);
                        } else if (originalArgs[i + 1].equals("1")) {
                            defPrefs.putBoolean("toggle_display_enter_phone_number", true);
                        } else {
                            Log.e("RemoteSettingsUpdate", "error: wrong dialer arguments");
                            exceptionToShow = getResources().getString(R.string.change_settings_sms_dialer_error);
                            canCommit = false;
                            break;
                        }
                    } else if (originalArgs[i].equals(getResources().getString(R.string.change_settings_sms_add_predef_msg)) && !(i == originalArgs.length - 1)) {
                        // add predefined msg
                        if (originalArgs[i + 1].startsWith("\"")) {
                            // parseQuotedArgs returns the joined text and the index of the token
                            // holding the closing quote; i is set to that index so the i++ at the
                            // end of the loop moves past the whole quoted text.
                            String[] processed = parseQuotedArgs(originalArgs, i + 1);
                            if (processed != null) {
                                i = Integer.parseInt(processed[1]);

                                // find the first free slot
                                int j = freePredef;
                                // A slot counts as free when its key is missing or holds the text
                                // null, the default used here. With slots 0 and 1 stored and two
                                // messages in one SMS, the first goes to slot 2 and freePredef
                                // becomes 3, so the second scan starts at 3 instead of finding
                                // slot 2 free again.
                                while (!predefSP.getString("me.fenvoza.simplephone.preferences.PredefinedMessages.PredefinedMessage_" + j, "null").equals("null")) {
                                    j++;
                                }

                                predefPrefs.putString("me.fenvoza.simplephone.preferences.PredefinedMessages.PredefinedMessage_" + j, processed[0]);
                                freePredef = j + 1;
                            } else {
                                Log.e("RemoteSettingsUpdate", "error: wrong predefmsg arguments");
                                exceptionToShow = getResources().getString(R.string.change_settings_sms_add_predef_msg_error);

                                canCommit = false;
                                break;
                            }
                        } else {
                            Log.e("RemoteSettingsUpdate", "error: wrong predefmsg arguments");
                            exceptionToShow = getResources().getString(R.string.change_settings_sms_add_predef_msg_error);

                            canCommit = false;
                            break;
                        }
                    } else if (originalArgs[i].equals(getResources().getString(R.string.change_settings_sms_add_contact)) && !(i == originalArgs.length - 1) && !(i == originalArgs.length - 2)) {
                        // add contact
                        if (PhoneNumberUtils.isGlobalPhoneNumber(originalArgs[i + 2])) {
                            // The name must be the single token at i+1 and the number the token at
                            // i+2, as checked by PhoneNumberUtils.isGlobalPhoneNumber; i moves by
                            // two so the loop's i++ lands past the number. The condition above
                            // makes sure both tokens exist.
                            newContacts.add(new Contact(originalArgs[i + 1], originalArgs[i + 2]));
                            i += 2;
                        } else {
                            Log.e("RemoteSettingsUpdate", "error: wrong add contact arguments");
                            exceptionToShow = getResources().getString(R.string.change_settings_sms_add_contact_error);

                            canCommit = false;
                            break;
                        }
                    } else if (originalArgs[i].equals(getResources().getString(R.string.change_settings_sms_add_carer)) && !(i == originalArgs.length - 1) && !(i == originalArgs.length - 2)) {
                        // add carer
                        if (PhoneNumberUtils.isGlobalPhoneNumber(originalArgs[i + 2])) {
                            Contact carer = new Contact(originalArgs[i + 1], originalArgs[i + 2]);
                            // Same two-token form as a contact, but the entry is flagged as a
                            // carer before it is queued.
                            carer.setCarer(true);
                            newContacts.add(carer);
                            i += 2;
                        } else {
                            Log.e("RemoteSettingsUpdate", "error: wrong add carer arguments");
                            exceptionToShow = getResources().getString(R.string.change_settings_sms_add_carer_error);

                            canCommit = false;
                            break;
                        }
                    } else if (!(originalArgs[i].equals("0") || originalArgs[i].equals("1"))) {
                        // the 0/1 value of a setting is visited here as its own token; anything else is not recognized
                        Log.e("RemoteSettingsUpdate", "error: wrong arguments " + originalArgs[i]);
                        // The offending token is appended to the generic error text so the
                        // rejection names it.
                        exceptionToShow = getResources().getString(R.string.change_settings_sms_error) + " " + originalArgs[i];

                        canCommit = false;
                        break;
                    }
                    i++;
                }

                Log.i("RemoteSettingsUpdate", "canCommit " + canCommit);
                if (canCommit) { // accept new settings
                    // Writes happen in this order: general settings, then predefined messages,
                    // then each queued contact through PhoneStore.saveContact in the order they
                    // appeared in the message.
                    defPrefs.commit();
                    predefPrefs.commit();
                    for (Contact contact : newContacts) {
                        PhoneStore.saveContact(this, contact);
                    }

                    // check which activity is on top

                    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    // getRunningTasks(1) returns at most one task, the most recent, and its top
                    // activity decides whether an open screen is told about the change.
                    List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
                    Log.d("RemoteSettingsUpdate", "CURRENT top Activity ::" + (taskList.isEmpty() ? null : taskList.get(0).topActivity.getClassName()));
                    if (taskList.isEmpty()) {
                        // none of the app's own tasks runs, so no open screen shows the changed lists
                    } else if (taskList.get(0).topActivity.getClassName().equalsIgnoreCase("me.fenvoza.simplephone.library.SetPreferences2")) {
                        // do nothing
                    } else if (taskList.get(0).topActivity.getClassName().equalsIgnoreCase("me.fenvoza.simplephone.library.PredefinedMessageSelectionActivity")) {
                        // do nothing
                    } else if (taskList.get(0).topActivity.getClassName().equalsIgnoreCase("me.fenvoza.simplephone.library.ContactSelectionActivity")) {
                        // Only the contact selection screen gets this broadcast; when the settings
                        // or predefined message screen is on top, none is sent.
                        Intent iComplete = new Intent();
                        iComplete.setAction("me.fenvoza.simplephone.library.MESSAGE_PROCESSED_CARER");
                        sendBroadcast(iComplete);
                    }
                    // The sender and original text are passed on once everything is committed; on
                    // rejection onSettingsRejected also receives the error text.
                    onSettingsApplied(sender, message);
                } else {
                    // refuse commit
                    onSettingsRejected(sender, message, exceptionToShow);
                }
            } else {
                Log.w("RemoteSettingsUpdate", "warning: sender or message is null");
            }
        } else {
            Log.w("RemoteSettingsUpdate", "warning: extra is null");
        }

        // The service stops after every start whatever the outcome, and START_NOT_STICKY keeps
        // Android from recreating it without an intent if it is killed.
        stopSelf();

        return START_NOT_STICKY;
    }

    /**
     * function that takes string args[] and searches from given start position for a double quote protected argument
     *
     * @param args      argument list
     * @param startPos  position where to start
     * @return object with argument and final end position
     */
    private String[] parseQuotedArgs(String[] args, int startPos) {
        // Index 0 of the result holds the message without its quotes and index 1, as a decimal
        // string, the index of the last token used; null means the text could not be read and
        // makes the caller reject the whole message.
        String[] finalargument = new String[2];
        String messageText;

        // A start index past the end, a null or empty token, a bare pair of quotes or a token
        // without an opening quote all give null.
        if (!(startPos < args.length)) {
            return null;
        }

        if (args[startPos] == null) {
            return null;
        } else if (args[startPos].length() == 0 || args[startPos].equals("\"\"")) {
            return null;
        } else if (args[startPos].startsWith("\"")) {
            // A single token such as "Hi" with both quotes opens and closes the text itself, so
            // the text is Hi and the end index equals the start index.
            if (args[startPos].length() > 1 && args[startPos].endsWith("\"")) {
                // process immediately
                finalargument[0] = args[startPos].substring(1, args[startPos].length() - 1);
                finalargument[1] = "" + startPos;
                return finalargument;
            } else {
                // Otherwise tokens are joined with single spaces until one ends with a quote. For
                // the tokens "Hello and there" at indexes 1 and 2, the text becomes Hello there
                // and the end index 2; if the tokens run out first, null is returned.
                messageText = "";
                messageText = messageText + args[startPos].substring(1);
                startPos++;
                // An opening quote in the last token has nothing left to close it, so null is
                // returned.
                if (!(startPos == args.length)) {

                    while (!args[startPos].endsWith("\"")) {
                        messageText = messageText + " " + args[startPos];
                        startPos++;
                        if (startPos == args.length) {
                            return null;
                        }
                    }

                    // The closing token is added without its final quote character.
                    messageText = messageText + " " + args[startPos].substring(0, args[startPos].length() - 1);
                    finalargument[0] = messageText;
                    finalargument[1] = "" + startPos;
                    if (messageText.length() == 0) {
                        return null;
                    }
                    return finalargument;
                } else {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    private void onSettingsApplied(String sender, String message) {
    }

    private void onSettingsRejected(String sender, String message, String exceptionMessage) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("RemoteSettingsUpdate", "service destroyed");
    }
}
