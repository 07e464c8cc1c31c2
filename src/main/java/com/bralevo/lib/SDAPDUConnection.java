/*
 * Drives a smart microSD device by writing fixed 512-byte request frames into a file on the card
 * and reading matching response frames back from it. Every command ends in sendFrame, which builds
 * the frame in writeCommand, waits for the reply in readResponse and pollResponse, and judges its
 * status in checkResponseStatus, leaving the payload in respBuf and the outcome in errorCode. A
 * session is opened and validated in openSessionAt, which also starts a 500 ms timer task and
 * builds the macros; only that method sets sessionOpen true, and most public methods refuse to run
 * without it. On top sit firmware, boost and auto RF queries, the contact (7816) interface with a
 * baud rate switch and a T=1 block protocol for APDUs, contactless power up and down, macro
 * execution and a small data store. Failures reach callers as exceptions raised through
 * ExceptionHandler from errorCode.
 */
package com.bralevo.lib;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A connection with an SD smart device. This class provides the basic
 * functionality required for using the device.
 * 
 * The connection is a singleton, so only one device may be connected at any
 * one time.
 */

public class SDAPDUConnection{

	/**
	 * Baud rate indexes kept in baudRateIdx; every cold or warm reset puts the index back to
	 * I2P_BR_9600, and getBaudRate reports I2P_BR_INVALID while the contact interface is off.
	 */
	public static final int I2P_BR_INVALID = 0;
	public static final int I2P_BR_9600 = 1;
	public static final int I2P_BR_19200 = 2;
	public static final int I2P_BR_38400 = 3;
	public static final int I2P_BR_57600 = 4;
	public static final int I2P_BR_115200 = 5;

	public static boolean warningSent = false;
	public static byte[] warningValue = new byte[2];

	public final static byte SEQ_BIT_MASK = 64;
	/**
	 * Set while an APDU longer than 254 bytes is being sent and cleared after the response loop;
	 * handleResponse uses it to tell a request for the second part from a plain acknowledgement.
	 */
	private boolean outChaining = false;
	private boolean inChaining = false;
	private boolean seqBit = false;                     //Sequence Bit from SE
	private boolean sendSeqBit = false;                 //Sequence Bit to SE
	private boolean firstBlock = true;                  //controls the first time resync is sent
	/**
	 * resendCount counts consecutive empty replies answered with an R block and resyncCount the
	 * resync requests that follow; both go back to 0 as soon as a real block arrives.
	 */
	private int resendCount = 0;
	private int resyncCount = 0;
	/**
	 * Optional per-block values read in order by sendTBlock from arRespPos, which each
	 * transmitWithRetries call resets to 0; when set, it needs one entry for every T=1 block sent
	 * for an APDU.
	 */
	public byte[] arRespIdx = null;
	private int arRespPos = 0;
	
	private static int timerRunCount = 0;
	
	/**
	 * Card file that carries requests and responses; openSessionAt replaces it and closeSession
	 * sets it to null, after which any frame fails inside sendFrame and returns false.
	 */
	private TempSysIO sysIo;
	private int readCount = 0;
	/**
	 * Requests carry headerBytes at sendBuf[496..511] and responses must end with expectedTrailer
	 * at recvBuf[496..511]; index 495, just before, takes the T=1 count when one is given.
	 */
	private int headerOffset = 496;
	private int reserved = 0x00;
	/**
	 * Sixteen marker bytes written at the end of every request frame.
	 */
	private byte[] headerBytes = { (byte) 'D', (byte) 0x87, (byte) 0x1F, (byte) 0xDB, (byte) '3',
			(byte) 'F', (byte) 0x98, (byte) 'D', (byte) 'L', (byte) '!', (byte) 'T', (byte) 'I',
			(byte) 0xF3, (byte) 'N', (byte) 'K', (byte) 'S', };

	/**
	 * Sixteen bytes readResponse requires at the end of a response frame before accepting it.
	 */
	private byte[] expectedTrailer = { (byte) 0xF4, (byte) 'D', (byte) 'F', (byte) '=', (byte) 0xC6,
			(byte) '[', (byte) 0xF2, (byte) 'D', (byte) 0xD0, (byte) 'L', (byte) 'T', (byte) 'R',
			(byte) '/', (byte) 'S', (byte) 0xED, (byte) 'P', };

	/* AID selected by the CDI macros */
	byte[] paymentAid;
	/**
	 * Result of the latest step, 0 or an ExceptionHandler code; nearly every frame step overwrites
	 * it, and callers pass it to ExceptionHandler.throwErrorExceptions.
	 */
	int errorCode;

	private static boolean extendedMode = false;

	/**
	 * cmdClass, cmdIns, paramLen and dataLen describe the frame being built: sendFrame sets them,
	 * writeCommand serialises them, and checkResponseStatus reads cmdClass again to pick its
	 * rules.
	 */
	private int cmdClass;
	private int cmdIns;
	private int paramLen;
	private int dataLen;

	/* command-to-response related variables */
	private int expectedIns;
	/**
	 * cmdParams holds the two sequence bytes of a request; dataBuf holds up to 480 data bytes, the
	 * room between the 16-byte frame head and the marker bytes.
	 */
	private byte[] cmdParams;
	private byte[] dataBuf;

	/* response-to-command related variables */
	private byte[] respParams;
	/**
	 * respBuf receives respLen data bytes (capped at 480); respTag and respStatus are the first
	 * two 16-bit words of the response frame.
	 */
	byte[] respBuf;
	int respTag;
	int respStatus;
	private int respParamLen;
	int respLen;

	/**
	 * Counts busy polls, not milliseconds: pollResponse sleeps 5 ms per busy reply, so 40000 means
	 * at least 200 s of waiting; enable7816Interface(int) lowers it to 4000 while changing the
	 * baud rate.
	 */
	private int ioTimeout;
	/**
	 * crcMode, ifsUnsupported and ifsSize are set by parseAtr; crcMode chooses the T=1 block path
	 * in exchangeData and the PPS bytes in enable7816Interface(int).
	 */
	private boolean crcMode;
	private boolean ifsUnsupported;
	private int ifsSize;
	/**
	 * cmdSeq and sessionSeq fill bytes 6 and 7 of each request; sessionSeq grows by one per write
	 * and wraps as a byte, and readResponse only accepts a frame whose bytes 6 and 7 match, so a
	 * late reply to an earlier write is skipped.
	 */
	private byte cmdSeq;
	
	private byte sessionSeq;

	/**
	 * Compared against read counts in readResponse: 1000 reads give up with 200.
	 */
	private long readLimit;
	/**
	 * 512 = a 16-byte head (class, instruction, length, 10 parameter bytes) + 480 data bytes + 16
	 * marker bytes; recvBuf has the same layout.
	 */
	private byte[] sendBuf;
	private byte[] recvBuf;
	
	/**
	 * Filled from respBuf[2..9] of the Open Session reply.
	 */
	private byte[] sessionKey;
	boolean sessionOpen;
	boolean contact7816Enabled;
	
	private DebugUtil errorLog;
	public int majorVersion;
	public int minorVersion;
	public int upgradeVersion;

	/**
	 * Created by openSessionAt only after Validate Session succeeds and cancelled and nulled by
	 * closeSession, so at most one timer runs per session.
	 */
	private Timer keepAliveTimer;
	private TimerTask keepAliveTask;
	/**
	 * Set from the powerUpContactless(int) argument only when that command succeeds, and reset to
	 * 0 by powerDownContactless.
	 */
	int payTimeoutSec;
	boolean payTimerEnabled;

	/**
	 * Cleared by each sendFrame call; only the constructor sets it true.
	 */
	boolean sendIdle;

	private int baudRateIdx;
	/**
	 * Single-permit guard acquired and released by sendFrame around each exchange.
	 */
	private CountingSemaphore ioGuard;
	
	boolean payEnabled;
	/**
	 * Record a request made through getCdiAndTransactionLogRecordAsync; powerDownContactless
	 * clears macroPending.
	 */
	boolean macroPending;
	boolean asyncRequested;
	
	APISendEvent apiCallback;
	
	/**
	 * Bits 0, 1 and 2 of respBuf[1] as last decoded by parseCardState; enable7816Interface refuses
	 * to run while cardInField is set.
	 */
	boolean cardBit0;
	boolean cardInField;
	boolean cardBit2;
	
	int payMode;
	boolean passcodeRequired;
	boolean inSend;

	/**
	 * Built by createMacros during openSessionAt; getCdiAndTransactionLogRecord runs cdiMacro when
	 * sendPpse is true and logMacro otherwise.
	 */
	private CDIandTransactionMacro cdiMacro;
	private CDIandTransactionMacro logMacro;
	int cdiTimeout;
	private boolean passcodeDisabled;
	private int logLevel;
	/**
	 * Holds the data of the chained incoming blocks; a block's copy is skipped when it would run
	 * past its 258 bytes.
	 */
	private byte[] ifsBuf;
	private int chainedLen;

	/**
	 * Defaults every session starts from: 480-byte data buffers to match the frame payload limit,
	 * 9600 baud, a 32-byte IFS, firmware fields at 0 and contactless power off.
	 */
	private SDAPDUConnection() {
		paymentAid = new byte[] { (byte) 0xA0, 0x00, 0x00, 0x00, 0x03, 0x10, 0x10 };
		cmdParams = new byte[10];
		dataBuf = new byte[480];
		respParams = new byte[10];
		respBuf = new byte[480];
		ioTimeout = 40000;
		crcMode = false;
		ifsUnsupported = false;
		ifsSize = 32;
		cmdSeq = 1;
		sessionSeq = 0;
		readLimit = 1000L;
		sendBuf = new byte[512];
		recvBuf = new byte[512];
		sessionKey = new byte[8];
		sessionOpen = false;
		contact7816Enabled = false;
		errorLog = new DebugUtil();
		upgradeVersion = 0;
		keepAliveTimer = null;
		payTimerEnabled = false;
		sendIdle = true;
		baudRateIdx = I2P_BR_9600;
		ioGuard = new CountingSemaphore(this, 1);
		payEnabled = false;
		macroPending = false;
		asyncRequested = true;
		apiCallback = null;
		cardBit0 = false;
		cardInField = false;
		cardBit2 = false;
		payMode = 1;
		passcodeRequired = false;
		inSend = false;
		cdiTimeout = 120;
		passcodeDisabled = false;
		logLevel = 5;
		ifsBuf = new byte[258];
	}

	/**
	 * Ignores its marker and applies the same defaults as the private constructor.
	 */
	SDAPDUConnection(byte marker) {
		this();
	}

	
	/**
	 * Returns an instance of SDAPDUConnection
	 * 
	 * @return an instance of SDAPDUConnection
	 */
	public static SDAPDUConnection getInstance() {
		return ConnectionHolder.connection;
	}

	/**
	 * Returns an instance of SDAPDUConnection
	 * 
	 * @return an instance of SDAPDUConnection
	 */
	public static SDAPDUConnection getInstance(int mode) {
		// Mode 2201 turns on the static extendedMode for every user of the shared connection; no
		// method here turns it off, and it changes the version suffix and the command
		// powerUpContactless(byte) sends.
		if (mode == 2201) {

			extendedMode = true;
		}
		
		return ConnectionHolder.connection;
	}
	
	/**
	 * Returns the Java API version string
	 * 
	 * @return Java API version string
	 */
	public String getAPIVersion() {
		return extendedMode?"2.3.3 m":"2.3.3";
	}

	/**
	 * Opens a session when needed and reads the firmware version into the public version fields;
	 * an open failure is rethrown from errorCode rather than from the caught exception.
	 */
	public void getAllVersions() throws IOException{
		try {
			if (!sessionOpen)
				openSession();
		} 
		catch (IOException ie) {
			ExceptionHandler.throwErrorExceptions(errorCode);
        }
		readFirmwareVersion();
		
	}
	
	/**
	 * Any IOException from getAllVersions yields I2P_MicroSD_INVALID instead of propagating.
	 */
	public I2pMicroSdType getI2pMicroSdType()
	{		
        Version ver =  new Version();
		try {
			getAllVersions();
		} catch (IOException ie) {
				return I2pMicroSdType.I2P_MicroSD_INVALID;
		}
		ver.readAllVer();
		return ver.getI2pMicroSdVersion();	
	}
	
