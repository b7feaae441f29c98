/*
 * Round-trips a PDU through Frame, with the test itself as the event handler. onFrameSend keeps
 * the framed bytes, which are fed back through receive, and onFrameReceive and onFrameError record
 * what comes out. The PDU holds 0x10 bytes and DLE-like pairs, yet must come back unchanged. One
 * flipped bit in the frame must give one error and no data.
 */
package com.midevel.higate;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FrameTest implements Frame.EventHandler
{
	private byte[] sent;
	private List<byte[]> received = new ArrayList<byte[]>();
	private List<String> errors = new ArrayList<String>();

	public void onFrameReceive(Frame frame, byte[] dataBuf, int dataSize)
	{
		// Copies only dataSize bytes, so the stored array can equal the PDU whatever the buffer's
		// capacity.
		received.add(Arrays.copyOf(dataBuf, dataSize));
	}

	public boolean onFrameSend(Frame frame, byte[] frameBuf, int frameSize)
	{
		sent = Arrays.copyOf(frameBuf, frameSize);
		return true;
	}

	public void onFrameError(Frame frame, String msg)
	{
		errors.add(msg);
	}

	@Test
	public void pduWithDleComesBackWholeAndCorruptionIsAnError()
	{
		byte[] pdu = { 'H', 'G', 0x10, 0x02, 0x10, 0x03, 0x7F, 0 };
		Frame frame = new Frame(this, 256);
		assertTrue(frame.send(pdu, pdu.length));

		frame.receive(sent, sent.length);
		assertEquals(1, received.size());
		assertArrayEquals(pdu, received.get(0));
		assertTrue(errors.isEmpty());

		received.clear();
		sent[3] ^= 0x01;	// first data byte, after SYN DLE STX
		frame.receive(sent, sent.length);
		assertTrue(received.isEmpty());
		assertEquals(1, errors.size());
	}
}
