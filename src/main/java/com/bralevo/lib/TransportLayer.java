/*
 * Static helpers for ISO 7816 T=1 framing, with no shared state. They classify a PCB byte as an
 * I-, R- or S-block by its top bits and build PCBs from sequence and more-data flags.
 * createT1Block assembles a whole block with its XOR checksum. buildTapdu turns a bare status word
 * into the follow-up command it calls for. Hex logging happens only when DebugUtil.showTapdu is
 * true.
 */
package com.bralevo.lib;

public class TransportLayer {
	
	/**
	 * Instruction names
	 */
    public static final byte ET_INS_IDX_WRITE     = 0x13;
    public static final byte ET_INS_IDX_READ      = 0x14;
    public static final byte ET_INS_IDX_T1        = 0x1a;
        
    public static final byte ISO7816_WRONG_LENGTH = (byte) 0x6c;
    public static final byte ISO7816_DATA_AVAILABLE = (byte) 0x61;
    public static final byte ISO7816_WARNING = (byte) 0x62;
    public static final byte MOREDATA_MASK = 0x20;
    public static final byte SEQ_BIT_MASK = 0x40;
    
    /**
     * Any instruction byte other than the three known ones yields an empty string.
     */
    static String getInsName (byte ins)
    {
    	String name = "";
    	switch (ins){
    	
        	case ET_INS_IDX_WRITE: 
        		name = "Write";
        		break;
        	case ET_INS_IDX_READ: 
        		name = "Read";
        		break;
        	case ET_INS_IDX_T1: 
        		name = "T1";
        		break;
    	}
    	return name;
    }
    
    static byte getInsIndex (int iLength)
    {
        // Lengths below 6 choose Read and 6 or more choose Write. For example, 5 gives 0x14 and 6
        // gives 0x13.
        if (iLength < 6) {
            return ET_INS_IDX_READ;
        } else {
            return ET_INS_IDX_WRITE;
        }
    }    
    
    public static byte[] buildTapdu(byte[] responseData, int iResponseLen, byte cmdApdu[])
    {
        // Handles only a response that is exactly a two-byte status word. Any other length, and
        // any status other than 61xx or 6Cxx, returns null.
        if (iResponseLen != 2)
        {
            return null;
        }

        byte sw1 = responseData[iResponseLen - 2];
        byte sw2 = responseData[iResponseLen - 1];
        String sProtEvent = "";

        byte[] sw = new byte[2];
        sw[0] = sw1;
        sw[1] = sw2;
        
    	if(DebugUtil.showTapdu == true)
    	{
	        sProtEvent = AsciiUtils.getAsciiHex(sw, true);
	        DebugUtil.logD("  <= " + sProtEvent);
    	}
        
        byte moreData[] = null;
        
		if (sw1 == ISO7816_DATA_AVAILABLE)
		{
		   // more data is available, fetch it with a GET RESPONSE (00 C0 00 00 xx) APDU
	       if(DebugUtil.showTapdu == true)
	       {
		       String s;
		       s = AsciiUtils.getAsciiHex(responseData, iResponseLen, true);
		       DebugUtil.logD("  <=  " + s);
	       }
		   // A new array is all zeros, so CLA, P1 and P2 stay 00 and only INS and Le are set. For
		   // example, status 61 10 gives 00 C0 00 00 10.
		   moreData = new byte[5];
		
		   moreData[1] = (byte) 0xc0;
		   moreData[4] = responseData[iResponseLen - 1];
		   if(DebugUtil.showTapdu == true)
	       {
		       sProtEvent = AsciiUtils.getAsciiHex(moreData, true);
		       DebugUtil.logD("  =>  " + sProtEvent);
	       }
		}
		else if (sw1 == ISO7816_WRONG_LENGTH)
		{
		   // wrong length: repeat the command header with the length given in SW2
		   moreData = new byte[5];
		   // cmdApdu must hold at least four bytes. For example, command 00 B0 00 00 00 answered
		   // with 6C 20 gives 00 B0 00 00 20.
		   moreData[0] = cmdApdu[0];
		   moreData[1] = cmdApdu[1];
		   moreData[2] = cmdApdu[2];
		   moreData[3] = cmdApdu[3];
		   moreData[4] = responseData[iResponseLen - 1];  
		   if(DebugUtil.showTapdu == true)
		   {
			   String s = AsciiUtils.getAsciiHex(responseData, iResponseLen, true);
			   DebugUtil.logD("  <= " + s);
			   sProtEvent = AsciiUtils.getAsciiHex(moreData, true);
			   DebugUtil.logD("  => " + sProtEvent);
		   }
		}

		return moreData;
    }
    
	public static  boolean isRBlock(byte iPCB)
	{
	    // Top two bits 10 mark an R-block. For example, 0x92 & 0xC0 = 0x80.
	    if ((iPCB & (byte)0xc0) == (byte)0x80)
        {
            return true;
        }
        return false;
	}
	
	public static boolean isSBlock(byte iPCB)
	{
	    // Top two bits 11 mark an S-block, which covers every request and response constant below.
	    if ((iPCB & (byte) 0xc0) == (byte)0xc0)
	    {
	        return true;
	    }
	    return false;
	}
	
