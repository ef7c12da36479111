/*
 * Holds one contact's name and number with optional ids, picture path, preference key, rabbitID
 * and carer and active flags. Each constructor fills its own subset and leaves the rest at the
 * field defaults below. CheckNumber builds instances with the two-argument constructor, toString
 * joins six fields with "::", and list() shows only the name.
 */
package me.fenvoza.library.core;

public class Contact implements SimpleListable
{
	/**
	 * Stays -1 unless the eight-argument constructor sets it, since no setter changes it.
	 */
	private int id = -1;
	private String contactName;
	private String contactNumber;
	private String preferenceKey;
	private boolean isCarer = false;
	private boolean isActive = false;
	private String picPath = "";
	private long contactID = 0;
	private String rabbitID = "";

	/**
	 * @param id
	 * @param contactID
	 * @param contactName
	 * @param contactNumber
	 * @param isCarer
	 * @param isActive
	 * @param picPath
	 * @param rabbitID 
	 */
	public Contact(int id, long contactID, String contactName, String contactNumber, boolean isCarer, boolean isActive, String picPath, String rabbitID)
	{
		super();
		this.id = id;
		this.contactID = contactID;
		this.contactName = contactName;
		this.contactNumber = contactNumber;
		this.picPath = picPath;

		this.isCarer = isCarer;
		this.isActive = isActive;
		this.rabbitID = rabbitID;
	}

	/**
	 * Every other field keeps its default: id -1, contactID 0, empty picPath and rabbitID, both
	 * flags false and a null preferenceKey.
	 */
	public Contact(String name, String number)
	{
		this.contactName = name;
		this.contactNumber = number;
	}

	public Contact(String pKey, String name, String number)
	{
		this.preferenceKey = pKey;
		this.contactName = name;
		this.contactNumber = number;
	}

	public Contact(String pKey, String name, String number, String picPath)
	{
		this.preferenceKey = pKey;
		this.contactName = name;
		this.contactNumber = number;
		this.picPath = picPath;
	}

	/**
	 * The last argument goes into contactID, not id, so id stays -1.
	 */
	public Contact(String pKey, String name, String number, String picPath, long id)
	{
		this.preferenceKey = pKey;
		this.contactName = name;
		this.contactNumber = number;
		this.picPath = picPath;
		this.contactID = id;
	}

	public int getID()
	{
		return id;
	}

	public String getPicPath()
	{
		return picPath;
	}

	public void setPicPath(String s)
	{
		this.picPath = s;
	}

	public void setName(String name)
	{
		contactName = name;
	}

	public void setNumber(String num)
	{
		contactNumber = num;
	}

	/** Return the active status of the contact; active = true, inactive = false **/
	public boolean isActive()
	{
		return isActive;
	}

	/** Set the active status of the contact */
	public void setActive(boolean isActive)
	{
		this.isActive = isActive;
	}

	public String getName()
	{
		return contactName;
	}

	public String getNumber()
	{
		return contactNumber;
	}

	public String getPreferenceKey()
	{
		return this.preferenceKey;
	}

	public void setPreferenceKey(String pKey)
	{
		this.preferenceKey = pKey;
	}

	public void setCarer(boolean b)
	{
		isCarer = b;
	}

	public void setContactID(long cont_id)
	{
		this.contactID = cont_id;
	}

	public long getContactID()
	{
		return this.contactID;
	}

	public boolean isCarer()
	{
		return isCarer;
	}

	public String getRabbitID()
	{
		// The eight-argument constructor and setRabbitID can store null, so callers always get a
		// string here.
		if (rabbitID == null)
		{
			return "";
		}
		return rabbitID;
	}

	public void setRabbitID(String s)
	{
		this.rabbitID = s;
	}

	@Override
	public String toString()
	{
		String isActiveString = "active";
		if (isActive == false)
			isActiveString = "inactive";
		// Leaves out id, preferenceKey and rabbitID. For new Contact("Ann", "123") this gives
		// "Ann::123::inactive::::0::false", where the empty picPath makes four colons in a row.
		return contactName + "::" + contactNumber + "::" + isActiveString + "::" + picPath + "::" + contactID + "::" + isCarer;
	}

	@Override
	public String list()
	{
		// Lists show only the name, not the number.
		return contactName;
	}

}
