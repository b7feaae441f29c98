/*
 * Loads an INI-style file into a table of sections, each mapping keys to string values, and then
 * answers typed lookups with a fallback default. Lines are trimmed, and lines that are blank or
 * start with ';' or '#' are skipped. A "[name]" line starts a new section, and "key=value" lines
 * fill the current one. Every read method goes through readString(), so a missing section or key
 * gives the default.
 */
package com.midevel.util;

import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Hashtable;

public class Ini
{
	Hashtable<String,Hashtable<String,String>> sections = new Hashtable<String,Hashtable<String,String>>();
	public static final String COMMENTS = ";#";
	public static final char   OPERATOR = '=';
	public static final char   SECTION_BEGIN = '[';
	public static final char   SECTION_END = ']';

	public Ini(String filename) throws IOException
	{
		String line=null;
		// Pairs that come before the first section header go into this table, which is never
		// stored in sections, so no lookup can reach them.
		Hashtable<String,String> section = new Hashtable<String,String>();
		LineNumberReader in = new LineNumberReader(new FileReader(filename));

		try {
			String sectionName = "Unknown";
			for(line = in.readLine(); line != null; line = in.readLine())
			{
				line = line.trim();
				if (line.length()==0 || COMMENTS.indexOf(line.charAt(0)) >= 0)
				{
					continue;
				} else if (line.charAt(0) == SECTION_BEGIN) {
					int f = line.indexOf(SECTION_END);
					sectionName =  line.substring(1, f).trim();
					section = new Hashtable<String,String>();
					// A repeated section name replaces the earlier table, dropping its keys; a
					// repeated key within a section keeps the last value.
					sections.put(sectionName, section);
				} else {
					int assign=line.indexOf(OPERATOR);
					// The line splits at the first '=', so "a=b=c" gives key "a" and value "b=c";
					// a line with no key, such as "=x", or with no '=' is ignored.
					if (assign > 0)
					{
						String name = line.substring(0, assign).trim();
						String value = line.substring(assign+1).trim();
						section.put(name, value);
					}
				}
			}
		} finally {
			in.close();
		}
	}

	public String readString(String sectionName, String name, String defaultval)
	{
		Hashtable<String,String> section = sections.get(sectionName);
		if (section == null) {
			return defaultval;
		}
		String node = section.get(name);
		if (node == null) {
			return defaultval;
		}
		return node;
	}

	public int readInteger(String sectionName, String name, int defaultval)
	{
		// The default is turned into text and parsed like a stored value; stored text that is not
		// an integer makes parseInt throw NumberFormatException.
		String val = readString(sectionName, name, String.valueOf(defaultval));
		return Integer.parseInt(val);
	}

	public double readDouble(String sectionName, String name, double defaultval)
	{
		String val = readString(sectionName, name, String.valueOf(defaultval));
		return Double.parseDouble(val);
	}

	public boolean readBoolean(String sectionName, String name, boolean defaultval)
	{
		String val = readString(sectionName, name, String.valueOf(defaultval));
		// Only the first character counts: "Yes", "true" and "1" give true, while "on", "0" and an
		// empty value give false.
		if (val.startsWith("T") || val.startsWith("t")) val = "true";
		else if (val.startsWith("Y") || val.startsWith("y")) val = "true";
		else if (val.startsWith("1")) val = "true";
		else val = "false";
		return Boolean.parseBoolean(val);
	}

	public boolean sectionExists(String sectionName)
	{
		Hashtable<String,String> section = sections.get(sectionName);
		if (section == null) return false;
		return true;
	}

}
