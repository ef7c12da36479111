package me.fenvoza.simplephone.messaging;

import android.util.Log;

import com.c.a.ao;
import com.c.a.aq;
import com.c.a.n;
import com.c.a.q;
import com.c.a.r;

public abstract class AbstractRabbitMqConnection {

	protected n channel = null;
	protected q connectionFactory;
	protected String exchangeType;
	public String host;
	public String exchange;
	// The broker account, which the caller sets from its settings before connecting.
	public String username;
	public String password;

	private String logTag = "RabbitMQConnection";


	protected boolean running;



	public AbstractRabbitMqConnection( String host,String exchangeName,String exchangeType ) {
		this.host = host;

		exchange = exchangeName;
		this.exchangeType = exchangeType;
	}

	/**
	 * False until a connect has created connectionFactory.
	 */
	public boolean isConnectionOpen() {
		if (connectionFactory == null) {
			return false;
		}
		return connectionFactory.c();

	}

	/**
	 * Ends a consumer's loop and closes the connection with its channel.
	 */
	public void close() {
		running = false;
		try {
			if ( connectionFactory != null ) {
				connectionFactory.close();
			}
		}
		catch ( Exception e ) {
			Log.e( logTag,"close failed" );
		}
	}

	public boolean connect( boolean isDurable ) {

		Log.d( logTag,"connectToRabbitMQ() super" );

		// An existing channel that passes this check is reused, so repeated calls return early.
		if ( channel != null && channel.c() ) {
			return true;
		}

		try {

			// If the connection is still open, only a new channel is opened; otherwise a new one
			// is built from host, the account and the fixed settings below.
			if ( isConnectionOpen() ) {
				channel = connectionFactory.a();
				channel.a( exchange,exchangeType,isDurable );
				channel.a( new ShutdownListener() );

				Log.d( logTag,"mModel declared" );

				return true;
			}
			else {
				final r factory = new r();

				factory.a( host );
				factory.b( username );
				factory.c( password );
				factory.a( 15 );
				connectionFactory = factory.h();
				channel = connectionFactory.a();
				channel.a( exchange,exchangeType,isDurable );
				channel.a( new ShutdownListener() );

				Log.d( logTag,"mModel declared" );
			}

		}
		catch ( Exception e ) {
			Log.e( logTag,"ERROR" );
			e.printStackTrace();
			return false;
		}
		return true;

	}



	/**
	 * Only logs the shutdown cause; it neither reconnects nor clears channel.
	 */
	private class ShutdownListener implements ao {

		@Override
		public void a( aq arg0 ) {

			Log.w( logTag,"------------connection shutdown detected------------" );
			arg0.printStackTrace();
			Log.w( logTag,"----------------------------------------------------" );

		}

	}

}
