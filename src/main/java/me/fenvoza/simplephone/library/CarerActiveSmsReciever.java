/*
 * Scans each SMS part for commands and updates contacts from plain status texts. Texts starting
 * with "@" are passed on to a service with the message, the sender and the SMS transport ordinal.
 * An exact "@" plus the active or inactive string goes to CarerActiveStatus, and anything else to
 * RemoteSettingsUpdate. A bare "active" or "inactive" stops the scan and returns true. execute
 * then needs the sender and text that parseTextMessages left in the fields, so it must run after
 * that parse.
 */
package me.fenvoza.simplephone.library;

import android.content.Intent;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.core.Contact;
import me.fenvoza.library.core.SmsAbstractReceiver;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.PhoneStore;

/**
 * Receives "active" and "inactive" text messages and updates the active state of the sending contact.
 */
public class CarerActiveSmsReciever extends SmsAbstractReceiver {

	private String senderNumber;
	private String messageText;

	@Override
	public boolean parseTextMessages(SmsMessage msgs[]) {
		for (int i = 0; i < msgs.length; i++) {
			senderNumber = msgs[i].getDisplayOriginatingAddress();
			messageText = msgs[i].getMessageBody();
			if (messageText != null && messageText.startsWith("@")) { // a carer-status or settings command, checked and applied there
				// Matching ignores case, but the whole message must equal "@" followed by the
				// resource string.
				boolean status = messageText.equalsIgnoreCase("@" + getOnReceiveContext().getString(R.string.change_active))
						|| messageText.equalsIgnoreCase("@" + getOnReceiveContext().getString(R.string.change_inactive));
				getOnReceiveContext().startService(new Intent(getOnReceiveContext(), status ? CarerActiveStatus.class : RemoteSettingsUpdate.class).putExtra("message", messageText)
						.putExtra("sender", senderNumber).putExtra("transType", MessageAPI.Transport.SMS.ordinal()));
			}
			// Any case of "active" or "inactive" ends the scan, with the text lowercased for
			// execute. Otherwise the loop goes on, and later parts overwrite both fields.
			if (messageText != null && (messageText.toLowerCase(Locale.getDefault()).equals("active") || messageText.toLowerCase(Locale.getDefault()).equals("inactive"))) {
				messageText = messageText.toLowerCase(Locale.getDefault());
				return true;
			}
		}
		return false;
	}

	@Override
	public void execute() {
		List<Contact> contactList = PhoneStore.getContacts(getOnReceiveContext(), true, false);
		Iterator<Contact> iter = contactList.iterator();
		while (iter.hasNext()) {
			Contact contact = iter.next();
			// PhoneNumberUtils.compare matches numbers written in different formats. Every
			// matching contact gets the new state, but only carers are saved.
			if (PhoneNumberUtils.compare(contact.getNumber(), senderNumber)) {
				if (messageText.equals("active")) {
					contact.setActive(true);
				} else if (messageText.equals("inactive")) {
					contact.setActive(false);
				}
				if (contact.isCarer()) {
					PhoneStore.saveContact(getOnReceiveContext(), contact);
				}
			}
		}

	}
}
