/*
 * Shows a read-only list with one online or offline row for each of five data sources, kept
 * current from broadcasts. onResume registers one receiver per source and asks the messaging side
 * for its status. Each receiver marks its source online, cancels that source's pending 20-second
 * timeout and posts a new one. A timeout that runs without fresh data marks its source offline and
 * rebuilds the page through getList and fillPage. The five flag, handler and runnable triples do
 * not touch each other, but all of them rewrite the parent page's list and fill the page at
 * listIndex.
 */
package me.fenvoza.simplephone.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.ListItem;
import me.fenvoza.simplephone.ui.SettingsPageActivity;

public class SensorsStatusScreen extends SettingsPageActivity {

	private FooterController footer;

	// receiver
    private Bh3Receiver bh3Receiver;
    /**
     * Each timeout runnable is created once by scheduleRefresh and then reused, so removeCallbacks
     * with the same object cancels exactly the pending timeout.
     */
    private Runnable bh3Refresh;
    private PeersReceiver peersReceiver;
    private Runnable peersRefresh;
    private MytechReceiver mytechReceiver;
    private Runnable mytechRefresh;
    private GlucoseReceiver glucoseReceiver;
    private Runnable glucoseRefresh;
    private RabbitReceiver rabbitReceiver;
    private Runnable rabbitRefresh;

    // state
    protected boolean bh3Online = false;
    /**
     * The flags start false, so every row first shows offline. buildList reads them on each
     * rebuild; receivers set them true and timeouts set them false.
     */
    protected boolean mytechOnline = false;
    protected boolean peersOnline = false;
    protected boolean glucoseOnline = false;
    protected boolean rabbitOnline = false;

	// timers
    private Handler bh3Handler = new Handler();
    /**
     * One handler per source keeps each source's timeout separate from the others; onDestroy
     * clears these handlers and scheduleRefresh recreates them when needed.
     */
    private Handler mytechHandler = new Handler();
    private Handler peersHandler = new Handler();
    private Handler glucoseHandler = new Handler();
    private Handler rabbitHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		HeaderView header = getHeader();
		header.setBackground(getResources().getColor(SetTheme.getAttributeID(this.getTheme(), R.attr.dark_blue)));
		header.setTitleIcon(R.drawable.header_icon_warning);
		header.setTitleResource(R.string.sensor_status_screen_header);

		footer = getFooter();
		// Footer button 2 is relabelled as help, then disabled together with the help long-click,
		// so this page offers no help action.
		footer.enableButton(2, false);
		footer.getButton(2).setText(R.string.help);
        footer.disableButton(2, true);
        footer.updateHelpLongClick(false);

        updateHeaderTitle();
		setHelp();

