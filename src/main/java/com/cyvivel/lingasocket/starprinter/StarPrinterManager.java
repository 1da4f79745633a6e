/*
 * Sends command bytes to Star printers on a background thread pool and reports the outcome to a
 * Capacitor call on the main thread. printData picks the port name, executePrintTask runs
 * sendCommands off the main thread, and handlePrintResult then resolves, schedules a retry or
 * rejects. A lock object per port name keeps jobs for the same port from overlapping across
 * threads. A retry happens only when the failed attempt was not marked as having sent commands.
 */
package com.cyvivel.lingasocket.starprinter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StarPrinterManager {
    private final Context context;
    private static final String PORT_SETTINGS = "9100";
    /**
     * The pool grows as needed; jobs are serialised per port by portLocks, not by pool size.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Maps each port name to its monitor object. Entries are created on demand and never removed.
     */
    private static final ConcurrentHashMap<String, Object> portLocks = new ConcurrentHashMap<>();
    private static final int DEFAULT_END_CHECKED_BLOCK_TIMEOUT_MS = 2000;
    private static final int DEFAULT_OPEN_PORT_TIMEOUT_MS = 2000;
    /**
     * Bluetooth data is written in 1024-byte chunks with a 20 ms pause between them.
     */
    private static final int BT_WRITE_CHUNK_SIZE = 1024;
    private static final int BT_WRITE_CHUNK_DELAY_MS = 20;

    private static StarPrinterManager instance;

    /**
     * commandsSent separates failures before writing, which may be retried, from failures after
     * writing, which are not.
     */
    private static class PrintResult {
        final boolean success;
        final boolean commandsSent;

        PrintResult(boolean success, boolean commandsSent) {
            this.success = success;
            this.commandsSent = commandsSent;
        }
    }

    private static Object lockFor(String portName) {
        // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent callers for one port name
        // share the same lock.
        return portLocks.computeIfAbsent(portName, key -> new Object());
    }

    public StarPrinterManager(Context context) {
        this.context = context;
    }

    /**
     * Keeps the Context from the first call; contexts passed later are ignored.
     */
    public static synchronized StarPrinterManager getInstance(Context context) {
        if (instance == null) {
            instance = new StarPrinterManager(context);
        }
        return instance;
    }

    public void printData(final byte[] printData, final String portName, final String printerName, final PluginCall call, boolean isIpPrinter, String headerIp, boolean isKitchen, final int maxRetryCount, JSObject alternatePrintData) {
        printData(printData, portName, printerName, call, isIpPrinter, headerIp, isKitchen, maxRetryCount, alternatePrintData, DEFAULT_END_CHECKED_BLOCK_TIMEOUT_MS, DEFAULT_OPEN_PORT_TIMEOUT_MS, true);
    }

    public void printData(final byte[] printData,
                          final String portName,
                          final String printerName,
                          final PluginCall call,
                          boolean isIpPrinter,
                          String headerIp,
                          boolean isKitchen,
                          final int maxRetryCount,
                          JSObject alternatePrintData,
                          final int endCheckedBlockTimeoutMs,
                          final int openPortTimeoutMs,
                          final boolean shouldCheckPrinterStatus) {
        String effectivePortName = portName;

        // For IP printers, a non-empty header IP replaces portName with "TCP:" followed by that
        // IP.
        if (isIpPrinter && headerIp != null && !headerIp.isEmpty()) {
            effectivePortName = "TCP:" + headerIp;
        }

        executePrintTask(printData, effectivePortName, printerName, call, isKitchen, maxRetryCount, alternatePrintData, endCheckedBlockTimeoutMs, openPortTimeoutMs, shouldCheckPrinterStatus);
    }

    private void executePrintTask(final byte[] printData, final String portName, final String printerName, final PluginCall call, boolean isKitchen, final int maxRetryCount, JSObject alternatePrintData, final int endCheckedBlockTimeoutMs, final int openPortTimeoutMs, final boolean shouldCheckPrinterStatus) {
        // Blocking port work runs on the pool. The result is posted to the main looper, so the
        // call is resolved and retries are scheduled there.
        executorService.execute(() -> {
            PrintResult result = sendCommands(printData, portName, endCheckedBlockTimeoutMs, openPortTimeoutMs, shouldCheckPrinterStatus);

            mainHandler.post(() -> handlePrintResult(result, printData, portName, printerName, call, isKitchen, maxRetryCount, alternatePrintData, endCheckedBlockTimeoutMs, openPortTimeoutMs, shouldCheckPrinterStatus));
        });
    }

    /**
     * Opens the port, optionally checks status around the write, and writes, all while holding the
     * port's lock. Port errors become a failed result. The finally block releases the port in
     * every case, including the early return.
     */
    private PrintResult sendCommands(final byte[] commands,
                                     final String portName,
                                     final int endCheckedBlockTimeoutMs,
                                     final int openPortTimeoutMs,
                                     final boolean shouldCheckPrinterStatus) {
        StarIOPort port = null;
        boolean didWriteCommands = false;

        try {
            didWriteCommands = false;
            synchronized (lockFor(portName)) {
                port = StarIOPort.getPort(portName, PORT_SETTINGS, openPortTimeoutMs, context);
                if (port == null) {
                    return new PrintResult(false, false);
                }

                if (isBluetoothPort(portName)) {
                    // Waits 200 ms after opening a Bluetooth port, before any status check or
                    // write.
                    sleepQuietly(200);
                }

                if (shouldCheckPrinterStatus) {
                    StarPrinterStatus status = port.beginCheckedBlock();
                    // An offline printer at the start fails with commandsSent false, so a retry is
                    // allowed.
                    if (status.offline) {
                        throw new StarIOPortException("Printer is offline.");
                    }
                }

                writeCommands(port, commands, portName);

                if (shouldCheckPrinterStatus) {
                    // Set before endCheckedBlock, so a status error or timeout after the write
                    // counts as sent and prevents a resend.
                    didWriteCommands = true;
                    port.setEndCheckedBlockTimeoutMillis(endCheckedBlockTimeoutMs);

                    StarPrinterStatus status = port.endCheckedBlock();
                    if (status.coverOpen) throw new StarIOPortException("Printer cover is open");
                    if (status.receiptPaperEmpty) throw new StarIOPortException("Receipt paper is empty");
                    if (status.offline) throw new StarIOPortException("Printer is offline");
                }

                // Without status checking, success is assumed once the writes return.
                didWriteCommands = true;
                return new PrintResult(true, didWriteCommands);
            }
        } catch (StarIOPortException e) {
            return new PrintResult(false, didWriteCommands);
        } finally {
            releasePort(port);
        }
    }

    private void handlePrintResult(PrintResult result, final byte[] printData, final String portName, final String printerName, final PluginCall call, boolean isKitchen, final int maxRetryCount, JSObject alternatePrintData, final int endCheckedBlockTimeoutMs, final int openPortTimeoutMs, final boolean shouldCheckPrinterStatus) {
        if (result.success) {
            JSObject responseData = new JSObject();
            responseData.put("status", true);
            call.resolve(responseData);
        } else {
            // maxRetryCount is the total number of attempts. With 3, failures leave 2 and then 1,
            // both of which retry; the third failure leaves 0 and rejects. With 1, nothing is
            // retried.
            int retryCount = maxRetryCount - 1;
            if (retryCount > 0 && !result.commandsSent) {
                // Waits 1 s on the main handler, then goes back to the pool through
                // executePrintTask.
                mainHandler.postDelayed(() -> executePrintTask(printData, portName, printerName, call, isKitchen, retryCount, alternatePrintData, endCheckedBlockTimeoutMs, openPortTimeoutMs, shouldCheckPrinterStatus), 1000);
            } else {
                String message;
                if (result.commandsSent) {
                    message = printerName + " was sent to " + portName + " but the printer did not confirm completion";
                } else {
                    message = printerName + " did not print to " + portName;
                }

                // Add "Kitchen Printer: " prefix if isKitchen is true
                String finalMessage = isKitchen ? "Kitchen Printer: " + message : message;

                JSObject errorResponse = new JSObject();
                errorResponse.put("message", finalMessage);
                // Absent or empty alternate data is sent as null.
                errorResponse.put("alternatePrintData", alternatePrintData != null && alternatePrintData.length() > 0 ? alternatePrintData : null);

                call.reject("ERROR", errorResponse);
            }
        }
    }

    /**
     * Non-Bluetooth ports take all bytes in one write. For Bluetooth, 2500 bytes are sent as 1024,
     * 1024 and 452, with two 20 ms pauses and none after the last chunk.
     */
    private void writeCommands(StarIOPort port, byte[] commands, String portName) throws StarIOPortException {
        if (!isBluetoothPort(portName)) {
            port.writePort(commands, 0, commands.length);
            return;
        }

        int offset = 0;
        while (offset < commands.length) {
            int length = Math.min(BT_WRITE_CHUNK_SIZE, commands.length - offset);
            port.writePort(commands, offset, length);
            offset += length;
            if (offset < commands.length) {
                sleepQuietly(BT_WRITE_CHUNK_DELAY_MS);
            }
        }
    }

    private static boolean isBluetoothPort(String portName) {
        // The prefix check ignores case; a null name is not Bluetooth.
        return portName != null && portName.toUpperCase().startsWith("BT:");
    }

    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void releasePort(StarIOPort port) {
        if (port == null) {
            return;
        }

        try {
            // Release errors are swallowed, so this call in sendCommands' finally cannot replace
            // the result already being returned.
            StarIOPort.releasePort(port);
        } catch (StarIOPortException ignored) {
        }
    }
}
