package com.midevel.higate;

import com.midevel.util.Ini;
import com.midevel.util.Semaphore;
import com.midevel.util.Time;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Joins the parts for a caller: reads the settings into the dictionary, opens the log, trace,
 * monitor and channel, logs on to the gateway and keeps the link alive.
 */
public class Controller implements Channel.EventHandler, Monitor.EventHandler
{
	private static final String SECTION = "Controller";

	public interface EventHandler extends Log.EventHandler
	{
		void onLogon(boolean isLoggedOn);
		void onError(int code, String text);
		void onReceive(HGV200.MsgReceiveBuf msg);
		void onResult(HGV200.MsgResultBuf msg);
		void onDialogue(HGV200.MsgDialogueBuf msg);
		void onControl(String xml);
	}

	private EventHandler eventHandler = null;
	private Dictionary dictionary = null;
	private Log log = null;
	private Trace trace = null;
	private Monitor monitor = null;
	private Channel channel = null;
	/**
	 * Read from the file by open and used only to build the logon message in onChannelConnect; it
	 * is never put in the dictionary.
	 */
	private String password = "";
	/**
	 * Volatile because the callbacks write it while the caller's send, request, isLoggedOn and
	 * close read it.
	 */
	private volatile boolean isLoggedOn = false;
	/**
	 * Starts with no permits. onLogonRsp signals it on success, open waits on it, and close and
	 * onChannelDisconnect reset it.
	 */
	private Semaphore logonSemaphore = new Semaphore(0);

	public Controller(EventHandler eventHandler)
	{
		this.eventHandler = eventHandler;
		dictionary = new Dictionary();
		monitor = new Monitor(this);
		// This first Log has no trace, so log() and close() work before any open; open replaces
		// it.
		log = new Log(eventHandler, dictionary, null);
	}

	public Dictionary dictionary()
	{
		return dictionary;
	}

	public Log log()
	{
		return log;
	}

	public boolean isLoggedOn()
	{
		return isLoggedOn;
	}

	private HigateException error(int code, String method, String text, Exception cause)
	{
		// The exception message reads "<class name>.<method>: <text>", and code is one of the
		// ErrorCode values.
		return new HigateException(code, getClass().getName(), method, text, cause);
	}