	public I2pMicroSdType getI2pMicroSdType(String sdPath) 
	{
		// The new path is used only when getAllVersions has to open a session; an already open
		// session keeps its own file.
		setCardPath(sdPath);
		return getI2pMicroSdType();
	}
	
	/**
	 * Maps each known type to its display label; any other value, null included, gives "N/A".
	 */
	public String getMicroSdVerString(I2pMicroSdType i2pType)
	{
		String i2pTypeStr = "N/A";
		if (i2pType == I2pMicroSdType.I2P_MicroSD_1_x)
			i2pTypeStr = "In2Pay 1.x";
		else if (i2pType == I2pMicroSdType.I2P_MicroSD_2_0)
			i2pTypeStr = "In2Pay 2.0";
		else if (i2pType == I2pMicroSdType.I2P_MicroSD_2_6)
			i2pTypeStr = "In2Pay 2.6";
		else if (i2pType == I2pMicroSdType.I2P_MicroSD_2_8)
			i2pTypeStr = "In2Pay 2.8";
		else if (i2pType == I2pMicroSdType.I2P_MicroSD_2_8_C)
			i2pTypeStr = "In2Pay 2.8C";
		else if (i2pType == I2pMicroSdType.credenSE_2_8_P)
			i2pTypeStr = "CredenSE 2.8C/J";
		else if (i2pType == I2pMicroSdType.credenSE_2_10)
			i2pTypeStr = "CredenSE 2.10";
		return i2pTypeStr;
	}

	/**
	 * Query the firmware version of the connected device. If no session is open, one is opened first.
	 * 
	 * @return the firmware version as "major.minor.upgrade", null for an invalid session, or the error message.
	 */
	public String getFwVersion() {
		try {
			if (!sessionOpen)
				openSession();
		} catch (IOException ie) {
			if(ie.getMessage().compareTo("Invalid session")==0) {
				return null;
			}
			
			return ie.getMessage();
		}
		return readFirmwareVersion();
	}

	/**
	 * Query the firmware version of the connected device. If no session is open, one is opened first
	 * on the current card path.
	 * 
	 * @param sdPath not used
	 * @return the firmware version as "major.minor.upgrade", null for an invalid session, or the error message.
	 */
	public String getFwVersion(String sdPath) {
		try {
			if (!sessionOpen)
				openSession();
		} catch (IOException ie) {
			if(ie.getMessage().compareTo("Invalid session")==0) {
				return null;
			}
			
			return ie.getMessage();
		}
		return readFirmwareVersion();
	}
	

	/**
	 * Sends instruction 0x01 and builds "major.minor.upgrade" from respBuf[0..2], also storing
	 * each part in the public fields that getBoostMode, setBoostMode, setAutoRfOn and
	 * openSessionAt compare against. IOExceptions are caught and returned as text, or as null for
	 * "Invalid session".
	 */
	private String readFirmwareVersion() {
		int major;
		int minor;
		int upgrade;
		boolean ok;
		try
		{
			ok = sendCommand(0x2000, 0x01, 0, null, "Read Firmware Version ");
			DebugUtil.logD("get fw int " + String.valueOf(ok));
			if (ok)
			{
				major = respBuf[0];
				// Java bytes are signed, so 0xC8 arrives as -56 and adding 256 turns it back into
				// 200.
				if (major < 0)
				{
					major += 256;
				}
				
	            majorVersion = major;
	            DebugUtil.logD("major " + String.valueOf(majorVersion));

				minor = respBuf[1];
				if (minor < 0)
				{
					minor += 256;
				}
	            minorVersion = minor;
	            DebugUtil.logD("minor " + String.valueOf(minorVersion));

				upgrade = respBuf[2];
				if (upgrade < 0)
				{
					upgrade += 256;
				}

	            upgradeVersion = upgrade;
	            DebugUtil.logD("upgrade " + String.valueOf(upgradeVersion));
					
					
				return String.valueOf(major) + "." + String.valueOf(minor) + "." + String.valueOf(upgrade);
			}
			else
			{
				// Any IOException raised here is caught below and becomes the return value.
				ExceptionHandler.throwErrorExceptions(errorCode);
				
				return null;
			}
		}
		catch (IOException ie) 
		{
			if(ie.getMessage().compareTo("Invalid session")==0) 
			{
				return null;
			}
			
			return ie.getMessage();
		}
	}

	/**
	 * Set logging level for debug information.
	 * 
	 * @param level
	 *            logging level; level 10 also enables logging of the file I/O.
	 */
	public void logging(int level)
	{
		// Also kept in logLevel so the next openSessionAt gives level 10 logging to the TempSysIO
		// it creates.
		logLevel = level;
		DebugUtil.setLogging(level);
		if (sysIo != null)
		{
			sysIo.setLogging(level == 10);
		}
	}

	/**
	 * Register a callback to get notifications. Default callback is
	 * null.
	 * 
	 * @param apiCallback
	 *            callback object to be notified.
	 */
	public void registerAPICallBack(APISendEvent apiCallback) {
		this.apiCallback = apiCallback;
	}

	public void openSession() throws IOException
	{
		int retValue;
		// On failure a leftover TEMP_SYS.DFI is deleted and the open tried once more; only a
		// second failure, or a failure with no such file, is thrown.
		retValue = openSessionAt(CardPath.cardPath);
		
		DebugUtil.logD("retValue np" + String.valueOf(retValue));
		if (retValue != 0)
		{
			File tempSysFile = new File(CardPath.cardPath +"TEMP_SYS.DFI");
			if (tempSysFile.exists())
			{
				tempSysFile.delete();
				retValue = openSessionAt(CardPath.cardPath);
				DebugUtil.logD("retValue np" + String.valueOf(retValue));

				if (retValue == 0)
				{
					return;
				}
			}
			
			
			ExceptionHandler.throwErrorExceptions(retValue);
		}
	}

	/**
	 * Unlike openSession(), a failure is thrown at once, with no file deletion or retry, and the
	 * path is used only for this open, not stored in CardPath.
	 */
	public void openSession(String sdPath) throws IOException {
		int retValue;
		retValue = openSessionAt(sdPath);
		
		DebugUtil.logD("retValue p " + String.valueOf(retValue));
		if (retValue != 0)
		{
			ExceptionHandler.throwErrorExceptions(retValue);
		}
	}

	/**
	 * Opens the connection to the device at the given path.
	 * 
	 * @param tmpPath
	 *            the path of the sd card smart device
	 * @return 0 on success, 102 on failure
	 */
	private int openSessionAt(String tmpPath) throws IOException {
		// Fixed order: close any old session, open the card file, send Open Session then Validate
		// Session, start the timer, then build the macros and read the firmware version, which
		// decides whether boost mode is switched on.
		DebugUtil.logD("!!!!!!!!!!!!!!!! OpenSession Card Path " + tmpPath);
		
		boolean ok = false;

		try
		{
			// With nothing open, the failures of this close are only logged.
			closeSession();			
		}
		 catch (Exception e)
        {
        	 DebugUtil.logD("OpenSession Close Error:");
        }

		DebugUtil.logD("OpenSession: sdPath = " + tmpPath);
        
		try
		{

			if (sysIo != null)
        	{
        		sysIo.close();
        	}
        	// A fresh TempSysIO for each open; any previous one is closed first.
        	sysIo = new TempSysIO(); 
        	
			DebugUtil.logD("OpenSession: Open File " + tmpPath + "TEMP_SYS.DFI");
        	sysIo.setLogging(logLevel == 10);
			sysIo.open(tmpPath + "TEMP_SYS.DFI");

        	// When TEMP_SYS.DFI is missing, smart_io.crd is opened instead; no command is sent in
        	// this branch and ok stays false, so the method returns WRITE_DISK_FAILURE below.
        	if (!sysIo.exists())
        	{
				DebugUtil.logD("OpenSession: File did not exist try smart_io.crd");

        		sysIo.close();

				sysIo.open(tmpPath + "smart_io.crd");

	        	if (!sysIo.exists())
	        	{
	        		errorLog.logInternal("'" + tmpPath + "TEMP_SYS.DFI' file does not exist.\n");
	        		errorCode = ExceptionHandler.NOT_A_VALID_DF_MICROSD;
	        	}
        	}
			else
        	{
				DebugUtil.logD("OpenSession: Open input stream");
        		sysIo.openInputStream();
	        	
        		DebugUtil.logD("OpenSession: Send Open Session");
            	// Open Session (0x20) sends no data; its reply carries the 8-byte session key
            	// starting at respBuf[2].
            	if (ok = sendCommand(0x2000, 0x20, 0x00, null, "Open Session ")) {
					DebugUtil.logD("OpenSession: Open Session Succesfull");
	        		int i = 0;
	        		int k = 2;
	
	        		while (i < 8)
	        		{
	        			sessionKey[i] = this.respBuf[k];
	        			
	        			i++;
	        			k++;
	        		}
					String validKey = "F5 FF 78 11 90 9D 4C 09";
					DebugUtil.logD("OpenSession: Send Validate Session");
	        		// Validate Session (0x21) sends a fixed 8-byte value; only its success sets
	        		// sessionOpen.
	        		ok = sendCommand(0x2000, 0x21, 8, AsciiUtils.hexStringToByteArray(validKey), "Validate Session ");
					DebugUtil.logD("OpenSession: Set Open Session success");
	        		
					sessionOpen = ok;	
		
	        		// Started only when Validate Session succeeds. closeSession cancels and nulls the
	        		// timer, so each open session runs at most one, firing every 500 ms after a 500 ms delay.
	        		if (ok && keepAliveTimer == null) {
				    	timerRunCount++;
		        		DebugUtil.logD("run tasks " + Integer.toString(timerRunCount));
		                keepAliveTask = new FieldMonitorTask(this, (byte)0);
						keepAliveTimer= new Timer();
						keepAliveTimer.scheduleAtFixedRate(keepAliveTask, 500, 500);
					}
					DebugUtil.logD("OpenSession: Set up timer");
	
					sysIo.checkKeepAlive(tmpPath + "test.text");
				} 
            	else if (sysIo.createdFile())
            	{
					// When Open Session fails and TempSysIO created the file itself, that file is
					// deleted again.
					sysIo.deleteFile(tmpPath, "TEMP_SYS.DFI");
            	}
        	}
		} 
		catch (IOException ie) 
		{		
			DebugUtil.logD("OpenSession: catch IOException");
			errorLog.logInternal(ie.getMessage());

			if (ie.equals(ExceptionHandler.getErrorExceptionMessage(ExceptionHandler.NO_SPACE_FOR_TEMP_SYS_FILE)))
			{
				errorCode = ExceptionHandler.OPEN_DISK_FAILURE;
			}
			else
			{
				errorCode = ExceptionHandler.NO_SPACE_FOR_TEMP_SYS_FILE;
			}
			// Here checkErrorCode only logs the code; the file is then closed and
			// WRITE_DISK_FAILURE returned, while errorCode keeps the code set above.
			checkErrorCode();

			try
	            {
					sysIo.close();
				}
				 catch (Exception e)
	            {
	            	 DebugUtil.logD("OpenSession Close Error:");
	            }
			return ExceptionHandler.WRITE_DISK_FAILURE;
		}

		// Reached when the file was missing, Open Session failed or Validate Session failed.
		if (!ok)
		{
			DebugUtil.logD("OpenSession: throw failure exception");

			try
	        {
				sysIo.close();
			}
			 catch (Exception e)
	        {
	        	 DebugUtil.logD("OpenSession Close Error:");
	        }
			
			return ExceptionHandler.WRITE_DISK_FAILURE; 
		}

		// getFwVersion now finds sessionOpen true and reads the version straight away.
		createMacros(paymentAid);
		getFwVersion();
		// Each part is compared on its own, not as a whole version: with a minimum of 6.1.0,
		// firmware 7.0.0 would not qualify because its minor 0 is below 1. Boost is switched on
		// only when getBoostMode reports 0.
		if (majorVersion >= Version.sMinPegasusFwVer[0] && minorVersion >= Version.sMinPegasusFwVer[1]
				&& upgradeVersion >= Version.sMinPegasusFwVer[2] && getBoostMode() == 0)
		{
			setBoostMode(1);
		}
		return 0;
	}

