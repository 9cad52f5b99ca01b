/*
 * Wraps one USB device, picked by vendor and product ID, for a native library loaded when the
 * class loads. OpenUsbDevice either opens the device at once when permission is already held, or
 * registers mUsbReceiver and requests permission, in which case the connection opens later when
 * the broadcast arrives. OpenConnection claims interface 0 and keeps its first two endpoints;
 * every public operation then hands the connection and both endpoints to a matching native method.
 * While connection is null these operations return -1, false or null instead, and CloseUsbDevice
 * unregisters the receiver, resets the UVC side and closes the connection.
 */
package com.qualerex.ns1081.ns1081alib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Iterator;

public class NS1081AUsbDevice {

    static {
        // Native methods declared below resolve against this library; if it cannot be loaded,
        // class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("ns1081-lib");
    }

    /**
     * Optional sink for log text; SetLog does nothing while it is null.
     */
    private LogInfo logInfo = null;

    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbInterface usbInterface;
    /**
     * Null until OpenConnection opens the device; each public operation checks it before any
     * native call.
     */
    private UsbDeviceConnection connection = null;
    private UsbEndpoint inEndpoint, outEndpoint;
    private Context context;

    private PendingIntent pendingIntent;

    /**
     * Action of the permission PendingIntent, also used as the receiver's filter so only that
     * broadcast is handled.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * True while mUsbReceiver is registered, so it is unregistered no more than once.
     */
    private boolean hasRegister = false;

    public NS1081AUsbDevice(Context context) {
        this.context = context;
    }

    public void SetLogInfo(LogInfo logInfo) {
        this.logInfo = logInfo;
    }

    private void SetLog(String log) {
        if (logInfo != null) {
            logInfo.PrintLog(log);
        }
    }

