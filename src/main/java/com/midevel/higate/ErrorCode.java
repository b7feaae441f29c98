/*
 * Integer error codes grouped as constants. Dictionary.create() passes ERROR_CONFIG to
 * HigateException when a parameter name is invalid or already taken. ERROR_NONE is 0, specific
 * failures run from 1 to 22 with no gaps, and ERROR_UNKNOWN stands apart at 255, which still fits
 * in one unsigned byte.
 */
package com.midevel.higate;

public class ErrorCode
{
	//Error codes
	public static final int ERROR_NONE = 0;
	public static final int ERROR_CONFIG = 1;
	public static final int ERROR_BAD_LOGIN_NAME = 2;
	public static final int ERROR_BAD_GATEWAY = 3;
	public static final int ERROR_NO_CONNECTION = 4;
	public static final int ERROR_ON_CONNECT = 5;
	public static final int ERROR_SOCKET = 6;
	public static final int ERROR_PORT = 7;
	public static final int ERROR_DLL_LOAD = 8;
	public static final int ERROR_INVALID_PARAM = 9;
	public static final int ERROR_RX_OVERVFLOW = 10;
	public static final int ERROR_DISALLOWED_OP = 11;
	public static final int ERROR_BAD_PASSWORD = 12;
	public static final int ERROR_BAD_AUDIT_TRAIL = 13;
	public static final int ERROR_FUNCTION_TBD = 14;
	public static final int ERROR_REFNO_NOT_FOUND = 15;
	public static final int ERROR_SEQNO_NOT_FOUND = 16;
	public static final int ERROR_CONFIG_PARAM = 17;
	public static final int ERROR_INVALID_LOGFILE = 18;
	public static final int ERROR_EXCEPTION = 19;
	public static final int ERROR_INVALID_TRACE = 20;
	public static final int ERROR_COMM_TX_OVERRUN = 21;
	public static final int ERROR_LOGIN_FAILED = 22;
	public static final int ERROR_UNKNOWN = 255;
}
