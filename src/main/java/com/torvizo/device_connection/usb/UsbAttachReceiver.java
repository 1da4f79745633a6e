/*
 * Reconnects a reader when a USB attach broadcast names a device whose vendor and product ids
 * match the ones stored in the shared USB manager. Discovery runs on a new thread after a 500 ms
 * pause, because it can block while a permission request is pending.
 */
package com.torvizo.device_connection.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

public final class UsbAttachReceiver extends BroadcastReceiver {
    public final VP3300UsbManager usbManager;

    public UsbAttachReceiver(VP3300UsbManager usbManager) {
        this.usbManager = usbManager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // "device" is the key under which UsbManager puts the attached UsbDevice; devices with
        // other ids are ignored.
        UsbDevice usbDevice = (UsbDevice)intent.getParcelableExtra("device");
        if (usbDevice != null && usbDevice.getVendorId() == this.usbManager.vendorId && usbDevice.getProductId() == this.usbManager.productId) {
            (new Thread(() -> {
                try {
                    Thread.sleep(500L);
                    // Arguments go in product, vendor order, which is the order the manager's
                    // method takes them in.
                    this.usbManager.discoverUSBDevice(this.usbManager.productId, this.usbManager.vendorId);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            })).start();
        }

    }
}
