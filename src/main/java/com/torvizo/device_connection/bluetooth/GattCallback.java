/*
 * Receives GATT events for the manager's connection and moves it forward: a successful connect
 * triggers service discovery, discovery leads to characteristic setup, and notified or read values
 * go to the manager's frame assembler. Failures and disconnects set the status to DISCONNECTED,
 * and some of those branches also close and drop the manager's gatt. Incoming data is processed
 * under the manager's lock with the writing flag raised, and sendCommand polls that flag before it
 * sends.
 */
package com.torvizo.device_connection.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.torvizo.device_connection.StringUtils;

public final class GattCallback extends BluetoothGattCallback {
  public final VP3350BluetoothManager manager;

  public GattCallback(VP3350BluetoothManager manager) {
    this.manager = manager;
  }

  /**
   * Holds manager.lock for the whole call, and writing stays true throughout so sendCommand waits.
   * Every return path resets writing, including the early returns that drop null or empty values.
   */
  public final void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
    synchronized (this.manager.lock) {
       this.manager.writing = true;
       Log.i("Bluetooth Manager", "##Data Received from BLE = " + StringUtils.getHexStringFromBytes(characteristic.getValue()));
       byte[] bls = characteristic.getValue();
       if (bls == null) {
          this.manager.writing = false;
          return;
       }
       if (bls.length == 0) {
          this.manager.writing = false;
          return;
       }

       this.manager.characteristicChanged = true;
       try {
          // The 50 ms pause happens while the lock is held, so a reader whose wait step ends
          // cannot take the lock back during it.
          Thread.sleep(50L);
       }catch (InterruptedException ie){}

       Log.i("Bluetooth Manager", "## Adding data to buffer = " + StringUtils.getHexStringFromBytes(bls));
       // handleIncomingData synchronizes on the same lock again; Java monitors are reentrant, so
       // this nests instead of blocking.
       VP3350BluetoothManager.handleIncomingData(this.manager, bls);
       this.manager.writing = false;
    }
  }

  @Override
  public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    // Only values from the notify characteristic are logged here, but every changed characteristic
    // is passed on to handleCharacteristic.
    if (VP3350BluetoothManager.notifyCharUuid.equals(characteristic.getUuid())) {
      byte[] data = characteristic.getValue();
      Log.i("Bluetooth Manager", "Data received (notification): " + new String(data));
    }

    handleCharacteristic(characteristic);
  }

  @Override
  public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    super.onCharacteristicRead(gatt, characteristic, status);
    if (status == BluetoothGatt.GATT_SUCCESS) {
       Log.d("Bluetooth Manager", "Characteristic read successfully " + characteristic.getUuid().toString());
       handleCharacteristic(characteristic);
   }else  {
       Log.d("Bluetooth Manager", "Characteristic read unsuccessful, status: " + status);
       this.manager.setConnectionStatus(ConnectionState.DISCONNECTED);
    }
  }

  @Override
  public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    super.onCharacteristicWrite(gatt, characteristic, status);
    if (status == BluetoothGatt.GATT_SUCCESS) {
      Log.d("Bluetooth Manager", "Characteristic written successfully " + characteristic.getUuid().toString());
    }
  }

  @Override
  public final void onConnectionStateChange(BluetoothGatt deviceGatt, int status, int newState) {
    super.onConnectionStateChange(deviceGatt, status, newState);
    // GATT_FAILURE tears down the stored connection; any other non-success status only marks the
    // state as disconnected and leaves gatt in place.
    if (status == BluetoothGatt.GATT_FAILURE) {
      this.manager.setConnectionStatus(ConnectionState.DISCONNECTED);
      if (this.manager.gatt != null) {
          this.manager.gatt.disconnect();
          this.manager.gatt.close();
          this.manager.gatt = null;
      }
      return;
    }
    if (status != BluetoothGatt.GATT_SUCCESS)  {
        this.manager.setConnectionStatus(ConnectionState.DISCONNECTED);
        return;
    }
    if (newState == BluetoothProfile.STATE_CONNECTED)  {
      // The callback's gatt replaces the stored one before discovery, so setupCharacteristics and
      // later writes use the connected instance.
      this.manager.gatt = deviceGatt;
      this.manager.gatt.discoverServices();
    }else if (newState == BluetoothProfile.STATE_DISCONNECTED)  {
       this.manager.setConnectionStatus(ConnectionState.DISCONNECTED);
      if (this.manager.gatt != null) {
        this.manager.gatt.disconnect();
        this.manager.gatt.close();
        this.manager.gatt = null;
        }
       this.manager.setConnectionStatus(ConnectionState.DISCONNECTED);
     }
  }

  @Override
  public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
    super.onServicesDiscovered(gatt, status);
    if (status != BluetoothGatt.GATT_SUCCESS) {
      this.manager.setConnectionStatus(ConnectionState.DISCONNECTED);
      gatt.disconnect();
      gatt.close();
      if (this.manager.gatt == gatt) this.manager.gatt = null;
      return;
    }
    // The status becomes CONNECTED only if setupCharacteristics finds the service and the
    // descriptor write is queued.
    VP3350BluetoothManager.setupCharacteristics(manager, gatt);
  }

  @Override
  public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
  }
}
