/*
 * Robolectric setup run as a Runnable: it grants two Bluetooth permissions to the application,
 * registers two USB devices on the shadow UsbManager and sets two bonded devices on the shadow of
 * the default Bluetooth adapter. The test class runs it after creating the App, so the plugin's
 * device lists find exactly these devices. In each pair the first device is the reader the tests
 * expect in answers, and the second is one they expect to be left out.
 */
package com.cyvivel.cardreader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The card readers around the app (Start: -Dsetup=com.cyvivel.cardreader.CardReaders): a reader on
 * USB beside a device of another maker, a reader paired over Bluetooth LE beside a paired classic
 * device, and the Bluetooth permissions granted.
 */
public class CardReaders implements Runnable {

    /**
     * The USB device name, which getUsbCardReaders answers as the reader's address.
     */
    public static final String USB_READER = "/dev/bus/usb/001/002";
    /**
     * Also written to the mtscra.readers property by the test and sent as deviceId in its BLE
     * calls.
     */
    public static final String BLE_READER = "00:11:22:AA:BB:CC";

    @Override
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);

        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The true argument marks the device as already permitted, so no permission request is
        // needed for it.
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice(USB_READER, 2049, 28, "USB Card Reader"), true);
        // A device with another vendor id, which the reader list must not show.
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", 1133, 49271, "USB Mouse"), true);

        // LinkedHashSet keeps the order of adding, so the LE reader stays first.
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        bonded.add(bluetoothDevice(BLE_READER, "tDynamo-BBCC", BluetoothDevice.DEVICE_TYPE_LE));
        // A classic device, which the LE device list must not show.
        bonded.add(bluetoothDevice("00:11:22:33:44:55", "Speaker", BluetoothDevice.DEVICE_TYPE_CLASSIC));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
    }

    private static UsbDevice usbDevice(String name, int vendorId, int productId, String product) {
        // Class, subclass and protocol are 0 and no configurations are given; only name, vendor
        // id, product id and product string vary per device.
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", product, "1.0",
                new UsbConfiguration[0], "0001", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    private static BluetoothDevice bluetoothDevice(String address, String name, int type) {
        // Name and type are set on the shadow, since the device is created from its address alone.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        return device;
    }
}
