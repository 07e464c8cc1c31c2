package com.bralevo.lib.vmpa;

/** This class contains the Card Data Indicator response returned by the Mpa on successful command execution.
 *  A CDI will be returned by the MPA on command completion to indicate the state of the MPA. */
public class Cdi {

	/** Raw data for this CDI.*/
	private byte[] data;
	
	/**
	 * Holds the upper nibble of data[5] (0x00 to 0xF0). It is 0 until readCdi reads a long enough
	 * response.
	 */
	private int transactionStatus;
	
	/** Constructor for the Cdi.*/
	public Cdi() {}

	/** Populate the Cdi data from byte array.
	@param byteResponse	A byte array containing the data for this Cdi */
	public void readCdi(byte[] byteResponse) {        
        // Needs at least 6 bytes: a null array throws NullPointerException, fewer than 6 throws
        // NegativeArraySizeException, and exactly 6 leaves data empty.
        data = new byte[byteResponse.length - 6];
        
        // Copy everything after the first 6 bytes
        for(int lv=0;lv<data.length;lv++) {
        	data[lv] = byteResponse[lv+6];
        }
        if(data.length > 8) {
        	// Only the upper nibble of data[5] is kept, e.g. 0x3A & 0xF0 = 0x30. If data has 8
        	// bytes or fewer, the status is not read and stays 0.
        	transactionStatus = (data[5] & 0xF0);
        }
    }
     
    /** Get raw data for this CDI.
    @return Byte array containing the raw data for this Cdi. */
    public byte[] getBytes() { return data; }
    

	///// Application Data
    
	/** Reset check; currently always returns false.
	 * @return 	Always false. */
	public boolean isReset() { 
		return false;
	}

	/** Returns true if Application Requires Consumer Device CVM bit is set.
	 * @return 	True if Application Requires Consumer Device CVM bit is set. */
	public boolean isApplicationRequiresConsumerDeviceCvm() { 
		// Every flag getter indexes data directly. It throws NullPointerException before readCdi
		// and ArrayIndexOutOfBoundsException if data is too short. Comparing against the (byte)
		// mask works because both sides are sign-extended the same way.
		if((data[0] & (byte)0x80) == (byte)0x80) { return true; } else { return false; }
	}
	
	/** Returns true if CTTA Passcode is set to default value.
	 * @return True if CTTA Passcode is set to default value. */
	public boolean isPasscodeDefaultValue() { 
		if((data[0] & (byte)0x40) == (byte)0x40) { return true; } else { return false; }
	}	

	/** Returns true if CTTA Passcode is blocked.
	 * @return True if CTTA Passcode is blocked. */
	public boolean isPasscodeBlocked() { 
		if((data[0] & (byte)0x20) == (byte)0x20) { return true; } else { return false; }
	}	
	
	/** Returns true if MPA-CTTA Funds value is low.
	 * @return True if MPA-CTTA Funds value is low. */
	public boolean isCttaFundsLow() { 
		if((data[0] & (byte)0x10) == (byte)0x10) { return true; } else { return false; }
	}	

	/** Returns true if Consumer Threshold Count Number of PDOL data Reset has Been Exceeded bit is set.
	 * @return 	True if the Number of PDOL data Reset has Been Exceeded exceed bit is set. */
	public boolean isCtcnpResetTresholdExceeded() { 
		if((data[0] & (byte)0x08) == (byte)0x08) { return true; } else { return false; }
	}
	
	/** Returns true if Consumer Threshold Count Number of IADD data Reset has Been Exceeded bit is set.
	 * @return 	True if the Number of IADD data Reset has Been Exceeded exceed bit is set. */	
	public boolean isCtciResetTresholdExceeded() { 
		if((data[0] & (byte)0x04) == (byte)0x04) { return true; } else { return false; }
	}	
	
	/** Returns true if Application Requires Issuer Update bit is set.
	 * @return 	True if the Issuer Update bit is set. */
	public boolean isApplicationRequiresIssuerUpdate() { 
		if((data[0] & (byte)0x02) == (byte)0x02) { return true; } else { return false; }
	}

	/** Returns true if Consumer Device CVM Verified for GET MSU bit is set.
	 * @return 	True if Consumer Device CVM Verified for GET MSU bit is set. */
	public boolean isConsumerDeviceCvmVerifiedForGetMsu() { 
		if((data[0] & (byte)0x01) == (byte)0x01) { return true; } else { return false; }
	}

