// Stand-in for the RabbitMQ Java client's ConnectionFactory under its obfuscated name; hands on to com.rabbitmq:amqp-client.
package com.c.a;

import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class r {
	private final ConnectionFactory factory = new ConnectionFactory();

	/** Host name of the broker. */
	public void a( String host ) {
		factory.setHost( host );
	}

	/** User name. */
	public void b( String username ) {
		factory.setUsername( username );
	}

	/** Password. */
	public void c( String password ) {
		factory.setPassword( password );
	}

	/** Requested heartbeat in seconds. */
	public void a( int heartbeat ) {
		factory.setRequestedHeartbeat( heartbeat );
	}

	/** Opens a new connection. */
	public q h() throws IOException, TimeoutException {
		return new q( factory.newConnection() );
	}
}