    /**
     * With permission pending this returns true before any connection exists; the actual open is
     * reported later through the IOpenSuccess listener and the log.
     */
    public boolean OpenUsbDevice(int vendorId, int productId) {
        boolean ret = false;
        try {
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();

                // The first device matching both IDs ends the search; map iteration order decides
                // among identical devices.
                if (vendorId == device.getVendorId()) {
                    if (productId == device.getProductId()) {
                        usbDevice = device;
                        SetLog("find device!\n");
                        break;
                    }
                }
            }
            if (usbDevice == null) return ret;

            // Drops a receiver left by an earlier pending request before a new one may be
            // registered.
            if (hasRegister) {
                context.unregisterReceiver(mUsbReceiver);
                hasRegister = false;
            }
            if (usbManager.hasPermission(usbDevice)) 
            {
                ret = OpenConnection();
            }
            else {
                // Ask for permission; the connection is opened in mUsbReceiver once granted
                hasRegister = true;
                // The system adds the device and the granted flag as extras to this broadcast,
                // which mUsbReceiver reads.
                pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                IntentFilter permissionFilter = new IntentFilter(ACTION_USB_PERMISSION);
                context.registerReceiver(mUsbReceiver, permissionFilter);
                usbManager.requestPermission(usbDevice, pendingIntent);
                ret = true;
            }
        } catch (Exception ex) {
            // Any exception is printed and the method returns false.
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Without an open connection UvcReset makes no native call, so only the receiver is
     * unregistered.
     */
    public void CloseUsbDevice() {
        if (hasRegister) {
            context.unregisterReceiver(mUsbReceiver);
            hasRegister = false;
        }
        // The reset needs the connection, so it goes before the connection is closed.
        UvcReset();
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /**
     * Needs usbDevice and usbManager set; endpoint 0 is taken as IN and endpoint 1 as OUT by
     * position alone, their directions are not checked.
     */
    private boolean OpenConnection() {
        boolean ret = false;
        usbInterface = usbDevice.getInterface(0);
        if (usbInterface == null) {
            SetLog("usbInterface null\n");
            return ret;
        }
        inEndpoint = usbInterface.getEndpoint(0);
        if (inEndpoint == null) {
            SetLog("inEndpoint null\n");
            return ret;
        }
        outEndpoint = usbInterface.getEndpoint(1);
        if (outEndpoint == null) {
            SetLog("outEndpoint null\n");
            return ret;
        }

        connection = usbManager.openDevice(usbDevice);
        if (connection == null) {
            SetLog("connection null\n");
            return ret;
        }
        // A failed claim is only logged; the method carries on and still reports success.
        if (!connection.claimInterface(usbInterface, true)) {
            SetLog("claimInterface error\n");
        }

        // Reached on both paths, the immediate open and the open after a permission grant.
        if(mOpenSuccess != null){
        	mOpenSuccess.onOpenSuccess();
        }
        
        SetLog("Open Connection OK\n");
        ret = true;

        return ret;
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks the receiver object itself, not the enclosing device wrapper.
                synchronized (this) {
                    // Replaces usbDevice with the device named in the broadcast before opening it.
                    usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usbDevice != null) {
                            // The result is not returned anywhere; success shows only through the
                            // listener and the log.
                            OpenConnection();
                        }
                    } else {
                        SetLog("permission denied for device\n");
                    }
                }
            }
        }
    };

    /**
     * Returns -1 when not connected, otherwise the native result unchanged.
     */
    public long ReadCapacity() {
        long ret = -1;
        if (connection != null) {
            ret = ReadCapacity(connection, outEndpoint, inEndpoint);
        }
        return ret;
    }

    public byte[] Inquiry() {
        byte[] ret = null;
        if (connection != null) {
            // The native call fills this 36-byte buffer; it is returned only when the call does
            // not report -1, otherwise null.
            byte[] info = new byte[36];
            int n = Inquiry(connection, outEndpoint, inEndpoint, info);
            if (n != -1) {
                ret = info;
            }
        }
        return ret;
    }

    // 升级固件
    public boolean UpdateFw(byte[] fwInf, String fwdata) {
        boolean ret = false;
        if(connection == null){
            SetLog("connection == null\n");
            return ret;
        }
        ret = UpdateFw(connection, outEndpoint, inEndpoint, fwInf, fwdata);
        return ret;
    }

    // 校验升级固件数据
    public boolean CheckFwData(byte[] fwdata) {
        // Takes only the data, so it needs no open connection.
        return CheckFw(fwdata);
    }

    // 查询设备当前固件版本
    public int GetDeviceFwVersion() {
        int ret = -1;
        if (connection != null) {
            ret = GetDeviceFwVersion(connection, outEndpoint, inEndpoint);
        }
        return ret;
    }

    /*
     说明：
        用于复位设备芯片
    参数：无

    返回值：
        操作结果
    */
    public boolean ChipReset() {
        boolean ret = false;
        if (connection != null) {
            ret = ChipReset(connection, outEndpoint, inEndpoint);
        }
        return ret;
    }

    /*
     说明：
        获取设备序列号
    参数：无

    返回值：
        序列号字符串，未连接时为 null
    */
    public String GetSN() {
        String ret = null;
        if (connection != null) {
            ret = GetSN(connection, outEndpoint, inEndpoint);
        }
        return ret;
    }

    /*
     说明：
        获取摇杆状态

    参数：
        buffer[输出]:接收返回的数据

    返回值：
        操作结果 ret
    */
    public boolean GetJoyStickStatus(byte[] buffer) {
        boolean ret = false;
        if (connection != null) {
            ret = GetJoyStickStatus(connection, outEndpoint, inEndpoint, buffer);
        }
        return ret;
    }

    /*
     说明：
        获取16位摇杆状态

    参数：
        buffer[输出]:接收返回的数据

    返回值：
        操作结果 ret
    */
    public boolean GetJoyStickStatus16(byte[] buffer) {
        boolean ret = false;
        if (connection != null) {
            ret = GetJoyStickStatus16(connection, outEndpoint, inEndpoint, buffer);
        }
        return ret;
    }

    /*
     说明：
        写数据

    参数：
        offset:写入地址
        size:写入长度
        buffer:写入数据

    返回值：
        未连接时为 -1
    */
    public int WriteDisk(long offset, int size, byte[] buffer) {
        // -1 here means not connected; otherwise the native result is returned as is.
        int ret = -1;
        if (connection == null) {
            SetLog("connection failed\n");
            return  ret;
        }

		ret = 	WriteDisk(connection, outEndpoint, inEndpoint, offset, size, buffer);
        return ret;
    }

    /*
     说明：
        读数据

    参数：
        offset[输入]:起始地址
        size[输入]:读取长度
        buffer[输出]:读取数据

    返回值：
        未连接时为 -1
    */
    public int ReadDisk(long offset, int size, byte[] buffer) {
        // -1 here means not connected; otherwise the native result is returned as is.
        int ret = -1;
        if (connection == null) {
        	  SetLog("connection failed\n");
            return  ret;
        }
             
		ret = ReadDisk(connection, outEndpoint, inEndpoint, offset, size, buffer);
        return ret;
    }

    /*
     说明：
        发送SETUP类型的命令

    参数：
        packet[输入]: UVC命令
        length[输入]: 有数据交互时，表示数据交互长度
        buffer[输入/输出]: 有数据交互时用于发送或接收数据

    返回值：
        操作结果
    */
    public boolean UvcSetup(byte[] packet, int length, byte[] buffer) {
        boolean ret = false;
        if (connection != null) {
            ret = UvcSetup(connection, outEndpoint, inEndpoint, packet, length, buffer);
        }
        return ret;
    }

    /*
     说明：
        获取UVC数据

    参数：
        reqcode[输入]: 接收请求码
        buffer[输出]: 接收数据
        length[输入]: 读取长度

    返回值：
        操作结果
    */
    public boolean UvcRecv(byte reqcode, byte[] buffer, int length) {
        boolean ret = false;
        if (connection != null) {
            ret = UvcRecv(connection, outEndpoint, inEndpoint, reqcode, buffer, length);
        }
        return ret;
    }

    /*
     说明：
        复位UVC

    参数：无

    返回值：
        操作结果
    */
    public boolean UvcReset() {
        boolean ret = false;
        if (connection != null) {
            ret = UvcReset(connection, outEndpoint, inEndpoint);
        }
        return ret;
    }

    /*
     说明：
        读取串口数据

    参数：
        buffer[输出]: 接收数据
        length[输入]: 读取长度

    返回值：
        操作结果
    */
    public boolean UartRead(byte[] buffer, int length) {
        boolean ret = false;
        if (connection != null) {
            ret = UartRead(connection, outEndpoint, inEndpoint, buffer, length);
        }
        return ret;
    }

    // Native methods
    private native boolean UartRead(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint, byte[] buffer, int length);
    private native boolean UvcReset(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint);
    private native boolean UvcRecv(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint, byte reqcode, byte[] buffer, int length);
    private native boolean UvcSetup(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint, byte[] packet, int length, byte[] buffer);
    private native int ReadDisk(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint, long offset, int size, byte[] buffer);
    private native int WriteDisk(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint, long offset, int size, byte[] buffer);
    private native boolean GetJoyStickStatus16(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint, byte[] buffer);
    private native boolean GetJoyStickStatus(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint, byte[] buffer);
    private native String GetSN(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint);
    private native boolean ChipReset(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint);
    private native int GetDeviceFwVersion(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint);
    private native boolean CheckFw(byte[] fwdata);
    private native boolean UpdateFw(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint, byte[] fwInf, String fwdata);

    private native int Inquiry(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint, byte[] info);
    private native long ReadCapacity(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint);

    /**
     * Called from OpenConnection after a successful open; set it before OpenUsbDevice to catch an
     * open that completes after a permission grant.
     */
    private IOpenSuccess mOpenSuccess ;

	public void setOpenSuccessListener(IOpenSuccess success){
		this.mOpenSuccess = success;
	}
	
    public interface IOpenSuccess{
		public void onOpenSuccess();
	}
}