		// Starts all five timeouts at once, so any source that does not broadcast within 20
		// seconds of opening stays offline and the page is redrawn.
		scheduleRefresh(true, true, true, true, true);
	}

    // marks a sensor as offline when no data arrives within 20 seconds
    private void scheduleRefresh(boolean bh3Refresh, boolean peersRefresh, boolean mytechRefresh, boolean glucoseRefresh, boolean rabbitRefresh)
    {
        // Each flag picks one source, and only that source gets a new timeout. Receivers pass true
        // for their own source only.
        if (bh3Refresh)
        {
            if (this.bh3Refresh == null)
            {
                // Built only when the field is null, that is, on first use or after onDestroy has
                // cleared it.
                this.bh3Refresh = new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            // Reaching this point means 20 seconds passed with no broadcast from
                            // this source, so its row is redrawn as offline.
                            bh3Online = false;
                            list = getList();
                            fillPage(listIndex);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                };
            }

            // onDestroy nulls the handler, so it is rebuilt here instead of posting to a null
            // field.
            if (bh3Handler == null)
            {
                bh3Handler = new Handler();
            }

            // postDelayed adds a new post and does not replace an earlier one, so receivers remove
            // the pending runnable first. Example: data at t=5s and t=12s pushes the offline time
            // from t=20s to t=25s and then t=32s.
            bh3Handler.postDelayed(this.bh3Refresh, 20000);
        }

        if (mytechRefresh)
        {
            if (this.mytechRefresh == null)
            {
                this.mytechRefresh = new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            mytechOnline = false;
                            list = getList();
                            fillPage(listIndex);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                };
            }

            if (mytechHandler == null)
            {
                mytechHandler = new Handler();
            }

            mytechHandler.postDelayed(this.mytechRefresh, 20000);
        }

        if (peersRefresh)
        {
            if (this.peersRefresh == null)
            {
                this.peersRefresh = new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            peersOnline = false;
                            list = getList();
                            fillPage(listIndex);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                };
            }

            if (peersHandler == null)
            {
                peersHandler = new Handler();
            }

            peersHandler.postDelayed(this.peersRefresh, 20000);
        }

        if (glucoseRefresh)
        {
            if (this.glucoseRefresh == null)
            {
                this.glucoseRefresh = new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            glucoseOnline = false;
                            list = getList();
                            fillPage(listIndex);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                };
            }

            if (glucoseHandler == null)
            {
                glucoseHandler = new Handler();
            }

            glucoseHandler.postDelayed(this.glucoseRefresh, 20000);
        }

        if (rabbitRefresh)
        {
            if (this.rabbitRefresh == null)
            {
                this.rabbitRefresh = new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            rabbitOnline = false;
                            list = getList();
                            fillPage(listIndex);

                            Log.i("SensorStatus", "online status request");
                            // Besides marking offline, this timeout sends another status request.
                            // Only a reply through RabbitReceiver posts the next timeout, so if no
                            // reply comes, no further request follows.
                            final Intent msgSetup = new Intent("MQTTReceiver");
                            msgSetup.putExtra("MQTTCommand", "Status");
                            sendBroadcast(msgSetup);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                };
            }

            if (rabbitHandler == null)
            {
                rabbitHandler = new Handler();
            }

            rabbitHandler.postDelayed(this.rabbitRefresh, 20000);
        }
    }

    @Override
	public void onResume()
    {
		super.onResume();

        // Receivers are created fresh on every resume and hold the screen weakly; onPause
        // unregisters them, while the timeouts keep running.
        bh3Receiver = new Bh3Receiver(this);
        registerReceiver(bh3Receiver, new IntentFilter("si.mobili.senseview.DataZEPGPAHR"));

        peersReceiver = new PeersReceiver(this);
        registerReceiver(peersReceiver, new IntentFilter("si.mobili.senseview.DataBCNAPRBA"));

        mytechReceiver = new MytechReceiver(this);
        registerReceiver(mytechReceiver, new IntentFilter("si.mobili.senseview.DataMYTSYS"));

        glucoseReceiver = new GlucoseReceiver(this);
        registerReceiver(glucoseReceiver, new IntentFilter("si.mobili.senseview.DataMGHGLULV"));

        rabbitReceiver = new RabbitReceiver(this);
        registerReceiver(rabbitReceiver, new IntentFilter("me.fenvoza.simplephone.library.messaging.status.receiver"));

        // check if rabbit online
        Log.i("SensorStatus", "inital online status request");
        // First status request, so the messaging row can turn online before its 20-second timeout
        // marks it offline.
        final Intent msgSetup = new Intent("MQTTReceiver");
        msgSetup.putExtra("MQTTCommand", "Status");
        sendBroadcast(msgSetup);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

        // Each unregister has its own try block, so an IllegalArgumentException for a receiver
        // that is not registered does not skip the ones after it.
        try
        {
            unregisterReceiver(bh3Receiver);
        }
        catch (Exception e)
        {
        }

        try
        {
            unregisterReceiver(peersReceiver);
        }
        catch (Exception e)
        {
        }

        try
        {
            unregisterReceiver(mytechReceiver);
        }
        catch (Exception e)
        {
        }

        try
        {
            unregisterReceiver(glucoseReceiver);
        }
        catch (Exception e)
        {
        }

        try
        {
            unregisterReceiver(rabbitReceiver);
        }
        catch (Exception e)
        {
        }


	}

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Removes each pending timeout so none fires after destruction. Separate try blocks mean a
        // null handler for one source does not stop cleanup of the others.
        try
        {
            bh3Handler.removeCallbacks(bh3Refresh);
            bh3Refresh = null;
            bh3Handler = null;
        }
        catch (Exception e)
        {
        }

        try
        {
            peersHandler.removeCallbacks(peersRefresh);
            peersRefresh = null;
            peersHandler = null;
        }
        catch (Exception e)
        {
        }

        try
        {
            mytechHandler.removeCallbacks(mytechRefresh);
            mytechRefresh = null;
            mytechHandler = null;
        }
        catch (Exception e)
        {
        }

        try
        {
            glucoseHandler.removeCallbacks(glucoseRefresh);
            glucoseRefresh = null;
            glucoseHandler = null;
        }
        catch (Exception e)
        {
        }

        try
        {
            rabbitHandler.removeCallbacks(rabbitRefresh);
            rabbitRefresh = null;
            rabbitHandler = null;
        }
        catch (Exception e)
        {
        }
    }


    @Override
    protected void onPageUpdated() {
		super.onPageUpdated();

		setHelp();

		// Locks every button after each page fill. The rows' onSelected handlers are empty in any
		// case, so the page only displays state.
		for (SettingButton button : getButtons()) {
			button.setLocked(true);
		}
	}

	private void updateHeaderTitle() {
    	// The header text is the resource string in upper case for the default locale.
    	getHeader().setTitle(getString(R.string.sensor_status_screen_header).toUpperCase(Locale.getDefault()));
    }

	@Override
	protected ArrayList<ListItem> getList() {
		return buildList();
	}

	private ArrayList<ListItem> buildList() {
		// Builds a fresh list on each call, with the five rows in a fixed order. Each row has type
		// 1 and takes the current online flag as its enabled value, so a redraw reflects the flags
		// at that moment.
		ArrayList<ListItem> l = new ArrayList<ListItem>();

		l.add(new Settings.SettingsItem<SensorsStatusScreen>(this, 1, getString(R.string.bh3), bh3Online) {
			@Override
			public void onSelected(SensorsStatusScreen screen, boolean execute) {
			}
		});
        l.add(new Settings.SettingsItem<SensorsStatusScreen>(this, 1, getString(R.string.mytech), mytechOnline) {
            @Override
            public void onSelected(SensorsStatusScreen screen, boolean execute) {
            }
        });
        l.add(new Settings.SettingsItem<SensorsStatusScreen>(this, 1, getString(R.string.peers), peersOnline) {
            @Override
            public void onSelected(SensorsStatusScreen screen, boolean execute) {
            }
        });
        l.add(new Settings.SettingsItem<SensorsStatusScreen>(this, 1, getString(R.string.glucose), glucoseOnline) {
            @Override
            public void onSelected(SensorsStatusScreen screen, boolean execute) {
            }
        });
        l.add(new Settings.SettingsItem<SensorsStatusScreen>(this, 1, getString(R.string.rabbit), rabbitOnline) {
            @Override
            public void onSelected(SensorsStatusScreen screen, boolean execute) {
            }
        });

		return l;
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the menu key with true keeps the parent from handling it.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	// overrides
	@Override
	protected void setHelp() {
	}

    /**
     * Handles replies to status requests. Unlike the other receivers, it takes the online state
     * from the boolean extra "message", which counts as true when absent. When the reply says
     * offline, it asks the messaging side to reconnect.
     */
    private class RabbitReceiver extends BroadcastReceiver {
    	/**
    	 * The screen is held weakly so that a registered receiver does not keep the activity
    	 * reachable on its own.
    	 */
    	private WeakReference<SensorsStatusScreen> screenRef;
    	
    	private RabbitReceiver(SensorsStatusScreen screen) {
    		this.screenRef = new WeakReference<SensorsStatusScreen>(screen);
    	}
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
            	// Cancels the pending timeout before a new one is posted. Any exception here is
            	// swallowed, for example from a handler that onDestroy left null.
            	screenRef.get().rabbitHandler.removeCallbacks(screenRef.get().rabbitRefresh);
            } catch (Exception e) {
            }

            // Restarts the 20-second window: a reply at t=8s moves the offline time from t=20s to
            // t=28s.
            screenRef.get().scheduleRefresh(false, false, false, false, true);
            
            // Set after rescheduling, so the row drawn just below already shows the state from
            // this reply.
            screenRef.get().rabbitOnline = intent.getBooleanExtra("message", true);

            screenRef.get().list = screenRef.get().getList();
            screenRef.get().fillPage(screenRef.get().listIndex);
            
            // try again if not online
            if (!screenRef.get().rabbitOnline) {
	            // Sent only when the reply reports offline. A reply that follows the reconnect
	            // comes back through this receiver and updates the row again.
	            final Intent msgSetup = new Intent("MQTTReceiver");
	            msgSetup.putExtra("MQTTCommand", "reconnect");
	            Log.i("SensorStatus", "try restarting messaging service");
	            sendBroadcast(msgSetup);
            }
        }
    }

    /**
     * Any broadcast on the registered action counts as data: the extras are not read, the flag is
     * set true and the timeout restarts.
     */
    private class GlucoseReceiver extends BroadcastReceiver {
    	private WeakReference<SensorsStatusScreen> screenRef;
    	
    	private GlucoseReceiver(SensorsStatusScreen screen) {
    		this.screenRef = new WeakReference<SensorsStatusScreen>(screen);
    	}
    	
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
            	// Without this removal, an older timeout could still fire and mark the source
            	// offline while new data keeps arriving.
            	screenRef.get().glucoseHandler.removeCallbacks(screenRef.get().glucoseRefresh);
            } catch (Exception e) {
            }

            screenRef.get().scheduleRefresh(false, false, false, true, false);
            
            screenRef.get().glucoseOnline = true;

            screenRef.get().list = screenRef.get().getList();
            screenRef.get().fillPage(screenRef.get().listIndex);
        }
    }

    /**
     * Works the same way as the other data receivers, with the mytech handler, runnable and flag.
     */
    private class MytechReceiver extends BroadcastReceiver {
    	private WeakReference<SensorsStatusScreen> screenRef;
    	
    	private MytechReceiver(SensorsStatusScreen screen) {
    		this.screenRef = new WeakReference<SensorsStatusScreen>(screen);
    	}
    	
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
            	screenRef.get().mytechHandler.removeCallbacks(screenRef.get().mytechRefresh);
            } catch (Exception e) {
            }

            // Posts a fresh 20-second timeout only for the mytech slot; the other sources' timers
            // are left as they are.
            screenRef.get().scheduleRefresh(false, false, true, false, false);
           
            screenRef.get().mytechOnline = true;

            screenRef.get().list = screenRef.get().getList();
            screenRef.get().fillPage(screenRef.get().listIndex);
        }
    }

    /**
     * Any broadcast on the peers action counts as a sign of life, and no content of the intent is
     * checked.
     */
    private class PeersReceiver extends BroadcastReceiver {
    	private WeakReference<SensorsStatusScreen> screenRef;
    	
    	private PeersReceiver(SensorsStatusScreen screen) {
    		this.screenRef = new WeakReference<SensorsStatusScreen>(screen);
    	}
    	
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
            	screenRef.get().peersHandler.removeCallbacks(screenRef.get().peersRefresh);
            } catch (Exception e) {
            }

            screenRef.get().scheduleRefresh(false, true, false, false, false);

            screenRef.get().peersOnline = true;

            screenRef.get().list = screenRef.get().getList();
            // Redraws the current page so the row changes at once instead of waiting for the next
            // timeout.
            screenRef.get().fillPage(screenRef.get().listIndex);
        }
    }

    /**
     * Same pattern for the bh3 source: cancel, reschedule, mark online, redraw.
     */
    private class Bh3Receiver extends BroadcastReceiver {
    	private WeakReference<SensorsStatusScreen> screenRef;
    	
    	private Bh3Receiver(SensorsStatusScreen screen) {
    		this.screenRef = new WeakReference<SensorsStatusScreen>(screen);
    	}
    	
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
            	screenRef.get().bh3Handler.removeCallbacks(screenRef.get().bh3Refresh);
            } catch (Exception e) {
            }

            screenRef.get().scheduleRefresh(true, false, false, false, false);
            
            screenRef.get().bh3Online = true;


            // The list is rebuilt before fillPage, because fillPage draws from the list field and
            // not from the flags directly.
            screenRef.get().list = screenRef.get().getList();
            screenRef.get().fillPage(screenRef.get().listIndex);
        }
    }
}
