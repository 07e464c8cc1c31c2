/*
 * Drives the library from start to finish the way an app would, printing each call and its result
 * in two columns. run() first prepares a card folder: it deletes TEMP_SYS.DFI, registers free
 * space for the folder's path with ShadowStatFs and writes card.ini through settings(). It then
 * takes the single connection, turns logging off, registers a callback that prints each event, and
 * sets the path and opens the session before any card call. The contact interface is enabled, used
 * and disabled before contactless power-up. Then the card.ini status is moved into the field and
 * back out before the CDI and log record are read.
 */
package com.bralevo.example;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import com.bralevo.lib.APISendEvent;
import com.bralevo.lib.AsciiUtils;
import com.bralevo.lib.CdiAndTransactionLogRecordByteArrays;
import com.bralevo.lib.LogLevel;
import com.bralevo.lib.SDAPDUConnection;

/**
 * The library as an app uses it, against the stand-ins in stubs/ with Robolectric as the host.
 * Not a test: run it with mvn -B test -Dtest=Example.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	/**
	 * Pads the call name to 34 characters, left-aligned, so results line up in one column; a
	 * longer name simply pushes its result to the right.
	 */
	private static void show(String call, Object result) {
		System.out.println(String.format("%-34s %s", call, result));
	}

	private static String hex(byte[] bytes) {
		return AsciiUtils.getAsciiHex(bytes);
	}

	/** The host's part: the card stand-in's settings, with the card in or out of a reader's field. */
	private static void settings(File dir, String status) throws Exception {
		// Rewrites all five settings each time, and only status differs between calls: run()
		// passes 00 00 for out of the reader field and 00 02 for in it.
		Files.write(new File(dir, "card.ini").toPath(), ("firmware=6.0.50\nstatus=" + status + "\natr=3B 80 00\n"
				+ "cdi=80 00 00 00 00 30 00 00 01 02\nlog=9A 03 26 12 16 5F 2A 02 09 78\n").getBytes());
	}

	@Test
	public void run() throws Exception {
		// the host's part: a card folder with free space
		File dir = new File("target/example-card").getAbsoluteFile();
		dir.mkdirs();
		// Removes the previous run's temporary file so the session below starts from an empty
		// folder.
		new File(dir, "TEMP_SYS.DFI").delete();
		String path = dir.getPath() + "/";
		// Registers the stat figures under the same path string, trailing slash included, that
		// setCardPath receives below.
		ShadowStatFs.registerStats(path, 1000, 1000, 1000);
		settings(dir, "00 00");

		SDAPDUConnection conn = SDAPDUConnection.getInstance();
		conn.logging(LogLevel.All_OFF);
		conn.registerAPICallBack(new APISendEvent() {
			public void readerFieldEvent(int event) {
				show("  callback readerFieldEvent", event);
			}

			public void didReceiveCdiAndTransactionLogRecord(byte[] cdi, byte[] log) {
				show("  callback CDI / log", hex(cdi) + " / " + hex(log));
			}

			public void didErrorHappen(int error) {
				show("  callback didErrorHappen", error);
			}
		});
		conn.setCardPath(path);
		show("setCardPath", path);
		conn.openSession();
		show("openSession", "open");
		show("getAPIVersion", conn.getAPIVersion());
		show("getFwVersion", conn.getFwVersion());
		show("getMicroSdVerString", conn.getMicroSdVerString(conn.getI2pMicroSdType()));
		show("getBoostMode", conn.getBoostMode());
		conn.storeData((byte) 1, "hello, card".getBytes());
		show("storeData(1)", "hello, card");
		// retrieveData returns the slot padded with zero bytes, 480 in all as SessionTest checks,
		// and trim() strips them because it removes every character up to a space.
		show("retrieveData(1)", new String(conn.retrieveData((byte) 1)).trim());
		show("enable7816Interface (ATR)", hex(conn.enable7816Interface()));
		show("getBaudRate", conn.getBaudRate());
		byte[] select = AsciiUtils.hexStringToByteArray("00 A4 04 00 07 A0 00 00 00 03 10 10");
		show("exchangeData(" + hex(select) + ")", hex(conn.exchangeData(select)));
		conn.disable7816Interface();
		show("disable7816Interface", "off");
		show("powerUpContactless", hex(conn.powerUpContactless()));
		// Moves the card into the field and back out, sleeping 1.5 s after each change so the
		// field callbacks can print before the next step.
		settings(dir, "00 02");
		Thread.sleep(1500);
		settings(dir, "00 00");
		Thread.sleep(1500);
		byte[] ppse = "2PAY.SYS.DDF01".getBytes();
		// Passes the name's ASCII bytes directly, not a hex form of them.
		CdiAndTransactionLogRecordByteArrays record = conn.getCdiAndTransactionLogRecord(ppse);
		show("getCdiAndTransactionLogRecord CDI", hex(record.cdiByteArray));
		show("getCdiAndTransactionLogRecord log", hex(record.transactionLogRecordByteArray));
		show("powerDownContactless", hex(conn.powerDownContactless()));
		conn.closeSession();
		show("closeSession", "closed");
	}
}
