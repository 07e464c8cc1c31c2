/*
 * Checks what the connection reports about the CDI and transaction log record, both from the
 * blocking call and through the APISendEvent callback. The callback turns each event into a string
 * on a blocking queue, and expect() waits up to ten seconds for the next one, so events must
 * arrive in the listed order. Tests move the card in and out of the field by rewriting card.ini's
 * status line. close() removes the callback before closing, so a late event finds no listener.
 */
package com.bralevo.lib;

import static com.bralevo.lib.TestCard.assertFails;
import static com.bralevo.lib.TestCard.macro;
import static org.junit.Assert.*;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventTest {
	/**
	 * Byte 5 of the CDI decides the outcome read later: 3A here reads as completed offline, and 40
	 * in the long CDI below reads as completed online.
	 */
	private static final String CDI = "80 00 00 00 00 3A 00 00 01 02";
	private static final String LOG = "11 22 33 44 55";
	/**
	 * The status values put the card outside the reader field (00 00) or inside it (00 02), as the
	 * field 4 and field 1 events show.
	 */
	private static final String OUT = "status=00 00", IN = "status=00 02";
	private static final byte[] PPSE = AsciiUtils.hexStringToByteArray("32 50 41 59 2E 53 59 53 2E 44 44 46 30 31");
	private final SDAPDUConnection conn = SDAPDUConnection.getInstance();
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	private TestCard card;

	@Before
	public void open() throws IOException {
		card = new TestCard("events").settings("cdi=" + CDI, "log=" + LOG, OUT);
		conn.openSession(card.path);
		conn.registerAPICallBack(new APISendEvent() {
			public void readerFieldEvent(int event) {
				events.add("field " + event);
			}

			public void didReceiveCdiAndTransactionLogRecord(byte[] cdi, byte[] log) {
				events.add("cdi " + AsciiUtils.getAsciiHex(cdi) + ", log " + AsciiUtils.getAsciiHex(log));
			}

			public void didErrorHappen(int error) {
				events.add("error " + error);
			}
		});
	}

	@After
	public void close() throws IOException {
		conn.registerAPICallBack(null);
		conn.closeSession();
	}

	/**
	 * poll returns null on timeout, so a missing event fails as a mismatch against null.
	 */
	private void expect(String event) throws InterruptedException {
		assertEquals(event, events.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void cdiAndLogComeBackFromEitherMacro() throws Exception {
		// The one-argument form fills cdiMacro and the form with false fills logMacro, as the
		// macro checks after each call show.
		CdiAndTransactionLogRecordByteArrays record = conn.getCdiAndTransactionLogRecord(PPSE);
		assertEquals(CDI, AsciiUtils.getAsciiHex(record.cdiByteArray));
		assertEquals(LOG, AsciiUtils.getAsciiHex(record.transactionLogRecordByteArray));
		assertTrue(macro("cdiMacro").cdi.isTransactionOutcomeCompletedOffline());
		assertArrayEquals(new byte[] { 0x14, 0x01 }, macro("cdiMacro").response.getBytes());

		// a CDI of 130 bytes: its record's length byte is above 127
		String cdi = "80 00 00 00 00 40 00 00 01 02" + " 00".repeat(120);
		card.settings("cdi=" + cdi, "log=66 77 88", OUT);
		record = conn.getCdiAndTransactionLogRecord(PPSE, false);
		assertEquals(cdi, AsciiUtils.getAsciiHex(record.cdiByteArray));
		assertEquals("66 77 88", AsciiUtils.getAsciiHex(record.transactionLogRecordByteArray));
		assertTrue(macro("logMacro").cdi.isTransactionOutcomeCompletedOnline());
		// cdiMacro still holds the first record, so only the macro that ran is refilled.
		assertEquals(LOG, AsciiUtils.getAsciiHex(macro("cdiMacro").transactionLogRecord.getBytes()));

		conn.closeSession();
		assertFails("Invalid session", () -> conn.getCdiAndTransactionLogRecord(PPSE));
	}

	@Test
	public void readerFieldEvents() throws Exception {
		// With contactless powered up, entering the field gives event 1 and leaving it gives event
		// 4.
		conn.powerUpContactless();
		card.settings(IN);
		expect("field 1");
		card.settings(OUT);
		expect("field 4");
	}

	@Test
	public void asyncRecordOnLeavingTheField() throws Exception {
		conn.powerUpContactless();
		// A timeout of 300, the largest accepted; the record arrives as the card leaves, before
		// field 4, and pay is off afterwards.
		conn.getCdiAndTransactionLogRecordAsync(300, PPSE);
		card.settings("cdi=" + CDI, "log=" + LOG, IN);
		expect("field 1");
		card.settings("cdi=" + CDI, "log=" + LOG, OUT);
		expect("cdi " + CDI + ", log " + LOG);
		expect("field 4");
		assertFalse(conn.payEnabled);
	}

	@Test
	public void asyncRecordOnTimeoutInTheField() throws Exception {
		conn.powerUpContactless();
		// The one-second timeout runs out while the card is outside; once it enters, the record
		// arrives and event 2 follows instead of 4.
		conn.getCdiAndTransactionLogRecordAsync(1, PPSE, false);
		Thread.sleep(1000);
		card.settings("cdi=" + CDI, "log=" + LOG, IN);
		expect("field 1");
		expect("cdi " + CDI + ", log " + LOG);
		expect("field 2");
		// Nothing further arrives within two seconds, so there is no field 4 while the card stays
		// in.
		assertNull(events.poll(2, TimeUnit.SECONDS));
		assertFalse(conn.payEnabled);
	}

	@Test
	public void asyncTimeouts() throws Exception {
		// Timeouts below -1 or above 300 throw; -1 is stored as 300 and 0 as 20.
		assertFails("Invalid Timeout", () -> conn.getCdiAndTransactionLogRecordAsync(-2, PPSE));
		assertFails("Invalid Timeout", () -> conn.getCdiAndTransactionLogRecordAsync(301, PPSE));
		conn.getCdiAndTransactionLogRecordAsync(-1, PPSE);
		assertEquals(300, conn.cdiTimeout);
		conn.getCdiAndTransactionLogRecordAsync(0, PPSE);
		assertEquals(20, conn.cdiTimeout);
		conn.powerDownContactless();
	}

	@Test
	public void lockedCardRefusesTheRepeatedPowerUp() throws Exception {
		// Switching to status 20 00 while powered up produces error 1 through didErrorHappen.
		conn.powerUpContactless();
		card.settings("status=20 00");
		expect("error 1");
	}
}
