/*
 * Holds the two boost mode values; the constructor ignores its connection argument.
 */
package com.bralevo.lib;

public class SDAPDUConnection$boostState {
    public static final int NORMAL = 0;
    public static final int BOOST = 1;

    public SDAPDUConnection$boostState(SDAPDUConnection connection) {}
}
