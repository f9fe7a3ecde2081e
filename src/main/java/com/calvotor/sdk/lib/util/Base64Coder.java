package com.calvotor.sdk.lib.util;

import android.util.Base64;

/**
 * Base64 encoding, handed on to the platform's Base64.
 */
public final class Base64Coder {

	public static char[] encode(byte[] in) {
		return Base64.encodeToString(in, Base64.NO_WRAP).toCharArray();
	}
}
