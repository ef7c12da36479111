/*
 * Runs a foreground service that keeps a Bluetooth LE link to a wrist band, authenticates with it,
 * and records heart-rate and secondary readings. onStartCommand reads settings from the start
 * intent, builds the recorders and runnables, then calls connect. The GATT callback then drives
 * service discovery, advanceAuthentication steps through a five-step key exchange, and
 * startMonitoring enables notifications and a periodic keep-alive. Every GATT write and read
 * passes through three shared queues, so only one operation is outstanding at a time.
 * connectionState is shared by the runnables as a guard, and shutdown sets it to 9 before tearing
 * everything down.
 */
package me.fenvoza.simplephone;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import io.mellevex.iotool.library.base.SensorRecorder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A started, unbound service: onBind returns null, so callers steer it only through start intents
 * and the command broadcast registered in onStartCommand.
 */
public class IoToolSensorServiceSPXiaomiMiBand2 extends Service
{

	/**
	 * Folder under external storage where the recorders write; it is assigned in onStartCommand
	 * before startRecorders passes it to each recorder's setup.
	 */
	private File dataDir;

	/**
	 * Minimum gap between two out-of-range heart-rate broadcasts: 1000 * 60 * 5 = 300000 ms, five
	 * minutes.
	 */
	private static int minBroadcastIntervalMs = 1000 * 60 * 5;

	private BluetoothDevice device = null;
	private String macAddress = "";
	/**
	 * Lifecycle code that the runnables read as a guard: -1 not yet set up, 0 disconnected, 1
	 * connecting, 2 services discovered, 9 shut down. Change it only through setConnectionState so
	 * that the status notification follows.
	 */
	private int connectionState = -1;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothGatt gatt;
	private NotificationManager notificationManager;
	private Notification notification;
	private PendingIntent pendingIntent;

	private boolean setupBroadcast = false;
	private boolean setupDb = false;

	private SensorRecorder heartRateRecorder = null;
	private SensorRecorder secondaryRecorder = null;

	/**
	 * Pending GATT operations. The head of each queue is the operation in flight, or the next to
	 * start; the matching callback removes it, so an entry must stay queued until its callback
	 * arrives.
	 */
	private Queue<BluetoothGattDescriptor> descriptorQueue = new LinkedList<BluetoothGattDescriptor>();
	private Queue<BluetoothGattCharacteristic> writeQueue = new LinkedList<BluetoothGattCharacteristic>();
	private Queue<BluetoothGattCharacteristic> readQueue = new LinkedList<BluetoothGattCharacteristic>();

	private Handler reconnectHandler = new Handler();
	private Runnable reconnectRunnable = null;
	/**
	 * Wait before each reconnect attempt, used both after a drop and while bonding is not yet
	 * complete.
	 */
	private int reconnectDelayMs = 3000;

	private Handler pollHandler = new Handler();
	private Runnable pollRunnable = null;
	private int idleTimeoutMs = 60 * 1000;

	private Handler idleHandler = new Handler();
	private Runnable idleRunnable = null;
	private int sessionTimeoutMs = (10 * 60 * 1000) + (30 * 1000);

	/**
	 * Position in the authentication exchange, from 0 to finalAuthStep; connect resets it to 0, so
	 * each new link authenticates again.
	 */
	private int authStep = 0;
	private int finalAuthStep = 5;
	private UUID clientConfigUuid = UUID.fromString("");
	private UUID heartRateUuid = UUID.fromString("");
	private UUID sensorServiceUuid = UUID.fromString("");
	private UUID sensorCharacteristicUuid = UUID.fromString("");
	private UUID secondaryServiceUuid = UUID.fromString("");
	private UUID extraUuid = UUID.fromString("");
	private UUID secondaryCharacteristicUuid = UUID.fromString("");
	private UUID authCharacteristicUuid = UUID.fromString("");
	private UUID authServiceUuid = UUID.fromString("");
	// 16-byte AES key shared with the band
	private byte[] authKey = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	/**
	 * Sixteen bytes copied from the band's reply at step 3 and encrypted at step 4; it stays set
	 * across retries of step 4.
	 */
	private byte[] deviceNonce;