    public boolean setCardPath() {
		Log.d("#################################", "setCardPath!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    	String result;
		boolean success = true;
    	// The result is stored in CardPath even when success is false.
    	result = CardPath.getCardPath();
		if(result == "")     	
			success = false;
    	CardPath.cardPath = result;
		return success;
    }
     
    public void setCardPath(String path) {
	CardPath.cardPath  = path;
    }

    /**
     * Needs a session, firmware major 6 or higher and contactless power off; sends instruction
     * 0x0b with no data and returns respBuf[0] as a signed byte.
     */
    public int getBoostMode() throws IOException {
        int mode = -1;	// returned when the boost mode could not be read

        if(!sessionOpen) {
            throw new InterruptedIOException("Invalid session");
	    }
		// majorVersion 0 means not yet read, since closeSession zeroes it, so the version is
		// fetched once per session.
		if (majorVersion == 0)
       	 	getFwVersion();	// get the firmware version of the card
		if (majorVersion >= 6 )
		{
		    if(payEnabled) {
            	throw new InterruptedIOException("Contactless Enabled");
        	}

        	DebugUtil.logD("Get Boost Mode");
		if (sendCommand(0x2000, 0x0b, 0x00, null, "Get Boost Mode "))
		{
	            mode = respBuf[0];
		}
		else 
        {
			ExceptionHandler.throwErrorExceptions(errorCode);
        }
		}
		else
		{
			throw new InterruptedIOException("Incompatible Firmware");
		}
        
        return mode;
	}
	
    public void setAutoRfOn(boolean autoRfOn) throws IOException {
    if(!sessionOpen) {	// must have an open session with the device
            throw new InterruptedIOException("Invalid session");
	    }
    // readFirmwareVersion returns failures as text instead of throwing, so after a failed read
    // majorVersion stays 0 and the check below throws "Incompatible Firmware".
    if (majorVersion == 0)
        readFirmwareVersion();	// get the firmware version of the card

    // 6.3.x and any later version pass; 6.2.x and 5.9.x fail.
    if (majorVersion > 6 || (majorVersion == 6 && minorVersion >= 3))  // Auto RF is supported starting with version 6.3.
    {
        if(payEnabled) {
            throw new InterruptedIOException("Contactless Enabled");
        }

        byte[] autoRfState = new byte[1];
        
		if (autoRfOn == true)
        {
			autoRfState[0] = 1;
			DebugUtil.logD("Set AutoRf On ");
        }
        else
        {
	        autoRfState[0] = 0;
			DebugUtil.logD("Set AutoRf off");
        }
		
		// Instruction 0x0c takes one data byte, 1 for on and 0 for off.
		if (!sendCommand(0x2000, 0x0c, 0x01, autoRfState, "Set AutoRf "))
            {
                ExceptionHandler.throwErrorExceptions(errorCode);
            }
     }
	
	else
	{
		throw new InterruptedIOException("Incompatible Firmware");
	}

	}
	
	public void setBoostMode(int mode) throws IOException
	{
		if ((mode < 0) || (mode > 1))  // mode must be 0 - 1.
		{
			throw new InterruptedIOException("Bad Instruction Param");
		}
		
        if(!sessionOpen) {	// must have an open session with the device
            throw new InterruptedIOException("Invalid session");
	    }
		if (majorVersion == 0)
       	 	getFwVersion();	// get the firmware version of the card

		if (majorVersion >= 6 )  // Boost Mode is only supported starting with version 6.
		{
		    if(payEnabled) {
        	    throw new InterruptedIOException("Contactless Enabled");
			}

	        DebugUtil.logD("Set Boost Mode");
            byte[] boostMode = new byte[1];
            
			boostMode[0] = (byte)mode;
			
			// Same instruction 0x0b as getBoostMode; the one-byte data length instead of none
			// makes it a set.
			if (!sendCommand(0x2000, 0x0b, 0x01, boostMode, "Set Boost Mode "))
            {
                ExceptionHandler.throwErrorExceptions(errorCode);
            }
		}
		else
		{
			throw new InterruptedIOException("Incompatible Firmware");
		}
	}

    /**
	 * Returns the current UART baud rate index of the 7816 interface. It
	 * returns I2P_BR_INVALID if the 7816 interface is not enabled.
	 * 
	 * @return the baud rate index
	 */
    public int getBaudRate() {
    	if (contact7816Enabled==false)
    		return I2P_BR_INVALID;
    	
		return baudRateIdx;
	}

    
	/**
	 * Cold-resets the contact interface at 9600 baud, then for 19200, 38400, 57600 or 115200
	 * negotiates the new rate with a PPS exchange followed by controller settings; any other index
	 * leaves 9600 and just returns the ATR.
	 */
	public byte[] enable7816Interface(int baud) throws IOException {

		if (!sessionOpen) {
			throw new InterruptedIOException("Invalid session");
		}

		if(payEnabled) {
		    throw new IOException("Error: Power Up Contactless Enabled, Disable Power Up Contactless before Enable7816");
		}

		// This resets baudRateIdx to I2P_BR_9600, so the early return below fires only when 9600
		// itself is requested.
		byte[] atr = enable7816Interface();

		if (!sessionOpen) {
			throw new InterruptedIOException("Invalid session");
		}
		if (!contact7816Enabled) {
			throw new InterruptedIOException(
					"7816 Interface is not enabled, please call enable7816Interface()");
		}

		// ppsCmd[3] is chosen so the XOR of all four bytes is 0, as the PPS check byte requires:
		// 0xFF ^ 0x10 ^ 0x18 ^ 0xF7 = 0, and with byte 1 at 0x11 it becomes 0xF6.
		byte[] ppsCmd = {
				(byte) 0xff, 
				0x10, // PCB
				(byte) 0x18, // PPS0
				(byte) 0xf7, // PCK
		};

		if (crcMode) {
			ppsCmd[1] = 0x11; 
			ppsCmd[3] = (byte) 0xf6;
		}

		// etuCmd, timeoutCmd and pcb2Cmd start with the values used for 115200; the cases below
		// overwrite single bytes for slower rates, and pcb2Cmd[7] always ends equal to ppsCmd[2].
		byte[] etuCmd = {
				(byte) 0x00, 
				(byte) 0x00,
				(byte) 0x1f, 
				(byte) 0x00
		};
		
		byte[] timeoutCmd = {
				(byte)0x03, 
				(byte)0x00,
				(byte)0x00
		};

		byte[] pcb2Cmd = {
				(byte)0x00, 
				(byte)0x01, 
				(byte)0x00, 
				(byte)0x0a, 
				(byte)0x5d, 
				(byte)0x00, 
				(byte)0x00,
				(byte)0x18
		};

		if (baudRateIdx == baud) 
		{
			return atr;
		}
		
		// Example: I2P_BR_38400 without crcMode sends FF 10 13 FC, since 0xFF ^ 0x10 ^ 0x13 =
		// 0xFC.
		switch (baud) {
		case I2P_BR_19200:
			ppsCmd[2] = 0x12; // pps0
			if (crcMode){
				ppsCmd[3] = (byte)0xFC;
			}
			else {
				ppsCmd[3] = (byte)0xFD;
			}

			etuCmd[2] = (byte) 0xBA;
			timeoutCmd[0] = ((byte)0x00);
			timeoutCmd[1] = ((byte)0x80);
			pcb2Cmd[7] = ((byte)0x12);
			break;

		case I2P_BR_38400:
			ppsCmd[2] = 0x13; // pps0
			if (crcMode)
			{
				ppsCmd[3] = (byte)0xFD;
			}
			else
			{
				ppsCmd[3] = (byte)0xFC;
			}
			etuCmd[2] = (byte) 0x5D;
			timeoutCmd[0] = ((byte)0x01);
			timeoutCmd[1] = ((byte)0x00);
			pcb2Cmd[7] = ((byte)0x13);
			break;

		case I2P_BR_57600:
			ppsCmd[2] = 0x38; // pps0
			if (crcMode){
				ppsCmd[3] = (byte)0xD6;
			}
			else {
				ppsCmd[3] = (byte)0xD7;
			}
			
			etuCmd[2] = 0x3E;
			timeoutCmd[0] = ((byte)0x01);
			timeoutCmd[1] = ((byte)0x80);
			pcb2Cmd[7] = ((byte)0x38);
			break;

		case I2P_BR_115200:
			break;

		// I2P_BR_INVALID and unknown indexes return the ATR unchanged, with baudRateIdx still at
		// 9600.
		default:
			return atr;
		}

		// The shorter poll limit covers only this sequence and is set back to 40000 below, before
		// any error is thrown.
		ioTimeout = 4000;
		boolean ok;

		// send PPS Command
		DebugUtil.logD("PPS request "+AsciiUtils.getAsciiHex(ppsCmd, ppsCmd.length, true));
		// Order: PPS, then 0xef and 0xed, then 0xec and a read-back with 0xee; only PPS, 0xed and
		// 0xee decide ok, the results of 0xef and 0xec are not checked.
		ok = sendCommand(0, 0xd0, ppsCmd.length, ppsCmd, "Send PPS ");
		DebugUtil.logD("PPS response "+AsciiUtils.getAsciiHex(respBuf, respLen, true));

		if (ok) 
		{
			//send pcb2Cmd
			sendCommand(0, 0xef, pcb2Cmd.length, pcb2Cmd, "ef command");

			ok = sendCommand(0, 0xed, etuCmd.length, etuCmd, "set etu");
			DebugUtil.logD("ETU response "+AsciiUtils.getAsciiHex(respBuf, respLen, true));

			if (ok) 
			{
				// Send timeout
				sendCommand(0, 0xec, timeoutCmd.length, timeoutCmd, "set etu timeout");
				DebugUtil.logD("ETU timeout response "+AsciiUtils.getAsciiHex(respBuf, respLen, true));

				ok = sendCommand(0, 0xee, 0, null, "read parameters");
				DebugUtil.logD("ETU timeout response "+AsciiUtils.getAsciiHex(respBuf, respLen, true));
			}
		}

		ioTimeout = 40000;

		if (!ok) 
		{
			// The warm reset (0x12) overwrites errorCode, so the first failure's code is saved and
			// restored before it is thrown; baudRateIdx goes back to 9600 with the reset.
			int ec;

			ec = errorCode;
			sendCommand(0, 0x12, 0, null, " Warm Reset SC Device ");
			baudRateIdx = I2P_BR_9600;
			errorCode = ec;
			ExceptionHandler.throwErrorExceptions(errorCode);
		}

		// Recorded only after the whole sequence succeeded.
		baudRateIdx = baud;
		return atr;
	}
	
	/**
	 * Enables the contact interface of the connected device. 
	 * 
	 * @return the ATR response content
	 * @throws InterruptedIOException
	 *             when session is not open
	 */

	public byte[] enable7816Interface() throws IOException {
		// Refuses while contactless power is on or a card is in the field (cardInField from the
		// last parseCardState), then cold-resets with instruction 0x11; baudRateIdx returns to
		// 9600 even when the reset fails.
		boolean ok;
		DebugUtil.logD("enable7816 called");

		if (!sessionOpen) {
			throw new InterruptedIOException("Invalid session");
		}
		
		if(payEnabled) {
		    throw new IOException("Error: Power Up Contactless Enabled, Disable Power Up Contactless before Enable7816");
		}

		if (cardInField) {
			throw new IOException("Error: Card in Reader Field");
		}

		firstBlock = true;	// during enabling a 7816 card, send the first block without worrying about resync
		ok = sendCommand(0, 0x11, 0, null, "Cold Reset SC Device (Power Off/On) ");

		DebugUtil.logD("enable 7816 result " + String.valueOf(ok));
		baudRateIdx = I2P_BR_9600;
		if (!ok)
		{
			ExceptionHandler.throwErrorExceptions(errorCode);
		}
			
		contact7816Enabled = true;

		// The ATR is the first respLen bytes of respBuf; parseAtr then sets crcMode, ifsSize and
		// ifsUnsupported from it.
		byte[] ret = copyPadded(respBuf, respLen);
		parseAtr(ret);
		seqBit = false;
		return ret;
	}
        
	// reads the interface bytes of the ATR held in respBuf
	private void parseAtr(byte[] atr)
	{
		// Only the length of atr is used; the bytes are read from respBuf, which still holds the
		// same ATR here. An empty ATR leaves crcMode, ifsSize, ifsUnsupported and sendSeqBit as
		// they were.
		if (atr.length > 0)
		{
			// respBuf[1] is the format byte whose high nibble flags TA1 to TD1, so interface bytes
			// start at index 2; each TD byte's high nibble flags the next group and its low nibble
			// names a protocol.
			int j = 2;
			byte indicatorByte = respBuf[1];
			byte tdByte = 0;
			boolean done = false;
			crcMode = false;
			ifsUnsupported = false;
			int td1 = -1;
			ifsSize = 32;
			// Group number: 1 for the bytes flagged by the format byte, one more for each TD read.
			int recCount = 1;
			sendSeqBit = false;
			
			while (done == false)
			{
				boolean ta = (indicatorByte & 0x10) > 0;	//TA(n+1) present
				boolean tb = (indicatorByte & 0x20) > 0;	//TB(n+1) present
				boolean tc = (indicatorByte & 0x40) > 0;	//TC(n+1) present
				boolean td = (indicatorByte & 0x80) > 0;	//TD(n+1) present

                if (ta)
                {
                    byte taByte = respBuf[j++];

					// TA is taken as the IFS only in group 3 or 4 after a TD whose low nibble is
					// 1. Example: format byte 0x80, TD1 0x81, TD2 0x31, TA3 0xFE gives crcMode
					// true and ifsSize 254 (0xFE reads as -2, plus 256).
					if  (((recCount == 3) || (recCount == 4)) && (td1 == 1))
                    {
                        ifsSize = taByte;
                        if (ifsSize < 0)
                            ifsSize += 256;
                    }
                }

                if (tb)
                {
                    j++;	// TB is not used
                }

                if (tc)
                {
                    j++;	// TC is not used
                }

                if (td)
				{
					tdByte = respBuf[j++];
				}

				if (td)
				{
					td1 = tdByte & 0xf;
					recCount++;

					// A TD low nibble of 0 sets ifsUnsupported and 1 sets crcMode; one ATR with
					// several TD bytes can set both.
					if ((tdByte & 0xf) == 0)
						ifsUnsupported = true;

					if ((tdByte & 0xf) == 1)
					{
						crcMode = true;
					}

					// A zero high nibble means no further interface bytes, which ends the loop.
					if ((tdByte & 0xf0) != 0)
					{
						indicatorByte = tdByte;
						continue;
					}
				}

				done = true;
			}
		}
	}

	/**
	 * Disables the 7816 interface of the connected device.
	 * 
	 * @throws InterruptedIOException
	 *             when session is not open
	 */
	public void disable7816Interface() throws IOException {
		boolean ok;
		DebugUtil.logD("disable7816 called");

		DebugUtil.logD("disable 7816 ");
		if (!sessionOpen)
			throw new InterruptedIOException("Invalid session");

		if(payEnabled) {
		    throw new IOException("Error: Power Up Contactless Enabled, Disable Power Up Contactless before Disable7816");
		}

		ok = sendCommand(0, 0xff, 0, null, " Power Off SC Device & Reset SC Controller ");
		DebugUtil.logD("disable 7816 result " + String.valueOf(ok));
		if (!ok)
        {
			ExceptionHandler.throwErrorExceptions(errorCode);
		}
		contact7816Enabled = false;
	}
	
	/**
	 * Closes the current session with the device.
	 * 
	 * @throws IOException
	 *             if error occured during closing session. Use
	 *             ExceptionHandler to see the error description
	 */
	public void closeSession() throws IOException
	{
		DebugUtil.logD("Close Session start");
		boolean ok;
		// Zeroing the versions makes getBoostMode, setBoostMode and setAutoRfOn read the firmware
		// again in the next session.
		majorVersion = 0;
	    minorVersion = 0;
	    upgradeVersion = 0;

		// With no timer started, keepAliveTimer.cancel throws and the catch only logs it.
		try
		{
	        keepAliveTimer.cancel();
			keepAliveTimer = null;
	    
			keepAliveTask.cancel();
		}
		catch (Exception e)
		{
			DebugUtil.logD("Exception" + e.getMessage());
		}
		  
		// The contact and contactless flags are cleared locally; no power-off or Stop Payment
		// command is sent for them.
		if (contact7816Enabled)
			contact7816Enabled = false;
	    
		if (payEnabled)
		{
			setPayEnabled(false);
			payTimerEnabled = false;
		}
        
    	// Close Session (0x22) goes out while sysIo is still open, and sessionOpen is cleared
    	// whatever the result.
    	ok = sendCommand(0x2000, 0x22, 0, null, " Close Session ");
        	
        sessionOpen = false;
        
        try 
        {
        	sysIo.closeInputStream();
		} 
        catch (Exception e) 
        {
			DebugUtil.logD("Failed closeInputStream()");
		}
       
        try {
        	sysIo.close();
		} catch (Exception e) 
		{
			DebugUtil.logD("Failed close()");
		}
        	
        sysIo = null;
        	
        System.gc();
        	
    	// A failed close is thrown only when errorCode is nonzero, after the file has been closed
    	// and dropped.
    	if (!ok)
       {
    		 if (errorCode != 0) {
       	    	ExceptionHandler.throwErrorExceptions(errorCode);
           	}
       }
		DebugUtil.logD("Close Session end");

	}
	

	/**
	 * Gets the ATR response of the connected device.
	 * 
	 * @return the ATR bytes.
	 * @throws IOException
	 *             when session is not open or the 7816 interface is not enabled
	 */
	public byte[] getATR() throws IOException {
		// Resets the card with instruction 0x12, the warm reset also sent by
		// enable7816Interface(int), then parses the new ATR as enable7816Interface does.
		boolean ok;

		if (!sessionOpen) {
			throw new InterruptedIOException("Invalid session");
		}
		if (!contact7816Enabled) {
			throw new InterruptedIOException(
					"7816 Interface is not enabled, please call enable7816Interface()");
		}
		ok = sendCommand(0, 0x12, 0, null, "Cold Reset SC Device (Power Off/On) ");
		baudRateIdx = I2P_BR_9600;
		if (!ok) 
		{
			ExceptionHandler.throwErrorExceptions(errorCode);
		}

		// The reset starts the T=1 block sequence again, as in enable7816Interface.
		firstBlock = true;
		byte[] ret = copyPadded(respBuf, respLen);
		parseAtr(ret);
		seqBit = false;
		return ret;
	}

	/**
	 * Always returns a new array of exactly len bytes; a null source or len 0 leaves it
	 * zero-filled (or empty).
	 */
	private static byte[] copyPadded(byte[] ret, int len)
	{
		byte[] tmpRet = new byte[len];
		if (ret != null && len != 0)
		{
			System.arraycopy(ret, 0, tmpRet, 0, len);
		}
		
		return tmpRet;
	}

	/**
	 * Exchanges data APDU with the device 
	 * 
	 * @param chainingPerms
	 *            allow chaining if set.
	 * @param apduBytes
	 *            command APDU
	 * @param UID14Bytes
	 *            not used
	 * @return response APDU bytes
	 * @throws IOException
	 *             if the session is closed or the exchange failed.
	 */

    public byte[] exchangeData(byte[] apduBytes) throws IOException {
    	return exchangeData(true, apduBytes, (byte)0x00);
	}
    
    public byte[] exchangeData(boolean chainingPerms, byte[] apduBytes) throws IOException {
    	return exchangeData(chainingPerms, apduBytes, (byte)0x00);
	}
    
    /**
     * Two paths: when the ATR set crcMode, the APDU goes out as T=1 blocks through
     * transmitWithRetries; otherwise sendApdu sends it as a device command.
     */
    public byte[] exchangeData(boolean chainingPerms, byte[] apduBytes, byte UID14Bytes) throws IOException {
    	boolean ok;
    	int ret;
    	
		if (!sessionOpen) {
			throw new InterruptedIOException("Invalid session");
		}
		if (!contact7816Enabled) {
			throw new InterruptedIOException("7816 Interface is not enabled, please call enable7816Interface()");
		}
		
    	if (apduBytes == null) 
		{
            throw new IllegalArgumentException("commandAPDU is null");
        }

        // 261 is the largest short APDU: 4 header bytes, Lc, 255 data bytes and Le.
        if (apduBytes.length > 261) 
		{
            throw new IllegalArgumentException("commandAPDU payload is longer than 255 bytes");
        }

        if (apduBytes.length < 4) 
		{
            throw new IllegalArgumentException("commandAPDU length is less than 4 bytes");
        }

        // A header-only APDU gets a trailing 0x00 byte, so 4 bytes become 5.
        if (apduBytes.length == 4) 
        {
        	byte[] ext = new byte[apduBytes.length + 1];
        	System.arraycopy(apduBytes, 0, ext, 0, apduBytes.length);
        	ext[apduBytes.length] = 0;
    		apduBytes = ext;
        }

		if (DebugUtil.showApdu)DebugUtil.logD(">> "+AsciiUtils.getAsciiHex(apduBytes));

		if (crcMode) 
		{
        	// transmitWithRetries returns 1 on success; any other value is an error code and is
        	// thrown.
        	if ((ret = this.transmitWithRetries(apduBytes)) != 1) 
            	ExceptionHandler.throwErrorExceptions(ret);

        	byte[] response;
			// Data starts after the 3-byte block prologue and drops the final byte. With chaining,
			// the data of earlier blocks saved in ifsBuf goes first: blocks with respLen 36 and 20
			// give 32 + 16 = 48 response bytes.
			if (chainedLen == 0)
			{				
        		response = new byte[respLen - 4];
        		System.arraycopy(respBuf, 3, response, 0, respLen - 4);
			}
			else  // chaining
			{
        		response = new byte[chainedLen + respLen - 4];
				System.arraycopy(ifsBuf, 0, response, 0, chainedLen);
        		System.arraycopy(respBuf, 3, response, chainedLen, respLen - 4);
			}

			if (DebugUtil.showApdu)
			{
				DebugUtil.logD("<< " +
						AsciiUtils.getAsciiHex(response, response.length, true));
			}
        	return response;			            
         }

		ok = sendApdu(apduBytes, chainingPerms);
		if (!ok)
		{
			ExceptionHandler.throwErrorExceptions(errorCode);
		}

		// The response is the first respLen bytes of respBuf as left by the last command.
		return copyPadded(respBuf, respLen);
	}


    private boolean sendApdu(byte[] apdu, boolean chainingPerms) {
		boolean ok;
		String desc;
        // The instruction and its log name are chosen by TransportLayer from the APDU length.
        byte ins = TransportLayer.getInsIndex(apdu.length);

        desc = TransportLayer.getInsName(ins);
		ok = sendCommand(0, ins, apdu.length, apdu, desc);
		if (ok) 
		{
			// With chaining allowed, TransportLayer.buildTapdu is given each reply and the request
			// last sent; while it returns a request, that request is sent with the read
			// instruction, and ok ends up reflecting only the last command.
			if (chainingPerms) 
			{
	        byte[] tapduBytes = TransportLayer.buildTapdu(respBuf, respLen, apdu);
	            
	        while (tapduBytes != null) {
	        	ins = TransportLayer.ET_INS_IDX_READ;
	            desc = TransportLayer.getInsName(ins);
	    		ok = sendCommand(0, ins, tapduBytes.length, tapduBytes, desc);
	        	tapduBytes = TransportLayer.buildTapdu(respBuf, respLen, tapduBytes);
	        }
			}

			if (DebugUtil.showApdu)DebugUtil.logD("<< " +
					AsciiUtils.getAsciiHex(respBuf, respLen, true));
			
		}

		return ok;
	}
    
    private int transmitWithRetries(byte[] tapdu) 
	{
        int ret = 0;

		arRespPos = 0;

        byte pcb = TransportLayer.getIBlockPcb(sendSeqBit);
		byte[] iFrame;

        chainedLen = 0;

        // create a temp byte array, and copy the first 254 bytes of tapdu to it
        iFrame = new byte[tapdu.length];
        // Only the first 254 bytes are copied into iFrame; for a longer APDU the more-data bit is
        // set and handleResponse sends bytes 254 onward (7 bytes for a 261-byte APDU) when the
        // card asks for them.
        System.arraycopy(tapdu, 0, iFrame, 0, tapdu.length > 254 ? 254
                : tapdu.length);

        int nextFrameSize = tapdu.length - 254;
        if (nextFrameSize > 0) 
		{
            pcb |= TransportLayer.MOREDATA_MASK;
            outChaining = true;
        }

        if (sendTBlock(iFrame, "", pcb) == false) 
		{
        	DebugUtil.logD("send fail");
            abortBlock();
            errorCode = ExceptionHandler.T1_ERROR_OTHER;
            return errorCode;
        }

		// Flipped right after the first block is sent, so a card R block carrying this new value
		// asks for the next block.
		sendSeqBit = !(sendSeqBit);

        // The pre-increment runs the body for i = 1 to 49; a 0 from handleResponse means another
        // round.
        for (int i = 0; ++i < 50;) 
		{
        	ret = handleResponse(iFrame, tapdu, pcb, nextFrameSize);
        	if (ret != 0)
        	{
        		break;
        	}
        }

        // Chaining flags are reset after the loop so the next APDU starts unchained.
        outChaining = false;
        inChaining = false;

        // Running out of rounds counts as NO_IO_RESPONSE.
        if (ret == 0)
        {
        	ret = ExceptionHandler.NO_IO_RESPONSE;
        }

		return ret;
    }

    // handles one T=1 response block; returns 0 to keep waiting, 1 when done, else an error code
    private int handleResponse(byte[] iFrame, byte[] tapdu, byte pcb, int nextFrameSize)
    {
    	// pcb may be replaced with the resync value below, so the PCB originally sent is kept for
    	// the resync reply branch.
    	byte sentPcb = pcb;

        // A respLen of 0 or 1 means no block came back. The first two such replies each get an R
        // block; after that, unless this is the first block after an ATR, up to three resync
        // requests follow and then T1_ERROR_NO_RESPONSE.
        if (respLen <= 1) 
		{
			// R(0)
            boolean sent;
            if (resendCount > 1) {
                if (firstBlock || (resyncCount > 2)) {
                    return ExceptionHandler.T1_ERROR_NO_RESPONSE;
                }
                resyncCount++;
                pcb = TransportLayer.RESYNCH_REQUEST;
                byte[] resyncTapdu = null;
                // A positive LEN byte at index 2 gives the payload length copied from index 3.
                if (respBuf[2] > 0) 
                {
                   	int resyncTapduLen = respBuf[2];
                   	if (resyncTapduLen < 0)
                   		resyncTapduLen += 256;
                    
                   	resyncTapdu = new byte[resyncTapduLen];
                    System.arraycopy(respBuf, 3, resyncTapdu, 0, resyncTapduLen);
                }
        			
        		sent = sendTBlock(resyncTapdu, "resync request", TransportLayer.RESYNCH_REQUEST);
            } 
			else 
			{
                resendCount++;
                byte rPcb = TransportLayer.getRBlockPcb(seqBit);

                sent = sendTBlock(null, "request resend", rPcb);
            }

            // The retry's reply has replaced respBuf; if it is empty again the caller runs another
            // round, otherwise processing continues below with that reply.
            if (respLen <= 1)
			{
        		return 0;
            } 

            if (!sent) 
			{
        		return ExceptionHandler.ILLEGAL_INSTRUCTION;
            }
        }

        // A real block arrived, so the retry counters restart and resync is allowed from now on.
        resendCount = 0;
        resyncCount = 0;
        firstBlock = false;
            
        byte pcbVal = respBuf[1];

        if (TransportLayer.isIBlock(pcbVal)) 
		{
			boolean chaining = false;

			if ( (pcbVal & TransportLayer.MOREDATA_MASK) == TransportLayer.MOREDATA_MASK)
				chaining = true;

            boolean recvSeqBit = TransportLayer.isSeqBitSet(pcbVal);
            if (recvSeqBit != this.seqBit) 
			{
               	DebugUtil.logD("Unexpected sequence");
                if (!inChaining) 
				{
                    return ExceptionHandler.T1_ERROR_BAD_RESPONSE;
                }
                byte rPcb = TransportLayer.getRBlockPcb(this.seqBit);
                boolean ok = sendTBlock(null, "card chaining", rPcb);
                if (respLen <= 1) 
				{
                    return 0;
                }
                if (!ok) 
				{
                    return ExceptionHandler.ILLEGAL_INSTRUCTION;
                }
            }
				
			this.seqBit = !seqBit;

            if (!chaining) 
			{
                //complete
                return 1;
            } 

            //chaining
            inChaining = true;
            // Data of this block (respLen minus NAD, PCB, LEN and check byte) goes after that of
            // the earlier chained blocks.
            if (this.chainedLen + respLen - 4 <= ifsBuf.length)
                System.arraycopy(respBuf, 3, ifsBuf, chainedLen, respLen - 4);
            chainedLen += respLen - 4;

            // The R block carries the already flipped seqBit, which asks the card for its next
            // chained block.
            byte rPcb2 = TransportLayer.getRBlockPcb(seqBit);                    

            boolean ok = sendTBlock(null, "card chaining", rPcb2);
            if (respLen > 1 && !ok) 
			{
               	return ExceptionHandler.ILLEGAL_INSTRUCTION;
			}
            return 0;
        } 
		else if (TransportLayer.isRBlock(pcbVal)) 
		{
            // Low two bits of an R block: 0 acknowledges, 1 reports a checksum or parity error, 2
            // any other error.
            byte rType = (byte)(pcbVal & 0x03);
            switch (rType) 
			{
				case 0:
				{
					boolean seqBitIn = TransportLayer.isSeqBitSet(pcbVal);
		                
					if (inChaining == true) 
					{
                        byte rPcb = TransportLayer.getRBlockPcb(seqBit);                            
                        boolean ok = sendTBlock(null, "r block resend", rPcb);
                       	if (respLen > 1) 
						{
                       		return ok ? 0 : 61;
                        }
                       	return 0;
                    } 
				
					if (seqBitIn != sendSeqBit)
					{
						// resend the previous I block
						DebugUtil.logD("i block resend (chaining)");

                        if (!sendTBlock(tapdu, "", pcb)) 
						{
                            int ret = errorCode;
                       		DebugUtil.logD("send fail");
                            abortBlock();
							return ret;
                        }
					}
					else if (outChaining == false) 
					{
	                    // An acknowledgement with nothing further to send is answered with an R
	                    // block carrying the opposite of sendSeqBit.
	                    byte rPcb = TransportLayer.getRBlockPcb(!sendSeqBit);
                            
                        boolean ok = sendTBlock(null, "r block resend", rPcb);
                       	if (respLen <= 1) 
						{
        	            	return 0;
                        }

                        if (!ok) 
						{
                            return ExceptionHandler.ILLEGAL_INSTRUCTION;
                        }
                    }
                    else
					{
						// card requested the next block
						if ( nextFrameSize == 0 ) 
						{			    
							// With no bytes beyond the first 254, the acknowledgement completes
							// the exchange.
							return 1;
						}
				    
						// Send next chunk
						byte[] nextFrame = new byte[nextFrameSize];
						System.arraycopy(tapdu, 254, nextFrame, 0, nextFrameSize);
						boolean ok = sendTBlock(nextFrame, "next", TransportLayer.getIBlockPcb(seqBitIn));
								
						sendSeqBit = !sendSeqBit;
						if (!ok)
						{
							int ret = errorCode;
                       		DebugUtil.logD("send fail");
        					abortBlock();
							return ret;            
						}
					}
					return 0;
				}

				case 1:
                    // EDC / Parity error
                    DebugUtil.logD("EDC / Parity error");
                    return ExceptionHandler.T1_ERROR_CHECKSUM;

                case 2:
                {
                    // Other errors
                    DebugUtil.logD("Other errors");
                    if (TransportLayer.isIBlock(pcb)) 
					{
                       	boolean sendSeq = TransportLayer.isSeqBitSet(pcb);
                        boolean recvSeq = TransportLayer.isSeqBitSet(pcbVal);
                        if (sendSeq == recvSeq) 
						{
                            byte second;
                            if (recvSeq)
                                 second = (byte)(pcb | SEQ_BIT_MASK);
                            else
                                 second = (byte)(pcb & ~SEQ_BIT_MASK);
            		
                            if (!sendTBlock(tapdu, "2nd try", second)) 
							{
                        		int ret = errorCode;
                        		DebugUtil.logD("send fail");
                        		abortBlock();
                        		return ret;
        					}
                            return 1;
        				}
        			}
    
        			abortBlock();
        			return ExceptionHandler.NO_IO_RESPONSE;
                }

                default:
                	abortBlock();
                	return ExceptionHandler.NO_IO_RESPONSE;
            }
        } 
		else if (TransportLayer.isSBlock(pcbVal)) 
		{
            // WTX and IFS requests are answered with the matching response carrying the same
            // payload; 2 is returned when that answer could not be sent.
            if (pcbVal == TransportLayer.WTX_REQUEST) 
			{
                byte[] wtxTapdu = null;
                if (respBuf[2] > 0) 
                {
                   	int wtxTapduLen = respBuf[2];
                   	if (wtxTapduLen < 0)
                   		wtxTapduLen += 256;
                    
                   	wtxTapdu = new byte[wtxTapduLen];
                    System.arraycopy(respBuf, 3, wtxTapdu, 0, wtxTapduLen);
                }
        			
    			boolean sent = sendTBlock(wtxTapdu, "", TransportLayer.WTX_RESPONSE);
                if (respLen > 1 && !sent)
        			return 2;
                return 0;
            } 
			else if (pcbVal == TransportLayer.IFS_REQUEST) 
			{
                byte[] ifsTapdu = null;
                if (respBuf[2] > 0) 
                {
                   	int ifsTapduLen = respBuf[2];
                   	if (ifsTapduLen < 0)
                   		ifsTapduLen += 256;
                    
                   	ifsTapdu = new byte[ifsTapduLen];
                    System.arraycopy(respBuf, 3, ifsTapdu, 0, ifsTapduLen);
                }
        			
    			boolean sent = sendTBlock(ifsTapdu, "", TransportLayer.IFS_RESPONSE);
                if (respLen > 1 && !sent)
        			return 2;
                return 0;
            }
			else if (pcbVal == TransportLayer.RESYNCH_RESPONSE) 
			{
				// After a resync, the first block is sent again with its original PCB, and the
				// reply to it ends the exchange.
				DebugUtil.logD("Resync Response");
    			boolean sent = sendTBlock(iFrame, "", sentPcb);
                if (respLen > 1)
        		{
                    if (!sent) 
					{
                        return errorCode;
                    } 
                    seqBit = !seqBit;
                    return 1;
                } 
                return 0;
			}
			else if (pcbVal == TransportLayer.ABORT_REQUEST) 
			{
                // A card abort is acknowledged and reported as T1_ERROR_CARD_ABORT, or as the send
                // error when the acknowledgement failed.
                byte[] abortTapdu = null;
                if (respBuf[2] > 0) 
                {
                   	int abortTapduLen = respBuf[2];
                   	if (abortTapduLen < 0)
                   		abortTapduLen += 256;
                    
                   	abortTapdu = new byte[abortTapduLen];
                    System.arraycopy(respBuf, 3, abortTapdu, 0, abortTapduLen);
                }
        			
    			boolean sent = sendTBlock(abortTapdu, "", TransportLayer.ABORT_RESPONSE);
                if (respLen > 1)
        		{
        			return !sent ? errorCode : ExceptionHandler.T1_ERROR_CARD_ABORT;
        		}
                return 0;
			} 
			else if (pcbVal == TransportLayer.ABORT_RESPONSE) 
			{
				return 1;
			}
			else 
			{
        		// Unknown S blocks are aborted but still reported as complete.
        		abortBlock();
            	return 1;
			}
		}
		else
		{
        	// Unrecognised PCB: another round follows with the same respBuf, using up one of the
        	// 49.
        	if (DebugUtil.showTapdu)DebugUtil.logD("???");
            return 0;
		}
    }

	private boolean sendTBlock(byte[] tapduBytes, String desc, byte pcb) 
	{
		boolean ok;
		String blockHex;
		String blockType;

		// The T=1 block travels as the data of an ET_INS_IDX_T1 frame, and its length also fills
		// the frame's length field.
		byte[] tblock = TransportLayer.createT1Block(tapduBytes, pcb);

		if (DebugUtil.showTapdu)
		{
        	blockHex = AsciiUtils.getAsciiHex(tblock, tblock.length, true);
        	blockType = TransportLayer.getT1BlockStr(pcb);

			DebugUtil.logD("  => " + desc + ": " + blockType + ": " + blockHex);
		}
		
		byte t1Count = 0;
		// Each block takes the next arRespIdx entry; writeCommand places it at byte 495 when it is
		// positive.
		if (arRespIdx != null)
		{
			DebugUtil.logD("Set arRespIdx " + String.valueOf(arRespIdx[arRespPos]) + " " + String.valueOf(arRespPos));
			t1Count = arRespIdx[arRespPos++];
		}
		
		ok = sendFrame(0, TransportLayer.ET_INS_IDX_T1, tblock.length, tblock, desc, tblock.length, t1Count);
		if (DebugUtil.showTapdu && ok)
		{
			blockHex = AsciiUtils.getAsciiHex(respBuf, respLen, true);
			blockType = TransportLayer.getT1BlockStr(respBuf[1]);

			DebugUtil.logD("  <= " + desc + ": " + blockType + ": " +
				blockHex);
		}

		return ok;
	}
	
	/**
	 * Waits 500 ms, then sends an S abort request; callers ignore the result and report their own
	 * error.
	 */
	private boolean abortBlock() 
	{
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) 
		{
			e.printStackTrace();
		}

		return sendTBlock(null, "Abort", TransportLayer.ABORT_REQUEST);
	}
	   
