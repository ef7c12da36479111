package me.fenvoza.simplephone.messaging;

import com.rabbitmq.client.MessageProperties;

public class RabbitMqPublisher extends AbstractRabbitMqConnection {


	public RabbitMqPublisher( String hostName,String exchangeName,String exchangeType ) {
		super( hostName,exchangeName,exchangeType );
	}

	/**
	 * Publishes under the given routingKey; the body is encoded with the platform default charset.
	 */
	public void publish( final String message,String routingKey ) throws java.io.IOException {

		channel.basicPublish( exchange,routingKey,MessageProperties.PERSISTENT_TEXT_PLAIN,message.getBytes() );


	}
}
