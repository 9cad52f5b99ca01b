/*
 * Stand-in for the vendor's com.utility.Mjpeg2Jpeg, a native MJPEG parser that is not available
 * here, written from MainActivity's StreamThread and MjpegView: it cuts the stream into JPEG
 * frames (FF D8 ... FF D9) in Java and hands each to every registered listener.
 */
package com.utility;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Mjpeg2Jpeg {
    /** Listeners may register and leave while the stream thread calls them. */
    private final List<IStreamJpeg> listeners = new CopyOnWriteArrayList<IStreamJpeg>();

    public void regAPIListener(IStreamJpeg listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregAPIListener(IStreamJpeg listener) {
        listeners.remove(listener);
    }

    public int native_init() {
        return 0;
    }

    public int native_uninit() {
        return 0;
    }

    /**
     * Finds each whole frame in streamBuf[0, nDataLen[0]) and hands every listener a copy of it.
     * The unfinished tail moves to the start of streamBuf and nBufPos[0] becomes its length.
     *
     * @return the number of frames found
     */
    public int native_parseJPEG(int channel, byte[] streamBuf, int[] nDataLen, int[] nBufPos, byte[] frameBuf, int param) {
        int end = Math.min(nDataLen[0], streamBuf.length);
        int frames = 0;
        int keepFrom = end;
        int pos = 0;
        while (true) {
            int start = find(streamBuf, pos, end, (byte) 0xD8);
            if (start < 0) {
                // a lone 0xFF at the end may begin the next frame's marker
                keepFrom = end > 0 && streamBuf[end - 1] == (byte) 0xFF ? end - 1 : end;
                break;
            }
            int eoi = find(streamBuf, start + 2, end, (byte) 0xD9);
            if (eoi < 0) {
                keepFrom = start;
                break;
            }
            int length = eoi + 2 - start;
            byte[] frame = new byte[length];
            System.arraycopy(streamBuf, start, frame, 0, length);
            for (IStreamJpeg listener : listeners) {
                listener.OnCallbackStream(frame, length, param);
            }
            frames++;
            pos = eoi + 2;
        }
        nBufPos[0] = end - keepFrom;
        System.arraycopy(streamBuf, keepFrom, streamBuf, 0, nBufPos[0]);
        return frames;
    }

    /** Returns the index of the marker FF code in buf[from, end), or -1. */
    private static int find(byte[] buf, int from, int end, byte code) {
        for (int i = from; i + 1 < end; i++) {
            if (buf[i] == (byte) 0xFF && buf[i + 1] == code) {
                return i;
            }
        }
        return -1;
    }
}
