/*
 * Maps numeric status codes to message text through the errorEntries table, in both directions.
 * throwErrorExceptions turns a code into an IOException whose message is the table text.
 * getErrorExceptionValue can later recover the code from that exception message, and
 * getErrorExceptionMessage goes from code to text without throwing. Every lookup is a linear scan
 * in table order, and the first matching entry wins. Each code and each message appears only once
 * in the table, so the mappings are one to one.
 */
package com.bralevo.lib;

import java.io.IOException;

public class ExceptionHandler
{	
	public static final int UNKNOWN_EXCEPTION = -1;
	public static final int SUCCESS = 0;
    public static final int INVALID_SESSION = 50;
    public static final int INVALID_LICENSEKEY = 51;
    public static final int INCOMPATIBLE_FIRMWARE = 52;
    public static final int FUNCTION_FAILED = 60;
    public static final int ILLEGAL_INSTRUCTION = 61;
    public static final int BAD_INSTRUCTION_PARAM = 62;
    public static final int ERROR_OCCURED = 63;
    public static final int POLL_TIMEOUT = 64;
    
    public static final int OPEN_DISK_FAILURE = 100;
    public static final int CLOSE_DISK_FAILURE = 101;
    public static final int WRITE_DISK_FAILURE = 102;
    public static final int READ_DISK_FAILURE = 103;
    public static final int NO_DATA_TRANSMISSION = 104;
    public static final int NO_DATA_RECEPTION = 105;

    public static final int PAY_ENABLED = 176;  // 0xB0
    public static final int NO_IO_RESPONSE = 200;   // 0xC8

   	/*  SE error code */
    public static final int SC_NO_ATR = 224; // 0xE0
    public static final int SC_ATR_TS_ERROR = 225; // 0xE1
    public static final int SC_ATR_TCK_ERROR = 226;   // 0xE2
    public static final int SC_READ_TIMEOUT = 227; // 0xE3
    public static final int SC_ACK_ERROR = 228;   // 0xE4
    public static final int SC_SW1_ERROR = 229;   // 0xE5
    public static final int SC_EDC_ERROR = 230; // 0xE6

    public static final int DATA_PAYLOAD_LENGTH_ERROR = 300; // 0x12C
    public static final int CUSTOMER_LENGTH_ERROR = 301;	//	0x12D
    public static final int NO_APPLICATION_DEVICE = 400;   // 0x190
    public static final int NOT_A_VALID_DF_MICROSD = 401;  // 0x191
    public static final int NO_DATA_STORED = 402; // 0x192
    public static final int NO_SPACE_FOR_TEMP_SYS_FILE = 403;
    public static final int AS3922_ERROR = 404;

    public static final int T1_ERROR_OTHER = 405;
    public static final int T1_ERROR_CHECKSUM = 406;
    public static final int T1_ERROR_BAD_RESPONSE = 407;
    public static final int T1_ERROR_NO_RESPONSE = 408;
    public static final int T1_ERROR_CARD_ABORT = 409;

