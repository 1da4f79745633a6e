package usbpermission;

import com.torvizo.device_connection.usb.VP3300UsbManager;

/**
 * Hands the user's answer to the USB permission request on to VP3300UsbManager.
 */
public class PermissionCallback {

    public void onPermissionResult(boolean granted) {
        VP3300UsbManager.HAS_PERMISSION = granted ? PermissionState.ALLOWED : PermissionState.DENIED;
    }
}
