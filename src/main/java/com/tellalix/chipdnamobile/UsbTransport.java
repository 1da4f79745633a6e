/*
 * USB bulk transport to a payment device. If permission is already held, the constructor connects
 * at once; otherwise it registers a one-shot receiver, asks for permission and connects when the
 * grant arrives. connect opens the device on a background thread, claims its interfaces, picks
 * bulk IN and OUT endpoints and reports the result to the listener. On success it starts a second
 * thread whose readLoop feeds received packets into the ReadBuffer that read drains. Writes go out
 * synchronously in 64-byte bulk transfers, and closePort clears the fields that isOpen checks.
 */
package com.tellalix.chipdnamobile;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import timber.log.Timber;

class UsbTransport extends TransportPort {
    /**
     * The same action string filters the receiver and builds the PendingIntent, so the permission
     * reply reaches this receiver.
     */
    private static final String USB_PERMISSION_ACTION = "com.tellalix.cem.USB_PERMISSION";
    private UsbDeviceConnection connection;
    private UsbDevice device;
    private Context context;
    private UsbManager usbManager;
    final private static int MAX_PACKET_SIZE = 64;
    private UsbEndpoint inEndpoint, outEndpoint;
    UsbTransport(UsbDevice device, Context context, CommsSettings settings) throws  PaymentDeviceException{
        super(settings);
        usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        this.context = context;
        // Without the USB system service no connection is possible, so construction fails before
        // any receiver is registered.
        if (usbManager == null) throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);
        IntentFilter filter = new IntentFilter(USB_PERMISSION_ACTION);
        if (usbManager.hasPermission(device)) {
            connect(device);
        } else {
            BroadcastReceiver usbReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (USB_PERMISSION_ACTION.equals(action)) {
                        synchronized (this) {
                            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                            // The device comes from the broadcast extra rather than the
                            // constructor argument. A denial, or a grant without a device, is
                            // reported as onConnectionChanged(false), and connect is not called.
                            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                if(usbDevice != null){
                                    connect(usbDevice);
                                }
                                else if(listener != null){
                                    listener.onConnectionChanged(false);
                                }
                            }
                            else {
                                if(listener != null){
                                    listener.onConnectionChanged(false);
                                }
                            }
                            // The receiver unregisters after the first permission broadcast,
                            // whatever its outcome, so one request yields at most one connect.
                            UsbTransport.this.context.unregisterReceiver(this);
                        }
                    }
                }
            };
            // From TIRAMISU on, the receiver is registered as not exported, so other apps cannot
            // deliver the permission action to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                this.context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else
                this.context.registerReceiver(usbReceiver, filter);
            // setPackage keeps the broadcast inside this app; from S on, the PendingIntent is
            // mutable so the system can add the device and grant extras.
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(USB_PERMISSION_ACTION).setPackage(context.getPackageName()), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            usbManager.requestPermission(device, mPermissionIntent);
        }
    }

    @Override
    synchronized boolean isOpen() {
        // Open means a connection and both bulk endpoints exist; closePort nulls all three, and a
        // failed connect leaves them unset.
        return connection!=null && inEndpoint!=null && outEndpoint!=null;
    }
    @Override
    ArrayList<Integer> read() throws PortCommsIOException {
            return getBuffer().readAll();
    }
    @Override
    void write(byte[] data) throws PortCommsIOException {
        // When the port is not open, the data is dropped without an error.
        if (isOpen()) writeRange(data, 0, data.length);

    }
    @Override
    void writeRange(byte[] data, int offset, int len) throws PortCommsIOException {
        if (isOpen()) {
            // Each pass copies the bytes from lengthWritten up to len into a new array and
            // advances by the count bulkWrite reports; write passes offset 0 and the full length.
            int lengthWritten = offset;
            byte[] arrData = null;
            while (lengthWritten < len) {
                arrData = new byte[len  - lengthWritten];
                System.arraycopy(data, lengthWritten, arrData, 0, len  - lengthWritten);
                lengthWritten += bulkWrite(arrData);
            }
        }
    }
    int bulkWrite(byte[] data) throws PortCommsIOException {

        int currentIndex = 0;
        byte[] slice;
        int lengthToAdd = 0, lengthWritten = 0;
        while (currentIndex < data.length) {
            // Sends chunks of at most MAX_PACKET_SIZE, so 150 bytes go out as 64, 64 and 22.
            lengthToAdd = data.length - currentIndex < MAX_PACKET_SIZE ? data.length - currentIndex : MAX_PACKET_SIZE;
            slice = new byte[lengthToAdd];
            System.arraycopy(data,currentIndex,slice,0,lengthToAdd);
            lengthWritten = connection.bulkTransfer(outEndpoint, slice, slice.length, 0);
            if(lengthWritten == -1)
                throw new PortCommsIOException();
            // Advances by the count actually transferred, so a short transfer resends the rest in
            // the next slice; -1 aborts with PortCommsIOException.
            currentIndex += lengthWritten;
        }
        return currentIndex;
    }

    protected UsbRequest usbRequest;
    private volatile boolean reading;
    @Override
    synchronized void closePort(){
        // A second call returns at once because connection is already null.
        if(connection == null)
            return;
        // Clearing reading ends readLoop at its next loop check.
        reading = false;
        for(int i=0;i<device.getInterfaceCount(); i++) {
            connection.releaseInterface(device.getInterface(i));
        }
        connection.close();
        device = null;
        connection = null;
        inEndpoint = null;
        outEndpoint = null;
        // Wakes any reader blocked in readAll, which now sees isOpen() false and throws
        // PortCommsIOException.
        getBuffer().signal();
    }

    private void closeAndNotify(){
        // Acts only while open, so the listener gets onDisconnected only when this call actually
        // closes a live connection.
        if(isOpen())
        {
            closePort();
            if(listener != null) {
                listener.onDisconnected();
            }
        }
    }
    private void connect (UsbDevice usbDevice) {
        // The field is set before the thread starts because the thread reads device rather than
        // the argument.
        this.device = usbDevice;
        //open the device on a background thread
        new Thread(()->{
            try{
                if (usbManager != null) {
                    // A null connection skips the interface loop, and the isOpen check below then
                    // leads to a report of failure.
                    connection = usbManager.openDevice(device);
                    for (int i = 0; connection != null && i < device.getInterfaceCount(); i++) {
                        UsbInterface iface = device.getInterface(i);
                        // Passing force as true detaches any kernel driver bound to the interface
                        // before claiming it.
                        if (connection.claimInterface(iface, true)) {
                            // Only interfaces with at least two endpoints are searched; if several
                            // bulk endpoints share a direction, the last one seen is kept.
                            if (iface.getEndpointCount() > 1) {
                                for (int x = 0; x < iface.getEndpointCount(); x++) {
                                    UsbEndpoint endpoint = iface.getEndpoint(x);
                                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                        //is an endpoint that is bulk
                                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                            inEndpoint = endpoint;
                                        } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                            outEndpoint = endpoint;
                                        }
                                    }
                                }
                            }
                        }
                        else{
                            // A failed claim closes everything; this nulls connection, which also
                            // ends the loop through its condition.
                            closePort();
                            break;
                        }
                    }
                    // A partial setup, such as one with no bulk OUT endpoint, is torn down so no
                    // claimed interfaces stay held.
                    if (!isOpen()) closePort();
                }
                if(isOpen()) {
                    reading = true;
                    new Thread(()-> {
                        try {
                            // One UsbRequest is bound to the IN endpoint, reused for every read in
                            // readLoop, and closed when the loop returns.
                            usbRequest = new UsbRequest();
                            usbRequest.initialize(connection, inEndpoint);
                            readLoop();
                            usbRequest.close();

                        } catch (Exception ex) {
                            Timber.wtf(ex);
                            throw ex;
                        }
                    }).start();
                }
                // The listener hears the outcome whether or not the device opened.
                if(listener!=null)
                    listener.onConnectionChanged(isOpen());
            }
            catch(Exception ex)
            {
                Timber.wtf(ex);
                throw ex;
            }
        }).start();

    }

    private void readLoop(){
        //while reading keep reading
        while(reading)
        {
            // Each pass queues one 512-byte read, blocks in requestWait until it completes, and
            // then appends the received bytes to the ReadBuffer.
            byte[] arrData = new byte[512];
            ByteBuffer byteBuffer = ByteBuffer.wrap(arrData);
            // A failure to queue, a failed wait, or a completed request with no data each close
            // the port, notify the listener and end this thread.
            if (!usbRequest.queue(byteBuffer, arrData.length)) {
                //failed to queue
                Timber.w("Failed to queue USB request");
                closeAndNotify();
                //stop reading, could not queue
                return;
            }
            if (connection.requestWait() == null) {
                //failed to wait buffer
                Timber.w("Failed to wait for USB request");
                closeAndNotify();
                return;
            }
            // After completion, the buffer position equals the number of bytes received.
            int len = byteBuffer.position();
            if (len == 0) {
                Timber.w("USB comms buffer should not be empty once USB Request received");
                closeAndNotify();
                return;
            }
            getBuffer().addBytes(arrData, len);
        }
    }
}
