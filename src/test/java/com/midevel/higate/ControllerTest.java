/*
 * Runs a real Controller against a GatewayStub on loopback and checks both sides. Handler events
 * are stored as strings in a synchronized list, and the stub's printed lines are searched for
 * expected traffic. Each test gets a new stub on a free port and a new Controller; @After closes
 * the controller before the stub. config writes an INI file into the temporary folder pointing at
 * the stub, and Wait.until bounds each wait for asynchronous effects.
 */
package com.midevel.higate;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ControllerTest
{
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Written by the handler callbacks and read by the test thread, hence the synchronized list.
	 */
	final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	GatewayStub stub;
	/**
	 * Each event becomes one string, for example "result 1 1 0" for RefNo 1, SeqNo 1 and code 0,
	 * so the tests can match it exactly.
	 */
	Controller controller = new Controller(new Controller.EventHandler() {
		public void onLogWrite(boolean fromApp, long threadId, int typeId, String text) {}
		public void onLogon(boolean isLoggedOn) { events.add("logon " + isLoggedOn); }
		public void onError(int code, String text) { events.add("error " + code + " " + text); }
		public void onReceive(HGV200.MsgReceiveBuf msg) { events.add("receive " + msg.fromAddress + " " + new String(msg.data)); }
		public void onResult(HGV200.MsgResultBuf msg) { events.add("result " + msg.refNo + " " + msg.seqNo + " " + msg.resultCode); }
		public void onDialogue(HGV200.MsgDialogueBuf msg) { events.add("dialogue " + msg.addressFrom + " " + msg.script); }
		public void onControl(String xml) { events.add("control " + xml); }
	});

	static String address(int port)
	{
		return InetAddress.getLoopbackAddress().getHostAddress() + ":" + port;
	}

	/**
	 * Holds the printed list's lock while iterating, so lines added during the count cannot break
	 * the loop.
	 */
	static int count(GatewayStub stub, String text)
	{
		int n = 0;
		synchronized (stub.printed) {
			for (String line : stub.printed)
				if (line.contains(text)) n++;
		}
		return n;
	}

	static boolean printed(GatewayStub stub, String text)
	{
		return count(stub, text) > 0;
	}

	boolean event(String text) throws Exception
	{
		return Wait.until(10000, () -> events.contains(text));
	}

	String file(String text) throws Exception
	{
		File file = folder.newFile();
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
		return file.getPath();
	}

	/** A config on the stand-in; later lines take the place of the same keys before them. */
	String config(String... lines) throws Exception
	{
		// The base config logs on as user/secret with a 10 s logon timeout. The log template in
		// the temporary folder yields "user-<yyyyMMdd>.log", as opensLogsOnAndLogsOff expects.
		String text = "[Controller]\nLogonName=user\nPassword=secret\nGateway=" + address(stub.port())
			+ "\nLog=" + new File(folder.getRoot(), "%N-%D.log").getPath()
			+ "\nLogonTimeout=10000\nReconInterval=500\nPingInterval=30000\nTxWindowSize=8\n";
		for (String line : lines)
			text += line + "\n";
		return file(text);
	}

	@Before
	public void startStub() throws Exception
	{
		// Port 0 lets the system pick a free port, read back through stub.port(). The credentials
		// match those in config.
		stub = new GatewayStub(0, "user", "secret");
		stub.start();
	}

	@After
	public void stop() throws Exception
	{
		controller.close();
		stub.close();
	}

	@Test
	public void opensLogsOnAndLogsOff() throws Exception
	{
		// true means the logon response arrived within LogonTimeout. The credit, node and mode
		// values asserted below are the ones the stub returns.
		assertTrue(controller.open(config()));
		assertTrue(events.contains("logon true"));
		Dictionary dictionary = controller.dictionary();
		assertEquals(1000, dictionary.find("Credit.Balance").lng);
		assertEquals(1000, dictionary.find("Credit.AccLimit").lng);
		assertEquals(1, dictionary.find("NodeID").num);
		assertEquals("LIVE", dictionary.find("Mode").str);
		assertTrue(printed(stub, "LOGON Name(user)"));

		controller.close();
		assertTrue(Wait.until(10000, () -> printed(stub, "LOGOFF")));
		File log = new File(folder.getRoot(), "user-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
		String text = new String(Files.readAllBytes(log.toPath()));
		assertTrue(text, text.contains("Logged on to NodeID(1)"));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception
	{
		// A one-second LogonTimeout makes the refused open return false quickly; the refusal
		// itself arrives as an error event.
		assertFalse(controller.open(config("Password=wrong", "LogonTimeout=1000")));
		assertTrue(event("error " + ErrorCode.ERROR_LOGIN_FAILED + " Wrong password"));
		assertFalse(controller.isLoggedOn());
	}

	@Test
	public void redirectEndsAtTheSecondGateway() throws Exception
	{
		GatewayStub second = new GatewayStub(0, "user", "secret");
		second.start();
		// The first stub answers the logon with the second stub's address, so the logon that
		// succeeds and the NodeAddress entry belong to the second.
		stub.redirect(address(second.port()));
		assertTrue(controller.open(config()));
		assertTrue(printed(stub, "redirected to"));
		assertTrue(printed(second, "accepted"));
		assertEquals(address(second.port()), controller.dictionary().find("NodeAddress").str);
		controller.close();
		second.close();
	}

	@Test
	public void silentServerExpiresThePingAndReconnects() throws Exception
	{
		// This listener accepts the connection but never answers. LogonTimeout=100 lets open
		// return false at once, and PingInterval=200 makes the ping expire soon. The second accept
		// proves the reconnect.
		ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		silent.setSoTimeout(10000);
		assertFalse(controller.open(config("Gateway=" + address(silent.getLocalPort()), "PingInterval=200", "LogonTimeout=100")));
		Socket first = silent.accept();
		assertTrue(Wait.until(10000, () -> controller.dictionary().find("Stats.ExpiredPings").lng >= 1));
		Socket second = silent.accept();
		first.close();
		second.close();
		silent.close();
	}

	@Test
	public void traceAndMonitorGetTheirShare() throws Exception
	{
		InetAddress loopback = InetAddress.getLoopbackAddress();
		ServerSocket traceListener = new ServerSocket(0, 5, loopback);
		ServerSocket monitorListener = new ServerSocket(0, 5, loopback);
		traceListener.setSoTimeout(10000);
		monitorListener.setSoTimeout(10000);
		// Both parts connect out to these listeners; the test accepts them and waits until the
		// dictionary reports both connected.
		assertTrue(controller.open(config("Trace=" + address(traceListener.getLocalPort()), "EnableLogToTrace=1",
			"Monitor=" + address(monitorListener.getLocalPort()), "EnableMonitor=1")));
		Socket trace = traceListener.accept();
		Socket monitor = monitorListener.accept();
		final Dictionary dictionary = controller.dictionary();
		assertTrue(Wait.until(10000, () -> dictionary.find("TraceIsConnected").bln && dictionary.find("MonitorIsConnected").bln));

		controller.log().write(Log.INFO | Log.FROM_APP, "hello %s", "trace");
		LogTest.expect(trace, "INF. hello trace");

		final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());
		Frame frame = new Frame(new Frame.EventHandler() {
			public void onFrameReceive(Frame f, byte[] buf, int size) { frames.add(Arrays.copyOf(buf, size)); }
			public boolean onFrameSend(Frame f, byte[] buf, int size) { return false; }
			public void onFrameError(Frame f, String msg) {}
		}, 8192);
		assertTrue(stub.control("<monitored/>"));
		monitor.setSoTimeout(10000);
		byte[] buf = new byte[4096];
		boolean seen = false;
		while (!seen) {
			int n = monitor.getInputStream().read(buf);
			assertTrue(n > 0);
			frame.receive(buf, n);
			for (byte[] pdu : frames)
				seen |= pdu[3] == HMV200.MID_COMMS && pdu[4] == HMV200.INPUT && new String(pdu, "ISO-8859-1").contains("<monitored/>");
		}
		controller.close();
		trace.close();
		monitor.close();
		traceListener.close();
		monitorListener.close();
	}

	@Test
	public void openRefusesBadConfig() throws Exception
	{
		// Files and expected codes pair by index: missing file, wrong section, no LogonName,
		// non-numeric PingInterval, bad log template, non-numeric monitor port, and non-numeric
		// trace port.
		String[] files = { new File(folder.getRoot(), "missing.ini").getPath(), file("[Other]\nLogonName=user\n"),
			file("[Controller]\nGateway=" + address(stub.port()) + "\n"), config("PingInterval=soon"), config("Log=%Q.log"),
			config("Monitor=localhost:abc", "EnableMonitor=1"), config("Trace=localhost:abc") };
		int[] codes = { ErrorCode.ERROR_CONFIG, ErrorCode.ERROR_CONFIG, ErrorCode.ERROR_BAD_LOGIN_NAME,
			ErrorCode.ERROR_CONFIG_PARAM, ErrorCode.ERROR_INVALID_LOGFILE, ErrorCode.ERROR_CONFIG_PARAM, ErrorCode.ERROR_INVALID_TRACE };
		for (int i = 0; i < files.length; i++) {
			try {
				controller.open(files[i]);
				fail(files[i]);
			} catch (HigateException e) {
				assertEquals(e.getMessage(), codes[i], e.getCode());
			}
		}
	}

	@Test
	public void sendAndRequestComeBackAsResults() throws Exception
	{
		// AutoResetAll clears BillingCode and OBS.Service after the send, while Service and
		// OBS.Value from the file survive. The stub echoes OBS.Value back as Result.OBS.Value.
		assertTrue(controller.open(config("AutoResetAll=1", "Service=News", "OBS.Value=250")));
		Dictionary dictionary = controller.dictionary();
		dictionary.find("BillingCode").str = "BC1";
		dictionary.find("OBS.Service").str = "Shop";
		long refNo = controller.send(0, "447700900001", "t1", 0, "hello".getBytes());
		assertTrue(Wait.until(10000, () -> printed(stub, "RefNo(" + refNo + ") To(447700900001) Service(News) Text(hello) BillingCode(BC1) OBS.Service(Shop)")));
		assertTrue(event("result " + refNo + " 1 0"));
		assertEquals(250, dictionary.find("Result.OBS.Value").lng);
		assertEquals("", dictionary.find("BillingCode").str);
		assertEquals("", dictionary.find("OBS.Service").str);
		assertEquals("News", dictionary.find("Service").str);
		assertEquals(250, dictionary.find("OBS.Value").lng);
		assertEquals(1, dictionary.find("Stats.Sends").lng);

		// The request takes the next RefNo after the send; the stub reports its seqNo 42 in the
		// result.
		long requestRefNo = controller.request(0, "447700900002", "t2", 0, 42);
		assertEquals(refNo + 1, requestRefNo);
		assertTrue(event("result " + requestRefNo + " 42 0"));
		assertEquals("447700900002", dictionary.find("Result.Address").str);
	}

	@Test
	public void gatewayMessagesReachTheHandler() throws Exception
	{
		assertTrue(controller.open(config()));
		Dictionary dictionary = controller.dictionary();
		assertTrue(stub.receive("447700900003", "88000", "hi there"));
		assertTrue(event("receive 447700900003 hi there"));
		assertEquals(1, dictionary.find("Stats.Receives").lng);
		assertEquals("88000", dictionary.find("Receive.Service").str);
		assertEquals(1, dictionary.find("Receive.NetworkID").num);
		assertTrue(dictionary.find("Receive.SentTime").num > 0);

		assertTrue(stub.dialogue("447700900004", "88001", "Menu"));
		assertTrue(event("dialogue 447700900004 Menu"));
		assertEquals("Menu", dictionary.find("Dialogue.Script").str);
		assertEquals("88001", dictionary.find("Dialogue.Service").str);

		assertTrue(stub.control("<stop/>"));
		assertTrue(event("control <stop/>"));
		assertTrue(stub.error(99, "Gateway busy"));
		assertTrue(event("error 99 Gateway busy"));

		// A known entry is answered with its value, while an unknown name draws a NAK carrying the
		// stub's last MsgNo.
		assertTrue(stub.paramGet("Stats.Receives"));
		assertTrue(Wait.until(10000, () -> printed(stub, "PARAM Stats.Receives = 1")));
		assertTrue(stub.paramGet("No.Such"));
		assertTrue(Wait.until(10000, () -> printed(stub, "NAK MsgNo(" + stub.txMsgNo + ") status " + HGV200.NAK_INVALID_PARAM)));
	}

	@Test
	public void callsNeedALogon() throws Exception
	{
		try {
			controller.send(0, "447700900001", "", 0, "hello".getBytes());
			fail();
		} catch (HigateException e) {
			assertEquals(ErrorCode.ERROR_NO_CONNECTION, e.getCode());
		}
	}

	@Test
	public void channelKeepsTheGatewaysNumbering() throws Exception
	{
		assertTrue(controller.open(config()));
		assertTrue(stub.control("<once/>"));
		// The stub numbers each message one past txMsgNo, so this replays MsgNo 1. It is acked
		// twice but delivered once.
		stub.txMsgNo = 0;
		assertTrue(stub.control("<once/>"));
		assertTrue(Wait.until(10000, () -> count(stub, "ACK MsgID(" + HGV200.MID_CONTROL + ") MsgNo(1)") == 2));

		stub.txMsgNo = 2;
		// Numbers 3 and 4 arrive before 2. Only <two/> is delivered and a single NAK asks for 2,
		// so <three/> must be sent again. events.subList(1, …) skips "logon true".
		assertTrue(stub.control("<three/>"));
		assertTrue(stub.control("<four/>"));
		stub.txMsgNo = 1;
		assertTrue(stub.control("<two/>"));
		assertTrue(event("control <two/>"));
		assertEquals(Arrays.asList("control <once/>", "control <two/>"), events.subList(1, events.size()));
		assertTrue(Wait.until(10000, () -> printed(stub, "NAK MsgNo(2) status " + HGV200.NAK_MISSING_MSGNO)));
		assertEquals(1, count(stub, "NAK"));

		assertTrue(stub.control("<three/>"));
		assertTrue(event("control <three/>"));
		// Jumping from 3 to 5 leaves 4 missing, which draws a NAK for MsgNo 4.
		stub.txMsgNo = 4;
		assertTrue(stub.control("<five/>"));
		assertTrue(Wait.until(10000, () -> printed(stub, "NAK MsgNo(4) status " + HGV200.NAK_MISSING_MSGNO)));
	}

	@Test
	public void gatewayNakSendsTheQueueAgain() throws Exception
	{
		assertTrue(controller.open(config()));
		// With acks held, both sends stay queued. The NAK for MsgNo 1 makes the channel send both
		// again, counted as one resend.
		stub.holdAcks = true;
		controller.send(0, "447700900001", "", 0, "one".getBytes());
		controller.send(0, "447700900001", "", 0, "two".getBytes());
		assertTrue(Wait.until(10000, () -> printed(stub, "Text(two)")));
		stub.holdAcks = false;
		stub.send(new HGV200.MsgNak(1, HGV200.NAK_MISSING_MSGNO));
		assertTrue(Wait.until(10000, () -> count(stub, "SEND MsgNo(1) RefNo(1)") == 2 && count(stub, "SEND MsgNo(2) RefNo(2)") == 2));
		assertEquals(1, controller.dictionary().find("Stats.Resends").lng);
	}

	@Test
	public void manySendsInARowAllComeBack() throws Exception
	{
		assertTrue(controller.open(config()));
		// 300 sends against TxWindowSize=8 exercise the send window; each must come back as a
		// result without frame errors at the stub.
		for (int i = 0; i < 300; i++)
			controller.send(0, "447700900001", "", 0, ("hello" + i).getBytes());
		assertTrue(Wait.until(60000, () -> count(stub, "RESULT RefNo") == 300
			&& events.stream().filter(e -> e.startsWith("result ")).count() == 300));
		assertEquals(0, count(stub, "Frame error"));
	}

	@Test
	public void channelOpensAgainAfterClose() throws Exception
	{
		// A Channel used on its own with a no-op handler; opening it again after close must give a
		// second connect.
		Dictionary dictionary = new Dictionary();
		Channel channel = new Channel(new Channel.EventHandler() {
			public void onChannelConnecting(Channel c) {}
			public void onChannelConnect(Channel c) { events.add("connect"); }
			public void onChannelDisconnect(Channel c) {}
			public void onChannelError(Channel c, int code, String text) {}
			public void onChannelTimeout(Channel c) {}
			public void onChannelReceive(Channel c, byte[] msg, int len) {}
			public void onChannelQueueClear(Channel c, byte[] msg) {}
		}, new Log(null, dictionary, null), new Monitor(null), dictionary);
		for (int i = 1; i <= 2; i++) {
			final int connects = i;
			assertTrue(channel.open("user", new ArrayList<String>(Arrays.asList(address(stub.port()))), 0));
			assertTrue(Wait.until(10000, () -> Collections.frequency(events, "connect") == connects));
			channel.close();
		}
	}

	/**
	 * Monitor threads are found by name; the set taken before reopen isolates the one thread that
	 * reopen started.
	 */
	static Set<Thread> threads(String name)
	{
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(name)).collect(Collectors.toSet());
	}

	@Test
	public void monitorCloseStopsAThreadThatWaitsToRetry() throws Exception
	{
		// The port is closed at once, so the monitor cannot connect and its thread waits to retry.
		// The test expects close to have ended that thread by the time close returns.
		ServerSocket gone = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		gone.close();
		Monitor monitor = new Monitor((m, isConnected) -> {});
		Set<Thread> before = threads("Monitor");
		assertTrue(monitor.reopen(address(gone.getLocalPort())));
		Set<Thread> started = threads("Monitor");
		started.removeAll(before);
		assertEquals(1, started.size());
		monitor.close();
		assertFalse(started.iterator().next().isAlive());
	}
}
