/*
 * Checks the session life cycle and the calls that depend on it. That covers the temporary file
 * openSession creates, version and type detection from the firmware setting, boost mode and auto
 * RF by firmware, and stored data slots and registers. It also covers logging levels and the case
 * with no card. close() ignores any IOException, so a test may end with the session open or
 * already closed.
 */
package com.bralevo.lib;

import static com.bralevo.lib.TestCard.assertFails;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	private final SDAPDUConnection conn = SDAPDUConnection.getInstance();

	@After
	public void close() {
		try {
			conn.closeSession();
		} catch (IOException e) {
		}
	}

	@Test
	public void openSessionCreatesTheFileAndSwitchesBoostOn() throws Exception {
		// setCardPath followed by openSession() is the two-step form of openSession(path).
		TestCard card = new TestCard("session").settings("firmware=6.0.50");
		conn.setCardPath(card.path);
		conn.openSession();
		// openSession leaves TEMP_SYS.DFI at exactly 518656 bytes in the card folder.
		assertEquals(518656, new File(card.path + "TEMP_SYS.DFI").length());
		assertTrue(conn.sessionOpen);
		// Boost mode reads 1 straight after opening on firmware 6.0.50.
		assertEquals(1, conn.getBoostMode());
		conn.closeSession();
		assertFalse(conn.sessionOpen);
		assertFails("Invalid session", () -> conn.getBoostMode());
	}

	@Test
	public void callsWithoutSessionOrCardFail() throws Exception {
		assertFails("Invalid session", () -> conn.retrieveData((byte) 1));
		assertFails("Invalid session", () -> conn.powerUpContactless());
		// A folder that doesn't exist makes openSession fail with Write disk failure.
		assertFails("Write disk failure", () -> conn.openSession(new File("target/cards/none").getAbsolutePath() + "/"));
		conn.setCardPath(new File("target/cards/none").getAbsolutePath() + "/");
		// getFwVersion returns the failure message as its string instead of throwing.
		assertEquals("Write disk failure", conn.getFwVersion());
		// Without a readable version, the type falls back to I2P_MicroSD_INVALID.
		assertSame(I2pMicroSdType.I2P_MicroSD_INVALID, conn.getI2pMicroSdType());
	}

	@Test
	public void versionsAndTypeFollowTheFirmware() throws Exception {
		TestCard card = new TestCard("versions").settings("firmware=6.0.50");
		conn.setCardPath(card.path);
		// Both the path form and the no-argument form read the current card.ini firmware, as the
		// 6.0.51 change shows.
		assertEquals("6.0.50", conn.getFwVersion(card.path));
		card.settings("firmware=6.0.51");
		assertEquals("6.0.51", conn.getFwVersion());
		I2pMicroSdType type = conn.getI2pMicroSdType(card.path);
		assertSame(I2pMicroSdType.credenSE_2_8_P, type);
		assertEquals("CredenSE 2.8C/J", conn.getMicroSdVerString(type));
		// 6.0.51 maps to CredenSE 2.8C/J and 6.0.0 to CredenSE 2.10, so the release number decides
		// within major 6.
		card.settings("firmware=6.0.0");
		assertEquals("CredenSE 2.10", conn.getMicroSdVerString(conn.getI2pMicroSdType()));
		card.settings("firmware=4.1.0");
		// getAllVersions refreshes majorVersion from the firmware string, giving 4 for 4.1.0.
		conn.getAllVersions();
		assertEquals(4, conn.majorVersion);
		// 4.1.0 is past 4.0.50 although its release is lower
		assertEquals("In2Pay 2.8C", conn.getMicroSdVerString(conn.getI2pMicroSdType()));
		card.settings("firmware=2.0.0");
		// Major 2 gives I2P_MicroSD_2_0.
		assertSame(I2pMicroSdType.I2P_MicroSD_2_0, conn.getI2pMicroSdType());
	}

	@Test
	public void boostModeAndAutoRf() throws Exception {
		TestCard card = new TestCard("boost").settings("firmware=6.3.0");
		conn.openSession(card.path);
		conn.setBoostMode(0);
		assertEquals(0, conn.getBoostMode());
		conn.setBoostMode(1);
		assertEquals(1, conn.getBoostMode());
		conn.setAutoRfOn(true);
		// Only 0 and 1 are accepted as boost modes.
		assertFails("Bad Instruction Param", () -> conn.setBoostMode(2));
		conn.powerUpContactless();
		// While contactless is powered up, neither boost mode nor auto RF can change.
		assertFails("Contactless Enabled", () -> conn.setBoostMode(0));
		assertFails("Contactless Enabled", () -> conn.setAutoRfOn(false));
		conn.powerDownContactless();
		card.settings("firmware=6.2.9");
		// Reopening makes the session read the new firmware; auto RF fails on 6.2.9 and is
		// accepted on 6.3.0 and 7.0.0.
		conn.openSession(card.path);
		assertFails("Incompatible Firmware", () -> conn.setAutoRfOn(true));
		card.settings("firmware=7.0.0");
		conn.openSession(card.path);
		conn.setAutoRfOn(true);
		card.settings("firmware=5.9.0");
		conn.openSession(card.path);
		// Below major 6, both reading and writing boost mode fail as incompatible.
		assertFails("Incompatible Firmware", () -> conn.getBoostMode());
		assertFails("Incompatible Firmware", () -> conn.setBoostMode(1));
	}

	@Test
	public void storedDataAndRegistersComeBack() throws Exception {
		TestCard card = new TestCard("store").settings("firmware=6.0.50");
		conn.openSession(card.path);
		byte[] one = { 1, 2, 3 };
		byte[] two = new byte[480];
		Arrays.fill(two, (byte) 0x5A);
		conn.storeData((byte) 1, one);
		conn.storeData((byte) 0x85, two);
		// retrieveData returns 480 bytes, a short payload padded with zeros, while 481 bytes are
		// refused on store.
		assertArrayEquals(Arrays.copyOf(one, 480), conn.retrieveData((byte) 1));
		assertArrayEquals(two, conn.retrieveData((byte) 0x85));
		assertFails("Data payload length error", () -> conn.storeData((byte) 2, new byte[481]));

		// Each register write lands at its address in the 480-byte block readAMSRegisters returns,
		// for example C3 at index 0x10.
		assertTrue(conn.writeAMSRegister((byte) 0x10, (byte) 0xC3));
		assertTrue(conn.writeAMSRegister((byte) 0x11, (byte) 0x01));
		byte[] registers = conn.readAMSRegisters();
		assertEquals(480, registers.length);
		assertEquals((byte) 0xC3, registers[0x10]);
		assertEquals(0x01, registers[0x11]);
	}

	@Test
	public void loggingLevels() throws Exception {
		TestCard card = new TestCard("logging").settings("firmware=6.0.50");
		// At NORMAL only libIn2Pay lines appear; the SDIOLib write lines need FULL_LOGGING.
		conn.logging(LogLevel.NORMAL);
		conn.openSession(card.path);
		assertFalse(ShadowLog.getLogsForTag("libIn2Pay").isEmpty());
		assertTrue(ShadowLog.getLogsForTag("SDIOLib").isEmpty());
		card.settings("firmware=6.0.50", "status=20 00");
		// The locked status makes power-up fail and log Failure!!! under libIn2Pay.
		conn.powerUpContactless();
		assertTrue(ShadowLog.getLogsForTag("libIn2Pay").stream().anyMatch(l -> l.msg.equals("Failure!!!")));
		conn.logging(LogLevel.FULL_LOGGING);
		conn.getFwVersion();
		assertTrue(ShadowLog.getLogsForTag("SDIOLib").stream().anyMatch(l -> l.msg.startsWith("write: 20 00 00 01")));
		conn.logging(LogLevel.All_OFF);
		// Clears the logs so All_OFF is judged on new output only.
		ShadowLog.clear();
		conn.getFwVersion();
		assertTrue(ShadowLog.getLogsForTag("libIn2Pay").isEmpty());
		assertTrue(ShadowLog.getLogsForTag("SDIOLib").isEmpty());
	}

	@Test
	public void noCardFound() {
		// With no card found, setCardPath() returns false and leaves both the card path and the
		// external storage directory empty.
		assertFalse(conn.setCardPath());
		assertEquals("", CardPath.cardPath);
		assertEquals("", DfEnvironment.getExternalStorageDirectory());
	}
}
