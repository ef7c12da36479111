// Stand-in for the RabbitMQ Java client's Connection under its obfuscated name; hands on to com.rabbitmq:amqp-client.
package com.c.a;

import com.rabbitmq.client.Connection;

import java.io.IOException;

public class q {
	private final Connection connection;

	q( Connection connection ) {
		this.connection = connection;
	}

	/** Whether the connection is open. */
	public boolean c() {
		return connection.isOpen();
	}

	/** Opens a new channel on this connection. */
	public n a() throws IOException {
		return new n( connection.createChannel() );
	}

	/** Closes the connection and its channels. */
	public void close() throws IOException {
		connection.close();
	}
}