    /**
	 * Power up Contactless.
     * 
	 * @param powerUpTimeout timeout in seconds, from 1 to 300.
     * @return SW1SW2 status bytes
     */	 
	public byte[] PayEnable(int powerUpTimeout) throws IOException
	{	
		return powerUpContactless(powerUpTimeout);
	}
	
	/**
	 * Refuses while the contact interface is on or a timed power-up is active, accepts a timeout
	 * of 1 to 300 seconds and sends instruction 0x09 with option 1.
	 */
	public byte[] powerUpContactless(int powerUpTimeout) throws IOException {
		boolean ok;
		DebugUtil.logD("power up contactless(int) called");

		if (!sessionOpen)
			throw new InterruptedIOException("Invalid session");

		if(contact7816Enabled) {
		    throw new IOException("7816 Interface is enabled, please call disable7816interface()");
		}
		
		if(payTimerEnabled) {
		    throw new InterruptedIOException("Pay Timer already enabled.");
		}
		
        if((powerUpTimeout > 0) && (powerUpTimeout <= 300)){
            // Set before the command is sent; powerDownContactless clears it again.
            payTimerEnabled = true;
        }
        else{
            throw new InterruptedIOException("Invalid input");
        }
        	
        byte[] commandParam = new byte[1];
        commandParam[0] = 0x01; // no passcode
        ok = sendCommand(0x2000, 0x09, commandParam.length, commandParam, "Payment without Passcode");
        payMode = 1;
        if(ok)
        {
        		setPayEnabled(true);
        		payTimeoutSec = powerUpTimeout;
        }
        
        // Success gives 90 00, a failure with errorCode 60 gives 69 85, and other failures throw.
        return parseCardState(ok);
	}
	
