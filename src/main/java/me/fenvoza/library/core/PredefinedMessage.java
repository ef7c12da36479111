package me.fenvoza.library.core;

/**
 * One predefined text message; the whole text is both its data and its button label.
 */
public class PredefinedMessage implements SimpleListable
{
	private String data;

	public PredefinedMessage(String data)
	{
		this.data = data;
	}

	public String getData()
	{
		return data;
	}

	@Override
	public String list()
	{
		return data;
	}
}
