/*
 * Runs a USB video receiver screen: onStart opens the device, and once the open-success listener
 * fires, startStreaming runs on its own thread to send the UVC control requests, start
 * StreamThread and start a 100 ms UART poll. StreamThread hands raw endpoint data to Mjpeg2Jpeg,
 * whose per-frame callback OnCallbackStream writes pending snapshots and thumbnails, while the
 * mjpeg views show the video and record it. The UART poll decodes 9-byte status frames into
 * battery, signal, frequency and scan-chart updates. Background threads never touch views
 * directly; they post numbered messages to the main-thread Handler, usually after setting the
 * shared statusMessage. onStop reverses the setup: it stops the poll, sets the streaming interface
 * back, resets and closes the device, and releases the views.
 */
package com.qualerex.activity;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.qualerex.base.MyApplication;
import com.qualerex.ns1081.ns1081alib.LogInfo;
import com.qualerex.ns1081.ns1081alib.LogcatHelper;
import com.qualerex.ns1081.ns1081alib.NS1081AUsbDevice;
import com.qualerex.util.ByteUtils;
import com.qualerex.util.MediaUtils;
import com.qualerex.view.BatteryView;
import com.qualerex.view.CurveChartView;
import com.qualerex.view.MjpegView;
import com.qualerex.view.SignalView;
import com.qualerex.view.TintStateImage;
import com.sunflower.eachine.R;
import com.utility.IStreamJpeg;
import com.utility.Mjpeg2Jpeg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, LogInfo, IStreamJpeg {
    /**
     * Built during field initialisation with this activity passed in, so it exists before onCreate
     * registers the log sink and the open-success listener.
     */
    private NS1081AUsbDevice usbDevice = new NS1081AUsbDevice(this);
    private MjpegView mjpegView1 = null, mjpegView2 = null;
    private View leftView = null;
    private View rightView = null;
    private Mjpeg2Jpeg mjpeg2Jpeg = null;
    private Timer timer;
    /**
     * Volatile because onStop clears it on the main thread while StreamThread reads it as its loop
     * condition.
     */
    private volatile boolean uvcStreaming = false;
    private boolean singleView = true;
    private boolean bannerVisible = false;
    /**
     * Set on the main thread in onClick and cleared on the parser callback thread, so exactly one
     * following frame is written to savePath per request.
     */
    private volatile boolean savePending = false;
    private String savePath = null;
    private String statusMessage;
    /**
     * Subtracted from each scan point's MHz value before charting, so 5800 MHz is plotted at x =
     * 155.
     */
    private short freqOffset = 5645;

    private View topBanner;
    private TintStateImage seeButton;
    private View updateProgress;
    private SeekBar brightnessBar;
    private TextView recordTimeText;
    private TextView saveFileText;
    private ImageView recordFlag;
    private LinearLayout recordLayout;
    private RecordTimer recordTimer;
    private CurveChartView chartView;
    private SignalView signal1, signal2;
    private View searchLayout;
    private BatteryView battery1, battery2;
    private TextView searchFreqText, searchSignalText;
    private TextView freq1Text, freq2Text;
    private AlphaAnimation mAlphaAnimation;

    /**
     * Created without a Looper, so it runs on the thread that builds the activity, the main
     * thread; the stream thread, the UART timer and the update thread post here instead of
     * changing views themselves.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String log = String.format("2> nDataLen=%d\n", msg.arg1);
                    System.out.println(log);
                    PrintLog(log);
                    break;
                case 2:
                    updateProgress.setVisibility(View.GONE);
                    saveFileText.setVisibility(View.VISIBLE);
                    // The text is read when the message is handled, not when it was sent, so a
                    // second write to statusMessage before then replaces the first text.
                    saveFileText.setText(statusMessage);
                    // Message 3 hides the status text one second later; there is no removeMessages
                    // here, so several quick messages can each schedule a hide.
                    handler.sendEmptyMessageDelayed(3, 1000);
                    break;
                case 3:
                    saveFileText.setVisibility(View.GONE);
                    break;
                case 4:
                    hide();
                    break;
                // Posted by startStreaming when the bundled firmware is newer than the device's;
                // UpdateFw runs on a new thread and reports back through message 2.
                case 5:
                    //更新固件
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage(getString(R.string.update_tip))
                            .setNegativeButton(getString(R.string.cancel),null)
                            .setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    updateProgress.setVisibility(View.VISIBLE);
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateFirmware();
                                        }
                                    }).start();
                                }
                            }).show();
                    break;
                // Each scan point removes any pending message 7 and schedules a new one, so the
                // search panel hides only 10 s after the last point; the labels show raw values
                // and the chart gets the offset value.
                case 6:
                    searchLayout.setVisibility(View.VISIBLE);
                    handler.removeMessages(7);
                    handler.sendEmptyMessageDelayed(7, 10000);
                    Point point1 = (Point) msg.obj;
                    searchFreqText.setText(point1.x + "MHz");
                    searchSignalText.setText(point1.y + "%");
                    point1.set(point1.x - freqOffset, point1.y);
                    chartView.addPoint(point1);
                    break;
                case 7:
                    searchLayout.setVisibility(View.GONE);
                    break;
                // Same display as case 6, but the point replaces the chart's current point instead
                // of adding one; single-frequency mode and the end of a sweep both post it.
                case 8:
                    searchLayout.setVisibility(View.VISIBLE);
                    handler.removeMessages(7);
                    handler.sendEmptyMessageDelayed(7, 10000);
                    Point point2 = (Point) msg.obj;
                    searchFreqText.setText(point2.x + "MHz");
                    searchSignalText.setText(point2.y + "%");
                    point2.set(point2.x - freqOffset, point2.y);
                    chartView.updateCurrentPoint(point2);
                    break;
                // Status frame layout used here: bytes 3 and 4 hold the frequency, byte 5 the
                // signal and byte 6 the battery, each shown on both halves of the split screen.
                case 9:
                    byte[] status = (byte[]) msg.obj;
                    short freqData = ByteUtils.bytesToShort(status[3], status[4]);
                    battery1.setPower(status[6]);
                    battery2.setPower(status[6]);
                    signal1.setSignal(status[5]);
                    signal2.setSignal(status[5]);
                    freq1Text.setText(freqData + "MHz");
                    freq2Text.setText(freqData + "MHz");
                    // The null check stops the blink from restarting on every 100 ms frame;
                    // status[6] is a signed byte, so raw values above 127 are negative and also
                    // count as low.
                    if (status[6] <= 10 && battery1.getAnimation() == null) {
                        battery1.startAnimation(mAlphaAnimation);
                        battery2.startAnimation(mAlphaAnimation);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Keep the screen always on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // PrintLog in this class has an empty body, so every log line the device library sends
        // here is discarded.
        usbDevice.SetLogInfo(MainActivity.this);
        usbDevice.setOpenSuccessListener(new NS1081AUsbDevice.IOpenSuccess() {
            @Override
            public void onOpenSuccess() {
                // startStreaming makes a chain of blocking USB requests and can show the update
                // dialog through the handler, so it runs on its own thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        startStreaming();
                    }
                }).start();
            }
        });

        mjpegView1 = findViewById(R.id.wf_imageview1);
        mjpegView2 = findViewById(R.id.wf_imageview2);
        leftView = findViewById(R.id.wf_imageview_left);
        rightView = findViewById(R.id.wf_imageview_right);

        mjpeg2Jpeg = new Mjpeg2Jpeg();
        mjpeg2Jpeg.regAPIListener(this);
        // Only the right view is registered at first; the left one joins when the dual view is
        // switched on in onClick.
        mjpegView2.registerListener(mjpeg2Jpeg);
        bindViews();
        mjpegView2.initRecorder();
        // The window starts at the system brightness, or 125 if the setting is missing;
        // setProgress then moves the bar to match, and its listener applies the same value again.
        setBrightness(getBrightness());
        brightnessBar.setProgress(getBrightness());
        // Fades from full to 20% opacity and back, 500 ms each way, for 1000 repeats, which gives
        // the low-battery blink.
        mAlphaAnimation = new AlphaAnimation(1f, 0.2f);
        mAlphaAnimation.setRepeatMode(Animation.REVERSE);
        mAlphaAnimation.setRepeatCount(1000);
        mAlphaAnimation.setDuration(500);
    }

    private void bindViews() {
        findViewById(R.id.btn_save_pic).setOnClickListener(this);
        findViewById(R.id.btn_save_video).setOnClickListener(this);
        findViewById(R.id.btn_file).setOnClickListener(this);
        findViewById(R.id.BtnBack).setOnClickListener(this);
        seeButton = findViewById(R.id.btn_see);
        seeButton.setOnClickListener(this);
        topBanner = findViewById(R.id.LayoutTopBanner);
        updateProgress = findViewById(R.id.update_progress);
        brightnessBar = findViewById(R.id.seek_bar);
        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setBrightness(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        recordTimeText = findViewById(R.id.tv_record);
        recordLayout = findViewById(R.id.ll_record);
        recordFlag = findViewById(R.id.iv_record_flag);
        saveFileText = findViewById(R.id.tv_save_file);
        chartView = findViewById(R.id.chart_view);
        searchLayout = findViewById(R.id.rl_search);
        searchFreqText = findViewById(R.id.tv_search_fre);
        searchSignalText = findViewById(R.id.tv_search_signal);
        signal1 = findViewById(R.id.signal1);
        signal2 = findViewById(R.id.signal2);
        battery1 = findViewById(R.id.battery1);
        battery2 = findViewById(R.id.battery2);
        freq1Text = findViewById(R.id.tv_fre1);
        freq2Text = findViewById(R.id.tv_fre2);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the UART poll so no UartRead runs against a closed device; the field keeps the
        // cancelled timer until startStreaming makes a new one.
        if (timer != null) {
            timer.cancel();
        }

        // This is the same interface request as at the start of streaming, with 0 where that one
        // has 0x0b. A failure is only logged; the device is still closed and the views released.
        if (uvcStreaming) {
            byte[] setup_packet = {0x01, 0x0b, 0, 0, 0x01, 0, 0, 0};
            byte[] outputBuf = new byte[2000];
            // interface setting
            if (!usbDevice.UvcSetup(setup_packet, 8, outputBuf)) {
                PrintLog("Uvc Set Interface0 error\n");
            }
            uvcStreaming = false;

            /*  Reset UVC device.  */
            usbDevice.UvcReset();
        }
        // Also closes a device whose streaming setup failed, so onStart opens it afresh.
        usbDevice.CloseUsbDevice();

        // Views are released only if they report streaming, so a session that never produced video
        // skips this.
        if (mjpegView1.streaming) {
            mjpegView1.release();
        }
        if (mjpegView2.streaming) {
            mjpegView2.release();
        }

    }

    @Override
    protected void onDestroy() {
        // Removes the delayed messages 3, 4 and 7 so they cannot reach views after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        // A recording left open is closed, and its timer stopped, before the recorder is torn down.
        if (mjpegView2.recording) {
            mjpegView2.closeRecord();
            stopRecordTimer();
        }
        mjpegView2.unregisterListener(mjpeg2Jpeg);
        mjpegView1.unregisterListener(mjpeg2Jpeg);
        mjpegView2.uninitRecorder();
        mjpeg2Jpeg.unregAPIListener(this);
        LogcatHelper.getInstance(this).stop();
        super.onDestroy();
    }

    public void openDevice() {
        boolean flag;

        PrintLog("Open button\n");

        // The vendor and product id pairs are tried in order until one opens; streaming is not
        // started here but from the open-success listener.
        flag = usbDevice.OpenUsbDevice(1921, 53242);

        if (!flag)
            flag = usbDevice.OpenUsbDevice(1921, 53243);
        if (!flag)
            flag = usbDevice.OpenUsbDevice(1921, 53244);
        if (!flag)
            flag = usbDevice.OpenUsbDevice(9527, 4225);

        // Only a failure of all four pairs reaches the user, as the open_failed text through
        // message 2.
        if (!flag) {
            statusMessage = getString(R.string.open_failed);
            handler.sendEmptyMessage(2);
            PrintLog("Open false \n");
        }
    }

    /**
     * 获取版本号
     */
    public String getVersion() {
        // Grab the device firmware.
        PrintLog("GetDeviceFwVersion\n");
        int fwVersion = usbDevice.GetDeviceFwVersion();
        return String.format("%d.%d.%d.%d\n",
                (fwVersion >> 24) & 0xff, (fwVersion >> 16) & 0xff,
                (fwVersion >> 8) & 0xff, fwVersion & 0xff);
    }

    public void startStreaming() {
        byte[] setup_packet;
        byte[] outputBuf;
        String version = getVersion();
        version=version.trim();
        // getResourceName returns "package:type/entry", and the entry ends in "_3_1_240_0". Its
        // last four numbers and the device's four are each taken as one byte, so 3.2.0.0 is newer
        // than 3.1.240.0. If either side fails to parse, the update prompt is skipped.
        String[] nameParts = getResources().getResourceName(R.raw.n1083m_mix_flash_uvc_3_1_240_0).split("_");
        String[] versionParts = version.replace("\"","").split("\\.");

        long bundled = 0;
        long device = 0;
        try {
            for (int i = 0; i < 4; i++) {
                bundled = bundled * 256 + Integer.parseInt(nameParts[nameParts.length - 4 + i]);
                device = device * 256 + Integer.parseInt(versionParts[i]);
            }
            if (bundled > device) {
                handler.sendEmptyMessage(5);
            }
        } catch (NumberFormatException e) {
            Log.d("appdev", ":"+e.getMessage());


        }
        PrintLog("PressUvc\n");
        // The first eight bytes form a USB setup packet whose last two give 0x1a (26) data bytes
        // that follow, so the length passed is 8+26 = 34.
        setup_packet = new byte[]{0x21, 0x01, 0x00, 0x01, 0x01, 0x00, 0x1a, 0x00, 0x00, 0x00, 0x01, 0x03,
                0x15, 0x16, 0x05, 0x00, 0x00, 0x00, 0x00, 0x00, 0x2f, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x60, 0x09, 0x00, 0x00, 0x00, 0x00, 0x00};
        outputBuf = new byte[2000];
        // Only this first request shows play_failed; the later failures below only log and return,
        // which leaves uvcStreaming false, so no stream thread or UART timer is started.
        if (!usbDevice.UvcSetup(setup_packet, 34, outputBuf)) {
            PrintLog("setCur error.\n");
            statusMessage = getString(R.string.play_failed);
            handler.sendEmptyMessage(2);

            return;
        }
        PrintLog("setCur ok.\n");

        // GET_MAX and then GET_MIN class requests for the same control, each with an 8-byte
        // packet; their replies in outputBuf are not read, only success counts.
        setup_packet = new byte[]{(byte) 0xa1, (byte) 0x83, 0x00, 0x01, 0x01, 0x00, 0x1a, 0x00};
        outputBuf = new byte[2000];

        if (!usbDevice.UvcSetup(setup_packet, 8, outputBuf)) {
            PrintLog("Get Max error.\n");
            return;
        }
        PrintLog("Get Max OK.\n");

        setup_packet = new byte[]{(byte) 0xa1, (byte) 0x82, 0x00, 0x01, 0x01, 0x00, 0x1a, 0x00};
        outputBuf = new byte[2000];

        if (!usbDevice.UvcSetup(setup_packet, 8, outputBuf)) {
            PrintLog("Get Min error.\n");
            return;
        }
        PrintLog("Get Min OK.\n");

        // Same layout as the first request, except the third byte of the setup header is 0x02
        // instead of 0x01 and two payload bytes differ.
        setup_packet = new byte[]{0x21, 0x01, 0x00, 0x02, 0x01, 0x00, 0x1a, 0x00, 0x00, 0x00, 0x01, 0x03, 0x15, 0x16,
                0x05, 0x00, 0x00, 0x00, 0x00, 0x00, 0x2f, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x60, 0x09, 0x00, (byte) 0xf4, 0x0b, 0x00, 0x00};

        outputBuf = new byte[2000];
        if (!usbDevice.UvcSetup(setup_packet, 34, outputBuf)) {
            PrintLog("setCur2 error.\n");
            return;
        }
        PrintLog("setCur2 ok.\n");

        // Standard SET_INTERFACE on interface 1 with alternate setting 0x0b; onStop sends the same
        // packet with 0 to stop.
        setup_packet = new byte[]{0x01, 0x0b, 0x0b, 0, 0x01, 0, 0, 0};
        outputBuf = new byte[2000];
        // interface setting
        if (!usbDevice.UvcSetup(setup_packet, 8, outputBuf)) {
            PrintLog("interface and begin streaming error.\n");
            return;
        }
        PrintLog("interface and begin streaming OK.\n");
        statusMessage = getString(R.string.play_success);
        handler.sendEmptyMessage(2);
        // Must be true before the thread starts, because StreamThread reads nothing while it is
        // false and would exit at once.
        uvcStreaming = true;

        /*  start thread  */
        if (m_threadReadData == null) {
            m_threadReadData = new StreamThread();
            m_threadReadData.start();
        } else {
            PrintLog("UvcRecv..., m_threadReadData!=null\n");
        }

        timer = new Timer();
        // Reads one 9-byte frame every 100 ms, starting at once; the fields below live across runs
        // and hold the sweep and alignment state.
        timer.schedule(new TimerTask() {
            private int lastFreq;
            private boolean firstFreq = true;
            private int netLength = 0;
            private byte[] netBuffer = new byte[1];

            @Override
            public void run() {
                byte[] bytes = new byte[9];
                if (usbDevice.UartRead(bytes, 9)) {
                    // The checksum is the 8-bit sum of bytes 1 to 6 and must equal byte 7; a sum
                    // of zero is taken as an empty read and the whole frame is skipped.
                    byte check = (byte) (bytes[1] + bytes[2] + bytes[3] + bytes[4] + bytes[5] + bytes[6]);
                    if (check != 0) {
                        Log.d("appdev", "返回的数据:" + bytes[0] + "," + bytes[1] + ","
                                + bytes[2] + "," + bytes[3] + "," + bytes[4] + "," + bytes[5] + ","
                                + bytes[6] + "," + bytes[7] + "," + bytes[8]);
                        // A valid frame starts with 0xAA and ends with 0x55; otherwise the frame
                        // is taken as shifted and realigned.
                        if (bytes[8] != 0x55 || bytes[0] != (byte) 0xAA) {
                            // The shift is found once, from the first 0xAA in the first shifted
                            // frame, and then reused for every later shifted frame.
                            if (netLength == 0) {
                                for (int i = 0; i < bytes.length; i++) {
                                    if (bytes[i] == (byte) 0xAA) {
                                        netLength = i;
                                        netBuffer = new byte[netLength];
                                        break;
                                    }
                                }
                            }
                            // Rotates the frame left by netLength: with netLength 3,
                            // [b0,b1,b2,AA,...] becomes [AA,...,b0,b1,b2], and the checksum is
                            // computed again on the new order.
                            if (netLength != 0) {
                                try {
                                    System.arraycopy(bytes, 0, netBuffer, 0, netBuffer.length);
                                    System.arraycopy(bytes, netLength, bytes, 0, bytes.length - netLength);
                                    System.arraycopy(netBuffer, 0, bytes, bytes.length - netLength, netBuffer.length);
                                } catch (ArrayIndexOutOfBoundsException e) {}
                                check = (byte) (bytes[1] + bytes[2] + bytes[3] + bytes[4] + bytes[5] + bytes[6]);
                            }
                        }
                        if (bytes[7] == check) {
                            short freq = ByteUtils.bytesToShort(bytes[3], bytes[4]);
                            // Byte 2 selects the mode: 0 is status, 1 is single frequency and 2 is
                            // frequency search; a new array is read on each tick, so the status
                            // array posted here is not overwritten.
                            if (bytes[2] == 0) {
                                handler.obtainMessage(9, bytes).sendToTarget();
                            }
                            Point point = new Point(freq, bytes[5]);
                            if (bytes[2] == 2) {//频率搜索模式
                                // The first frame of a sweep clears the chart and is not plotted;
                                // each later rising frequency is added through message 6.
                                if (firstFreq) {//第一个频率
                                    firstFreq = false;
                                    chartView.reset();
                                } else {
                                    // A frequency lower than the last one ends the sweep; it is
                                    // posted as 8 and firstFreq is set again, so the next frame
                                    // clears the chart.
                                    if (freq < lastFreq) {//频率回到第一个频率
                                        handler.obtainMessage(8, point).sendToTarget();
                                        lastFreq = freq;
                                        firstFreq = true;
                                        return;
                                    } else {
                                        handler.obtainMessage(6, point).sendToTarget();
                                    }
                                }
                                lastFreq = freq;
                            }
                            if (bytes[2] == 1) {//单频率模式
                                handler.obtainMessage(8, point).sendToTarget();
                            }
                        }
                    }
                }
            }
        }, 0, 100);
    }

    public void updateFirmware() {
        InputStream inputStream;
        byte[] bufImg = null;
        try {
            // Reads the bundled image in 1000-byte chunks into memory, because UpdateFw takes the
            // whole image as a single byte array.
            inputStream = getResources().openRawResource(R.raw.n1083m_mix_flash_uvc_3_1_240_0);

            ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);
            byte[] buf = new byte[1000];
            int numberRead;
            while ((numberRead = inputStream.read(buf)) != -1) {
                baos.write(buf, 0, numberRead);
            }
            inputStream.close();
            baos.close();
            bufImg = baos.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        boolean result = usbDevice.UpdateFw(bufImg, null);
        PrintLog(String.format(Locale.US, "Update Fw %s \n", result ? "ok" : "false"));
        if (result) {
            // After a successful write the chip is reset; success or failure is shown to the user
            // through message 2.
            usbDevice.ChipReset();
            statusMessage = getString(R.string.update_success);
            handler.sendEmptyMessage(2);
        } else {
            statusMessage = getString(R.string.update_failed);
            handler.sendEmptyMessage(2);
        }
    }

    @Override
    public void onClick(View v) {
        // Any button press shows the top banner and restarts its 10-second auto-hide.
        show();
        switch (v.getId()) {
            case R.id.btn_save_pic:
                if (uvcStreaming) {
                    statusMessage = getString(R.string.save_pic);
                    // The frame is written later, in OnCallbackStream, when the next frame
                    // arrives; the status text is posted right away, before the file exists.
                    savePath = MyApplication.pictureDir + File.separator + MediaUtils.getTimestamp() + ".jpg";
                    savePending = true;
                    handler.sendEmptyMessage(2);
                }
                break;
            case R.id.btn_save_video:
                if (uvcStreaming) {
                    if (!mjpegView2.recording) {
                        // Both files share one timestamp: the MP4 file, and a .thm file taken from
                        // the next frame through the same savePending route as a photo.
                        String path = MyApplication.videoDir + File.separator + MediaUtils.getTimestamp();
                        mjpegView2.openRecord(path + ".mp4");
                        startRecordTimer(0);
                        savePath = path + ".thm";
                        savePending = true;
                    } else {
                        mjpegView2.closeRecord();
                        statusMessage = getString(R.string.saved_video);
                        handler.sendEmptyMessage(2);
                        stopRecordTimer();
                    }
                }
                break;
            case R.id.btn_file:
                // Browsing is blocked while a recording is open.
                if (mjpegView2.recording) {
                    Toast.makeText(this, getString(R.string.stop_record), Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(new Intent(this, BrowseActivity.class));
                }
                break;
            case R.id.BtnBack:
                finish();
                break;
            case R.id.btn_see:
                // The icon set is the one for the mode a press would switch to; the left view gets
                // frames only while it is registered with the converter.
                if (singleView) {
                    singleView = false;
                    seeButton.setImageResource(R.drawable.see_single);
                    leftView.setVisibility(View.VISIBLE);
                    mjpegView1.registerListener(mjpeg2Jpeg);
                } else {
                    singleView = true;
                    seeButton.setImageResource(R.drawable.see_double);
                    leftView.setVisibility(View.GONE);
                    mjpegView1.unregisterListener(mjpeg2Jpeg);
                }
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Toggles the banner when a finger lifts, but only for touches that no child view has
        // consumed.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (bannerVisible) {
                hide();
            } else {
                show();
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void PrintLog(final String strLog) {
    }

    @Override
    public int OnCallbackStream(byte[] pFrame, int nFrameLen, int Param) {
        // Logs the first frame's length once per session, because StreamThread sets firstFrameSent
        // to false when it starts.
        if (!firstFrameSent) {
            Message msg = handler.obtainMessage();
            msg.what = 1;
            msg.arg1 = nFrameLen;
            handler.sendMessage(msg);
            firstFrameSent = true;
        }
        if (savePending) {
            // Cleared before writing, so a later frame cannot write the same request twice; a
            // write error is only printed and the request is not retried.
            savePending = false;
            try (FileOutputStream fos = new FileOutputStream(savePath)) {
                fos.write(pFrame);
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    private boolean firstFrameSent = false;

    class StreamThread extends Thread {
        @Override
        public void run() {
            super.run();

            // Each receive is 61440 bytes and is appended to a 409600-byte buffer that holds data
            // not yet parsed into frames.
            byte[] ep1 = new byte[61440];

            byte[] streamBuf = new byte[409600];
            byte[] frameBuf = new byte[409600];

            // One-element arrays, a form through which native code can write values back; nBufPos
            // is read after each parse as the offset for the next append.
            int[] nDataLen = new int[1];
            int[] nBufPos = new int[1];
            firstFrameSent = false;
            nDataLen[0] = 0;
            nBufPos[0] = 0;
            if (mjpeg2Jpeg != null) {
                mjpeg2Jpeg.native_init();
                while (uvcStreaming) {
                    // A receive failure ends the loop just like onStop clearing uvcStreaming, and
                    // also sets streamError.
                    if (!usbDevice.UvcRecv((byte) 0x01, ep1, 61440)) {
                        Log.d("appdev", "错误了！！！！！！！！！:");
                        streamError = true;
                        break;
                    }
                    // Append the received packet to the data still waiting to be parsed
                    try {
                        // A copy that would overflow throws; that packet and the unparsed data are
                        // dropped, and the loop keeps reading into an empty buffer.
                        System.arraycopy(ep1, 0, streamBuf, nBufPos[0], 61440);
                    } catch (Exception e) {
                        Log.d("appdev", "角标越界了！！！！！！！！长度:" + ep1.length + "buf:" + nBufPos[0]);
                        nBufPos[0] = 0;
                        continue;
                    }
                    // The parser gets the total held length, for example 61440 + 20000 = 81440
                    // when 20000 bytes were left over from the last parse.
                    nDataLen[0] = 61440;
                    nDataLen[0] += nBufPos[0];
                    mjpeg2Jpeg.native_parseJPEG(0, streamBuf, nDataLen, nBufPos, frameBuf, 0);
                }
                // Cleared before native_uninit so startStreaming can start a fresh thread; reading
                // stops only after one of the loop's exit conditions.
                m_threadReadData = null;
                mjpeg2Jpeg.native_uninit();
            }
        }
    }

    private StreamThread m_threadReadData = null;
    private boolean streamError = false;

    @Override
    protected void onStart() {
        super.onStart();
        show();
        openDevice();
    }

    private void show() {
        // Animates only when hidden, so repeated calls do not replay the slide; the hide timer is
        // restarted on every call.
        if (!bannerVisible)
            ObjectAnimator.ofFloat(topBanner, "translationY", -topBanner.getHeight(), 0).start();
        bannerVisible = true;
        handler.removeMessages(4);
        handler.sendEmptyMessageDelayed(4, 10 * 1000);
    }

    private void hide() {
        // Animates from fully shown even when already hidden, and cancels any pending auto-hide.
        ObjectAnimator.ofFloat(topBanner, "translationY", 0, -topBanner.getHeight()).start();
        handler.removeMessages(4);
        bannerVisible = false;
    }

    private void startRecordTimer(int time) {
        // A second start while the timer runs is ignored, so the count is not reset by a stray
        // call.
        if (recordTimer == null) {
            recordLayout.setVisibility(View.VISIBLE);
            recordTimer = new RecordTimer(time);
            recordTimer.start();
        }
    }

    private void stopRecordTimer() {
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        // Resets the display so the next recording starts from zero.
        recordLayout.setVisibility(View.GONE);
        recordTimeText.setText("00:00:00");
    }

    private int getBrightness() {
        return Settings.System.getInt(this.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 125);
    }

    private void setBrightness(int brightness) {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // The 0 to 255 system range maps to the 0 to 1 window range, so 125 gives about 0.49; only
        // this window changes, not the system setting.
        layoutParams.screenBrightness = brightness / 255f;
        window.setAttributes(layoutParams);
    }

    private class RecordTimer extends CountDownTimer {

        int time;

        public RecordTimer(int time) {
            // Long.MAX_VALUE makes the countdown run in practice until it is cancelled; ticks come
            // every 500 ms.
            super(Long.MAX_VALUE, 500);
            this.time = time;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Two ticks make one second: the tick that shows the flag writes the count and then
            // increments it, so the text reads 0, 1, 2 seconds. This needs the flag to be VISIBLE
            // or INVISIBLE, because GONE matches neither branch.
            if (recordFlag.getVisibility() == View.INVISIBLE) {
                recordFlag.setVisibility(View.VISIBLE);
                recordTimeText.setText(MediaUtils.formatDuration(time));
                time++;
            } else if (recordFlag.getVisibility() == View.VISIBLE) {
                recordFlag.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onFinish() {

        }
    }

}