    /**
	 * Power up Contactless.
     * @return SW1SW2 status bytes
     */
	 public byte[] PayEnable() throws IOException
	{	
		return powerUpContactless(); 
	}	

	public byte[] powerUpContactless() throws IOException {
		return powerUpContactless((byte)1);
	}

	/**
	 * extendedMode sends instruction 0x08 with a fixed five-byte value; otherwise 0x09 carries the
	 * option byte, 1 from powerUpContactless(). Unlike the timed variant, payTimerEnabled is not
	 * checked and no timeout is stored.
	 */
	public byte[] powerUpContactless(byte option) throws IOException
	{        
		boolean ok;
		DebugUtil.logD("power up contactless called");
		DebugUtil.LogStackDump();		
		if (!sessionOpen)
			throw new InterruptedIOException("Invalid session");

		if(contact7816Enabled) {
		    throw new IOException("7816 Interface is enabled, please call disable7816interface()");
		}

		if (extendedMode == true)
		{
			byte[] data = { 0x31, 0x30, 0x32, 0x32, 0x01 };
	
        	ok = sendCommand(0x2000, 0x08, data.length, data, "Payment Passcode");
        }
        else
        {
        	byte[] commandParam = new byte[1];
        	commandParam[0] = option;

        	ok = sendCommand(0x2000, 0x09, commandParam.length, commandParam, "Payment without Passcode");
     	}
     	
     	payMode = 1;

        if(ok)
        {
        		setPayEnabled(true);
        		passcodeRequired = false;
        }
        return parseCardState(ok);
	}
	
