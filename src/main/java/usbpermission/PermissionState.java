package usbpermission;

/**
 * Where the request for USB permission stands; VP3300UsbManager waits while it is WAITING_FOR_USER.
 */
public enum PermissionState {
    NOT_SET, WAITING_FOR_USER, ALLOWED, DENIED
}
