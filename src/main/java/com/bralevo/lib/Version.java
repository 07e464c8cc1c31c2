/*
 * Reads the card firmware version from the SDAPDUConnection singleton and maps it to an
 * I2pMicroSdType. It tests minimum versions from highest to lowest and stops at the first one the
 * version meets. Until readAllVer runs, getMicroSDFwVer returns zeros and getI2pMicroSdVersion
 * returns I2P_MicroSD_INVALID. getMicroSdVerString turns a type into a display name.
 */
package com.bralevo.lib;

public class Version {
	private int major;
	private int minor;
	private int release;
	/**
	 * getMicroSDFwVer returns this array itself, so a caller that changes it changes this object's
	 * copy.
	 */
	private int microSdFwVer[] = new int[3];
	private I2pMicroSdType i2pMicroSdType = I2pMicroSdType.I2P_MicroSD_INVALID;
	
	// min
	private static int minCredenSe28PVer[] = {6, 0, 50};  // 06.00.050
	/**
	 * The threshold for credenSE_2_10, and the only one of these thresholds that is public.
	 */
	public static int sMinPegasusFwVer[] = {6, 0, 0};  // 06.00.000
	private static int minPhoenixVer[] = {4, 0, 50};  // 04.00.050
	private static int minFalconVer[] = {4, 0, 0};  // 04.00.000
	private static int minEagleVer[] = {3, 0, 0};  // 03.00.000
	private static int minDragonVer[] = {2, 0, 0};  // 02.00.000
	private static int minOldVer[] = {1, 0, 0};  // 01.00.000

	public void readAllVer() 
	{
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
       	
       	// Reset first, so a later call on a version below 1.0.0 leaves INVALID rather than an
       	// earlier result.
       	i2pMicroSdType = I2pMicroSdType.I2P_MicroSD_INVALID;
       	// prepare to compare, test from larger value
        if (atLeast(minCredenSe28PVer)) {
            i2pMicroSdType = I2pMicroSdType.credenSE_2_8_P;
           	DebugUtil.logD("Peganix");     
            return;
        } else if (atLeast(sMinPegasusFwVer)) {
            i2pMicroSdType = I2pMicroSdType.credenSE_2_10;
           	DebugUtil.logD("Pegasus");           	
            return;
        }	else if (atLeast(minPhoenixVer)) {
            i2pMicroSdType = I2pMicroSdType.I2P_MicroSD_2_8_C;
        	DebugUtil.logD("Phoenix");     
            return;
        }   		
         else if (atLeast(minFalconVer)) {
            i2pMicroSdType = I2pMicroSdType.I2P_MicroSD_2_8;
        	DebugUtil.logD("Falcon");       
        	return;
        }   		
         else if (atLeast(minEagleVer)) {
            i2pMicroSdType = I2pMicroSdType.I2P_MicroSD_2_6;
        	DebugUtil.logD("Eagle");  
        	return;
        }   	
        else if (atLeast(minDragonVer)) {
            i2pMicroSdType = I2pMicroSdType.I2P_MicroSD_2_0;
            DebugUtil.logD("Dragon");  
        	return;
        }   
        else if (atLeast(minOldVer)) {
            i2pMicroSdType = I2pMicroSdType.I2P_MicroSD_1_x;
            DebugUtil.logD("Old");  
        	return;
        }    		
	}

	/** Compares major, then minor, then release, so 6.1.0 is at least 6.0.50. */
	private boolean atLeast(int[] min) {
		// A major number that differs decides the result on its own. For example, 5.9.99 against
		// 6.0.0 returns false without looking at minor or release.
		if (major != min[0]) return major > min[0];
		if (minor != min[1]) return minor > min[1];
		return release >= min[2];
	}

	public int[] getMicroSDFwVer(){
    	return microSdFwVer;
    }
	public boolean isNfcSupport(){
    	return false;
    }
		
	public I2pMicroSdType getI2pMicroSdVersion() {
		return i2pMicroSdType;
	}
	
	public String getMicroSdVerString(I2pMicroSdType i2pMicroSdType) {
		// Matching is by identity. The three 3.x types give an empty string, and
		// I2P_MicroSD_INVALID or any other instance gives "N/A".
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
