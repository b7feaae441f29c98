package com.midevel.higate;

import com.midevel.util.CRC16;

/**
 * Higate frame protocol implementation
 */
@SuppressWarnings("all")
public class Frame
{
	//ASCII control codes
	private static final byte ASCII_STX = 0x02;
	private static final byte ASCII_ETX = 0x03;
	private static final byte ASCII_DLE = 0x10;
	private static final byte ASCII_SYN = 0x16;

	//Receive state invariants
	private static final byte RCV_ARM = 0x01;
	private static final byte RCV_STX = 0x02;
	private static final byte RCV_DAT = 0x03;
	private static final byte RCV_ETX = 0x04;
	private static final byte RCV_CRC1 = 0x05;
	private static final byte RCV_CRC2 = 0x06;
	private static final byte RCV_RDY = 0x07;

	//frame receive state
	private byte rxState = RCV_ARM;

	//Interface to parent class
	protected interface EventHandler
	{
		public void onFrameReceive(Frame frame, byte[] dataBuf, int dataSize);
		public boolean onFrameSend(Frame frame, byte[] frameBuf, int frameSize);
		public void onFrameError(Frame frame, String msg);
	}
	EventHandler eventHandler = null;

	public byte[] rxBuffer;
	private byte[] txBuffer;

	/**
	 * Constructor for Frame protocol, bufSize is maximum size of PDU
	 */
	Frame(EventHandler handler, int bufSize)
	{
		// rxBuffer holds an unescaped PDU of up to bufSize bytes. txBuffer holds the whole escaped
		// frame, so a sent PDU can be at most bufSize - 7 bytes, and less when it contains DLE.
		eventHandler = handler;
		rxBuffer = new byte[bufSize];	//receive buffer
		txBuffer = new byte[bufSize];	//send buffer
		reset();
	}

	/**
	 * Force frame receipt mode reset
	 */
	void reset() {rxState = RCV_ARM;}

	//Receive frame handler
	private int rxCRC = 0;	//Running CRC calcultation
	private int rxIdx = 0;		//index into receive buffer

	/**
	 * Receive method, called when bytes received from network
	 * pktSize is the number of valid bytes in pktBuf
	 */
	void receive(byte[] pktBuf, int pktSize)
	{
		// Wire format is SYN DLE STX, data with DLE doubled, DLE ETX, then CRC low and high bytes.
		// The CRC covers the unescaped data plus ETX.
		for(int i=0; i<pktSize; i++)
		{
			byte octet = pktBuf[i];
			switch (rxState)
			{
				// Anything before DLE is skipped, including the leading SYN.
				case RCV_ARM:
					if (octet == ASCII_DLE)
						rxState = RCV_STX;
					break;

				case RCV_STX:
					if (octet == ASCII_STX)
					{
						rxCRC = 0;
						rxIdx = 0;
						rxState = RCV_DAT;
					}
					else
					{
						rxState = RCV_ARM;
						eventHandler.onFrameError(this, "Rx Framing error");
					}
					break;

				case RCV_DAT:
					// A lone DLE may start an escape or the trailer. An overflow drops the partial
					// frame.
					if (octet == ASCII_DLE)
						rxState = RCV_ETX;
					else
						if (rxIdx >= rxBuffer.length)
						{
							rxState = RCV_ARM;
							eventHandler.onFrameError(this, "Rx Buffer overflow");
						}
						else
						{
							rxBuffer[rxIdx++] = octet;
							rxCRC = CRC16.calc(rxCRC, octet);
						}
						break;

				case RCV_ETX:
					// DLE ETX ends the data and DLE DLE is one data byte. DLE STX restarts and
					// discards the partial data. Any other byte drops the frame without an error
					// callback.
					if (octet == ASCII_ETX)
					{
						rxState = RCV_CRC1;
						rxCRC = CRC16.calc(rxCRC, octet);	//include ETX in CRC calculation
					}
					else if (octet == ASCII_STX)	//DLE STX restarts the frame
						{
							rxCRC = 0;
							rxIdx = 0;
							rxState = RCV_DAT;
						}
					else if (octet == ASCII_DLE)		//escaped DLE is data
						 {
						 	if (rxIdx >= rxBuffer.length)
							{
								rxState = RCV_ARM;
								eventHandler.onFrameError(this, "Rx Buffer overflow");
							}
							else
							{
								rxState = RCV_DAT;
								rxBuffer[rxIdx++] = octet;
								rxCRC = CRC16.calc(rxCRC, octet);
							}
						 }
					else rxState = RCV_ARM;	//End of frame, but possible new frame starting
					break;

				case RCV_CRC1:
					rxCRC = CRC16.calc(rxCRC, octet);
					rxState = RCV_CRC2;
					break;

				case RCV_CRC2:
					rxCRC = CRC16.calc(rxCRC, octet);
					// The running CRC over data, ETX and both received CRC bytes must come out
					// zero for the frame to be accepted.
					if (rxCRC != 0)
					{
						rxState = RCV_ARM;
						eventHandler.onFrameError(this, "CRC Error");
					}
					else
					{
						rxState = RCV_RDY;
						// The handler gets rxBuffer itself, and the next frame overwrites it. Copy
						// the data before returning if it must be kept.
						eventHandler.onFrameReceive(this, rxBuffer, rxIdx);
						rxState = RCV_ARM;
					}
					break;
			}
		}
	}

	/**
	 * Synchronized because all senders share txBuffer. receive is not synchronized.
	 */
	synchronized boolean send(byte[] pduBuf, int pduSize)
	{
		int crc = 0;
		int txIdx = 0;
		txBuffer[txIdx++] = ASCII_SYN;
		txBuffer[txIdx++] = ASCII_DLE;
		txBuffer[txIdx++] = ASCII_STX;

		//Constuct dataFrame with escaped inner PDU so that if (any) DLE it it's found in the PDU it is preceeded by another DLE
		for(int i=0; i<pduSize; i++)
		{
			// Leaves room for a doubled DLE.
			if (txIdx + 2 > txBuffer.length)
			{
				eventHandler.onFrameError(this, "Tx Buffer overflow");
				return false;
			}
			else
			{
				byte octet = pduBuf[i];
				if (octet == ASCII_DLE)
					txBuffer[txIdx++] = ASCII_DLE;
				txBuffer[txIdx++] = octet;
				crc = CRC16.calc(crc, octet);
			}
		}

		//room for DLE, ETX and two CRC bytes
		if (txIdx + 4 > txBuffer.length)
		{
			eventHandler.onFrameError(this, "Tx Buffer overflow");
			return false;
		}

		txBuffer[txIdx++] = ASCII_DLE;
		txBuffer[txIdx++] = ASCII_ETX;
		crc = CRC16.calc(crc, ASCII_ETX);
		// CRC is sent low byte first, as the receiver's check expects.
		txBuffer[txIdx++] = (byte)(crc & 0xFF);
		txBuffer[txIdx++] = (byte)(crc >>> 8);

		//Send the inner PDU
		return eventHandler.onFrameSend(this, txBuffer, txIdx);
	}
}
