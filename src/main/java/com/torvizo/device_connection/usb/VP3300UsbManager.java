/*
 * Finds a USB device by vendor and product id, gets the user's permission for it, claims an
 * interface with interrupt endpoints and exchanges 64-byte reports over it. The constructor
 * registers permission, attach and detach receivers. The attach and detach receivers read and
 * reset this manager's package-private ids and device, and the detach receiver also resets the
 * static HAS_PERMISSION. discoverUSBDevice must open a connection before sendCommand or read can
 * do anything. sendCommand spreads a command over reports, each with a lead byte, and read joins
 * reports until the length announced in the first one has arrived.
 */
package com.torvizo.device_connection.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import usbpermission.PermissionCallback;
import usbpermission.PermissionState;
import usbpermission.UsbPermissionReceiver;

import com.torvizo.device_connection.IDeviceConnectionManagement;

import java.util.Arrays;

public class VP3300UsbManager implements IDeviceConnectionManagement{

    /**
     * Package-private so the attach and detach receivers can read and reset them; zero means no
     * discovery target is set.
     */
    int vendorId = 0;
    int productId = 0;
    UsbDevice device;
    /**
     * Static and volatile, so a value written on another thread is seen by the polling loop in
     * discoverUSBDevice.
     */
    public static volatile PermissionState HAS_PERMISSION = PermissionState.NOT_SET;
    private final Context context;
    private UsbManager usbManager;
    private UsbInterface usbInterface;
    private UsbDeviceConnection connection;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    /**
     * Collects the raw reports of one read, lead bytes included; 4096 bytes caps a reply at 64
     * reports.
     */
    private final byte[] buffer = new byte[4096];
    private final PendingIntent permissionIntent;
    private boolean cancelFlag = false;

    /**
     * Each instance registers three receivers on the given context.
     */
    public VP3300UsbManager(Context context) {
        UsbPermissionReceiver usbReceiver = new UsbPermissionReceiver(new PermissionCallback());
        UsbDetachReceiver usbDetachReceiver = new UsbDetachReceiver(this);
        UsbAttachReceiver usbAttachReceiver = new UsbAttachReceiver(this);

        this.context = context;
        Intent permissionIntentObj = new Intent("com.torvizo.device_connection.usb.USB_PERMISSION");
        // The explicit package limits the permission result broadcast to this app.
        permissionIntentObj.setPackage(context.getPackageName());
        // FLAG_MUTABLE lets the system add the device and the granted flag to the broadcast it
        // sends back.
        this.permissionIntent = PendingIntent.getBroadcast(context, 0, permissionIntentObj, PendingIntent.FLAG_MUTABLE);
        // Android 13 and later take an export flag at registration; older versions use the
        // two-argument call. The same split repeats for the attach and detach receivers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            context.registerReceiver(usbReceiver, new IntentFilter("com.torvizo.device_connection.usb.USB_PERMISSION"), Context.RECEIVER_EXPORTED);
        }else{
            context.registerReceiver(usbReceiver, new IntentFilter("com.torvizo.device_connection.usb.USB_PERMISSION"));
        }

        IntentFilter filter = new IntentFilter("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            context.registerReceiver(usbAttachReceiver, filter, Context.RECEIVER_EXPORTED);
        }else{
            context.registerReceiver(usbAttachReceiver, filter);
        }

