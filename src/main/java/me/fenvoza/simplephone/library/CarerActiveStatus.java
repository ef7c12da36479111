/*
 * Handles a text command sent by a carer. The service takes the message and sender from its start
 * intent's extras and looks the sender up in PhoneStore. If the sender is a carer and the text is
 * "@" followed by one of two resource strings, it sets that contact's active flag on or off and
 * saves it. Every outcome is answered with an SMS to the sender, including an unrecognised command
 * or an unknown sender.
 */
package me.fenvoza.simplephone.library;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.core.Contact;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.PhoneStore;

public class CarerActiveStatus extends Service {

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.i("CarerActiveStatus", "service started");
    // Without extras nothing is looked up and no reply is sent.
    Bundle b = intent.getExtras();
    if (b != null) {
      String message = b.getString("message");
      String sender = b.getString("sender");
      //find carer
      Contact carer = PhoneStore.findContact(this, sender);
      // A sender who is not found, or is found but not marked as carer, gets a refusal reply and
      // nothing is saved.
      if (carer != null && carer.isCarer()) {
        // The comparison ignores case, so "@" plus the resource text in any capitalisation
        // matches. The contact is saved before the reply goes out.
        if (message.equalsIgnoreCase("@" + getResources().getString(R.string.change_active))) {
          carer.setActive(true);
          PhoneStore.saveContact(this, carer);
          sendReply(sender, message, getResources().getString(R.string.change_active_success_active));
        } else if (message.equalsIgnoreCase("@" + getResources().getString(R.string.change_inactive))) {
          carer.setActive(false);
          PhoneStore.saveContact(this, carer);
          sendReply(sender, message, getResources().getString(R.string.change_active_success_inactive));
        } else {
          Log.w("CarerActiveStatus", "warning: wrong message");
          sendReply(sender, message, getResources().getString(R.string.change_active_failed_syntax_error));
        }
        // The open home screen shows the carer's new state.
        sendBroadcast(new Intent("me.fenvoza.simplephone.library.MESSAGE_PROCESSED_CARER"));
      } else {
        sendReply(sender, message, getResources().getString(R.string.change_active_failed_no_carer));
      }
    } else {
      Log.w("CarerActiveStatus", "warning: sender or message is null");
    }
    // The service stops after each command. START_NOT_STICKY keeps the system from restarting it
    // without an intent.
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
