package com.bralevo.lib;

/**
 * Holder pairing CDI bytes with transaction log record bytes; both start null.
 */
public class CdiAndTransactionLogRecordByteArrays {
	public byte[] cdiByteArray = null;
	public byte[] transactionLogRecordByteArray = null;
	
	public CdiAndTransactionLogRecordByteArrays(){
		
	}
	
}