    /**
     * Entries follow the order of the constants above, except that AS3922_ERROR sits among the SC
     * entries. Order does not affect results because codes and messages are unique. NO_IO_RESPONSE
     * (200), NO_DATA_STORED (402) and UNKNOWN_EXCEPTION have no entry, so every lookup treats them
     * as unknown.
     */
    private static ErrorEntry[] errorEntries = new ErrorEntry[]{
        new ErrorEntry(SUCCESS, "Success"),   // 0
        new ErrorEntry(INVALID_SESSION, "Invalid session"), // 0x32
        new ErrorEntry(INVALID_LICENSEKEY, "Invalid licenseKey"),
        new ErrorEntry(INCOMPATIBLE_FIRMWARE, "Incompatible Firmware"),
        new ErrorEntry(FUNCTION_FAILED, "Function Failed"), // 60	0x3c
        new ErrorEntry(ILLEGAL_INSTRUCTION, "Illegal Instruction"), // 61	0x3d
        new ErrorEntry(BAD_INSTRUCTION_PARAM, "Bad Instruction Param"), // 62	0x3e
        new ErrorEntry(ERROR_OCCURED, "Error occcurred during processing"), // 63	0x3f
        new ErrorEntry(POLL_TIMEOUT, "Polling Timeout"),	//	0x40
        new ErrorEntry(OPEN_DISK_FAILURE, "Open disk failure"),  // 100	0x64
        new ErrorEntry(CLOSE_DISK_FAILURE, "Close disk failure"),    // 101	0x65
        new ErrorEntry(WRITE_DISK_FAILURE, "Write disk failure"),    // 102	0x66
        new ErrorEntry(READ_DISK_FAILURE, "Read disk failure"),    // 103	0x67
        new ErrorEntry(NO_DATA_TRANSMISSION, "No data transmission"),   // 104	0x68
        new ErrorEntry(NO_DATA_RECEPTION, "No data reception"),  // 105	0x69
        new ErrorEntry(PAY_ENABLED, "Contactless Enabled"),  // 0xB0
        new ErrorEntry(SC_NO_ATR, "(SC) NO_ATR"),  // 0xE0
        new ErrorEntry(SC_ATR_TS_ERROR, "(SC) TS of ATR Error"),  // 0xE1
        new ErrorEntry(SC_ATR_TCK_ERROR, "(SC) TCK of ATR Error"),  // 0xE2
        new ErrorEntry(SC_READ_TIMEOUT, "(SC) Read SC Timeout"),  // 0xE3
        new ErrorEntry(SC_ACK_ERROR, "(SC) ACK Error"),  // 0xE4
        new ErrorEntry(SC_SW1_ERROR, "(SC) SW1 Error"),  // 0xE5
        new ErrorEntry(SC_EDC_ERROR, "(SC) EDC Error"),  // 0xE6
        new ErrorEntry(AS3922_ERROR, "AS3922 Error"),  // 0x194
        new ErrorEntry(DATA_PAYLOAD_LENGTH_ERROR, "Data payload length error"), // 300	0x12c
        new ErrorEntry(CUSTOMER_LENGTH_ERROR, "Customer length error"),  // 301   0x12d
        new ErrorEntry(NO_APPLICATION_DEVICE, "No appilcation device"), // 400	0x190
        new ErrorEntry(NOT_A_VALID_DF_MICROSD, "Not a valid microSD"),  // 401	0x191
        new ErrorEntry(NO_SPACE_FOR_TEMP_SYS_FILE, "Not enought space on microSD for TEMP_SYS.DFI file"),  // 403	0x193
        new ErrorEntry(T1_ERROR_OTHER, "t=1 Protocol Error"),  //  405 0x195
        new ErrorEntry(T1_ERROR_CHECKSUM, "t=1 Protocol Error Bad Checksum"),  // 406	 0x196
        new ErrorEntry(T1_ERROR_BAD_RESPONSE, "t=1 Protocol Error Bad Response from SE"),  // 407	0x197
        new ErrorEntry(T1_ERROR_NO_RESPONSE, "t=1 Protocol Error No Response from SE"),  // 408	0x198
        new ErrorEntry(T1_ERROR_CARD_ABORT, "t=1 Protocol Error Abort Response from SE")  // 409	0x199
    };

    /**
     * A code found in the table ends in an IOException carrying that entry's message, so callers
     * must catch it. A code absent from the table, such as 200 or 402, returns normally and
     * nothing is thrown.
     */
    static public void throwErrorExceptions(int  iValue) throws IOException
    {
        for(int i =0; i<errorEntries.length; i++)
        {
            if(iValue == errorEntries[i].code)
            {
            	DebugUtil.logD("send exception");
                throw new IOException(errorEntries[i].message);
            }
        }
    }

    static public int  getErrorExceptionValue(String errMsg)
    {
	    // The scan starts at index 1, so the "Success" entry at index 0 is never matched. Example:
	    // "Polling Timeout" returns 64, while "Success" or any text not in the table returns
	    // UNKNOWN_EXCEPTION (-1).
	    for(int i =1; i<errorEntries.length; i++)
        {
	    	String s = errorEntries[i].message;
        	if(s.equals(errMsg))
        	{
        		return errorEntries[i].code;
        	}
        }
        return UNKNOWN_EXCEPTION;
    }
    static public String getErrorExceptionMessage(int errCode)
    {
	    // This scan also starts at index 1, so code 0 gives an empty string, as any unknown code
	    // does. Example: 406 returns "t=1 Protocol Error Bad Checksum".
	    for(int i =1; i<errorEntries.length; i++)
        {
        	if(errorEntries[i].code == errCode)
        	{
        		return errorEntries[i].message;
        	}
        }
        return "";
    }
}
