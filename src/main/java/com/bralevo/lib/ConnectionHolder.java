/*
 * Holds one SDAPDUConnection in a static field, created when the class initializes.
 */
package com.bralevo.lib;

final class ConnectionHolder {
   static final SDAPDUConnection connection = new SDAPDUConnection((byte)0);
}
