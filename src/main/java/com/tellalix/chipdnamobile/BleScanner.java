/*
 * Scans for Bluetooth LE devices for a fixed time and collects those whose names
 * DeviceModelDetector accepts, keyed by name. startScan takes a one-permit semaphore, starts a
 * fresh results map and schedules a task that releases the permit and stops the scan after
 * scanDurationMs. getScanResults waits on that permit while a scan runs, so it returns the map
 * only after the timer fires. isPairedDevice separately checks the adapter's bonded devices.
 */
package com.tellalix.chipdnamobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

class BleScanner {

    private final BluetoothLeScanner scanner;
    /**
     * Set true by startScan and false by the timer task; a startScan call while it is true does
     * nothing.
     */
    private boolean scanning;
    private final int scanDurationMs;
    private Map<String, BluetoothDevice> scanResults;
    /**
     * One permit, held for the whole scan window and released only by the scheduled task.
     */
    private final Semaphore scanLock = new Semaphore(1);

    BleScanner(BluetoothLeScanner scanner, int scanDurationMs){
        this.scanner = scanner;
        this.scanDurationMs = scanDurationMs;
    }

    public Map<String, BluetoothDevice> getScanResults(){
        if(scanning) {
            try {
                // Acquiring and at once releasing waits for the scan window to end without keeping
                // the permit; after an interrupt it returns straight away with the map as filled
                // so far.
                scanLock.acquire();
            }catch(InterruptedException e){
                Thread.currentThread().interrupt();
            }
            scanLock.release();
        }
        return scanResults;
    }

    public void startScan(){
        if(!scanning) {
            try {
                scanLock.acquire();
            }catch(InterruptedException e){
                Thread.currentThread().interrupt();
            }
            scanResults = new HashMap<>();
            // A new single-thread scheduler per scan; shutdown right after scheduling still lets
            // the delayed task run, and then the thread ends.
            ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
            executor.schedule(() -> {
                scanLock.release();
                scanning = false;
                scanner.stopScan(scanCallback);
            }, scanDurationMs, TimeUnit.MILLISECONDS);
            executor.shutdown();
            scanning = true;
            scanner.startScan(scanCallback);
        }
    }

    private final ScanCallback scanCallback = new ScanCallback(){
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if(DeviceModelDetector.isChbName(result.getDevice().getName()) || DeviceModelDetector.isIdtechName(result.getDevice().getName())) {
                // Devices that share a name overwrite each other, so the map keeps the last result
                // seen per name.
                scanResults.put(result.getDevice().getName(), result.getDevice());
            }
        }
    };

    public static boolean isPairedDevice(BluetoothManager bluetoothmanager, String selectedBleMacAddress) {

        BluetoothAdapter bluetoothAdapter = bluetoothmanager.getAdapter();
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        if ( !bondedDevices.isEmpty() ) {
            for ( BluetoothDevice bt : bondedDevices )
            {
                // Compares the given string with each bonded device's name, skipping devices that
                // have no name.
                if(bt.getName() != null && bt.getName().equals(selectedBleMacAddress)) {
                    Timber.d("Found paired device %s",bt.getName());
                    return true;
                }
            }
        }
        return false;
    }

}
