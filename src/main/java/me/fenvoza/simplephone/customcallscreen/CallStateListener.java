/*
 * Turns telephony call-state changes into commands for CustomCallScreenService. Ringing starts it
 * with answer and dismiss buttons. Off-hook starts it again with only dismiss, and broadcasts the
 * same extras inside the app's package. Idle stops it. The number is kept across callbacks and
 * reset at idle.
 */
package me.fenvoza.simplephone.customcallscreen;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import me.fenvoza.simplephone.customcallscreen.service.CustomCallScreenService;

public class CallStateListener extends PhoneStateListener {

	private Context	context	= null;
	private String	number	= null;

	public CallStateListener( Context context,String number ) {
		this.context = context;
		this.number = number;
	}

	@Override
	public void onCallStateChanged( int state,String incomingNumber ) {

		// A blank number, whether from the constructor or after the idle reset, is replaced with
		// the one this callback reports. A number already set stays for the whole call.
		if ( number == null || number.trim().equals( "" ) ) {
			number = incomingNumber;
		}

		switch ( state ) {
			case TelephonyManager.CALL_STATE_RINGING:
				startCallScreenService( number,true,true );

				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				startCallScreenService( number,false,true );

				broadcastCallState( number );

				break;
			case TelephonyManager.CALL_STATE_IDLE:
				final Intent i = new Intent( context,CustomCallScreenService.class );
				context.stopService( i );
				// Cleared so that the first callback of the next call takes that call's own
				// incoming number.
				number = null;
				break;
		}
	}

	private void startCallScreenService( String number,boolean canAnswer,boolean canDismiss ) {

		final Intent i = new Intent( context,CustomCallScreenService.class );

		i.putExtra( "show_answer_button_extra",canAnswer );
		i.putExtra( "show_dismiss_button_extra",canDismiss );
		i.putExtra( "phone_number_extra",number );
		context.startService( i );

	}

	private void broadcastCallState( String number ) {
		Intent intent = new Intent( "CustomCallScreenService.action.PHONE_STATE_CHANGE_ACTION" );
		intent.setPackage( context.getPackageName() );

		intent.putExtra( "show_answer_button_extra",false );
		intent.putExtra( "show_dismiss_button_extra",true );
		intent.putExtra( "phone_number_extra",number );

		context.sendBroadcast( intent );

	}

}
