/*
 * Unit checks for helpers: Ini parsing of sections, keys and defaults, Mode name conversions, the
 * format of Time.timestamp, and Semaphore signalling and reset.
 */
package com.midevel.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.midevel.higate.Mode;

public class UtilTest
{
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void iniReadsSectionsKeysAndDefaults() throws Exception
	{
		File file = folder.newFile("test.ini");
		FileWriter out = new FileWriter(file);
		// Lost comes before any section, so it belongs to none, and lines starting with ; or # are
		// comments. Url = a=b shows that the spaces around the first = are trimmed and later =
		// signs stay in the value.
		out.write("Lost=1\n[Main]\n; Comment=1\n# Other=1\nUrl = a=b\nYes=yes\nOne=1\nNo=no\nNum=42\n[Second]\nUrl=c\n");
		out.close();
		Ini ini = new Ini(file.getPath());

		assertTrue(ini.sectionExists("Main"));
		assertFalse(ini.sectionExists("Unknown"));
		assertEquals("a=b", ini.readString("Main", "Url", "none"));
		assertEquals("c", ini.readString("Second", "Url", "none"));
		assertEquals("none", ini.readString("Main", "; Comment", "none"));
		assertEquals("none", ini.readString("Main", "# Other", "none"));
		assertEquals("none", ini.readString("Main", "Lost", "none"));
		assertTrue(ini.readBoolean("Main", "Yes", false));
		// Both yes and 1 read as true.
		assertTrue(ini.readBoolean("Main", "One", false));
		assertFalse(ini.readBoolean("Main", "No", true));
		// A missing key gives the default, here true.
		assertTrue(ini.readBoolean("Main", "Missing", true));
		assertEquals(42, ini.readInteger("Main", "Num", 0));
		assertEquals(7, ini.readInteger("Main", "Missing", 7));
	}

	@Test
	public void modeNamesRoundTrip()
	{
		assertEquals("LIVE", Mode.str(Mode.MODE_LIVE));
		// Unknown codes map to UNK and unknown names to MODE_UNK.
		assertEquals("UNK", Mode.str(99));
		assertEquals(Mode.MODE_SIM, Mode.strToMode("sim"));
		assertEquals(Mode.MODE_UNK, Mode.strToMode("other"));
	}

	@Test
	public void timestampIsTwelveDigitsFromToday()
	{
		// The first six digits must be today's date as yyMMdd on the local clock.
		String today = new SimpleDateFormat("yyMMdd").format(new Date());
		String stamp = Time.timestamp();
		assertTrue(stamp, stamp.matches("\\d{12}"));
		assertEquals(today, stamp.substring(0, 6));
	}

	@Test
	public void semaphoreBlocksUntilSignalledAndAfterReset()
	{
		// After one signal two waits succeed, so a wait does not use up the signal; only reset
		// clears it.
		Semaphore semaphore = new Semaphore(0);
		assertFalse(semaphore.waitFor(50));
		semaphore.signal();
		assertTrue(semaphore.waitFor(50));
		assertTrue(semaphore.waitFor(50));
		semaphore.reset();
		assertFalse(semaphore.waitFor(50));
	}
}
