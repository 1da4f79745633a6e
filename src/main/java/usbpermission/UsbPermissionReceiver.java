/*
 * Turns the granted extra of the USB permission broadcast into one call on the callback given at
 * construction, which records the answer.
 */
package usbpermission;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

/**
 * Receives the answer to the USB permission request that VP3300UsbManager sends.
 */
public final class UsbPermissionReceiver extends BroadcastReceiver {
    private final PermissionCallback callback;

    public UsbPermissionReceiver(PermissionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the extra reads as false, so it is recorded as denied.
        callback.onPermissionResult(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
    }
}
