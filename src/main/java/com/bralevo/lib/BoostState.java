package com.bralevo.lib;

/**
 * Integer constants for a boost state: failed, normal or boost.
 */
public class BoostState {
	public static final int FAILED = -1;
	public static final int NORMAL = 0;
	public static final int BOOST = 1;
}
