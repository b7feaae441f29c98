/*
 * Keeps a named, typed registry of values in a sorted map. The constructor preloads the built-in
 * entries, while create() and delete() manage user-defined ones and also track names under the
 * OBS.Ext. prefix in a second map. Each entry is a Var that holds one value slot per type and, if
 * resettable, a Default copy that reset() can restore. Map access goes through synchronized
 * methods, but Var fields are public and are read or written directly, as main() does. Walking by
 * index relies on one shared iterator that keyAt() rebuilds at index 0.
 */
package com.midevel.higate;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

/**
* Listing of globals, parameters and results<BR>
*/
@SuppressWarnings("all")
public class Dictionary
{
	//Param types
	public static final int UNK = 0x00;
	/**
	 * Type codes kept in Var.type. UNK and PTR get no starting value in setDefault(), and PTR is
	 * only reached when setBinary() switches a BIN entry.
	 */
	public static final int STR = 0x01;
	public static final int INT = 0x02;
	public static final int LNG = 0x03;
	public static final int BLN = 0x04;
	public static final int DBL = 0x05;
	public static final int BIN = 0x06;
    public static final int PTR = 0x07;

	/**
	 * Compared against the first 8 characters of a name to decide whether the entry also goes into
	 * obsMap.
	 */
	private static final String prefixOBSExt = "OBS.Ext."; // 8 Chars

	/**
	 * Values that Var.reset() restores. It is only created for resettable entries, and resetOnUse
	 * must be true before reset() uses it.
	 */
	public class Default
	{
		public String str = ""; public double dbl; public int num; public long lng; public boolean bln;
		public boolean resetOnUse = false;

		Default() {}
	}

	/**
	 * One dictionary entry. type selects which value field is meaningful, and def is non-null only
	 * when the entry was built as resettable.
	 */
	public class Var
	{
		public String name; public int type; public boolean userDefined, event, readOnly; public int maxSize;
		public Default def;
		//VALUE
		public String str; public double dbl; public int num; public long lng; public boolean bln; public byte[] bin;

		public Var(String name, int type, boolean resetable, boolean userDefined, boolean event, boolean readOnly)
		{
			this.name = name; this.type = type; this.userDefined = userDefined; this.event = event;
            this.readOnly = readOnly; maxSize = 0; def = resetable ? new Default() : null;
			setDefault();
		}

		/**
		 * Same as the constructor above but with maxSize, which only setBinary() checks; 0 means
		 * no limit.
		 */
		public Var(String name, int type, boolean resetable, boolean userDefined, boolean event, boolean readOnly, int maxSize)
		{
			this.name = name; this.type = type; this.userDefined = userDefined; this.event = event;
            this.readOnly = readOnly; this.maxSize = maxSize; def = resetable ? new Default() : null;
			setDefault();
		}

		/**
		 * Starts the value slot for the entry's type. BIN gets an empty array so its length can be
		 * read, as main() does.
		 */
		private void setDefault()
		{
			switch (type)
			{
				case STR: str = ""; break;
				case DBL: dbl = 0; break;
				case INT: num = 0; break;
				case LNG: lng = 0; break;
				case BLN: bln = false; break;
				case BIN: bin = new byte[0]; break;
			}
		}

		/**
		 * Stores a binary value and switches the type between BIN and PTR according to isPointer.
		 * buf must not be null, since its length is read. With maxSize 20, a 21-byte buf returns
		 * false and nothing changes. A pointer keeps the caller's array itself, while BIN takes a
		 * copy. An empty buf leaves bin null rather than an empty array.
		 */
		boolean setBinary(byte[] buf, boolean isPointer)
		{
			if ((type != BIN) && (type != PTR))
				return false;

			if ((maxSize != 0) && (maxSize < buf.length))
				return false;

			//Clear value
			if (bin != null)
				if (type == BIN)
					bin = null;

			type = isPointer? PTR : BIN;

			if (buf.length > 0)
				if (isPointer)
					bin = buf;
				else
				{
					bin = new byte[buf.length];
					System.arraycopy(buf, 0, bin, 0, buf.length);
				}
			else
				bin = null;

			return true;
		}