	private Handler pingHandler = new Handler();
	private Runnable pingRunnable = null;
	/**
	 * Period of the keep-alive write once monitoring starts: 12000 ms.
	 */
	private int pingIntervalMs = 12000;
	/**
	 * Time of the last out-of-range broadcast; because it starts at 0, the first out-of-range
	 * reading broadcasts at once.
	 */
	private long lastBroadcastMs= 0;

	/**
	 * Full setup runs only on the first start, while connectionState is still -1; later starts
	 * only recheck that Bluetooth is enabled. Any exception during setup ends in shutdown with no
	 * restart.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// if the service hasn't been started yet, do it
		if(connectionState == -1)
		{
			try
			{
				// When true, the MAC address comes from stored preferences; otherwise it comes
				// from the intent.
				boolean useServicePreferences = intent.getBooleanExtra("io.mellevex.iotool.UseServicePreferencesExtra", true);

				// store the analytics setting passed by the caller
				SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// The preference key is looked up by resource name at runtime, and commit writes
				// synchronously before setup continues.
				p.edit().putBoolean(getString(getResources().getIdentifier("preference_key_allowtracking", "string", getPackageName())), intent.getBooleanExtra("io.mellevex.iotool.AllowAnalytics", true)).commit();

				// get the notification manager from the system
				notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

				// set up the notification
				String stringInfo = "IoToolSensorServiceSPXiaomiMiBand2" + " " + getString(R.string.started);
				notification = new NotificationCompat.Builder(this).setContentIntent(pendingIntent).setSmallIcon(R.drawable.status_disconnected).setWhen(System.currentTimeMillis()).setOngoing(true).setContentTitle("IoToolSensorServiceSPXiaomiMiBand2").setContentText(stringInfo).build();
				pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);

				// have the service start in foreground so it won't get killed by Android
				startForeground(R.string.foreground_service_id2, notification);

				// setup bluetooth
				initBluetooth();
				// State 0 posts the disconnected notification and also moves connectionState off
				// -1, so a repeated start skips this block.
				setConnectionState(0);
				// The receiver holds the service only weakly and is unregistered in onDestroy.
				commandReceiver = new CommandReceiver(this);
				// commands come from the app itself: before API 33 the app's signature permission keeps others out
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				{
					registerReceiver(commandReceiver, new IntentFilter("io.mellevex.iotool.ServiceCommand"), Context.RECEIVER_NOT_EXPORTED);
				}
				else
				{
					registerReceiver(commandReceiver, new IntentFilter("io.mellevex.iotool.ServiceCommand"), "me.fenvoza.simplephone.permission.SERVICE_COMMAND", null);
				}

				// get the MAC address either from the preferences or from the intent
				if(useServicePreferences)
				{
					macAddress = p.getString(getString(R.string.preference_key_mac2), getString(R.string.preference_default_mac));
				}
				else
				{
					macAddress = intent.getStringExtra("io.mellevex.iotool.MACAddressExtra");
				}

				// Both flags must be set before startRecorders, which hands them to each
				// recorder's setup.
				setupBroadcast = intent.getBooleanExtra("io.mellevex.iotool.ServiceSetupBroadcast", false);
				setupDb = intent.getBooleanExtra("io.mellevex.iotool.ServiceSetupDB", false);

				// mkdir creates only the last folder, so the parent path must already exist.
				dataDir = new File(Environment.getExternalStorageDirectory().toString() + "/" + intent.getStringExtra("io.mellevex.iotool.FileDirExtra"));
				if (!dataDir.exists())
				{
					dataDir.mkdir();
				}

				// for Android 6 and above we need the storage permission (for writing sensor data to file)
				boolean needPermission = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);

				// check if we need the storage permission
				if(needPermission)
				{
					// permission needed, let's launch the preferences screen
					Intent preferencesIntent = new Intent();
					preferencesIntent.setClass(this, IoToolSensorServiceSPXiaomiMiBand2Preferences.class);
					// A service has no activity task of its own, so starting an activity from it
					// needs FLAG_ACTIVITY_NEW_TASK.
					preferencesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(preferencesIntent);
					// stop, so that a start after the permission is granted sets the service up
					shutdown();
					return START_NOT_STICKY;
				}
				else
				{
					// The recorders must exist before GATT callbacks can deliver data to
					// handleCharacteristicData, so they are built before connect.
					createRecorders();
					startRecorders(intent);

					// Retries the link unless it is already up (2) or the service is stopping (9);
					// scheduleReconnect posts it.
					reconnectRunnable = new Runnable()
					{
						@Override
						public void run()
						{
							if(connectionState != 2 && connectionState != 9)
							{
								connect();
							}
						}
					};

					pollRunnable = new Runnable()
					{
						@Override
						public void run()
						{
							if(connectionState == 2)
							{
								onStepTimeout();
							}
						}
					};

					// Drops the link and its pending operations if the link is still up when this
					// runs.
					idleRunnable = new Runnable()
					{
						@Override
						public void run()
						{
							if(connectionState == 2)
							{
								disconnectAndClear();
							}
						}
					};

					// First attempt; later attempts come from reconnectRunnable through
					// scheduleReconnect.
					connect();
				}
			}
			catch(Exception e)
			{
				shutdown();
				// don't restart since this went terribly wrong in a real bad place
				return START_NOT_STICKY;
			}
		}

		// Checked on every start, not only the first, so a start while Bluetooth is off stops the
		// service.
		if(!bluetoothAdapter.isEnabled())
		{
			Toast.makeText(this, getResources().getString(R.string.toasts_bt_unavailable_enable_in_settings), Toast.LENGTH_LONG).show();
			// stop the service
			shutdown();
			// don't restart service since bluetooth is not available
			return START_NOT_STICKY;
		}

		// restart the service with its start intent if it gets killed
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(commandReceiver);
		// A stopService skips shutdown: drop the connection and its timers here
		if(gatt != null)
		{
			gatt.disconnect();
			gatt.close();
		}
		// After a stopService, connectionState can still be 2, so a pending ping would otherwise
		// still run against the closed connection.
		reconnectHandler.removeCallbacks(reconnectRunnable);
		pingHandler.removeCallbacks(pingRunnable);
		heartRateRecorder = null;
		secondaryRecorder = null;
	}

	/**
	 * Adds the descriptor write and starts it at once only if it is the sole pending operation,
	 * meaning the queues were empty. Otherwise the callback of the operation in flight starts the
	 * next one through processQueue.
	 */
	private void enqueueDescriptor(BluetoothGattDescriptor descriptor)
	{
		descriptorQueue.add(descriptor);
		if(pendingOperationCount() == 1)
		{
			processQueue();
		}
	}

