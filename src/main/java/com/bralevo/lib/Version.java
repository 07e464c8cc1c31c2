package com.bralevo.lib;

public class Version {
	private int major;
	private int minor;
	private int release;
	private int microSdFwVer[] = new int[3];
	/**
	 * Stays INVALID until readAllVer runs.
	 */
	private I2pMicroSdType i2pMicroSdType = I2pMicroSdType.I2P_MicroSD_INVALID;
	
	// min
	private static int minCredenSe28PVer[] = {6, 0, 50};  // 06.00.050
	public static int sMinPegasusFwVer[] = {6, 0, 0};  // 06.00.000
	private static int minPhoenixVer[] = {4, 0, 50};  // 04.00.050
	private static int minFalconVer[] = {4, 0, 0};  // 04.00.000
	private static int minEagleVer[] = {3, 0, 0};  // 03.00.000
	private static int minDragonVer[] = {2, 0, 0};  // 02.00.000
	private static int minOldVer[] = {1, 0, 0};  // 01.00.000

	public void readAllVer() 
	{
        // Reads the version fields held by the SDAPDUConnection singleton; call this after they
        // are set.
        SDAPDUConnection sdAPDUConnection = SDAPDUConnection.getInstance();	
		
       	major = sdAPDUConnection.majorVersion;
       	minor = sdAPDUConnection.minorVersion;
       	release = sdAPDUConnection.upgradeVersion;

       	microSdFwVer[0] = major;
       	microSdFwVer[1] = minor;
       	microSdFwVer[2] = release;

       	DebugUtil.logD("major " + String.valueOf(major));
       	DebugUtil.logD("minor " + String.valueOf(minor));
       	DebugUtil.logD("release " + String.valueOf(release));
       	
       	i2pMicroSdType = I2pMicroSdType.I2P_MicroSD_INVALID;
       	// prepare to compare, test from larger value
        if (major >= minCredenSe28PVer[0] && minor >= minCredenSe28PVer[1] && release >= minCredenSe28PVer[2]) {
            i2pMicroSdType = I2pMicroSdType.credenSE_2_8_P;
           	DebugUtil.logD("Peganix");     
            return;
        } else if (major >= sMinPegasusFwVer[0] && minor >= sMinPegasusFwVer[1] && release >= sMinPegasusFwVer[2]) {
            i2pMicroSdType = I2pMicroSdType.credenSE_2_10;
           	DebugUtil.logD("Pegasus");           	
            return;
        }	else if (major >= minPhoenixVer[0] && minor >= minPhoenixVer[1] && release >= minPhoenixVer[2]) {
            i2pMicroSdType = I2pMicroSdType.I2P_MicroSD_2_8_C;
        	DebugUtil.logD("Phoenix");     
            return;
        }   		
         else if (major >= minFalconVer[0] && minor >= minFalconVer[1] && release >= minFalconVer[2]) {
            i2pMicroSdType = I2pMicroSdType.I2P_MicroSD_2_8;
        	DebugUtil.logD("Falcon");       
        	return;
        }   		
         else if (major >= minEagleVer[0] && minor >= minEagleVer[1] && release >= minEagleVer[2]) {
            i2pMicroSdType = I2pMicroSdType.I2P_MicroSD_2_6;
        	DebugUtil.logD("Eagle");  
        	return;
        }   	
        else if (major >= minDragonVer[0] && minor >= minDragonVer[1] && release >= minDragonVer[2]) {
            i2pMicroSdType = I2pMicroSdType.I2P_MicroSD_2_0;
            DebugUtil.logD("Dragon");  
        	return;
        }   
        else if (major >= minOldVer[0] && minor >= minOldVer[1] && release >= minOldVer[2]) {
            i2pMicroSdType = I2pMicroSdType.I2P_MicroSD_1_x;
            DebugUtil.logD("Old");  
        	return;
        }    		
	}

	public int[] getMicroSDFwVer(){
    	// Returns the internal array itself, so changes by a caller alter this object.
    	return microSdFwVer;
    }
	public boolean isNfcSupport(){
    	return false;
    }
		
	public I2pMicroSdType getI2pMicroSdVersion() {
		return i2pMicroSdType;
	}
	
	/**
	 * The parameter shadows the field. The 3.x types return an empty string. Any other value,
	 * including INVALID and null, gives "N/A".
	 */
	public String getMicroSdVerString(I2pMicroSdType i2pMicroSdType) {
		if (i2pMicroSdType == I2pMicroSdType.I2P_MicroSD_3_2) {
			return "";
		} else if (i2pMicroSdType == I2pMicroSdType.I2P_MicroSD_3_1) {
			return "";
		} else if (i2pMicroSdType == I2pMicroSdType.I2P_MicroSD_3_0) {
			return "";
		} else if (i2pMicroSdType == I2pMicroSdType.credenSE_2_10) {
			return "CredenSE 2.10";
		}	else if (i2pMicroSdType == I2pMicroSdType.credenSE_2_8_P) {
			return "CredenSE 2.8C/J";
		}	else if (i2pMicroSdType == I2pMicroSdType.I2P_MicroSD_2_8_C) {
			return "In2Pay 2.8C";
		}
		else if (i2pMicroSdType == I2pMicroSdType.I2P_MicroSD_2_8) {
			return "In2Pay 2.8";
		} else if (i2pMicroSdType == I2pMicroSdType.I2P_MicroSD_2_6) {
			return "In2Pay 2.6";
		} else if (i2pMicroSdType == I2pMicroSdType.I2P_MicroSD_2_0) {
			return "In2Pay 2.0";
		} else if (i2pMicroSdType == I2pMicroSdType.I2P_MicroSD_1_x) {
			return "In2Pay 1.x";
		}	else { 
			return "N/A";
		}			
	}	
}
