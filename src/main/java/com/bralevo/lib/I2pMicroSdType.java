/*
 * Constants that name card hardware types. Version picks one of them and compares them with ==, so
 * identity alone tells them apart.
 */
package com.bralevo.lib;

public class I2pMicroSdType {
	
	public static final I2pMicroSdType I2P_MicroSD_INVALID 	= new I2pMicroSdType (1);
	public static final I2pMicroSdType I2P_MicroSD_1_x 		= new I2pMicroSdType (2);
	public static final I2pMicroSdType I2P_MicroSD_2_0 		= new I2pMicroSdType (3);
	public static final I2pMicroSdType I2P_MicroSD_2_6 		= new I2pMicroSdType (4);
	public static final I2pMicroSdType I2P_MicroSD_2_8 		= new I2pMicroSdType (5);
	public static final I2pMicroSdType I2P_MicroSD_2_8_C 	= new I2pMicroSdType (6);
	public static final I2pMicroSdType credenSE_2_8_P 		= new I2pMicroSdType (7);
	public static final I2pMicroSdType credenSE_2_10 		= new I2pMicroSdType (8);
	
	public static final I2pMicroSdType I2P_MicroSD_3_0 		= new I2pMicroSdType (9);
	public static final I2pMicroSdType I2P_MicroSD_3_1 		= new I2pMicroSdType (10);
	public static final I2pMicroSdType I2P_MicroSD_3_2 		= new I2pMicroSdType (11);

    /**
     * Any instance built here is equal under == to none of the constants above, whatever id it
     * receives.
     */
    public I2pMicroSdType(int id) { 
    	
    }
};
