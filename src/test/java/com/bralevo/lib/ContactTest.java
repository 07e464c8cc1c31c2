/*
 * Exercises the ISO 7816 contact interface against a card folder whose card.ini sets the ATR. It
 * covers enabling at each baud rate, exchanges over T=0 and T=1 with chaining, and the refusals.
 * Each test opens a session on its folder before it runs and closes it afterwards. getInstance
 * returns one shared connection, so state left behind by one test would reach the next.
 */
package com.bralevo.lib;

import static com.bralevo.lib.TestCard.assertFails;
import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {
	/**
	 * A SELECT header 00 A4 04 00, Lc 07 and seven data bytes, 12 bytes in all, so its data sits
	 * at indices 5 to 11.
	 */
	private static final byte[] SELECT = AsciiUtils.hexStringToByteArray("00 A4 04 00 07 A0 00 00 00 03 10 10");
	private final SDAPDUConnection conn = SDAPDUConnection.getInstance();
	private TestCard card;

	@Before
	public void open() throws IOException {
		card = new TestCard("contact").settings("firmware=6.0.50", "atr=3B 80 00");
		conn.openSession(card.path);
	}

	@After
	public void close() throws IOException {
		conn.closeSession();
	}

	/**
	 * Appends the status word 90 00: copyOf grows the array by two zero bytes, and only the first
	 * of them needs setting.
	 */
	private static byte[] withSw(byte[] data) {
		byte[] r = Arrays.copyOf(data, data.length + 2);
		r[data.length] = (byte) 0x90;
		return r;
	}

	@Test
	public void enableReportsAtrAndBaudRate() throws Exception {
		// Before enabling, the baud rate reads as invalid, and enable7816Interface() with no
		// argument reports 9600.
		assertEquals(SDAPDUConnection.I2P_BR_INVALID, conn.getBaudRate());
		assertArrayEquals(new byte[] { 0x3B, (byte) 0x80, 0x00 }, conn.enable7816Interface());
		assertEquals(SDAPDUConnection.I2P_BR_9600, conn.getBaudRate());
		assertArrayEquals(new byte[] { 0x3B, (byte) 0x80, 0x00 }, conn.getATR());
		conn.disable7816Interface();
		assertEquals(SDAPDUConnection.I2P_BR_INVALID, conn.getBaudRate());
		// The loop treats the rate constants from 19200 to 115200 as consecutive ints, so it tries
		// each one and checks that it is reported back.
		for (int baud = SDAPDUConnection.I2P_BR_19200; baud <= SDAPDUConnection.I2P_BR_115200; baud++) {
			assertArrayEquals(new byte[] { 0x3B, (byte) 0x80, 0x00 }, conn.enable7816Interface(baud));
			assertEquals(baud, conn.getBaudRate());
		}
	}

	@Test
	public void exchangeOverT0() throws Exception {
		conn.enable7816Interface();
		// The reply echoes the command's data, so the expected bytes are SELECT's indices 5 to 11
		// followed by 90 00.
		assertArrayEquals(withSw(Arrays.copyOfRange(SELECT, 5, 12)), conn.exchangeData(SELECT));
		conn.logging(LogLevel.FULL_LOGGING);
		// A command of only the four header bytes, with no Lc or Le, gets just the status word
		// back.
		assertArrayEquals(new byte[] { (byte) 0x90, 0x00 }, conn.exchangeData(new byte[] { 0x00, (byte) 0xB0, 0x00, 0x00 }));
		// class 0, READ, five bytes: the header and a trailing 0
		assertTrue(ShadowLog.getLogsForTag("SDIOLib").stream().anyMatch(l -> l.msg.startsWith("write: 00 00 00 14 00 05")));
		conn.logging(LogLevel.All_OFF);
		// without chaining permission the 61 xx status comes back instead of GET RESPONSE's data
		assertArrayEquals(new byte[] { 0x61, 0x02 }, conn.exchangeData(false, AsciiUtils.hexStringToByteArray("80 CA 00 00 02 AB CD")));
	}

	@Test
	public void exchangeOverT1WithChainingBothWays() throws Exception {
		// With T1_ATR in card.ini, the exchanges below take the T=1 block path, as the count of
		// chained writes confirms.
		card.settings("firmware=6.0.50", "atr=" + TestCard.T1_ATR);
		conn.enable7816Interface(SDAPDUConnection.I2P_BR_19200);
		assertEquals(SDAPDUConnection.I2P_BR_19200, conn.getBaudRate());
		assertArrayEquals(withSw(Arrays.copyOfRange(SELECT, 5, 12)), conn.exchangeData(SELECT));
		// Builds a 261-byte command: INS D6, Lc 255 at index 4, data at 5 to 259 and one trailing
		// byte, which is the longest payload exchangeData accepts.
		byte[] big = new byte[261];
		big[1] = (byte) 0xD6;
		big[4] = (byte) 255;
		for (int i = 5; i < 260; i++)
			big[i] = (byte) i;
		conn.logging(LogLevel.FULL_LOGGING);
		// The 255 echoed bytes exceed one block, so the reply arrives in several blocks that the
		// library joins before returning.
		assertArrayEquals(withSw(Arrays.copyOfRange(big, 5, 260)), conn.exchangeData(big));
		// the command's two chained blocks, then an R-block for each further 32-byte block of the reply
		assertEquals(10, ShadowLog.getLogsForTag("SDIOLib").stream().filter(l -> l.msg.startsWith("write: 00 00 00 1A")).count());
		conn.logging(LogLevel.All_OFF);
		assertArrayEquals(withSw(Arrays.copyOfRange(SELECT, 5, 12)), conn.exchangeData(SELECT));
		// after an odd number of I-blocks, the reset starts both sequence numbers at 0 again
		conn.exchangeData(SELECT);
		// The ATR read after the reset is still the T=1 one, and the next exchange succeeds with
		// the restarted sequence numbers.
		assertArrayEquals(AsciiUtils.hexStringToByteArray(TestCard.T1_ATR), conn.getATR());
		assertArrayEquals(withSw(Arrays.copyOfRange(SELECT, 5, 12)), conn.exchangeData(SELECT));
	}

	@Test
	public void refusals() throws Exception {
		// Each refusal compares the exact message of the IOException or IllegalArgumentException,
		// so changing any message text breaks these checks.
		assertFails("7816 Interface is not enabled, please call enable7816Interface()", () -> conn.exchangeData(SELECT));
		assertFails("7816 Interface is not enabled, please call enable7816Interface()", () -> conn.getATR());
		// Contactless power-up and the contact interface exclude each other in both directions.
		conn.powerUpContactless();
		assertFails("Error: Power Up Contactless Enabled, Disable Power Up Contactless before Enable7816", () -> conn.enable7816Interface());
		assertFails("Error: Power Up Contactless Enabled, Disable Power Up Contactless before Enable7816", () -> conn.enable7816Interface(2));
		assertFails("Error: Power Up Contactless Enabled, Disable Power Up Contactless before Disable7816", () -> conn.disable7816Interface());
		// Status 00 02 puts the card in a reader field, so enabling is refused even after
		// contactless is powered down.
		card.settings("firmware=6.0.50", "status=00 02");
		conn.powerDownContactless();
		assertFails("Error: Card in Reader Field", () -> conn.enable7816Interface());
		card.settings("firmware=6.0.50");
		conn.powerDownContactless();
		conn.enable7816Interface();
		assertFails("7816 Interface is enabled, please call disable7816interface()", () -> conn.powerUpContactless());
		// The length and null checks run after the interface is enabled, so these messages appear
		// instead of the not-enabled one.
		assertFails("commandAPDU length is less than 4 bytes", () -> conn.exchangeData(new byte[3]));
		assertFails("commandAPDU payload is longer than 255 bytes", () -> conn.exchangeData(new byte[262]));
		assertFails("commandAPDU is null", () -> conn.exchangeData(null));
		// After closing, calls fail on the session check, and reopening at the end lets @After
		// close again without an exception.
		conn.closeSession();
		assertFails("Invalid session", () -> conn.exchangeData(SELECT));
		assertFails("Invalid session", () -> conn.enable7816Interface());
		conn.openSession(card.path);
	}
}
