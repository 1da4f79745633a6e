package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the native serial-port library that VP3300RS232Manager opens: no native code, it
 * opens the device file for reading and writing as it is (baud rate and flags are not applied),
 * and fails with an IOException when the file is missing or can't be opened.
 */
public class SerialPort {

    /** The stand-in needs no native library, so it never fails to load one. */
    public static boolean FAILED_TO_LOAD_LIB = false;

    private final FileInputStream input;
    private final FileOutputStream output;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        if (!device.canRead() || !device.canWrite()) {
            throw new IOException("cannot open " + device);
        }
        input = new FileInputStream(device);
        output = new FileOutputStream(device);
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public void close() {
        try {
            input.close();
            output.close();
        } catch (IOException ignored) {
        }
    }
}
