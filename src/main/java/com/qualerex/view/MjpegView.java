/*
 * Shows a stream of JPEG frames on a SurfaceView and can write the same frames to a recording. The
 * stream source calls OnCallbackStream, which hands each frame to a FrameDecoder thread and, while
 * recording, to the WF_AVRecord handle. The decoder turns each frame into a Bitmap and draws it
 * stretched to the surface size stored by surfaceChanged. Surface callbacks drive the lifecycle:
 * surfaceCreated sets streaming and starts the decoder, and surfaceDestroyed clears streaming and
 * stops it through release. Recording needs initRecorder, then openRecord and closeRecord, with
 * uninitRecorder at the end.
 */
package com.qualerex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.utility.IStreamJpeg;
import com.utility.Mjpeg2Jpeg;
import com.utility.WF_AVRecord;

import java.lang.ref.WeakReference;
import java.util.concurrent.LinkedBlockingQueue;

public class MjpegView extends SurfaceView implements SurfaceHolder.Callback, IStreamJpeg {
    private static final int FRAME_BUFFER_SIZE = 5;

    /**
     * Single consumer of a small frame queue. It holds the queue's monitor for its whole loop and
     * gives it up only inside wait(), so the synchronized blocks in enqueue and stopDecoding
     * proceed only while it waits.
     */
    private static class FrameDecoder extends Thread {
        private boolean running = false;
        private final LinkedBlockingQueue<byte[]> frameQueue = new LinkedBlockingQueue<byte[]>(FRAME_BUFFER_SIZE);
        private WeakReference<SurfaceHolder> holderRef;
        /**
         * Volatile so that the producer sees the flag the decoder thread sets just before waiting.
         */
        private volatile boolean waiting = false;
        private boolean useDecodeOptions = false;

        public FrameDecoder(SurfaceHolder holder) {
            holderRef = new WeakReference<SurfaceHolder>(holder);
        }

