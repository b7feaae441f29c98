/*
 * Checks that Dictionary.create registers a user entry that find returns, puts OBS.Ext.Colour into
 * obsMapSet but not My.Entry1, and refuses blank, digit-led, hyphenated and duplicate names. It
 * also checks that delete removes an entry from both places, while delete of the preset Service
 * entry returns false and leaves it in place.
 */
package com.midevel.higate;

import static org.junit.Assert.*;

import org.junit.Test;

public class DictionaryTest
{
	/**
	 * Passes only if create throws HigateException with ERROR_CONFIG; a create that succeeds fails
	 * the test.
	 */
	private void assertRefused(Dictionary dictionary, String name)
	{
		try {
			dictionary.create(name, Dictionary.STR);
			fail("created " + name);
		} catch (HigateException e) {
			assertEquals(ErrorCode.ERROR_CONFIG, e.getCode());
		}
	}

	@Test
	public void createAndDeleteUserEntries() throws HigateException
	{
		Dictionary dictionary = new Dictionary();
		Dictionary.Var var = dictionary.create("My.Entry1", Dictionary.INT);
		assertSame(var, dictionary.find("My.Entry1"));
		assertTrue(var.userDefined);
		assertFalse(dictionary.obsMapSet.contains("My.Entry1"));
		dictionary.create("OBS.Ext.Colour", Dictionary.STR);
		assertTrue(dictionary.obsMapSet.contains("OBS.Ext.Colour"));

		assertRefused(dictionary, "  ");
		assertRefused(dictionary, "1Entry");
		assertRefused(dictionary, "My-Entry");
		assertRefused(dictionary, "My.Entry1");

		assertTrue(dictionary.delete("OBS.Ext.Colour"));
		assertNull(dictionary.find("OBS.Ext.Colour"));
		assertFalse(dictionary.obsMapSet.contains("OBS.Ext.Colour"));
		assertFalse(dictionary.delete("Service"));
		assertNotNull(dictionary.find("Service"));
	}
}
