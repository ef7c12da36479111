package me.fenvoza.library.communication;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.util.Log;

import com.rabbitmq.client.Channel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.messaging.RabbitMqConsumer;
import me.fenvoza.simplephone.messaging.RabbitMqPublisher;

/**
 * Sends a text by SMS or, as MSG, through the RabbitMQ broker at the given host, and hands each
 * message received on the given topics to the MessageRunnables on the thread that created it.
 * A broker message reads "text|sender|recipient|flag".
 */
public class MessageAPI {

	public enum Transport {
		SMS, MAIL, MSG
	}

	// The broker's topic exchange, which its MQTT side shares, so a routing key is a user's topic.
	private static final String EXCHANGE = "amq.topic";
	private static final String EXCHANGE_TYPE = "topic";

	private Context context;
	private String host;
	private RabbitMqConsumer consumer;
	// One thread at most, which connects, publishes and closes in call order off the UI thread.
	private final ExecutorService worker = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	public MessageAPI(Context context) {
		this(null, context, null, null, null, false);
	}

	public MessageAPI(MessageRunnable[] runs, Context context, String[] topics, String host) {
		this(runs, context, topics, host, PreferenceManager.getDefaultSharedPreferences(context).getString("me.fenvoza.simplephone.library.rabbit.username", ""));
	}

	public MessageAPI(MessageRunnable[] runs, Context context, String[] topics, String host, String ownRabbitId) {
		this(runs, context, topics, host, ownRabbitId, true);
	}

	/**
	 * With consume true and runnables given, a consumer on the queue of ownRabbitId receives the
	 * topics.
	 */
	public MessageAPI(final MessageRunnable[] runs, Context context, final String[] topics, String host, String ownRabbitId, boolean consume) {
		this.context = context;
		this.host = host;
		if (consume && runs != null) {
			consumer = new RabbitMqConsumer(host, EXCHANGE, EXCHANGE_TYPE, ownRabbitId);
			consumer.username = context.getString(R.string.rabbit_server_username);
			consumer.password = context.getString(R.string.rabbit_server_password);
			consumer.setListener(new RabbitMqConsumer.MessageCallback() {
				@Override
				public void onReceiveMessage(byte[] message, WeakReference<Channel> channelRef, long deliveryTag) {
					String[] parts = new String(message).split("\\|");
					for (MessageRunnable run : runs) {
						run.setMessage(parts.length > 1 ? parts[1] : "", parts[0]);
						run.run();
					}
				}
			});
			worker.execute(new Runnable() {
				@Override
				public void run() {
					if (consumer.connect(true) && topics != null) {
						for (String topic : topics) {
							consumer.addBinding(topic);
						}
					}
				}
			});
		}
	}

	/**
	 * SMS goes to a phone number, MSG to a Rabbit id; no mail account exists, so MAIL sends nothing.
	 */
	public void send(final String text, final String recipient, Transport transport) {
		if (transport == Transport.SMS) {
			// The default SMS subscription's manager; getDefault() cannot divide without a telephony service.
			SmsManager manager = SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId());
			PendingIntent sent = PendingIntent.getBroadcast(context, 0, new Intent("me.fenvoza.simplephone.library.SmsMessage.SENT"), PendingIntent.FLAG_IMMUTABLE);
			PendingIntent delivered = PendingIntent.getBroadcast(context, 0, new Intent("me.fenvoza.simplephone.library.SmsMessage.DELIVERED"), PendingIntent.FLAG_IMMUTABLE);
			ArrayList<String> parts = manager.divideMessage(text);
			if (parts.size() > 1) {
				ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
				ArrayList<PendingIntent> deliveredIntents = new ArrayList<PendingIntent>();
				for (int i = 0; i < parts.size(); i++) {
					sentIntents.add(sent);
					deliveredIntents.add(delivered);
				}
				manager.sendMultipartTextMessage(recipient, null, parts, sentIntents, deliveredIntents);
			} else {
				manager.sendTextMessage(recipient, null, text, sent, delivered);
			}
		} else if (transport == Transport.MSG) {
			worker.execute(new Runnable() {
				@Override
				public void run() {
					RabbitMqPublisher publisher = new RabbitMqPublisher(host, EXCHANGE, EXCHANGE_TYPE);
					publisher.username = context.getString(R.string.rabbit_server_username);
					publisher.password = context.getString(R.string.rabbit_server_password);
					if (publisher.connect(true)) {
						try {
							publisher.publish(text, recipient);
						} catch (Exception e) {
							Log.e("MessageAPI", "publish failed", e);
						}
					}
					publisher.close();
				}
			});
		}
	}

	/**
	 * Stops the consumer and closes its connection once the pending work is done.
	 */
	public void unregister() {
		if (consumer != null) {
			worker.execute(new Runnable() {
				@Override
				public void run() {
					consumer.close();
				}
			});
		}
	}
}
