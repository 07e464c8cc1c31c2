/*
 * Checks CDIandTransactionMacro parsing and the scripts createMacros builds, without a session.
 * record() builds a reply record in the form readCdi and syncFromConnection read: 5A, slot, kind,
 * 90, a zero, a length and the data. steps() splits a built script into its steps and checks that
 * each step carries the next slot number.
 */
package com.bralevo.lib;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.bralevo.lib.vmpa.Cdi;

public class MacroTest {
	private final SDAPDUConnection conn = SDAPDUConnection.getInstance();

	private static byte[] record(int slot, int kind, int... data) {
		byte[] r = new byte[6 + data.length];
		r[0] = 0x5A;
		r[1] = (byte) slot;
		r[2] = (byte) kind;
		r[3] = (byte) 0x90;
		r[5] = (byte) data.length;
		for (int i = 0; i < data.length; i++)
			r[6 + i] = (byte) data[i];
		return r;
	}

	@Test
	public void cdiFlagsAndTransactionStatus() {
		Cdi cdi = new Cdi();
		// Nine data bytes: the first four carry the flags checked below, all set except passcode
		// default value, and 3A at index 5 reads as completed offline.
		cdi.readCdi(record(1, 0, 0xA1, 0x40, 0x02, 0x80, 0, 0x3A, 0, 0, 0));
		assertTrue(cdi.isApplicationRequiresConsumerDeviceCvm());
		assertTrue(cdi.isPasscodeBlocked());
		assertTrue(cdi.isConsumerDeviceCvmVerifiedForGetMsu());
		assertFalse(cdi.isPasscodeDefaultValue());
		assertTrue(cdi.isApplicationPermanentlyBlockedOrDisabled());
		assertTrue(cdi.isUserInterfacePresenceCheckRequired());
		assertTrue(cdi.isApplicationAccessRestricted());
		assertTrue(cdi.isTransactionOutcomeCompletedOffline());
		assertFalse(cdi.isTransactionNotInitiated());
		// eight data bytes or fewer leave the status unread
		cdi = new Cdi();
		cdi.readCdi(record(1, 0, 0, 0, 0, 0, 0, 0x3A, 0, 0));
		assertTrue(cdi.isTransactionNotInitiated());
	}

	@Test
	public void replyRecordsReachTheirParts() {
		CDIandTransactionMacro macro = new CDIandTransactionMacro(conn, true, true);
		macro.addStep(1, null, 1);
		macro.addStep(2, null, 2);
		macro.addStep(3, null, 3);
		// Slot 1 is the CDI, slot 2 a response of kind F0, and slot 3 has two log records, 9 and 8
		// bytes in all.
		byte[][] records = { record(1, 0, 1, 2, 3, 4, 5, 0x40, 7, 8, 9), record(2, 0xF0, 0x14, 0x01),
				record(3, 0, 0x11, 0x22, 0x33), record(3, 0, 0x44, 0x55) };
		int len = 0;
		// Packs the records into the connection's response buffer and sets respLen to their total,
		// 15 + 8 + 9 + 8 = 40 bytes, which syncFromConnection then parses.
		for (byte[] r : records) {
			System.arraycopy(r, 0, conn.respBuf, len, r.length);
			len += r.length;
		}
		conn.respLen = len;
		macro.syncFromConnection();
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 0x40, 7, 8, 9 }, macro.cdi.getBytes());
		// Byte 5 of this CDI is 40, read as completed online.
		assertTrue(macro.cdi.isTransactionOutcomeCompletedOnline());
		assertArrayEquals(new byte[] { 0x14, 0x01 }, macro.response.getBytes());
		// a log record of 8 bytes or fewer is dropped
		assertArrayEquals(new byte[] { 0x11, 0x22, 0x33 }, macro.transactionLogRecord.getBytes());
	}

	/** Walks a script: A5, slot, kind, a byte, the operation, a length and that many bytes. */
	private static List<byte[]> steps(String name) throws Exception {
		CommandBuilder macro = TestCard.macro(name);
		List<byte[]> steps = new ArrayList<>();
		// Starts at 1 because byte 0 of the buffer comes before the first step.
		int i = 1;
		while (i < macro.position) {
			assertEquals((byte) 0xA5, macro.buffer[i]);
			byte[] step = new byte[6 + macro.buffer[i + 5]];
			System.arraycopy(macro.buffer, i, step, 0, step.length);
			assertEquals(steps.size() + 1, step[1]);
			steps.add(step);
			i += step.length;
		}
		// The steps must end exactly at position, with nothing left over.
		assertEquals(macro.position, i);
		return steps;
	}

	@Test
	public void createMacrosBuildsTheTwoScripts() throws Exception {
		// The seven-byte AID reappears in the second step's SELECT, after 00 A4 04 00 07.
		conn.createMacros(new byte[] { (byte) 0xA0, 0, 0, 0, 3, 0x10, 0x10 });
		List<byte[]> cdi = steps("cdiMacro");
		List<byte[]> log = steps("logMacro");
		assertArrayEquals(new byte[] { (byte) 0xA5, 2, 0, 0, 0x13, 12, 0, (byte) 0xA4, 4, 0, 7, (byte) 0xA0, 0, 0, 0, 3, 0x10, 0x10 }, cdi.get(1));
		assertArrayEquals(new byte[] { (byte) 0xA5, 5, 0, 0, 0x13, 5, (byte) 0x80, (byte) 0xCA, (byte) 0x9F, 0x50, 0 }, cdi.get(4));
		// the CDI script alone resets the CDI with PUT DATA before it powers off
		assertEquals(cdi.size() - 1, log.size());
		assertEquals((byte) 0xDA, cdi.get(cdi.size() - 2)[7]);
		// Byte 4 of a step is its operation, and FF marks the closing power-off step of both
		// scripts.
		assertEquals((byte) 0xFF, cdi.get(cdi.size() - 1)[4]);
		assertEquals((byte) 0xFF, log.get(log.size() - 1)[4]);
		// each condition's placeholder is patched to the distance to the closing power-off step
		for (List<byte[]> script : List.of(cdi, log)) {
			int end = 0, conditions = 0;
			for (byte[] s : script.subList(0, script.size() - 1))
				end += s.length;
			int pos = 0;
			for (byte[] s : script) {
				pos += s.length;
				// A condition step has byte 3 = 1 and operation 0; its byte 6 is the start of the
				// last step minus the end of this step, plus 1, so a step ending at 50 with the
				// last step at 120 holds 71.
				if (s[3] == 1 && s[4] == 0) {
					assertEquals((byte) (end - pos + 1), s[6]);
					conditions++;
				}
			}
			// Each script must hold exactly five condition steps.
			assertEquals(5, conditions);
		}
	}
}
