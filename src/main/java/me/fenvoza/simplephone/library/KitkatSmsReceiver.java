package me.fenvoza.simplephone.library;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

/**
 * KitkatSMSReceiver
 * 
 * Stores incoming SMS messages in the SMS inbox on Android Kitkat and later.
 */
public class KitkatSmsReceiver extends BroadcastReceiver {

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onReceive(Context context, Intent intent) {
		// Telephony.Sms needs KITKAT, so older versions do nothing here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		Bundle extras = intent.getExtras();
		// A broadcast without extras is logged and ignored.
		if(extras == null) {
		    Log.e("SMSAbstractReceiver Log", "got to onReceive of SMSAbstractReceiver but bundle is null!");
		    return;
		}
	
		/* get messages */
	    Object[] pdus = (Object[]) extras.get("pdus");
		// The PDUs are the parts of one message, so their bodies are joined into one inbox row.
		SmsMessage[] smsMessages = new SmsMessage[pdus.length];
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < smsMessages.length; i++) {
		    // convert from Pdu byte array to SmsMessage
		    smsMessages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
		    body.append(smsMessages[i].getMessageBody());
		}
	
		/* store the sms in the inbox using the information provided */
		ContentValues values = new ContentValues();
		values.put(Telephony.Sms.ADDRESS, smsMessages[0].getOriginatingAddress());
		values.put(Telephony.Sms.BODY, body.toString());
		values.put(Telephony.Sms.DATE,smsMessages[0].getTimestampMillis());
		values.put(Telephony.Sms.STATUS, smsMessages[0].getStatus());
		// New rows are marked unread and unseen.
		values.put(Telephony.Sms.READ, 0);
		values.put(Telephony.Sms.SEEN, 0);
	
		context.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
	}
    }
}
