/*
 * Runs a background thread that keeps a framed TCP link open to one of a list of addresses,
 * reconnects after drops, and carries HGV200 messages both ways. Outgoing messages go into
 * SendQueue, which calls back through onQueueSend, sendFrame, Frame.send and onFrameSend to
 * Sock.send. Bytes read in receive() are fed to Frame, which calls onFrameReceive and then
 * receiveMsg. receiveMsg tracks the next expected inbound number, acks duplicates, NAKs a gap
 * once, and acks queue entries when responses arrive. open starts the thread and close stops it;
 * reconnect, redirect and rejected close the socket so that run() moves on to its next connect.
 */
package com.midevel.higate;

import com.midevel.util.Event;
import com.midevel.util.Time;

import java.awt.Toolkit;
import java.util.ArrayList;

public class Channel extends Thread implements Frame.EventHandler, SendQueue.Callback
{
	/**
	 * Callbacks raised by the channel. Most come from the channel thread inside run and receive,
	 * but onChannelError can also come from a sending thread through queueNotFull or sendFrame.
	 */
	protected interface EventHandler
	{
		void onChannelConnecting(Channel c);
		void onChannelConnect(Channel c);
		void onChannelDisconnect(Channel c);
		void onChannelError(Channel c, int code, String text);
		void onChannelTimeout(Channel c);
		void onChannelReceive(Channel c, byte[] msg, int len);
		void onChannelQueueClear(Channel c, byte[] msg);
	}

	private EventHandler eventHandler = null;
	private Dictionary dictionary = null;
	private Log log = null;
	private Monitor monitor = null;
	private Frame frame = null;
	private Sock sock = null;
	/**
	 * Starts true so that the first open can start the thread. close sets it, and the loops in
	 * run, connect and queueNotFull check it.
	 */
	private volatile boolean terminated = true;
	/**
	 * Next inbound message number expected. It is set from the logon response and advanced by each
	 * in-order message.
	 */
	private int rxMsgNo = 0;
	private boolean wasRejected = false;
	private boolean isLoggedOn = false;
	/**
	 * Set when a logon or logoff is queued and cleared by the logon response. While it is set, any
	 * NAK closes the socket and no queue entry is acked by a NAK.
	 */
	private boolean logonPending = false;
	private SendQueue queue = null;
	private boolean LastWasNAKed = false;        // Used to avoid sending repeat NAKs
	private String logonName = null;
	private ArrayList<String> addrList = null;
	private int lastError = 0;
	private String lastErrorText = "";
	/**
	 * Counts pings sent and is reset to zero by any inbound message with a valid signature.
	 */
	private int pendingPings = 0;
	/**
	 * Set by redirect. While it is non-empty, connect tries it before the address list.
	 */
	private String reconAddress = "";
	private long connectTime = 0;
	private long readTimeout = 0;
	private Event sleepEvent = new Event();
	private byte[] rxBuffer = null;
	private Thread thread = null;

	private Dictionary.Var bindID = null;
	private Dictionary.Var txWindowSize = null;
	private Dictionary.Var enableBeeps = null;
	private Dictionary.Var statsReconnects = null;
	private Dictionary.Var statsFrameErrors = null;
	private Dictionary.Var statsResends = null;
	private Dictionary.Var statsNakCount = null;
	
	Channel(EventHandler eventHandler, Log log, Monitor monitor, Dictionary dictionary)
	{
		this.eventHandler = eventHandler;
		this.log = log;
		this.monitor = monitor;
		this.dictionary = dictionary;
		this.rxBuffer = new byte[4096];

		this.frame = new Frame(this, 4096);
		this.sock = new Sock(log, dictionary, monitor);
		this.queue = new SendQueue(this, log, dictionary);
		
		// These Vars are kept so later reads, such as bindID on every send, skip the lookup; the
		// four statistics are zeroed for each new Channel.
		bindID = dictionary.find("BindID");
		txWindowSize = dictionary.find("TxWindowSize");
		enableBeeps = dictionary.find("EnableBeeps");
		statsReconnects = dictionary.find("Stats.Reconnects");
		statsFrameErrors = dictionary.find("Stats.FrameErrors");
		statsResends = dictionary.find("Stats.Resends");
		statsNakCount = dictionary.find("Stats.NakCount");

		statsReconnects.lng = 0;
		statsFrameErrors.lng = 0;
		statsResends.lng = 0;
		statsNakCount.lng = 0;
	}

	public int pendingPings()
	{
		return this.pendingPings ;
	}

	public boolean isConnected()
	{
		return sock.isOpen();
	}

	public void reconnect()
	{
		sock.close();
	}
	
