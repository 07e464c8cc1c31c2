/*
 * Checks contactless power-up and power-down and the pay timer through the returned status words
 * and the payEnabled, cardBit0 and payTimerEnabled fields they leave. A card with status 20 00
 * answers 69 82 and leaves both flags false.
 */
package com.bralevo.lib;

import static com.bralevo.lib.TestCard.assertFails;
import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
	private static final byte[] OK = { (byte) 0x90, 0x00 };
	private static final byte[] LOCKED = { 0x69, (byte) 0x82 };
	private final SDAPDUConnection conn = SDAPDUConnection.getInstance();
	private TestCard card;

	@Before
	public void open() throws IOException {
		card = new TestCard("payment").settings("firmware=6.0.50", "status=00 00");
		conn.openSession(card.path);
	}

	@After
	public void close() throws IOException {
		conn.closeSession();
	}

	@Test
	public void powerUpAndDown() throws Exception {
		assertArrayEquals(OK, conn.powerUpContactless());
		assertTrue(conn.payEnabled);
		assertTrue(conn.cardBit0);
		assertArrayEquals(OK, conn.powerDownContactless());
		assertFalse(conn.payEnabled);
		assertFalse(conn.cardBit0);
		// The byte form of power-up, PayDisable and PayEnable all answer 90 00 on an unlocked
		// card.
		assertArrayEquals(OK, conn.powerUpContactless((byte) 1));
		assertArrayEquals(OK, conn.PayDisable());
		assertArrayEquals(OK, conn.PayEnable());
		assertArrayEquals(OK, conn.powerDownContactless());
	}

	@Test
	public void lockedCardRefuses() throws Exception {
		card.settings("firmware=6.0.50", "status=20 00");
		assertArrayEquals(LOCKED, conn.powerUpContactless());
		assertFalse(conn.payEnabled);
		assertFalse(conn.cardBit0);
		assertArrayEquals(LOCKED, conn.PayEnable(30));
		assertArrayEquals(LOCKED, conn.powerDownContactless());
	}

	@Test
	public void timedPowerUpStopsWhenTheTimerRunsOut() throws Exception {
		// The timed form accepts 1 to 300 seconds, so 0 and 301 throw.
		assertFails("Invalid input", () -> conn.powerUpContactless(0));
		assertFails("Invalid input", () -> conn.powerUpContactless(301));
		assertArrayEquals(OK, conn.powerUpContactless(1));
		assertFails("Pay Timer already enabled.", () -> conn.PayEnable(1));
		// Polls every 100 ms for up to 15 s, so the one-second timer clearing payEnabled is seen
		// without a fixed sleep.
		long end = System.currentTimeMillis() + 15000;
		while (conn.payEnabled && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertFalse(conn.payEnabled);
		assertFalse(conn.payTimerEnabled);
		// getCardStatus is called before cardBit0 is checked, so the flag reflects the card after
		// the timer.
		conn.getCardStatus();
		assertFalse(conn.cardBit0);
	}
}
