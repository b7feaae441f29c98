/*
 * set() wakes one thread blocked in waitFor(); a set() with no waiter is not remembered.
 */
package com.midevel.util;

public class Event
{
	public synchronized void set()
	{
		notify();
	}

	public synchronized boolean waitFor(long timeout)
	{
		try {
			// Returns true whether woken or timed out; only an interrupt gives false.
			wait(timeout);
			return true;
		} catch (InterruptedException e) {}
		return false;
	}
}