	public long connectTime()
	{
		return connectTime;
	}

	public int lastError()
	{
		return lastError;
	}

	public void clearQueue(long millis)
	{
		this.queue.clear(millis);
	}

	public void setReadTimeout(long t)
	{
		readTimeout = t;
	}

	/**
	 * A new thread is started only from the terminated state, so a second open while running returns
	 * false, and an open after close runs again.
	 */
	public synchronized boolean open(String logonName, ArrayList<String> addrList, long readTimeout)
	{
		if(terminated)
		{
			this.logonName = logonName;
			this.addrList = addrList;
			this.lastError = 0;
			this.lastErrorText = "";
			terminated = false;

			thread = new Thread(this, getName());
			thread.start();
			
			return true;
		}

		return false;
	}
	
	public void close()
	{
		close(200);
	}

	/**
	 * Closing the socket unblocks the read in receive(), and setting sleepEvent and interrupting the
	 * thread cut short any reconnect wait, so join can return within the timeout.
	 */
	public synchronized void close(int timeout)
	{
		if(!terminated)
		{
			terminated = true;
			sock.close();
			sleepEvent.set();
			this.notify();
			try
			{
				thread.interrupt();
				thread.join(timeout);
			}
			catch(InterruptedException e)
			{}
		}
	}

	private boolean pause(long millis)
	{
		return queue.waitFor(millis);
	}
	
	/**
	 * Returns true at once if the queue has room, otherwise checks again after each wait of up to
	 * 1000 ms in pause. With isSending true it only waits, and fails only when terminated or not
	 * logged on. With isSending false, each full check counts a resend and retransmits the queue,
	 * and it fails on a failed resend or on the tenth full check in a row (retries reaches 9 > 8).
	 */
	boolean queueNotFull(boolean isSending)
	{
		if(!queue.isFull())
		{
			return true;
		}

		int retries = 0;
		
		while(true)
		{
			pause(1000);
			if(terminated || isLoggedOn == false)
			{
				eventHandler.onChannelError(this, ErrorCode.ERROR_NO_CONNECTION, "Not connected");
				return false;
			}
			
			if(queue.isFull())
			{
				if(!isSending)
					statsResends.lng++;
				if(!isSending && !queue.resend())
				{
					eventHandler.onChannelError(this, ErrorCode.ERROR_COMM_TX_OVERRUN, "Error in retransmit of queue");
					return false;
				}
				
				if(!isSending && retries++ > 8)
				{
					return false;
				}
			}
			else
			{
				return true;
			}
		}
	}

	/**
	 * Stamps the bind ID on every message and returns false without sending once terminated.
	 */
	public boolean send(HGV200.TxMsg msg)
	{
		boolean status = false;

		if(!terminated)
		{
			msg.setBindID(this.bindID.num);
			// Logon and logoff skip queueNotFull, so they are queued even when the queue is full
			// and before logon completes.
			if(msg.msgID == HGV200.MID_LOGON ||
				msg.msgID == HGV200.MID_LOGOFF)
			{
				// Sending logon
				logonPending = true;
				status = queue.send(msg, false);
			}
			else if(msg.msgID == HGV200.MID_PING)
			{
				// Only send a ping when nothing is outstanding, otherwise retransmit
				pendingPings++;
				if (queue.size() == 0)
				{
					if (!queue.send(msg, true))
						return false;
				}
				else
				{
					statsResends.lng++;
					queue.resend();
				}
				status = true;  
			}
			else if(queueNotFull(true))
			{
				if(queue.send(msg, true))
				{
					status = true;
					if(msg.msgID == HGV200.MID_PING)
					{
						this.pendingPings++;
					}
				}
			}
		}
		
		return status;
	}

	/**
	 * Builds a response carrying the received message's ID and number and writes it as a frame
	 * directly, outside the send queue.
	 */
	boolean sendAck(HGV200.RxMsg msg)
	{
		HGV200.MsgRsp ack = new HGV200.MsgRsp(msg.msgID, msg.msgNo);

		ack.setBindID(this.bindID.num);

		return sendFrame(ack.buffer(), ack.size());
	}

	boolean sendNak(int missingMsgNo, int reasonCode)
	{
		HGV200.MsgNak nak = new HGV200.MsgNak(missingMsgNo, reasonCode);

		nak.setBindID(this.bindID.num);

		return sendFrame(nak.buffer(), nak.size());
	}

	/**
	 * On a failed write it reports ERROR_SOCKET and closes the socket, which ends receive() so
	 * that run() reconnects.
	 */
	boolean sendFrame(byte[] msg, int len)
	{
		if(frame.send(msg, len))
		{
			return true;
		}

		// Frame send failed
		
		eventHandler.onChannelError(this, ErrorCode.ERROR_SOCKET, "TCP/IP error");
		sock.close();

		return false;
	}

