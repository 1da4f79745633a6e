/*
 * Takes ESC/POS text from a plugin call, converts it to StarPRNT bytes and passes it to the shared
 * printer manager, which later resolves or rejects the call.
 */
package com.cyvivel.lingasocket.starprinter.PrintTemplates.MCP3;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.cyvivel.lingasocket.starprinter.StarPrinterManager;

public class TextReceiptPrint {

    /**
     * Rejects at once on empty data. Otherwise it makes a single attempt (retry count 1) with the
     * default timeouts and status checking, and labels any error with the check number.
     */
    public void textPrint(JSObject data, PluginCall call, Context context) {
        String printData = call.getString("printData", "");
        if (printData.isEmpty()) {
            call.reject("Print data is empty.");
            return;
        }

        String portName = call.getString("portName", "");
        boolean onTheWifi = call.getBoolean("isIpPrinter", false);
        String ipAddress = call.getString("ipAddress", "");
        String checkNumber = call.getString("checkNumber", "");
        // Read from data rather than from the call. On failure the manager reports an empty object
        // as null.
        JSObject alternatePrintData = data.has("alternatePrintData")
                ? data.getJSObject("alternatePrintData")
                : new JSObject();

        byte[] commands = EscPosToStarPRNT.convert(printData);
        StarPrinterManager.getInstance(context).printData(
                commands,
                portName,
                "Check number " + checkNumber,
                call,
                onTheWifi,
                ipAddress,
                false,
                1,
                alternatePrintData
        );
    }
}