	/** Returns true if Application Blocked bit is set.
	 * @return 	True if Application Blocked bit is set. */
	public boolean isApplicationBlocked() { 
		// The bits of data[1] below 0x20 are not tested by any getter.
		if((data[1] & (byte)0x80) == (byte)0x80) { return true; } else { return false; }
	}
	
	/** Returns true if Application Card Permanently Blocked/Disabled bit is set.
	 * @return 	True if Application Card Permanently Blocked/Disabled bit is set. */
	public boolean isApplicationPermanentlyBlockedOrDisabled() { 
		if((data[1] & (byte)0x40) == (byte)0x40) { return true; } else { return false; }
	}
	
	/** Returns true if Application requires Issuer Approval on a per transaction basis bit is set.
	 * @return 	True if Application requires Issuer Approval on a per transaction basis bit is set. */
	public boolean isApplicationRequiresIssuerApproval() { 
		if((data[1] & (byte)0x20) == (byte)0x20) { return true; } else { return false; }
	}
	
	/** Returns true if User Interface Presence Check Required bit is set.
	 * @return 	True if User Interface Presence Check Required bit is set. */
	public boolean isUserInterfacePresenceCheckRequired() { 
		// Only the two lowest bits of data[2] are tested here.
		if((data[2] & (byte)0x02) == (byte)0x02) { return true; } else { return false; }
	}
	
	/** Returns true if Application SHALL be credited based on data from the most recent sync access bit is set.
	 * @return 	True if Application SHALL be credited based on data from the most recent sync access bit is set. */
	public boolean isApplicationCredited() { 
		if((data[2] & (byte)0x01) == (byte)0x01) { return true; } else { return false; }
	}
	
	/** Returns true if Application access restricted bit is set.
	 * @return 	True if Application access restricted bit is set. */
	public boolean isApplicationAccessRestricted() { 
		if((data[3] & (byte)0x80) == (byte)0x80) { return true; } else { return false; }
	}
	
	/** Returns true if Consumer Device Requires CVM bit is set.
	 * @return 	True if Consumer Device Requires CVM bit is set. */
	public boolean isConsumerDeviceRequiresCvm() { 
		if((data[3] & (byte)0x40) == (byte)0x40) { return true; } else { return false; }
	}

	///// Transaction Data
	
	/** Returns true if the transaction status is Transaction In Progress.
	 * @return 	True if the transaction status is Transaction In Progress. */
	public boolean isTransactionInProgress() { 
		// The status codes are compared as upper-nibble values, so the low nibble of data[5] never
		// affects them. Codes 0x70 and above match no getter.
		if(transactionStatus == 0x10) { return true; } else { return false; }
    }
    
    /** Returns true if the transaction status is Transaction Outcome: Completed re Offline Authorisation.
     * @return 	True if the transaction status is Transaction Outcome: Completed re Offline Authorisation. */
    public boolean isTransactionOutcomeCompletedOffline() { 
    	if(transactionStatus == 0x30) { return true; } else { return false; }
    }
    
    /** Returns true if the transaction status is Transaction Outcome: Completed re Online Authorisation.
     * @return 	True if the transaction status is Transaction Outcome: Completed re Online Authorisation. */
    public boolean isTransactionOutcomeCompletedOnline() { 
    	if(transactionStatus == 0x40) { return true; } else { return false; }
    }
    
    /** Returns true if the transaction status is Transaction Outcome: Declined re Offline Authorisation.
     * @return 	True if the transaction status is Transaction Outcome: Declined re Offline Authorisation. */
    public boolean isTransactionOutcomeDeclinedOffline() { 
    	if(transactionStatus == 0x20) { return true; } else { return false; }
    }

    /** Returns true if the transaction status is Transaction Not Initiated.
     * @return 	True if the transaction status is Transaction Not Initiated. */   
    public boolean isTransactionNotInitiated() { 
    	// Also true when no status was read, either before readCdi or when data has 8 bytes or
    	// fewer.
    	if(transactionStatus == 0x00) { return true; } else { return false; }
    }
    
    /** Returns true if the transaction status is No Matching Contactless Transaction Path.
     * @return 	True if the transaction status is No Matching Contactless Transaction Path. */
    public boolean isNoMatchingContactlessTransactionPath() { 
    	if(transactionStatus == 0x50) { return true; } else { return false; }
    }

    /** Returns true if the transaction status is Issuer Update Processing Completed.
     * @return 	True if the transaction status is Issuer Update Processing Completed. */
    public boolean isIssuerUpdateProcessingCompleted() { 
    	if(transactionStatus == 0x60) { return true; } else { return false; }
    }
}