	public boolean onQueueSend(byte[] msg, int len)
	{
		return sendFrame(msg, len);
	}
	
	public void onQueueClear(byte[] msg, int len)
	{
		eventHandler.onChannelQueueClear(this, msg);
	}

	public void onFrameReceive(Frame f, byte[] msg, int len)
	{
		receiveMsg(new HGV200.RxMsg(msg, len));
	}

	public boolean onFrameSend(Frame f, byte[] msg, int len)
	{
		return sock.send(msg, len);
	}

	public void onFrameError(Frame f, String msg)
	{
		this.statsFrameErrors.lng++;
	}

	/**
	 * Drops queue entries up to lastMsgNoPrev, resends the rest, and only then marks the channel
	 * logged on, which lets queueNotFull succeed.
	 */
	public void uponLogon(int lastMsgNoPrev)
	{
		this.queue.flush(lastMsgNoPrev);
		this.queue.resend();

		isLoggedOn = true;
	}

	/**
	 * Each pass counts a reconnect (the first connect included), connects, reads until the socket
	 * closes, reports the disconnect and then waits. A rejected session waits 60 s, a normal drop
	 * 1 s, and a failed connect ReconInterval. close sets sleepEvent to cut any wait short.
	 */
	public void run()
	{
		this.pendingPings = 0;
		this.isLoggedOn = false;
		// The window size is read once per open, so changes made while the thread runs take effect
		// after the next open.
		queue.setMaxSize(dictionary.find("TxWindowSize").num);
		
		try
		{
			while(!terminated)
			{
				this.statsReconnects.lng++;

				if(connect())
				{
					eventHandler.onChannelConnect(this);
					doBeeps();
					receive();
					isLoggedOn = false;
					eventHandler.onChannelDisconnect(this);
					// Outbound numbering restarts for the next session.
					queue.resetMsgNo();
					doBeeps();

					if(wasRejected)
					{
						wasRejected = false;
						sleepEvent.waitFor(60000);
					}
					else if(!terminated)
					{
						sleepEvent.waitFor(1000);
					}
				}
				else
				{
					// Wait the reconnect interval between connect attempts
					if(!terminated)
					{
						sleepEvent.waitFor(dictionary.find("ReconInterval").num);
					}
				}
			}
		}
		catch(Exception e)
		{
			this.log.write(Log.ERR, "Exception in Channel receive thread");
			eventHandler.onChannelDisconnect(this);
		}

		// Make sure the socket is closed
		this.sock.close();
		this.queue.clear();
	}

	private void doBeeps()
	{
		if(this.enableBeeps.bln)
		{
			Toolkit.getDefaultToolkit().beep();
			Toolkit.getDefaultToolkit().beep();
		}
	}

	/**
	 * Clears NodeID and NodeAddress, then tries reconAddress if it is set and otherwise walks
	 * addrList once in order. A failed attempt clears reconAddress. Example: with a redirect to X
	 * and a list [A, B], it tries X, then A, then B; if all fail it returns false and run waits
	 * ReconInterval.
	 */
	boolean connect()
	{
		dictionary.find("NodeID").num = 0;
		dictionary.find("NodeAddress").str = "";

		boolean enableSSL = false;
		int addrIdx = 0;
		int attempts = 0;

		// Any previous socket is closed before sock.open is tried.
		sock.close();

		while(!terminated)
		{
			String addr;

			++attempts;
			if(attempts > 3)
			{
				reconAddress = "";
			}

			if(reconAddress.length() > 0)
			{
				addr = reconAddress;
			}
			else
			{
				if(addrIdx >= addrList.size())
				{
					return false;
				}

				addr = addrList.get(addrIdx++);
			}

			log.write(Log.INFO, "Connecting as Name(%s) to %s ...",
				logonName,
				addr);

			if(sock.open(addr, enableSSL))
			{
				connectTime = Time.now();
				dictionary.find("NodeAddress").str = addr;
				this.LastWasNAKed = false;

				return true;
			}

			// Connect failed
			reconAddress = "";
		}

		return false;
	}

	/**
	 * Closing the socket ends the current session, so the next connect tries reconAddr first.
	 */
	public void redirect(String reconAddr)
	{
		this.reconAddress = reconAddr;
		sock.close();
	}

	/**
	 * The flag makes run wait 60 s before the next connect.
	 */
	public void rejected()
	{
		this.wasRejected = true;
		sock.close();
	}

