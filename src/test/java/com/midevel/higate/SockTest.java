/*
 * Tests Sock against a plain loopback ServerSocket. With TLS on, the first byte the peer sees is a
 * handshake record. An abortive close by the peer makes read return -1 with ERROR_SOCKET.
 */
package com.midevel.higate;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class SockTest
{
	private ServerSocket listener() throws Exception
	{
		ServerSocket listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		listener.setSoTimeout(10000);
		return listener;
	}

	private Sock sock()
	{
		Dictionary dictionary = new Dictionary();
		dictionary.find("PingInterval").num = 20000;
		return new Sock(null, dictionary, new Monitor(null));
	}

	@Test
	public void sslOpenSpeaksTls() throws Exception
	{
		ServerSocket listener = listener();
		final Sock sock = sock();
		assertTrue(sock.open(ControllerTest.address(listener.getLocalPort()), true));
		// The send runs on another thread because the handshake waits on a peer that never
		// answers. The join is bounded so the test cannot hang on it.
		Thread sender = new Thread(() -> sock.send("hello".getBytes(), 5));
		sender.start();
		Socket peer = listener.accept();
		peer.setSoTimeout(10000);
		// A TLS handshake record comes first, not the text.
		assertEquals(0x16, peer.getInputStream().read());
		peer.close();
		listener.close();
		sender.join(10000);
	}

	@Test
	public void resetIsAnErrorNotATimeout() throws Exception
	{
		ServerSocket listener = listener();
		Sock sock = sock();
		assertTrue(sock.open(ControllerTest.address(listener.getLocalPort()), false));
		Socket peer = listener.accept();
		// Linger on with a zero timeout makes close send a TCP reset instead of a normal shutdown.
		peer.setSoLinger(true, 0);
		peer.close();
		assertEquals(-1, sock.read(new byte[16]));
		// The error code is what tells a reset apart from a read timeout.
		assertEquals(ErrorCode.ERROR_SOCKET, sock.lastError());
		sock.close();
		listener.close();
	}
}
