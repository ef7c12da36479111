/*
 * Opens the SOS location screen when the broadcast arrives, but only if the storage permission is
 * granted and at least one contact is stored; in every other case it shows a large custom toast
 * with the no-contacts message instead.
 */
package me.fenvoza.simplephone.library;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.fenvoza.library.gui.ExitScreen;
import me.fenvoza.library.gui.PermissionsActivity;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.PhoneStore;

public class SosButtonReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d("SosButtonReceiver", "onReceive!");

		ArrayList<String> permissionsNeeded = new ArrayList<String>();
		permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		boolean hasPermission = PermissionsActivity.allPermissionsEnabled(context, permissionsNeeded);

		if (hasPermission) {

			// Get all contacts...
			List<?> listContacts = PhoneStore.getContacts(context.getApplicationContext(), true, true);

			// Contacts?
			if (listContacts.size() > 0) {

				// Start the SOS screen
				Intent sosScreenIntent = new Intent(context.getApplicationContext(), SosLocationScreen.class);
				// A receiver's context has no activity task, so starting an activity from it needs
				// the new-task flag.
				sosScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Passes "SOS" under the countdown-text key.
				sosScreenIntent.putExtra(ExitScreen.EXTRA_COUNTDOWN_TEXT, "SOS");
				context.startActivity(sosScreenIntent);

			} else {

				showToast(context, R.string.no_contacts_defined, Toast.LENGTH_LONG);

			}

		} else {

			showToast(context, R.string.no_contacts_defined, Toast.LENGTH_LONG);

		}

	}

	/**
	 * Inflates the custom toast layout without a parent, since the toast owns the view, sets its
	 * text to size 30 in scaled pixels (the default unit of setTextSize) and shows it for the
	 * given duration.
	 */
	private void showToast(Context context, int resId, int duration) {

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.simple_phone_toast, null, false);

		TextView toastText = (TextView) view.findViewById(R.id.simple_phone_toast_text);
		toastText.setTextSize(30);
		toastText.setText(resId);

		Toast toast = new Toast(context.getApplicationContext());
		toast.setDuration(duration);
		toast.setView(view);
		toast.show();
	}

}
