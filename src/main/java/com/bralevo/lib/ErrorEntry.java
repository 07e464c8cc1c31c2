/*
 * Pairs one numeric status code with the message text shown for it.
 */
package com.bralevo.lib;

final class ErrorEntry
{
    ErrorEntry(int code, String message)
    {
        this.code = code;
        this.message = message;
    }

    public int code = 0;
    public String message = null;
}
