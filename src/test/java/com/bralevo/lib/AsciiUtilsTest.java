/*
 * Checks AsciiUtils conversions in both directions: hex text with and without spaces, and BCD
 * packing with its padding nibble, truncation and reading back by offset and length.
 */
package com.bralevo.lib;

import static org.junit.Assert.*;

import org.junit.Test;

public class AsciiUtilsTest {

	@Test
	public void hexBothWays() {
		byte[] bytes = { 0x0A, (byte) 0xFF, 0x00 };
		assertEquals("0A FF 00", AsciiUtils.getAsciiHex(bytes));
		assertEquals("0AFF00", AsciiUtils.getAsciiHex(bytes, false));
		assertEquals("0A FF", AsciiUtils.getAsciiHex(bytes, 2, true));
		// Nothing to format gives null rather than an empty string, both for an empty array and
		// for a length of 0.
		assertNull(AsciiUtils.getAsciiHex(new byte[0]));
		assertNull(AsciiUtils.getAsciiHex(bytes, 0, true));
		// An int is formatted from its low byte, in lower case with a trailing space, so -1 gives
		// ff and 10 gives 0a.
		assertEquals("ff ", AsciiUtils.getAsciiHex(-1));
		assertEquals("0a ", AsciiUtils.getAsciiHex(10));
		assertArrayEquals(bytes, AsciiUtils.hexStringToByteArray("0A FF 00"));
		assertArrayEquals(bytes, AsciiUtils.hexStringToByteArray("0AFF00"));
	}

	@Test
	public void bcdBothWays() {
		assertArrayEquals(new byte[] { 0x12, 0x34 }, AsciiUtils.encodeBCD("1234"));
		// An odd digit count gets an F pad nibble, so 123 becomes 12 3F.
		assertArrayEquals(new byte[] { 0x12, 0x3F }, AsciiUtils.encodeBCD("123"));
		assertArrayEquals(new byte[] { 0x12, (byte) 0xFF }, AsciiUtils.encodeBCD("12", 2, (byte) 0x0F));
		assertArrayEquals(new byte[] { 0x12, 0x30, 0x00 }, AsciiUtils.encodeBCD("123", 3, (byte) 0xF0));
		// When the byte count is too small for the digits, only the leading ones are kept.
		assertArrayEquals(new byte[] { 0x12 }, AsciiUtils.encodeBCD("123456", 1, (byte) 0x0F));
		assertArrayEquals(new byte[] { 0x12 }, AsciiUtils.encodeBCD("123", 1, (byte) 0x0F));
		// Reads two bytes from offset 1 and stops at the F nibble, giving 123.
		assertEquals("123", AsciiUtils.BDCtoString(new byte[] { 0x00, 0x12, 0x3F }, 1, 2));
		assertEquals(1230L, AsciiUtils.BDCtoLong(new byte[] { 0x12, 0x30 }, 0, 2));
	}
}
