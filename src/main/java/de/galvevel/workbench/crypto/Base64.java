/*
 * Converts between plain strings and Base64 text, using UTF-8 in both directions so non-ASCII text
 * round-trips, for example "é" (two bytes) encodes to "w6k=".
 */
package de.galvevel.workbench.crypto;

import java.io.UnsupportedEncodingException;

/**
 * Get some encoding and decoding for Base64
 */
public class Base64 {
	
	private static final String UTF_8 = "utf-8";		

	/**
	 * Malformed Base64 input raises IllegalArgumentException from the JDK decoder.
	 */
	public static String decode(String s) throws UnsupportedEncodingException {
		return new String(java.util.Base64.getDecoder().decode(s), UTF_8);
	}

	public static String encode(String s) throws UnsupportedEncodingException {
		return java.util.Base64.getEncoder().encodeToString(s.getBytes(UTF_8));
	}
}
