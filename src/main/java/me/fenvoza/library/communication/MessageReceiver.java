/*
 * Parses each broadcast that carries a "message" extra and routes it by its leading text.
 * "@message" raises a toast naming the sender; the active or inactive command from the resources
 * starts CarerActiveStatus; any other "@" command starts RemoteSettingsUpdate. Each started
 * service gets the text, the sender and the MSG transport's ordinal. A sender that matches a
 * stored contact's Rabbit id is shown by name and passed on by number. From construction until
 * cancelOnlineStatusRequests, a Handler sends a "Status" request to MQTTReceiver every 20 seconds.
 */
package me.fenvoza.library.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import me.fenvoza.library.core.Contact;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.library.CarerActiveStatus;
import me.fenvoza.simplephone.library.RemoteSettingsUpdate;
import me.fenvoza.simplephone.ui.PhoneStore;

/**
 * Receives the messages that the outside MQTT service broadcasts (extra "message", read as
 * "text|sender|recipient|flag") and hands each command on; meanwhile it asks that service for its
 * online status every 20 seconds.
 */
public class MessageReceiver extends BroadcastReceiver {

	private Context context;
	/**
	 * Bound to the looper of the thread that constructs the receiver, so that thread needs one;
	 * the status requests run there.
	 */
	private Handler handler = new Handler();

	private final Runnable onlineStatusRequest = new Runnable() {
		@Override
		public void run() {
			Intent request = new Intent("MQTTReceiver");
			request.putExtra("MQTTCommand", "Status");
			context.sendBroadcast(request);
			// Reposts itself, so requests repeat until cancelOnlineStatusRequests removes the
			// callback.
			handler.postDelayed(this, 20000);
		}
	};

	public MessageReceiver(Context context) {
		this.context = context.getApplicationContext();
		handler.post(onlineStatusRequest);
	}

	public void cancelOnlineStatusRequests() {
		handler.removeCallbacks(onlineStatusRequest);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String received = intent.getStringExtra("message");
		if (received == null) {
			return;
		}
		String[] parts = received.split("\\|");
		// For "@message hi|u1|u2|0" the text is "@message hi" and the sender "u1"; the fields
		// after the sender are ignored.
		String text = parts[0].trim();
		String sender = parts.length > 1 ? parts[1] : "";
		String name = sender;
		// The services below know carers by phone number, so a known Rabbit id becomes its number.
		Contact contact = sender.length() > 0 ? PhoneStore.getContactByRabbitId(context, sender) : null;
		if (contact != null) {
			name = contact.getName();
			sender = contact.getNumber();
		}

		if (text.startsWith("@message")) {
			Intent toast = new Intent("me.fenvoza.simplephone.library.createCustomToastBroadcast");
			// substring(8) drops the 8-character "@message", so "@message hi" gives the toast
			// "<name>: hi".
			toast.putExtra("me.fenvoza.simplephone.library.toastTextExtra", name + ": " + text.substring(8).trim());
			context.sendBroadcast(toast);
		} else if (text.equalsIgnoreCase("@" + context.getString(R.string.change_active))
				|| text.equalsIgnoreCase("@" + context.getString(R.string.change_inactive))) {
			start(context, CarerActiveStatus.class, text, sender);
		} else if (text.startsWith("@")) {
			start(context, RemoteSettingsUpdate.class, text, sender);
		}
	}

	private void start(Context context, Class<?> service, String text, String sender) {
		Intent intent = new Intent(context, service);
		intent.putExtra("message", text);
		intent.putExtra("sender", sender);
		intent.putExtra("transType", MessageAPI.Transport.MSG.ordinal());
		context.startService(intent);
	}
}
