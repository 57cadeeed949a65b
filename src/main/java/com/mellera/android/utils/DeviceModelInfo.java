/*
 * Decides from the platform Build fields whether the running device is one of a fixed list of
 * models.
 */
package com.mellera.android.utils;

import android.os.Build;

public class DeviceModelInfo 
{
	/**
	 * Returns true only when Build.MANUFACTURER matches the expected vendor string ignoring case
	 * and Build.MODEL contains one of the listed codes. The model test is case-sensitive and by
	 * substring, so a model string that merely includes a code also matches.
	 */
	public static boolean isSamsungGalaxyS4()
	{
		boolean result = false;
		
		if ( Build.MANUFACTURER.equalsIgnoreCase("samsung") )
		{
			// Known Galaxy S4 model numbers
			if ( Build.MODEL.contains("GT-I9500") )
				result = true;
			else
			if (Build.MODEL.contains("SHV-E300K") )
				result = true;
			else
			if ( Build.MODEL.contains("SHV-E300L") )
				result = true;
			else
			if ( Build.MODEL.contains("SHV-E300S") )
				result = true;
			else
			if ( Build.MODEL.contains("GT-I9505") )
				result = true;
			else
			if ( Build.MODEL.contains("SGH-I337") )
				result = true;
			else
			if ( Build.MODEL.contains("SGH-M919") )
				result = true;
			else
			if ( Build.MODEL.contains("SCH-I545") )
				result = true;
			else
			if ( Build.MODEL.contains("SPH-L720") )
				result = true;
			else
			if ( Build.MODEL.contains("SCH-R970") )
				result = true;
			else
			if ( Build.MODEL.contains("GT-I9508") )
				result = true;
			else
			if ( Build.MODEL.contains("SCH-I959") )
				result = true;
			else
			if ( Build.MODEL.contains("GT-I9502") )
				result = true;
	    }
	       
	    return result;
	}		
}
