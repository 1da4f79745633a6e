/*
 * Connects over Bluetooth LE to a payment device found by its advertised name and carries bytes to
 * and from it. The constructor checks the adapter, then beginConnect arms a scan timeout,
 * registers an adapter-state receiver and starts a filtered scan. The first scan result opens
 * GATT, and gattCallback then runs the chain connect, requestMtu, discoverServices,
 * discoverCharacteristics and enableNotifications. The result goes to the inherited listener only
 * when the descriptor write completes. Incoming notifications are appended to the shared buffer
 * that read drains. Writes are sent one at a time, gated by writePermit, which
 * onCharacteristicWrite releases. The static connectInProgress flag separates a failed connection
 * attempt from a later drop.
 */
package com.tellalix.chipdnamobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * BluetoothLE implementation of {@link TransportPort}
 */
class BluetoothLePort extends TransportPort {
    /**
     * Service and characteristic identifiers looked up in discoverCharacteristics; a device
     * lacking any of them fails the connection with ConnectionFailed.
     */
    private final static UUID SERVICE_UUID = UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb");
    private final static UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0000ffa1-0000-1000-8000-00805f9b34fb");
    private final static UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000ffa2-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Client Characteristic Configuration descriptor (0x2902); writing it on the device
     * switches notifications on or off.
     */
    private final static UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Requested right after connecting; service discovery starts only once onMtuChanged reports
     * success, so a refused MTU ends the connection attempt.
     */
    private final static int REQUESTED_MTU = 517;
    /**
     * Used when the constructor is given a timeout of 0.
     */
    private final static int DEFAULT_SCAN_TIMEOUT_MS = 5000;
    /**
     * Static, so all instances share it. It is true from beginConnect until onDescriptorWrite or
     * unregisterStateReceiver clears it. While true, a disconnect is reported as
     * onConnectionChanged(false) and stateReceiver ignores the adapter turning off; once false,
     * both report onDisconnected.
     */
    private static volatile boolean connectInProgress = false;
    private final BluetoothLeScanner scanner;
    private final Context context;
    private final BluetoothManager bluetoothManager;
    /**
     * Single permit: writeBytes takes it before each characteristic write and
     * onCharacteristicWrite returns it, so at most one write is outstanding at a time.
     */
    private final Semaphore writePermit = new Semaphore(1);
    /**
     * True while a scan runs; both the first scan result and the timeout task check it so that
     * only one of them stops the scan.
     */
    private boolean scanning;
    /**
     * Set only by a confirmed descriptor write on the notify characteristic; isOpen requires it,
     * so the port counts as open only after notifications are on.
     */
    private boolean notificationsEnabled;
    private BluetoothGatt gatt;
    /**
     * Counts reconnect attempts made after status 133; on the fourth such failure the connection
     * is given up.
     */
    private int retryCount = 0;
    private BluetoothGattCharacteristic writeChar;
    private BluetoothGattCharacteristic notifyChar;
    /**
     * The scan filter from scanForDevice limits results to the named device, so the first result
     * is taken as the target.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Stopping the scan and clearing the flag first makes the timeout task in beginConnect
            // do nothing once a device has been found.
            if (scanning) {
                scanner.stopScan(scanCallback);
                scanning = false;
            }

            BluetoothDevice device = result.getDevice();
            // autoConnect false asks for a direct connection, and TRANSPORT_LE forces LE on
            // dual-mode devices.
            device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        }
    };
    /**
     * Each step of the connection chain is started from the completion of the previous one, and
     * any failure along the way ends in handleDisconnected.
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Stored here so that the later callbacks, isOpen and writeBytes use this
                    // connection.
                    BluetoothLePort.this.gatt = gatt;
                    gatt.requestMtu(REQUESTED_MTU);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (notificationsEnabled) {
                        disableNotifications();
                    }

                    handleDisconnected();
                }

            } else if (status == 133) {
                // generic GATT error: retry the connection a limited number of times
                if (retryCount < 3) {
                    // Closes the failed handle and reconnects the same device with the same
                    // callback; retries happen while retryCount is 0, 1 or 2, so at most three.
                    Timber.i("Connection failed on attempt %d, retrying", retryCount + 1);
                    retryCount++;
                    BluetoothDevice device = gatt.getDevice();
                    gatt.close();
                    device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                } else {
                    gatt.close();
                    handleDisconnected();
                }
            } else {
                // Any other status is treated as a failed or lost connection.
                gatt.close();
                handleDisconnected();
            }
        }

        // Closes and clears gatt, then reports the result. The connectInProgress check must run
        // before unregisterStateReceiver, because that call resets the flag. During a connect,
        // isOpen() is false here since gatt was just cleared.
        private void handleDisconnected() {
            if (BluetoothLePort.this.gatt != null) {
                BluetoothLePort.this.gatt.close();
            }

            BluetoothLePort.this.gatt = null;

            if (connectInProgress) {

                unregisterStateReceiver();

                listener.onConnectionChanged(isOpen());
            } else {
                unregisterStateReceiver();
                listener.onDisconnected();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Service discovery is started only after the MTU change succeeds.
                gatt.discoverServices();
            } else {
                Timber.i("MTU change failed");
                gatt.disconnect();
                handleDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    // Must run first: enableNotifications relies on notifyChar, which
                    // discoverCharacteristics sets.
                    discoverCharacteristics();
                    enableNotifications();
                } catch (PaymentDeviceException e) {
                    gatt.disconnect();
                    handleDisconnected();
                }
            } else {
                Timber.i("Service discovery failed");
                gatt.disconnect();
                handleDisconnected();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only writes to the notify characteristic's descriptor change
                // notificationsEnabled.
                if (descriptor.getCharacteristic().equals(getNotifyCharacteristic())) {
                    if (descriptor.getValue() == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) {
                        notificationsEnabled = true;
                    } else if (descriptor.getValue() == BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) {
                        notificationsEnabled = false;
                    }
                }
            }

            // Fires on every descriptor write, failed or not; this is where a connect attempt
            // reports its outcome and leaves the connecting phase.
            listener.onConnectionChanged(isOpen());
            connectInProgress = false;
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Bytes arrive in notification-sized pieces and accumulate in the buffer until read()
            // takes them.
            final byte[] payload = characteristic.getValue();
            getBuffer().addBytes(payload, payload.length);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Released whatever the status, so a failed write does not block the next one.
            writePermit.release();
        }

        // Turns notifications on in two steps: locally with setCharacteristicNotification, then on
        // the device through the descriptor write, whose completion arrives in onDescriptorWrite.
        // Each failure throws ConnectionFailed, which onServicesDiscovered catches and turns into
        // a disconnect.
        private void enableNotifications() throws PaymentDeviceException {
            if (getGatt() == null || getNotifyCharacteristic() == null) {
                throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);
            }

            if (!getGatt().setCharacteristicNotification(getNotifyCharacteristic(), true)) {
                throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);
            }

            BluetoothGattDescriptor descriptor = getNotifyCharacteristic()
                    .getDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID);

            if (descriptor == null) {
                throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);
            }

            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            getGatt().writeDescriptor(descriptor);
        }

        // Mirror of enableNotifications that returns quietly instead of throwing, because it runs
        // while the link is already going down.
        private void disableNotifications() {
            if (getGatt() == null || getNotifyCharacteristic() == null) {
                return;
            }

            if (!getGatt().setCharacteristicNotification(getNotifyCharacteristic(), false)) {
                return;
            }

            BluetoothGattDescriptor descriptor = getNotifyCharacteristic()
                    .getDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID);

            if (descriptor == null) {
                return;
            }

            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            getGatt().writeDescriptor(descriptor);
        }
    };
    /*
     * Open a connection to a terminal
     * context Used to register the bluetooth state receiver and to connect to the device
     * deviceName The broadcast name of the device to scan for
     * timeoutMillis Scan timeout period in milliseconds, 0 for the default
     * bluetoothManager An instance of BluetoothManager
     */
    BluetoothLePort(Context context,
                    String deviceName,
                    int timeoutMillis,
                    BluetoothManager bluetoothManager,
                    CommsSettings settings) throws PaymentDeviceException {
        // The constructor only starts the connection: it returns once scanning has begun, and the
        // outcome reaches the listener through the callbacks.
        super(settings);

        this.context = context;
        this.bluetoothManager = bluetoothManager;

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.BluetoothNotSupported);
        }

        if (!bluetoothAdapter.isEnabled()) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.BluetoothNotEnabled);
        }

        scanner = bluetoothAdapter.getBluetoothLeScanner();

        // For example, 0 becomes 5000 ms, while 8000 is used unchanged.
        int timeout = timeoutMillis == 0 ? DEFAULT_SCAN_TIMEOUT_MS : timeoutMillis;

        beginConnect(deviceName, timeout);
    }

    protected BluetoothGatt getGatt() {
        return gatt;
    }

    protected BluetoothGattCharacteristic getWriteCharacteristic() {
        return writeChar;
    }

    protected BluetoothGattCharacteristic getNotifyCharacteristic() {
        return notifyChar;
    }

    /**
     * The timeout runs on a one-thread scheduler. shutdown() does not cancel the already scheduled
     * task, because a ScheduledThreadPoolExecutor still runs delayed tasks after shutdown by
     * default, and it lets the thread end afterwards.
     */
    private void beginConnect(String deviceName, int timeoutMillis) {
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

        executor.schedule(() -> {

            // Acts only if no result has stopped the scan yet; the failure is reported only when
            // no GATT connection exists.
            if (scanning) {
                scanner.stopScan(scanCallback);

                if (getGatt() == null) {
                    listener.onConnectionChanged(isOpen());
                    unregisterStateReceiver();
                }
            }
        }, timeoutMillis, TimeUnit.MILLISECONDS);
        executor.shutdown();

        // Set before the receiver is registered, so an adapter switching off mid-connect is not
        // reported as a drop by stateReceiver.
        connectInProgress = true;

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(stateReceiver, filter);
        Timber.i("BLE - register receiver");
        scanForDevice(deviceName);
    }

    /**
     * Scans in low-latency mode for devices advertising exactly deviceName; the scanning guard
     * keeps a second scan from starting on the same callback.
     */
    private void scanForDevice(String deviceName) {
        List<ScanFilter> filters = Collections.singletonList(
                new ScanFilter.Builder()
                        .setDeviceName(deviceName)
                        .build());

        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        if (!scanning) {
            scanner.startScan(filters, settings, scanCallback);
            scanning = true;
        }
    }

    /**
     * Fails with ConnectionFailed if gatt, the service or either characteristic is missing.
     * WRITE_TYPE_DEFAULT means write with response, so onCharacteristicWrite, which frees
     * writePermit, arrives only after the device acknowledges.
     */
    protected void discoverCharacteristics() throws PaymentDeviceException {
        if (getGatt() == null) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);
        }

        BluetoothGattService payment = getGatt().getService(SERVICE_UUID);

        if (payment == null) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);
        }

        writeChar = payment.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
        notifyChar = payment.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID);

        if (getWriteCharacteristic() == null || getNotifyCharacteristic() == null) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);
        }

        getWriteCharacteristic().setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    /**
     * Blocks until the previous write has completed. If the wait is interrupted, the interrupt
     * flag is restored and the write fails.
     */
    private void writeBytes(byte bytes[]) throws BluetoothLeIOException {
        if (!isOpen()) {
            throw new BluetoothLeIOException();
        }

        try {
            writePermit.acquire();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new BluetoothLeIOException();
        }

        getWriteCharacteristic().setValue(bytes);
        getGatt().writeCharacteristic(getWriteCharacteristic());
    }

    @Override
    boolean isOpen() {
        if (getGatt() == null) {
            return false;
        }

        BluetoothDevice device = getGatt().getDevice();

        return bluetoothManager.getConnectedDevices(BluetoothGatt.GATT)
                .contains(device) && notificationsEnabled;
    }

    @Override
    ArrayList<Integer> read() throws PortCommsIOException {
        return getBuffer().readAll();
    }

    @Override
    void write(byte[] message) throws BluetoothLeIOException {
        writeBytes(message);
    }

    @Override
    void writeRange(byte[] message, int offset, int length) throws PortCommsIOException {
        byte[] trimmed = new byte[length];
        System.arraycopy(message, offset, trimmed, 0, length);
        writeBytes(trimmed);
    }

    @Override
    void closePort() {
        Timber.i("BLE -close");
        if (getGatt() != null) {
            getGatt().disconnect();
        }

        markClosed();
        writePermit.release();

        unregisterStateReceiver();
    }

    /**
     * Reports onDisconnected when the adapter turns off outside the connecting phase; other state
     * changes are ignored.
     */
    BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);

                if (state == BluetoothAdapter.STATE_OFF && !connectInProgress) {

                    Timber.i("connection cosed out of connecting state");

                    listener.onDisconnected();
                }
            }
        }
    };

    /**
     * Can be reached more than once, for example from both handleDisconnected and closePort; a
     * repeated unregister throws IllegalArgumentException, which is only logged.
     */
    void unregisterStateReceiver() {
        connectInProgress = false;
        try {
            context.unregisterReceiver(stateReceiver);
            Timber.i("unregistered bluetooth state receiver");
        } catch (IllegalArgumentException e) {
            Timber.w(e, "Failed to unregister bluetooth state receiver");
        }
    }
}
