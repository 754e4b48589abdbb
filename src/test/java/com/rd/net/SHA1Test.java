/*
 * Checks toSHA1 against the known SHA-1 digest of "abc".
 */
package com.rd.net;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SHA1Test {

	@Test
	public void hashesTheFipsVector() {
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", SHA1.toSHA1("abc"));
	}
}
