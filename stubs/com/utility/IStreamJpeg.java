/*
 * Stand-in for the vendor's com.utility.IStreamJpeg (part of its native stream library, not
 * available here), written from its callers: MainActivity and MjpegView implement it.
 */
package com.utility;

/**
 * Receives each whole JPEG frame that Mjpeg2Jpeg cuts from the stream.
 */
public interface IStreamJpeg {
    int OnCallbackStream(byte[] frame, int length, int param);
}