	public byte[] PayDisable() throws IOException
	{
		return powerDownContactless();
	}
	
	public byte[] powerDownContactless() throws IOException {
		boolean ok;
		DebugUtil.logD("power down contactless called");
		DebugUtil.LogStackDump();
		// Local contactless state is cleared first, so it is reset even when the session or 7816
		// check below throws.
		payMode = 1;
        setPayEnabled(false);
        macroPending = false;
        payTimerEnabled = false;
        payTimeoutSec = 0;
	    
        if (!sessionOpen)
			throw new InterruptedIOException("Invalid session");

		if(contact7816Enabled) {
		    throw new IOException("7816 Interface is enabled, please call disable7816interface()");
		}

		// Stop Payment (0x0a); parseCardState turns the reply into status bytes.
		ok = sendCommand(0x2000, 0x0a, 0, null, "Stop Payment");
		return parseCardState(ok);
	}

	public CdiAndTransactionLogRecordByteArrays getCdiAndTransactionLogRecord(byte[] ppse) throws IOException {
		return getCdiAndTransactionLogRecord(ppse, true);
	}

	public CdiAndTransactionLogRecordByteArrays getCdiAndTransactionLogRecord(byte[] ppse, boolean sendPpse) throws IOException {
		// sessionOpen and both macros are set by the same successful openSessionAt, so the chosen
		// macro exists once this check passes.
		if(!sessionOpen) {
			throw new InterruptedIOException("Invalid session");
        }
		CdiAndTransactionLogRecordByteArrays cdiAndTransactionLogRecord = new CdiAndTransactionLogRecordByteArrays();
		try {
			
			if(sendPpse) {
			executeMacro(cdiMacro);			
			}
			else {
			executeMacro(logMacro);
			}
			
			// Results are read from whichever macro ran.
			cdiAndTransactionLogRecord.cdiByteArray = (sendPpse ? cdiMacro : logMacro).cdi.getBytes();
			cdiAndTransactionLogRecord.transactionLogRecordByteArray = (sendPpse ? cdiMacro : logMacro).transactionLogRecord.getBytes();
			
			
		} catch (IOException ie) {
	        throw ie;
	    }
	
		return cdiAndTransactionLogRecord;
	}
    
	public void getCdiAndTransactionLogRecordAsync(int timeout, byte[] commandParam) throws IOException {
		getCdiAndTransactionLogRecordAsync(timeout, commandParam, true);
	}
	
	public void getCdiAndTransactionLogRecordAsync(int timeout, byte[] commandParam, boolean sendPpse) throws IOException{
		if(!sessionOpen) {
			throw new InterruptedIOException("Invalid session");
		}
        // Timeout mapping: -1 gives 300, 0 gives 20, 1 to 300 are kept and anything else throws.
        // Nothing is sent here; only cdiTimeout, asyncRequested and macroPending change.
        if(timeout == -1) {
       		cdiTimeout = 300;
        }
        else if((timeout > 300) || (timeout < 0)) {
           	throw new IOException("Invalid Timeout");
        }
        else {
        	if(timeout == 0) {
        		cdiTimeout = 20;
        	}
        	else {
        		cdiTimeout = timeout;
        	}
        }
		asyncRequested = sendPpse;
		macroPending = true;
	}

	/**
	 * Both macros get the same AID and the same command sequence; logMacro lacks the final
	 * addStep(9).
	 */
	public void createMacros(byte[] aid)
	{
		DebugUtil.logD("OpenSession: setup macro");
		byte[] recordParam = { 0x03 };
		byte[] readRecordCmd = { 0x00, (byte)0x80, (byte)0xb2, 0x01, (byte)0xff, 0x0a, 0x00 };
		byte[] getResponseCmd = { 0x00, (byte)0xc0, 0x00, 0x00 };
		byte[] getData9F50Cmd = { (byte)0x80, (byte)0xca, (byte)0x9f, 0x50 };
		byte[] getData9F4DCmd = { (byte)0x80, (byte)0xca, (byte)0x9f, 0x4d };

		cdiMacro = new CDIandTransactionMacro(this, true, true);
		cdiMacro.addStep(7, null, 7);
		cdiMacro.setAid(aid);
		// The sixth argument of each addCondition equals the number of addStep and addCommand
		// entries that follow it in the same macro: 10 down to 6 here, 9 down to 5 in logMacro,
		// which has one entry fewer.
		cdiMacro.addCondition(1, "61*", 1, 2, (byte)0, (byte)10, (byte)0);
		cdiMacro.addStep(1, null, 1);
		cdiMacro.addCondition(1, "6C*", 1, 2, (byte)0, (byte)9, (byte)0);
		cdiMacro.addStep(11, getData9F50Cmd, 1);
		cdiMacro.addCondition(1, "9000", 1, 2, (byte)0, (byte)8, (byte)0);
		cdiMacro.addStep(2, null, 2);
		cdiMacro.addCondition(1, "6C*", 1, 2, (byte)0, (byte)7, (byte)0);
		cdiMacro.addStep(11, getData9F4DCmd, 2);
		cdiMacro.addCondition(1, "9000", 1, 2, (byte)0, (byte)6, (byte)0);
		cdiMacro.addStep(12, recordParam, 12);
		cdiMacro.addCommand(13, "03", "00", "F8", "00", "04");
		cdiMacro.addStep(15, readRecordCmd, 15);
		cdiMacro.addStep(11, getResponseCmd, 3);
		cdiMacro.addStep(9, null, 9);
		cdiMacro.addStep(8, null, 8);

		logMacro = new CDIandTransactionMacro(this, true, true);
		logMacro.addStep(7, null, 7);
		logMacro.setAid(aid);
		logMacro.addCondition(1, "61*", 1, 2, (byte)0, (byte)9, (byte)0);
		logMacro.addStep(1, null, 1);
		logMacro.addCondition(1, "6C*", 1, 2, (byte)0, (byte)8, (byte)0);
		logMacro.addStep(11, getData9F50Cmd, 1);
		logMacro.addCondition(1, "9000", 1, 2, (byte)0, (byte)7, (byte)0);
		logMacro.addStep(2, null, 2);
		logMacro.addCondition(1, "6C*", 1, 2, (byte)0, (byte)6, (byte)0);
		logMacro.addStep(11, getData9F4DCmd, 2);
		logMacro.addCondition(1, "9000", 1, 2, (byte)0, (byte)5, (byte)0);
		logMacro.addStep(12, recordParam, 12);
		logMacro.addCommand(13, "03", "00", "F8", "00", "04");
		logMacro.addStep(15, readRecordCmd, 15);
		logMacro.addStep(11, getResponseCmd, 3);
		logMacro.addStep(8, null, 8);
	}
	
	/**
	 * Payloads over 480 bytes are refused and shorter ones zero-padded, so exactly 480 data bytes
	 * are always written. uch is not part of the data: sendCommandWithParam places it in the
	 * frame's length field (bytes 4 and 5).
	 */
	public void storeData(byte uch, byte[] uc) throws IOException
	{
		if (uc.length > 480)
		{
			ExceptionHandler.throwErrorExceptions(ExceptionHandler.DATA_PAYLOAD_LENGTH_ERROR);
        }
		
		byte[] tmp = new byte[480];

		for (int i = 0; i < 480; i++)
		{
			tmp[i] = (byte)0x00;
		}
		
		System.arraycopy(uc, 0x00, tmp, 0x00, uc.length);

		
		if(!sessionOpen) {
			throw new InterruptedIOException("Invalid session");
	    }

		DebugUtil.logD("store " + AsciiUtils.getAsciiHex(tmp));

		// 0x01e0 is 480; sendFrame waits 300 ms after writing this instruction before polling.
		if (!sendCommandWithParam(0x2000, 0x80, 0x01e0, tmp, "Store Data ", uch))
        {
            ExceptionHandler.throwErrorExceptions(errorCode);
        }
	}

