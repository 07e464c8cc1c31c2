package com.bralevo.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.shadows.ShadowStatFs;

/** A card folder under the build folder, with free space registered and the stand-in's card.ini. */
final class TestCard {
	static final String T1_ATR = "3B 80 81 31 FE 45 8B";

	final String path;

	TestCard(String name) {
		File dir = new File("target/cards/" + name).getAbsoluteFile();
		dir.mkdirs();
		new File(dir, "TEMP_SYS.DFI").delete();
		path = dir.getPath() + "/";
		ShadowStatFs.registerStats(path, 1000, 1000, 1000);
	}

	/** Writes card.ini at once, so the stand-in never reads half of it. */
	TestCard settings(String... lines) throws IOException {
		File tmp = new File(path + "card.tmp");
		Files.write(tmp.toPath(), (String.join("\n", lines) + "\n").getBytes());
		Files.move(tmp.toPath(), new File(path + "card.ini").toPath(), StandardCopyOption.ATOMIC_MOVE);
		return this;
	}

	/** The connection's cdiMacro or logMacro. */
	static CDIandTransactionMacro macro(String name) throws ReflectiveOperationException {
		Field f = SDAPDUConnection.class.getDeclaredField(name);
		f.setAccessible(true);
		return (CDIandTransactionMacro) f.get(SDAPDUConnection.getInstance());
	}

	interface Call {
		void run() throws IOException;
	}

	static void assertFails(String message, Call call) {
		try {
			call.run();
			fail("expected " + message);
		} catch (IOException | IllegalArgumentException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
