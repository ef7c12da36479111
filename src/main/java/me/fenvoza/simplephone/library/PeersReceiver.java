/*
 * Handles broadcasts that carry double arrays of sensor readings. When the first value of the
 * "DataBCNAPRPA" extra is positive, it opens the SOS location screen if PhoneStore returns any
 * contacts, and otherwise broadcasts a request to show a "no contacts" toast.
 */
package me.fenvoza.simplephone.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.gui.ExitScreen;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.PhoneStore;

public class PeersReceiver extends BroadcastReceiver {

	private final String logTag = "PeersReceiver";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.i(logTag, "received from BLE sensors");

		double[] dataB = intent.getDoubleArrayExtra("si.mobili.senseview.DataBCNAPRPA");
		if (dataB != null) {
			// Only element 0 is read, so a present array must hold at least one value.
			double panic = dataB[0];
			ArrayList<Contact> contacts = PhoneStore.getContacts(context, true, true);
			if (panic > 0 && contacts.size() > 0) {
				Log.i(logTag, "starting SOS act");
				Intent i = new Intent(context.getApplicationContext(), SosLocationScreen.class);
				i.putExtra(ExitScreen.EXTRA_COUNTDOWN_TEXT, "SOS");
				// A receiver's context is not an activity, so starting an activity from it needs
				// NEW_TASK.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			} else if (panic > 0) {
				sendToastBroadcast(context.getResources().getString(R.string.no_contacts_defined), context);
			}

		}

		double[] dataT = intent.getDoubleArrayExtra("si.mobili.senseview.DataBCNAPRTS");
		if (dataT != null) {
			double value = dataT[0];
		}

		double[] dataD = intent.getDoubleArrayExtra("si.mobili.senseview.DataBCNAPRFD");
		if (dataD != null) {
			double value = dataD[0];
		}
	}

	/**
	 * Posts an app-defined action with the text as an extra; showing it is left to whatever
	 * receiver is registered for that action.
	 */
	private void sendToastBroadcast(String text, Context context) {
		Log.i(logTag, "Sending toast broadcast:" + text);
		Intent i = new Intent("me.fenvoza.simplephone.library.createCustomToastBroadcast");
		i.putExtra("me.fenvoza.simplephone.library.toastTextExtra", text);
		context.sendBroadcast(i);
	}
}
