package me.fenvoza.simplephone.messaging;

import android.util.Log;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

public abstract class AbstractRabbitMqConnection {

	protected Channel channel = null;
	protected Connection connection;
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
	 * False until a connect has created connection.
	 */
	public boolean isConnectionOpen() {
		if (connection == null) {
			return false;
		}
		return connection.isOpen();

	}

	/**
	 * Ends a consumer's loop and closes the connection with its channel.
	 */
	public void close() {
		running = false;
		try {
			if ( connection != null ) {
				connection.close();
			}
		}
		catch ( Exception e ) {
			Log.e( logTag,"close failed" );
		}
	}

	public boolean connect( boolean isDurable ) {

		Log.d( logTag,"connectToRabbitMQ() super" );

		// An existing channel that passes this check is reused, so repeated calls return early.
		if ( channel != null && channel.isOpen() ) {
			return true;
		}

		try {

			// If the connection is still open, only a new channel is opened; otherwise a new one
			// is built from host, the account and the fixed settings below.
			if ( isConnectionOpen() ) {
				channel = connection.createChannel();
				channel.exchangeDeclare( exchange,exchangeType,isDurable );
				channel.addShutdownListener( new LoggingShutdownListener() );

				Log.d( logTag,"mModel declared" );

				return true;
			}
			else {
				final ConnectionFactory factory = new ConnectionFactory();

				factory.setHost( host );
				factory.setUsername( username );
				factory.setPassword( password );
				factory.setRequestedHeartbeat( 15 );
				connection = factory.newConnection();
				channel = connection.createChannel();
				channel.exchangeDeclare( exchange,exchangeType,isDurable );
				channel.addShutdownListener( new LoggingShutdownListener() );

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
	private class LoggingShutdownListener implements ShutdownListener {

		@Override
		public void shutdownCompleted( ShutdownSignalException cause ) {

			Log.w( logTag,"------------connection shutdown detected------------" );
			cause.printStackTrace();
			Log.w( logTag,"----------------------------------------------------" );

		}

	}

}
