/*
 * Holds shared SimpleDateFormat instances for timestamps and display strings; all but formatter_
 * take the system configuration locale, read once when the class loads.
 */
package com.mellera.android.utils;

import android.content.res.Resources;

import java.text.SimpleDateFormat;

public class DateFormatter 
{
	/**
	 * Uses the default locale and packs year through milliseconds as digits with no separators,
	 * followed by the numeric zone offset.
	 */
	public static final SimpleDateFormat formatter_ = new SimpleDateFormat("yyyyMMddHHmmssSSSZ");
	public static final SimpleDateFormat formatterTime_ = new SimpleDateFormat("h:mm a", Resources.getSystem().getConfiguration().locale);
	public static final SimpleDateFormat formatterDate_ = new SimpleDateFormat("d-MMM-yyyy h:mm a", Resources.getSystem().getConfiguration().locale);
	public static final SimpleDateFormat formatterTimeExtended_ = new SimpleDateFormat("HH:mm:ss", Resources.getSystem().getConfiguration().locale);
	public static final SimpleDateFormat formatterDateExtended_ = new SimpleDateFormat("d-MMM-yyyy HH:mm:ss", Resources.getSystem().getConfiguration().locale);	
}
