/*
 * Hashes login data with MD5. The string BEGIN.name.password.gmTime.timeDeltaMax.END, in the
 * platform default charset, becomes a 16-byte digest that buffer() returns, or null if MD5 is
 * unavailable.
 */
package com.midevel.higate;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

//====================================================
// Digest
//====================================================
public class Digest
{
	private byte[] data = null;

	public Digest(String loginName, String loginPassword, int gmTime, short timeDeltaMax)
	{
		String s = "";

		s += "BEGIN.";
		s += loginName;
		s += ".";
		s += loginPassword;
		s += ".";
		s += gmTime;
		s += ".";
		s += timeDeltaMax;
		s += ".END";

		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			data = md.digest(s.getBytes());
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			data = null;
		}
	}

	public byte[] buffer() {return data;}
}
