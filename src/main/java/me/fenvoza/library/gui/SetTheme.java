package me.fenvoza.library.gui;


import android.content.res.Resources;
import android.content.res.TypedArray;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import me.fenvoza.simplephone.R;

public class SetTheme {

	static ArrayList<Integer> attributes = new ArrayList<Integer>();

	static int[] allAttrs = new int[] {
		R.attr.dark_blue
	};

	/**
	 * @return the resource id that the given theme assigns to the attribute
	 */
	public static int getAttributeID(Resources.Theme theme, int resid) {
		
		/* getting index of the int[] array */
		int index = 0;
		// index stays 0 when resid is not in allAttrs, so an unknown attribute resolves as the
		// first entry.
		for (int i=0; i<allAttrs.length; i++) {
			if (resid == allAttrs[i]) {
				index = i;
				break;
			}
		}

	    // Indices in the returned array follow the order of allAttrs. getResourceId returns 0 when
	    // the style does not define the attribute. The array must be recycled once read.
	    TypedArray arr = theme.obtainStyledAttributes(R.style.CaterpillarStyle, allAttrs);
	    int resourceId = arr.getResourceId(index, 0);
	    arr.recycle();
	    return resourceId;
	}
	
	public static int[] getAllAttrs(Resources resources, String appName) {
		// Reflection does not guarantee field order, so the ids are sorted as obtainStyledAttributes
		// requires. getIdentifier yields 0 for a name with no matching attr in appName.
		attributes.clear();
		Field[] fields = R.attr.class.getFields();
		String[] attrs = new String[fields.length];
		for(int i=0; i<fields.length; i++) {
			attrs[i] = fields[i].getName();
			attributes.add(resources.getIdentifier(attrs[i], "attr", appName));
		}
		
		allAttrs = convertIntegers(attributes);
		Arrays.sort(allAttrs);
		
		return allAttrs;
	}
	
	private static int[] convertIntegers(List<Integer> integers)
	{
	    int[] ret = new int[integers.size()];
	    Iterator<Integer> iterator = integers.iterator();
	    for (int i = 0; i < ret.length; i++)
	    {
	        ret[i] = iterator.next().intValue();
	    }
	    return ret;
	}

}