	/**
	 * Same start rule as enqueueDescriptor. Example from startMonitoring: write A starts at once
	 * (count 1); two descriptors and write B then arrive at counts 2, 3 and 4 and wait. When A
	 * completes, processQueue picks B before the descriptors, so the order on the wire is A, B,
	 * descriptor, descriptor.
	 */
	private void enqueueCharacteristicWrite(BluetoothGattCharacteristic characteristic)
	{
		writeQueue.add(characteristic);
		if(pendingOperationCount() == 1)
		{
			processQueue();
		}
	}

	/**
	 * The count includes the operation in flight, since it stays at the head of its queue until
	 * its callback.
	 */
	private int pendingOperationCount()
	{
		return descriptorQueue.size() + writeQueue.size() + readQueue.size();
	}

	// GATT allows one operation at a time: writes first, then descriptors, then reads
	private void processQueue()
	{
		// The code only peeks, so the entry stays at the head until its callback removes it, which
		// keeps that remove paired with this operation. Nothing happens when all three queues are
		// empty.
		if(!writeQueue.isEmpty())
		{
			gatt.writeCharacteristic(writeQueue.peek());
		}
		else if(!descriptorQueue.isEmpty())
		{
			gatt.writeDescriptor(descriptorQueue.peek());
		}
		else if(!readQueue.isEmpty())
		{
			gatt.readCharacteristic(readQueue.peek());
		}
	}

