package me.fenvoza.simplephone.library;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * KitkatTextMessageService Silent service which stops itself as soon as it is
 * started
 */
public class KitkatTextMessageService extends Service {

    @Override
    public int onStartCommand(final Intent intent, final int flags,
	    final int startId) {

	Log.d("SimplePhone.KitkatTextMessageService", "service onStartCommand.");

	// Stops as soon as it is started and does no work.
	this.stopSelf();

	// After being killed, the system does not restart it.
	return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {

	// Binding is not supported.
	return null;
    }

}
