/*
 * Numbers outgoing messages, sends them through a Callback and keeps each sent one in a window of
 * at most maxSize until an acknowledgement covers its number. ack drops the acknowledged head of
 * the window. nakAndResend drops messages up to the one before the rejected number and sends the
 * rest again under fresh numbers. clear discards everything, passing each message to onQueueClear.
 * Block lets a sender wait while the window is full, and the TxQueueSize dictionary entry follows
 * the window length.
 */
package com.midevel.higate;

import java.util.Iterator;
import java.util.Vector;

public class SendQueue 
{
    public class Block
    {
        /**
         * Starts raised, so a waitFor before any ack or clear waits for the full timeout.
         */
        boolean isBlocked = true;
        public synchronized void  enable()
        {
            isBlocked = true;
            notify();
        }
        public synchronized void  clear()
        {
            isBlocked = false;
            notify();
        }
        /**
         * Returns true after either a clear or the timeout, so a caller has to check isFull again;
         * false comes only from an interrupt.
         */
        public synchronized boolean waitFor(long timeout)
        {
            try
            {
                // Returns at once when clear() has lowered the flag, else waits until it does or the
                // timeout ends.
                if (isBlocked)
                {
                    wait(timeout);
                }
                return true;
            }
            catch (InterruptedException e)
            {
                return false;
            }
        }
    }

    public interface Callback
    {
        boolean onQueueSend(byte[] buf, int size);
        void onQueueClear(byte[] buf, int size);
    }

    private Callback callback = null;
    private Log log = null;
    private final Vector<PDU> sendQ = new Vector<PDU>();
    private int maxSize = 8;
    private int msgNoNext = 0;
    private int msgNoAcked = 0;
    private Dictionary.Var txQueueSize = null;
    private Block block = new Block();
    
    /**
     * dict must hold TxQueueSize, since every change to the window writes its num field.
     */
    SendQueue(Callback callback_in, Log log_in, Dictionary dict)
    {
        callback = callback_in;
        log = log_in;
        txQueueSize = dict.find("TxQueueSize");
        resetMsgNo();
    }
    public void setMaxSize(int max)
    {
        maxSize = max;
    }
    public long getMaxSize()
    {
        return maxSize;
    }
    public long size()
    {
        return sendQ.size();
    }
    public synchronized void resetMsgNo()
    {
        msgNoNext = 0;
        msgNoAcked = msgNoNext;
    }
    public boolean send(HGV200.TxMsg msg)
    {
        return send(msg, true);
    }
    public synchronized boolean send(HGV200.TxMsg msg, boolean enqueue)
    {
        // Example: with maxSize 8 and eight unacknowledged messages, an enqueued send is refused
        // without being sent.
        if (enqueue && sendQ.size() >= maxSize)
            return false;
        
        int msgNo = msgNoNext;
        // The number is used up only when the callback accepts the message; after a failure the
        // next send reuses it.
        msg.setMsgNo(msgNo);
        if (callback.onQueueSend(msg.buffer(), msg.size()))
        {
            boolean rc = false;
            msgNoNext++;
            // Without enqueue the message is numbered and sent but not kept, and the result is
            // false even when the send succeeded.
            if (enqueue)
            {
                synchronized(sendQ)
                {
                    rc = sendQ.add( new PDU(msgNo, msg.msgID, msg.buffer(), msg.size()) );
                    txQueueSize.num = sendQ.size();
                    // A full window raises the block until an ack makes room.
                    if (isFull())
                        block.enable();
                }
            }
            return rc;
        }
        return false;
    }
    public synchronized boolean resend()
    {
        // Example: with 4 acknowledged and messages 5, 6 and 7 queued, they go out again as 5, 6
        // and 7, and msgNoNext ends at 8. The number is rewritten both in the PDU and in its
        // stored bytes.
        msgNoNext = msgNoAcked + 1;
        Iterator<PDU> iterator = sendQ.iterator();
        while(iterator.hasNext())
        {
            PDU pdu = iterator.next();
            // Renumber the queued message starting after the last acknowledged one
            pdu.msgNo = msgNoNext;
            HGV200.TxMsg.setMsgNo(pdu.data, pdu.msgNo);
            if (!callback.onQueueSend(pdu.data, pdu.size))
            {
                // A failed send stops the loop, and the later messages keep their old numbers.
                log.write(Log.ERR, "Channel Failed to resend MsgNo(%d)", pdu.msgNo);
                return false;
            }
            msgNoNext++;
        }
        return true;
    }
    public synchronized void nakAndResend(int msgNo)
    {
        // Example: a nak for 6 acknowledges up to 5, then resends from 6.
        ack(msgNo - 1);
        resend();
    }
    public synchronized void ack(int msgNo)
    {
        flush(msgNo);
        msgNoAcked = msgNo;
    }
    public synchronized void flush(int msgNo)
    {
        PDU pdu;
        synchronized(sendQ)
        {
            // The queue is in ascending number order, so removal stops at the first message newer
            // than msgNo. Example: with queue 3, 4, 5, msgNo 4 leaves only 5. Each removal lowers
            // the block and wakes a waiting sender.
            while (sendQ.size() > 0)
            {
                pdu = sendQ.get(0);
                if (pdu.msgNo > msgNo)
                    break;
                sendQ.remove(pdu);
                block.clear();
            }
            txQueueSize.num = sendQ.size();
        }
    }
    public void clear()
    {
        clear(0);
    }
    public void clear(long delay)
    {
        PDU pdu;
        
        // Waits once before discarding, and only when a delay is given and the queue is non-empty.
        if (delay > 0 && txQueueSize.num > 0)
        {
            try { Thread.sleep(delay); } catch (InterruptedException e) { }
        }
        synchronized(sendQ)
        {
            while (sendQ.size() > 0)
            {
                pdu = sendQ.get(0);
                // Each message goes to onQueueClear before it is removed, oldest first.
                callback.onQueueClear(pdu.data, pdu.size);
                sendQ.remove(pdu);
            }
            txQueueSize.num = sendQ.size();
            // The block is lowered even when the queue was already empty, releasing any waiter.
            block.clear();
        }
    }
    public boolean isFull()
    {
        return sendQ.size() >= maxSize;
    }

    public boolean waitFor(long timeout)
    {
        return block.waitFor(timeout);
    }
}
