/*
 * Receives phone-state broadcasts and, only when the call-screen preference is on, registers one
 * CallStateListener with the TelephonyManager, which then drives the call screen.
 */
package me.fenvoza.simplephone.customcallscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import me.fenvoza.simplephone.R;

public class PhoneStateReceiver extends BroadcastReceiver {

	/**
	 * Static, so one listener is registered per process. It is never reset here, so later
	 * broadcasts only pass the preference check.
	 */
	private static PhoneStateListener listener = null;

	@Override
	public void onReceive( Context context,Intent intent ) {

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );

		// The default from resources applies when the key was never saved.
		if ( !prefs.getBoolean(context.getString(R.string.preference_key_settings_call_screen) ,context.getResources().getBoolean(R.bool.preference_default_call_screen)) )
			return;

		final TelephonyManager telephony = (TelephonyManager) context
				.getSystemService( Context.TELEPHONY_SERVICE );

		final String number = intent
				.getStringExtra( TelephonyManager.EXTRA_INCOMING_NUMBER );

		if ( listener == null ) {
			listener = new CallStateListener( context,number );
			telephony.listen( listener,PhoneStateListener.LISTEN_CALL_STATE );
		}

	}

}