		/**
		 * Each setDefault overload sets the current value and the stored default together. It
		 * returns false unless the entry is resettable and of the matching type.
		 */
		boolean setDefault(String value)
		{
			if (def == null || type != STR)
				return false;

			str = value;
			def.str = value;
			return true;
		}

		boolean setDefault(double value)
		{
			if (def == null || type != DBL)
				return false;

			dbl = value;
			def.dbl = value;
			return true;
		}

		/**
		 * Accepts both INT and LNG entries and writes the value to num and lng alike, so either
		 * slot holds it; 5 sets num=5 and lng=5.
		 */
		boolean setDefault(int value)
		{
			if (def == null || (type != INT && type != LNG))
				return false;

			num = value; lng = value;
			def.num = value; def.lng = value;
			return true;
		}

		boolean setDefault(boolean value)
		{
			if (def == null || type != BLN)
				return false;

			bln = value;
			def.bln = value;
			return true;
		}

		/**
		 * Restores the stored default only when resetOnUse is set. Binary, pointer and unknown
		 * types return false, since Default has no slot for them.
		 */
		boolean reset()
		{
			if (def == null || !def.resetOnUse)
				return false;

			switch (type)
			{
				case STR: str = def.str; return true;
				case DBL: dbl = def.dbl; return true;
				case INT: num = def.num; return true;
				case LNG: lng = def.lng; return true;
				case BLN: bln = def.bln; return true;
			}

			return false;
		}

		/**
		 * Returns false and changes nothing for entries built without a Default.
		 */
		boolean setResetOnUse(boolean onUse)
		{
			if (def == null)
				return false;

			def.resetOnUse = onUse;
			return true;
		}

		boolean getResetOnUse()
		{
			if (def != null)
				return def.resetOnUse;
			else
				return false;			
		}

		boolean isString() {return type == STR;}
		boolean isDouble() {return type == DBL;}
		boolean isInteger() {return type == INT;}
		boolean isLong() {return type == LNG;}
		boolean isBoolean() {return type == BLN;}
		boolean isBinary() {return (type == BIN) || (type == PTR);}
		boolean isPointer() {return  type == PTR;}
		boolean isResetable() {return (def != null);}
		boolean isResetOnUse() {return def != null && def.resetOnUse;}
	}

	/**
	 * Master map of all entries, sorted by name, so keyAt() walks them in alphabetical order.
	 */
	private TreeMap<String, Var> map = new TreeMap<String, Var> ();
	/**
	 * Live key view of map, plus the shared iterator that keyAt() advances; readers of mapSet see
	 * later adds and removes.
	 */
	public Set mapSet = map.keySet(); public Iterator it = mapSet.iterator();
	/**
	 * Holds only user-created entries whose names begin with OBS.Ext.; these are the same Var
	 * objects that are in map.
	 */
	private TreeMap<String, Var> obsMap = new TreeMap<String, Var> ();
	public Set obsMapSet = obsMap.keySet();
	/**
	 * delete() resets this to null when the entry it names is removed.
	 */
	public String lastName = null;
	public synchronized int count() {return map.size();}

	/**
	 * Creates and stores an entry without validation. An existing entry of the same name is
	 * replaced, and obsMap is not updated.
	 */
	public synchronized Var add(String name, int type, boolean resetable, boolean userDefined, boolean event, boolean readOnly)
	{
		Var v = new Var(name, type, resetable, userDefined, event, readOnly);
		map.put(name, v);
		return v;
	}

	public synchronized Var add(String name, int type, boolean resetable, boolean userDefined, boolean event, boolean readOnly, int maxSize)
	{
		Var v = new Var(name, type, resetable, userDefined, event, readOnly, maxSize);
		map.put(name, v);
		return v;
	}

	/**
	 * Removes any entry, built-in or user-defined, and leaves obsMap and lastName unchanged;
	 * compare delete().
	 */
	public synchronized boolean del(String name) {return map.remove(name) != null;}

	public synchronized Var find(String name) {return map.get(name);}

	/**
	 * Returns keys in sorted order by advancing one shared iterator, so idx only matters when it
	 * is 0 or less, which restarts the walk. A pass must start at 0 and go in order. Once the
	 * iterator runs out, every call returns the last key. Because the iterator is shared, two
	 * callers walking at once interleave.
	 */
	public synchronized String keyAt(int idx)
	{
		if (idx <= 0) it = mapSet.iterator();
		if (it.hasNext())
			return (String)it.next();
		else
			return map.lastKey();
	}

