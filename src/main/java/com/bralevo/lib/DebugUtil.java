/*
 * Debug logging switches and helpers. setLogging maps a debug level onto static flags. logD and
 * LogStackDump write to the Android log under one tag, and only while logging is on.
 */
package com.bralevo.lib;

import android.util.Log;

public class DebugUtil {

	/**
	 * logInternal appends here instead of writing to the Android log.
	 */
	StringBuffer buffer = new StringBuffer("");

	private static boolean verbose = false;
	private static boolean logging = false;
	public static boolean showTapdu = false;
	public static boolean showApdu = false;
	public static boolean showCardState = false;

	/**
	 * Only levels -1, 5 and 10 change the flags. Level -1 turns everything off, 5 enables logging
	 * and APDU display, and 10 also enables TAPDU and card state display. Any other level leaves
	 * the flags as they were.
	 */
	public static void setLogging(int debugLevel) {
		
		if (debugLevel == -1) {
			verbose = false;
			logging = false;
			showTapdu = false;
			showApdu = false;
			showCardState = false;
		}
		if (debugLevel == 5) {
			verbose = false;
			logging = true;
			showApdu = true;
			showTapdu = false;
			showCardState = false;
		}
		if (debugLevel == 10) {
			verbose = false;
			logging = true;
			showApdu = true;
			showTapdu = true;
			showCardState = true;
		}		
		
	}
	
	final void logInternal(String s) {
		buffer.append(s);
	}
    
	final void logExternal(String s) {
		logD(s);
	}

	public static void logD(String s) {
		
		if (logging) {
			Log.d("libIn2Pay", s);
		}
	}
	
	public static void LogStackDump() {

		if (logging) {
			
			StackTraceElement[] stackTraceElementArray;  
			StackTraceElement stackTraceElement;
			
			stackTraceElementArray = Thread.currentThread().getStackTrace();
			
			String numberOfTimes = String.valueOf(stackTraceElementArray.length);
			logD(numberOfTimes);
			
			String fileName, className, methodName, lineNumber;
			
			// The first three entries are skipped, although the count logged just before includes
			// them.
			for (int i = 3; i < stackTraceElementArray.length; i++) {
				stackTraceElement = stackTraceElementArray[i];
				
				if (stackTraceElement != null) {
			
					fileName = "N/A";
					if(stackTraceElement.getFileName() != null) {
						fileName = stackTraceElement.getFileName();
					}
					className = "N/A";
					if(stackTraceElement.getClassName() != null) {
						className = stackTraceElement.getClassName();
					}
					methodName = stackTraceElement.getMethodName();
					lineNumber = "N/A";
					// Line numbers of zero or less are reported as N/A.
					if (stackTraceElement.getLineNumber() > 0) {
						lineNumber = Integer.toString(stackTraceElement.getLineNumber());
					}		
					
					logD("Stack Dump " + " Filename:" + fileName + " Class:" + className + " Method:" + methodName + " Line Number:" + lineNumber);
				
				}
			}
		}
	}
         
}
