package me.fenvoza.simplephone.library;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.util.Log;

import app.library.res.values.AppResources;

/**
 * Started service that texts the first usable carer once per start, then stays running until a
 * ".ServiceFilter" broadcast stops it.
 */
public class SendPanicSMSService extends Service
{

    private String carerPhoneNumber;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        SmsManager smsManager = SmsManager.getDefault();

        // With no usable carer entry no SMS is sent, but the stop receiver is still registered
        // below.
        if (loadCarerPhoneNumber())
        {
            smsManager.sendTextMessage(carerPhoneNumber, null, getString(AppResources.StringResources.panic_text_message), null,
                    null);
        }

        panicReceiver = new PanicReceiver();
        IntentFilter panicFilter = new IntentFilter(".ServiceFilter");
        registerReceiver(panicReceiver, panicFilter);

        // The system will not restart it if killed, so the SMS is not resent.
        return Service.START_NOT_STICKY;
    }

    // uses the number of the first carer entry made of three "::"-separated parts
    private boolean loadCarerPhoneNumber()
    {
        boolean numFound = false;

        SharedPreferences preferences = getSharedPreferences("me.fenvoza.simplephone.preferences.Carers", Context.MODE_PRIVATE);

        int carerID = 0;

        // Scans Carer_0, Carer_1, … and stops at the first missing key, so entries after a gap in
        // the IDs are never reached. A stored value of "null" also ends the scan.
        while (!preferences.getString("me.fenvoza.simplephone.preferences.Carers.Carer_" + carerID, "null").equals("null"))
        {
            String carerInfo = preferences.getString("me.fenvoza.simplephone.preferences.Carers.Carer_" + carerID, "null");
            String[] carerParts = carerInfo.split("::");

            if (carerParts.length == 3)
            {
                Log.d("Launcher", "phoneNum unParsed: " + carerInfo);

                // The middle part is used as the number, e.g. "x::y::z" gives "y".
                carerPhoneNumber = carerParts[1];

                numFound = true;

                break;
            }

            carerID++;
        }

        return numFound;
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

        unregisterReceiver(panicReceiver);

        panicReceiver = null;

        stopSelf();
    }
}
