/*
 * Turns a serial into display text, empty for zero or negatives.
 */
package com.garnelia.gallifreyslegacy.access;

public final class KeySerials {

	private KeySerials() {
	}

	public static String format(int serial) {
		if (serial <= 0) {
			return "";
		}
		return Integer.toString(serial);
	}
}
