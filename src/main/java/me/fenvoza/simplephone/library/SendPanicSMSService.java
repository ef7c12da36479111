/*
 * Sends a text message with the panic text resource to the first number from
 * PhoneStore.getContacts whenever the service is started, then keeps running until a broadcast
 * with the ".ServiceFilter" action arrives. onStartCommand registers a PanicReceiver only when
 * none is held. That receiver calls stopPanicService, which unregisters it, clears the field so a
 * later start registers a fresh one, and stops the service.
 */
package me.fenvoza.simplephone.library;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.util.Log;

import java.util.ArrayList;

import me.fenvoza.library.core.Contact;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.PhoneStore;

public class SendPanicSMSService extends Service
{

    /**
     * Filled by loadCarerPhoneNumber and read only after that call returns true.
     */
    private String carerPhoneNumber;

    @Override
    public IBinder onBind(Intent intent)
    {
        // The service is only started, never bound, so no binder is offered.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        SmsManager smsManager = SmsManager.getDefault();

        // With an empty contact list no message is sent, but the stop receiver below is still
        // registered.
        if (loadCarerPhoneNumber())
        {
            smsManager.sendTextMessage(carerPhoneNumber, null, getString(R.string.panic_text_message), null,
                    null);
        }

        // The null check stops a repeated start from registering a second receiver on top of the
        // first.
        if (panicReceiver == null)
        {
            panicReceiver = new PanicReceiver();
            IntentFilter panicFilter = new IntentFilter(".ServiceFilter");
            registerReceiver(panicReceiver, panicFilter);
        }

        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed, so a panic message is not sent again by itself.
        return Service.START_NOT_STICKY;
    }

    // uses the number of the first carer in the app's contact store
    private boolean loadCarerPhoneNumber()
    {
        ArrayList<Contact> carers = PhoneStore.getContacts(this, true, false);

        if (carers.isEmpty())
        {
            return false;
        }

        carerPhoneNumber = carers.get(0).getNumber();

        return true;
    }

    private PanicReceiver panicReceiver;

    private class PanicReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            stopPanicService();
        }

    }

    private void stopPanicService()
    {
        Log.v("sm", "stop");

        // Has to come before the field is cleared, because the field is the only handle to the
        // registered receiver.
        unregisterReceiver(panicReceiver);

        panicReceiver = null;

        stopSelf();
    }
}
