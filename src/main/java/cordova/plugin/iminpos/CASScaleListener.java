/*
 * Talks to a serial weighing scale over USB and hands its replies to a ScaleListener. The
 * constructor registers a receiver for the permission broadcast. connectScale either opens the
 * port at once when permission is already held or requests it, and the receiver then opens the
 * port when the user grants it. getWeight sends an inquiry, collects the reply for about two
 * seconds and passes the trimmed text to onResponse. Failures at each stage go to onError instead
 * of being thrown, and isConnected prevents a second open until closeConnection clears it.
 */
package cordova.plugin.iminpos;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.List;

public class CASScaleListener {

    private UsbManager usbManager;
    private UsbDeviceConnection usbConnection;
    private UsbSerialPort serialPort;
    private Context context;
    private boolean isConnected = false;
    /**
     * The same action string builds the permission PendingIntent and the receiver's filter, so the
     * two must stay identical for the grant to come back here.
     */
    private static final String ACTION_USB_PERMISSION = "com.your.package.USB_PERMISSION";
    private ScaleListener scaleListener;
    private UsbDevice usbDevice;

    public CASScaleListener(Context context, UsbManager usbManager, UsbDevice usbDevice, ScaleListener scaleListener) {
        this.context = context;
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
        this.scaleListener = scaleListener;
        // Register receiver for USB permission
        context.registerReceiver(usbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
    }

    public void connectScale() {
        if (!isConnected && usbManager.hasPermission(usbDevice)) {
            try {
                openConnection();
            } catch (IOException e) {
                notifyError("Failed to connect to scale: " + e.getMessage());
            }
        } else if (!isConnected) {
            requestPermission();
        }
    }

    private void requestPermission() {
        // Setting the package limits the broadcast to this app's receiver, and FLAG_MUTABLE lets
        // the system add the device and permission-granted extras to the intent.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
        usbManager.requestPermission(usbDevice, permissionIntent);
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // The device extra is only null-checked; openConnection always uses the usbDevice
                // given to the constructor.
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if (device != null) {
                        try {
                            openConnection();
                        } catch (IOException e) {
                            notifyError("Failed to open connection: " + e.getMessage());
                        }
                    }
                } else {
                    notifyError("USB Permission Denied.");
                }
            }
        }
    };

    public void openConnection() throws IOException {
        if (isConnected) {
            return;
        }

        // A null result means the usb-serial library has no driver that matches this device.
        UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(usbDevice);
        if (driver == null) {
            throw new IOException("No compatible USB serial driver found.");
        }

        usbConnection = usbManager.openDevice(usbDevice);
        List<UsbSerialPort> ports = driver.getPorts();
        if (ports.isEmpty()) {
            throw new IOException("No serial ports found on this device.");
        }

        // Only the first port is used. 9600 baud, 7 data bits, one stop bit and even parity must
        // match the scale's own serial settings, or the reply arrives garbled.
        serialPort = ports.get(0);
        serialPort.open(usbConnection);
        serialPort.setParameters(9600, 7, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_EVEN); // 7 bits EVEN parity

        isConnected = true;
    }

    /**
     * When this call has to request permission, it returns without a reading, and the caller must
     * call getWeight again after the grant has opened the port.
     */
    public void getWeight() {
        if (!isConnected) {
            connectScale();
            // Permission may still be pending or the connection may have failed
            if (!isConnected) {
                return;
            }
        }
        try {
            sendInquiry();
            receiveResponse();
        } catch (IOException e) {
            notifyError("Failed to get weight: " + e.getMessage());
        }
    }

    public void sendInquiry() throws IOException {
        // The inquiry is the letter W followed by a carriage return (0x0D), written with a 3000 ms
        // timeout.
        byte[] inquiryCommand = {'W', 0x0D};
        serialPort.write(inquiryCommand, 3000);
    }

    public void receiveResponse() throws IOException {
        byte[] responseBuffer = new byte[2048];
        StringBuilder responseBuilder = new StringBuilder();
        int bytesRead = 0;
        long startTime = System.currentTimeMillis();
        long timeout = 2000;

        // Repeatedly read data until a response is fully received or timeout occurs
        while (bytesRead == 0 || responseBuilder.length() < 7) {
            bytesRead = serialPort.read(responseBuffer, 2000); // Read with timeout
            if (bytesRead > 0) {
                // Bytes are decoded with the platform default charset, one chunk at a time.
                String responseChunk = new String(responseBuffer, 0, bytesRead);
                responseBuilder.append(responseChunk);
            }

            // Check for timeout
            if (System.currentTimeMillis() - startTime > timeout) {
                break;
            }
        }

        // Any text collected is reported as a response, even fewer than 7 characters after a
        // timeout; parsing it is left to the listener.
        if (responseBuilder.length() > 0) {
            String fullResponse = responseBuilder.toString().trim();
            notifyResponse(fullResponse);
        } else {
            notifyError("No response from the scale.");
        }
    }

    private void notifyWeightUpdate(float weight, String unit, String status) {
        if (scaleListener != null) {
            scaleListener.onWeightUpdate(String.valueOf(weight), unit, status);
        }
    }

    private void notifyResponse(String response) {
        if (scaleListener != null) {
            scaleListener.onResponse(response);
        }
    }

    private void notifyError(String message) {
        if (scaleListener != null) {
            scaleListener.onError(message);
        }
    }

    public void closeConnection() {
        try {
            if (serialPort != null) {
                serialPort.close();
                // isConnected is cleared only when a port exists and closes without error, which
                // allows a later connectScale to open the port again.
                isConnected = false;
            }
        } catch (IOException e) {
            notifyError("Error closing connection: " + e.getMessage());
        }
    }

    /**
     * Callbacks run on the thread that called getWeight or connectScale, or, for errors after a
     * permission result, on the thread that delivers the broadcast.
     */
    public interface ScaleListener {
        void onWeightUpdate(String weight, String unit, String status);
        void onError(String message);
        void onResponse(String response);
    }
}
