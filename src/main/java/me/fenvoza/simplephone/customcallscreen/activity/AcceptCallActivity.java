package me.fenvoza.simplephone.customcallscreen.activity;

import android.app.Activity;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.util.Log;
import android.view.WindowManager;

/**
 * Answers the ringing call for the answer button of CallScreenView and finishes at once, showing
 * no UI of its own.
 */
public class AcceptCallActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON );

		TelecomManager telecom = (TelecomManager) getSystemService(TELECOM_SERVICE);
		try {
			// needs ANSWER_PHONE_CALLS
			telecom.acceptRingingCall();
		} catch (SecurityException e) {
			Log.e("CallScreen", "cannot answer the call", e);
		}

		finish();
	}
}
