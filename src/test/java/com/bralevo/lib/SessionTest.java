package com.bralevo.lib;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	private final SDAPDUConnection conn = SDAPDUConnection.getInstance();

	@Test
	public void openSessionCreatesTheFileAndSwitchesBoostOn() throws Exception {
		TestCard card = new TestCard("session").settings("firmware=6.0.50");
		conn.openSession(card.path);
		assertEquals(518656, new File(card.path + "TEMP_SYS.DFI").length());
		assertTrue(conn.sessionOpen);
		assertEquals(1, conn.getBoostMode());
		conn.closeSession();
	}
}
