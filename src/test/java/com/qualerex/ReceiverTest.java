/*
 * Runs MainActivity under Robolectric against ShadowNS1081AUsbDevice and checks what the screen
 * shows. Each test first sets the shadow's static fields (frequency, battery, mode, queued UART
 * frames, JPEG frames, firmware version, refused setup) to steer what the receiver answers. Every
 * test but the last starts the activity with Host.play and ends with pause, stop and destroy.
 * Video is checked by sampling the bitmap last posted through ShadowDisplaySurfaceView. Text,
 * visibility and the chart path are read only after the main looper has run the posted updates.
 * The last test calls NS1081AUsbDevice directly, without an activity.
 */
package com.qualerex;

import static com.qualerex.stubs.ShadowNS1081AUsbDevice.uartFrame;
import static com.qualerex.stubs.ShadowNS1081AUsbDevice.uartFrames;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualerex.activity.BrowseActivity;
import com.qualerex.activity.MainActivity;
import com.qualerex.ns1081.ns1081alib.NS1081AUsbDevice;
import com.qualerex.stubs.ShadowDisplaySurfaceView;
import com.qualerex.stubs.ShadowNS1081AUsbDevice;
import com.qualerex.view.BatteryView;
import com.qualerex.view.CurveChartView;
import com.sunflower.eachine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Connect, live video (also after Files and back), status, search, firmware, controls and the
 * receiver's other calls.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    /**
     * Samples pixel (5,5) of the bitmap last posted through the view's surface shadow, or gives 0
     * when nothing has been posted yet. isRed rejects 0, so a wait on this holds until the first
     * frame arrives. The shadow's own frames paint their left quarter red and put the white bar
     * only at rows 200 to 279, so a frame drawn from the view's top-left corner reads red here.
     */
    private static int firstPixel(View view) {
        ShadowDisplaySurfaceView surface = Shadow.extract(view);
        Bitmap posted = surface.getPosted();
        return posted == null ? 0 : posted.getPixel(5, 5);
    }

    /**
     * The bounds are loose because the frames are JPEGs: pure red comes back near (255, 0, 0) but
     * not exactly on it after encoding and decoding, so an exact compare with Color.RED would
     * fail.
     */
    private static boolean isRed(int pixel) {
        return Color.red(pixel) > 200 && Color.green(pixel) < 80 && Color.blue(pixel) < 80;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void connectStreamsFramesToBothViewsAndStopCloses() {
        ActivityController<MainActivity> controller = Host.play();
        MainActivity main = controller.get();
        assertEquals(main.getString(R.string.play_success), Host.status(main));
        assertNull("no update prompt for the same version", ShadowDialog.getLatestDialog());
        View left = main.findViewById(R.id.wf_imageview1);
        View right = main.findViewById(R.id.wf_imageview2);
        Host.waitFor("a frame on the right view", () -> isRed(firstPixel(right)));
        // Integer arithmetic: a right view 640 wide must be exactly 480 high.
        assertEquals("laid out 4:3", right.getWidth() * 3 / 4, right.getHeight());
        assertEquals(View.GONE, main.findViewById(R.id.wf_imageview_left).getVisibility());

        // btn_see toggles the left view; showing it lets its surface shadow create a surface, and
        // only after that can frames be posted to it.
        main.findViewById(R.id.btn_see).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.wf_imageview_left).getVisibility());
        Host.waitFor("a frame on the left view", () -> isRed(firstPixel(left)));
        main.findViewById(R.id.btn_see).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.wf_imageview_left).getVisibility());

        // Moves the main looper's clock 100 ms past the one second after which the status line
        // hides, so the hiding callback has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("the status text hides after 1 s", View.GONE, main.findViewById(R.id.tv_save_file).getVisibility());

        // The shadow clears its stream flag only through a SET_INTERFACE to another alternate
        // setting, UvcReset, ChipReset, unplug or reset, so a false flag shows the app sent one of
        // these on pause or stop.
        controller.pause().stop();
        assertFalse(ShadowNS1081AUsbDevice.isStreaming());
        controller.destroy();
    }

    @Test
    public void aFrameThatNeverEndsIsDroppedAndTheStreamGoesOn() {
        // A 400000-byte buffer that opens with the JPEG start marker FF D8 and never holds an end
        // marker. It is followed in the list by a real 64x48 red JPEG. UvcRecv hands both out in
        // turn, one read-sized chunk at a time, and then loops back to the first.
        byte[] endless = new byte[400000];
        endless[0] = (byte) 0xFF;
        endless[1] = (byte) 0xD8;
        Bitmap red = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ShadowNS1081AUsbDevice.jpegFrames = java.util.Arrays.asList(endless, jpeg.toByteArray());
        ActivityController<MainActivity> controller = Host.play();
        View right = controller.get().findViewById(R.id.wf_imageview2);
        // Passes only if the reader gives up on the unfinished frame and still decodes the red one
        // behind it. Because the list repeats, the endless frame comes back after every red one.
        Host.waitFor("the frame after it", () -> isRed(firstPixel(right)));
        controller.pause().stop().destroy();
    }

    @Test
    public void framesComeBackAfterFilesAndBack() {
        ActivityController<MainActivity> controller = Host.play();
        MainActivity main = controller.get();
        ShadowDisplaySurfaceView left = Shadow.extract(main.findViewById(R.id.wf_imageview1));
        ShadowDisplaySurfaceView right = Shadow.extract(main.findViewById(R.id.wf_imageview2));
        main.findViewById(R.id.btn_see).performClick();
        Host.waitFor("frames on both views", () -> left.getPosted() != null && right.getPosted() != null);

        main.findViewById(R.id.btn_file).performClick();
        controller.pause();
        // BrowseActivity is opened between pause and stop, the order Android uses when one
        // activity starts another.
        Activity browse = Host.next(main, BrowseActivity.class);
        controller.stop();
        shadowOf(Looper.getMainLooper()).idle();
        // Taken after stop and an idle, so only posts made after the return can differ. lockCanvas
        // makes a new bitmap for every post, so a plain identity compare is enough to spot a new
        // frame.
        Bitmap leftShown = left.getPosted();
        Bitmap rightShown = right.getPosted();
        browse.onBackPressed();
        controller.restart().resume();
        Host.waitFor("new frames on both views", () -> left.getPosted() != leftShown && right.getPosted() != rightShown);
        controller.pause().stop().destroy();
    }

    @Test
    public void missingOrRefusingReceiverIsReported() {
        // With no device in the UsbManager, opening fails and the status reports it.
        ShadowNS1081AUsbDevice.unplug(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = Host.play();
        assertEquals(controller.get().getString(R.string.open_failed), Host.status(controller.get()));
        controller.pause().stop().destroy();

        ShadowNS1081AUsbDevice.plugIn(RuntimeEnvironment.getApplication(), true);
        // The device is plugged in with permission, but every UvcSetup now returns false. It
        // opens, yet the stream never starts and play_failed is shown.
        ShadowNS1081AUsbDevice.refuseSetup = true;
        controller = Host.play();
        assertEquals(controller.get().getString(R.string.play_failed), Host.status(controller.get()));
        assertFalse(ShadowNS1081AUsbDevice.isStreaming());
        controller.pause().stop().destroy();
    }

    @Test
    public void statusFramesShowOnBothViewsAndBadFramesAreDropped() {
        ActivityController<MainActivity> controller = Host.play();
        MainActivity main = controller.get();
        // frames now run only as the clock is moved, so the blink stays to be seen
        ShadowChoreographer.setPaused(true);
        ShadowNS1081AUsbDevice.frequency = 5820;
        ShadowNS1081AUsbDevice.battery = 10;
        // Mode 0 status frames are built from the shadow's state whenever no queued frame waits,
        // so the new frequency and battery appear within a few reads.
        Host.waitFor("the status", () -> text(main, R.id.tv_fre1).equals("5820MHz"));
        assertEquals("5820MHz", text(main, R.id.tv_fre2));
        View battery = main.findViewById(R.id.battery2);
        assertNotNull("a battery at 10 or below blinks", battery.getAnimation());
        Bitmap drawn = Bitmap.createBitmap(battery.getWidth(), battery.getHeight(), Bitmap.Config.ARGB_8888);
        battery.draw(new Canvas(drawn));
        // The pixel just right of width/20 on the middle row; for a view 200 wide that is x = 11.
        assertTrue("a low battery is drawn red", isRed(drawn.getPixel(battery.getWidth() / 20 + 1, battery.getHeight() / 2)));
        ((BatteryView) battery).setPower(5);
        // Cleared so that the second draw is judged on its own and not over the red of the first.
        drawn.eraseColor(Color.TRANSPARENT);
        battery.draw(new Canvas(drawn));
        assertTrue("at 5 the fill starts inside the outline", isRed(drawn.getPixel(battery.getWidth() / 20 + 1, battery.getHeight() / 2)));
        // frames run again at once, so a pending layout no longer holds back the status messages
        ShadowChoreographer.setPaused(false);

        // mode 1 frames leave the status alone, so only the queued frames can change it
        ShadowNS1081AUsbDevice.mode = 1;
        // Byte 7 must be the low byte of the sum of bytes 1 to 6. Raising it by one fails that
        // check while the 0xAA start and 0x55 end still match.
        byte[] bad = uartFrame(0, 5760, 50, 50);
        bad[7]++;
        uartFrames.add(bad);
        // An empty queue only means UartRead has handed the frame out. The real-time sleep and the
        // idle give the app's reader and its posted UI update time to run before the text is
        // compared.
        Host.waitFor("the bad frame to be read", uartFrames::isEmpty);
        SystemClock.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a wrong checksum is dropped", "5820MHz", text(main, R.id.tv_fre1));

        byte[] frame = uartFrame(0, 5740, 50, 50);
        byte[] shifted = new byte[9];
        for (int i = 0; i < 9; i++) {
            // Rotates the frame left by six: i = 0 takes frame[6] (battery) and i = 3 takes
            // frame[0] (0xAA). The read therefore starts with battery, checksum, 0x55, and the
            // 0xAA start byte sits at index 3 instead of 0.
            shifted[i] = frame[(i + 6) % 9];
        }
        uartFrames.add(shifted);
        Host.waitFor("the shifted frame", () -> text(main, R.id.tv_fre2).equals("5740MHz"));
        controller.pause().stop().destroy();
    }

    /**
     * Reads the chart's private curvePath by reflection and measures it with PathMeasure.
     * forceClosed is false, so no closing segment is added to the length.
     */
    private static float pathLength(CurveChartView chart) throws Exception {
        Field field = CurveChartView.class.getDeclaredField("curvePath");
        field.setAccessible(true);
        return new PathMeasure((Path) field.get(chart), false).getLength();
    }

    /**
     * Queues one frame per frequency with signal 60 and battery 90. It then waits as the status
     * test does: for the drained queue, 250 ms of real time, and an idle main looper.
     */
    private static void sendAndWait(int mode, int... frequencies) {
        for (int frequency : frequencies) {
            uartFrames.add(uartFrame(mode, frequency, 60, 90));
        }
        Host.waitFor("the frames to be read", uartFrames::isEmpty);
        SystemClock.sleep(250);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sweepDrawsTheChartAndALowerFrequencyStartsANewSweep() throws Exception {
        ActivityController<MainActivity> controller = Host.play();
        MainActivity main = controller.get();
        CurveChartView chart = main.findViewById(R.id.chart_view);
        // A rising run of mode 2 frames from 5645 to 5900 forms one sweep. The readout shows the
        // last point and its signal of 60.
        sendAndWait(2, 5645, 5700, 5800, 5900);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_search).getVisibility());
        assertEquals("5900MHz", text(main, R.id.tv_search_fre));
        assertEquals("60%", text(main, R.id.tv_search_signal));
        float fullSweep = pathLength(chart);
        assertTrue(fullSweep > chart.getWidth() / 2f);

        // 5645 after 5900 is a lower frequency, so a new curve begins with only three points and
        // must measure under half the full sweep.
        sendAndWait(2, 5645, 5650, 5700);
        assertEquals("5700MHz", text(main, R.id.tv_search_fre));
        float newSweep = pathLength(chart);
        assertTrue("the wrap starts a new curve", newSweep < fullSweep / 2);

        // A mode 1 frame may move only the ruler, so the curve length must stay within 0.01 of
        // what it was.
        sendAndWait(1, 5800);
        assertEquals("the ruler moves", "5800MHz", text(main, R.id.tv_search_fre));
        assertEquals(newSweep, pathLength(chart), 0.01f);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.GONE, main.findViewById(R.id.rl_search).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void newerBundledFirmwareIsOfferedAndSent() throws Exception {
        ShadowNS1081AUsbDevice.firmwareVersion = 0x0301E600; // 3.1.230.0
        ActivityController<MainActivity> controller = Host.play();
        MainActivity main = controller.get();
        Host.waitFor("the update prompt", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor("the update", () -> Host.status(main).equals(main.getString(R.string.update_success)));

        InputStream raw = main.getResources().openRawResource(R.raw.n1083m_mix_flash_uvc_3_1_240_0);
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        raw.transferTo(image);
        // The shadow's UpdateFw keeps the array it was given. This shows the whole bundled raw
        // image reached the receiver byte for byte.
        assertArrayEquals(image.toByteArray(), ShadowNS1081AUsbDevice.updatedFirmware);
        // In the shadow, ChipReset clears the stream flag just as UvcReset does.
        assertFalse("the chip was reset", ShadowNS1081AUsbDevice.isStreaming());
        controller.pause().stop().destroy();

        ShadowNS1081AUsbDevice.firmwareVersion = 0x03020000; // 3.2.0.0
        // Shown dialogs are counted because the earlier prompt stays in ShadowDialog's record; the
        // latest dialog alone would still be that prompt.
        int shown = ShadowDialog.getShownDialogs().size();
        controller = Host.play();
        assertEquals("no older firmware is offered", shown, ShadowDialog.getShownDialogs().size());
        controller.pause().stop().destroy();
    }

    @Test
    public void bannerBrightnessFilesAndBack() {
        ActivityController<MainActivity> controller = Host.play();
        MainActivity main = controller.get();
        Host.assertInsideScreen(main, R.id.BtnBack, R.id.btn_save_pic, R.id.btn_save_video, R.id.btn_file,
                R.id.btn_see, R.id.seek_bar);
        View banner = main.findViewById(R.id.LayoutTopBanner);
        // An ACTION_UP at (10, 200) toggles the top banner. The one-second idle lets the slide
        // finish at a translation of minus the banner's height.
        main.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 200, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(-banner.getHeight(), banner.getTranslationY(), 0.5f);
        main.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 200, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, banner.getTranslationY(), 0.5f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("the banner hides itself", -banner.getHeight(), banner.getTranslationY(), 0.5f);

        ((SeekBar) main.findViewById(R.id.seek_bar)).setProgress(51);
        assertEquals(0.2f, main.getWindow().getAttributes().screenBrightness, 0.001f);

        main.findViewById(R.id.btn_file).performClick();
        Host.next(main, BrowseActivity.class);
        // BtnBack finishes the main screen even though BrowseActivity was started on top of it.
        main.findViewById(R.id.BtnBack).performClick();
        assertTrue(main.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void receiverCallsAnswerOnlyThroughAnOpenConnection() {
        // Built without OpenUsbDevice, so it has no connection. Every call below must fail,
        // because the shadow answers only a connection opened for the device that is currently
        // plugged in.
        NS1081AUsbDevice device = new NS1081AUsbDevice(RuntimeEnvironment.getApplication());
        byte[] buffer = new byte[8];
        assertNull(device.GetSN());
        assertNull(device.Inquiry());
        assertEquals(-1, device.ReadCapacity());
        assertEquals(-1, device.ReadDisk(0, 4, buffer));
        assertEquals(-1, device.WriteDisk(0, 4, buffer));
        assertFalse(device.GetJoyStickStatus(buffer));
        assertFalse(device.GetJoyStickStatus16(buffer));

        assertTrue(device.OpenUsbDevice(ShadowNS1081AUsbDevice.VENDOR_ID, ShadowNS1081AUsbDevice.PRODUCT_ID));
        shadowOf(Looper.getMainLooper()).idle(); // the permission broadcast opens the connection
        assertEquals(ShadowNS1081AUsbDevice.SERIAL, device.GetSN());
        // The shadow's inquiry data carries its product text from offset 8, so bytes 8 to 13 read
        // NS1081.
        assertEquals("NS1081", new String(device.Inquiry(), 8, 6));
        // In the shadow this is the length of its 64 KiB disk array, 65536.
        long capacity = device.ReadCapacity();
        byte[] data = {1, 2, 3, 4};
        assertEquals(4, device.WriteDisk(512, 4, data));
        assertEquals(4, device.ReadDisk(512, 4, buffer));
        assertArrayEquals(data, java.util.Arrays.copyOf(buffer, 4));
        // Four bytes at capacity - 2 run two bytes past the end, so the range check refuses them
        // with -1.
        assertEquals(-1, device.ReadDisk(capacity - 2, 4, buffer));
        assertTrue(device.GetJoyStickStatus(buffer));
        assertArrayEquals(ShadowNS1081AUsbDevice.joystick, java.util.Arrays.copyOf(buffer, 4));
        assertTrue(device.GetJoyStickStatus16(buffer));
        // The 16-bit form stores each axis low byte first with a zero high byte, so axis 1 lands
        // at index 2. An 8-byte buffer takes all four axes.
        assertEquals(ShadowNS1081AUsbDevice.joystick[1], buffer[2]);
        assertTrue(device.CheckFwData(data));
        // The shadow's firmware check accepts any non-empty image and refuses an empty one.
        assertFalse(device.CheckFwData(new byte[0]));

        // A SET_INTERFACE request for alternate setting 0x0b, which the shadow takes as the start
        // of the stream.
        assertTrue(device.UvcSetup(new byte[]{0x01, 0x0b, 0x0b, 0, 0x01, 0, 0, 0}, 8, new byte[8]));
        assertTrue(ShadowNS1081AUsbDevice.isStreaming());
        device.CloseUsbDevice();
        assertFalse("closing resets the device", ShadowNS1081AUsbDevice.isStreaming());
        // After close, calls through the device fail again as they did before it was opened.
        assertNull(device.GetSN());
    }
}
