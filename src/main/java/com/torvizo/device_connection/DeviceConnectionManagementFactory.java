/*
 * Picks a connection manager for a reader from a device name or a USB vendor/product ID pair.
 * Names containing the VP3300 or VP3350 marker map to shared Bluetooth singletons, and USB IDs are
 * checked against a table filled once in the static block. Input that matches nothing yields null.
 */
package com.torvizo.device_connection;

import android.content.Context;

import com.torvizo.device_connection.bluetooth.VP3300BluetoothManager;
import com.torvizo.device_connection.bluetooth.VP3350BluetoothManager;
import com.torvizo.device_connection.usb.VP3300RS232Manager;
import com.torvizo.device_connection.usb.VP3300UsbManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class DeviceConnectionManagementFactory {
    /**
     * Maps each vendor ID to the set of product IDs it accepts; get and contains box the int
     * arguments to Integer to match the stored keys.
     */
    private static final HashMap usbProductIdsByVendorId = new HashMap();

    public IDeviceConnectionManagement getBluetoothManagement(String name, Context context) {
        if (name.contains("IDTECH-VP3300"))
            return VP3300BluetoothManager.getInstance(context);
        if (name.contains("IDTECH-VP3350"))
            return VP3350BluetoothManager.getInstance(context);
        return null;
    }

    /**
     * Adds the RS232 name to the Bluetooth name checks; that name needs an exact match and gets a
     * new instance on every call.
     */
    public IDeviceConnectionManagement getManager(String name, Context context) {
        if (name.contains("IDTECH-VP3300")) {
            return VP3300BluetoothManager.getInstance(context);
        }
        if (name.contains("IDTECH-VP3350")) {
            return VP3350BluetoothManager.getInstance(context);
        }
        if (name.equals("EMV_VP3300_TORVIZO_RS232")) {
            return new VP3300RS232Manager(context);
        }
        return null;
    }

    public IDeviceConnectionManagement getUsbManagement(int productId, int vendorId, Context context) {
        Set ids = (Set) usbProductIdsByVendorId.get(vendorId);
        if (ids != null && ids.contains(productId))
            return new VP3300UsbManager(context);
        return null;
    }

    static {
        usbProductIdsByVendorId.put(2765, new HashSet(Arrays.asList(13616, 18000, 13632, 18001, 18176)));
    }


}
