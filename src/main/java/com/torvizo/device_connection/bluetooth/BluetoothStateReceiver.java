/*
 * Listens to system Bluetooth broadcasts and reports DISCONNECTED through the manager's
 * setConnectionStatus. Both constructors turn either reader manager into the same pair: a status
 * sink and a lookup of its current GATT link.
 */
package com.torvizo.device_connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Marks the reader link disconnected when Bluetooth is switched off or the reader's bond is
 * removed. Pairing requests are left to the system's own dialog.
 */
public final class BluetoothStateReceiver extends BroadcastReceiver {
    private final Consumer<ConnectionState> manager;
    /**
     * A Supplier, so the manager's gatt field is read at each broadcast rather than when the
     * receiver is built.
     */
    private final Supplier<BluetoothGatt> reader;

    public BluetoothStateReceiver(VP3300BluetoothManager manager) {
        this.manager = manager::setConnectionStatus;
        this.reader = () -> manager.gatt;
    }

    public BluetoothStateReceiver(VP3350BluetoothManager manager) {
        this.manager = manager::setConnectionStatus;
        this.reader = () -> manager.gatt;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A missing extra reads as -1, which matches no state, so the broadcast is ignored.
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
            // Bluetooth switched off ends the link whichever device was connected.
            manager.accept(ConnectionState.DISCONNECTED);
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)
                && intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1) == BluetoothDevice.BOND_NONE
                && isReader(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {
            manager.accept(ConnectionState.DISCONNECTED);
        }
    }

    /** Without a link to a reader, any removed bond counts. */
    private boolean isReader(BluetoothDevice device) {
        BluetoothGatt gatt = reader.get();
        // Matches by BluetoothDevice.equals. A bond event without a device gives false while a
        // link exists.
        return gatt == null || gatt.getDevice().equals(device);
    }
}
