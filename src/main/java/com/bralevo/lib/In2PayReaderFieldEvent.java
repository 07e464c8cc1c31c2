package com.bralevo.lib;

/*********************************************
 *  In2Pay card reader field events
 *  unsolicited event reply defintion
 */
public class In2PayReaderFieldEvent{  
	/**
	 * The values are single bits (1, 2, 4).
	 */
	public static final int 	I2P_ENTER_READER_FIELD 			    = 1;
	public static final int 	I2P_IN_READER_FIELD_TIMEOUT 		= 2;
	public static final int 	I2P_EXIT_READER_FIELD               = 4;
}
