/*
 * Holds one TCP or TLS client connection and wraps it in data streams: open() parses "host:port",
 * connects and sets the read timeout, send() writes bytes and read() fills a caller's buffer until
 * close() ends the connection. Bytes sent or received are reported to the monitor and added to the
 * Stats.TxBytes and Stats.RxBytes dictionary counters. Socket I/O failures are stored in lastError
 * and lastErrorText rather than thrown. open() and close() are synchronized but send() and read()
 * are not, so close() can end a read() blocked on another thread.
 */
package com.midevel.higate;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Sock
{
	/**
	 * True while no connection is open or once close() has begun; read() checks it to tell a
	 * deliberate close from a real error.
	 */
	private boolean terminated = true;
	private boolean enableSSL = false;
	private Socket socket = null;
	private Monitor monitor = null;
	/**
	 * Only its length is used here, as the socket receive buffer size; read() fills the caller's
	 * array, whose parameter shadows this field.
	 */
	private byte rxBuffer[] = new byte[2048];
	private int lastError = 0;
	private String lastErrorText = "";

	private Dictionary.Var statsTxBytes = null;
	private Dictionary.Var statsRxBytes = null;
	private Dictionary.Var pingInterval = null;

	private DataOutputStream os = null;
	private DataInputStream is = null;

	public Sock(Log log, Dictionary dictionary, Monitor monitor)
	{
		this.monitor = monitor;
		statsTxBytes = dictionary.find("Stats.TxBytes");
		statsRxBytes = dictionary.find("Stats.RxBytes");
		pingInterval = dictionary.find("PingInterval");
		// The counters restart at zero for each new Sock; send() and read() add to them.
		statsTxBytes.lng = 0;
		statsRxBytes.lng = 0;
	}

	public int lastError()
	{
		return lastError;
	}

	public String lastErrorText()
	{
		return lastErrorText;
	}

	boolean isOpen()
	{
		if (socket != null && socket.isBound()) return true;
		return false;
	}

	public synchronized boolean open(String address, boolean enableSSL)
	{
		// A second open() while connected returns false and leaves both the socket and lastError
		// unchanged.
		if (isOpen()) return false;
		int colon, port;
		String arg;
		terminated = false;
		// A TLS socket's own streams encrypt, so send() takes the plain path for it too.
		this.enableSSL = false;
		colon = address.indexOf(':');
		// Text before the first colon is the host and the rest is the port, so "gw:8080" gives
		// host "gw" and port 8080; an address with no colon, or one starting with a colon, fails
		// without setting lastError.
		if (colon > 0) {
			port = Integer.parseInt(address.substring(colon+1));
			arg = address.substring(0, colon);
			if (arg.length() > 0 && port >= 0) {
				try {
					if (enableSSL) {
						// The peer's certificate must match the host name.
						SSLSocket ssl = (SSLSocket) SSLSocketFactory.getDefault().createSocket(arg, port);
						SSLParameters params = ssl.getSSLParameters();
						params.setEndpointIdentificationAlgorithm("HTTPS");
						ssl.setSSLParameters(params);
						socket = ssl;
					} else {
						socket = new Socket(arg, port);
					}
					socket.setReceiveBufferSize(rxBuffer.length);
					// The read timeout is half the ping interval in milliseconds: 30000 gives
					// 15000 ms, after which read() returns -2. A value of 0 or 1 gives 0, which
					// the socket treats as no timeout.
					socket.setSoTimeout(pingInterval.num/2); 
					os = new DataOutputStream(socket.getOutputStream());
					is = new DataInputStream(socket.getInputStream());
					monitor.wasEvent(Monitor.MON_OPENED);
					return true;
				} catch(UnknownHostException e) {
					lastError = ErrorCode.ERROR_SOCKET;
					lastErrorText = e.getMessage();
				} catch(IOException e) {
					lastError = ErrorCode.ERROR_SOCKET;
					lastErrorText = e.getMessage();
				}
			}
		}
		return false;
	}

	public synchronized void close()
	{
		if (isOpen()) {
			// Set before closing, so that a read() blocked on another thread gets an exception and
			// returns 0 instead of recording an error.
			terminated = true;
				try {
					// Linger makes close() wait for unsent data, up to the linger time. Failures
					// in either step are ignored, so the closed event and the reset still happen.
					socket.setSoLinger(true, 500);
				} catch (SocketException e) {
				}
				try {
					socket.close();
				} catch (IOException e2) {
				}
			monitor.wasEvent(Monitor.MON_CLOSED);
			// Clearing socket makes isOpen() false, so a later open() can connect again and a
			// repeated close() does nothing.
			socket = null;
		}
	}

	/**
	 * Writes the first size bytes of txBuffer.
	 */
	boolean send(byte txBuffer[], int size)
	{
		monitor.wasOutput(txBuffer, size);

		if (!enableSSL) {
			try {
				os.write(txBuffer, 0, size);
				statsTxBytes.lng += size;
				return true;
			} catch (IOException e) {
				lastError = ErrorCode.ERROR_SOCKET;
				lastErrorText = e.getMessage();
				monitor.wasEvent(Monitor.MON_TX_EXCEPT, "Socket Send Error");
			}
		}

		return false;
	}

	public int read(byte rxBuffer[])
	{
		int rc;
		try {
			// Returns the byte count. It returns -1 when the peer ends the stream (reported as
			// closed, as is a zero-length buffer), -2 on timeout, -1 on other errors, and 0 when
			// the exception came from close().
			rc = is.read(rxBuffer, 0, rxBuffer.length); 
			if (rc > 0) {
				statsRxBytes.lng += rc;
				monitor.wasInput(rxBuffer, rc);
			} else monitor.wasEvent(Monitor.MON_CLOSED, "Socket was closed");
			return rc;
		} catch(IOException e) {
			if (terminated) return 0;
			if (e instanceof SocketTimeoutException) return -2;
			lastError = ErrorCode.ERROR_SOCKET;
			lastErrorText = e.getMessage();
			monitor.wasEvent(Monitor.MON_RX_EXCEPT, lastErrorText);
			return -1;
		}
	}
}