	/**
	 * Reads the [Controller] section of the file, opens the link and waits up to LogonTimeout ms for
	 * the logon; the channel goes on trying in the background when it returns false.
	 */
	public boolean open(String configFilename) throws HigateException
	{
		// Closing first lets open be called again: the old channel is logged off and dropped, and
		// the trace and log are closed before new ones are built.
		close();

		Ini ini;
		try
		{
			ini = new Ini(configFilename);
		}
		catch (IOException e)
		{
			throw error(ErrorCode.ERROR_CONFIG, "open", "Cannot read " + configFilename, e);
		}
		if (!ini.sectionExists(SECTION))
			throw error(ErrorCode.ERROR_CONFIG, "open", "No [" + SECTION + "] section in " + configFilename, null);

		// Only names already in dictionary.mapSet are looked up, so unknown keys in the section
		// are ignored. A name missing from the file keeps its current value.
		for (Object name : dictionary.mapSet)
		{
			Dictionary.Var var = dictionary.find((String) name);
			String value = ini.readString(SECTION, var.name, null);
			if (value == null)
				continue;
			try
			{
				switch (var.type)
				{
				case Dictionary.STR: if (!var.setDefault(value)) var.str = value; break;
				case Dictionary.INT: var.num = Integer.parseInt(value); var.setDefault(var.num); break;
				case Dictionary.LNG: var.lng = Long.parseLong(value); var.setDefault((int) var.lng); break;
				// The boolean is read again through readBoolean, so the Ini's own rules for true
				// and false apply rather than a parse of value.
				case Dictionary.BLN: var.bln = ini.readBoolean(SECTION, var.name, false); var.setDefault(var.bln); break;
				}
			}
			catch (NumberFormatException e)
			{
				// A bad INT or LNG, such as PingInterval=soon, makes open fail before anything is
				// opened.
				throw error(ErrorCode.ERROR_CONFIG_PARAM, "open", "Not a number: " + var.name + "=" + value, e);
			}
		}
		password = ini.readString(SECTION, "Password", "");
		dictionary.find("ConfigFilename").str = configFilename;
		// Marks every entry to reset on use. transmit then resets them after each send or request;
		// the test expects values set at run time, such as BillingCode, to be cleared while file
		// values such as Service=News stay.
		if (dictionary.find("AutoResetAll").bln)
			for (Object name : dictionary.mapSet)
				dictionary.find((String) name).setResetOnUse(true);

		String logonName = dictionary.find("LogonName").str;
		String gateway = dictionary.find("Gateway").str;
		String traceAddr = dictionary.find("Trace").str;
		String template = dictionary.find("Log").str;
		String monitorAddr = dictionary.find("Monitor").str;
		// Only LogonName and Gateway are required; an empty Trace, Log or Monitor simply leaves
		// that part off.
		if (logonName.length() == 0)
			throw error(ErrorCode.ERROR_BAD_LOGIN_NAME, "open", "No LogonName", null);
		if (gateway.length() == 0)
			throw error(ErrorCode.ERROR_BAD_GATEWAY, "open", "No Gateway", null);

		// The trace must exist before the new Log is built, because the Log takes it as an
		// argument. A false reopen or a non-numeric port both end as ERROR_INVALID_TRACE.
		if (traceAddr.length() > 0)
		{
			trace = new Trace(dictionary);
			try
			{
				if (!trace.reopen(traceAddr))
					throw error(ErrorCode.ERROR_INVALID_TRACE, "open", "Invalid Trace " + traceAddr, null);
			}
			catch (NumberFormatException e)
			{
				throw error(ErrorCode.ERROR_INVALID_TRACE, "open", "Trace port is not a number: " + traceAddr, e);
			}
		}
		log = new Log(eventHandler, dictionary, trace);
		if (template.length() > 0 && !log.open(template, logonName))
			throw error(ErrorCode.ERROR_INVALID_LOGFILE, "open", "Invalid Log " + template, null);
		try
		{
			// The monitor connects only when EnableMonitor is set and an address is given.
			if (dictionary.find("EnableMonitor").bln && monitorAddr.length() > 0)
				monitor.reopen(monitorAddr);
		}
		catch (NumberFormatException e)
		{
			throw error(ErrorCode.ERROR_CONFIG_PARAM, "open", "Monitor port is not a number: " + monitorAddr, e);
		}

		ArrayList<String> addrList = new ArrayList<String>();
		// Gateway is a comma-separated list, trimmed, with blanks dropped: "a:1, ,b:2" gives
		// ["a:1", "b:2"].
		for (String addr : gateway.split(","))
			if (addr.trim().length() > 0)
				addrList.add(addr.trim());
		channel = new Channel(this, log, monitor, dictionary);
		channel.open(logonName, addrList, 0);

		// Waits up to LogonTimeout for onLogonRsp to signal. On a refusal or silence the result is
		// false, as with LogonTimeout=1000 in the wrong-password test.
		logonSemaphore.waitFor(dictionary.find("LogonTimeout").num);
		return isLoggedOn;
	}

	private void transmit(HGV200.TxMsg msg, String method) throws HigateException
	{
		// isLoggedOn is tested first, so before any open, while channel is still null, the call
		// throws without touching channel.
		if (!isLoggedOn || !channel.send(msg))
			throw error(ErrorCode.ERROR_NO_CONNECTION, method, "Not connected", null);
	}

	/** The OBS block of a send or request, from the OBS entries, the caller's own OBS.Ext.* entries among them. */
	private HGV200.OBS obs()
	{
		HGV200.OBS obs = new HGV200.OBS();
		// With OBS.Service empty the block stays empty, so OBS.Value and every other OBS entry are
		// left out even when set.
		if (dictionary.find("OBS.Service").str.length() == 0)
			return obs;
		obs.construct(dictionary.find("OBS.RxSeqNo").lng, dictionary.find("OBS.Value").lng,
			dictionary.find("OBS.Service").str, dictionary.find("OBS.Type").str, dictionary.find("OBS.AltAddress").str,
			dictionary.find("OBS.Description").str, dictionary.find("OBS.ItemID").str, dictionary.find("OBS.MerchantID").str);
		// Card entries go only when non-empty. Every entry in obsMapSet goes as text by its type,
		// with a BLN as "1" or "0".
		for (Object name : dictionary.mapSet)
			if (((String) name).startsWith("OBS.Card.") && dictionary.find((String) name).str.length() > 0)
				obs.append((String) name, dictionary.find((String) name).str);
		for (Object name : dictionary.obsMapSet)
		{
			Dictionary.Var var = dictionary.find((String) name);
			switch (var.type)
			{
			case Dictionary.INT: obs.append(var.name, Integer.toString(var.num)); break;
			case Dictionary.LNG: obs.append(var.name, Long.toString(var.lng)); break;
			case Dictionary.BLN: obs.append(var.name, var.bln ? "1" : "0"); break;
			default: obs.append(var.name, var.str);
			}
		}
		return obs;
	}