	/**
	 * Ends the link but keeps gatt open, so a later connect can reuse it with gatt.connect; queued
	 * operations are dropped because they will not complete on this link.
	 */
	private void disconnectAndClear()
	{
		gatt.disconnect();

		descriptorQueue.clear();
		writeQueue.clear();
		readQueue.clear();

		try
		{
			pollHandler.removeCallbacks(pollRunnable);
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Setting state 9 first makes any reconnect or ping runnable that still fires do nothing. When
	 * shutdown comes from the permission path, it runs before createRecorders, so the recorders
	 * are null and the try blocks absorb the NullPointerException. It ends with stopSelf, after
	 * which onDestroy runs.
	 */
	private void shutdown()
	{
		setConnectionState(9);

		if(gatt != null)
		{
			gatt.disconnect();
			gatt.close();
			// Nulling gatt keeps onDestroy from disconnecting and closing it a second time.
			gatt = null;
		}

		try
		{
			reconnectHandler.removeCallbacks(reconnectRunnable);
		}
		catch(Exception e)
		{
		}

		reconnectRunnable = null;

		try
		{
			pollHandler.removeCallbacks(pollRunnable);
		}
		catch(Exception e)
		{
		}

		pollRunnable = null;

		try
		{
			idleHandler.removeCallbacks(idleRunnable);
		}
		catch(Exception e)
		{
		}

		idleRunnable = null;

		try
		{
			pingHandler.removeCallbacks(pingRunnable);
		}
		catch(Exception e)
		{
		}

		pingRunnable = null;

		try
		{
			if(heartRateRecorder.isActive())
				heartRateRecorder.close();
		}
		catch(Exception e)
		{
		}

		try
		{
			if(secondaryRecorder.isActive())
				secondaryRecorder.close();
		}
		catch(Exception e)
		{
		}

		device = null;
		macAddress = "";

		stopForeground(true);
		stopSelf();
	}

	/**
	 * Reuses an existing gatt through gatt.connect; otherwise it bonds first and opens a new gatt
	 * only once the device is bonded.
	 */
	private void connect()
	{
		authStep = 0;

		if(gatt != null)
		{
			if(gatt.connect())
			{
				setConnectionState(1);
			}
		}
		else
		{
			// getRemoteDevice throws on a malformed address; during onStartCommand that exception
			// reaches the catch and shuts the service down.
			device = bluetoothAdapter.getRemoteDevice(macAddress);

			if(device != null)
			{
				// check to see if we are already bonded to it
				int bondState = device.getBondState();

				if(bondState == BluetoothDevice.BOND_NONE)
				{
					// we are not, let's try bonding so that we can connect later
					device.createBond();
					// Bonding completes asynchronously, so the retry after reconnectDelayMs checks
					// the bond state again.
					scheduleReconnect();
				}
				else if(bondState == BluetoothDevice.BOND_BONDED)
				{
					// autoConnect false asks for a direct connection; onConnectionStateChange
					// carries the flow on from here.
					gatt = device.connectGatt(this, false, gattCallback);
					gatt.connect();
				}
				else
				{
					// Bonding is still in progress: check again after the delay until it ends.
					scheduleReconnect();
				}

				// Set even when only bonding was started, so the notification shows connecting
				// while retries run.
				setConnectionState(1);
			}
		}
	}

	private void scheduleReconnect()
	{
		reconnectHandler.postDelayed(reconnectRunnable, reconnectDelayMs);
	}

	/**
	 * Drives the sequence connect, discover services, authenticate, monitor. Each completion
	 * callback removes the head of its own queue and calls processQueue to start the next
	 * operation.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
	{
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			if(newState == BluetoothGatt.STATE_CONNECTED)
			{
				// Services must be discovered before advanceAuthentication can find the auth
				// service with getService.
				IoToolSensorServiceSPXiaomiMiBand2.this.gatt.discoverServices();
			}
			else if(newState == BluetoothGatt.STATE_DISCONNECTED)
			{
				// State 0 lets reconnectRunnable call connect, which reuses the existing gatt.
				IoToolSensorServiceSPXiaomiMiBand2.this.setConnectionState(0);
				// operations still queued will get no callback on this connection
				descriptorQueue.clear();
				writeQueue.clear();
				readQueue.clear();
				IoToolSensorServiceSPXiaomiMiBand2.this.scheduleReconnect();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			if(status ==  BluetoothGatt.GATT_SUCCESS)
			{
				IoToolSensorServiceSPXiaomiMiBand2.this.setConnectionState(2);

				advanceAuthentication(true);
			}
			else
			{
				// Discovery is retried with no limit until it succeeds.
				IoToolSensorServiceSPXiaomiMiBand2.this.gatt.discoverServices();
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			// The entry is removed whatever the status, so the queue moves on even after a failed
			// read.
			readQueue.remove();

			if(status == BluetoothGatt.GATT_SUCCESS)
			{
				IoToolSensorServiceSPXiaomiMiBand2.this.handleCharacteristicData(characteristic);
			}

			processQueue();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			byte[] value = characteristic.getValue();

			// Replies are routed by authStep, not by characteristic. A reply that fails its check
			// calls advanceAuthentication(false), which leaves authStep unchanged and repeats that
			// step's write.
			if(authStep == 2)
			{
				// band's answer to the key write
				advanceAuthentication(value.length == 3 && value[0] == 0x10 && value[1] == 0x01 && value[2] == 0x01);
			}
			else if(authStep == 3 && value.length < 19)
			{
				// a reply too short to hold the nonce: ask again
				advanceAuthentication(false);
			}
			else if(authStep == 3)
			{
				// band sends a 16-byte nonce after a 3-byte header
				byte[] data = characteristic.getValue();
				deviceNonce = new byte[16];
				for(int i = 0; i < 16; i++)
				{
					// Reply layout is bytes 0 to 2 as header and bytes 3 to 18 as nonce; the
					// length check above guarantees that index 18 exists. A 20-byte reply, for
					// example, copies bytes 3 to 18 and ignores byte 19.
					deviceNonce[i] = data[i + 3];
				}

				advanceAuthentication(true);
			}
			else if(authStep == 4)
			{
				// band's answer to the encrypted nonce
				advanceAuthentication(value.length == 3 && value[0] == 0x10 && value[1] == 0x03 && value[2] == 0x01);
			}
			else {
			
				// At authStep 0, 1 or 5 notifications come here; after authentication, this is
				// where heart-rate and secondary readings arrive.
				handleCharacteristicData(characteristic);
				
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			// Status is ignored; during the auth exchange, only the band's notified reply decides
			// whether a step passed.
			writeQueue.remove();
			processQueue();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			// processQueue runs before the step advances, so when only this descriptor was
			// pending, the key write queued by advanceAuthentication finds the queues empty and
			// starts at once.
			descriptorQueue.remove();
			processQueue();

			if(authStep == 1)
			{
				// A failed descriptor write leaves authStep at 1, so the same descriptor is queued
				// and written again.
				advanceAuthentication(status == BluetoothGatt.GATT_SUCCESS);
			}
		}
	};

	/**
	 * Increments authStep on success and then performs the action for the resulting step; on
	 * failure it repeats the current step's action. Trace: discovery gives step 1, enable auth
	 * notifications; a good descriptor write gives 2, write the key; a good reply gives 3, write a
	 * request; the nonce reply gives 4, write the encrypted nonce; a good reply gives 5,
	 * startMonitoring.
	 */
	private void advanceAuthentication(boolean success)
	{
		if(success)
		{
			authStep++;
		}

		if(authStep == 1)
		{
			setNotification(authServiceUuid, authCharacteristicUuid, true);
		}
		else if(authStep == 2)
		{
			BluetoothGattCharacteristic characteristic = gatt.getService(authServiceUuid).getCharacteristic(authCharacteristicUuid);
			// The payload is two prefix bytes followed by all 16 authKey bytes, 18 bytes in total.
			characteristic.setValue(new byte[] { 0x01, 0x00,
					authKey[ 0], authKey[ 1], authKey[ 2], authKey[ 3], authKey[ 4], authKey[ 5], authKey[ 6], authKey[ 7],
					authKey[ 8], authKey[ 9], authKey[10], authKey[11], authKey[12], authKey[13], authKey[14], authKey[15],
			});
			enqueueCharacteristicWrite(characteristic);
		}
		else if(authStep == 3)
		{
			BluetoothGattCharacteristic characteristic = gatt.getService(authServiceUuid).getCharacteristic(authCharacteristicUuid);
			characteristic.setValue(new byte[] { });
			enqueueCharacteristicWrite(characteristic);
		}
		else if(authStep == 4)
		{
			try
			{
				// encrypt the band's nonce with the shared key
				SecretKeySpec key = new SecretKeySpec(authKey, "AES");
				// A 16-byte nonce is exactly one AES block, so NoPadding accepts it and the output
				// is also 16 bytes.
				Cipher encodingCipher = Cipher.getInstance("AES/ECB/NoPadding");
				encodingCipher.init(Cipher.ENCRYPT_MODE, key);
				byte[] encryptedNonce = encodingCipher.doFinal(deviceNonce);

				BluetoothGattCharacteristic characteristic = gatt.getService(authServiceUuid).getCharacteristic(authCharacteristicUuid);
				characteristic.setValue(new byte[] { 0x03, 0x00,
						encryptedNonce[ 0], encryptedNonce[ 1], encryptedNonce[ 2], encryptedNonce[ 3], encryptedNonce[ 4], encryptedNonce[ 5], encryptedNonce[ 6], encryptedNonce[ 7],
						encryptedNonce[ 8], encryptedNonce[ 9], encryptedNonce[10], encryptedNonce[11], encryptedNonce[12], encryptedNonce[13], encryptedNonce[14], encryptedNonce[15]
				});
				enqueueCharacteristicWrite(characteristic);
			}
			catch(Exception e)
			{
			}
		}
		else if(authStep == finalAuthStep)
		{
			// Reached once per link: after step 5, onCharacteristicChanged no longer routes
			// replies back here.
			startMonitoring();
		}
	}

	/**
	 * Runs after authentication on each link. The heart-rate and secondary notifications are
	 * switched on by descriptor writes queued behind the sensor-characteristic writes.
	 */
	private void startMonitoring()
	{
		Log.v("test", "");
		BluetoothGattCharacteristic characteristic = gatt.getService(sensorServiceUuid).getCharacteristic(sensorCharacteristicUuid);
		characteristic.setValue(new byte[] { });
		enqueueCharacteristicWrite(characteristic);

		setNotification(sensorServiceUuid,heartRateUuid,true);
		setNotification(secondaryServiceUuid,secondaryCharacteristicUuid,true);

		characteristic = gatt.getService(sensorServiceUuid).getCharacteristic(sensorCharacteristicUuid);
		characteristic.setValue(new byte[] { });
		enqueueCharacteristicWrite(characteristic);

		// Each run writes once and reposts itself through sendKeepAlive; once the state leaves 2,
		// a run does nothing and the chain stops. The next link's startMonitoring builds a fresh
		// runnable.
		pingRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				if(connectionState == 2)
				{
					sendKeepAlive();
				}
			}
		};

		pingHandler.postDelayed(pingRunnable, pingIntervalMs);

		onStepTimeout();
	}

