/*
 * Decodes Base64 with the platform's default flags and turns the platform's unchecked
 * IllegalArgumentException into the checked Base64FormatException, keeping the original as its
 * cause.
 */
package com.app.core.util;

import android.util.Base64;

/**
 * Base64 decoding, handed on to the platform's Base64.
 */
public final class Base64Codec {
	private Base64Codec() {
	}

	public static byte[] decode(String s) throws Base64FormatException {
		try {
			return Base64.decode(s, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new Base64FormatException("Bad Base64 input", e);
		}
	}
}
