package com.midevel.higate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A stand-in for the gateway server, which can't be had here: the gateway's side of the protocol,
 * as HGV200's classes pack and unpack it, through the project's own Frame. It listens on the
 * loopback address, serves one client at a time, acknowledges and prints each message it takes,
 * answers sends and requests with results, and pushes the gateway's own messages typed on its
 * standard input.
 *
 * Start: GatewayStub PORT USER PASSWORD
 */
public class GatewayStub implements Frame.EventHandler, Runnable
{
	private static final long CREDIT = 1000;
	private static final int NODE_ID = 1;
	private static final int NETWORK_ID = 1;

	private final ServerSocket server;
	private final String user;
	private final String password;
	private final Frame frame = new Frame(this, 4096);
	private Thread thread = null;
	private Socket client = null;
	private boolean loggedOn = false;
	private String redirectAddr = "";
	private int logons = 0;
	private int lastMsgNo = 0;		// the last message taken from the client on this connection
	private int lastMsgNoPrev = 0;	// the same, on the connection before
	private long seqNo = 0;
	private long sends = 0;
	private int sessions = 0;
	int txMsgNo = 0;				// the number of the last message pushed to the client
	volatile boolean holdAcks = false;		// when set, client messages are taken but not acknowledged
	public final List<String> printed = Collections.synchronizedList(new ArrayList<String>());

	public GatewayStub(int port, String user, String password) throws IOException
	{
		this.server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		this.user = user;
		this.password = password;
	}

	public int port()
	{
		return server.getLocalPort();
	}

	public void start()
	{
		thread = new Thread(this, "GatewayStub");
		thread.start();
	}

	public void close() throws Exception
	{
		server.close();
		disconnect();
		if (thread != null) thread.join(5000);
	}

	private void print(String line)
	{
		System.out.println(line);
		printed.add(line);
	}

