/*
 * Runs MessageAPI, RabbitMqConsumer and the screens that use them against a live broker, through
 * the RabbitMQ Java client. setUp opens a test connection and channel, and tearDown deletes every
 * queue recorded in queues. The run suffix keeps contact ids, topics, queue names and export files
 * distinct for each test instance. The app's consumers receive on their own threads and hand work
 * to the main looper, so await alternates between idling the looper and sleeping until a condition
 * holds. Consumer queues are named "test-" followed by the Rabbit id, and awaitConsumers polls
 * their consumer count.
 */
package me.fenvoza.library.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.ListView;
import android.preference.PreferenceManager;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.gui.ExitScreen;
import me.fenvoza.simplephone.HostProviders;
import me.fenvoza.simplephone.Launcher;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.library.CarerActiveStatus;
import me.fenvoza.simplephone.library.RemoteSettingsUpdate;
import me.fenvoza.simplephone.library.ShareSettingsActivity;
import me.fenvoza.simplephone.library.SosLocationScreen;
import me.fenvoza.simplephone.messaging.RabbitMqConsumer;
import me.fenvoza.simplephone.ui.PhoneStore;

/**
 * MessageAPI against the real broker that .ci/run starts on this machine (rabbit_server_address = 127.0.0.1, user
 * test/testPass): the SOS screen's MSG path, the consumer that runs MessageRunnables on the UI thread, and unregister.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageAPITest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Base 36 of the nanosecond clock. For example, 1295 gives "zz".
	 */
	private final String run = Long.toString(System.nanoTime(), 36);
	private final List<String> queues = new ArrayList<>();
	private Connection broker;
	private Channel channel;

	@Before
	public void setUp() throws Exception {
		HostProviders.install();
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(app.getString(R.string.rabbit_server_address));
		factory.setUsername("test");
		factory.setPassword("testPass");
		// newConnection throws when the broker cannot be reached, so every test then fails in
		// setUp.
		broker = factory.newConnection();
		channel = broker.createChannel();
	}

	@After
	public void tearDown() throws Exception {
		for (String queue : queues) {
			channel.queueDelete(queue);
		}
		broker.close();
	}

	/** A consumer of the app's own on the given Rabbit id, as a carer's phone has it; it records what it receives. */
	private MessageAPI consume(String rabbitId, String topic, final List<String> received) throws Exception {
		// One MessageRunnable, the application, a single topic, the broker address and the Rabbit
		// id. The runnable records getMessage() and getSender() joined by "|".
		MessageAPI api = new MessageAPI(new MessageRunnable[] { new MessageRunnable() {
			@Override
			public void run() {
				received.add(getMessage() + "|" + getSender());
			}
		} }, app, new String[] { topic }, app.getString(R.string.rabbit_server_address), rabbitId);
		// Waits until the consumer is attached to its queue, so messages published after this call
		// reach it.
		awaitConsumers("test-" + rabbitId, 1);
		return api;
	}

	private void awaitConsumers(final String queue, final int count) throws Exception {
		// Records the queue for tearDown; the contains check keeps a name from being deleted
		// twice.
		if (!queues.contains(queue)) queues.add(queue);
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				try {
					// The count must match exactly, so the same check also waits for zero after
					// unregister.
					return channel.queueDeclarePassive(queue).getConsumerCount() == count;
				} catch (java.io.IOException e) {
					channel = broker.createChannel(); // the queue is not there yet: the failed check closed the channel
					return false;
				}
			}
		});
	}

	/** Lets the main looper run (the app posts there) until the condition holds, for 20 s at most. */
	private static void await(Callable<Boolean> condition) throws Exception {
		// At most 200 rounds, each of 100 ms of simulated looper time and 100 ms of real sleep.
		// After the loop, the condition is checked once more, and assertTrue fails the test if it
		// still does not hold.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			// Idling advances Robolectric's clock and runs what consumer threads posted. The sleep
			// gives the broker and client threads real time to act.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	@Test
	public void sosOverMsgPublishesToEachCarersRabbitId() throws Exception {
		PhoneStore.updateContactsDatabase(app);
		// Two carers whose Rabbit ids are ann+run and bob+run. A consumer listens on each id, with
		// a topic of the same name.
		PhoneStore.saveContact(app, new Contact(-1, 0, "ANN", "+38640111222", true, true, null, "ann" + run));
		PhoneStore.saveContact(app, new Contact(-1, 0, "BOB", "+38640333444", true, true, null, "bob" + run));
		final List<String> ann = new ArrayList<>(), bob = new ArrayList<>();
		consume("ann" + run, "ann" + run, ann);
		consume("bob" + run, "bob" + run, bob);
		// Turns on Rabbit messaging and sets me+run as this phone's username, which the receivers
		// see as the sender.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.preference_key_use_rabbit), true)
				.putString("me.fenvoza.simplephone.library.rabbit.username", "me" + run).commit();

		Intent sos = new Intent(app, SosLocationScreen.class).putExtra(ExitScreen.EXTRA_COUNTDOWN_TEXT, "SOS");
		Robolectric.buildActivity(SosLocationScreen.class, sos).setup();
		// Advances the main looper's clock 11 s so the SOS screen's delayed work runs.
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);

		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ann.size() + bob.size() == 2;
			}
		});
		// Each carer receives "@message " followed by the problem text, a blank line and the
		// unknown-location text, with me+run as the sender.
		String text = app.getString(R.string.predefined_sms_have_problem) + "\n\n" + app.getString(R.string.unknown_location);
		assertEquals("@message " + text + "|me" + run, ann.get(0));
		assertEquals("@message " + text + "|me" + run, bob.get(0));
	}

	@Test
	public void shareSettingsRunsItsRunnableOnTheUiThreadWithSenderAndText() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("me.fenvoza.simplephone.library.rabbit.username", "me" + run).commit();
		File exports = new File(Environment.getExternalStorageDirectory(), "testExport");
		exports.mkdirs();
		new File(exports, "carer" + run + ".xml").createNewFile();
		final ShareSettingsActivity screen = Robolectric.buildActivity(ShareSettingsActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.listViewSettingXMLFiles);
		// Selects the one export file, carer+run.xml. The refresh button then starts a consumer on
		// this phone's own id, me+run.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		screen.findViewById(R.id.buttonRefreshXml).performClick();
		awaitConsumers("test-me" + run, 1);

		// Goes to amq.topic with routing key edit_settings. Of the "|"-separated fields, the first
		// is the text and the second names the sender, carer+run.
		channel.basicPublish("amq.topic", "edit_settings", null, ("granted|carer" + run + "|me" + run + "|0").getBytes());
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "granted".equals(ShadowToast.getTextOfLatestToast()); // a Toast off the UI thread would throw
			}
		});
		// The unlocked file is the export named after the sender in the message.
		assertEquals("carer" + run + ".xml", screen.unlockedXML);
	}

	@Test
	public void unregisterStopsTheConsumerAndClosesItsConnection() throws Exception {
		List<String> received = new ArrayList<>();
		// The queue is named after the Rabbit id u+run and listens on topic t+run.
		MessageAPI api = consume("u" + run, "t" + run, received);
		api.unregister();
		// Unregistering must remove the consumer from the queue, so the wait below ends at zero.
		awaitConsumers("test-u" + run, 0);
		// A message published after unregister must not reach the runnable, even after 500 ms of
		// real time and 1 s of looper time.
		channel.basicPublish("amq.topic", "t" + run, null, "late|x|y|0".getBytes());
		Thread.sleep(500);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(new ArrayList<String>(), received);
	}

	@Test
	public void messagesArrivingTogetherReachTheRunnablesEach() throws Exception {
		final List<String> received = new ArrayList<>();
		consume("m" + run, "m" + run, received);
		ShadowLooper.idleMainLooper(); // the consumer's thread starts and waits
		Thread.sleep(200);
		// The default exchange "" routes straight to the queue with that name.
		channel.basicPublish("", "test-m" + run, null, "one|ann|me|0".getBytes());
		channel.basicPublish("", "test-m" + run, null, "two|ann|me|0".getBytes());
		Thread.sleep(1000); // both are taken before the UI thread runs
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return received.size() == 2;
			}
		});
		// Both messages arrive, in the order they were published.
		assertEquals(Arrays.asList("one|ann", "two|ann"), received);
	}

	/** The threads that run a RabbitMqConsumer's loop. */
	private static Set<Thread> consumerThreads() {
		// Collects threads with any frame in a nested or anonymous class of RabbitMqConsumer. The
		// set keeps a thread with several such frames only once.
		Set<Thread> threads = new HashSet<>();
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				if (frame.getClassName().startsWith(RabbitMqConsumer.class.getName() + "$")) threads.add(thread.getKey());
			}
		}
		return threads;
	}

	@Test
	public void aConsumerWhoseChannelClosesEndsItsLoopAndConsumesAgainOnReconnect() throws Exception {
		final List<String> received = new ArrayList<>();
		// The second argument names the exchange this test deletes later. The queue is test-c+run,
		// which tearDown removes.
		RabbitMqConsumer consumer = new RabbitMqConsumer(app.getString(R.string.rabbit_server_address), "x" + run, "topic", "c" + run);
		consumer.username = app.getString(R.string.rabbit_server_username);
		consumer.password = app.getString(R.string.rabbit_server_password);
		consumer.setListener(new RabbitMqConsumer.MessageCallback() {
			@Override
			public void onReceiveMessage(byte[] message, WeakReference<Channel> channelRef, long deliveryTag) {
				received.add(new String(message));
			}
		});
		// Consumer threads left from other tests are recorded first, so only the thread this
		// consumer starts is watched below.
		final Set<Thread> others = consumerThreads();
		assertTrue(consumer.connect(true));
		queues.add("test-c" + run);
		ShadowLooper.idleMainLooper();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return consumerThreads().size() > others.size();
			}
		});
		// loop now holds only the threads started by connect.
		final Set<Thread> loop = consumerThreads();
		loop.removeAll(others);

		channel.exchangeDelete("x" + run);
		consumer.addBinding("k"); // the exchange is gone, so the broker closes the consumer's channel
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The loop's thread must end once its channel has closed.
				return !loop.iterator().next().isAlive();
			}
		});
		assertTrue(consumer.connect(true)); // a new channel on the open connection
		ShadowLooper.idleMainLooper();
		// Publishing straight to the queue shows that the new channel is consuming it again.
		channel.basicPublish("", "test-c" + run, null, "again".getBytes());
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return received.size() == 1;
			}
		});
		consumer.close();
		// Deletes the exchange again after the consumer is closed.
		channel.exchangeDelete("x" + run);
	}

	@Test
	public void launcherHandsMqttMessagesToTheirServicesAndAsksForStatusWhileOpen() throws Exception {
		// Grants every permission the manifest requests, and overlay drawing, so Launcher runs its
		// full setup.
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		ShadowSettings.setCanDrawOverlays(true);
		PhoneStore.updateContactsDatabase(app);
		PhoneStore.saveContact(app, new Contact(-1, 0, "ANN", "+38640111222", true, true, null, "ann" + run));
		ActivityController<Launcher> home = Robolectric.buildActivity(Launcher.class).setup();
		// After 20 s of looper time, exactly two Status requests have been broadcast.
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		assertEquals(2, statusRequests());

		// Messages use the same "text|sender|…|0" form. The @active message from ann+run becomes a
		// CarerActiveStatus start, with ANN's saved number as the sender and transType 2. The @set
		// message goes to RemoteSettingsUpdate.
		app.sendBroadcast(new Intent("me.fenvoza.simplephone.library.messaging.receiver").putExtra("message", "@active|ann" + run + "|me|0"));
		app.sendBroadcast(new Intent("me.fenvoza.simplephone.library.messaging.receiver").putExtra("message", "@set vibrate 0|ann" + run + "|me|0"));
		ShadowLooper.idleMainLooper();
		Intent active = shadowOf(app).getNextStartedService();
		assertEquals(CarerActiveStatus.class.getName(), active.getComponent().getClassName());
		assertEquals("@active +38640111222 2", active.getStringExtra("message") + " " + active.getStringExtra("sender") + " " + active.getIntExtra("transType", -1));
		Intent settings = shadowOf(app).getNextStartedService();
		assertEquals(RemoteSettingsUpdate.class.getName(), settings.getComponent().getClassName());
		assertEquals("@set vibrate 0", settings.getStringExtra("message"));

		// Once Launcher is destroyed and the recorded broadcasts are cleared, 60 s more of looper
		// time must bring no Status requests.
		home.pause().stop().destroy();
		shadowOf(app).clearBroadcastIntents();
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		assertEquals(0, statusRequests());
	}

	private int statusRequests() {
		int count = 0;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			// Counts only MQTTReceiver broadcasts whose MQTTCommand extra is Status.
			if ("MQTTReceiver".equals(sent.getAction()) && "Status".equals(sent.getStringExtra("MQTTCommand"))) count++;
		}
		return count;
	}
}
