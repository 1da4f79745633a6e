/*
 * Prepares Robolectric's Bluetooth before the plugin searches for readers: the connect and scan
 * permissions are granted, the adapter is turned on, and its bonded set is set to the LE readers
 * built from the property.
 */
package com.cyvivel.plugins.bbpos;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The BBPOS readers around the app (Start: -Dsetup=com.cyvivel.plugins.bbpos.BbposReaders): Bluetooth
 * on and its permissions granted, and each reader that -Dbbdevice.readers names paired with the phone
 * as a Bluetooth LE device.
 */
public class BbposReaders implements Runnable {

    @Override
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // LinkedHashSet keeps the property's order in the bonded set.
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        int n = 0;
        // Names are comma-separated and blank entries skipped, so an unset property yields no
        // readers.
        for (String name : System.getProperty("bbdevice.readers", "").split(",")) {
            if (!name.isBlank()) {
                // n counts only kept names, so two readers get 00:11:22:33:44:01 and
                // 00:11:22:33:44:02 in name order.
                BluetoothDevice device = ShadowBluetoothDevice.newInstance(String.format("00:11:22:33:44:%02X", ++n));
                shadowOf(device).setName(name.trim());
                shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
                shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
                bonded.add(device);
            }
        }
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(bonded);
    }
}
