/*
 * Collects nearby Bluetooth LE devices that have a name and hands the list to a
 * DeviceScanListener. getPairedDevices first adds bonded LE devices, then starts an LE scan and
 * classic discovery, and a Handler timer stops both after SCAN_PERIOD; stopScan then delivers the
 * collected list. The scan callback appends into the same mScannedDevices list, de-duplicated by
 * address, so the bonded-device pass, the callback and the final report all share it. mScanning
 * guards stopScan so each scan is reported once. When permission or the LE scanner is missing, the
 * listener is called at once instead.
 */
package com.cyvivel.cardreader;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DeviceScanner {
    // Stops scanning after 5 seconds.
    private static final long SCAN_PERIOD = 5000;

    /**
     * Used by the scan callback for its permission checks; set once in the constructor.
     */
    private Context mContext;
    /**
     * True from the start of a scan until stopScan reports, and stopScan does nothing while it is
     * false.
     */
    private boolean mScanning;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that built
     * this scanner, and that thread must have one.
     */
    private Handler mHandler;
    private DeviceScanListener mListener;
    /**
     * Ordered list of distinct devices keyed by address. It is handed directly to the listener,
     * not copied.
     */
    private List<BluetoothDeviceInfo> mScannedDevices;
    private BluetoothAdapter mBluetoothAdapter;
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();

            if (!mScannedDevices.contains(device)) {
                // Without BLUETOOTH_CONNECT the device name cannot be read, so the result is
                // dropped silently.
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                String  deviceName = device.getName();
                // Devices with a null or empty name are skipped, and an address already in the
                // list is not added twice.
                if (!isDeviceAlreadyAdded(device) && deviceName != null && deviceName.length() > 0){
                    mScannedDevices.add(new BluetoothDeviceInfo(device.getAddress(),device.getName()));
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);

            for (ScanResult result : results) {
                BluetoothDevice device = result.getDevice();

                if (!mScannedDevices.contains(device)) {
                    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        // This return leaves the whole batch, so any later results in it are
                        // dropped as well.
                        return;
                    }
                    String deviceName = device.getName();
                    if (!isDeviceAlreadyAdded(device) && deviceName != null && deviceName.length() > 0) {
                        mScannedDevices.add(new BluetoothDeviceInfo(device.getAddress(), deviceName));
                    }
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    /**
     * Takes the adapter from the system BluetoothManager, and every scan method uses that adapter.
     */
    public DeviceScanner(Context context, DeviceScanListener listener) {
        mContext = context;
        mHandler = new Handler();
        mListener = listener;
        mScannedDevices = new ArrayList<BluetoothDeviceInfo>();
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    public void startBLEScan(Context context) {
        // Starts only when no scan is running and the adapter is enabled. The list is cleared so
        // each scan reports fresh results.
        if (!mScanning && mBluetoothAdapter.isEnabled()) {
            mScannedDevices.clear();
            startScan(true,context);
        }
    }


    public void stopBLEScan(Context context) {
        if (mScanning) {
            startScan(false,context);
        }
    }

    /**
     * Scans for Bluetooth Devices for a period of time.
     */
    private void startScan(boolean enable,Context context) {
        BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        // With no LE scanner, for example when Bluetooth is off, nothing starts and mScanning
        // stays unchanged.
        if (bluetoothLeScanner == null)
            return;

        if (enable) {
            // The stop timer is posted before the permission check below, so stopScan still runs
            // five seconds later.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopScan(context);
                }
            }, SCAN_PERIOD);

            // Set before the permission check, so that even when the scan never starts, the
            // timer's stopScan still reports the list, which may be empty.
            mScanning = true;

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            bluetoothLeScanner.startScan(mScanCallback);
        } else {
            stopScan(context);
        }
    }

    public void getPairedDevices(boolean enable,Context context){
        BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        // Without BLUETOOTH_CONNECT the listener receives the current list right away, and for a
        // new scanner that list is empty.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            mListener.onDeviceScanResult(mScannedDevices);
            return;
        }
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        // With no LE scanner available, the list is likewise reported at once.
        if (bluetoothLeScanner == null) {
            mListener.onDeviceScanResult(mScannedDevices);
            return;
        }

        if (enable) {
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    // Only bonded devices of LE type are added, so classic and dual-mode bonded
                    // devices are skipped.
                    if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                        String deviceName = device.getName();
                        if (!isDeviceAlreadyAdded(device) && deviceName != null && deviceName.length() > 0){
                            mScannedDevices.add(new BluetoothDeviceInfo(device.getAddress(),deviceName));
                        }
                    }
                }
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // stopScan reports the list before discovery is cancelled.
                    stopScan(context);
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    mBluetoothAdapter.cancelDiscovery();
                }
            }, SCAN_PERIOD);
            mScanning = true;
            // Without BLUETOOTH_SCAN the LE scan is not started, but the timer still reports the
            // bonded devices collected above.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                bluetoothLeScanner.startScan(mScanCallback);
            }
            // startDiscovery is called whatever the outcome of the permission check above.
            mBluetoothAdapter.startDiscovery();
        } else {
            stopScan(context);
        }
    }

    private void stopScan(Context context) {
        BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner != null) {
            if (mScanning) {
                // Even without permission, mScanning is cleared and the list is still reported, so
                // the listener receives a result on this path too.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    mScanning = false;
                    mListener.onDeviceScanResult(mScannedDevices);
                    return;
                }
                bluetoothLeScanner.stopScan(mScanCallback);
                // Cleared before the listener is notified, so a second stopScan from the timer or
                // from stopBLEScan reports nothing.
                mScanning = false;
                mListener.onDeviceScanResult(mScannedDevices);
            }
        }
    }

    /**
     * Compares each stored id with the device's address in a linear search, returning true as soon
     * as one matches; the cost grows with the list length.
     */
    private boolean isDeviceAlreadyAdded(BluetoothDevice bluetoothDevice) {
        for (BluetoothDeviceInfo bluetoothDeviceInfo: mScannedDevices) {
            if (bluetoothDeviceInfo.getId().equals(bluetoothDevice.getAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called once per finished scan, or at once when permission or the scanner is missing, always
     * with the shared list.
     */
    public interface DeviceScanListener {
        void onDeviceScanResult(List<BluetoothDeviceInfo> devices);
    }

    /**
     * id holds the Bluetooth address, and name holds the non-empty device name at the time the
     * device was collected.
     */
    public static class BluetoothDeviceInfo {
        private String id;
        private String name;

        public BluetoothDeviceInfo(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
