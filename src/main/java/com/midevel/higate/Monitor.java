/*
 * Keeps a client TCP connection to a host:port on a background thread and sends event, input and
 * output records to it as HMV200 messages passed through a Frame, which hands the bytes back
 * through onFrameSend to the socket. reopen parses the address and starts the thread. run
 * connects, blocks on reads until the peer closes, and after any exception waits five seconds and
 * tries again. Changes of connection state go to the EventHandler. reopen calls close first, so
 * the old thread has ended before a new one starts.
 */
package com.midevel.higate;

import com.midevel.util.Event;

import java.io.IOException;
import java.net.Socket;

public class Monitor implements Runnable, Frame.EventHandler
{
    public static final int MON_DEBUG      = 0;
    public static final int MON_OPENED     = 1;
    public static final int MON_CLOSED     = 2;
    public static final int MON_ERROR      = 3;
    public static final int MON_TX_EXCEPT  = 4;
    public static final int MON_RX_EXCEPT  = 5;
    
    private Socket socket                 = null;
    /**
     * True whenever no connection thread should run; set by close, cleared by reopen before the
     * thread starts, and read by that thread.
     */
    private volatile boolean terminated   = true;
    private String host                   = "";
    private int    port                   = 0;
    private Frame  frame                  = null;
    private EventHandler eventHandler     = null;
    private Thread thread                 = null;
    /**
     * Last state passed to the handler, so the handler hears only of changes.
     */
    private boolean isConnected           = false;
    private Event  sleepEvent             = new Event();

    interface EventHandler
    {
        void onMonitorState(Monitor monitor, boolean isConnected);
    }
    public  Monitor(EventHandler eventHandler_in)
    {
        eventHandler = eventHandler_in;
        // The frame gets this monitor as its handler, so framed bytes come back through
        // onFrameSend.
        frame        = new Frame(this, 4096);
    }
    public void onFrameReceive(Frame frame, byte[] msg, int size)
    {
    }
    public boolean onFrameSend(Frame frame, byte[] msg, int size)
    {
        return write(msg, size);
    }
    public void onFrameError(Frame frame, String msg)
    {
    }
    public boolean isOpen() { return socket != null && socket.isConnected(); }
    synchronized public boolean reopen(String address)
    {
        close();
        // Needs host:port with a non-empty host: no colon, or a leading colon, returns false
        // before any thread starts. Example: localhost:7000 sets host localhost and port 7000.
        int n = address.indexOf(':');
        if (n <= 0)
            return false;
        port = Integer.parseInt(address.substring(n + 1));
        host = address.substring(0, n);
        if (host.length() <= 0 || port < 0)
            return false;
        // Cleared before the thread starts so that its loop runs.
        terminated = false;
        thread = new Thread(this, "Monitor");
        thread.start();
        
        return true;
    }
    synchronized public void close()
    {
        terminated = true;
        try 
        {
            // Interrupting the thread and closing the socket wake it from its retry sleep or
            // blocking read so that join can return; a socket it connected meanwhile is closed too.
            sleepEvent.set();
            if (thread != null)
                thread.interrupt();
            if (socket != null)
                socket.close(); 
            notify();
            if (thread != null)
                thread.join();
            if (socket != null)
                socket.close();
        } catch (IOException e) {
        } catch (InterruptedException e) {
        }
        socket = null;
    }
    public boolean wasEvent(int eventId)
    {
        return wasEvent(eventId, "");
    }
    public boolean wasEvent(int eventId, String text)
    {
        // Sends only while connected; otherwise returns false and the event is not sent.
        if (isOpen()) {
            HMV200.MsgEvent msg = new HMV200.MsgEvent(eventId, text);
            return frame.send(msg.buffer(), msg.size());
        }
        return false;
    }
    public boolean wasInput(byte[] buf, int size)
    {
        // An empty buffer or a closed connection gives false without sending.
        if (size > 0 && isOpen())
        {
            HMV200.MsgComms msg = new HMV200.MsgComms(HMV200.INPUT, buf, size);
            return frame.send(msg.buffer(), msg.size());
        }
        return false;
    }
    public boolean wasOutput(byte[] buf, int size)
    {
        if (size > 0 && isOpen())
        {
            HMV200.MsgComms msg = new HMV200.MsgComms(HMV200.OUTPUT, buf, size);
            return frame.send(msg.buffer(), msg.size());
        }
        return false;
    }
    private boolean write(byte[] buf, int size)
    {
        // The thread may drop the socket at any time, so it is read once.
        Socket socket = this.socket;
        if (socket == null)
            return false;
        try {
            socket.getOutputStream().write(buf, 0, size);
        } catch (IOException e) {
            // A failed write restarts the connection thread from scratch; the message itself is
            // not sent again.
            reopen(host + ":" + port);
            return false;
        }
        return true;
    }
    private void setConnectState(boolean state)
    {
        // isConnected starts false, so the first successful connect reports true.
        if (isConnected != state)
        {
            isConnected = state;
            eventHandler.onMonitorState(this, isConnected);
        }
    }
    @Override
    public void run() 
    {
        // Milliseconds to wait after an exception before trying to connect again.
        final int retryDelay = 5000;

        while (!terminated)
        {
            try 
            {
                // Blocks until connected; a failure throws and leads to the retry sleep.
                socket = new Socket(host, port);
                if (socket == null)
                {
                    sleepEvent.wait(retryDelay);
                }
                else
                {
                    setConnectState(true);
                    // Incoming data is discarded; the read only detects the end of the connection
                    while (!terminated && socket.isConnected())
                    {
                        if (socket.getInputStream().read() < 0)
                            break;
                    }
                    // After the peer closes, the loop connects again at once, without the retry
                    // delay.
                    socket.close();
                    setConnectState(false);
                }
            } catch (Exception e) {
                try {
                    // Clearing socket makes isOpen and write give up until the next connect.
                    socket = null;
                    setConnectState(false);
                    // An interrupt from close ends the sleep early, and the loop then sees
                    // terminated.
                    if (!terminated)
                        Thread.sleep(retryDelay);
                } catch (InterruptedException e1) {
                }
            }
        }
    }
}
