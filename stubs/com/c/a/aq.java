// Stand-in for the RabbitMQ Java client's ShutdownSignalException under its obfuscated name: wraps amqp-client's.
package com.c.a;

import com.rabbitmq.client.ShutdownSignalException;

public class aq extends RuntimeException {
	aq( ShutdownSignalException cause ) {
		super( cause.getMessage(),cause );
	}
}
