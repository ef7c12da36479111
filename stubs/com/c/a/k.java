// Stand-in for the RabbitMQ Java client's AlreadyClosedException under its obfuscated name: wraps amqp-client's.
package com.c.a;

import com.rabbitmq.client.AlreadyClosedException;

public class k extends aq {
	k( AlreadyClosedException cause ) {
		super( cause );
	}
}
