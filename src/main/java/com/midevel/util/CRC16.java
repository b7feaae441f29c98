package com.midevel.util;

/**
 * Reflected CRC-16, polynomial 0xA001, initial value 0 and no final XOR, taken one octet at a time.
 */
public class CRC16
{
	public static int calc(int crc, byte octet)
	{
		// Masking to 0xFF stops negative bytes from sign-extending into the upper bits.
		crc ^= octet & 0xFF;
		for (int bit = 0; bit < 8; bit++)
			crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
		return crc;
	}
}
