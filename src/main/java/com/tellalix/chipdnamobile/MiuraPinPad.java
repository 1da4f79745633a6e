/*
 * A reader driver with one constructor per connection type: Bluetooth by name, USB with its
 * UsbDevice, or TCP/IP with an address and port. The fields a connection does not use stay null or
 * 0.
 */
package com.tellalix.chipdnamobile;

import android.content.Context;
import android.hardware.usb.UsbDevice;

/**
 * Driver of the Miura readers, over Bluetooth, USB or TCP/IP.
 */
class MiuraPinPad extends PlaceholderPinPad {
    private final String ipAddress;
    private final int ipPort;
    /**
     * Set only by the USB constructor; null for Bluetooth and TCP/IP.
     */
    private final UsbDevice usbDevice;

    MiuraPinPad(String name, Context ctx) {
        super(name, ctx, ConnectionType.Bluetooth);
        ipAddress = null;
        ipPort = 0;
        usbDevice = null;
    }

    MiuraPinPad(UsbDevice device, String name, Context ctx) {
        super(name, ctx, ConnectionType.Usb);
        ipAddress = null;
        ipPort = 0;
        usbDevice = device;
    }

    MiuraPinPad(String name, String ipAddress, int ipPort, Context ctx) {
        super(name, ctx, ConnectionType.TcpIp);
        this.ipAddress = ipAddress;
        this.ipPort = ipPort;
        usbDevice = null;
    }
}
