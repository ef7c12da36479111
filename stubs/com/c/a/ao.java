// Stand-in for the RabbitMQ Java client's ShutdownListener under its obfuscated name (n.a(ao) hands it on to amqp-client).
package com.c.a;

public interface ao {
	/** Called once the channel or connection has shut down. */
	void a( aq cause );
}