        /**
         * Keeps the newest frames by dropping the oldest when one slot or fewer is free. With 4 of
         * 5 slots filled, one is dropped and the new frame brings the count back to 4, so the
         * queue holds at most 4.
         */
        public void enqueue(byte[] frame, boolean useDecodeOptions) {
            this.useDecodeOptions = useDecodeOptions;
            if (this.frameQueue.remainingCapacity() <= 1) {
                this.frameQueue.poll();
            }
            try {
                this.frameQueue.put(frame);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (waiting) {
                synchronized(frameQueue) {
                    frameQueue.notify();
                }
            }
        }

        /**
         * Clearing running and notifying wakes a waiting decoder, which re-checks the flag and
         * leaves its loop; pending frames are discarded.
         */
        public void stopDecoding() {
            running = false;
            synchronized(this.frameQueue) {
                this.frameQueue.notify();
                this.frameQueue.clear();
            }
        }

        @Override
        public void run() {
            super.run();
            running = true;
            byte[] frame = null;

            synchronized(this.frameQueue) {
                while (running) {
                    if (this.frameQueue.isEmpty()) {
                        try {
                            waiting = true;
                            this.frameQueue.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        waiting = false;
                        frame = this.frameQueue.remove();

                        Bitmap bitmap = null;
                        if (useDecodeOptions) {
                            bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.length, decodeOptions);
                        } else {
                            bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.length);
                        }

                        if (bitmap != null) {
                            Canvas c = null;
                            SurfaceHolder holder = holderRef.get();

                            try {
                                if (holder != null) {
                                    c = holder.lockCanvas(null);
                                }
                                // Frame size is ignored: the bitmap is stretched to the surface
                                // size held in the static fields set by surfaceChanged.
                                Rect rect = new Rect(0, 0, mWidth, mHeight);
                                if (c != null) {
                                    if (reverse) {//if reverse, we must flip image.
                                        // flip the image by scaling the canvas axes
                                        c.scale(-1, -1, rect.width() / 2, rect.height() / 2);
                                    }
                                    c.drawBitmap(bitmap, null, rect, null);
                                }
                            } finally {
                                if (c != null) {
                                    if(holder != null)
                                        holder.unlockCanvasAndPost(c);
                                    if(!bitmap.isRecycled()) {
                                    	bitmap.recycle();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    private FrameDecoder decodeThread;

    /**
     * These are static, so every instance shares them with the static decoder class; the latest
     * surfaceChanged or init of any instance wins.
     */
    private static int mWidth;
    private static int mHeight;
    private static BitmapFactory.Options decodeOptions;
    public boolean streaming = false;
    private int frameWidth = 640;
    private int frameHeight = 480;
    
    /**
     * Static and read by the decoder for each frame, so setReverse affects all views from the next
     * frame on.
     */
    private static boolean reverse = false;

    public MjpegView(Context context) {
        super(context);
        init();
    }

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        setFocusable(true);
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        decodeOptions.inPurgeable = true;
    }

    @Override
    public int OnCallbackStream(byte[] jpeg_data, int size, int reserve){
        // Frames arriving outside the span between surfaceCreated and surfaceDestroyed are
        // dropped, since those callbacks set and clear streaming.
        if (streaming) {
            if (decodeThread != null && jpeg_data != null) {
                decodeThread.enqueue(jpeg_data, false);
            }
            // Held with closeRecord's lock, so no frame goes to a handle that is being closed.
            synchronized (this) {
                if(recording && recordHandle[0] > -1){
                	WF_AVRecord.WFREC_PutVideoFrame(recordHandle[0], jpeg_data, jpeg_data.length, System.currentTimeMillis(), 1);
                }
            }
        }

        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Drops the decoder reference after stopping it, so the next surfaceCreated builds a fresh
     * thread; a Thread cannot be started twice.
     */
    public void release() {
        frameWidth = 640;
        frameHeight = 480;

        if (decodeThread != null) {
            decodeThread.stopDecoding();
            decodeThread = null;
        }
        getHolder().getSurface().release();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        streaming = true;
        if (decodeThread == null) {
            decodeThread = new FrameDecoder(holder);
        }
        // Starting only a NEW thread keeps a repeated surfaceCreated from calling start on a
        // running one, which would throw IllegalThreadStateException.
        if (decodeThread.getState() == Thread.State.NEW) {
            decodeThread.start();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        streaming = false;
        release();
    }
    
    public static void setReverse(boolean r) {
        reverse = r;
    }

    public static boolean getReverse() {
        return reverse;
    }
    public void registerListener(Mjpeg2Jpeg listener){
    	listener.regAPIListener(this);  
    }
    public void unregisterListener(Mjpeg2Jpeg listener){
    	listener.unregAPIListener(this);  
    }
    /**
     * One-element array so that WFREC_Create can write the new handle back; -1 means no open
     * handle.
     */
    int[] recordHandle = new int[1]; 
    public boolean recording = false;
    /**
     * Must precede openRecord: the array starts at 0, and openRecord creates a handle only when
     * the value is negative.
     */
    public void initRecorder(){
    	WF_AVRecord.WFREC_Init();
    	recordHandle[0] = -1;
    }
    
    public void uninitRecorder(){
    	WF_AVRecord.WFREC_Uninit();
    }
    
    /**
     * Returns 0 when already recording, -1 when no handle could be made, and otherwise the result
     * of WFREC_Open. Recording is set only on a non-negative result.
     */
    public int openRecord(String fileName) {
    	int ret = -1;
    	if(recording) return 0;
    	if(recordHandle[0] < 0)
    		ret = WF_AVRecord.WFREC_Create(recordHandle);
        
    	if(recordHandle[0] > -1){
    	
    		WF_AVRecord.WFREC_SetProperty(recordHandle[0], "input_a_stream_type", "g711a");
	        WF_AVRecord.WFREC_SetProperty(recordHandle[0], "input_a_channel_num", "1");
    		System.out.println("WFREC_Open,0, g711a 1");
    		
    		WF_AVRecord.WFREC_SetProperty(recordHandle[0], "input_v_stream_type", "mjpeg");
	        WF_AVRecord.WFREC_SetProperty(recordHandle[0], "input_v_stream_width", "640");
	        WF_AVRecord.WFREC_SetProperty(recordHandle[0], "input_v_stream_heigh", "480");

	        WF_AVRecord.WFREC_SetProperty(recordHandle[0], "input_a_stream_type", "");
            
        	ret = WF_AVRecord.WFREC_Open(recordHandle[0], fileName);
            
        	if(ret >= 0)
        		recording = true;
    	}
    	
        return ret;
    }
    public synchronized void closeRecord(){
    	if(recordHandle[0] > -1){
    		// The flag is cleared before closing, under the stream callback's lock, so that the
    		// callback stops passing frames to this handle.
    		recording = false;
    		WF_AVRecord.WFREC_Close(recordHandle[0]);
            // Resetting to -1 makes the next openRecord create a new handle.
            recordHandle[0] = -1;
    	}		
    }
    
} // end class MjpegView
