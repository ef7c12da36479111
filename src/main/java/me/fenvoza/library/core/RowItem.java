package me.fenvoza.library.core;

/**
 * A list row: an image, a title and a description.
 */
public class RowItem
{
	private int imageId;
	private String title;
	private String desc;

	public RowItem(int imageId, String title, String desc)
	{
		this.imageId = imageId;
		this.title = title;
		this.desc = desc;
	}

	public String getTitle()
	{
		return title;
	}
}