	private HGV200.Subscr subscr()
	{
		// Collects only the Subscr.* entries whose string is non-empty, under their full names.
		HGV200.Subscr subscr = new HGV200.Subscr();
		for (Object name : dictionary.mapSet)
			if (((String) name).startsWith("Subscr.") && dictionary.find((String) name).str.length() > 0)
				subscr.append((String) name, dictionary.find((String) name).str);
		return subscr;
	}

	/** Numbers the message on from Last.RefNo, sends it, and resets the entries set to reset on use. */
	private long transmit(HGV200.TxMsg msg, long refNo, String method, String stats) throws HigateException
	{
		// transmit runs first, so a refused message leaves Last.RefNo and the counter unchanged.
		// For example, with Last.RefNo at 5 the message carries 6, and after a throw the next send
		// uses 6 again.
		transmit(msg, method);
		dictionary.find("Last.RefNo").lng = refNo;
		dictionary.find(stats).lng++;
		for (Object name : dictionary.mapSet)
			dictionary.find((String) name).reset();
		return refNo;
	}

	public long send(int toc, String address, String tag, int flags, byte[] message) throws HigateException
	{
		// The RefNo is derived before the message is built because the message carries it. The
		// transmit call below stores it only once the send is accepted.
		long refNo = dictionary.find("Last.RefNo").lng + 1;
		return transmit(new HGV200.MsgSend(toc, dictionary.find("Service").str, dictionary.find("SubService").str,
			address, tag, refNo, flags, dictionary.find("Validity").num, dictionary.find("TimeMask").num,
			dictionary.find("AdultRating").num, dictionary.find("SpoofAddr").str, message, message.length,
			dictionary.find("DataCoding").num, obs(), dictionary.find("BillingCode").str, subscr()),
			refNo, "send", "Stats.Sends");
	}

	public long request(int toc, String address, String tag, int flags, long seqNo) throws HigateException
	{
		long refNo = dictionary.find("Last.RefNo").lng + 1;
		return transmit(new HGV200.MsgRequest(toc, dictionary.find("Service").str, dictionary.find("SubService").str,
			refNo, address, tag, flags, seqNo, dictionary.find("Validity").num, dictionary.find("TimeMask").num,
			dictionary.find("AdultRating").num, obs(), dictionary.find("BillingCode").str, subscr()),
			refNo, "request", "Stats.Requests");
	}

	public void confirm(long seqNo, int flags, boolean yes) throws HigateException
	{
		// Confirm, dialogueReply, queryResult and paramSet use only the plain transmit: no RefNo,
		// no counter and no reset of entries.
		transmit(new HGV200.MsgConfirm(seqNo, flags, yes), "confirm");
	}

	public void dialogueReply(int dialogueID, int index, int key, String text) throws HigateException
	{
		transmit(new HGV200.MsgDialogueReply(dialogueID, index, key, text), "dialogueReply");
	}

	public void queryResult(int category, boolean useSeqNo, long seqCode) throws HigateException
	{
		transmit(new HGV200.MsgQueryResult(category, useSeqNo, seqCode), "queryResult");
	}

	public void paramSet(String name, String value) throws HigateException
	{
		transmit(new HGV200.MsgParamSet(name, value), "paramSet");
	}

	public void paramSet(String name, int value) throws HigateException
	{
		transmit(new HGV200.MsgParamSet(name, value), "paramSet");
	}

	public void close()
	{
		// The logoff is sent only while logged on. Each reference is nulled after closing, so a
		// second close skips the channel and trace and open can rebuild them.
		if (channel != null)
		{
			if (isLoggedOn)
			{
				channel.send(new HGV200.MsgLogoff());
				channel.clearQueue(500);
			}
			channel.close();
			channel = null;
		}
		isLoggedOn = false;
		logonSemaphore.reset();
		monitor.close();
		if (trace != null)
		{
			trace.close();
			trace = null;
		}
		log.close();
	}

	public void onChannelConnecting(Channel c)
	{
		log.write(Log.INFO, "Connecting");
	}

	public void onChannelConnect(Channel c)
	{
		// Sent on every connect, including reconnects and redirects; the gateway's answer arrives
		// as MID_LOGON_RSP and is handled in onLogonRsp.
		c.send(new HGV200.MsgLogon(dictionary.find("LogonName").str, password,
			(short) dictionary.find("TimeDeltaMax").num, dictionary.find("StartRxSeqNo").lng,
			dictionary.find("EventMask").num, dictionary.find("APIName").str, dictionary.find("AppName").str));
	}

