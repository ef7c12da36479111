package me.fenvoza.library.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A whitelisted sender and the number of queries it has left. Entries are stored as
 * name::number::count under <pkg>whitelistContact_<i> in the prefs file <pkg>.Prefs.WhitelistContacts.
 */
public class WhitelistContact
{
	private String name;
	private String number;
	private int queriesLeft;
	private Context context;

	public WhitelistContact(String name, String number, int queriesLeft, Context context)
	{
		this.name = name;
		this.number = number;
		this.queriesLeft = queriesLeft;
		this.context = context;
	}

	public String getName()
	{
		return name;
	}

	public String getNumber()
	{
		return number;
	}

	public int getQueriesLeft()
	{
		return queriesLeft;
	}

	/**
	 * Lowers the queries left by one and stores the new count in this contact's own entry.
	 */
	public void subtractQuery()
	{
		queriesLeft--;
		String pkg = context.getPackageName();
		SharedPreferences p = context.getSharedPreferences(pkg + ".Prefs.WhitelistContacts", Context.MODE_PRIVATE);
		for (int i = 0; !p.getString(pkg + "whitelistContact_" + i, "null").equals("null"); i++) {
			String[] entry = p.getString(pkg + "whitelistContact_" + i, "null").split("::");
			if (entry.length == 3 && entry[0].equals(name) && entry[1].equals(number)) {
				p.edit().putString(pkg + "whitelistContact_" + i, toString()).commit();
				return;
			}
		}
	}

	@Override
	public String toString()
	{
		return name + "::" + number + "::" + queriesLeft;
	}
}
