// Stand-in for the RabbitMQ Java client's QueueingConsumer (and its Delivery) under obfuscated names; hands on to amqp-client.
package com.c.a;

import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownSignalException;

public class ai {
	final QueueingConsumer consumer;

	public ai( n channel ) {
		consumer = new QueueingConsumer( channel.channel );
	}

	/** Blocks until the next message arrives. */
	public a_2 a() throws InterruptedException {
		try {
			return new a_2( consumer.nextDelivery() );
		}
		catch ( ShutdownSignalException e ) {
			throw new aq( e );
		}
	}

	/** One received message. */
	public static class a_2 {
		private final QueueingConsumer.Delivery delivery;

		a_2( QueueingConsumer.Delivery delivery ) {
			this.delivery = delivery;
		}

		/** Message body. */
		public byte[] b() {
			return delivery.getBody();
		}

		/** Envelope of the message. */
		public Envelope a() {
			return new Envelope( delivery.getEnvelope().getDeliveryTag() );
		}
	}

	/** Delivery information of a message. */
	public static class Envelope {
		private final long deliveryTag;

		Envelope( long deliveryTag ) {
			this.deliveryTag = deliveryTag;
		}

		/** Delivery tag, for acknowledging the message. */
		public long a() {
			return deliveryTag;
		}
	}
}
