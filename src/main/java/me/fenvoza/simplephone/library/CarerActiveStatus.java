package me.fenvoza.simplephone.library;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import app.core.res.values.AppResources.StringResources;
import me.fenvoza.library.communication.MessageAPI;

/**
 * Handles a message from a carer that switches that carer's stored entry to active or inactive;
 * each start handles one message and then stops the service.
 */
public class CarerActiveStatus extends Service {

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.i("CarerActiveStatus", "service started");
    Bundle b = intent.getExtras();
    if (b != null) {
      String message = b.getString("message");
      String sender = b.getString("sender");
      int index = 0;
      String name = "", phone = "";
      SharedPreferences preferences = getSharedPreferences("me.fenvoza.simplephone.preferences.Carers", MODE_PRIVATE);
      SharedPreferences.Editor editor = preferences.edit();
      //find carer
      while (true) {
        // Carers sit under consecutive keys Carer_0, Carer_1, and so on; the scan ends at the
        // first missing key, read through the literal "null" default, so entries after a gap are
        // never reached.
        String tempString = preferences.getString("me.fenvoza.simplephone.preferences.Carers.Carer_" + index, "null");
        if (tempString.equals("null")) {
          index = -1;
          break;
        } else {
          // Entries read as "name::phone" with an optional third state field; entries with fewer
          // than two fields are skipped.
          String[] splitString = tempString.split("::");
          if (splitString.length >= 2) {
            // Number match tolerant of formatting differences.
            if (PhoneNumberUtils.compare(sender, splitString[1])) {
              name = splitString[0];
              phone = splitString[1];
              break;
            }
          }
        }
        index++;
      }
      if (index != -1) {
        // The command is "@" followed by the localized keyword, compared ignoring case.
        if (message.equalsIgnoreCase("@" + getResources().getString(StringResources.change_active))) {
          // Rewrites the whole entry, replacing any earlier state field.
          editor.putString("me.fenvoza.simplephone.preferences.Carers.Carer_" + index, name + "::" + phone + "::active");
          sendReply(sender, message, getResources().getString(StringResources.change_active_success_active));
        } else if (message.equalsIgnoreCase("@" + getResources().getString(StringResources.change_inactive))) {
          editor.putString("me.fenvoza.simplephone.preferences.Carers.Carer_" + index, name + "::" + phone + "::inactive");
          sendReply(sender, message, getResources().getString(StringResources.change_active_success_inactive));
        } else {
          Log.w("CarerActiveStatus", "warning: wrong message");
          sendReply(sender, message, getResources().getString(StringResources.change_active_failed_syntax_error));
        }
      } else {
        sendReply(sender, message, getResources().getString(StringResources.change_active_failed_no_carer));
      }
      editor.commit();
    } else {
      Log.w("CarerActiveStatus", "warning: sender or message is null");
    }
    // START_NOT_STICKY: the service is not restarted after being killed.
    this.stopSelf();
    return Service.START_NOT_STICKY;
  }

  // The reply goes back to the sender by SMS.
  private void sendReply(String sender, String message, String text) {
    new MessageAPI(this).send(text, sender, MessageAPI.Transport.SMS);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.i("CarerActiveStatus", "service destroyed");
  }

}
