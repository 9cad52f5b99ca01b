/*
 * Stand-in for the receiver: the native library ns1081-lib and the NS1081/NS1083 device behind
 * it, neither of which exists here. A Robolectric shadow of NS1081AUsbDevice's native methods
 * (registered in robolectric.properties), so that NS1081AUsbDevice's own code runs unchanged.
 * plugIn adds the device to Robolectric's UsbManager; its answers follow from its state below.
 */
package com.qualerex.stubs;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.qualerex.ns1081.ns1081alib.NS1081AUsbDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.imageio.ImageIO;

@Implements(NS1081AUsbDevice.class)
public class ShadowNS1081AUsbDevice {
    public static final int VENDOR_ID = 1921;
    public static final int PRODUCT_ID = 53242;
    public static final int SWEEP_START = 5645;
    public static final int SWEEP_END = 5945;
    public static final int SWEEP_STEP = 5;
    /** One frame of a 30 fps camera. */
    public static final int FRAME_MS = 33;
    public static final String SERIAL = "NS1081A-0001";

    private static UsbDevice device;
    private static volatile boolean streaming;
    private static byte[] probe = new byte[26];
    private static int frameIndex;
    private static int framePos;
    private static int sweepFrequency;

    /** When set, every UVC control request fails. */
    public static volatile boolean refuseSetup;
    /** Packed as a.b.c.d, one byte each: 3.1.240.0. */
    public static volatile int firmwareVersion;
    public static volatile byte[] updatedFirmware;
    /** 0 status, 1 one frequency, 2 sweep. */
    public static volatile int mode;
    public static volatile int frequency;
    public static volatile int signal;
    public static volatile int battery;
    /** Raw UART frames answered before any made from the state. */
    public static final Queue<byte[]> uartFrames = new ConcurrentLinkedQueue<byte[]>();
    /** The JPEG frames streamed in turn; made when none are given. */
    public static volatile List<byte[]> jpegFrames;
    public static byte[] disk;
    public static byte[] joystick;

    static {
        reset();
    }

    /** Back to a new, unplugged receiver. */
    public static synchronized void reset() {
        device = null;
        streaming = false;
        refuseSetup = false;
        firmwareVersion = 0x0301F000;
        updatedFirmware = null;
        mode = 0;
        frequency = 5800;
        signal = 80;
        battery = 90;
        sweepFrequency = SWEEP_START;
        uartFrames.clear();
        jpegFrames = null;
        frameIndex = 0;
        framePos = 0;
        disk = new byte[64 * 1024];
        joystick = new byte[]{0x10, 0x20, 0x30, 0x40};
    }

