/*
 * Publishes text messages to the exchange through the channel that the inherited connect opens, so
 * connect must have succeeded first.
 */
package me.fenvoza.simplephone.messaging;

import com.rabbitmq.client.AMQP;

public class RabbitMqPublisher extends AbstractRabbitMqConnection {


	public RabbitMqPublisher( String hostName,String exchangeName,String exchangeType ) {
		super( hostName,exchangeName,exchangeType );
	}

	/**
	 * Publishes under the given routingKey; the body is encoded with the platform default charset.
	 */
	public void publish( final String message,String routingKey ) throws java.io.IOException {

		AMQP.BasicProperties.Builder builder = new AMQP.BasicProperties.Builder();
		builder.build();
		builder.deliveryMode( Integer.valueOf( 2 ) ).build();
		builder.priority( 0 ).contentType( "application/octet-stream" ).build();

		// Each builder call mutates the builder. The properties sent are delivery mode 2, priority
		// 0 and type text/plain, which replaces octet-stream.
		final AMQP.BasicProperties basicProperties = builder.contentType( "text/plain" ).build();

		channel.basicPublish( exchange,routingKey,basicProperties,message.getBytes() );


	}
}
