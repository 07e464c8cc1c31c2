/*
 * Checks TransportLayer's T=1 block helpers (framing, checksum, block kinds and sequence bits) and
 * its builder for follow-up commands.
 */
package com.bralevo.lib;

import static org.junit.Assert.*;

import org.junit.Test;

public class TransportLayerTest {

	@Test
	public void blockCarriesItsChecksumAndAtMost254Bytes() {
		// A block is NAD 0, PCB, length, data and a checksum that XORs all of these; with no data
		// the checksum equals the PCB.
		assertArrayEquals(new byte[] { 0, (byte) 0x80, 0, (byte) 0x80 }, TransportLayer.createT1Block(null, (byte) 0x80));
		assertArrayEquals(new byte[] { 0, 0x40, 2, 0x01, 0x02, 0x41 }, TransportLayer.createT1Block(new byte[] { 1, 2 }, (byte) 0x40));
		// Data longer than 254 bytes is cut to 254, so 300 zero bytes give 3 + 254 + 1 = 258
		// bytes.
		byte[] block = TransportLayer.createT1Block(new byte[300], (byte) 0x20);
		assertEquals(258, block.length);
		assertEquals((byte) 254, block[2]);
		assertEquals((byte) (0x20 ^ 254), block[257]);
	}

	@Test
	public void blockKindsAndSequenceBits() {
		// The kind comes from the PCB's top bits: 60 is an I-block, 91 an R-block and E3 an
		// S-block.
		assertTrue(TransportLayer.isIBlock((byte) 0x60));
		assertTrue(TransportLayer.isRBlock((byte) 0x91));
		assertTrue(TransportLayer.isSBlock((byte) 0xE3));
		assertFalse(TransportLayer.isIBlock((byte) 0x80));
		assertFalse(TransportLayer.isRBlock((byte) 0xC0));
		assertEquals(0x60, TransportLayer.getIBlockPcb(true, true));
		assertEquals(0x00, TransportLayer.getIBlockPcb(false));
		assertEquals((byte) 0x90, TransportLayer.getRBlockPcb(true));
		// The sequence bit is 40 in an I-block PCB and 10 in an R-block PCB, so 40 and 90 have it
		// set while 80 and C0 do not.
		assertTrue(TransportLayer.isSeqBitSet((byte) 0x40));
		assertTrue(TransportLayer.isSeqBitSet((byte) 0x90));
		assertFalse(TransportLayer.isSeqBitSet((byte) 0x80));
		assertFalse(TransportLayer.isSeqBitSet((byte) 0xC0));
		assertEquals("I [1,1]", TransportLayer.getT1BlockStr((byte) 0x60));
		assertEquals("R [1]", TransportLayer.getT1BlockStr((byte) 0x90));
		assertEquals("Abort response", TransportLayer.getT1BlockStr((byte) 0xE2));
	}

	@Test
	public void followUpCommands() {
		byte[] cmd = { 0x00, (byte) 0xB2, 0x01, 0x0C, 0x00 };
		// A 61 xx status builds GET RESPONSE 00 C0 00 00 xx, 6C xx resends the command with its
		// last byte set to xx, and other statuses give null.
		assertArrayEquals(new byte[] { 0, (byte) 0xC0, 0, 0, 0x10 }, TransportLayer.buildTapdu(new byte[] { 0x61, 0x10 }, 2, cmd));
		assertArrayEquals(new byte[] { 0x00, (byte) 0xB2, 0x01, 0x0C, 0x20 }, TransportLayer.buildTapdu(new byte[] { 0x6C, 0x20 }, 2, cmd));
		assertNull(TransportLayer.buildTapdu(new byte[] { (byte) 0x90, 0x00 }, 2, cmd));
		// A three-byte reply gives null even though it ends in 61 10.
		assertNull(TransportLayer.buildTapdu(new byte[] { 0x01, 0x61, 0x10 }, 3, cmd));
		assertEquals(TransportLayer.ET_INS_IDX_READ, TransportLayer.getInsIndex(5));
		assertEquals(TransportLayer.ET_INS_IDX_WRITE, TransportLayer.getInsIndex(6));
	}
}
