package me.fenvoza.simplephone.messaging;

public class RabbitMqPublisher extends AbstractRabbitMqConnection {


	public RabbitMqPublisher( String hostName,String exchangeName,String exchangeType ) {
		super( hostName,exchangeName,exchangeType );
	}

	/**
	 * Publishes under the given routingKey; the body is encoded with the platform default charset.
	 */
	public void publish( final String message,String routingKey ) throws java.io.IOException {

		com.c.a.a_2.b.a_3 builder = new com.c.a.a_2.b.a_3();
		builder.a();
		builder.a( Integer.valueOf( 2 ) ).a();
		builder.b( 0 ).a( "application/octet-stream" ).a();

		final com.c.a.a_2.b basicProperties = builder.a( "text/plain" ).a();

		channel.a( exchange,routingKey,basicProperties,message.getBytes() );


	}
}
