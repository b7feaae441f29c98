/*
 * Holds one queued message: its current sequence number, message id and encoded bytes with their
 * length.
 */
package com.midevel.higate;

public class PDU
{
    public int    msgNo;
    public int    msgID;
    public int    size;
    byte []       data;
    
    PDU(int msgNo_in, int msgID_in, byte[] data_in, int size_in)
    {
        msgNo = msgNo_in;
        msgID = msgID_in;
        data  = data_in;
        size  = size_in;
    }
}
