package com.midevel.higate;

/**
 * Thrown by the library; code is an ErrorCode value.
 */
public class HigateException extends Exception
{
	private int code;

	public HigateException(int code, String className, String method, String text, Throwable cause)
	{
		// The message reads "class.method: text", for example "com.midevel.higate.Controller.open:
		// No LogonName".
		super(className + "." + method + ": " + text, cause);
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}