    /** Plugs the receiver in: with permission, or asking for it as a real plug-in does. */
    public static void plugIn(Context context, boolean permission) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "NS1081", UsbConstants.USB_CLASS_VIDEO, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "NS1081", 0x80, 250);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID,
                UsbConstants.USB_CLASS_MISC, 0, 0, "NS", "NS1081", "1.0",
                new UsbConfiguration[]{configuration}, SERIAL, false, false, false, false, true)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return SERIAL;
                    }
                });
        usbManager(context).addOrUpdateUsbDevice(device, permission);
    }

    public static void unplug(Context context) {
        if (device != null) {
            usbManager(context).removeUsbDevice(device);
        }
        device = null;
        streaming = false;
    }

    public static boolean isStreaming() {
        return streaming;
    }

    private static ShadowUsbManager usbManager(Context context) {
        return Shadow.extract(context.getSystemService(Context.USB_SERVICE));
    }

    @RealObject
    private NS1081AUsbDevice realDevice;

    /** A connection answers only while the device that it opened is plugged in. */
    private boolean open(UsbDeviceConnection connection) {
        return device != null && connection != null
                && ReflectionHelpers.getField(realDevice, "usbDevice") == device;
    }

    @Implementation
    protected boolean UvcSetup(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint, byte[] packet, int length, byte[] buffer) {
        if (!open(connection) || refuseSetup || packet == null || packet.length < 8) {
            return false;
        }
        int dataLength = (packet[6] & 0xff) | (packet[7] & 0xff) << 8;
        if (packet[0] == 0x01 && packet[1] == 0x0b) {
            // SET_INTERFACE: alternate setting 0x0b starts the stream, 0 stops it
            streaming = packet[2] == 0x0b;
        } else if ((packet[0] & 0x80) != 0) {
            // a GET request answers the last probe settings
            System.arraycopy(probe, 0, buffer, 0, Math.min(dataLength, probe.length));
        } else if (length >= 8 + dataLength) {
            probe = new byte[dataLength];
            System.arraycopy(packet, 8, probe, 0, dataLength);
        }
        return true;
    }

    @Implementation
    protected boolean UvcRecv(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint, byte reqcode, byte[] buffer, int length) {
        if (!open(connection) || !streaming) {
            return false;
        }
        try {
            Thread.sleep(FRAME_MS);
        } catch (InterruptedException e) {
            return false;
        }
        synchronized (ShadowNS1081AUsbDevice.class) {
            if (!streaming) {
                return false;
            }
            List<byte[]> frames = jpegFrames;
            if (frames == null) {
                frames = jpegFrames = makeFrames();
            }
            byte[] frame = frames.get(frameIndex % frames.size());
            int n = Math.min(frame.length - framePos, length);
            System.arraycopy(frame, framePos, buffer, 0, n);
            Arrays.fill(buffer, n, length, (byte) 0);
            framePos += n;
            if (framePos == frame.length) {
                framePos = 0;
                frameIndex++;
            }
        }
        return true;
    }

    @Implementation
    protected boolean UvcReset(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint) {
        if (!open(connection)) {
            return false;
        }
        streaming = false;
        return true;
    }

    @Implementation
    protected boolean ChipReset(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint) {
        return UvcReset(connection, outEndpoint, inEndpoint);
    }

    @Implementation
    protected boolean UartRead(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint, byte[] buffer, int length) {
        if (!open(connection)) {
            return false;
        }
        byte[] frame = uartFrames.poll();
        if (frame == null) {
            frame = statusFrame();
        }
        System.arraycopy(frame, 0, buffer, 0, Math.min(length, frame.length));
        return true;
    }

    /** 0xAA, 0, mode, frequency high, low, signal, battery, low byte of the sum of 1..6, 0x55. */
    public static byte[] uartFrame(int mode, int frequency, int signal, int battery) {
        byte[] frame = {(byte) 0xAA, 0, (byte) mode, (byte) (frequency >> 8), (byte) frequency,
                (byte) signal, (byte) battery, 0, 0x55};
        frame[7] = (byte) (frame[1] + frame[2] + frame[3] + frame[4] + frame[5] + frame[6]);
        return frame;
    }

    private static synchronized byte[] statusFrame() {
        int f = frequency;
        if (mode == 2) {
            f = sweepFrequency;
            sweepFrequency = f + SWEEP_STEP > SWEEP_END ? SWEEP_START : f + SWEEP_STEP;
        }
        // the signal falls off with the distance from the transmitter's frequency
        int s = mode == 0 ? signal : Math.max(0, signal - Math.abs(f - frequency));
        return uartFrame(mode, f, s, battery);
    }

    @Implementation
    protected int GetDeviceFwVersion(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint) {
        return open(connection) ? firmwareVersion : -1;
    }

    @Implementation
    protected boolean CheckFw(byte[] fwdata) {
        return fwdata != null && fwdata.length > 0;
    }

    @Implementation
    protected boolean UpdateFw(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint, byte[] fwInf, String fwdata) {
        if (!open(connection) || !CheckFw(fwInf)) {
            return false;
        }
        updatedFirmware = fwInf;
        return true;
    }

    @Implementation
    protected String GetSN(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint) {
        return open(connection) ? SERIAL : null;
    }

    /** Standard 36-byte SCSI inquiry data of a removable disk. */
    @Implementation
    protected int Inquiry(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint, byte[] info) {
        if (!open(connection) || info == null || info.length < 36) {
            return -1;
        }
        byte[] text = "NS1081  USB Video Disk    1.00".getBytes();
        Arrays.fill(info, 0, 36, (byte) 0);
        info[1] = (byte) 0x80;
        info[2] = 4;
        info[3] = 2;
        info[4] = 31;
        System.arraycopy(text, 0, info, 8, Math.min(text.length, 28));
        return 36;
    }

    @Implementation
    protected long ReadCapacity(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint) {
        return open(connection) ? disk.length : -1;
    }

    /** Whether an open connection may read or write size bytes at offset through buffer. */
    private boolean diskRange(UsbDeviceConnection connection, long offset, int size, byte[] buffer) {
        return open(connection) && offset >= 0 && size >= 0 && offset + size <= disk.length && size <= buffer.length;
    }

    @Implementation
    protected int ReadDisk(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint, long offset, int size, byte[] buffer) {
        if (!diskRange(connection, offset, size, buffer)) {
            return -1;
        }
        System.arraycopy(disk, (int) offset, buffer, 0, size);
        return size;
    }

    @Implementation
    protected int WriteDisk(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint, long offset, int size, byte[] buffer) {
        if (!diskRange(connection, offset, size, buffer)) {
            return -1;
        }
        System.arraycopy(buffer, 0, disk, (int) offset, size);
        return size;
    }

    @Implementation
    protected boolean GetJoyStickStatus(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint, byte[] buffer) {
        if (!open(connection)) {
            return false;
        }
        System.arraycopy(joystick, 0, buffer, 0, Math.min(buffer.length, joystick.length));
        return true;
    }

    /** The same axes as 16-bit values, low byte first. */
    @Implementation
    protected boolean GetJoyStickStatus16(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint, byte[] buffer) {
        if (!open(connection)) {
            return false;
        }
        for (int i = 0; i < joystick.length && 2 * i + 1 < buffer.length; i++) {
            buffer[2 * i] = joystick[i];
            buffer[2 * i + 1] = 0;
        }
        return true;
    }

    /** Eight 640x480 camera frames: a white bar moving over coloured bands. */
    private static List<byte[]> makeFrames() {
        List<byte[]> frames = new ArrayList<byte[]>();
        Color[] bands = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        try {
            for (int i = 0; i < 8; i++) {
                BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                for (int b = 0; b < bands.length; b++) {
                    g.setColor(bands[b]);
                    g.fillRect(b * 160, 0, 160, 480);
                }
                g.setColor(Color.WHITE);
                g.fillRect(i * 80, 200, 80, 80);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "jpg", out);
                frames.add(out.toByteArray());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return frames;
    }
}
