/*
 * Returns the SHA-1 of the text's UTF-8 bytes as 40 lowercase hex digits, or an empty string if
 * hashing throws.
 */
package com.rd.net;

import java.security.MessageDigest;

public class SHA1 {

	public static String toSHA1(String text) {
		StringBuilder builder = new StringBuilder();
		try {
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
				builder.append(String.format("%02x", b));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return builder.toString();
	}
}
