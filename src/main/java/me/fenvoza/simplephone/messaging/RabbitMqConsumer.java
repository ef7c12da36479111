package me.fenvoza.simplephone.messaging;

import android.os.Handler;
import android.util.Log;

import com.c.a.ai;
import com.c.a.aq;
import com.c.a.k;
import com.c.a.n;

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
		void onReceiveMessage( byte[] message,WeakReference<n> connectionRef,long deliveryTag );
	}

	private String logTag2 = "RabbitMQConnection";
	private ai consumer;
	private String queueName;
	private Handler handler = new Handler();
	private Handler postHandler = new Handler();
	private MessageCallback listener;
	private WeakReference<n> connectionRef;
	private long deliveryTag;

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
		Log.d( logTag2,"connectToRabbitMQ()" );

		// A non-null queueName means an earlier connect already declared the queue and started
		// consuming, so returning here avoids a second consumer thread.
		if ( super.connect( isDurable ) ) {
			if ( queueName != null ) {
				return true;
			}
			try {

				// messages expire after 60 seconds
				Map<String,Object> args = new HashMap<String,Object>();
				args.put( "x-message-ttl",60000 );
				// The queue name is "test-" plus the suffix; for example, suffix "abc" gives
				// "test-abc".
				queueName = channel.a( "test-"+queueSuffix,true,false,false,args ).a();

				consumer = new ai( channel );
				channel.a( queueName,false,consumer );
				Log.d( logTag2,"mModel basicConsume" );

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

	public void addBinding( String str ) {
		try {
			if ( channel == null ) {
				Log.w( logTag2,"mModel NULL in addbinding" );
			}
			channel.a( queueName,exchange,str );

		}
		catch ( IOException e ) {
			e.printStackTrace();
		}
		catch ( NullPointerException e ) {
			e.printStackTrace();
		}
		catch ( k e ) {
			e.printStackTrace();
		}
	}

	private void startConsuming() {

		Thread t = new Thread() {
			@Override
			public void run() {

				while ( running ) {
					try {
						// Blocks until the next delivery; the caught exceptions are logged and the
						// loop continues while running stays true.
						final ai.a_2 delivery = consumer.a();

						// Read by deliverRunnable on the handler's thread after the post below.
						messageBody = delivery.b();

						deliveryTag = delivery.a().a();

						connectionRef = new WeakReference<n>( channel );
						handler.post( deliverRunnable );
						try {
							channel.a( delivery.a().a(),false );
						}
						catch ( IOException e ) {
							e.printStackTrace();
						}

					}
					catch ( InterruptedException e ) {
						e.printStackTrace();
					}
					catch ( aq e ) {
						e.printStackTrace();
					}
				}
			}
		};

		t.start();
	}

	final Runnable deliverRunnable = new Runnable() {
		@Override
		public void run() {

			listener.onReceiveMessage( messageBody,connectionRef,deliveryTag );

		}
	};

	final Runnable consumeRunnable = new Runnable() {
		@Override
		public void run() {
			startConsuming();
		}
	};

	private byte[] messageBody;

}
