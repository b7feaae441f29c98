/*
 * Ignores frequency and duration and plays the default system beep.
 */
package com.midevel.util;

import java.awt.Toolkit;

public class Beep
{
	public static void sound(int frequency, int duration)
	{
		Toolkit.getDefaultToolkit().beep();
	}
}
