package com.bralevo.lib;

/**
 * Integer codes for comparison kinds: equal is 0, not equal is 1.
 */
public class ComparisonType {
	public static final int Equal=0;
	public static final int NotEqual=1;
	public ComparisonType(){
	}
}
