/*
 * Joins a high and a low byte into one signed short, e.g. 0x12 and 0x34 give 0x1234.
 */
package com.qualerex.util;

public class ByteUtils
{
    public static short bytesToShort(byte hi, byte lo)
    {
        return (short)(((hi & 0x00FF)<<8) | (lo & 0x00FF));
    }
}
