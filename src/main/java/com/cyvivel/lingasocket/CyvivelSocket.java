/*
 * Routes plugin requests to printers and devices. printData sends SP700 and MCP3 text jobs that
 * have an IP address to the Star text templates, and sends every other job to CyvivelClientSocket.
 * Other methods hand off to the TSP100 receipt template or the CDS listener. Status checks and
 * Star device searches run on the instance's executor and report failure inside a resolved result
 * rather than by rejecting.
 */
package com.cyvivel.lingasocket;

import android.content.Context;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.cyvivel.lingasocket.starprinter.PrintTemplates.SP700.TextReceiptPrint;
import com.cyvivel.lingasocket.starprinter.PrintTemplates.TSP100.ReceiptPrint;
import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CyvivelSocket {
    /**
     * Threads are created as needed per instance and end once idle. The plugin builds a new
     * CyvivelSocket for each call, so calls are not serialized against each other.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Model names are compared ignoring case. Image prints and requests without an IP address skip
     * the Star templates even for SP700 or MCP3. The isIpPrinter flag is added to the request
     * object before it is handed on.
     */
    public void printData(JSObject data, PluginCall call, Context context) {
        boolean isImagePrint = data.optBoolean("isImagePrint", false);
        String printerModel = data.has("printerModel") ? data.getString("printerModel") : "";
        String ipAddress = data.has("ipAddress") ? data.getString("ipAddress") : "";

        if(!isImagePrint && (ipAddress != null && !ipAddress.isEmpty())) {
            if("SP700".equalsIgnoreCase(printerModel)) {
                data.put("isIpPrinter", true);
                new TextReceiptPrint().textPrint(data, call, context);
                return;
            }
            if("MCP3".equalsIgnoreCase(printerModel)) {
                data.put("isIpPrinter", true);
                new com.cyvivel.lingasocket.starprinter.PrintTemplates.MCP3.TextReceiptPrint().textPrint(data, call, context);
                return;
            }
        }
        new CyvivelClientSocket().writeDataIntoPrinter(data, call);

    }

    /**
     * Keep-alive lets the CDS listener answer the same call more than once, matching the callback
     * return type declared in the plugin.
     */
    public void sendDataToCDS(JSObject data, PluginCall call) {
        call.setKeepAlive(true);
        new CyvivelCDSListener().sendDataToCDS(data, call);

    }

    /**
     * The port is fixed at 9100. The Socket constructor either connects or throws, so status is
     * true whenever it returns. A refused or unreachable connection resolves with status false.
     */
    public void checkPrinterAsync(String ipAddress, PluginCall call) {
        executorService.submit(() -> {
            boolean status = false;
            try {
                // Connect to the printer on the given IP and port
                Socket socket = new Socket(ipAddress, 9100);
                status = socket.isConnected();
        
                // Close the socket connection
                socket.close();
        
                handlePrinterStatusResult(call, ipAddress, status);
            } catch(IOException exception) {
                handlePrinterStatusException(call, ipAddress);
            }
        });
    }

    private void handlePrinterStatusResult(PluginCall call, String ipAddress, boolean status) { 
        JSObject respObj = new JSObject();
        respObj.put("status", status);
        respObj.put("ipAddress", ipAddress);
        call.resolve(respObj);
    }

    private void handlePrinterStatusException(PluginCall call, String ipAddress) {
        JSObject respObj = new JSObject();
        respObj.put("status", false);
        respObj.put("ipAddress", ipAddress);
        call.resolve(respObj);
    }

    public void receiptPrint(JSObject data, PluginCall call, Context context) {
        new CyvivelClientSocket();
        ReceiptPrint receiptPrint = new ReceiptPrint();
        receiptPrint.receiptPrint(data, call, context);
    }

    public void openStarCashDrawer(JSObject data, PluginCall call, Context context) {
        ReceiptPrint receiptPrint = new ReceiptPrint();
        receiptPrint.openCashDrawer(data, call, context);
    }

    /**
     * Resolves at once with no data; this class holds no scan state.
     */
    public void stopScan(PluginCall call) {
        call.resolve();
    }

    public void getStarBleDevices(JSObject data, PluginCall call, Context context) {
        String printerType = data.has("printerType") ? data.getString("printerType") : "";
        // Only "STAR BT" searches Bluetooth ports; any other type, or none, searches USB.
        String interfacePrefix = "STAR BT".equals(printerType) ? "BT:" : "USB:";

        executorService.submit(() -> {
            JSArray devices = new JSArray();

            try{
                List<PortInfo> listPrinters = StarIOPort.searchPrinter(interfacePrefix, context);

                for(PortInfo port : listPrinters) {
                    JSObject dataObject = new JSObject();

                    String modelName = port.getModelName();
                    String portName = port.getPortName();

                    // The fallback name is the port name after its first colon, so "BT:abc" gives
                    // "abc"; without a colon it becomes "Unknown".
                    if (modelName == null || modelName.trim().isEmpty()) {
                        if(portName != null && portName.contains(":")) {
                            modelName = portName.substring(portName.indexOf(":") + 1);
                        }  else {
                            modelName = "Unknown";
                        }
                    }

                    dataObject.put("name", modelName);
                    dataObject.put("id", portName);
                    dataObject.put("deviceType", "Star");

                    devices.put(dataObject);
                }
            } catch (Exception e) {
                // No handling is necessary
            }

            // A failed search still resolves, with whatever devices were added before the failure,
            // possibly none.
            JSObject response = new JSObject();
            response.put("devices", devices);
            call.resolve(response);
        });
    }

    /**
     * Opens the port with an empty settings string and a 3000 ms timeout, reads the status inside
     * a checked block, and releases the port in finally. connected is true only when the status
     * was not offline. If endCheckedBlock throws after that, connected stays true while message
     * holds the error.
     */
    public void checkStarPrinterConnection(JSObject data, PluginCall call, Context context) {
        String portName = data.has("portName") ? data.getString("portName") : "";

        executorService.submit(() -> {
            boolean isConnected = false;
            StarIOPort port = null;
            String errorMessage = "";

            try {
                port = StarIOPort.getPort(portName, "", 3000, context);
            if(port != null) {
                StarPrinterStatus starPrinterStatus;

                starPrinterStatus = port.beginCheckedBlock();

                if(!starPrinterStatus.offline) {
                    isConnected = true;
                }
                port.endCheckedBlock();
            } else {
                errorMessage = "Unable to open port";
            }
            } catch (Exception e) {
                errorMessage = e.getMessage();
            } finally {
                if(port != null) {
                    try{
                        StarIOPort.releasePort(port);
                    } catch (StarIOPortException e) {
                        // No handling is necessary
                    }
                }
            }

            JSObject response = new JSObject();
            response.put("connected", isConnected);
            response.put("message", errorMessage);
            call.resolve(response);
        });
    }
}
