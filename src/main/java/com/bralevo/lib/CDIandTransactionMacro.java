/*
 * Command builder that parses the connection's response buffer into records. It scans the buffer
 * for record headers, copies each record out, and uses a slots lookup on the record's second byte
 * to fill the CDI, response or transaction log record object it holds. The parsed objects stay in
 * its protected fields.
 */
package com.bralevo.lib;

import com.bralevo.lib.vmpa.Cdi;
import com.bralevo.lib.vmpa.Response;
import com.bralevo.lib.vmpa.TransactionLogRecord;

public class CDIandTransactionMacro extends CommandBuilder{
	protected Cdi cdi = new Cdi();
	protected Response response = new Response();
	protected TransactionLogRecord transactionLogRecord = new TransactionLogRecord();
	private SDAPDUConnection connection;
    
	CDIandTransactionMacro(SDAPDUConnection conn, boolean isDfSE, boolean isDfSL) {
		super(conn, true, true);
		this.connection = conn;
	}   
	
	/**
	 * buf[1] is used as the index into slots, and slot values other than 1, 2 and 3 are ignored. A
	 * transaction log record of 8 bytes or fewer is not parsed.
	 */
	private void dispatchRecord(byte[] buf) {
        switch (slots[buf[1]]) {

        case 1:
            // CDI record
            cdi.readCdi(buf);
            break;

        case 2:
            // response record
            response.readResponse(buf);
            break;
            
        case 3:
            // transaction log record
            if(buf.length>8)
            {
            	transactionLogRecord.readTransactionLogRecord(buf);
            }
            break;
        }
    }
   
    
        @Override
	final void syncFromConnection() {

	    // Only the first respLen bytes, as set on the connection, are scanned.
	    byte [] buf = connection.respBuf;
	    int totalLen = connection.respLen;
            
            for (int i=0; i<totalLen; i++) {
                // A record starts at a 0x5A byte whose third byte is 0x00 or 0xF0. A value of 10
                // at offset 5 makes a 16-byte record.
                if (buf[i] == (byte)0x5A) {
                    if (i+5 < buf.length && buf[i+2] == (byte)0x00) {
                        int len = (buf[i+5] & 0xFF) + 6;  // length byte at offset 5 plus 6
                        dispatchRecord(copyBytes(buf, i, len));
                        // Jump past the copied record so bytes inside it are not mistaken for a
                        // header. The loop's own increment supplies the last step.
                        i += len-1;
                    }
                    else if (i+5 < buf.length && buf[i+2] == (byte)0xF0) {
                        int len = (buf[i+5] & 0xFF) + 6;  // length byte at offset 5 plus 6
                        dispatchRecord(copyBytes(buf, i, len));
                        i += len-1;
                    }
                }
            }
	}
    
    
}
