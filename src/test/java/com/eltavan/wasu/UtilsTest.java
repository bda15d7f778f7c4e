/*
 * Checks Utils' DES helpers. Encryption gives upper-case hex that decrypts back under the same key
 * and gives null under another key, and hex conversion round-trips to upper case.
 */
package com.eltavan.wasu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void desRoundTripsWithAPaddedKeyAndRefusesAWrongOne() {
		String token = Utils.encrypt("030197162000000000000$8001$5f3a", "tv8001");
		assertEquals(token.toUpperCase(), token);
		// The 31-character text fills four 8-byte DES blocks, which is 32 bytes, and at two hex
		// digits per byte that makes 64.
		assertEquals(64, token.length());
		assertEquals("030197162000000000000$8001$5f3a", Utils.decrypt(token, "tv8001"));
		assertNull(Utils.decrypt(token, "tv8002"));
		assertEquals("0FA0", Utils.byte2hex(Utils.hex2byte("0fa0")));
	}
}