	/**
	 * Validates and adds a user-defined, resettable, writable, non-event entry. The trimmed name
	 * must be 1 to 128 characters, start with a letter and hold only letters, digits and dots; a
	 * duplicate throws. For example, " OBS.Ext.Fee " trims to 11 characters and passes. It is
	 * longer than the 8-character prefix and starts with it, so it also goes into obsMap.
	 */
	public synchronized Var create(String paramName, int paramType) throws HigateException
	{
		paramName = paramName.trim();
		if (paramName.length() > 128 || paramName.length() == 0)
			throw new HigateException(ErrorCode.ERROR_CONFIG, getClass().getName(), "create", "Invalid Param name length", null);

		if (!Character.isLetter(paramName.charAt(0)))
			throw new HigateException(ErrorCode.ERROR_CONFIG, getClass().getName(), "create", "Param must start with an alpha character", null);

		for(int i=1; i<paramName.length(); i++)
		{
			char c = paramName.charAt(i);
			if (!Character.isLetterOrDigit(c) && (c != '.'))
				throw new HigateException(ErrorCode.ERROR_CONFIG, getClass().getName(), "create", "Invalid character in Param name", null);
		}

		if (find(paramName) != null)
			throw new HigateException(ErrorCode.ERROR_CONFIG, getClass().getName(), "create", "Parameter already exists", null);

		Var newParam = add(paramName, paramType, true, true, false, false);

		if (paramName.length() > prefixOBSExt.length() &&
			paramName.substring(0, prefixOBSExt.length()).compareTo(prefixOBSExt) == 0)
				obsMap.put(paramName, newParam);
		return newParam;
	}

	/**
	 * Removes only entries made by create(); built-in names return false. It also drops the entry
	 * from obsMap and clears lastName if lastName named this entry.
	 */
	public synchronized boolean delete(String paramName)
	{
		Var p = find(paramName);
		if (p != null && p.userDefined)
		{
			map.remove(paramName);
			if (paramName.equals(lastName)) lastName = null;
			if (paramName.length() >= prefixOBSExt.length() &&
				paramName.substring(0, prefixOBSExt.length()).compareTo(prefixOBSExt) == 0)
					obsMap.remove(paramName);
			return true;
		}
		else
			return false;
	}

