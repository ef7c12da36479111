package me.fenvoza.library.communication;

/**
 * Work to run for one received message; MessageAPI hands in the sender and the text before each
 * run.
 */
public abstract class MessageRunnable implements Runnable {

	private String sender;
	private String message;

	void setMessage(String sender, String message) {
		this.sender = sender;
		this.message = message;
	}

	public String getSender() {
		return sender;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public abstract void run();
}