	/**
	 * Sends the two bytes 00 and uch with instruction 0x90; on success all 480 data bytes of the
	 * response frame are returned whatever respLen says, and any failure is thrown as
	 * NO_DATA_STORED.
	 */
	public byte[] retrieveData(byte uch) throws IOException
	{
		if(!sessionOpen) {
			throw new InterruptedIOException("Invalid session");
	    }
		
		byte[] tmp = new byte[2];
		tmp[1] = uch;
		
		if (!sendCommand(0x2000, 0x90, 0x02, tmp, "Retrieve Data"))
		{
			ExceptionHandler.throwErrorExceptions(ExceptionHandler.NO_DATA_STORED);
			return null;
		}

		for (int i = 0; i < 480; i++)
		{
			respBuf[i] = recvBuf[i + 0x10];
		}
		
		DebugUtil.logD("ret " + AsciiUtils.getAsciiHex(respBuf));		
		return copyPadded(respBuf, 480);
	}

	/**
	 * Decodes bits 0 to 2 of respBuf[1] into cardBit0, cardInField and cardBit2, and bits 6 to 3
	 * of respBuf[0] into passcode and lock flags, then returns an SW1 SW2 pair.
	 */
	private byte[] parseCardState(boolean commandOk) throws IOException
	{
		byte[] ret = new byte[2];
		
		if ((respBuf[1] & 1) == 1)
		{
			cardBit0 = true;
		}
		else
		{
			cardBit0 = false;		
		}

		if ((respBuf[1] & 2) == 2)
		{
			cardInField = true;
		}
		else
		{
			cardInField = false;		
		}

		if ((respBuf[1] & 4) == 4)
		{
			cardBit2 = true;
		}
		else
		{
			cardBit2 = false;		
		}

		passcodeDisabled = ((respBuf[0] & 0x40) == 0x40);	// true if bit 6 of status[0] is set.
		
		boolean isLocked = ((respBuf[0] & 0x20) == 0x20);
		boolean isPasscodeSet = ((respBuf[0] & 0x10) == 0x10);
		boolean isActivated = ((respBuf[0] & 0x08) == 0x08);

		if (DebugUtil.showCardState == true)
		{
			DebugUtil.logD("--card state: isLocked=" + isLocked
				+ " isPasscodeDisabled=" + passcodeDisabled
				+ " isPasscodeSet=" + isPasscodeSet
				+ " isActivated=" + isActivated
			);
		}

		// Locked wins over the command result: respBuf[0] = 0x28 returns 69 82 even when the
		// command failed, without throwing.
		if (isLocked)
		{
			ret[0] = 0x69;
			ret[1] = (byte)0x82;

			return ret;
		}

        if (!commandOk)
        {
            if (errorCode == ExceptionHandler.FUNCTION_FAILED)
            {
				ret[0] = 0x69;
                ret[1] = (byte)0x85;
            }
            else 
            {
            	ExceptionHandler.throwErrorExceptions(errorCode);
			}
		}
		else
        {
			ret[0] = (byte)0x90;
			ret[1] = (byte)0x00;
		}

		return ret;
	}
	
    /**
     * The first position bytes of the macro buffer go out as instruction 0xd0 in one frame, so
     * they must fit the 480-byte data limit.
     */
    private void executeMacro(CommandBuilder macro) throws IOException
    {
        // verify there is open session
        if(!sessionOpen) {
            throw new InterruptedIOException("Invalid session");
        }

        // disable commands and send macro
        macro.disabled = true;
        
		if (sendCommand(0x2000, 0xd0, macro.position, macro.buffer, "Execute Macro"))
        {
	        // update macro commands from changes made during execution
	        macro.syncFromConnection();
	        return;
        }

        ExceptionHandler.throwErrorExceptions(errorCode);
    }

 	/**
 	 * Logs a text for each listed code and returns false, with INVALID_SESSION also clearing
 	 * sessionOpen and contact7816Enabled; any other code returns true without logging, which
 	 * pollResponse and sendFrame treat as success.
 	 */
 	private boolean checkErrorCode() 
 	{
 		String strError = "Error code " + AsciiUtils.getAsciiHex(errorCode) + ": ";

		if (errorCode == ExceptionHandler.INVALID_SESSION) {
			sessionOpen = false;
			contact7816Enabled = false;
			
			strError = strError + "Invalid session";
			errorLog.logExternal(strError);
			return false;
		}
		else if (errorCode == ExceptionHandler.INVALID_LICENSEKEY) {
			strError = strError + "Invalid licenseKey";
			errorLog.logExternal(strError);
			return false;
		}
		else if (errorCode == ExceptionHandler.INCOMPATIBLE_FIRMWARE) {
			strError = strError + "Incompatible firmware v"
					+ majorVersion + "." + minorVersion + "." + upgradeVersion;
			errorLog.logExternal(strError);
			return false;
		}
		else if (errorCode == ExceptionHandler.FUNCTION_FAILED) {
			strError = strError + "Function Failed";
			errorLog.logExternal(strError);
			return false;
		}
		else if (errorCode == ExceptionHandler.ILLEGAL_INSTRUCTION) {
			strError = strError + "Illegal Instruction";
			errorLog.logExternal(strError);
			return false;
		}
		else if (errorCode == ExceptionHandler.BAD_INSTRUCTION_PARAM) {
			strError = strError + "Bad Instruction Param";
			errorLog.logExternal(strError);
			return false;
		}
		else if (errorCode == ExceptionHandler.ERROR_OCCURED) {
			strError = strError + "Error occcurred during processing";
			errorLog.logExternal(strError);
			return false;
		}
		else if (errorCode == ExceptionHandler.OPEN_DISK_FAILURE) {
			strError = strError + "Open disk failure!!!";
			errorLog.logExternal(strError);
			return false;
		}
		else if (errorCode == ExceptionHandler.CLOSE_DISK_FAILURE) {
			strError = strError + "Close disk failure!!!";
			errorLog.logExternal(strError);
			return false;
		}
		else if (errorCode == ExceptionHandler.WRITE_DISK_FAILURE) {
			strError = strError + "Write disk failure!!!";
			errorLog.logExternal(strError);
			return false;
		}
		else if (errorCode == ExceptionHandler.READ_DISK_FAILURE) {
			strError = strError + "Read disk failure!!!" + errorLog.buffer.toString();
			errorLog.logExternal(strError);
			return false;
		}
		else if (errorCode == ExceptionHandler.NO_DATA_TRANSMISSION) {
			strError = strError + "No data transmission!!!";
			errorLog.logExternal(strError);
			return false;
		}
		else if (errorCode == ExceptionHandler.NO_DATA_RECEPTION) {
			strError = strError + "No data reception!!!";
			errorLog.logExternal(strError);
			return false;
		}
		else if (errorCode == ExceptionHandler.NO_IO_RESPONSE) {
			strError = strError + "No IO response!!!";
			errorLog.logExternal(strError);
			return false;
		}
		else if (errorCode == ExceptionHandler.DATA_PAYLOAD_LENGTH_ERROR) {
			strError = strError + "Data payload length error!!!";
			errorLog.logExternal(strError);
			return false;
		}
		else if (errorCode == ExceptionHandler.CUSTOMER_LENGTH_ERROR) {
			strError = strError + "Customer length error!!!";
			errorLog.logExternal(strError);
			return false;
		}
		else if (errorCode == ExceptionHandler.NO_APPLICATION_DEVICE) {
			strError = strError + "No appilcation device!!!";
			errorLog.logExternal(strError);
			return false;
		}
		else if (errorCode == ExceptionHandler.NOT_A_VALID_DF_MICROSD) {
			strError = strError + "No \"TEMP_SYS.DFI\" file!!!";
			errorLog.logExternal(strError);
			return false;
		}
		
		return true;
	}

	// returns 1 on response, 0 when no response arrived (retry), -1 on error
	private int pollResponse(int timeOutCount) 
	{
		// Each pass reads one matching frame; a busy status (0x60 in the low byte) sleeps 5 ms and
		// reads again, up to timeOutCount passes before POLL_TIMEOUT.
		int count = timeOutCount;

		while (count > 0)
		{
			errorCode = readResponse();
			int result;
			if (errorCode == 0) 
			{
 				// Frame layout: bytes 0-1 tag, 2-3 status, 4-5 data length, 6-15 parameters, data
 				// from 16; respLen is capped at 480 so the copy stays inside respBuf.
 				respTag = recvBuf[0] << 8 | recvBuf[1] & 0xff;
				respStatus = recvBuf[2] << 8 | recvBuf[3] & 0xff;
				respLen = recvBuf[4] << 8 | recvBuf[5] & 0xff;

                respParamLen = 10;
				for (int i = 0; i < respParamLen; i++)
    				respParams[i] = recvBuf[i + 0x06];
                
                if( respLen > 480)
                    respLen = 480;
				    
				for (int j = 0; j < respLen; j++)
    				respBuf[j] = recvBuf[j + 16];

				result = 0;
			}
			else 
			{
				result = errorCode;
			}
			errorCode = result;

			if (!checkErrorCode()) 
			{
				// NO_IO_RESPONSE returns 0 so sendFrame writes the request again; any other logged
				// error ends the exchange with -1.
				if (errorCode == ExceptionHandler.NO_IO_RESPONSE)
				{
					return 0;
				}
				return -1;
			}

			if ((respStatus & 0xff) != 0x60) // not busy
			{
				return 1;
			}

			count--;

            try 
			{
				Thread.sleep(5);
			} catch (InterruptedException e) 
			{
				errorLog.logExternal(e.getMessage());
			}
		}

		errorLog.logExternal("Time out!!!");
		errorCode = ExceptionHandler.POLL_TIMEOUT;

		return -1;
	}

	/**
	 * The data length also fills the frame's length field.
	 */
	final boolean sendCommand (int apduClass, int ins, int dataLen,
			byte[] dataBuf, String desc) 
	{
		return sendCommandWithParam(apduClass, ins, dataLen, dataBuf, desc, dataLen);
	}
	
	final boolean sendCommandWithParam (int apduClass, int ins, int apduLength,
				byte[] dataBuf, String desc, int paramLen)
	{
		return sendFrame(apduClass, ins, apduLength, dataBuf, desc, paramLen, (byte)0);
	}
	
	private boolean sendFrame(int apduClass, int ins, int apduLength,
			byte[] data, String desc, int paramLength, byte t1Count)
	{
		// Writes the request at most twice; a second write happens only when the first got no
		// response, and each write takes a new sessionSeq, so readResponse cannot take the first
		// write's reply for the second.
		sendIdle = false;
		if (!DebugUtil.showApdu && !DebugUtil.showTapdu)
		{
			DebugUtil.logD(desc);
		}
		DebugUtil.logD("Block sent " + AsciiUtils.getAsciiHex(data, apduLength, true));

		int count = 0;
		boolean ok = false;

		try
		{
			inSend = true;
			// inSend is raised before waiting on ioGuard so getCardStatus skips its poll; the
			// finally block releases ioGuard and lowers inSend on every return.
			ioGuard.acquire();
			while (true)
			{
				if (count++ >= 2)
				{
					// Reached on the third pass after two writes that both got no response; ok is
					// still false.
					return ok;
				}

				cmdClass = apduClass;
				cmdIns = ins;
				expectedIns = ins;
				paramLen = 2;
				dataLen = apduLength;
				cmdParams[0] = cmdSeq;
				cmdParams[1] = sessionSeq++;
				if (data != null && dataLen != 0)
				{
					System.arraycopy(data, 0, dataBuf, 0, dataLen);
				}

				errorCode = writeCommand(paramLength, t1Count);
				if (!checkErrorCode())
				{
					DebugUtil.logD(desc + " write failed");
					return false;
				}

				// Store (0x80) and retrieve (0x90) requests get 300 ms before polling starts.
				if (apduClass == 0x2000 && ins == 0x80)
				{
					Thread.sleep(300L);
				}
				if (apduClass == 0x2000 && ins == 0x90)
				{
					Thread.sleep(300L);
				}

				int poll = pollResponse(ioTimeout);
				if (poll == -1)
				{
					ok = false;
					break;
				}
				if (poll == 0)
				{
					DebugUtil.logD(desc + " write retry");
					continue;
				}
				if (poll == 1)
				{
					ok = true;
				}
				break;
			}

			// After a reply, its status decides the result, and errorCode is set there for the
			// failures it knows.
			if (!checkResponseStatus())
			{
				DebugUtil.logD(desc + " poll failed");
				ok = false;
			}
			return ok;
		}
		catch (Exception e)
		{
			DebugUtil.logD("Exception SendIO" + e.getMessage());
			errorLog.logExternal(e.getMessage());
			return ok;
		}
		finally
		{
			ioGuard.release();
			inSend = false;
		}
	}