	private void sendKeepAlive()
	{
		// The keep-alive goes through the write queue, so it waits behind any operation in flight
		// instead of clashing with it.
		BluetoothGattCharacteristic characteristic = gatt.getService(sensorServiceUuid).getCharacteristic(sensorCharacteristicUuid);
		characteristic.setValue(new byte[] { });
		enqueueCharacteristicWrite(characteristic);
		pingHandler.postDelayed(pingRunnable, pingIntervalMs);
	}

	private void onStepTimeout()
	{

	}

	/**
	 * Needs two parts: setCharacteristicNotification turns on local delivery to
	 * onCharacteristicChanged, and the client-config descriptor write tells the band to send. The
	 * local part takes effect at once, while the descriptor write is queued.
	 */
	private void setNotification(UUID serviceUuid, UUID charUuid, boolean enabled)
	{
		BluetoothGattCharacteristic characteristic = gatt.getService(serviceUuid).getCharacteristic(charUuid);
		gatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(clientConfigUuid);

		descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		enqueueDescriptor(descriptor);
	}

	/**
	 * Empty values are ignored. Heart-rate readings are recorded and checked only while their
	 * recorder is active.
	 */
	private void handleCharacteristicData(BluetoothGattCharacteristic data)
	{
		byte[]dataArray = data.getValue();
		if(dataArray == null || dataArray.length <= 0)
			return;

		if(data.getUuid().equals(heartRateUuid))
		{
			double heartRate = 0;

			// bit 0 of the flags byte selects a 16-bit value
			if (hasFlag(1, data.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).intValue()))
			{
				// Example: bytes {0x01, 0x2C, 0x01} have bit 0 set, so the little-endian UINT16 at
				// offset 1 is 0x012C = 300; bytes {0x00, 0x48} read UINT8 0x48 = 72.
				heartRate = data.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1).intValue();
			} 
			else
			{
				heartRate = data.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1).intValue();
			}

			long timestamp = System.currentTimeMillis();

			if(heartRateRecorder.isActive())
			{
				heartRateRecorder.addValue(timestamp, heartRate);
				checkHeartRate(heartRate);
			}
		}
		else if(data.getUuid().equals(secondaryCharacteristicUuid))
		{
			long timestamp = System.currentTimeMillis();

			if(secondaryRecorder.isActive()) {
				// Records the value 1 for each notification whose first byte is 4; other values
				// are dropped.
				if(dataArray[0] == 4)
					secondaryRecorder.addValue(timestamp, 1);
			}
		}
	}

	/**
	 * Stores the state and replaces the foreground notification, since notify uses the same id
	 * given to startForeground. Values other than 0, 1, 2 and 9 change the state but leave the
	 * notification as it was.
	 */
	private void setConnectionState(int state)
	{
		connectionState = state;
		String stringInfo;

		switch (connectionState)
		{
			case 0:
				stringInfo = getResources().getString(R.string.service_device) + macAddress + getResources().getString(R.string.service_has_been_disconnected);

				notification = new NotificationCompat.Builder(this).setContentIntent(pendingIntent).setSmallIcon(R.drawable.status_disconnected).setWhen(System.currentTimeMillis()).setOngoing(true).setContentTitle("IoToolSensorServiceSPXiaomiMiBand2").setContentText(stringInfo).build();
				notificationManager.notify(R.string.foreground_service_id2, notification);
				break;

			case 1:
				// trying to connect, let's update the status of the notification
				stringInfo = getResources().getString(R.string.service_trying_to_connect_to_device) + macAddress + "!";

				notification = new NotificationCompat.Builder(this).setContentIntent(pendingIntent).setSmallIcon(R.drawable.status_connecting).setWhen(System.currentTimeMillis()).setOngoing(true).setContentTitle("IoToolSensorServiceSPXiaomiMiBand2").setContentText(stringInfo).build();
				notificationManager.notify(R.string.foreground_service_id2, notification);
				break;

			case 2:
				stringInfo = getResources().getString(R.string.service_device) + macAddress + getResources().getString(R.string.service_has_been_reconnected);

				notification = new NotificationCompat.Builder(this).setContentIntent(pendingIntent).setSmallIcon(R.drawable.status_connected).setWhen(System.currentTimeMillis()).setOngoing(true).setContentTitle("IoToolSensorServiceSPXiaomiMiBand2").setContentText(stringInfo).build();
				notificationManager.notify(R.string.foreground_service_id2, notification);
				break;
			case 9:
				stringInfo = getResources().getString(R.string.service_got_stop_order);

				notification = new NotificationCompat.Builder(this).setContentIntent(pendingIntent).setSmallIcon(R.drawable.status_disconnected).setWhen(System.currentTimeMillis()).setOngoing(true).setContentTitle("IoToolSensorServiceSPXiaomiMiBand2").setContentText(stringInfo).build();
				notificationManager.notify(R.string.foreground_service_id2, notification);
				break;
		}
	}

	/**
	 * Static and holding a WeakReference, so a registered receiver does not keep the service
	 * object reachable; if the service has been collected, the command is dropped.
	 */
	private static class CommandReceiver extends BroadcastReceiver
	{
		private WeakReference<IoToolSensorServiceSPXiaomiMiBand2> serviceRef;

		public CommandReceiver(IoToolSensorServiceSPXiaomiMiBand2 service)
		{
			this.serviceRef = new WeakReference<IoToolSensorServiceSPXiaomiMiBand2>(service);
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Intents without the command-type extra are ignored.
			if(intent != null && intent.hasExtra("io.mellevex.iotool.ServiceCommandType"))
			{
				IoToolSensorServiceSPXiaomiMiBand2 service = serviceRef.get();
				if(service != null)
				{
					// handle shutdown request
					if(intent.getStringExtra("io.mellevex.iotool.ServiceCommandType").equals("io.mellevex.iotool.ServiceCommandStopAllServices")
							|| intent.getStringExtra("io.mellevex.iotool.ServiceCommandType").equals("io.mellevex.iotool.ServiceCommandStopServiceSPXiaomiMiBand2"))
					{
						// Either stop command ends in stopSelf, and onDestroy then unregisters
						// this receiver.
						service.shutdown();
					}
					else
					if(intent.getStringExtra("io.mellevex.iotool.ServiceCommandType").equals("io.mellevex.iotool.ServiceCommandSensorsChangedSPXiaomiMiBand2"))
					{
						// sensor changes are not acted on
					}
				}
			}
		}
	}

	private CommandReceiver commandReceiver;

	/**
	 * Called before startRecorders; afterwards both recorders exist even when disabled, so
	 * isActive can be called on them.
	 */
	private void createRecorders()
	{
		heartRateRecorder = new SensorRecorder();	
		secondaryRecorder = new SensorRecorder();
	}

	/**
	 * Each recorder is set up and enabled only when its boolean extra in the start intent is true,
	 * and disabled otherwise. setup receives dataDir and the setupDb and setupBroadcast flags read
	 * earlier.
	 */
	private void startRecorders(Intent intent)
	{
		// start recording
		if(intent.getBooleanExtra("", false))
		{		
			heartRateRecorder.setup("", dataDir, setupDb, "", 0, setupBroadcast, true, this);
			heartRateRecorder.enable();
		}
		else
		{
			heartRateRecorder.disable();
		}

		if(intent.getBooleanExtra("", false))
		{	
			secondaryRecorder.setup("", dataDir, setupDb, "", 0, setupBroadcast, true, this);
			secondaryRecorder.enable();
		}
		else
		{
			secondaryRecorder.disable();
		}
	}

	/**
	 * Fills bluetoothAdapter; if the manager or the adapter is missing, it calls shutdown.
	 */
	private void initBluetooth()
	{
		// initialize the Bluetooth adapter for use
		BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);

		if(bluetoothManager != null)
		{
			// got the bluetooth adapter
			bluetoothAdapter = bluetoothManager.getAdapter();

			if(bluetoothAdapter == null)
			{
				// weird, couldn't get the adapter, shutdown
				shutdown();
			}
		}
		else
		{
			// weird, couldn't get the manager, shutdown
			shutdown();
		}
	}

	/**
	 * Thresholds are stored as strings and parsed on every reading; a value that does not parse
	 * logs the error and skips the check. Values equal to a threshold count as in range. Example:
	 * min 50, max 120, lastBroadcastMs 0. A reading of 130 broadcasts and stores the time, another
	 * 130 a minute later is suppressed, and one more than 300000 ms later broadcasts again.
	 */
	private void checkHeartRate(double heartRate)
	{
		Log.d("MIBAND2", "EVALUATE HR= " + heartRate);

		boolean broadcast = false;
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		try
		{
			double minHr = Double.parseDouble(p.getString(getString(R.string.preference_key_settings_sensor_hrmin_threshold), getString(R.string.preference_default_hrmin_threshold)));
			double maxHr = Double.parseDouble(p.getString(getString(R.string.preference_key_settings_sensor_hrmax_threshold), getString(R.string.preference_default_hrmax_threshold)));
			if(heartRate < minHr || heartRate > maxHr)
				broadcast = true;
		}
		catch(Exception e)
		{
			Log.e("DEVICE", e.toString());
			return;
		}

		// heart rate out of range: notify, at most once per interval
		if(broadcast)
		{
			Calendar now = new GregorianCalendar();
			if(now.getTimeInMillis() - lastBroadcastMs > minBroadcastIntervalMs) {
				lastBroadcastMs = now.getTimeInMillis();

				sendBroadcast(new Intent("me.fenvoza.simplephone.library.hr.RECEIVED"));
			}
		}
	}

	/**
	 * True when any bit of flag is set in value; with flag 1 it tests bit 0.
	 */
	private boolean hasFlag(int flag, int value) {
		return (flag & value) != 0;
	}
}
