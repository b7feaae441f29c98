/*
 * Stores the callback, log and dictionary it is given, plus an address, user name and password set
 * through setters. The class itself only keeps these values and does nothing with them.
 */
package com.midevel.higate;

public class Transfer
{
	private EventHandler eventHandler = null;
	private Log log = null;
	Dictionary dictionary = null;
	private String address = "";
	private String name = "";
	private String password = "";

	public Transfer(EventHandler eventHandler, Log log, Dictionary dictionary)
	{
		this.eventHandler = eventHandler;
		this.log = log;
		this.dictionary = dictionary;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public void setUsername(String name)
	{
		this.name = name;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	/**
	 * Callback that receives an offset, credentials, an address and port, a remote path and flags,
	 * and answers with a boolean.
	 */
	interface EventHandler {
		boolean onTransferStream(
			long offset, String user, String pass, String addr, int port,
			int tmout, int rtry, String remote_path, int flags);
	}

}
