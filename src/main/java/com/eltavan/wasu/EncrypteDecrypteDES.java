/*
 * Two padding helpers that grow a string by whole copies of pad, on the right or on the left,
 * until it is at least size characters long. A string already that long comes back unchanged.
 */
package com.eltavan.wasu;

public class EncrypteDecrypteDES {

	/**
	 * Pads str on the right with pad up to size characters.
	 */
	public static String rightPad(String str, int size, String pad) {
		StringBuffer sb = new StringBuffer(str);
		// The pad is added whole, so a pad longer than one character can overshoot: rightPad("ab",
		// 5, "xy") goes "abxy" (4), then "abxyxy" (6).
		while (sb.length() < size)
			sb.append(pad);
		return sb.toString();
	}

	/**
	 * Pads str on the left with pad up to size characters.
	 */
	public static String leftPad(String str, int size, String pad) {
		StringBuffer sb = new StringBuffer(str);
		// Each pass prepends the pad, so leftPad("7", 3, "0") goes "07", then "007".
		while (sb.length() < size)
			sb.insert(0, pad);
		return sb.toString();
	}
}
