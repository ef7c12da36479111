package me.fenvoza.simplephone.messaging;

import android.os.Handler;
import android.util.Log;

import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Consumes from its own queue and hands each message body to the listener on the thread that
 * created handler.
 */
public class RabbitMqConsumer extends AbstractRabbitMqConnection {

	public interface MessageCallback {
		void onReceiveMessage( byte[] message,WeakReference<Channel> channelRef,long deliveryTag );
	}

	private String logTag = "RabbitMQConnection";
	private QueueingConsumer consumer;
	private String queueName;
	private Handler handler = new Handler();
	private Handler postHandler = new Handler();
	private MessageCallback listener;

	private String queueSuffix;

	public RabbitMqConsumer( String hostName,String exchangeName,String exchangeType,String queueSuffix ) {
		super( hostName,exchangeName,exchangeType );
		this.queueSuffix = queueSuffix;
	}

	public void setListener( MessageCallback listener ) {
		this.listener = listener;
	}

	@Override
	public boolean connect( boolean isDurable ) {
		Log.d( logTag,"connectToRabbitMQ()" );

		// A non-null queueName with the same channel means an earlier connect already declared the
		// queue and started consuming on it, so returning here avoids a second consumer thread. A
		// new channel, opened after the old one closed, needs the queue and its consumer again.
		Channel consumedChannel = channel;
		if ( super.connect( isDurable ) ) {
			if ( queueName != null && channel == consumedChannel ) {
				return true;
			}
			try {

				// messages expire after 60 seconds
				Map<String,Object> args = new HashMap<String,Object>();
				args.put( "x-message-ttl",60000 );
				// The queue name is "test-" plus the suffix; for example, suffix "abc" gives
				// "test-abc".
				queueName = channel.queueDeclare( "test-"+queueSuffix,true,false,false,args ).getQueue();

				consumer = new QueueingConsumer( channel );
				channel.basicConsume( queueName,false,consumer );
				Log.d( logTag,"mModel basicConsume" );

			}
			catch ( IOException e1 ) {
				e1.printStackTrace();
				return false;
			}

			// A "fanout" exchange binds the queue with an empty binding key.
			if ( "fanout".equals( exchangeType ) ) {
				addBinding( "" );
			}

			// Must be set before the consumer thread starts, because its loop exits as soon as
			// running is false.
			running = true;
			postHandler.post( consumeRunnable );

		}
		else {
			return false;
		}

		return true;
	}

	public void addBinding( String bindingKey ) {
		try {
			if ( channel == null ) {
				Log.w( logTag,"mModel NULL in addbinding" );
			}
			channel.queueBind( queueName,exchange,bindingKey );

		}
		catch ( IOException e ) {
			e.printStackTrace();
		}
		catch ( NullPointerException e ) {
			e.printStackTrace();
		}
		catch ( AlreadyClosedException e ) {
			e.printStackTrace();
		}
	}

	private void startConsuming() {

		Thread t = new Thread() {
			@Override
			public void run() {

				while ( running ) {
					try {
						// Blocks until the next delivery; the caught exceptions are logged, and the
						// loop continues while running stays true, which a shutdown ends.
						final QueueingConsumer.Delivery delivery = consumer.nextDelivery();

						// Each delivery's values go with its own runnable to the handler's thread, so
						// a later delivery cannot overwrite them before it runs.
						final byte[] messageBody = delivery.getBody();

						final long deliveryTag = delivery.getEnvelope().getDeliveryTag();

						final WeakReference<Channel> channelRef = new WeakReference<Channel>( channel );
						handler.post( new Runnable() {
							@Override
							public void run() {

								listener.onReceiveMessage( messageBody,channelRef,deliveryTag );

							}
						} );
						try {
							channel.basicAck( delivery.getEnvelope().getDeliveryTag(),false );
						}
						catch ( IOException e ) {
							e.printStackTrace();
						}

					}
					catch ( InterruptedException e ) {
						e.printStackTrace();
					}
					catch ( ShutdownSignalException e ) {
						// the channel or connection has shut down: no delivery comes on it again
						e.printStackTrace();
						running = false;
					}
				}
			}
		};

		t.start();
	}

	final Runnable consumeRunnable = new Runnable() {
		@Override
		public void run() {
			startConsuming();
		}
	};

}