	/**
	 * Preloads the built-in entries, with flags in the order resetable, userDefined, event,
	 * readOnly. The first block is read-only, non-resettable information. The Result, Receive,
	 * Dialogue, Credit, Limit and Last entries are mostly read-only events. The Transfer counts
	 * and Stats are writable events.
	 */
	public Dictionary()
	{
		add("ConfigFilename", STR, false, false, false, true);
		add("PlatformName", STR, false, false, false, true);
		add("PlatformVersion", STR, false, false, false, true);
		add("AppName", STR, false, false, false, true);
		add("APIName", STR, false, false, false, true);
		add("APIVersion", STR, false, false, false, true);
		add("DLLSignature", STR, false, false, false, true);
		add("DLLPath", STR, false, false, false, true);
		add("DLLName", STR, false, false, false, true);
		add("DLLVersion", STR, false, false, false, true);
		add("DLLCreated", STR, false, false, false, true);
		add("DLLComment", STR, false, false, false, true);

		add("Proxy.Name", STR, false, false, false, true);
		add("Proxy.Version", STR, false, false, false, true);
		add("Proxy.Created", STR, false, false, false, true);
		add("Proxy.Comment", STR, false, false, false, true);

		add("Component.Name", STR, false, false, false, true);
		add("Component.Type", STR, false, false, false, true);	//Type of component
		add("Component.Version", STR, false, false, false, true);
		add("Component.Created", STR, false, false, false, true);
		add("Component.Comment", STR, false, false, false, true);

		add("Jar.Version", STR, false, false, false, true);
		add("Jar.Created", STR, false, false, false, true);
		add("Jar.Comment", STR, false, false, false, true);

		add("LogonID", INT, false, false, false, true);
		add("LogonName", STR, false, false, false, true);
		add("Gateway", STR, false, false, false, true);
		add("Mode", STR, false, false, false, true);
		add("Log", STR, false, false, false, true);
		add("Trace", STR, false, false, false, true);
		add("Monitor", STR, false, false, false, true);
		add("TraceIsConnected", BLN, false, false, false, true);
		add("MonitorIsConnected", BLN, false, false, false, true);
		add("EnableSSL", BLN, false, false, false, true);		//Transport level SSL encryption
		add("EnableBeeps", BLN, false, false, false, true);
		add("EnableMonitor", BLN, false, false, false, true);
		add("EnableLogEvents", BLN, false, false, false, true);
		add("EnableLogToTrace", BLN, false, false, false, true);
		add("AutoResetAll", BLN, false, false, false, true);
		add("ReconInterval", INT, false, false, false, true);
		add("PingInterval", INT, false, false, false, true);
		add("NodeID", INT, false, false, false, true);
		add("NodeAddress", STR, false, false, false, true);
		add("Transfer.Server", STR, false, false, false, true);
		add("Transfer.Result", STR, false, false, false, true);
		add("Transfer.ResultCode", INT, false, false, false, true);
		add("TxWindowSize", INT, false, false, false, true);	//Send frames prior to receiving Ack
		add("TxQueueSize", INT, false, false, false, true);
		add("TimeDelta", INT, false, false, false, true);		//Between controller and higate Server
		// StartRxSeqNo and ByteStuff are the only writable entries in this first block.
		add("StartRxSeqNo", LNG, false, false, false, false);
		add("ByteStuff", BLN, false, false, false, false);
		add("Java.Version", STR, false, false, false, true);
		
		add("Result.Code", INT, false, false, true, true);	//0:Success, other:reason for failure
		add("Result.Text", STR, false, false, true, true);	//Returned description of above
		add("Result.XML", STR, false, false, true, true);
		add("Result.Address", STR, false, false, true, true);
		add("Result.Service", STR, false, false, true, true);
		add("Result.SrcAddr", STR, false, false, true, true);
		add("Result.Tag", STR, false, false, true, true);
		add("Result.NetworkID", INT, false, false, true, true);
		add("Result.MobileCode", STR, false, false, true, true);
		add("Result.LBS.Latitude", INT, false, false, true, true);
		add("Result.LBS.Longitude", INT, false, false, true, true);
		add("Result.LBS.Accuracy", STR, false, false, true, true);
		add("Result.LBS.RC", INT, false, false, true, true);
		add("Result.LBS.DateTime", STR, false, false, true, true);
		add("Result.OBS.Value", LNG, false, false, true, true);
		add("Receive.PRValue", LNG, false, false, true, true);
		add("Receive.NetworkID", INT, false, false, true, true);
		add("Receive.MobileCode", STR, false, false, true, true);
		add("Receive.SentTime", INT, false, false, true, true);
		add("Receive.Service", STR, false, false, true,true );
		add("Receive.Tag", STR, false, false, true, true);
		add("Receive.AdultRating", INT, false, false, true, true);
		add("Receive.EsmClass", INT, false, false, true, true);
		add("Receive.DataCoding", INT, false, false, true, true);
		add("Dialogue.Service", STR, false, false, true, true);
		add("Dialogue.NetworkID", INT, false, false, true, true);
		add("Dialogue.PRValue", INT, false, false, true, true);
		add("Dialogue.MobileCode", STR, false, false, true, true);
		add("Dialogue.NetworkSID", STR, false, false, true, true);
		add("Dialogue.Script", STR, false, false, true, true);
		add("Dialogue.ScriptLineNo", INT, false, false, true, true);
		add("Dialogue.TestParam", STR, false, false, true, true);
		add("Credit.Balance", LNG, false, false, true, true);
		add("Credit.AccBalance", LNG, false, false, true, true);
		add("Credit.AccLimit", LNG, false, false, true, true);
		add("Credit.AccAlarmLevel", LNG, false, false, true, true);
		add("Limit.BinarySize", INT, false, false, true, true);
		add("Last.RxSeqNo", LNG, false, false, true, true);
		add("Last.TxSeqNo", LNG, false, false, true, true);
		add("Last.RefNo", LNG, false, false, false, true);
		add("EnableCreditAlarms", BLN, false, false, false, false);
		add("BindID", INT, false, false, false, false);
		add("EventMask", INT, false, false, false, false);
		add("LogonTimeout", INT, false, false, false, false);
		add("TxThrottle", INT, false, false, false, false);
		add("TimeDeltaMax", INT, false, false, false, false);
		add("StatusMask", INT, false, false, false, false);
		add("Transfer.ReadTimeout", LNG, false, false, false, false);
		add("Transfer.BindTimeout", LNG, false, false, false, false);
		add("Transfer.DeleteCount", INT, false, false, true, false);
		add("Transfer.UndeleteCount", INT, false, false, true, false);
		add("Transfer.QueryCount", INT, false, false, true, false);
		add("Stats.Reconnects", LNG, false, false, true, false);
		add("Stats.FrameErrors", LNG, false, false, true, false);
		add("Stats.Resends", LNG, false, false, true, false);
		add("Stats.NakCount", LNG, false, false, true, false);
		add("Stats.RxBytes", LNG, false, false, true, false);
		add("Stats.TxBytes", LNG, false, false, true, false);
		add("Stats.ExpiredPings", LNG, false, false, true, false);
		add("Stats.Sends", LNG, false, false, true, false);
		add("Stats.Requests",LNG, false, false, true, false);
		add("Stats.Receives", LNG, false, false, true, false);

		// From here on, every entry is resettable with a Default. The last argument is maxSize,
		// and 0 or the six-argument form means no size limit.
		add("BillingCode", STR, true, false, false, false, 20);
		add("Service", STR, true, false, false, false, 15);
		add("SubService", STR, true, false, false, false, 15);
		add("AdultRating", INT, true, false, false, false, 0);
		add("DataCoding", INT, true, false, false, false, 0);
		add("Validity", INT, true, false, false, false);
		add("TimeMask", INT, true, false, false, false);
		add("SpoofAddr", STR, true, false, false, false, 32);

		add("LBS.SrcName", STR, true, false, false, false, 32);
		add("LBS.Reference", STR, true, false, false, false, 32);

		add("OBS.Service", STR, true, false, false, false, 15);
		add("OBS.Type", STR, true, false, false, false, 15);
		add("OBS.Value",  LNG, true, false, false, false);
		add("OBS.AltAddress", STR, true, false, false, false, 24);
		add("OBS.Description", STR, true, false, false, false, 128);
		add("OBS.ItemID", STR, true, false, false, false, 32 );
		add("OBS.MerchantID", STR, true, false, false, false, 32 );
		add("OBS.RxSeqNo", LNG, true, false, false, false);
		add("OBS.Card.Type", STR, true, false, false, false, 20);
		add("OBS.Card.Number", STR, true, false, false, false, 20);
		add("OBS.Card.ExpDate", STR, true, false, false, false, 10);
		add("OBS.Card.CVV", STR, true, false, false, false, 10);
		add("OBS.Card.Holder", STR, true, false, false, false, 64);
		add("Subscr.Started", STR, true, false, false, false, 20);
		add("Subscr.Category", STR, true, false, false, false, 64);
		add("Subscr.Trigger", STR, true, false, false, false, 64);
	}

	//test program
	public static void main(String args[])
	{
		// Sets two values directly through the public fields, then lists every entry. keyAt(0) on
		// the first pass restarts the shared iterator, so names print in sorted order. PTR and UNK
		// entries print <Unknown Type>.
		Dictionary dic = new Dictionary();
		dic.find("APIVersion").str = "Ver1.02";
		dic.find("Credit.Balance").lng = 123;

		for(int i=0; i<dic.count(); i++)
		{
			String s = "";
			String n = dic.keyAt(i);
			Dictionary.Var p = dic.find(n);
			if (p != null)
			{
				switch (p.type)
				{
				  case Dictionary.STR: s = p.str; break;
				  case Dictionary.INT: s = Integer.toString(p.num, 10); break;
				  case Dictionary.LNG: s = Long.toString(p.lng, 10); break;
				  case Dictionary.BLN: s = (p.bln ? "True" : "False"); break;
				  case Dictionary.DBL: s = Double.toString(p.dbl); break;
				  case Dictionary.BIN: s = "Size[" + Integer.toString(p.bin.length, 10) + "]"; break;
				  default: s = "<Unknown Type>";
				}
				System.out.println(n + " = " + s);
			}
		}
	}
}
