/*
 * Reacts to BLE scan events for the manager: the first matching result stops the scan and starts a
 * GATT connection to that result's device. Batch results and scan failures are only logged.
 */
package com.torvizo.device_connection.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;
import java.util.logging.Logger;

public final class BleScanCallback extends ScanCallback {
  public final VP3350BluetoothManager manager;

  public BleScanCallback(VP3350BluetoothManager manager) {
    this.manager = manager;
  }

  @Override
  public final void onBatchScanResults(List results) {
    Logger.getLogger("Bluetooth Manager").warning(results.toString());

  }

  @Override
  public final void onScanFailed(int err) {
    // err is the platform's scan failure code; nothing is retried and the manager's scanning flag
    // is left unchanged.
    Logger.getLogger("Bluetooth Manager").warning("Scan Failed " + err);

  }

  @Override
  public final void onScanResult(int type, ScanResult result) {
    manager.stopScan();
    BluetoothDevice device = result.getDevice();
    VP3350BluetoothManager.connectToDevice(manager, device);

  }
}
