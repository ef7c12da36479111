/*
 * Carries what a launcher button needs: its title as a resource id and as text, an icon and a help
 * resource id, an intent action and a package name. It writes itself to a Parcel so it can travel
 * in Intents and Bundles.
 */
package me.fenvoza.library.core;

import android.os.Parcel;
import android.os.Parcelable;

public class LauncherAppData implements Parcelable
{
	public int btnTitle = 0;
	public String titleString = "";
	public int drawableResId;
	public int btnHelp;
	public String intentAction;
	public String packageName;

	public LauncherAppData(int pBtnTitle, String pTitle, int pResourceId, int pBtnHelp, String pAction, String pPackageName)
	{
		btnTitle = pBtnTitle;
		titleString = pTitle;
		drawableResId = pResourceId;
		btnHelp = pBtnHelp;
		intentAction = pAction;
		packageName = pPackageName;
	}

	/**
	 * Reads fields in the same order writeToParcel writes them, so changing one order without the
	 * other would put values in the wrong fields.
	 */
	public LauncherAppData(final Parcel pIn)
	{
		intentAction = pIn.readString();
		drawableResId = pIn.readInt();
		btnHelp = pIn.readInt();
		btnTitle = pIn.readInt();
		titleString = pIn.readString();
		packageName = pIn.readString();
	}

	public int getBtnHelp()
	{
		return btnHelp;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel pOut, final int pFlags)
	{
		pOut.writeString(intentAction);
		pOut.writeInt(drawableResId);
		pOut.writeInt(btnHelp);
		pOut.writeInt(btnTitle);
		pOut.writeString(titleString);
		pOut.writeString(packageName);
	}

	/**
	 * Android looks up this static CREATOR to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<LauncherAppData> CREATOR = new Parcelable.Creator<LauncherAppData>() {
		@Override
		public LauncherAppData createFromParcel(final Parcel pIn)
		{
			return new LauncherAppData(pIn);
		}

		@Override
		public LauncherAppData[] newArray(final int pSize)
		{
			return new LauncherAppData[pSize];
		}
	};
}