	public void run()
	{
		print("Listening on " + server.getLocalSocketAddress());
		while (!server.isClosed())
		{
			try
			{
				Socket socket = server.accept();
				synchronized (this)
				{
					client = socket;
					frame.reset();
					lastMsgNoPrev = lastMsgNo;
					lastMsgNo = 0;
				}
				print("Client connected from " + socket.getRemoteSocketAddress());
				InputStream in = socket.getInputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0; )
					frame.receive(buf, n);
			}
			catch (IOException e)
			{
			}
			if (disconnect()) print("Client disconnected");
		}
	}

	private synchronized boolean disconnect()
	{
		loggedOn = false;
		if (client == null) return false;
		try { client.close(); } catch (IOException e) {}
		client = null;
		return true;
	}

	synchronized boolean send(HGV200.TxMsg msg)
	{
		return client != null && frame.send(msg.buffer(), msg.size());
	}

	/** Numbers a gateway message on from the last one and sends it to the logged-on client. */
	synchronized boolean push(HGV200.TxMsg msg, String line)
	{
		if (!loggedOn)
		{
			print("No client logged on: " + line + " not sent");
			return false;
		}
		msg.setMsgNo(++txMsgNo);
		msg.setMsgSize();
		print("Pushed MsgNo(" + txMsgNo + ") " + line);
		return send(msg);
	}

	public boolean onFrameSend(Frame f, byte[] buf, int size)
	{
		try
		{
			client.getOutputStream().write(buf, 0, size);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public void onFrameError(Frame f, String msg)
	{
		print("Frame error: " + msg);
	}

	public void onFrameReceive(Frame f, byte[] buf, int size)
	{
		HGV200.RxMsg hdr = new HGV200.RxMsg(buf, size);
		if (!hdr.isValidSignature())
			print("Message with an invalid signature");
		else if (hdr.msgID == HGV200.MID_NAK)
		{
			HGV200.MsgNakBuf nak = new HGV200.MsgNakBuf(buf, size);
			print("NAK MsgNo(" + nak.msgNo + ") status " + nak.status);
		}
		else if (hdr.msgID == HGV200.MID_PARAM_GET_RSP)
		{
			HGV200.MsgParamGetRspBuf rsp = new HGV200.MsgParamGetRspBuf(buf, size);
			print("PARAM " + rsp.paramName + " = " + (rsp.paramType == HGV200.PT_STRING ? rsp.str : "" + rsp.num));
		}
		else if ((hdr.msgID & HGV200.MID_RESPONSE_MASK) != 0)
			print("ACK MsgID(" + (hdr.msgID & ~HGV200.MID_RESPONSE_MASK) + ") MsgNo(" + hdr.msgNo + ")");
		else if (hdr.msgID == HGV200.MID_LOGON)
			logon(new HGV200.RxMsg(buf, size));
		else
		{
			lastMsgNo = hdr.msgNo;
			if (!holdAcks) send(new HGV200.MsgRsp(hdr.msgID, hdr.msgNo));
			take(hdr.msgID, buf, size);
		}
	}

	private void logon(HGV200.RxMsg msg)
	{
		String name = msg.unpackString();
		byte[] digest = new byte[16];
		msg.unpack(digest);
		int gmTime = msg.unpackInt();
		short timeDeltaMax = (short) msg.unpackShort();
		long startRxSeqNo = msg.unpackLong();
		int eventMask = msg.unpackInt();
		String line = "LOGON Name(" + name + ") StartRxSeqNo(" + startRxSeqNo + ") EventMask(" + eventMask
			+ ") API(" + msg.unpackString() + ") App(" + msg.unpackString() + ")";

		HGV200.TxMsg rsp = new HGV200.TxMsg(512, HGV200.MID_LOGON_RSP);
		if (redirectAddr.length() > 0)
		{
			rsp.pack(redirectAddr, 128);
			print(line + " redirected to " + redirectAddr);
			redirectAddr = "";
		}
		else
		{
			rsp.pack("", 0);
			int error = ErrorCode.ERROR_NONE;
			String text = "";
			if (!name.equals(user))
			{
				error = ErrorCode.ERROR_BAD_LOGIN_NAME;
				text = "Unknown logon name";
			}
			else if (!Arrays.equals(digest, new Digest(user, password, gmTime, timeDeltaMax).buffer()))
			{
				error = ErrorCode.ERROR_BAD_PASSWORD;
				text = "Wrong password";
			}
			rsp.pack((byte) error);
			rsp.pack(text, 128);
			if (error == ErrorCode.ERROR_NONE)
			{
				rsp.pack(CREDIT - sends);
				rsp.pack(CREDIT - sends);
				rsp.pack(CREDIT);
				rsp.pack(CREDIT / 10);
				rsp.pack(now());
				rsp.pack(++logons);
				rsp.pack(NODE_ID);
				rsp.pack(lastMsgNoPrev);
				rsp.pack((byte) Mode.MODE_LIVE);
				rsp.pack("", 0);
				rsp.pack("", 0);
				loggedOn = true;
				print(line + " accepted as ClientID(" + logons + ")");
			}
			else print(line + " refused: " + text);
		}
		txMsgNo = 0;
		rsp.setMsgSize();
		send(rsp);
	}

	private void take(int msgID, byte[] buf, int size)
	{
		switch (msgID)
		{
		case HGV200.MID_SEND:
			HGV200.MsgSendBuf send = new HGV200.MsgSendBuf(buf, size);
			String text = new String(send.data), billingCode = "", obsService = "";
			long obsValue = 0;
			int obsSize = send.unpackShort();
			if (obsSize > 0)
			{
				send.skip(8);
				obsValue = send.unpackLong();
				obsService = send.unpackString();
				send.skip(obsSize - 16 - obsService.length() - 1);
			}
			while (!send.eom())
			{
				int type = send.unpackShort();
				byte[] value = new byte[send.unpackShort()];
				send.unpack(value);
				if (type == HGV200.TLV_BILLING_CODE) billingCode = new String(value);
			}
			sends++;
			print("SEND MsgNo(" + send.msgNo + ") RefNo(" + send.refNo + ") To(" + send.address + ") Service("
				+ send.service + ") Text(" + text + ") BillingCode(" + billingCode + ") OBS.Service(" + obsService + ")");
			result(++seqNo, send.refNo, send.toc, send.address, send.service, obsValue);
			break;
		case HGV200.MID_REQUEST:
			HGV200.MsgRequestBuf request = new HGV200.MsgRequestBuf(buf, size);
			print("REQUEST MsgNo(" + request.msgNo + ") RefNo(" + request.refNo + ") Addr(" + request.addr + ") Tag("
				+ request.param + ") SeqNo(" + request.seqNo + ") Service(" + request.service + ")");
			result(request.seqNo, request.refNo, request.toc, request.addr, request.service, 0);
			break;
		case HGV200.MID_CONFIRM:
			HGV200.MsgConfirmBuf confirm = new HGV200.MsgConfirmBuf(buf, size);
			print("CONFIRM MsgNo(" + confirm.msgNo + ") SeqNo(" + confirm.seqNo + ") Flags(" + confirm.flags + ") Yes("
				+ confirm.yn + ")");
			break;
		case HGV200.MID_DIALOGUE_REPLY:
			HGV200.RxMsg reply = new HGV200.RxMsg(buf, size);
			String line = "DIALOGUE_REPLY MsgNo(" + reply.msgNo + ") DialogueID(" + reply.unpackByte() + ") Index("
				+ reply.unpackInt() + ") Key(" + reply.unpackInt() + ")";
			byte[] data = new byte[reply.unpackShort()];
			reply.unpack(data);
			print(line + " Text(" + new String(data) + ")");
			break;
		case HGV200.MID_QUERY_RESULT:
			HGV200.RxMsg query = new HGV200.RxMsg(buf, size);
			print("QUERY_RESULT MsgNo(" + query.msgNo + ") Category(" + query.unpackByte() + ") UseSeqNo("
				+ (char) query.unpackByte() + ") SeqCode(" + query.unpackLong() + ")");
			break;
		case HGV200.MID_PARAM_SET:
			HGV200.RxMsg set = new HGV200.RxMsg(buf, size);
			byte type = set.unpackByte();
			print("PARAM_SET MsgNo(" + set.msgNo + ") " + set.unpackString() + " = "
				+ (type == HGV200.PT_STRING ? set.unpackString() : "" + set.unpackInt()));
			break;
		case HGV200.MID_PING:
			print("PING MsgNo(" + lastMsgNo + ")");
			break;
		case HGV200.MID_LOGOFF:
			print("LOGOFF MsgNo(" + lastMsgNo + ")");
			disconnect();
			break;
		default:
			print("MsgID(" + msgID + ") MsgNo(" + lastMsgNo + ") not known");
		}
	}

	private static int now()
	{
		return (int) (System.currentTimeMillis() / 1000L);
	}

	private void result(long seq, long refNo, int toc, String address, String service, long obsValue)
	{
		HGV200.TxMsg msg = new HGV200.TxMsg(1024, HGV200.MID_RESULT);
		msg.pack(seq);
		msg.pack(refNo);
		msg.pack(0);
		msg.pack(CREDIT - sends);
		msg.pack(CREDIT - sends);
		msg.pack(NETWORK_ID);
		msg.pack(address, 128);
		msg.pack(service, 16);
		msg.pack(0);
		msg.pack("Delivered", 128);
		msg.pack(0);
		msg.pack((byte) toc);
		msg.pack(obsValue);
		for (int i = 0; i < 5; i++)		// xml, clientName, url, xmlVer, mobileCode
			msg.pack("", 0);
		msg.pack(0);
		push(msg, "RESULT RefNo(" + refNo + ") SeqNo(" + seq + ") Address(" + address + ")");
	}

	public boolean receive(String from, String to, String text)
	{
		HGV200.TxMsg msg = new HGV200.TxMsg(4096, HGV200.MID_RECEIVE);
		msg.pack(++seqNo);
		msg.pack(0);
		msg.pack(CREDIT - sends);
		msg.pack(CREDIT - sends);
		msg.pack((byte) 0);
		msg.pack(NETWORK_ID);
		msg.pack((byte) 0);
		msg.pack(to, 16);		// service: the address it was sent to
		msg.pack(0L);
		msg.pack(now());
		msg.pack(from, 128);
		msg.pack(to, 128);
		msg.pack("", 8);
		byte[] data = text.getBytes();
		msg.pack(data.length, data);
		msg.pack((byte) 0);
		for (int i = 0; i < 4; i++)		// clientName, url, xmlVer, mobileCode
			msg.pack("", 0);
		msg.pack((byte) 0);
		msg.pack((byte) 0);
		return push(msg, "RECEIVE SeqNo(" + seqNo + ") From(" + from + ") To(" + to + ") Text(" + text + ")");
	}

	public boolean dialogue(String from, String to, String script)
	{
		HGV200.TxMsg msg = new HGV200.TxMsg(4096, HGV200.MID_DIALOGUE);
		msg.pack(CREDIT - sends);
		msg.pack(CREDIT - sends);
		msg.pack(++sessions);
		msg.pack(NETWORK_ID);
		msg.pack(1);
		msg.pack((byte) 0);
		msg.pack((byte) sessions);
		msg.pack("", 0);
		msg.pack(script, 1024);
		msg.pack(from, 128);
		msg.pack(to, 128);
		msg.pack("", 0);
		msg.pack("", 0);
		msg.pack(to, 16);
		for (int i = 0; i < 4; i++)		// clientName, url, xmlVer, mobileCode
			msg.pack("", 0);
		msg.pack(0);
		return push(msg, "DIALOGUE DialogueID(" + sessions + ") From(" + from + ") To(" + to + ") Script(" + script + ")");
	}

	public boolean control(String xml)
	{
		HGV200.TxMsg msg = new HGV200.TxMsg(4096, HGV200.MID_CONTROL);
		msg.pack(xml, 4000);
		return push(msg, "CONTROL " + xml);
	}

	public boolean error(int code, String text)
	{
		HGV200.TxMsg msg = new HGV200.TxMsg(512, HGV200.MID_ERROR);
		msg.pack(code);
		msg.pack(text, 255);
		return push(msg, "ERROR " + code + " " + text);
	}

	public boolean paramGet(String name)
	{
		return push(new HGV200.MsgParamGet(name), "PARAM_GET " + name);
	}

	public synchronized void redirect(String address)
	{
		redirectAddr = address;
		print("The next logon is redirected to " + address);
	}

	private void command(String line)
	{
		String[] w = line.trim().split(" +", 2);
		String rest = w.length > 1 ? w[1] : "";
		String[] a = rest.split(" +", 3);
		try
		{
			if (w[0].equals("receive")) receive(a[0], a[1], a[2]);
			else if (w[0].equals("dialogue")) dialogue(a[0], a[1], a[2]);
			else if (w[0].equals("control")) control(rest);
			else if (w[0].equals("error")) error(Integer.parseInt(a[0]), rest.substring(a[0].length()).trim());
			else if (w[0].equals("paramget")) paramGet(a[0]);
			else if (w[0].equals("redirect")) redirect(a[0]);
			else throw new IllegalArgumentException();
		}
		catch (RuntimeException e)
		{
			System.out.println("Commands: receive FROM TO TEXT | dialogue FROM TO SCRIPT | control XML | error CODE TEXT"
				+ " | paramget NAME | redirect HOST:PORT");
		}
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length != 3)
		{
			System.err.println("usage: GatewayStub PORT USER PASSWORD");
			System.exit(2);
		}
		GatewayStub stub = new GatewayStub(Integer.parseInt(args[0]), args[1], args[2]);
		stub.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; )
			if (line.trim().length() > 0) stub.command(line);
	}
}
