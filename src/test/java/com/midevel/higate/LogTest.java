/*
 * Tests Log output through a Trace socket and to a file. The first test runs a loopback listener
 * for Trace to connect to. It checks that log lines reach the listener and that TraceIsConnected
 * in the Dictionary drops when the listener goes away. The flag must rise again once a listener
 * returns on the same port, and reopen must make a fresh connection. The second test opens a log
 * file from a %N-%D pattern and checks hexDump output for part of a byte array and for an empty
 * string.
 */
package com.midevel.higate;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogTest
{
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	/** Reads from the peer until the text has arrived. */
	static void expect(Socket peer, String text) throws Exception
	{
		// Reads one byte at a time and casts it to char, so text matches only for single-byte
		// characters; the timeout makes a missing line end the test instead of hanging it.
		peer.setSoTimeout(10000);
		InputStream in = peer.getInputStream();
		StringBuilder got = new StringBuilder();
		while (got.indexOf(text) < 0) {
			int c = in.read();
			assertTrue("no " + text + " in " + got, c >= 0);
			got.append((char) c);
		}
	}

	@Test
	public void traceReconnectsAfterListenerGoesAway() throws Exception
	{
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// Port 0 lets the system pick a free port, which is kept so the listener can come back on
		// it later.
		ServerSocket listener = new ServerSocket(0, 5, loopback);
		listener.setSoTimeout(10000);
		int port = listener.getLocalPort();
		final Dictionary dictionary = new Dictionary();
		// Sets EnableLogToTrace so that the log writes below are expected on the trace socket.
		dictionary.find("EnableLogToTrace").bln = true;
		final Trace trace = new Trace(dictionary);
		Log log = new Log(null, dictionary, trace);
		assertTrue(trace.reopen(loopback.getHostAddress() + ":" + port));
		Socket peer = listener.accept();
		assertTrue(Wait.until(10000, () -> dictionary.find("TraceIsConnected").bln));
		assertTrue(log.write(Log.INFO, "first %d", 1));
		expect(peer, "INF: first 1");
		assertTrue(log.hexDump("no file", "abc"));
		expect(peer, "HEX: no file");

		peer.close();
		listener.close();
		assertTrue(Wait.until(10000, () -> !dictionary.find("TraceIsConnected").bln));
		// Polls until a trace write reports failure, not just until the connected flag clears.
		assertTrue(Wait.until(10000, () -> !trace.write("probe")));
		// log.write still returns true while the trace is down.
		assertTrue(log.write(Log.INFO, "while away"));

		listener = new ServerSocket(port, 5, loopback);
		// A longer timeout, since no reopen is called here and Trace has to reconnect by itself
		// before accept returns.
		listener.setSoTimeout(15000);
		peer = listener.accept();
		assertTrue(Wait.until(10000, () -> dictionary.find("TraceIsConnected").bln));
		assertTrue(log.write(Log.INFO, "back %d", 2));
		expect(peer, "INF: back 2");
		// Reopening while connected must give a new connection, so a second accept is needed
		// before writing again.
		assertTrue(trace.reopen(loopback.getHostAddress() + ":" + port));
		peer = listener.accept();
		assertTrue(Wait.until(10000, () -> dictionary.find("TraceIsConnected").bln));
		assertTrue(log.write(Log.INFO, "again %d", 3));
		expect(peer, "INF: again 3");
		trace.close();
		peer.close();
		listener.close();
	}

	@Test
	public void byteDumpGoesToTheFile() throws Exception
	{
		Log log = new Log(null, new Dictionary(), null);
		// %N takes the name given, here user, as the filename check below shows.
		assertTrue(log.open(new File(folder.getRoot(), "%N-%D.log").getPath(), "user"));
		File file = new File(log.getFilename());
		assertTrue(file.getName().startsWith("user-"));
		byte[] buf = { 'x', 'A', 0x10, 'C', 'y' };
		// Offset 1 with length 3 dumps only A, 0x10 and C, so 41 10 43 must appear and x (78) must
		// not.
		assertTrue(log.hexDump("bytes", buf, 1, 3));
		assertTrue(log.hexDump("empty", ""));
		log.close();
		String text = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
		assertTrue(text, text.contains("HEX: bytes"));
		assertTrue(text, text.contains("41 10 43 "));
		assertFalse(text, text.contains("78 "));
		assertTrue(text, text.contains("HEX: empty"));
	}
}
