/*
 * Stand-in for the vendor's com.utility.WF_AVRecord, a native recorder that is not available
 * here, written from MjpegView's calls. It writes an MP4 whose video track holds the MJPEG frames
 * that were put, timed by their time stamps, through JCodec (org.jcodec:jcodec).
 */
package com.utility;

import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.boxes.VideoSampleEntry;
import org.jcodec.containers.mp4.muxer.AbstractMP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class WF_AVRecord {
    /** Time stamps are in milliseconds. */
    private static final int TIMESCALE = 1000;
    /** The duration given to the last frame, which has no next time stamp: one frame at 30 fps. */
    private static final int LAST_FRAME_MS = 33;

    private static final Map<Integer, Recorder> recorders = new HashMap<Integer, Recorder>();
    private static int nextHandle = 0;

    private static class Recorder {
        final Map<String, String> properties = new HashMap<String, String>();
        FileChannelWrapper channel;
        MP4Muxer muxer;
        MuxerTrack track;
        /** Each frame is written once the next one gives its duration. */
        byte[] pending;
        long pendingTime;
        long firstTime;
        int frameCount;
    }

    public static synchronized int WFREC_Init() {
        return 0;
    }

    public static synchronized int WFREC_Uninit() {
        for (Integer handle : recorders.keySet().toArray(new Integer[0])) {
            WFREC_Close(handle);
        }
        return 0;
    }

    /** Puts a new handle in handle[0]. */
    public static synchronized int WFREC_Create(int[] handle) {
        handle[0] = nextHandle++;
        recorders.put(handle[0], new Recorder());
        return 0;
    }

    public static synchronized int WFREC_SetProperty(int handle, String key, String value) {
        Recorder recorder = recorders.get(handle);
        if (recorder == null) {
            return -1;
        }
        recorder.properties.put(key, value);
        return 0;
    }

    public static synchronized int WFREC_Open(int handle, String fileName) {
        Recorder recorder = recorders.get(handle);
        if (recorder == null || !"mjpeg".equals(recorder.properties.get("input_v_stream_type"))) {
            return -1;
        }
        try {
            int width = Integer.parseInt(recorder.properties.get("input_v_stream_width"));
            int height = Integer.parseInt(recorder.properties.get("input_v_stream_heigh"));
            recorder.channel = NIOUtils.writableChannel(new File(fileName));
            recorder.muxer = MP4Muxer.createMP4MuxerToChannel(recorder.channel);
            Size size = new Size(width, height);
            AbstractMP4MuxerTrack track = (AbstractMP4MuxerTrack) recorder.muxer.addVideoTrack(Codec.JPEG,
                    VideoCodecMeta.createSimpleVideoCodecMeta(size, ColorSpace.YUV420J));
            // JCodec names JPEG frames "mjpg", which MP4 readers do not know: "jpeg" (Photo-JPEG) they do
            track.getEntries().set(0, VideoSampleEntry.videoSampleEntry("jpeg", size, "JCodec"));
            recorder.track = (MuxerTrack) track;
            // an empty input_a_stream_type means no audio track
            recorder.pending = null;
            recorder.frameCount = 0;
            return 0;
        } catch (IOException | RuntimeException e) {
            closeChannel(recorder);
            return -1;
        }
    }

    public static synchronized int WFREC_PutVideoFrame(int handle, byte[] data, int length, long timestamp, int flag) {
        Recorder recorder = recorders.get(handle);
        if (recorder == null || recorder.track == null) {
            return -1;
        }
        try {
            if (recorder.pending == null) {
                recorder.firstTime = timestamp;
            } else {
                writePending(recorder, Math.max(timestamp - recorder.pendingTime, 1));
            }
            recorder.pending = new byte[length];
            System.arraycopy(data, 0, recorder.pending, 0, length);
            recorder.pendingTime = timestamp;
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public static synchronized int WFREC_Close(int handle) {
        Recorder recorder = recorders.remove(handle);
        if (recorder == null) {
            return -1;
        }
        int ret = 0;
        try {
            if (recorder.muxer != null) {
                if (recorder.pending != null) {
                    writePending(recorder, LAST_FRAME_MS);
                }
                recorder.muxer.finish();
            }
        } catch (IOException e) {
            ret = -1;
        }
        closeChannel(recorder);
        return ret;
    }

    private static void writePending(Recorder recorder, long duration) throws IOException {
        recorder.track.addFrame(Packet.createPacket(ByteBuffer.wrap(recorder.pending),
                recorder.pendingTime - recorder.firstTime, TIMESCALE, duration, recorder.frameCount++,
                Packet.FrameType.KEY, null));
        recorder.pending = null;
    }

    private static void closeChannel(Recorder recorder) {
        NIOUtils.closeQuietly(recorder.channel);
        recorder.channel = null;
        recorder.muxer = null;
        recorder.track = null;
    }
}
