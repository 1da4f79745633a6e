/*
 * Runs an SP700 text receipt job. It rejects empty print data and reads the port, IP and check
 * number options from the call. It then converts the ESC/POS text with EscPosToStarDotImpact and
 * hands the bytes to the shared StarPrinterManager with three retries and a ten-second port-open
 * timeout.
 */
package com.cyvivel.lingasocket.starprinter.PrintTemplates.SP700;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.cyvivel.lingasocket.starprinter.StarPrinterManager;

public class TextReceiptPrint {
    private static final int RETRY_COUNT = 3;
    private static final int OPEN_PORT_TIMEOUT_MS = 10000;

    public void textPrint(JSObject jsResult, PluginCall call, Context context) {

        String printData = call.getString("printData", "");
        if (printData.isEmpty()) {
            call.reject("Print data is empty.");
            return;
        }
        String portName = call.getString("portName", "");
        boolean isIpPrinter = call.getBoolean("isIpPrinter", false);
        String ipAddress = call.getString("ipAddress", "");
        String CheckNumber = call.getString("checkNumber", "");
        // Alternate print data comes from jsResult rather than the call, and is an empty object
        // when absent.
        JSObject alternateData =
                jsResult.has("alternatePrintData")
                        ? jsResult.getJSObject("alternatePrintData")
                        : new JSObject();

        byte[] commands = EscPosToStarDotImpact.convert(printData);
        StarPrinterManager printerManager = StarPrinterManager.getInstance(context);

        printerManager.printData(
                commands,
                portName,
                "Check number " + CheckNumber,
                call,
                isIpPrinter,
                ipAddress,
                false,
                RETRY_COUNT,
                alternateData,
                0,
                OPEN_PORT_TIMEOUT_MS,
                false);
    }
}
