/*
 * Checks that a SendQueue allowed one outstanding message is full after a send. While full,
 * waitFor(200) blocks about that long and still returns true. Acking the message number, counted
 * from 0 here, frees the slot.
 */
package com.midevel.higate;

import static org.junit.Assert.*;

import org.junit.Test;

public class SendQueueTest
{
	@Test(timeout = 20000)
	public void fullWindowWaitsUntilAnAckOrItsTimeout()
	{
		SendQueue queue = new SendQueue(new SendQueue.Callback() {
			public boolean onQueueSend(byte[] buf, int size) { return true; }
			public void onQueueClear(byte[] buf, int size) {}
		}, null, new Dictionary());
		queue.setMaxSize(1);
		for (int msgNo = 0; msgNo < 2; msgNo++) {
			assertTrue(queue.send(new HGV200.MsgPing()));
			assertTrue(queue.isFull());
			long start = System.currentTimeMillis();
			assertTrue(queue.waitFor(200));
			assertTrue(System.currentTimeMillis() - start >= 150);
			queue.ack(msgNo);
			assertFalse(queue.isFull());
			// Room was made, so even a wait with no timeout returns at once.
			assertTrue(queue.waitFor(0));
		}
	}
}
