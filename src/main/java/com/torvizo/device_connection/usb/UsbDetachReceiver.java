/*
 * Tears down the USB manager's connection when the device it discovered is unplugged. It then
 * clears the stored ids, the device and the static permission state, so a later discovery starts
 * from nothing.
 */
package com.torvizo.device_connection.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import usbpermission.PermissionState;

public final class UsbDetachReceiver extends BroadcastReceiver {
    public final VP3300UsbManager usbManager;

    public UsbDetachReceiver(VP3300UsbManager usbManager) {
        this.usbManager = usbManager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        UsbDevice usbDevice = (UsbDevice)intent.getParcelableExtra("device");
        // Only the exact device chosen by the last discovery triggers teardown; other detached
        // devices are ignored.
        if (usbDevice != null && usbDevice.equals(this.usbManager.device)) {
            this.usbManager.disconnect();
            this.usbManager.vendorId = 0;
            this.usbManager.productId = 0;
            this.usbManager.device = null;
            VP3300UsbManager.HAS_PERMISSION = PermissionState.NOT_SET;
        }

    }
}
