// Stand-in for the RabbitMQ Java client's Channel under its obfuscated name; hands on to com.rabbitmq:amqp-client.
package com.c.a;

import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.Map;

public class n {
	final Channel channel;

	n( Channel channel ) {
		this.channel = channel;
	}

	/** Result of a queue declaration. */
	public static class DeclareOk {
		private final String queue;

		DeclareOk( String queue ) {
			this.queue = queue;
		}

		/** Name of the declared queue. */
		public String a() {
			return queue;
		}
	}

	/** Whether the channel is open. */
	public boolean c() {
		return channel.isOpen();
	}

	/** Declares an exchange of the given type. */
	public void a( String exchange,String type,boolean durable ) throws IOException {
		channel.exchangeDeclare( exchange,type,durable );
	}

	/** Adds a listener told when the channel shuts down. */
	public void a( final ao listener ) {
		channel.addShutdownListener( new ShutdownListener() {
			@Override
			public void shutdownCompleted( ShutdownSignalException cause ) {
				listener.a( new aq( cause ) );
			}
		} );
	}

	/** Declares a queue. */
	public DeclareOk a( String queue,boolean durable,boolean exclusive,boolean autoDelete,Map<String,Object> arguments ) throws IOException {
		return new DeclareOk( channel.queueDeclare( queue,durable,exclusive,autoDelete,arguments ).getQueue() );
	}

	/** Starts consuming the queue into the given consumer; returns the consumer tag. */
	public String a( String queue,boolean autoAck,ai consumer ) throws IOException {
		return channel.basicConsume( queue,autoAck,consumer.consumer );
	}

	/** Binds a queue to an exchange. */
	public void a( String queue,String exchange,String routingKey ) throws IOException {
		try {
			channel.queueBind( queue,exchange,routingKey );
		}
		catch ( AlreadyClosedException e ) {
			throw new k( e );
		}
	}

	/** Acknowledges a delivery. */
	public void a( long deliveryTag,boolean multiple ) throws IOException {
		channel.basicAck( deliveryTag,multiple );
	}

	/** Publishes a message. */
	public void a( String exchange,String routingKey,a_2.b properties,byte[] body ) throws IOException {
		channel.basicPublish( exchange,routingKey,properties.properties,body );
	}
}
