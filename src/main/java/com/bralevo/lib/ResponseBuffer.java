package com.bralevo.lib;

/**************************************************************************************************
 *                     System Status Buffer
 **************************************************************************************************
 * @brief   Keeps four bytes of APDU response data received while processing commands.
 **/

final class ResponseBuffer {

    /**
     * One static buffer shared by all callers; each fill overwrites it.
     */
    private static byte[] buffer = new byte[4];	

    /**
     * Buffer the response data from processing of any command.
     * @param abtBuffer - APDU response data
     */
    static void fillBuffer(byte[] abtBuffer) {

    	// Arrays of 12 bytes or fewer leave the previous contents unchanged. Longer arrays supply
    	// bytes 9 to 12.
    	if(abtBuffer.length > 12) {
        	for (int i = 0; i < buffer.length; i++ ) {
        		buffer[i] = abtBuffer[i+9];		/* copy the four bytes starting at offset 9 */
        	}
    	}
    }
}