        filter = new IntentFilter("android.hardware.usb.action.USB_DEVICE_DETACHED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            context.registerReceiver(usbDetachReceiver, filter, Context.RECEIVER_EXPORTED);
        }else{
            context.registerReceiver(usbDetachReceiver, filter);
        }
    }

    @Override
    public boolean isInterfaceEnabled() {
        return true;
    }

    @Override
    public String getConnectionRequest(String requestType) {
        return null;
    }

    @Override
    public String getConnectionResponse(String responseType, String initResponse) {
        return null;
    }

    @Override
    public String connectionStatus() {

        // The ids are set only by discoverUSBDevice, after it assigns usbManager, so a nonzero
        // pair means usbManager is available here.
        if (this.vendorId > 0 && this.productId > 0) {
            // only the first matching device decides the status
            for (UsbDevice device : this.usbManager.getDeviceList().values()) {
                if (device.getVendorId() == this.vendorId && device.getProductId() == this.productId) {
                    // A device that is plugged in but has no granted permission counts as
                    // Disconnected.
                    if (!this.usbManager.hasPermission(device)) {
                        return "Disconnected";
                    }
                    return "Connected";
                }
            }
        }
        return "Disconnected";
    }

    @Override
    public void disconnect() {
        // The finally clears every handle even when releasing or closing throws, so a later
        // discovery starts clean.
        if (this.connection != null) {
            try {
                this.connection.releaseInterface(this.usbInterface);
                this.connection.close();
            } catch (Exception e) {
                Log.e("IDTechUsbManager", "Error disconnecting: " + e.getMessage());
            } finally {
                this.connection = null;
                this.usbInterface = null;
                this.inEndpoint = null;
                this.outEndpoint = null;
            }
        }

    }

    @Override
    public boolean discoverDevice(String productId, String vendorId) {
        int _vendorId = Integer.parseInt(vendorId);
        int _productId = Integer.parseInt(productId);

        return this.discoverUSBDevice(_productId, _vendorId);
    }

    @Override
    public boolean discoverUSBDevice(int productId, int vendorId) {

        if (this.usbManager == null) {
            // "usb" is the value of Context.USB_SERVICE.
            this.usbManager = (UsbManager)this.context.getSystemService("usb");
        }

        this.vendorId = vendorId;
        this.productId = productId;
        UsbDevice lastDevice = null;
        this.device = null;
        // Reset before scanning so that an ALLOWED state left over from an earlier device cannot
        // end the wait below.
        HAS_PERMISSION = PermissionState.NOT_SET;

        // The first matching device that already has permission is taken at once. Each matching
        // device without permission gets a request and scanning goes on, so lastDevice holds the
        // last one asked.
        for (UsbDevice candidate : this.usbManager.getDeviceList().values()) {
            if (candidate.getVendorId() != this.vendorId || candidate.getProductId() != this.productId) {
                continue;
            }
            if (this.usbManager.hasPermission(candidate)) {
                this.device = candidate;
                HAS_PERMISSION = PermissionState.ALLOWED;
                lastDevice = candidate;
                break;
            }
            this.usbManager.requestPermission(candidate, this.permissionIntent);
            HAS_PERMISSION = PermissionState.WAITING_FOR_USER;
            lastDevice = candidate;
        }

        // block until the permission receiver has an answer from the user
        PermissionState permissionState;
        // Polls every 100 ms. With no matching device the state stays NOT_SET and the loop ends at
        // once.
        while (true) {
            permissionState = HAS_PERMISSION;
            if (permissionState != PermissionState.WAITING_FOR_USER) {
                break;
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // After a grant, the device asked last is the one used.
        if (permissionState == PermissionState.ALLOWED) {
            this.device = lastDevice;
        }

        if (this.device == null) {
            return false;
        } else {
            boolean foundInEndpoint = false;
            int i = 0;

            // Scans interfaces in order until one yields both endpoints; usbInterface is left on
            // the last interface examined.
            while(i < this.device.getInterfaceCount() && !foundInEndpoint) {
                this.usbInterface = this.device.getInterface(i);
                if (this.usbInterface.getEndpointCount() > 0) {
                    for(int j = 0; j < this.usbInterface.getEndpointCount(); ++j) {
                        // Type 3 is an interrupt endpoint; direction 128 is device-to-host and 0
                        // is host-to-device, as in UsbConstants.
                        if (this.usbInterface.getEndpoint(j).getType() == 3) {
                            if (this.usbInterface.getEndpoint(j).getDirection() == 128) {
                                this.inEndpoint = this.usbInterface.getEndpoint(j);
                            } else if (this.usbInterface.getEndpoint(j).getDirection() == 0) {
                                this.outEndpoint = this.usbInterface.getEndpoint(j);
                            }
                        }

                        if (this.inEndpoint != null && this.outEndpoint != null) {
                            foundInEndpoint = true;
                            break;
                        }
                    }
                }

                ++i;
            }

            this.connection = this.usbManager.openDevice(this.device);
            if (this.connection == null) {
                return false;
            } else {
                // force is true, so a kernel driver bound to the interface is detached first.
                this.connection.claimInterface(this.usbInterface, true);
                // Only the IN endpoint is required for success.
                return this.inEndpoint != null;
            }
        }
    }

    @Override
    public synchronized boolean getCancelFlag() {
        return this.cancelFlag;
    }

    @Override
    public boolean isConnected() {
        return this.connectionStatus() == "Connected";
    }

    /**
     * Returns false only when no connection is open. Otherwise it returns true whatever the
     * transfers return, and also when isConnected is false and nothing is sent.
     */
    @Override
    public boolean sendCommand(byte[] command, int timeout) {

        if (this.connection != null) {

            this.setCancelFlag(false);
            int commandSize = command.length;
            if (commandSize > 0 && this.connection != null && this.isConnected()) {
                // Commands of 64 bytes or more are spread over reports, each with one lead byte
                // and up to 63 command bytes.
                if (commandSize >= 64) {
                    int chunkSize = 63;
                    // Example: 100 bytes give 99/63 + 1 + 100 = 102, two reports. 126 bytes give
                    // 128, two full reports.
                    int buffsize = (commandSize - 1)/chunkSize + 1 + commandSize;
                    byte[] newBuffer = new byte[buffsize];
                    int firstCount = 0;

                    for(int i = 0; i < buffsize; ++i) {
                        // A lead byte sits at every multiple of 64. It is -65 on each report but
                        // the last, 63 when the last report is exactly full, and otherwise
                        // commandSize % 63. With 100 bytes, offset 0 gets -65 and offset 64 gets
                        // 37.
                        if (i % 64 == 0) {
                            ++firstCount;
                            if (buffsize - i > 64) {
                                newBuffer[i] = -65;
                            } else if (buffsize - i < 64) {
                                newBuffer[i] = (byte)(commandSize % chunkSize);
                            } else {
                                newBuffer[i] = (byte)chunkSize;
                            }
                        } else {
                            // firstCount counts the lead bytes written so far, so the command
                            // index is i minus that count; offset 65 maps to command[63].
                            newBuffer[i] = command[i-firstCount];
                        }
                    }
                    int i = 0;

                    while(true) {
                        if (i*64 >= buffsize){
                            break;
                        }
                        // Every report goes out as a full 64 bytes, so the shorter tail is padded
                        // with zeros.
                        byte[] dataPackToSend = new byte[64];
                        if(((i+1)*64) > buffsize){
                            System.arraycopy(newBuffer,i*64,dataPackToSend,0,buffsize-(i*64));
                        }
                        else{
                            System.arraycopy(newBuffer,i*64,dataPackToSend,0,64);
                        }
                        // Each transfer waits up to 2300 ms, and its result is not checked.
                        i++;
                        //dispatch chunk
                        this.connection.bulkTransfer(this.outEndpoint, dataPackToSend, 64, 2300);
                    }

                } else {
                    // A short command fits one report: a length byte, the command, then zero fill.
                    byte[] buffer = new byte[64];
                    buffer[0] = (byte)commandSize;
                    System.arraycopy(command, 0, buffer, 1, commandSize);
                    int a;
                    for(a = commandSize + 1; a < 64; ++a) {
                        buffer[a] = 0;
                    }
                    a = 0;
                    byte attempt;
                    // Retries while bulkTransfer returns 0 or less, for at most 10 tries; attempt
                    // counts from 1 to 10.
                    do {
                        attempt = (byte)(a + 1);
                        a = attempt;
                    } while(this.connection.bulkTransfer(this.outEndpoint, buffer, 64, 2300) <= 0 && attempt < 10);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public synchronized void setCancelFlag(boolean value) {
        this.cancelFlag = value;
    }

    /**
     * Returns the payload with every lead byte stripped, or a single zero byte on timeout or
     * cancel. A pass that yields nothing is followed by a 50 ms pause before polling again.
     */
    @Override
    public byte[] read(long timeoutInMS) {
        byte[] result = null;
        int totalRead = 0;
        byte[] fullPacket = new byte[4096];
        long startTime = System.currentTimeMillis();

        boolean timedOut = false;

        while (true) {

            if (System.currentTimeMillis() - startTime > timeoutInMS || this.getCancelFlag()) {
                timedOut = true;
                break;
            }

            packetRead:
            {
                if (this.connection != null) {
                    // Cleared so that the all-zero test and the header fields never see a previous
                    // reply.
                    Arrays.fill(this.buffer, (byte)0);
                    // This local array holds one report, while the field of the same name holds
                    // all of them.
                    byte[] buffer = new byte[64];
                    int bytesRead = 0;
                    int bufferOffset = 0;
                    int fullPacketLen = 0;
                    int numOfPackets = 0;

                    // Read 64 byte packets until the announced length has arrived
                    readLoop:
                    while (true) {
                        // A bytesRead of -1 (a failed or timed-out transfer) or a cancel stops
                        // collecting and falls through to the checks below with whatever has
                        // arrived.
                        if (bytesRead != -1 && !this.getCancelFlag()) {

                            bytesRead = this.connection.bulkTransfer(this.inEndpoint, buffer, 64, 300);
                            if (bytesRead != 64) {
                                // Short reads, including 0, are dropped and retried; only -1 stops
                                // the loop.
                                continue;
                            }
                            // At offset 4096 the copy throws, and this break leaves the while
                            // loop, so totalRead is reset below.
                            if (bufferOffset <= this.buffer.length) {
                                try {
                                    System.arraycopy(buffer, 0, this.buffer, bufferOffset, 64);
                                } catch (ArrayIndexOutOfBoundsException e) {
                                    break;
                                }

                                if (bufferOffset == 0) {
                                    // Taken from the first report only; indexes 13 and 14 count
                                    // the lead byte.
                                    fullPacketLen = (((this.buffer[13] & 0xFF) << 8) | (this.buffer[14] & 0xFF));  // Extracts the full packet len
                                }
                                bufferOffset += 64;
                                numOfPackets++;
                                // Done when the buffered bytes cover the header length, plus 16,
                                // plus one lead byte per report. Example: length 100 needs 117;
                                // one report (64 bytes) is short, two (128) are enough.
                                if (fullPacketLen + 16 + numOfPackets > bufferOffset) {
                                    continue;
                                }
                            }
                        }

                        // The same header field, read again; the 16 is added only when the reply
                        // is complete.
                        totalRead = (((this.buffer[13] & 0xFF) << 8) | (this.buffer[14] & 0xFF));
                        // A response cut short by a timeout or a cancel counts as nothing read.
                        if (numOfPackets > 0 && fullPacketLen + 16 + numOfPackets <= bufferOffset) {
                            totalRead += 16;
                        } else {
                            totalRead = 0;
                        }

                        // Strip the leading byte of every packet into the full packet
                        if (numOfPackets >= 1) {
                            for (int curPacket = 0; curPacket < numOfPackets; curPacket++) {

                                // A lone report of all zeros ends the attempt with nothing read.
                                if (numOfPackets == 1) {
                                    boolean onesFound = true;
                                    for (int dataIndex = 0; dataIndex < 64; dataIndex++) {

                                        if (this.buffer[dataIndex] != 0) {
                                            onesFound = false;
                                        }
                                    } // Discard a packet with no viable info

                                    if (onesFound == true) {
                                        break readLoop;
                                    }
                                }

                                // Report k supplies its bytes 1 to 63 at fullPacket[k*63], and the
                                // last report copies what is left. With totalRead 116, report 0
                                // gives 63 bytes and report 1 gives 53.
                                if (curPacket == (numOfPackets - 1)) {
                                    // Get remaining data
                                    if (totalRead > fullPacket.length) {
                                        break readLoop;
                                    }
                                    try {
                                        System.arraycopy(this.buffer, curPacket * 64 + 1, fullPacket, curPacket * 63, totalRead - curPacket * 63);
                                    } catch (ArrayIndexOutOfBoundsException e) {
                                        break readLoop;
                                    }
                                } else {
                                    try {
                                        // Grab the full 63 data bytes
                                        System.arraycopy(this.buffer, curPacket * 64 + 1, fullPacket, curPacket * 63, 63);
                                    } catch (ArrayIndexOutOfBoundsException e) {
                                        break readLoop;
                                    }

                                }
                            }
                        }
                        break packetRead;
                    }
                }
                // Reached when there is no connection or the attempt was dropped.
                totalRead = 0;
            }

            // waiting for end of stream before returning response.
            try {
                Thread.sleep(50);

                // Waits an extra 75 ms after a complete reply before returning.
                if(totalRead > 0)
                {
                    Thread.sleep(75);
                    timedOut = false;
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }


        // A cancel set after a reply was read still yields the zero byte.
        if((this.getCancelFlag()) || timedOut) {
            result = new byte[] {0};
        }
        else {
            if (totalRead > 0) {
                result = new byte[totalRead];
                System.arraycopy(fullPacket, 0, result, 0, totalRead);
            }
        }

        return result;
    }
}
