/*
 * Callbacks reporting reader events, received CDI and transaction log bytes, and error codes.
 */
package com.bralevo.lib;

public interface APISendEvent {
	
	
	public void readerFieldEvent(int event);
	
	public void didReceiveCdiAndTransactionLogRecord(byte[] cdiBytes,byte[] transactionLogRecordBytes);
	
	public void didErrorHappen(int errorCode);
}
