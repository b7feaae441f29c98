/*
 * Counter that signal() raises and reset() zeroes. waitFor() never lowers it, so after one
 * signal() every waitFor() returns true until reset().
 */
package com.midevel.util;

public class Semaphore
{
	private int n;

	public Semaphore(int count) {
		n = count;
	}

	public synchronized boolean waitFor(long timeout)
	{
		long start = System.currentTimeMillis();
		long wait = timeout;

		while (n == 0) {
			try {
				if (wait > 0) {
					wait(wait);
					// The remaining wait shrinks with elapsed time: with a timeout of 1000 and a
					// wake at 300, it waits 700 more. A timeout of 0 returns false at once.
					wait = timeout - (System.currentTimeMillis() - start);
				} else return false;
			} catch (InterruptedException e) {}
		}
		return true;
	}

	public synchronized void signal()
	{
		n++;
		notify();
	}

	public synchronized void reset()
	{
		n = 0;
	}
}
