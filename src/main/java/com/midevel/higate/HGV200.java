/*
 * Defines a binary message protocol: classes that lay out outbound messages byte by byte, and
 * classes that parse inbound ones. Each outbound TxMsg constructor writes a 16-byte header: four
 * signature bytes, a 4-byte total size, a 2-byte control value from the static source field, a
 * 2-byte message ID and a 4-byte message number. The subclass then packs its body and calls
 * setMsgSize. Each inbound class extends RxMsg, which reads that header and then pulls body fields
 * in wire order through field initializers and constructor code. Numbers are big-endian, and
 * strings are single-byte characters ending in a zero byte.
 */
package com.midevel.higate;

public class HGV200
{
  /**
   * The four bytes every header starts with; TxMsg writes them and RxMsg.isValidSignature compares
   * against them.
   */
  private static final byte signature[] = { (byte) 'H', (byte) 'G', (byte) '2', (byte) '0' };

  /**
   * Header length in bytes: 4 signature + 4 size + 2 control + 2 message ID + 4 message number.
   */
  private static final int HEADER_SIZE = 16;

  /**
   * A response ID is the request ID with bit 15 set, e.g. MID_SEND 4 becomes 0x8004, which is
   * exactly what MsgRsp builds.
   */
  public static final int MID_RESPONSE_MASK = 0x8000;
  public static final int MID_LOGON = 1;
  public static final int MID_LOGON_RSP = MID_RESPONSE_MASK | MID_LOGON;
  public static final int MID_LOGOFF = 2;
  public static final int MID_LOGOFF_RSP = MID_RESPONSE_MASK | MID_LOGOFF;
  public static final int MID_PING = 3;
  public static final int MID_PING_RSP = MID_RESPONSE_MASK | MID_PING;
  public static final int MID_SEND = 4;
  public static final int MID_SEND_RSP = MID_RESPONSE_MASK | MID_SEND;
  public static final int MID_RESULT = 5;
  public static final int MID_RESULT_RSP = MID_RESPONSE_MASK | MID_RESULT;
  public static final int MID_RECEIVE = 6;
  public static final int MID_RECEIVE_RSP = MID_RESPONSE_MASK | MID_RECEIVE;
  public static final int MID_REQUEST = 7;
  public static final int MID_REQUEST_RSP = MID_RESPONSE_MASK | MID_REQUEST;
  public static final int MID_CONFIRM = 8;
  public static final int MID_CONFIRM_RSP = MID_RESPONSE_MASK | MID_CONFIRM;
  public static final int MID_DIALOGUE = 9;
  public static final int MID_DIALOGUE_RSP = MID_RESPONSE_MASK | MID_DIALOGUE;
  public static final int MID_DIALOGUE_REPLY = 10;
  public static final int MID_DIALOGUE_REPLY_RSP = MID_RESPONSE_MASK | MID_DIALOGUE_REPLY;
  public static final int MID_QUERY_RESULT = 11;
  public static final int MID_QUERY_RESULT_RSP = MID_RESPONSE_MASK | MID_QUERY_RESULT;
  public static final int MID_PARAM_SET = 12;
  public static final int MID_PARAM_SET_RSP = MID_RESPONSE_MASK | MID_PARAM_SET;
  public static final int MID_PARAM_GET = 13;
  public static final int MID_PARAM_GET_RSP = MID_RESPONSE_MASK | MID_PARAM_GET;
  public static final int MID_CONTROL = 14;
  public static final int MID_CONTROL_RSP = MID_RESPONSE_MASK | MID_CONTROL;
  public static final int MID_ERROR = 15;
  public static final int MID_ERROR_RSP = MID_RESPONSE_MASK | MID_ERROR;

  /**
   * Same value as MID_RESPONSE_MASK, so a NAK carries the response bit over a base ID of zero.
   */
  public static final int MID_NAK = 0x8000;

  /**
   * Status codes carried in the 4-byte body of MsgNak and read back as MsgNakBuf.status.
   */
  public static final int NAK_NONE = 0;
  public static final int NAK_GENERIC = 1;
  public static final int NAK_MISSING_MSGNO = 2;
  public static final int NAK_INVALID_MSG = 3;
  public static final int NAK_THROTTLE = 4;
  public static final int NAK_MSG_TOO_BIG = 5;