	// builds the request in sendBuf and writes it to the device file
	private int writeCommand(int paramLength, byte t1Count)
	{
		// Limits match the frame: 480 data bytes from offset 16 and 10 parameter bytes from offset
		// 6.
		if (dataLen > 480)
		{
			return ExceptionHandler.DATA_PAYLOAD_LENGTH_ERROR;
		}
		if (paramLen > 10)
		{
			return ExceptionHandler.CUSTOMER_LENGTH_ERROR;
		}
		if (t1Count > 0)
		{
			sendBuf[headerOffset - 1] = t1Count;
		}
		for (int i = 0; i < 16; i++)
		{
			sendBuf[headerOffset + i] = headerBytes[i];
		}
		// Class, instruction and length are written big-endian, keeping only the low 16 bits, so
		// 0x2000 becomes 20 00.
		sendBuf[0] = (byte) (cmdClass >>> 8);
		sendBuf[1] = (byte) cmdClass;
		sendBuf[2] = (byte) (cmdIns >>> 8);
		sendBuf[3] = (byte) cmdIns;
		sendBuf[4] = (byte) (paramLength >>> 8);
		sendBuf[5] = (byte) paramLength;
		if (cmdParams != null && paramLen != 0)
		{
			System.arraycopy(cmdParams, 0, sendBuf, 6, paramLen);
		}
		if (dataBuf != null && dataLen != 0)
		{
			System.arraycopy(dataBuf, 0, sendBuf, 16, dataLen);
		}
		errorCode = writeRequest();
		return errorCode;
	}

	// evaluates respStatus of the last response; sets errorCode on failure
	private boolean checkResponseStatus()
	{
		// The low byte of respStatus is the status and the high byte the group; group 5 means the
		// session is gone whatever the class. Classes other than 0x2000, such as the class 0
		// contact commands, are judged by the status byte alone, and some of those failures leave
		// errorCode as the poll set it.
		int status = respStatus & 0xff;
		int group = respStatus >> 8 & 0xff;

		if (group == 5)
		{
			errorLog.logExternal("Invalid session!!!");
			errorCode = ExceptionHandler.INVALID_SESSION;
			contact7816Enabled = false;
			return false;
		}

		// Class 0xff00 accepts group 0 at once; group 1 records an error code, and the result then
		// comes from the status checks below.
		if (cmdClass == 0xff00)
		{
			if (group == 0)
			{
				return true;
			}
			if (group == 1)
			{
				errorCode = ExceptionHandler.AS3922_ERROR;
			}
		}

		// Class 0x2000 needs group 0 and a status equal to the instruction sent; Read Firmware
		// Version (0x01) must get respStatus 0x0001.
		if (cmdClass == 0x2000)
		{
			if (group == 1 && status == 33)
			{
				errorLog.logExternal("Invalid LicenseKey!!!");
				errorCode = ExceptionHandler.INVALID_LICENSEKEY;
				return false;
			}
			else if (group == 0 && status != expectedIns)
			{
				errorLog.logExternal("Failure!!!");
				errorCode = ExceptionHandler.FUNCTION_FAILED;
				return false;
			}
			else if (group == 1)
			{
				if (status == 11)
				{
					errorLog.logExternal("Contactless Enabled");
					errorCode = ExceptionHandler.PAY_ENABLED;
				}
				else
				{
					errorLog.logExternal("Failure!!!");
					errorCode = ExceptionHandler.FUNCTION_FAILED;
				}
				return false;
			}
			else if (group == 2)
			{
				errorLog.logExternal("Illegal instruction!!!");
				errorCode = ExceptionHandler.ILLEGAL_INSTRUCTION;
				return false;
			}
			else if (group == 3)
			{
				errorLog.logExternal("Bad Instruction Parameter!!!");
				errorCode = ExceptionHandler.BAD_INSTRUCTION_PARAM;
				return false;
			}
			else if (group == 4)
			{
				if (status == 11)
				{
					errorLog.logExternal("AS3922 Error");
					errorCode = ExceptionHandler.AS3922_ERROR;
				}
				else
				{
					errorLog.logExternal("Error occurred during processing of the instruction!!!");
					errorCode = ExceptionHandler.ERROR_OCCURED;
				}
				return false;
			}
			return true;
		}
		else if (status == 96)
		{
			errorLog.logExternal("Busy!!!");
			return false;
		}
		else if (status == 176)
		{
			errorLog.logExternal("Pay Enabled");
			errorCode = ExceptionHandler.PAY_ENABLED;
			return false;
		}
		else if (status == 192)
		{
			errorLog.logExternal("Invalid Tag!!!");
			return false;
		}
		else if (status == 193)
		{
			errorLog.logExternal("Invalid InsNo!!!");
			return false;
		}
		else if (status == 194)
		{
			errorLog.logExternal("Length Error!!!");
			return false;
		}
		else if (status == 195)
		{
			errorLog.logExternal("Parameter Error!!!");
			return false;
		}
		else if (status == 196)
		{
			errorLog.logExternal("Parity Check Error!!");
			return false;
		}
		else if (status == 224)
		{
			errorLog.logExternal("(SC) NO_ATR!!!");
			errorCode = ExceptionHandler.SC_NO_ATR;
			return false;
		}
		else if (status == 225)
		{
			errorLog.logExternal("(SC) TS of ATR Error!!!");
			errorCode = ExceptionHandler.SC_ATR_TS_ERROR;
			return false;
		}
		else if (status == 226)
		{
			errorLog.logExternal("(SC) TCK of ATR Error!!!");
			errorCode = ExceptionHandler.SC_ATR_TCK_ERROR;
			return false;
		}
		else if (status == 227)
		{
			errorLog.logExternal("(SC) Read SC Timeout!!!");
			errorCode = ExceptionHandler.SC_READ_TIMEOUT;
			return false;
		}
		else if (status == 228)
		{
			errorLog.logExternal("(SC) ACK Error!!!");
			errorCode = ExceptionHandler.SC_ACK_ERROR;
			return false;
		}
		else if (status == 229)
		{
			errorLog.logExternal("(SC) SW1 Error!!!");
			errorCode = ExceptionHandler.SC_SW1_ERROR;
			return false;
		}
		else if (status == 230)
		{
			errorLog.logExternal("(SC) EDC Error!!!");
			errorCode = ExceptionHandler.SC_EDC_ERROR;
			return false;
		}
		else if (status != 0)
		{
			errorLog.logExternal("Unexpected Error!!!");
			return false;
		}
		return true;
	}

	/**
	 * All 512 bytes of sendBuf are written each time; bytes left from earlier, longer requests
	 * stay in place.
	 */
	private int writeRequest()
	{
		try
		{
			sysIo.write(sendBuf);
			return 0;
		}
		catch (IOException e)
		{
			errorLog.logInternal(e.getMessage());
			return ExceptionHandler.WRITE_DISK_FAILURE;
		}
	}

	// reads the device file until the response to the last request arrives
	private int readResponse() 
	{
		try
		{
			// attempts counts reads in this call and gives up once it passes readLimit (on the
			// 1001st read with the default 1000); readCount runs across calls and makes the input
			// stream reopen when it passes the limit or a read returns nothing.
			int attempts = 0;
			while (true)
			{
				attempts++;
				readCount++;
				int read;
				if ((read = sysIo.read(recvBuf)) == -1)
				{
					return ExceptionHandler.READ_DISK_FAILURE;
				}
				if (read == 0 || readCount > readLimit)
				{
					sysIo.closeInputStream();
					sysIo.openInputStream();
					readCount = 0;
				}
				if (attempts > readLimit)
				{
					errorLog.logInternal(" \nRead file time out!!!\n ");
					DebugUtil.logD("read timeout");
					return ExceptionHandler.NO_IO_RESPONSE;
				}
				// A frame is accepted only when its bytes 6 and 7 equal the request's and its last
				// 16 bytes are expectedTrailer; otherwise the file is read again.
				if (sendBuf[6] == recvBuf[6] && sendBuf[7] == recvBuf[7])
				{
					boolean trailerOk = true;
					for (int i = 0; i < 16; i++)
					{
						if (expectedTrailer[i] != recvBuf[headerOffset + i])
						{
							trailerOk = false;
							break;
						}
					}
					if (trailerOk)
					{
						return 0;
					}
				}
			}
		}
		catch (IOException e)
		{
			errorLog.logInternal(e.getMessage());
			DebugUtil.logD("read fail: " + e.getMessage());
			return ExceptionHandler.READ_DISK_FAILURE;
		}
	}

	final void setPayEnabled(boolean enabled)
	{
		if (!enabled)
		{
			DebugUtil.logD("PayDisbled");
		}
		else
		{
			DebugUtil.logD("PayEnabled");
		}
		payEnabled = enabled;
	}

	/**
	 * Class 0xff00, instruction 0x03 with a fixed eight-byte argument; success returns all 480
	 * data bytes of the frame, and any failure is thrown as NO_DATA_STORED.
	 */
	public byte[] readAMSRegisters() throws InterruptedIOException, IOException
	{
		byte[] cmd = { 0x05, (byte)0xc9, 0x15, (byte)0xd0, 0x16, (byte)0xf7, 0x3d, (byte)0xe6 };
		if (!sendCommand(0xff00, 0x03, cmd.length, cmd, "read registers"))
		{
			ExceptionHandler.throwErrorExceptions(ExceptionHandler.NO_DATA_STORED);
			return null;
		}

		for (int i = 0; i < 480; i++)
		{
			respBuf[i] = recvBuf[i + 0x10];
		}
		return copyPadded(respBuf, 480);
	}

	/**
	 * Instruction 0x04 with six fixed bytes followed by the register and value; any failure is
	 * thrown as NO_DATA_STORED.
	 */
	public boolean writeAMSRegister(byte register, byte value) throws InterruptedIOException, IOException
	{
		byte[] cmd = { 0x59, 0x1c, (byte)0xe6, 0x2f, 0x19, 0x72, register, value };
		if (!sendCommand(0xff00, 0x04, cmd.length, cmd, "write registers"))
		{
			ExceptionHandler.throwErrorExceptions(ExceptionHandler.NO_DATA_STORED);
			return false;
		}
		return true;
	}

	// status poll run by the keep alive task
	void getCardStatus() throws IOException
	{
		// inSend is only read, not held, so a send that starts right after still waits on ioGuard.
		// Get Status (0x02) sends no data and a zero length field, and parseCardState then
		// refreshes the card flags from its reply.
		if (!inSend)
		{
			if (!sessionOpen)
			{
				throw new InterruptedIOException("Invalid session");
			}
			boolean ok = sendCommandWithParam(0x2000, 0x02, 0, null, " Get Status ", 0);
			DebugUtil.logD("get status success = " + String.valueOf(ok) + " ret value =" + Integer.toString(errorCode)
					+ "StatusR = " + Integer.toString(respStatus) + "TagR = " + Integer.toString(respTag)
					+ " Pay state = " + String.valueOf(respBuf[1]) + "7816 enabled " + String.valueOf(contact7816Enabled)
					+ "Pay enabled " + String.valueOf(payEnabled));
			if (!ok)
			{
				ExceptionHandler.throwErrorExceptions(errorCode);
			}
			parseCardState(ok);
		}
	}

	void setPaymentState(boolean enabled)
	{
		setPayEnabled(false);
	}

	void setMacroPending(boolean pending)
	{
		macroPending = false;
	}

	void setPasscodeRequired(boolean required)
	{
		passcodeRequired = true;
	}
}
