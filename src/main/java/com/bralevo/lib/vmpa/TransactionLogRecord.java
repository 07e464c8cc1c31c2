package com.bralevo.lib.vmpa;

/** A transaction log record as returned by the MPA. */
public class TransactionLogRecord {
	
	/**
	 * Each instance keeps its own record.
	 */
	private byte[] recordData = null;

    public byte[] getBytes() { return recordData; }

    public void readTransactionLogRecord(byte[] rawBytes) {
        // Skips the first 6 bytes, as readCdi does.
        readTransactionLogRecord(rawBytes, 6);
    }

    public void readTransactionLogRecord(byte[] rawBytes, int startIdx) {
    	// startIdx beyond the length throws NegativeArraySizeException.
    	recordData = new byte[rawBytes.length - startIdx];

        for (int i = 0; i < recordData.length; i++)
        	recordData[i] = rawBytes[i + startIdx];
    }
}
