// Stand-in for the RabbitMQ Java client's AMQP.BasicProperties (b) and its Builder (b.a_3) under obfuscated names;
// hands on to com.rabbitmq:amqp-client.
package com.c.a;

import com.rabbitmq.client.AMQP;

public class a_2 {

	/** Message properties. */
	public static class b {
		final AMQP.BasicProperties properties;

		b( AMQP.BasicProperties properties ) {
			this.properties = properties;
		}

		/** Builds message properties. */
		public static class a_3 {
			private final AMQP.BasicProperties.Builder builder = new AMQP.BasicProperties.Builder();

			/** Builds the properties set so far. */
			public b a() {
				return new b( builder.build() );
			}

			/** Delivery mode: 2 is persistent. */
			public a_3 a( Integer deliveryMode ) {
				builder.deliveryMode( deliveryMode );
				return this;
			}

			/** Priority. */
			public a_3 b( Integer priority ) {
				builder.priority( priority );
				return this;
			}

			/** Content type. */
			public a_3 a( String contentType ) {
				builder.contentType( contentType );
				return this;
			}
		}
	}
}