	public void onChannelDisconnect(Channel c)
	{
		logonSemaphore.reset();
		// onLogon(false) fires only on the change from logged on, so repeated disconnects during
		// reconnect attempts raise no further events.
		if (isLoggedOn)
		{
			isLoggedOn = false;
			eventHandler.onLogon(false);
		}
	}

	public void onChannelError(Channel c, int code, String text)
	{
		log.write(Log.ERR, "Channel error %d: %s", code, text);
		eventHandler.onError(code, text);
	}

	public void onChannelTimeout(Channel c)
	{
		// A ping still outstanding at the next timeout means the gateway went quiet. With a silent
		// server, the first timeout sends a ping and the next one counts Stats.ExpiredPings and
		// reconnects.
		if (c.pendingPings() > 0)
		{
			dictionary.find("Stats.ExpiredPings").lng++;
			log.write(Log.WARN, "Ping expired: reconnecting");
			c.reconnect();
		}
		else
			c.send(new HGV200.MsgPing());
	}

	public void onChannelQueueClear(Channel c, byte[] msg)
	{
		// Only the header is decoded, to log the ID and number of the message that was never
		// acknowledged.
		HGV200.RxMsg hdr = new HGV200.RxMsg(msg, msg.length);
		log.write(Log.WARN, "MsgID(%d) MsgNo(%d) was never acknowledged", hdr.msgID, hdr.msgNo);
	}

	public void onChannelReceive(Channel c, byte[] msg, int len)
	{
		HGV200.RxMsg hdr = new HGV200.RxMsg(msg, len);
		// The logon response and ParamGet are not acked here: ParamGet is answered in place of an
		// ack. Every other message is acked before dispatch, and an unknown msgID is acked and
		// then ignored.
		if (hdr.msgID == HGV200.MID_LOGON_RSP)
			onLogonRsp(c, new HGV200.MsgLogonRspBuf(msg, len));
		else if (hdr.msgID == HGV200.MID_PARAM_GET)
			onParamGet(c, new HGV200.MsgParamGetBuf(msg, len));
		else
		{
			c.sendAck(hdr);
			switch (hdr.msgID)
			{
			case HGV200.MID_RECEIVE: onReceive(new HGV200.MsgReceiveBuf(msg, len)); break;
			case HGV200.MID_RESULT: onResult(new HGV200.MsgResultBuf(msg, len)); break;
			case HGV200.MID_DIALOGUE: onDialogue(new HGV200.MsgDialogueBuf(msg, len)); break;
			case HGV200.MID_CONTROL: eventHandler.onControl(new HGV200.MsgControlBuf(msg, len).xml); break;
			case HGV200.MID_ERROR:
				HGV200.MsgErrorBuf error = new HGV200.MsgErrorBuf(msg, len);
				eventHandler.onError(error.errorCode, error.errorText);
				break;
			}
		}
	}

	private void onReceive(HGV200.MsgReceiveBuf msg)
	{
		// The entries are filled before the handler runs, so the handler can read Receive.* and
		// Credit.* for this message.
		dictionary.find("Stats.Receives").lng++;
		dictionary.find("Last.RxSeqNo").lng = msg.seqNo;
		dictionary.find("Credit.Balance").lng = msg.balance;
		dictionary.find("Credit.AccBalance").lng = msg.accBalance;
		dictionary.find("Receive.NetworkID").num = msg.networkID;
		dictionary.find("Receive.MobileCode").str = msg.mobileCode;
		dictionary.find("Receive.SentTime").num = msg.sentTime;
		dictionary.find("Receive.Service").str = msg.service;
		dictionary.find("Receive.Tag").str = msg.toTag;
		dictionary.find("Receive.AdultRating").num = msg.adultRating;
		dictionary.find("Receive.EsmClass").num = msg.esmClass;
		dictionary.find("Receive.DataCoding").num = msg.dataCoding;
		eventHandler.onReceive(msg);
	}

	private void onResult(HGV200.MsgResultBuf msg)
	{
		dictionary.find("Credit.Balance").lng = msg.balance;
		dictionary.find("Credit.AccBalance").lng = msg.accBalance;
		dictionary.find("Result.Code").num = msg.resultCode;
		dictionary.find("Result.Text").str = msg.resultText;
		dictionary.find("Result.XML").str = msg.xml;
		dictionary.find("Result.Address").str = msg.address;
		dictionary.find("Result.Service").str = msg.service;
		dictionary.find("Result.NetworkID").num = msg.networkID;
		dictionary.find("Result.MobileCode").str = msg.mobileCode;
		dictionary.find("Result.OBS.Value").lng = msg.obsValue;
		eventHandler.onResult(msg);
	}

