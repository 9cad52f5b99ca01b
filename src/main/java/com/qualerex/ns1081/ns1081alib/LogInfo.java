/*
 * Receives log messages passed on by NS1081AUsbDevice, each ending in a newline.
 */
package com.qualerex.ns1081.ns1081alib;

public interface LogInfo
{
    void PrintLog(String str);
}
