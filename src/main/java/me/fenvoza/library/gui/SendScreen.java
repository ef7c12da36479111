package me.fenvoza.library.gui;

import android.os.AsyncTask;
import android.util.Log;

/**
 * The "send screen" part of Feedback (its checkbox is hidden, so nothing reaches it).
 * The task gets neither the screen nor the text and no server for it is named anywhere, so it only
 * logs the request.
 */
public class SendScreen extends AsyncTask<String, Void, Void> {

	@Override
	protected Void doInBackground(String... params) {
		Log.i("SimplePhone", "SendScreen: no feedback server, screen not sent");
		return null;
	}
}
