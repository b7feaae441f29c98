/*
 * Gives the current time in epoch milliseconds and as a twelve-digit yyMMddHHmmss string.
 */
package com.midevel.util;

import java.util.Calendar;

public class Time
{
	public static long now()
	{
		Calendar now = Calendar.getInstance();
		return now.getTimeInMillis();
	}

	public static String timestamp()
	{
		Calendar now = Calendar.getInstance();
		// Adding 1000000 and then dropping the first digit zero-pads each part to six digits:
		// 9:05:07 gives 1090507, which becomes "090507".
		int date=1000000+10000*(now.get(Calendar.YEAR)%100)+100*(now.get(Calendar.MONTH)+1)+now.get(Calendar.DAY_OF_MONTH);
		int time=1000000+10000*now.get(Calendar.HOUR_OF_DAY)+100*now.get(Calendar.MINUTE)+now.get(Calendar.SECOND);
		return Integer.toString(date).substring(1) + Integer.toString(time).substring(1);
	}
}
