/*
 * Checks WasuService.getTVID and SystemProps' typed getters. A tv id is a fixed nine-character
 * prefix followed by the MAC from MAC with its colons removed, or twelve zeros when that property
 * is unset. The int, long and boolean getters return the caller's default when a value is unset or
 * does not parse.
 */
package com.eltavan.wasu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemPropsTest {
	/**
	 * The property key that getTVID reads the MAC from.
	 */
	static final String MAC = "ro.ubootenv.varible.prefix.ethaddr";

	@Test
	public void tvIdComesFromTheMacPropertyOrAllZeros() {
		SystemProps.set(MAC, "00:1A:2B:3C:4D:5E");
		try {
			// "00:1A:2B:3C:4D:5E" loses its colons and becomes "001A2B3C4D5E", which follows the
			// prefix for 21 characters in all.
			assertEquals("030197162001A2B3C4D5E", WasuService.getTVID());
		} finally {
			// Reset in finally so that later tests see the property unset even if the assertion
			// fails. The line below confirms that set(null) clears it.
			SystemProps.set(MAC, null);
		}
		assertNull(SystemProps.get(MAC));
		assertEquals("030197162000000000000", WasuService.getTVID());
	}

	@Test
	public void numbersAndBooleansParseOrAnswerTheDefault() {
		SystemProps.set("test.int", "42");
		SystemProps.set("test.long", "8589934592");
		SystemProps.set("test.bad", "4x2");
		assertEquals(42, SystemProps.getInt("test.int", -1));
		// 8589934592 is 2^33, beyond int's range, so getInt gives the default while getLong parses
		// the value.
		assertEquals(-1, SystemProps.getInt("test.long", -1));
		assertEquals(8589934592L, SystemProps.getLong("test.long", -1));
		assertEquals(-1, SystemProps.getInt("test.bad", -1));
		assertEquals(-1L, SystemProps.getLong("test.bad", -1));
		assertEquals(-1, SystemProps.getInt("test.unset", -1));
		assertEquals(-1L, SystemProps.getLong("test.unset", -1));
		SystemProps.set("test.on", "on");
		SystemProps.set("test.off", "off");
		assertTrue(SystemProps.getBoolean("test.on", false));
		assertFalse(SystemProps.getBoolean("test.off", true));
		// "4x2" is neither an accepted true word nor an accepted false word, so the default true
		// comes back. "on" and "off" are accepted.
		assertTrue(SystemProps.getBoolean("test.bad", true));
		assertFalse(SystemProps.getBoolean("test.unset", false));
	}
}