	/**
	 * Reads until the socket closes. A read result of -2 is a timeout: the handler is told and
	 * reading goes on. 0 means the peer closed; lastError stays 0, so no error is reported. Any
	 * other result at or below zero takes the socket's error. onChannelError fires only when the
	 * channel is not terminated and lastError is positive.
	 */
	private void receive()
	{
		int rc;

		try
		{
			while(sock.isOpen())
			{
				rc = sock.read(rxBuffer);
				if(rc <= 0)
				{
					// Read timed out, peer closed or socket error occurred
					if(rc == -2)
					{
						eventHandler.onChannelTimeout(this);
						continue;
					}
					else if(rc == 0)
					{
						lastError = 0;
						lastErrorText = "Socket closed by peer";
						monitor.wasEvent(Monitor.MON_CLOSED, lastErrorText);
					}
					else
					{
						lastError = sock.lastError();
						lastErrorText = sock.lastErrorText();
						
						monitor.wasEvent(Monitor.MON_ERROR, lastErrorText);
					}
		
					sock.close();
					if (!terminated && lastError > 0)
					{
						eventHandler.onChannelError(this, lastError, lastErrorText);
					}
					return;
				}

				this.frame.receive(rxBuffer, rc);
			}
		}
		catch(Exception e)
		{
			sock.close();
			lastError = ErrorCode.ERROR_UNKNOWN;
			lastErrorText = e.getMessage();
			if(lastErrorText != null)
			{
				eventHandler.onChannelError(this, lastError, "Channel receive error: " + lastErrorText);
			}
			else
			{
				eventHandler.onChannelError(this, lastError, "Channel receive error");
			}
		}
	}

	/**
	 * A bad signature forces a disconnect. Messages with a response bit in msgID settle send-queue
	 * entries; all others are ordered by number. Example with rxMsgNo 5: msgNo 3 is acked again,
	 * msgNo 7 triggers one NAK asking for 5, and msgNo 5 is delivered and makes 6 the next
	 * expected.
	 */
	private void receiveMsg(HGV200.RxMsg hdr)
	{
		HGV200.MsgNakBuf nak;

		if(!hdr.isValidSignature())
		{
			sock.close();

			lastError = ErrorCode.ERROR_UNKNOWN;
			lastErrorText = "Received message with invalid signature - will force a disconnect.";
			eventHandler.onChannelError(this, lastError, lastErrorText);

			return;
		}

		pendingPings = 0;

		if((hdr.msgID & HGV200.MID_RESPONSE_MASK) > 0)
		{
			switch(hdr.msgID)
			{
			case HGV200.MID_NAK:
				this.statsNakCount.lng++;
				nak = new HGV200.MsgNakBuf(hdr.buffer(), hdr.bufferSize());
				
				switch(nak.status)
				{
				case HGV200.NAK_MISSING_MSGNO:
					if(!this.terminated)
					{
						log.write(Log.ERR, "Received NAK Missing MsgNo(%d)",nak.msgNo);
					}
					statsResends.lng++;
					queue.nakAndResend(nak.msgNo);
					break;
					
				default:
					if(!this.terminated)
					{
						log.write(Log.ERR, "Unhandled NAK status(%d)", nak.status);
					}
					
					// For other NAK statuses the NAKed number is treated as acknowledged, except
					// while a logon is pending.
					if(!this.logonPending)
					{
						queue.ack(nak.msgNo);
					}
					break;
				}

				if(this.logonPending)
				{
					sock.close();
				}
				
				break;						
	
			case HGV200.MID_LOGON_RSP:
			 	this.logonPending = false;
			 	// Numbering restarts from the logon response; a response numbered 10 makes 11 the
			 	// next expected.
			 	this.rxMsgNo = hdr.msgNo + 1;
			 	eventHandler.onChannelReceive(this, hdr.buffer(), hdr.bufferSize());
			 	break;
				
			default:
				queue.ack(hdr.msgNo);
				break;
			}
		}
		else if(hdr.msgNo < this.rxMsgNo)
		{
			sendAck(hdr);
			this.LastWasNAKed = false;
		}
		else if(hdr.msgNo > this.rxMsgNo)
		{
			// Only send 1 NAK for each gap in msgNos
			if (!LastWasNAKed)
			{
				LastWasNAKed = true;
				sendNak(this.rxMsgNo, HGV200.NAK_MISSING_MSGNO);
			}
		}
		else
		{
			// In-order message: advance the expected number before handing it to the handler, and
			// clear the gap flag so a later gap can be NAKed.
			++this.rxMsgNo;
			this.LastWasNAKed = false;
			eventHandler.onChannelReceive(this, hdr.buffer(), hdr.bufferSize());
		}
	}
}