  public static final int NAK_NOT_SUPPORTED = 257;
  public static final int NAK_INVALID_PARAM = 258;
  public static final int NAK_CREDIT_EXCEEDED = 259;
  public static final int NAK_NO_ROUTE_DEFINED = 260;

  /**
   * Type tags packed as one byte next to a parameter value; only PT_STRING and PT_INT32 are
   * written or decoded in this file.
   */
  public static final byte PT_STRING = 1;
  public static final byte PT_INT8 = 2;
  public static final byte PT_INT16 = 3;
  public static final byte PT_INT32 = 4;
  public static final byte PT_INT64 = 5;

  /**
   * Values for the control field of outgoing headers.
   */
  public static final int CTL_SRC_CLIENT = 0;
  public static final int CTL_SRC_SERVER = 1;

  /**
   * Mutable and shared: every TxMsg built afterwards copies its current value into header bytes
   * 8-9, so it must be set before messages are constructed.
   */
  public static int source = CTL_SRC_CLIENT;

  /**
   * Type codes for the TLV blocks appended to send and request messages.
   */
  public static int TLV_RECEIPT_TEXT = 0x1400;
  public static int TLV_BILLING_CODE = 0x1401;
  public static int TLV_SUBSCR_DATA  = 0x1402;
  public static int TLV_DATA_CODING  = 0x1403;


  /**
   * Append-only big-endian writer over a fixed array; index is both the write cursor and the count
   * of bytes written. Nothing checks capacity, so packing past the array length throws
   * ArrayIndexOutOfBoundsException.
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

    /**
     * Writes from the last byte backwards so the most significant byte lands first, e.g. 0x1234
     * becomes 0x12, 0x34.
     */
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

    /**
     * Same big-endian layout over 4 bytes: 0x01020304 becomes 01 02 03 04.
     */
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

    public void pack(long Data)
    {
      int Octets = 8;

      for (int i=Octets-1; i>=0; i--)
      {
        data[index+i] = (byte) (Data & 0xFF);
        Data >>>= 8;
      }

      index += Octets;
    }

    /**
     * Writes at most MaxLength characters, each cut to its low 8 bits, plus a zero terminator, so
     * a field takes up to MaxLength+1 bytes; "abcdef" with MaxLength 3 becomes 'a','b','c',0. A
     * null Data throws NullPointerException.
     */
    public void pack(String Data, int MaxLength)
    {
      int Limit = Data.length();

      if (Limit > MaxLength)
        Limit = MaxLength;

      for (int i=0; i<Limit; i++)
        data[index++] = (byte) Data.charAt(i);

      data[index++] = (byte) 0;
    }

    /**
     * Raw copy with no length prefix or terminator; used for the signature and the logon digest.
     */
    public void pack(byte[] Data)
    {
      for (int i=0; i<Data.length; i++)
        data[index++] = Data[i];
    }

    /**
     * Length-prefixed block: a 2-byte length holding the low 16 bits of Length, then Length bytes
     * from the front of Data. With Length 0 only the prefix is written and Data is never touched,
     * so it may then be null.
     */
    public void pack(int Length, byte[] Data)
    {
      pack((short) Length);

      if (Length > 0)
      {
        System.arraycopy(Data, 0, data, index, Length);
        index += Length;
      }
    }



    /**
     * Writes a 2-byte type, then the value as a length-prefixed block, so the TLV takes 4 + Length
     * bytes.
     */
    public void packTLV(int Type, int Length, byte[] Value)
    {
      pack((short) Type);
      pack((short) Length, Value);
    }


