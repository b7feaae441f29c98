package com.midevel.higate;

import com.midevel.util.Event;

import java.io.IOException;
import java.net.Socket;

/**
 * Background thread that holds a connection to a trace listener and reconnects until closed.
 */
public class Trace extends Thread
{
	private volatile boolean terminated = false; // stopped
	private Socket socket = new Socket();
	private String host = "";
	private int port = 0;
	private Dictionary.Var traceIsConnected = null;
	private Event sleepEvent = new Event();
	private Thread thread = null;

	public Trace(Dictionary dictionary)
	{
		traceIsConnected = dictionary.find("TraceIsConnected");
	}

	boolean isOpen()
	{
		if (socket == null) return false;
		if (socket.isConnected()) return true;
		return false;
	}

	/**
	 * Address is "host:port" as in Sock.open; a new thread is started only when both parts parse.
	 */
	public synchronized boolean reopen(String address)
	{
		int colon;
		close();

		colon = address.indexOf(':');
		if (colon > 0) {
			port = Integer.parseInt(address.substring(colon+1));
			host = address.substring(0, colon);
			if (host.length() > 0 && port >= 0) {
				terminated = false;
				thread = new Thread(this, getName());
				thread.start();
				return true;
			}
		}
		return false;
	}

	public synchronized void close()
	{
		terminated = true;
		try {
			sleepEvent.set();
			if (thread != null) thread.interrupt();
			if (socket != null) socket.close();
			notify();
			// Waits for run() to exit, so close() blocks until the reader loop notices the closed
			// socket or its retry wait ends; a socket it connected meanwhile is closed too.
			if (thread != null) thread.join();
			if (socket != null) socket.close();
		} catch(IOException e) {
		} catch(InterruptedException e) {
		} 
		socket = null;
	}

	public synchronized boolean write(String data)
	{
		if (!terminated && data.length() > 0 && isOpen()) {
			try {
				// Ensures each trace record begins on a new line.
				if (data.charAt(0) != '\n') socket.getOutputStream().write('\n');
				socket.getOutputStream().write(data.getBytes());
				return true;
			} catch (IOException e) {
			}
			// Any write failure drops the connection; run() then connects again to the same address.
			try { socket.close(); } catch (IOException e) {}
		}
		return false;
	}

	public void run()
	{
		while (!terminated) {
			try {
				// Cleared before every connect attempt so the flag is false while connecting.
				traceIsConnected.bln = false;
				socket = new Socket(host, port);
				if (socket != null) {
					traceIsConnected.bln = true;
					while(!terminated && socket.getInputStream().read() >= 0);
				}
			} catch (Exception e) {
				// A failed connect waits 5 s before the next, unless close() cuts it short.
				if (!terminated && !traceIsConnected.bln) sleepEvent.waitFor(5000);
			}
		}
		traceIsConnected.bln = false;
	}

}
