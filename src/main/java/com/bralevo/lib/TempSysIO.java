/*
 * Manages the file used as the channel for card commands, mostly through native routines in
 * SDIOLib. open first ensures a zero-filled 518656-byte file exists at the given path, creating
 * one when the directory has room. It then hands the path and process id to ndkOpenFile. write,
 * read, close and the rewind in openInputStream then call native routines without a path.
 * openInputStream reuses the path open stored in order to reopen. The exists and createdFile flags
 * report only what the last open did.
 */
package com.bralevo.lib;

import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TempSysIO {

	private static final String TAG = "TempSysIO";
 
	private byte processId;
    private boolean fileExist = false;
	private boolean fileCreated = false;
    /**
     * Static, so every instance shares the path set by the most recent open. openInputStream reads
     * it when the native rewind fails.
     */
    private static String filePath;
    static {
        // Runs once when the class is initialised. Without this library the native methods below
        // cannot be linked and throw UnsatisfiedLinkError when called.
        System.loadLibrary("SDIOLib");
    }

    private native String ndkLastErrorString();
    private native int ndkOpenFile(byte procId, String filepath);
    private native int ndkCloseFile();
    private native boolean ndkWriteFile(byte buf[]);
    private native int ndkWaitForReply(byte abtBuffer[]);
    private native boolean ndkRewindToBeginning();
    private native boolean ndkLogging(boolean doLog);

    protected void setLogging(boolean doLog) {
        ndkLogging(doLog);
    }

    protected void open(String path) throws IOException {

        String dir = "";

        // Fixed at 1 on every open and passed to both native open calls.
        processId = 1;
        filePath = path;
        // Strips the file name to get the directory that StatFs measures. If the path lacks
        // "TEMP_SYS.DFI", dir is the whole path.
        dir = path.replace("TEMP_SYS.DFI", "");

        String tmpPath = path.replace("TEMP_SYS.DFI", "TEMP_SYS.TMP");
        
        // Cleared first, so createdFile reports only whether this particular call created the
        // file.
        fileCreated = false;
        File f = new File(path);
        DebugUtil.logD("open file");
        DebugUtil.logD(tmpPath);
        DebugUtil.logD(path);
        // If file doesn't exist
        if (!f.exists()) {

        	DebugUtil.logD("no file");
		 	StatFs stat = new StatFs(dir);
		    // Both values are widened to double before multiplying, because the int product can
		    // overflow. For example, 1,000,000 blocks of 4096 bytes is about 4.1e9, beyond the int
		    // maximum.
		    double availableBytes = (double)stat.getAvailableBlocks() * (double)stat.getBlockSize();
		    
		    // create a zero-filled file of 518656 bytes if there is room for it
		    if (availableBytes > 518656) {
		 		
		    	DebugUtil.logD("new  file");
		    	byte data[] = new byte[518656] ;
		    	for (int i=0; i<data.length; ++i)

		    		data[i] = 0;
		    	// The data is flushed and synced to the device before the native open, so the
		    	// native side sees the full-size file on disk; the file is closed even when that fails.
		    	try (FileOutputStream fos = new FileOutputStream(path)) {
		    		fos.write(data,0, 518656);
		    		fos.flush();
		    		fos.getFD().sync();
		    	}
	    		fileCreated = true;
	    		
		    } else {
		    	// Throws the IOException for code 403 when there is no room, so the native open
		    	// below is never reached.
		    	ExceptionHandler.throwErrorExceptions(ExceptionHandler.NO_SPACE_FOR_TEMP_SYS_FILE);
			}     	
        }
		DebugUtil.logD("Opening");

        // Reached whether the file already existed or was just written here. A negative result
        // means the native open failed.
        int retVal = ndkOpenFile(processId,path);
        if (retVal < 0) {
			DebugUtil.logD("Open: " + ndkLastErrorString());
			fileExist = false; 
        	throw new IOException();
        }
        fileExist = true; 
    }

    protected void close() throws IOException {
        DebugUtil.logD("Closing");
        int retval = ndkCloseFile();
        // Only a negative result counts as failure, and the native error text is logged before
        // throwing.
        if(retval < 0) {
        	Log.e(TAG, "Close: " + ndkLastErrorString());
        	throw new IOException();
        }
    }

    protected void create() throws IOException {
    }

    protected boolean exists() {
        return fileExist;
    }

 
	protected boolean createdFile() {
        return fileCreated;
    }
	
    
    protected void checkKeepAlive(String path) throws IOException {
    }

    protected long getFilePointer() throws IOException {
               
        return 1;
        
    }
    protected void deleteFile(String path, String fileName) {
    	
    	// No separator is added between path and fileName, so path must already end with one.
    	File file = new File(path + fileName);
    	file.delete();
    	
    } 
    protected void pingSDCard(String path) throws IOException {
    }

    protected void write(byte buffer[]) throws IOException {
        if(!ndkWriteFile(buffer)) {
            Log.e(TAG,"Write: " + ndkLastErrorString());
            throw new IOException();
        }
    }

    protected int read(byte buffer[]) throws IOException {
        // Unlike write and close, a failure here returns -1 instead of throwing. Callers must
        // check for a negative count.
        int retval = ndkWaitForReply(buffer);
        if (retval < 0) {
            Log.e(TAG,"Read: " + ndkLastErrorString());
            return -1;
        }
        return retval;
    }

    protected void openInputStream() throws IOException {

        // Tries the native rewind first. Only if that fails is the stored filePath reopened, and a
        // failed reopen throws.
        if(!ndkRewindToBeginning()) {
            if (ndkOpenFile(processId,filePath) < 0) {
                throw new IOException();
            }
        }
    }
    
	protected void closeInputStream() throws IOException {
    }
}
