/*
 * Drives a Bluetooth LE link to the reader and rebuilds whole response packets from its
 * notification chunks. discoverDevice connects to a bonded device by name or starts a
 * name-filtered scan whose first result is connected; GattClientCallback then discovers the
 * service, enables notifications and marks the link Connected. sendCommand writes a command in
 * 20-byte pieces and waits for a reply, while notifications pass through processCharacteristic
 * into addReceivedData, which reassembles framed packets and wakes any waiter. read(long) then
 * drains the completed packets. The chunk and packet lists and the responseReady flag are shared
 * between the GATT callback thread and callers and guarded by lock.
 */
package com.torvizo.device_connection.bluetooth;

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
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.torvizo.device_connection.IDeviceConnectionManagement;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

public class VP3300BluetoothManager implements IDeviceConnectionManagement {
    /**
     * Single shared instance handed out by getInstance and by the factory.
     */
    private static VP3300BluetoothManager instance;
    private final Context context;
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Monitor guarding pendingChunks, completedPackets, receivedBuffer and responseReady;
     * addReceivedData notifies on it, and the send and read paths wait on it in 20 ms steps.
     */
    private final Object lock = new Object();
    BluetoothGatt gatt;
    private ChangeListener listener;
    private HashMap devicesByName;
    private HashMap discoveredDevices;
    private BluetoothLeScanner scanner;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * True from starting an LE scan until stopScan; discoverDevice refuses to start another
     * discovery while it is set.
     */
    private boolean scanning;
    private BtleScanCallback scanCallback = new BtleScanCallback();
    /**
     * Main-looper handler used only to schedule the 60-second scan stop.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GattClientCallback gattCallback = new GattClientCallback();
    private String status = "Disconnected";
    /**
     * Set by processCharacteristic while an incoming chunk is handled; sendCommand polls it so a
     * new command is not written in the middle of a reception.
     */
    private volatile boolean sending = false;
    /**
     * Raised for every non-empty incoming chunk and cleared when a chunk does not start a framed
     * packet; listenForBLEDataOnThread watches it.
     */
    public boolean characteristicChanged = false;
    public boolean cancelFlag = false;
    /**
     * Chunks of the packet still being assembled, in arrival order.
     */
    private final ArrayList<byte[]> pendingChunks = new ArrayList<>();
    private static final UUID writeCharacteristicUuid = UUID.fromString("00002A80-0000-1000-8000-00805F9B34FB");
    /**
     * Write and notify share one UUID, so both lookups in onServicesDiscovered return the same
     * characteristic.
     */
    private static final UUID notifyCharacteristicUuid = UUID.fromString("00002A80-0000-1000-8000-00805F9B34FB");
    private static final UUID serviceUuid = UUID.fromString("00001820-0000-1000-8000-00805F9B34FB");
    /**
     * Whole packets split off by addReceivedData, waiting for a read to collect them.
     */
    private final ArrayList<byte[]> completedPackets = new ArrayList<>();
    /**
     * Set when a packet completes or when the listener thread's second runs out; read consumes it,
     * while sendCommand leaves it set.
     */
    private boolean responseReady = false;
    /**
     * Upper bound on the bytes read(long) returns from one call.
     */
    public static int MAXBUFFERSIZE = 20000;
    byte[] receivedBuffer;

    /**
     * Builds the XML reply for a connect attempt: any "Error" substring in connectionData selects
     * the error form with code 003406, otherwise the success form with 000000; name appears in the
     * text either way.
     */
    public static String getConnectionResponses(String connectionData, String name) {

        if (connectionData.contains("Error")) {
            return "<RStream>\n" +
                    "<CmdResponse>\n" +
                    "<ResponseOrigin>Client</ResponseOrigin>\n" + "<DSIXReturnCode>003406 </DSIXReturnCode>\n" + "<CmdStatus>" + "Error" + "</CmdStatus>\n" + "<TextResponse>COULD NOT CONNECT TO DEVICE - " + name + "</TextResponse>\n" + "</CmdResponse>\n" + "</RStream>";
        } else {
            return "<RStream>\n" +
                    "<CmdResponse>\n" +
                    "<ResponseOrigin>Client</ResponseOrigin>\n" + "<DSIXReturnCode>000000</DSIXReturnCode>\n" + "<CmdStatus>" + "Success" + "</CmdStatus>\n" + "<TextResponse>CONNECTED TO DEVICE - " + name + "</TextResponse>\n" + "</CmdResponse>\n" + "</RStream>";
        }
    }

