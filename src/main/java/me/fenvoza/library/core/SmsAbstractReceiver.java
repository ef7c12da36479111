package me.fenvoza.library.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

/**
 * Base of the receivers of incoming text messages: turns the broadcast's PDUs into messages and
 * runs execute() when parseTextMessages accepts them.
 */
public abstract class SmsAbstractReceiver extends BroadcastReceiver
{
	private Context onReceiveContext;

	/**
	 * @return true if execute() should run for these messages
	 */
	public abstract boolean parseTextMessages(SmsMessage[] msgs);

	public abstract void execute();

	/**
	 * @return The context handed to the last onReceive
	 */
	protected Context getOnReceiveContext()
	{
		return onReceiveContext;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		onReceiveContext = context;
		Bundle extras = intent.getExtras();
		if (extras == null) {
			Log.e("SMSAbstractReceiver Log", "got to onReceive of SMSAbstractReceiver but bundle is null!");
			return;
		}
		Object[] pdus = (Object[]) extras.get("pdus");
		SmsMessage[] msgs = new SmsMessage[pdus.length];
		for (int i = 0; i < msgs.length; i++) {
			msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i], extras.getString("format", "3gpp"));
		}
		if (parseTextMessages(msgs)) {
			execute();
		}
	}
}
