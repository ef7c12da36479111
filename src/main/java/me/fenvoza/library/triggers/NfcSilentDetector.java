/*
 * An invisible activity that decides whether an NFC trigger should switch the app into in-car
 * mode. It first registers a receiver on the package-specific ".ACTION_NFC_DETECTOR_COMMAND"
 * action. It then broadcasts a status request to the trigger service, or finishes at once if that
 * service is not running. The reply reaches NfcStatusReceiver, which either calls startInCarMode
 * or finishes the activity. The receiver is unregistered in onDestroy.
 */
package me.fenvoza.library.triggers;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.lang.ref.WeakReference;

public class NfcSilentDetector extends Activity {

	private SharedPreferences sharedPrefs;
	private NfcStatusReceiver nfcStatusReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("SimplePhone", "NfcSilentDetector onCreate called!");
		
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
				
		// start listening for NFC status
		if(nfcStatusReceiver == null){
			nfcStatusReceiver = new NfcStatusReceiver(this);
			IntentFilter nfcStatusFilter = new IntentFilter(getApplicationContext().getPackageName()+".ACTION_NFC_DETECTOR_COMMAND");
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
				// From API 33 (Tiramisu) on, a runtime receiver must declare whether it is
				// exported; RECEIVER_NOT_EXPORTED stops other apps from sending it broadcasts.
				registerReceiver(nfcStatusReceiver, nfcStatusFilter, Context.RECEIVER_NOT_EXPORTED);
			}else{
				registerReceiver(nfcStatusReceiver, nfcStatusFilter);
			}
		}
		
		// ask the running trigger service for the NFC status, otherwise close
		if(isTriggerServiceWorking()){
			Intent i = new Intent("me.fenvoza.simplephone.InCarTriggerService.ACTION_COMMAND_TRIGGER_SERVICE");
			i.putExtra(getApplicationContext().getPackageName()+".EXTRA_PUBLISH_NFC_TRIGGER_STATUS", true);
			sendBroadcast(i);
			Log.d("SimplePhone", "broadcast for NFC status sent!");
		}else{
			// With no service running, no reply would ever arrive to close this activity, so it
			// closes itself here.
			finish();
		}
	}

	/**
	 * Both preferences are written with commit(), which writes synchronously, before the START
	 * activity is launched.
	 */
	private void startInCarMode(){
		Log.e("SimplePhone","starting in-car mode from NFC trigger...");
		
		// switch app to in-car mode
		sharedPrefs.edit().putInt("toggle_application_mode", 1).commit();
		sharedPrefs.edit().putBoolean("incar_is_incar_mode", true).commit();
		
		// launch the phone
		Intent i = new Intent(getApplicationContext().getPackageName()+".START");
		i.putExtra(".Extra.FromExternalSrc", 2);
		// NEW_TASK is required when starting from this context, and CLEAR_TASK removes any
		// activities already in the target task.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
		
		// close silent activity
		finish();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(nfcStatusReceiver != null){
			unregisterReceiver(nfcStatusReceiver);
			nfcStatusReceiver = null;
		}
	}
	
	private boolean isTriggerServiceWorking(){
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        
	    	// Matches the running service by fully qualified class name.
	    	if (InCarTriggerService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    
	    return false;
	}



    /**
     * Static, holding only a WeakReference, so the registered receiver does not keep the activity
     * alive.
     */
    private static class NfcStatusReceiver extends BroadcastReceiver { 
    	
    	private WeakReference<NfcSilentDetector> detectorRef;
    	
        public NfcStatusReceiver(NfcSilentDetector detector){
        	this.detectorRef = new WeakReference<NfcSilentDetector>(detector);
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
        	// If the activity has already been collected, there is nothing to start or finish.
        	if(detectorRef.get() == null)
        		return;
        	final NfcSilentDetector detector = detectorRef.get();
        	Log.e("SimplePhone", "got NFC status(in receiver)!");
        	
        	// handle NFC status
        	if(intent.hasExtra(context.getPackageName()+".EXTRA_NFC_DETECTOR_ENABLED")){
        		Log.d("SimplePhone", "nfc: "+intent.getBooleanExtra(context.getPackageName()+".EXTRA_NFC_DETECTOR_ENABLED", false)+", in launcher? "+intent.getBooleanExtra("me.fenvoza.simplephone.InCarTriggerService.EXTRA_IN_APP", false));
        		// The defaults differ: enabled defaults to false and in-app defaults to true. A
        		// reply missing either extra therefore finishes the activity. Only enabled=true
        		// together with in-app=false starts in-car mode.
        		if(intent.getBooleanExtra(context.getPackageName()+".EXTRA_NFC_DETECTOR_ENABLED", false) && !intent.getBooleanExtra("me.fenvoza.simplephone.InCarTriggerService.EXTRA_IN_APP", true)){
        			detector.startInCarMode();
            	}else{
            		detector.finish();
            	}
        	}else{
        		detector.finish();
        	}
        }
    }

	
}
