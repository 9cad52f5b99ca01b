/*
 * Stand-in for the system's USB permission dialog, answered with "allow": a Robolectric shadow
 * of UsbManager (registered in robolectric.properties) that grants the request and sends the
 * permission broadcast through the caller's PendingIntent, as Android does.
 */
package com.qualerex.stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowPermissionUsbManager extends ShadowUsbManager {
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        addOrUpdateUsbDevice(device, true);
        Intent result = new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        try {
            pi.send(RuntimeEnvironment.getApplication(), 0, result);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}