	private void onDialogue(HGV200.MsgDialogueBuf msg)
	{
		dictionary.find("Credit.Balance").lng = msg.balance;
		dictionary.find("Credit.AccBalance").lng = msg.accBalance;
		dictionary.find("Dialogue.Service").str = msg.service;
		dictionary.find("Dialogue.NetworkID").num = msg.networkID;
		dictionary.find("Dialogue.PRValue").num = msg.prValue;
		dictionary.find("Dialogue.MobileCode").str = msg.mobileCode;
		dictionary.find("Dialogue.NetworkSID").str = msg.networkSID;
		dictionary.find("Dialogue.Script").str = msg.script;
		dictionary.find("Dialogue.ScriptLineNo").num = msg.scriptLineNo;
		eventHandler.onDialogue(msg);
	}

	/** The gateway reads one of our entries: the answer takes the place of the ack. */
	private void onParamGet(Channel c, HGV200.MsgParamGetBuf msg)
	{
		// An unknown name, such as "No.Such" in the test, leaves rsp null and is answered with
		// NAK_INVALID_PARAM. An LNG entry is sent as an int.
		Dictionary.Var var = dictionary.find(msg.paramName);
		HGV200.MsgParamGetRsp rsp = null;
		if (var != null)
			switch (var.type)
			{
			case Dictionary.STR: rsp = new HGV200.MsgParamGetRsp(var.name, var.str); break;
			case Dictionary.INT: rsp = new HGV200.MsgParamGetRsp(var.name, var.num); break;
			case Dictionary.LNG: rsp = new HGV200.MsgParamGetRsp(var.name, (int) var.lng); break;
			case Dictionary.BLN: rsp = new HGV200.MsgParamGetRsp(var.name, var.bln ? 1 : 0); break;
			}
		if (rsp == null)
		{
			c.sendNak(msg.msgNo, HGV200.NAK_INVALID_PARAM);
			return;
		}
		// The answer carries the request's MsgNo and the BindID entry, which tie it to the
		// request.
		rsp.setMsgNo(msg.msgNo);
		rsp.setBindID(dictionary.find("BindID").num);
		c.sendFrame(rsp.buffer(), rsp.size());
	}

	private void onLogonRsp(Channel c, HGV200.MsgLogonRspBuf rsp)
	{
		// A non-empty reconAddr wins over the error code. The channel redirects and sends the
		// logon again to the new address from onChannelConnect.
		if (rsp.reconAddr.length() > 0)
		{
			log.write(Log.INFO, "Redirected to %s", rsp.reconAddr);
			c.redirect(rsp.reconAddr);
		}
		else if (rsp.errorCode != 0)
		{
			log.write(Log.ERR, "Logon refused: %s", rsp.errorText);
			eventHandler.onError(ErrorCode.ERROR_LOGIN_FAILED, rsp.errorText);
			c.rejected();
		}
		else
		{
			dictionary.find("Credit.Balance").lng = rsp.balance;
			dictionary.find("Credit.AccBalance").lng = rsp.accBalance;
			dictionary.find("Credit.AccLimit").lng = rsp.accLimit;
			dictionary.find("Credit.AccAlarmLevel").lng = rsp.accAlarmLevel;
			dictionary.find("LogonID").num = rsp.clientID;
			dictionary.find("NodeID").num = rsp.nodeID;
			dictionary.find("Mode").str = Mode.str(rsp.mode);
			// The gateway's sysTime minus Time.now()/1000: with sysTime 1000005 and Time.now()
			// 1000000000, TimeDelta is 5.
			dictionary.find("TimeDelta").num = rsp.sysTime - (int) (Time.now() / 1000L);
			// The channel gets the gateway's lastMsgNo before isLoggedOn is set. isLoggedOn is set
			// before the handler and the semaphore, so open and the handler both see the session
			// as logged on.
			c.uponLogon(rsp.lastMsgNo);
			isLoggedOn = true;
			log.write(Log.INFO, "Logged on to NodeID(%d) as LogonID(%d)", rsp.nodeID, rsp.clientID);
			eventHandler.onLogon(true);
			logonSemaphore.signal();
		}
	}

	public void onMonitorState(Monitor m, boolean isConnected)
	{
		dictionary.find("MonitorIsConnected").bln = isConnected;
	}
}
