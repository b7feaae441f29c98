/*
 * Builds outbound frames for a smaller protocol: a 4-byte header with a 2-byte zero field and a
 * 2-byte message ID, then a body. MsgComms carries a direction byte and a length-prefixed copy of
 * raw bytes; MsgEvent carries a 4-byte event code and up to 200 characters of text. Packing
 * follows the same big-endian, zero-terminated scheme as HGV200, and no size is written into the
 * header.
 */
package com.midevel.higate;

public class HMV200
{
  public static final int HEADER_SIZE = 4;

//--------------------------------------------------------------------------------------------------

  public static final int MID_COMMS              = 0x0001;
  public static final int MID_EVENT              = 0x0002;

  /**
   * Direction values for MsgComms.
   */
  public static final byte INPUT                 = 0;
  public static final byte OUTPUT                = 1;

  /**
   * Event codes numbered upwards from 0 in declaration order, so EV_RX_EXCEPT is 5.
   */
  public static final int EV_DEBUG               = 0;
  public static final int EV_OPENED              = EV_DEBUG + 1;
  public static final int EV_CLOSED              = EV_OPENED + 1;
  public static final int EV_ERROR               = EV_CLOSED + 1;
  public static final int EV_TX_EXCEPT           = EV_ERROR + 1;
  public static final int EV_RX_EXCEPT           = EV_TX_EXCEPT + 1;




  /**
   * Append-only big-endian writer like HGV200's, without the 8-byte and TLV methods; capacity is
   * never checked.
   */
  public static class TxBuffer
  {
    protected byte[] data;
    protected int    index = 0;

    public TxBuffer(int Size)
    {
      data  = new byte[Size];
      index = 0;
    }

    public int size()
    {
      return index;
    }

    public byte[] buffer()
    {
      return data;
    }

    public void pack(byte Data)
    {
      data[index++] = Data;
    }

    public void pack(short Data)
    {
      int Octets = 2;

      for (int i=Octets-1; i>=0; i--)
      {
        data[index+i] = (byte) (Data & 0xFF);
        Data >>>= 8;
      }

      index += Octets;
    }

    public void pack(int Data)
    {
      int Octets = 4;

      for (int i=Octets-1; i>=0; i--)
      {
        data[index+i] = (byte) (Data & 0xFF);
        Data >>>= 8;
      }

      index += Octets;
    }

    public void pack(String Data, int MaxLength)
    {
      int limit = Data.length();
      if (limit > MaxLength)
        limit = MaxLength;

      for (int i=0; i<limit; i++)
        data[index++] = (byte) Data.charAt(i);

      data[index++] = (byte) 0;
    }

    public void pack(byte[] Data)
    {
      for (int i=0; i<Data.length; i++)
        data[index++] = Data[i];
    }

    public void pack(int Length, byte[] Data)
    {
      pack((short) Length);

      if (Length > 0)
      {
        System.arraycopy(Data, 0, data, index, Length);
        index += Length;
      }
    }
  }

//--------------------------------------------------------------------------------------------------

  public static class TxMsg extends TxBuffer
  {
    public int msgID = 0;

    public TxMsg(int Size, int MsgID)
    {
      super(Size);

      msgID = MsgID;

      // The leading two-byte field is always zero and the ID follows, so the body starts at index
      // 4, matching HEADER_SIZE.
      pack((short) 0);

      pack((short) msgID);
    }
  }

//--------------------------------------------------------------------------------------------------

  public static class MsgComms extends TxMsg
  {
    /**
     * Body of 1 + 2 + Length bytes; a Length above 4089 overruns the 4096-byte buffer and throws
     * an IndexOutOfBoundsException.
     */
    public MsgComms(byte Dir, byte[] Data, int Length)
    {
      super(4096, MID_COMMS);

      pack(Dir);
      pack(Length, Data);
    }
  }

//--------------------------------------------------------------------------------------------------

  public static class MsgEvent extends TxMsg
  {
    /**
     * 4 + 4 + up to 201 bytes of text fits within the 256-byte buffer.
     */
    public MsgEvent(int Event, String Text)
    {
      super(256, MID_EVENT);

      pack(Event);
      pack(Text, 200);
    }
  }

}
