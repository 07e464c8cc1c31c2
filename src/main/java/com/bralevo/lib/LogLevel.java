/*
 * Integer constants for three logging levels: off, normal and full.
 */
package com.bralevo.lib;

public class LogLevel { 
	public static final int All_OFF = -1;
	public static final int NORMAL = 5;
	public static final int FULL_LOGGING = 10;
}
