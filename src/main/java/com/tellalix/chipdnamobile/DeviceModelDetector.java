/*
 * Classifies payment devices by model-name prefix or by USB vendor and product IDs, and screens a
 * firmware value against an upper bound. The name and USB checks return false for a null or empty
 * name and for a null UsbDevice.
 */
package com.tellalix.chipdnamobile;

import android.hardware.usb.UsbDevice;

class DeviceModelDetector {
    final static int MAX_VALID_VALUE = 919005000;

    /**
     * Only isIdtechName ignores case, so "idtech-x" counts as known but "miura" does not.
     */
    static boolean isKnownDevice(String model) {
        return isMiuraName(model) || isDbpName(model) || isChbName(model) || isIdtechName(model);
    }
    static boolean isKnownUsbDevice(UsbDevice usbDevice) {
        return isMiuraUsbDevice(usbDevice) || isIdtechUsbDevice(usbDevice);
    }
    static boolean isIdtechName(String model) {
        return model != null && model.length() > 0 && model.toUpperCase().startsWith("IDTECH");
    }
    static boolean isIdtechUsbDevice(UsbDevice usbDevice) {
        return usbDevice != null && usbDevice.getVendorId() == 2765
                && (usbDevice.getProductId() == 18000 || usbDevice.getProductId() == 18001);
    }
    static boolean isMiuraName(String model) {
        if (model != null && model.length() > 0) {
            return model.startsWith("Miura") || model.startsWith("WorldPay-A");
        }
        return false;
    }
    static boolean isMiuraUsbDevice(UsbDevice usbDevice) {
        return usbDevice != null && usbDevice.getVendorId() == 1317 && usbDevice.getProductId() == 42151;
    }
    static boolean isDbpName(String model) {
        return model != null && model.length() > 0 && model.startsWith("DBP0");
    }
    static boolean isChbName(String model) {
        return model != null && model.length() > 0 && (model.startsWith("CHB20") || model.startsWith("CHB22") || model.startsWith("CHB29")
                || model.startsWith("CHB30"));
    }
    static boolean isChb30Name(String model) {
        return model != null && model.length() > 0 && model.startsWith("CHB30");
    }
    /**
     * A null or non-integer firmwareVersion gives false without looking at deviceModel. Otherwise
     * "919005001" is rejected because it exceeds MAX_VALID_VALUE, while "919005000" is rejected
     * only if the model's second character is 'b'.
     */
    static boolean isRejectedSerial(String firmwareVersion, String deviceModel) {
        int value;
        try {
            value = Integer.parseInt(firmwareVersion);
        } catch (NumberFormatException e) {
            return false;
        }
        return value > DeviceModelDetector.MAX_VALID_VALUE || isFlaggedPrefix(deviceModel);
    }
    static boolean isFlaggedPrefix(String serialNumber) {
        // A null argument yields char 0, so the result is false; the result is true only when the
        // character at index 1 is 'b'.
        final char prefix = serialNumber != null ? serialNumber.charAt(1) : 0;
        return prefix == '4' ? false : prefix == 'b';
    }
    /**
     * The int product wraps for inputs above 2,147,483 seconds.
     */
    static int secondsToMillis(int seconds) {
        return seconds * 1000;
    }
}