	public static boolean isIBlock(byte iPCB)
	{
	    // A clear top bit marks an I-block. For example, 0x40 is an I-block whose sequence bit is
	    // 1.
	    if ((iPCB & (byte) 0x80) == (byte)0)
        {
            return true;
        }
        return false;		
	}
	
	public static byte getIBlockPcb(boolean seqBit)
	{
		byte pcb = seqBit ? SEQ_BIT_MASK : 0x00;
	    return pcb;
	}
	
	public static byte getIBlockPcb(boolean seqBit, boolean isMoreData)
	{
		byte pcb  = seqBit ? SEQ_BIT_MASK : 0x00;
		if (isMoreData)
		{
			// With both flags set the PCB is 0x40 | 0x20 = 0x60.
			pcb |= MOREDATA_MASK; 
		}
	    return pcb;
	}

	/**
	 * Each response constant is its request with bit 0x20 added. For example, 0xC1 | 0x20 = 0xE1.
	 */
	public static final byte RESYNCH_REQUEST 	= (byte) 0xC0;
	public static final byte RESYNCH_RESPONSE 	= (byte) 0xE0;
	public static final byte IFS_REQUEST 		= (byte) 0xC1;
	public static final byte IFS_RESPONSE 		= (byte) 0xE1;
	public static final byte ABORT_REQUEST	 	= (byte) 0xC2;
	public static final byte ABORT_RESPONSE 	= (byte) 0xE2;
	public static final byte WTX_REQUEST 		= (byte) 0xC3;
	public static final byte WTX_RESPONSE  	= (byte) 0xE3;
	
	public static byte getRBlockPcb(boolean seqBit)
	{
		// The R-block sequence number sits in bit 0x10, and the low error bits are left at zero.
		byte pcb = (byte) (seqBit ? 0x90 : 0x80);
	    return pcb;
	}
    
    public static boolean isSeqBitSet(byte iPCB)
    {
        // The sequence bit is 0x40 in an I-block and 0x10 in an R-block. S-blocks always return
        // false.
        if (isIBlock(iPCB))
        {
            if ((iPCB & SEQ_BIT_MASK) == SEQ_BIT_MASK)
            {
                return true;
            }
            return false;
        }
        else if (isRBlock(iPCB))
        {
            if ((iPCB & 0x10) == 0x10)
            {
                return true;
            }
            return false;
        }
        return false;
    }
    
    public static String getT1BlockStr(byte iPcb)
    {
        if (isIBlock(iPcb))
        {
            // An I-block byte has its top bit clear, so it is non-negative and each shift yields 0
            // or 1. For example, 0x60 gives "I [1,1]".
            int seq = (iPcb & SEQ_BIT_MASK) >> 6;
            int more = (iPcb & MOREDATA_MASK) >> 5;
            return "I [" + seq + "," + more + "]";
        }
        else if (isRBlock(iPcb))
        {
            int seq = (iPcb & (byte)0x10) >> 4;
            return "R [" + seq + "]";
        }
        else
        {
            // iPcb is signed, and the constants are byte casts, so both sides compare as the same
            // negative values. Any other S-block byte falls through to "S-Block".
            if (iPcb == RESYNCH_REQUEST)
            {
                return "Resynch request";
            }
            else if (iPcb == RESYNCH_RESPONSE)
            {
                return "Resynch response";
            }
            else if (iPcb == IFS_REQUEST)
            {
                return "IFS request";
            }
            else if (iPcb == IFS_RESPONSE)
            {
                return "IFS response";
            }
            else if (iPcb == WTX_REQUEST)
            {
                return "WTX request";
            }
            else if (iPcb == WTX_RESPONSE)
            {
                return "WTX response";
            }
            else if (iPcb == ABORT_REQUEST)
            {
                return "Abort request";
            }
            else if (iPcb == ABORT_RESPONSE)
            {
                return "Abort response";
            }
            else
            {
                return "S-Block";
            }
        }
    }
    
    /*
     * Builds a T=1 block: NAD, PCB, LEN, up to 254 payload bytes and an XOR checksum.
     * @param payload
     * @param iPCB
     * @return 
     */
    public static byte[] createT1Block(byte[] payload, byte iPCB)
    {
    	// The layout is NAD, PCB, LEN, payload, checksum, giving bLen + 4 bytes. A null or empty
    	// payload yields four bytes with LEN 0.
    	byte[] block = new byte[4];
    	int bLen = 0;
        if (payload == null || payload.length <= 0)
        {
            block = new byte[4];
        }
        else
        {
            // Payloads over 254 bytes are cut to their first 254. For example, 300 bytes give a
            // 258-byte block with LEN 0xFE.
            bLen = (payload.length > 254)? 254 : payload.length;
            block = new byte[bLen + 4];
        }
        block[0] = 0;
        block[1] = iPCB;
        block[2] = (byte)bLen;
        if (payload != null && payload.length > 0)
        {
            System.arraycopy(payload, 0, block, 3,  bLen);
        }
        byte checksum = 0;
        // The last byte is still 0 when the loop reads it, so the checksum is the XOR of NAD
        // through payload. For example, PCB 0x40 with no payload gives 00 40 00 40.
        for (int i = 0; i < block.length; i++)
        {
            checksum ^= block[i];
        }
        block[block.length - 1] = checksum;
        return block;
    }


}