    /**
     * Lazily creates the singleton on the first call; later calls return it and ignore their
     * context argument.
     */
    public static VP3300BluetoothManager getInstance(Context paramContext) {
        if (instance == null)
            instance = new VP3300BluetoothManager(paramContext);
        return instance;
    }


    /**
     * Field initialisers run before the constructor body, so this receiver already exists when the
     * constructor registers it.
     */
    protected final BroadcastReceiver mBluetoothReceiver = new BluetoothStateReceiver(this);
    
    /**
     * Looks up the adapter and always listens for pairing requests and bond-state changes; adapter
     * state changes are added to the filter only when the adapter is missing or off, or the device
     * lacks LE support.
     */
    public VP3300BluetoothManager(Context context) {
        this.context = context;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager.getAdapter();
        boolean hasSystemFeature = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled() || !hasSystemFeature) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        }
        // Register for broadcasts on BluetoothAdapter state change and pairing status changes
        context.registerReceiver(mBluetoothReceiver, filter);
    }
    @Override
    public void setCancelFlag(boolean flag) {
        this.cancelFlag = flag;
    }

    @Override
    public boolean discoverUSBDevice(int productId, int venderId) {
        return false;
    }

    /**
     * Appends a chunk, rebuilds receivedBuffer from all pending chunks, then checks for a complete
     * framed packet. Example: with 0x00 0x20 in header bytes 12-13 the packet is 32 + 16 = 48
     * bytes, so chunks of 20, 20 and 8 bytes leave it waiting twice and hand it over on the third.
     * Returns true in every case.
     */
    protected boolean addReceivedData(byte[] receivedData) {
        synchronized (lock) {
            // Null data returns at once without touching the buffers.
            if (receivedData == null || pendingChunks == null)
                return true;
            pendingChunks.add(receivedData);

            int length = pendingChunks.size();
            int totalLength = 0;
            for (int i = 0; i < length; i++) {
                totalLength += pendingChunks.get(i).length;
            }

            receivedBuffer = new byte[totalLength];
            int lengthOfReceivedBuff = 0;

            for (int i = 0; i < length; i++) {
                System.arraycopy(pendingChunks.get(i), 0, receivedBuffer, lengthOfReceivedBuff, pendingChunks.get(i).length);

                lengthOfReceivedBuff += pendingChunks.get(i).length;
            }

            // packet length is read from bytes 12-13 of the header, plus 16 bytes of framing
            if (lengthOfReceivedBuff >= 14 && (receivedBuffer[0] == 0x56)) {
                int packetLength = (((receivedBuffer[12] & 0xFF) << 8) | (receivedBuffer[13] & 0xFF)) + 16;
                // A shorter buffer keeps its chunks and waits for more; an exact match becomes one
                // completed packet and wakes waiters.
                if (lengthOfReceivedBuff >= packetLength) {
                    if (lengthOfReceivedBuff == packetLength) {
                        completedPackets.add(receivedBuffer);
                        pendingChunks.clear();
                        responseReady = true;
                        lock.notifyAll();
                    } else {
                        // Extra bytes belong to the next packet: the first packetLength bytes are
                        // handed over and the rest become the only pending chunk. Example: 60
                        // bytes against a 48-byte packet leave 12 pending, which are checked again
                        // only when the next chunk arrives.
                        byte[] firstPacket = new byte[packetLength];
                        System.arraycopy(receivedBuffer, 0, firstPacket, 0, packetLength);
                        completedPackets.add(firstPacket);
                        byte[] remainingBytes = new byte[lengthOfReceivedBuff - packetLength];
                        System.arraycopy(receivedBuffer, packetLength, remainingBytes, 0, remainingBytes.length);
                        pendingChunks.clear();
                        pendingChunks.add(remainingBytes);
                        responseReady = true;
                        lock.notifyAll();
                    }
                }
                return true;
            }
            // Reached when fewer than 14 bytes are buffered or the first byte is not 0x56; the
            // chunks stay pending and characteristicChanged is cleared.
            characteristicChanged = false;
        }
        return true;

    }

    /**
     * Closes any earlier GATT client before opening a new one with autoConnect on, so one
     * connection is held at a time. discoverServices is called again from onConnectionStateChange
     * once the link is up.
     */
    protected void connectDevice(BluetoothDevice device) {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }

        gatt = device.connectGatt(context, true, gattCallback);
        gatt.discoverServices();
    }

    @Override
    public String connectionStatus() {
        return status;
    }

    @Override
    public void disconnect() {
        // The status is set first, so listeners hear of the disconnect even when no GATT client
        // exists.
        setConnectionStatus(ConnectionState.DISCONNECTED);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    /**
     * When a bonded device's name equals deviceId exactly, connects to it and returns the
     * reflective isConnected() result. Otherwise returns true as soon as a scan filtered on that
     * name starts, with the connection made later by BtleScanCallback. Returns false if a scan is
     * already running or no LE scanner is available. The second parameter is not read.
     */
    @Override
    public boolean discoverDevice(String deviceId, String disconnectDeviceId) {
        if (scanning)
            return false;
        discoveredDevices = new HashMap();
        devicesByName = new HashMap();

        Set<BluetoothDevice> set = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : set) {
            String deviceName = device.getName();
            if (deviceName != null && deviceName.equals(deviceId)) {
                discoveredDevices.put(device.getAddress(), device);
                devicesByName.put(deviceId, device);

                connectDevice(device);
                try {
                    // BluetoothDevice.isConnected is reached by reflection; any lookup or
                    // invocation failure counts as not connected.
                    Method method = device.getClass().getMethod("isConnected");
                    return (boolean) method.invoke(device);
                } catch (Exception e) {
                    return false;
                }
            }
        }

        List<ScanFilter> filter = new ArrayList<>();
        // The later setScanMode call overrides the first, so scans run in low-latency mode.
        ScanSettings setting = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null)
            return false;

        ScanFilter scanFilter = new ScanFilter.Builder().setDeviceName(deviceId).build();
        filter.add(scanFilter);

        // stopScan nulls the callback, so every scan after the first gets a fresh one.
        if (scanCallback == null) {
            scanCallback = new BtleScanCallback();
        }
        scanner.startScan(filter, setting, scanCallback);
        scanning = true;

        // Clearing all pending handler messages drops any earlier scan's timeout before the
        // 60-second stop is scheduled.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::stopScan, 60000);
        return true;
    }

    @Override
    public boolean getCancelFlag() {
        return cancelFlag;
    }

    /**
     * Builds the keepalive admin request that names the Bluetooth device; every other field is
     * fixed text.
     */
    @Override
    public String getConnectionRequest(String DeviceName) {
        return "<?xml version=\"1.0\"?>\n" +
                "<TStream>\n" +
                "\t<Admin>\n" +
                "<HostOrIP>Validation</HostOrIP><IpPort>9000</IpPort><MerchantID>" + "Validation" +
                "</MerchantID><UserTrace>Validation</UserTrace><POSPackageID>Validation</POSPackageID><ComPort>1</ComPort><SequenceNo>0010010010</SequenceNo><DisplayTextHandle>00190510</DisplayTextHandle>" +
                "\t\t<TranCode>BluetoothDeviceKeepalive</TranCode>\n" +
                "\t\t<SecureDevice>EMV_VP3300_TORVIZO</SecureDevice>\n" +
                "\t\t<BluetoothDeviceName>" + DeviceName + "</BluetoothDeviceName>\n" +
                "\t</Admin>\n" +
                "</TStream>";
    }

    /**
     * Passes deviceName as the text checked for "Error" and code as the name embedded in the
     * reply.
     */
    @Override
    public String getConnectionResponse(String deviceName, String code) {
        return getConnectionResponses(deviceName, code);
    }

    public ChangeListener getListener() {
        return listener;
    }

    public boolean isCancelFlag() {
        return cancelFlag;
    }

    /**
     * True only while the status text is exactly "Connected".
     */
    @Override
    public boolean isConnected() {
        return status.equals("Connected");
    }

    @Override
    public boolean isInterfaceEnabled() {
        if (bluetoothAdapter != null)
            return bluetoothAdapter.isEnabled();
        return  false;
    }

    /**
     * Waits up to millis for a completed packet, polling every 20 ms, then joins all completed
     * packets into one array and clears both buffers. Example: 1000 ms gives 50 polls, 30 ms gives
     * 2, and 0 is raised to 1. Returns an empty array when interrupted or when nothing arrived.
     */
    @Override
    public byte[] read(long millis) {
        synchronized (lock) {
            int totalLength = 0;
            byte[] data = new byte[MAXBUFFERSIZE];

            try {
                // loop here and wait for ready
                long maxretries = (millis / 20) + (millis % 20 == 0 ? 0 : 1);
                if (maxretries < 1)
                    maxretries = 1;

                for (int j = 0; j < maxretries; j++) {

                    // A set cancel flag is consumed once and the cancel command is written while
                    // the wait goes on.
                    if (cancelFlag) {
                        cancelFlag = false;
                        byte[] cancelCmd = BluetoothUtils.grsiP2Command((byte) 5, (byte) 1, new byte[]{});
                        writeRXCharacteristic_try3times(cancelCmd);
                    }

                    lock.wait(20);

                    if (responseReady) {
                        responseReady = false;
                        break;
                    }
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
                return "".getBytes();
            }
            // if no data from device send empty response
            if (completedPackets.size() <= 0) {
                return "".getBytes();
            }

            // response received
            int length = completedPackets.size();
            for (int i = 0; i < length; i++) {
                byte[] packet = completedPackets.get(i);
                // A packet that would pass MAXBUFFERSIZE ends the copy; it and any later packets
                // are dropped by the clear below.
                if (packet.length > data.length - totalLength)
                    break;
                System.arraycopy(packet, 0, data, totalLength, packet.length);

                totalLength += packet.length;
            }
            completedPackets.clear();
            pendingChunks.clear();
            byte[] buf = new byte[totalLength];
            System.arraycopy(data, 0, buf, 0, buf.length);
            return buf;
        }
    }

    protected void scanComplete() {
        if (discoveredDevices.isEmpty())
            return;

        for (String name : (Set<String>) discoveredDevices.keySet()) {
        }
    }

    /**
     * Returns false when not connected or when any chunk write fails; otherwise true, whether or
     * not a reply arrives within millis. responseReady is left set, so a following read(long) ends
     * on its first poll.
     */
    @Override
    public boolean sendCommand(byte[] commandBytes, int millis) {
        if (!isConnected())
            return false;
        // wait send previous done
        while (sending) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Old chunks, packets and the ready flag are dropped before writing, so the reply is not
        // mixed with earlier data.
        synchronized (lock) {
            pendingChunks.clear();
            completedPackets.clear();
            receivedBuffer = null;
            responseReady = false;
        }
        // Clears a stale cancel request so the following read does not cancel this new command.
        cancelFlag = false;
        if (!writeRXCharacteristic_try3times(commandBytes)) {
            return false;
        }
        synchronized (lock) {

            // loop here and wait for ready
            long maxretries = (millis / 20) + (millis % 20 == 0 ? 0 : 1);
            if (maxretries < 1)
                maxretries = 1;

            for (int i = 0; i < maxretries; i++) {

                try {
                    lock.wait(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return false;
                }
                if (responseReady) {
                    break;
                }

            }
        }
        return true;

    }

    /**
     * DISCONNECTED always applies; any other state is recorded only while a GATT client exists.
     * Each recorded change notifies the listener.
     */
    public void setConnectionStatus(ConnectionState connectionState) {
        if (connectionState == ConnectionState.DISCONNECTED) {
            status = connectionState.label;
            if (listener != null) {
                listener.onChange();
            }
            return;
        }
        if (gatt != null) {
            status = connectionState.label;
            if (listener != null) {
                listener.onChange();
            }
        }

    }

    public void setListener(ChangeListener changeListener) {
        listener = changeListener;
    }

    /**
     * Stops the scanner only while scanning with the adapter enabled, but always resets the
     * scanning flag and drops the callback so a new discovery can start.
     */
    protected void stopScan() {
        if (scanning) {
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && scanner != null) {
                scanner.stopScan(scanCallback);
                scanComplete();
            }
        }
        scanCallback = null;
        scanning = false;
    }


    /**
     * Locks on the manager itself rather than on lock. Sets sending for the duration so
     * sendCommand waits, and pauses 50 ms before handing the chunk to addReceivedData.
     */
    private void processCharacteristic(BluetoothGattCharacteristic c) {
        synchronized (this) {
            byte[] data = c.getValue();
            if (data == null)
                return;
            if (data.length == 0) {
                return;
            }
            sending = true;
            characteristicChanged = true;

            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
            addReceivedData(data);
            sending = false;
        }
    }

    /**
     * Splits the command into 20-byte chunks and writes them in order, trying each up to three
     * times 150 ms apart and pausing 50 ms after each. Example: 45 bytes go out as 20, 20 and 5;
     * 40 bytes as two chunks of 20. Returns false on a null command, a missing client or
     * characteristic, a chunk that fails all three tries, or any exception; an empty command sends
     * nothing and returns true.
     */
    protected boolean writeRXCharacteristic_try3times(byte[] command) {
        if (command == null)
            return false;
        if (gatt == null)
            return false;
        try {
            if (writeCharacteristic == null)
                return false;

            int msgLength = command.length;
            int writeSize = 20;
            int msgs = msgLength / writeSize;
            int extraSize = msgLength % writeSize;

            if (extraSize > 0) {
                msgs++;
            } else if (extraSize == 0 && command.length == 20) {
                msgs = 1;
            }

            for (int j = 0; j < msgs; j++) {
                int bytesToSend = writeSize;
                if (j == (msgs - 1) && extraSize > 0) {
                    bytesToSend = extraSize;
                }
                byte[] bSend = new byte[bytesToSend];
                System.arraycopy(command, writeSize * j, bSend, 0, bytesToSend);
                writeCharacteristic.setValue(bSend);

                boolean writeSuccess = false;
                for (int i = 0; i < 3; i++) {
                    writeSuccess = gatt.writeCharacteristic(writeCharacteristic);
                    if (writeSuccess) {
                        break;
                    }
                    try {
                        Thread.sleep(150);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (!writeSuccess) {
                    return false;
                }

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;

    }

    /**
     * Same wait and cancel handling as read(long), but copies packets into the caller's array,
     * stopping at the first that does not fit, and returns the byte count. Completed packets are
     * not cleared here; returns 0 when interrupted or when nothing arrived.
     */
    public int read(byte[] data, long millis) {
        synchronized (lock) {
            try {

                // loop here and wait for ready
                long maxretries = (millis / 20) + (millis % 20 == 0 ? 0 : 1);
                if (maxretries < 1)
                    maxretries = 1;

                for (int j = 0; j < maxretries; j++) {

                    if (cancelFlag) {
                        cancelFlag = false;
                        byte[] cancelCmd = BluetoothUtils.grsiP2Command((byte) 5, (byte) 1, new byte[]{});
                        writeRXCharacteristic_try3times(cancelCmd);
                    }

                    lock.wait(20);

                    if (responseReady) {
                        responseReady = false;
                        break;
                    }

                }

            } catch (InterruptedException ignored) {
                return 0;
            }

            if (completedPackets.size() > 0) {
                int totalLength = 0;
                // response received
                int length = completedPackets.size();
                for (int i = 0; i < length; i++) {
                    byte[] packet = completedPackets.get(i);
                    if (packet.length > data.length - totalLength)
                        break;
                    System.arraycopy(packet, 0, data, totalLength, packet.length);

                    totalLength += packet.length;
                }
                return totalLength;

            }
        }
        return 0;

    }

    public interface ChangeListener {
        void onChange();
    }

    /**
     * Logs batch results and scan failures; a single scan result stops the scan and connects to
     * that device.
     */
    public class BtleScanCallback extends ScanCallback {
        protected BtleScanCallback() {
        }


        public void onBatchScanResults(List<ScanResult> paramList) {
            Logger logger = Logger.getLogger("Bluetooth Manager");
            logger.warning(paramList.toString());
        }


        public void onScanFailed(int paramInt) {
            Logger logger = Logger.getLogger("Bluetooth Manager");
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Scan Failed ");
            stringBuilder.append(paramInt);
            logger.warning(stringBuilder.toString());
        }


        public void onScanResult(int paramInt, ScanResult paramScanResult) {
            // The scan is stopped before connecting; the name filter already limits results to the
            // requested device.
            VP3300BluetoothManager.this.stopScan();
            BluetoothDevice bluetoothDevice = paramScanResult.getDevice();
            connectDevice(bluetoothDevice);
        }
    }

    public class GattClientCallback extends BluetoothGattCallback {
        protected GattClientCallback() {
        }

        /**
         * Does nothing unless discovery succeeded and the service exists. Enables notifications
         * locally and writes the standard Client Characteristic Configuration descriptor (0x2902);
         * the status becomes Connected as soon as that write is accepted for sending, before its
         * result reaches onDescriptorWrite.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            if (status != BluetoothGatt.GATT_SUCCESS)
                return;

            BluetoothGattService service = gatt.getService(serviceUuid);
            if (service != null) {

                writeCharacteristic = service.getCharacteristic(writeCharacteristicUuid);
                notifyCharacteristic = service.getCharacteristic(notifyCharacteristicUuid);

                gatt.setCharacteristicNotification(notifyCharacteristic, true);

                if (writeCharacteristic != null) {
                    BluetoothGattCharacteristic characteristic = notifyCharacteristic;
                }

                BluetoothGattDescriptor desc = notifyCharacteristic.getDescriptor(
                        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));

                if (desc != null) {
                    desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (gatt.writeDescriptor(desc)) {
                        setConnectionStatus(ConnectionState.CONNECTED);
                    }
                }
            }
        }

        /**
         * Same teardown as disconnect(): status first, then disconnect and close the client.
         */
        public void disconnectGattServer() {
            setConnectionStatus(ConnectionState.DISCONNECTED);
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
                gatt = null;
            }
        }

        /**
         * A failed characteristic read is treated as a lost link.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                processCharacteristic(characteristic);
            } else {
                setConnectionStatus(ConnectionState.DISCONNECTED);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int intvalue) {
        }


        /**
         * Every change notification is processed, whether or not its UUID matches the notify
         * characteristic.
         */
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (notifyCharacteristicUuid.equals(characteristic.getUuid())) {
                BluetoothGattCharacteristic characteristic1 = characteristic;
                characteristic1.getValue();
            }
            processCharacteristic(characteristic);
        }


        /**
         * Status 0x101 tears the client down; any other nonzero status only marks the link
         * Disconnected and keeps the client.
         */
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (status == 0x101) {
                disconnectGattServer();
                return;
            }
            if (status != 0) {
                setConnectionStatus(ConnectionState.DISCONNECTED);
                return;
            }

            // Service discovery must finish before the characteristics used for sending exist.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                VP3300BluetoothManager.this.gatt = gatt;
                VP3300BluetoothManager.this.gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A dropped link closes and releases the client, so the next connection starts
                // over through connectDevice.
                disconnectGattServer();
                setConnectionStatus(ConnectionState.DISCONNECTED);
            }
        }
    }

    /**
     * If no chunk arrives within a second, sets responseReady and wakes waiters, so a pending read
     * ends early with whatever packets exist.
     */
    public class listenForBLEDataOnThread extends Thread {
        protected listenForBLEDataOnThread() {
        }


        /**
         * Polls characteristicChanged every 30 ms; seeing it set clears it and ends the thread
         * without waking anyone.
         */
        public void run() {
            long startTime = System.currentTimeMillis();
            while (System.currentTimeMillis() - startTime < 1000) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException interruptedException) {
                }
                if (VP3300BluetoothManager.this.characteristicChanged) {
                    VP3300BluetoothManager.this.characteristicChanged = false;
                    return;
                }
            }
            // no data arrived within a second: wake up any waiting reader
            if (VP3300BluetoothManager.this.lock != null) {
                synchronized (VP3300BluetoothManager.this.lock) {
                    VP3300BluetoothManager.this.responseReady = true;
                    VP3300BluetoothManager.this.lock.notifyAll();
                }
            }
        }
    }
}
