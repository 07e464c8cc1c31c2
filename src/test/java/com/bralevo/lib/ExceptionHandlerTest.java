/*
 * Checks that ExceptionHandler throws an IOException only for codes that have a message, and that
 * messages and codes map to each other.
 */
package com.bralevo.lib;

import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

public class ExceptionHandlerTest {

	@Test
	public void listedCodeThrowsItsMessageAndMapsBack() throws IOException {
		// The thrown message maps back to the same code through getErrorExceptionValue.
		try {
			ExceptionHandler.throwErrorExceptions(ExceptionHandler.NO_SPACE_FOR_TEMP_SYS_FILE);
			fail();
		} catch (IOException e) {
			assertEquals(ExceptionHandler.NO_SPACE_FOR_TEMP_SYS_FILE, ExceptionHandler.getErrorExceptionValue(e.getMessage()));
		}
		assertEquals("Invalid session", ExceptionHandler.getErrorExceptionMessage(ExceptionHandler.INVALID_SESSION));
	}

	@Test
	public void unlistedCodeDoesNotThrow() throws IOException {
		// These codes return without throwing, so the test passes only if neither call throws.
		ExceptionHandler.throwErrorExceptions(ExceptionHandler.NO_IO_RESPONSE);
		ExceptionHandler.throwErrorExceptions(ExceptionHandler.UNKNOWN_EXCEPTION);
		assertEquals("", ExceptionHandler.getErrorExceptionMessage(ExceptionHandler.SUCCESS));
		// SUCCESS has an empty message, so the text Success maps to UNKNOWN_EXCEPTION, as null
		// does.
		assertEquals(ExceptionHandler.UNKNOWN_EXCEPTION, ExceptionHandler.getErrorExceptionValue("Success"));
		assertEquals(ExceptionHandler.UNKNOWN_EXCEPTION, ExceptionHandler.getErrorExceptionValue(null));
	}
}
