/*
 * Waits up to two minutes for a GPS fix, then adds the location to a given message and sends it by
 * SMS to a given number. Start commands carry the number and message. The first one registers a
 * location listener and a timeout timer, and serviceRunning keeps later ones from registering
 * again. Either the first usable fix or the timer ends the service with a broadcast whose
 * SMSStatus is "sent" or "not sent", and onDestroy undoes both registrations.
 */
package me.fenvoza.library.core;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.gui.LocationMessage;

public class GPSMessageService extends Service
{

	private boolean serviceRunning = false;
	private LocationManager mLocationManager = null;
	private LocationListener locListener = null;
	private final static int LOCATION_INTERVAL = 1000;
	private Timer timer;
	private String num = null;
	private String msg = null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		Log.e("GPSService", "onCreate");

		// Every start command overwrites the number and message, even while a request is already
		// running.
		// A sticky restart passes a null intent, which leaves them as they were.
		Bundle extras = intent != null ? intent.getExtras() : null;
		if (extras != null)
		{
			this.num = extras.getString("PhoneNum");
			this.msg = extras.getString("Message");
		}
		if (this.serviceRunning == false)
		{
			this.serviceRunning = true;

			Log.e("GPSService", "Starting the GPS Service");

			if (mLocationManager == null)
			{
				mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			}
			locListener = new MyLocationListener();

			// With GPS off no listener is registered, so only the timer can end the service,
			// reporting "not sent".
			if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				// Asks for updates at most every 1000 ms, with no minimum distance.
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, 0, locListener);
			}
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run()
				{
					Log.e("GPSService", "done");

					Intent broadcastIntent = new Intent();
					broadcastIntent.putExtra("SMSStatus", "not sent");
					broadcastIntent.setAction("com.adapta.android.symplymobile.core.GPSMessageService.SMS_SERVICE");
					sendBroadcast(broadcastIntent);
					GPSMessageService.this.stopSelf();
				}

			}, 1000 * 120);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		Log.e("GPSService", "Stoping the GPS Service");
		super.onDestroy();
		// Cleared so that a later start registers a fresh listener and timer.
		this.serviceRunning = false;
		if (timer != null) timer.cancel();
		if (mLocationManager != null)
		{
			mLocationManager.removeUpdates(locListener);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	private class MyLocationListener implements LocationListener
	{
		@Override
		public void onLocationChanged(Location loc)
		{
			// Fixes that arrive after onDestroy has cleared the flag are ignored.
			if (GPSMessageService.this.serviceRunning == true)
			{
				if (loc != null)
				{
					// Without both a number and a message the fix is dropped, and the service
					// keeps waiting for the next fix or the timer.
					if ((GPSMessageService.this.num != null) && (GPSMessageService.this.msg != null))
					{
						// The stored message is replaced by the text with the location, built from
						// the message given at start.
						GPSMessageService.this.msg = LocationMessage.getMessage(loc, GPSMessageService.this.msg);
						sendSms(GPSMessageService.this.msg, GPSMessageService.this.num);
						Intent broadcastIntent = new Intent();
						broadcastIntent.putExtra("SMSStatus", "sent");
						broadcastIntent.setAction("com.adapta.android.symplymobile.core.GPSMessageService.SMS_SERVICE");
						sendBroadcast(broadcastIntent);
						GPSMessageService.this.stopSelf();
					}
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider)
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
	}

	private void sendSms(String message, String number)
	{
		// A null or empty number or message sends nothing.
		if ((number != null) && (number.length() > 0) && (message != null) && (message.length() > 0))
		{
			Log.v("FenvoZa", "msg: " + message);
			// The location text can be longer than one SMS, so it is sent in parts then
			new MessageAPI(getApplicationContext()).send(message, number, MessageAPI.Transport.SMS);
			Log.e("GPSService", "SMS sent");
		}
	}

}