    /**
     * One-byte TLV: type, length 1 and the value, five bytes in all.
     */
    public void packTLV(int Type, byte Value)
    {
      pack((short) Type);
      pack((short) 1);
      pack(Value);
    }
  }


  // ------------------------------------------------------------------------------------------------

  public static class RxBuffer
  {
    /**
     * Reader over a caller's array: index is the read cursor and size the count of valid bytes,
     * which may be less than the array length. Only eom consults size; the unpack methods index
     * the array directly, so they read stale bytes past size and throw
     * ArrayIndexOutOfBoundsException past the array end.
     */
    private byte[]  data;
    private int     size = 0;
    private int     index = 0;


    public RxBuffer(byte[] Data, int Length)
    {
      data  = Data;
      size  = Length;
      index = 0;
    }

    public int size()
    {
      return size;
    }

    /**
     * Moves the cursor without any check; RxMsg uses it to pass over the signature.
     */
    public void skip(int n)
    {
      index += n;
    }

    /**
     * True once the cursor reaches or passes size; MsgNakBuf uses it to decide whether an error
     * text follows.
     */
    public boolean eom()
    {
      return (index >= size);
    }

    public byte unpackByte()
    {
      return data[index++];
    }

    /**
     * The short accumulator wraps, so the final mask restores the unsigned value: bytes 0x80 0x01
     * leave value at -32767 and the method returns 32769, always within 0..65535.
     */
    public int unpackShort()
    {
      short value = 0;
      int octets = 2;

      for (int i = 0; i < octets; i++)
      {
        value <<= 8;
        value += 0xFF & data[index++];
      }

      return 0xFFFF & value;
    }

    /**
     * Big-endian and signed, so bytes FF FF FF FF give -1.
     */
    public int unpackInt()
    {
      int value = 0;
      int octets = 4;

      for (int i = 0; i < octets; i++)
      {
        value <<= 8;
        value += 0xFF & data[index++];
      }

      return value;
    }

    public long unpackLong()
    {
      long value = 0;
      int octets = 8;

      for (int i = 0; i < octets; i++)
      {
        value <<= 8;
        value += 0xFF & data[index++];
      }

      return value;
    }

    /**
     * Reads characters until a zero byte, then steps past it; a zero must exist inside the array,
     * and size is not checked. Each byte is sign-extended by the cast, so bytes from 0x80 up
     * become characters U+FF80 to U+FFFF.
     */
    public String unpackString()
    {
      String value = new String();

      while (data[index]!=0)
        value += (char) data[index++];

      index++;

      return value;
    }

    /**
     * Adds each source byte onto the existing element instead of assigning it; the message classes
     * call it on freshly allocated, zero-filled arrays, where the result equals a copy of the next
     * bBuf.length bytes.
     */
    public void unpack(byte[] bBuf)
    {
      for (int i=0; i<bBuf.length; i++)
        bBuf[i] += data[index++];
    }
  }


  /**
   * Block of fields sent as one length-prefixed body inside MsgSend and MsgRequest.
   */
  public static class OBS extends TxBuffer
  {
    public OBS()
    {
      super(1024);
    }

    /**
     * Fixed part: two 8-byte numbers, then six truncated zero-terminated strings; at full length
     * it fills 8+8+17+17+33+129+65+65 = 342 bytes of the 1024-byte buffer.
     */
    public void construct(long RxSequenceNo, long ObsValue, String Service, String ItemName,
                          String AccountRef, String Description, String ItemID, String MerchantID)
    {
      pack(RxSequenceNo);
      pack(ObsValue);
      pack(Service, 16);
      pack(ItemName, 16);
      pack(AccountRef, 32);
      pack(Description, 128);
      pack(ItemID, 64);
      pack(MerchantID, 64);
    }

    /**
     * Adds one name/value pair after the fixed part or after earlier pairs; it always returns
     * true, and each pair can take up to 129 + 257 = 386 bytes.
     */
    boolean append(String ParamName, String ParamValue)
    {
      pack(ParamName, 128);
      pack(ParamValue, 256);

      return true;
    }
  }


  /**
   * Name/value pairs with no fixed part, sent as the TLV_SUBSCR_DATA block only when at least one
   * pair was appended.
   */
  public static class Subscr extends TxBuffer
  {
    public Subscr()
    {
      super(1024);
    }

    boolean append(String ParamName, String ParamValue)
    {
      pack(ParamName, 128);
      pack(ParamValue, 256);

      return true;
    }
  }

  // ------------------------------------------------------------------------------------------------

  public static class TxMsg extends TxBuffer
  {
    /**
     * Message ID as passed in; the header copy keeps only its low 16 bits.
     */
    public int msgID = 0;

    /**
     * Writes the 16-byte header with zeros in the size slot (bytes 4-7) and the message number
     * slot (bytes 12-15), for setMsgSize and setMsgNo to fill later; the body starts at index 16.
     */
    public TxMsg(int Size, int MsgID)
    {
      super(Size);

      msgID = MsgID;

      pack(signature);
      pack(0);
      pack((short) source);
      pack((short) msgID);
      pack(0);
    }

    /**
     * Stores the bytes written so far, header included, into bytes 4-7, so it must run after the
     * last pack; a header-only message records 16. Any later pack leaves the stored size stale
     * unless this is called again, as MsgRequest.append does.
     */
    public void setMsgSize()
    {
      int value = size();
      int octets = 4;

      for (int i=octets-1; i>=0; i--)
      {
        data[i+4] = (byte) (value & 0xFF);
        value >>>= 8;
      }
    }

    public void setMsgNo(int MsgNo)
    {
      setMsgNo(data, MsgNo);
    }

    /**
     * Writes MsgNo big-endian into bytes 12-15 of any message array, so a number can be stamped
     * into an already built buffer.
     */
    public static void setMsgNo(byte[] Msg, int MsgNo)
    {
      int octets = 4;

      for (int i=octets-1; i>=0; i--)
      {
        Msg[i+12] = (byte) (MsgNo & 0xFF);
        MsgNo >>>= 8;
      }
    }

    public void setBindID(int BindID)
    {
      setBindID(data, BindID);
    }

    /**
     * Overwrites only byte 8, the high byte of the control field, with the low 8 bits of BindID.
     */
    public static void setBindID(byte[] Msg, int BindID)
    {
      Msg[8] = (byte) (BindID & 0xFF);
    }

    /**
     * Reads the big-endian size from bytes 4-7 of a raw message.
     */
    public static int getMsgSize(byte[] Msg)
    {
      int value = 0;
      int octets = 4;

      for (int i=0; i<octets; i++)
      {
        value <<= 8;
        value += 0xFF & Msg[4+i];
      }
      return value;
    }

    /**
     * Returns a signed short, so IDs with bit 15 set come back negative: 0x8001 yields -32767,
     * which equals the int MID_LOGON_RSP (32769) only after masking with 0xFFFF.
     */
    public static short getMsgID(byte[] Msg)
    {
      short value = 0;
      int octets = 2;

      for (int i=0; i<octets; i++)
      {
        value <<= 8;
        value += 0xFF & Msg[10+i];
      }
      return value;
    }
  }


  // ------------------------------------------------------------------------------------------------

  public static class RxMsg extends RxBuffer
  {
    /**
     * Header values filled by the constructor; msgSize is the sender's figure, while size() is the
     * Length passed in.
     */
    public int msgSize;
    public int control;
    public int msgID;
    public int msgNo;

    /**
     * Reads the 16-byte header, stepping over the signature without checking it, since
     * isValidSignature does that. Subclass field initializers run after this constructor returns,
     * so they continue reading at offset 16.
     */
    public RxMsg(byte[] Data, int Length)
    {
      super(Data, Length);

      skip(signature.length);

      msgSize = unpackInt();
      control = unpackShort();
      msgID   = unpackShort();
      msgNo   = unpackInt();
    }

    byte[] buffer()
    {
      return super.data;
    }

    int bufferSize()
    {
      return super.size;
    }

    /**
     * Compares the first four array bytes with the signature, whatever the read cursor is.
     */
    boolean isValidSignature()
    {
      for (int i=0; i<signature.length; i++)
      {
        if (super.data[i] != signature[i])
          return false;
      }

      return true;
    }
  }


  // ------------------------------------------------------------------------------------------------


  public static class MsgRsp extends TxMsg
  {
    /**
     * Header-only acknowledgement: the ID gets the response bit and the request's number is
     * echoed, e.g. MsgRsp(MID_PING, 7) yields ID 0x8003, number 7, size 16.
     */
    public MsgRsp(int MsgID, int MsgNo)
    {
      super(32, MsgID | MID_RESPONSE_MASK);

      setMsgNo(MsgNo);
      setMsgSize();
    }
  }


  // Negative acknowledgement carrying a NAK_* status
  public static class MsgNak extends TxMsg
  {
    /**
     * Header plus a 4-byte status, 20 bytes in all.
     */
    public MsgNak(int MsgNo, int Status)
    {
      super(64, MID_NAK);

      setMsgNo(MsgNo);
      pack(Status);
      setMsgSize();
    }
  }

  public static class MsgNakBuf extends RxMsg
  {
    /**
     * Java runs the RxMsg constructor first, then field initializers in source order, then the
     * rest of this constructor, so status is read at offset 16 and errText after it. All the
     * parsing classes below rely on this order.
     */
    public int    status  = unpackInt();
    public String errText;

    public MsgNakBuf(byte[] Data, int Length)
    {
      super(Data, Length);

      // The text is optional and is read only when bytes remain after the status.
      if (!eom())
        errText = unpackString();
    }
  }


  // Ping
  public static class MsgPing extends TxMsg
  {
    public MsgPing()
    {
      super(16, MID_PING);

      setMsgSize();
    }
  }


  // Logon User Message
  public static class MsgLogon extends TxMsg
  {
    /**
     * Packs the user (20 chars max), the digest built from user, password, current time and
     * TimeDeltaMax, then the same time, TimeDeltaMax as 2 bytes, the 8-byte start sequence, the
     * event mask and two short strings. Without the digest, header and body take up to
     * 16+21+4+2+8+4+17+17 = 89 bytes, leaving 39 of the 128 for the digest.
     */
    public MsgLogon(String User, String Password, short TimeDeltaMax, long StartRxSequenceNo, int EventMask, String Iface, String SourceApp)
    {
      super(128, MID_LOGON);

      // Seconds since the epoch, truncated to int; the same value feeds the digest and is sent
      // beside it.
      int gmTime = (int) (System.currentTimeMillis() / 1000L);
      Digest digest = new Digest(User, Password, gmTime, TimeDeltaMax);

      pack(User, 20);
      pack(digest.buffer());
      pack(gmTime);
      pack(TimeDeltaMax);
      pack(StartRxSequenceNo);
      pack(EventMask);
      pack(Iface, 16);
      pack(SourceApp, 16);
      setMsgSize();
    }
  }

  // Buffered receive of Logon Response
  public static class MsgLogonRspBuf extends RxMsg
  {
    public String reconAddr   = unpackString();               // Address of server to which we should reconnect

    public byte   errorCode;
    public String errorText;
    public long   balance;
    public long   accBalance;
    public long   accLimit;
    public long   accAlarmLevel;
    public int    sysTime;
    public int    clientID;
    public int    nodeID;
    public int    lastMsgNo;
    public byte   mode;
    public String contentSrvAddr;
    public String setup;


    public MsgLogonRspBuf (byte[] Data, int Length)
    {
      super(Data, Length);
      // A non-empty reconnect address ends parsing, and every later field keeps its default of
      // zero or null.
      if (reconAddr.length() > 0)
        return;

      errorCode       = unpackByte();
      errorText       = unpackString();

      // On a non-zero error code the account fields are not read and stay at zero or null.
      if (errorCode != 0)
        return;

      balance         = unpackLong();
      accBalance      = unpackLong();
      accLimit        = unpackLong();
      accAlarmLevel   = unpackLong();
      sysTime         = unpackInt();
      clientID        = unpackInt();
      nodeID          = unpackInt();
      lastMsgNo       = unpackInt();
      mode            = unpackByte();
      contentSrvAddr  = unpackString();
      setup           = unpackString();
    }
  }


  public static class MsgLogoff extends TxMsg
  {
    public MsgLogoff()
    {
      super(16, MID_LOGOFF);

      setMsgSize();
    }
  }


  public static class MsgSend extends TxMsg
  {
    /**
     * Body order must match MsgSendBuf: TOC byte, service, sub-service, destination, tag,
     * reference number, flags, lifetime, delivery time, rating byte, source address, then message
     * and OBS as length-prefixed blocks, then the TLVs. ObsStuff, BillingCode and SubscrStuff are
     * dereferenced, so none may be null; an empty OBS sends just a zero length.
     */
    public MsgSend(int     TOC,
                   String  Service,
                   String  SubService,
                   String  DestAddr,
                   String  OriginatorTag,
                   long    AccRefNo,
                   int     Flags,
                   int     MaxLifetime,
                   int     DeliveryTime,
                   int     AdultRating,
                   String  SourceAddr,
                   byte[]  Message,
                   int     MessageSize,
                   int     DataCoding,
                   OBS     ObsStuff,
                   String  BillingCode,
                   Subscr  SubscrStuff)
    {
      super(4096, MID_SEND);

      pack((byte) TOC);
      pack(Service, 16);
      pack(SubService, 16);
      pack(DestAddr, 128);         //  Destination address
      pack(OriginatorTag, 8);      //  Reference tag (up to 8 chars)
      pack(AccRefNo);
      pack(Flags);
      pack(MaxLifetime);
      pack(DeliveryTime);
      pack((byte) AdultRating);
      pack(SourceAddr, 32);
      pack(MessageSize, Message);
      pack(ObsStuff.size(), ObsStuff.buffer());

      // Always sent, as a five-byte TLV.
      packTLV(TLV_DATA_CODING, (byte) DataCoding);

      // Omitted when empty; otherwise the TLV length is the character count of BillingCode.
      if (BillingCode.length() > 0)
        packTLV(TLV_BILLING_CODE, BillingCode.length(),  BillingCode.getBytes());

      if (SubscrStuff.size() > 0)
        packTLV(TLV_SUBSCR_DATA, SubscrStuff.size(), SubscrStuff.buffer());

      setMsgSize();
    }
  }


  public static class MsgSendBuf extends RxMsg
  {
    /**
     * Reads in the order MsgSend packs, up to the source address; the constructor reads the
     * message block, and the OBS block and TLVs after it are left unread.
     */
    public int    toc           = unpackByte();
    public String service       = unpackString();
    public String subService    = unpackString();
    public String address       = unpackString();
    public String tag           = unpackString();
    public long   refNo         = unpackLong();
    public int    flags         = unpackInt();
    public int    validity      = unpackInt();
    public int    timeMask      = unpackInt();
    public int    adultRating   = unpackByte();
    public String spoofAddr     = unpackString();

    public byte[] data;
    public OBS    obs;

    public MsgSendBuf(byte[] Data, int Length)
    {
      super(Data, Length);

      // Two-byte unsigned length, then exactly that many body bytes; zero yields an empty array
      // rather than null.
      int Size = unpackShort();

      if (Size > 0)
      {
        data = new byte[Size];
        unpack(data);
      }
      else
        data = new byte[0];
    }
  }


  // ------------------------------------------------------------------------------------------------

  public static class MsgRequest extends TxMsg
  {
    /**
     * Same scheme as MsgSend with a different field set: no destination or message block, but a
     * source address, a tag and an 8-byte request sequence number; no data-coding TLV is added.
     */
    public MsgRequest(int     TOC,
                      String  Service,
                      String  SubService,
                      long    AccRefNo,
                      String  SrcAddr,
                      String  SrcTag,
                      int     Flags,
                      long    RequestSequenceNo,
                      int     MaxLifetime,
                      int     DeliveryTime,
                      int     AdultRating,
                      OBS     ObsStuff,
                      String  BillingCode,
                      Subscr  SubscrStuff)
    {
      super(4096, MID_REQUEST);

      pack((byte) TOC);
      pack(Service, 16);
      pack(SubService, 16);
      pack(AccRefNo);
      pack(SrcAddr, 64);
      pack(SrcTag, 255);
      pack(Flags);
      pack(RequestSequenceNo);
      pack(MaxLifetime);
      pack(DeliveryTime);
      pack((byte) AdultRating);
      pack(ObsStuff.size(), ObsStuff.buffer());

      if (BillingCode.length() > 0)
        packTLV(TLV_BILLING_CODE, BillingCode.length(),  BillingCode.getBytes());

      if (SubscrStuff.size() > 0)
        packTLV(TLV_SUBSCR_DATA, SubscrStuff.size(), SubscrStuff.buffer());

      setMsgSize();
    }

    /**
     * Adds a pair after everything already packed, TLVs included, and refreshes the header size;
     * it always returns true.
     */
    boolean append(String ParamName, String ParamValue)
    {
      pack(ParamName, 16);
      pack(ParamValue, 127);

      setMsgSize();

      return true;
    }
  }


  public static class MsgRequestBuf extends RxMsg
  {
    /**
     * Field order mirrors MsgRequest; param holds the value sent in the source-tag position.
     */
    public int    toc           = unpackByte();
    public String service       = unpackString();
    public String subService    = unpackString();
    public long   refNo         = unpackLong();
    public String  addr         = unpackString();
    public String param         = unpackString();
    public int    flags         = unpackInt();
    public long   seqNo         = unpackLong();
    public int    validity      = unpackInt();
    public int    timeMask      = unpackInt();
    public int    adultRating   = unpackByte();

    public byte[] data;
    public OBS    obs;

    public MsgRequestBuf(byte[] Data, int Length)
    {
      super(Data, Length);

      // Length-prefixed block after the rating, read the same way as in MsgSendBuf.
      int Size = unpackShort();

      if (Size > 0)
      {
        data = new byte[Size];
        unpack(data);
      }
      else
        data = new byte[0];
    }
  }


  public static class MsgConfirm extends TxMsg
  {
    public MsgConfirm(long RequestSequenceNo, int Flags, boolean userAck)
    {
      // 16 + 8 + 4 + 1 = 29 bytes, which fits the 32-byte buffer.
      super(32, MID_CONFIRM);

      pack(RequestSequenceNo);
      pack(Flags);
      pack((byte) (userAck ? 'Y' : 'N'));

      setMsgSize();
    }
  }


  public static class MsgConfirmBuf extends RxMsg
  {
    public long    seqNo    = unpackLong();
    public int     flags    = unpackInt();
    /**
     * True only for the byte 'Y'; any other value reads as false.
     */
    public boolean yn       = (unpackByte() == 'Y');

    public MsgConfirmBuf(byte[] Data, int Length)
    {
      super(Data, Length);
    }
  }


  public static class MsgReceiveBuf extends RxMsg
  {
    /**
     * Initializers read the fields that have one, in source order; mobileCode, esmClass and
     * dataCoding have none and are read at the end of the constructor. The wire order is therefore
     * the initializer order, then the constructor's reads.
     */
    public long    seqNo        = unpackLong();
    public int     flags        = unpackInt();
    public long    balance      = unpackLong();
    public long    accBalance   = unpackLong();
    public int     toc          = unpackByte();
    public int     networkID    = unpackInt();
    public String  mobileCode;
    public int     adultRating  = unpackByte();
    public byte    esmClass;
    public byte    dataCoding;
    public String  service      = unpackString();
    public long    value        = unpackLong();
    public int     sentTime     = unpackInt();
    public String  fromAddress  = unpackString();             // Source address
    public String  toAddress    = unpackString();             // Destination address
    public String  toTag        = unpackString();
    public byte[]  data;
    public String  clientName;
    public String  url;
    public String  xmlVer;

    public MsgReceiveBuf(byte[] Data, int Length)
    {
      super(Data, Length);

      int Size = unpackShort();

      if (Size > 0)
      {
        data = new byte[Size];
        unpack(data);
      }
      else
        data = new byte[0];

      // One byte between the message body and clientName is passed over unread.
      skip(1);
      clientName = unpackString();
      url = unpackString();
      xmlVer = unpackString();
      mobileCode = unpackString();
      esmClass = unpackByte();
      dataCoding = unpackByte();
    }
  }


  public static class MsgResultBuf extends RxMsg
  {
    /**
     * Initializers read seqNo through toc in source order; obsValue and mobileCode, though
     * declared among them, are read later in the constructor.
     */
    public long    seqNo        = unpackLong();
    public long    refNo        = unpackLong();
    public int     flags        = unpackInt();
    public long    balance      = unpackLong();
    public long    accBalance   = unpackLong();
    public int     networkID    = unpackInt();
    public String  mobileCode;
    public String  address      = unpackString();
    public String  service      = unpackString();
    public int     resultCode   = unpackInt();
    public String  resultText   = unpackString();
    public int     subCode      = unpackInt();
    public long    obsValue;
    public int     toc          = unpackByte();
    public String  xml;
    public String  clientName;
    public String  url;
    public String  xmlVer;
    public int     prValue;


    public MsgResultBuf(byte[] Data, int Length)
    {
      super(Data, Length);

      obsValue   = unpackLong();
      xml        = unpackString();
      clientName = unpackString();
      url        = unpackString();
      xmlVer     = unpackString();
      mobileCode = unpackString();
      prValue    = unpackInt();
    }
  }


  public static class MsgDialogueBuf extends RxMsg
  {
    /**
     * Initializers read balance through xmlVer; mobileCode and prValue follow them on the wire.
     */
    public long    balance      = unpackLong();
    public long    accBalance   = unpackLong();
    public int     sessionID    = unpackInt();
    public int     networkID    = unpackInt();
    public String  mobileCode;
    public int     scriptLineNo = unpackInt();
    public int     toc          = unpackByte();
    public int     dialogueID   = unpackByte();
    public String  networkSID   = unpackString();
    public String  script      = unpackString();
    public String  addressFrom  = unpackString();
    public String  addressTo    = unpackString();
    public String  p1           = unpackString();
    public String  p2           = unpackString();
    public String  service      = unpackString();
    public String  clientName   = unpackString();
    public String  url          = unpackString();
    public String  xmlVer       = unpackString();
    public int     prValue;

    public MsgDialogueBuf(byte[] Data, int Length)
    {
      super(Data, Length);

      mobileCode = unpackString();
      prValue    = unpackInt();
    }
  }

  public static class MsgDialogueReply extends TxMsg
  {
    /**
     * Body: dialogue ID as one byte, index and key as 4 bytes each, the text as a length-prefixed
     * block, then a zero byte. The length is Data.length(), a character count, while the bytes
     * come from Data.getBytes().
     */
    public MsgDialogueReply(int DialogueID, int DialogueIndex, int Key, String Data)
    {
      super(4096, MID_DIALOGUE_REPLY);

      pack((byte) DialogueID);
      pack(DialogueIndex);
      pack(Key);

      pack(Data.length(), Data.getBytes());         //  Reply text
      pack((byte) 0);

      setMsgSize();
    }
  }


  public static class MsgQueryResult extends TxMsg
  {
    /**
     * Category byte, a 'Y'/'N' flag, then the 8-byte sequence code, which is packed whatever the
     * flag says: 26 bytes in all.
     */
    public MsgQueryResult(int Category, boolean useSequenceNo, long SequenceCode)
    {
      super(128, MID_QUERY_RESULT);

      pack((byte) Category);

      pack((byte) (useSequenceNo ? 'Y' : 'N'));
      pack(SequenceCode);

      setMsgSize();
    }
  }


  public static class MsgParamSet extends TxMsg
  {
    /**
     * String variant: type tag first, then name and value; MsgParamGetRsp puts the name before the
     * tag instead.
     */
    public MsgParamSet(String ParamName, String ParamValue)
    {
      super(512, MID_PARAM_SET);

      pack(PT_STRING);
      pack(ParamName, 32);
      pack(ParamValue, 128);

      setMsgSize();
    }

    /**
     * Integer variant: PT_INT32 tag, name, then a 4-byte value.
     */
    public MsgParamSet(String ParamName, int ParamValue)
    {
      super(128, MID_PARAM_SET);

      pack(PT_INT32);
      pack(ParamName, 32);
      pack(ParamValue);
      setMsgSize();
    }
  }


  public static class MsgParamGet extends TxMsg
  {
    public MsgParamGet(String ParamName)
    {
      super(64, MID_PARAM_GET);

      pack(ParamName, 32);

      setMsgSize();
    }
  }


  public static class MsgParamGetBuf extends RxMsg
  {
    /**
     * The body is a single zero-terminated parameter name.
     */
    public String paramName = unpackString();

    public MsgParamGetBuf(byte[] Data, int Length)
    {
      super(Data, Length);
    }
  }


  public static class MsgParamGetRsp extends TxMsg
  {
    /**
     * Name first, then type tag and value, the order MsgParamGetRspBuf reads back.
     */
    public MsgParamGetRsp(String ParamName, String ParamValue)
    {
      super(256, MID_PARAM_GET_RSP);

      pack(ParamName, 32);
      pack(PT_STRING);
      pack(ParamValue, 128);

      setMsgSize();
    }

    public MsgParamGetRsp(String ParamName, int ParamValue)
    {
      super(64, MID_PARAM_GET_RSP);

      pack(ParamName, 32);
      pack(PT_INT32);
      pack(ParamValue);

      setMsgSize();
    }
  }


  public static class MsgParamGetRspBuf extends RxMsg
  {
    public String paramName = unpackString();
    public byte   paramType = unpackByte();
    public String str;
    int           num;

    public MsgParamGetRspBuf(byte[] Data, int Length)
    {
      super(Data, Length);

      // Only the two tags this file writes are decoded; for any other tag, str and num keep their
      // defaults and the value is left unread.
      switch (paramType)
      {
        case PT_STRING: str = unpackString();
                break;
        case PT_INT32: num = unpackInt();
                break;
      }
    }
  }

  public static class MsgControlBuf extends RxMsg
  {
    /**
     * The whole body is one zero-terminated string.
     */
    public String xml = unpackString();

    public MsgControlBuf(byte[] Data, int Length)
    {
      super(Data, Length);
    }
  }


  public static class MsgErrorBuf extends RxMsg
  {
    /**
     * Body is a 4-byte code followed by a zero-terminated text.
     */
    public int     errorCode = unpackInt();
    public String  errorText = unpackString();

    public MsgErrorBuf(byte[] Data, int Length)
    {
      super(Data, Length);
    }
  }
}
