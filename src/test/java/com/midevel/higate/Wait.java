package com.midevel.higate;

import java.util.concurrent.Callable;

/**
 * Test helper: polls a condition until it holds or the time runs out.
 */
public class Wait
{
	public static boolean until(long millis, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		// The condition is always called at least once, even with millis 0. An exception from it
		// ends the wait and is passed on.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(10);
		}
		return true;
	}
}
