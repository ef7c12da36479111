package me.fenvoza.library.core;

/**
 * An entry that a paged list shows on a button.
 */
public interface SimpleListable
{
	/**
	 * @return The text shown on the entry's button
	 */
	String list();
}
