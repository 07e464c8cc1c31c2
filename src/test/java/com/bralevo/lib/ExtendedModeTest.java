/*
 * Checks that getInstance(2201) returns the same connection but changes its mode: the version
 * gains an m suffix, and contactless power-up writes a different command, seen in the SDIOLib
 * write log.
 */
package com.bralevo.lib;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** getInstance(2201) switches the whole connection for good, so it runs in a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
public class ExtendedModeTest {

	@Test
	public void passcodeFormOfPowerUp() throws Exception {
		SDAPDUConnection conn = SDAPDUConnection.getInstance();
		assertEquals("2.3.3", conn.getAPIVersion());
		// Must come after the plain getInstance() call, so the version can be compared before and
		// after the switch.
		assertSame(conn, SDAPDUConnection.getInstance(2201));
		assertEquals("2.3.3 m", conn.getAPIVersion());
		conn.openSession(new TestCard("extended").settings("firmware=6.0.50").path);
		conn.logging(LogLevel.FULL_LOGGING);
		// Power-up still answers 90 00 in this mode; only the command written differs.
		assertArrayEquals(new byte[] { (byte) 0x90, 0x00 }, conn.powerUpContactless());
		assertTrue(ShadowLog.getLogsForTag("SDIOLib").stream().anyMatch(l -> l.msg.startsWith("write: 20 00 00 08")));
		conn.closeSession();
	}
}
