/*
 * Exposes the socket and Star printer features to JavaScript as Capacitor plugin methods. Each
 * method builds a fresh CyvivelSocket and passes it the call's data, so no state is kept between
 * calls, and that object answers the call. Only the Star device search depends on the bluetooth
 * permission alias, which covers both scan and connect.
 */
package com.cyvivel.lingasocket;

import android.Manifest;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "CyvivelSocket",
    permissions = @Permission(
        alias = "bluetooth",
        strings = { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT }
    )
        
)

public class CyvivelSocketPlugin extends Plugin {

    @PluginMethod
    public void checkPrinterStatus(PluginCall call) {
        CyvivelSocket cyvivel = new CyvivelSocket();
        JSObject data = call.getData();
        String ipAddress = data.has("ipAddress") ? data.getString("ipAddress") : "";
        cyvivel.checkPrinterAsync(ipAddress, call);
    }

    @PluginMethod
    public void printData(PluginCall call){
        CyvivelSocket socketPrint = new CyvivelSocket();
        socketPrint.printData(call.getData(), call, getContext());
    }

    // The callback return type keeps the JavaScript side listening for repeated results from this
    // one call.
    @PluginMethod(returnType = "callback")
    public void sendDataToCDS(PluginCall call){
        CyvivelSocket socketPrint = new CyvivelSocket();
        socketPrint.sendDataToCDS(call.getData(), call);
    }

    @PluginMethod
    public void printDataToStar(PluginCall call){
        CyvivelSocket socketPrint = new CyvivelSocket();
        socketPrint.receiptPrint(call.getData(), call, getContext());
    }

    @PluginMethod
    public void openStarCashDrawer(PluginCall call){
        CyvivelSocket socketPrint = new CyvivelSocket();
        socketPrint.openStarCashDrawer(call.getData(), call, getContext());
    }

    @PluginMethod
    public void stopScan (PluginCall call) {
        CyvivelSocket cyvivelClientSocketPlugin = new CyvivelSocket();
        cyvivelClientSocketPlugin.stopScan(call);
    }

    @PluginMethod
    public void getStarBleDevices(PluginCall call) {

            // The permission is required even when printerType selects a USB search. When it has
            // to be requested, the search resumes in bluetoothPermsCallback with the same call.
            if(getPermissionState("bluetooth") != PermissionState.GRANTED) {
                requestPermissionForAlias("bluetooth", call, "bluetoothPermsCallback");
            } else {
                runStarBleDeviceSearch(call);
            }
    }

    @PermissionCallback
    private void bluetoothPermsCallback(PluginCall call) {
        // The permission is checked again after the prompt; a refusal rejects the call and no
        // search runs.
        if(getPermissionState("bluetooth") == PermissionState.GRANTED) {
            runStarBleDeviceSearch(call);
        } else {
            call.reject("Bluetooth permission was denied.");
        }
    }

    private void runStarBleDeviceSearch(PluginCall call) {
        CyvivelSocket cyvivelSocket = new CyvivelSocket();
        cyvivelSocket.getStarBleDevices(call.getData(), call, getContext());
    }

    @PluginMethod
    public void checkStarPrinterConnection(PluginCall call) {
        CyvivelSocket cyvivelSocket = new CyvivelSocket();
        cyvivelSocket.checkStarPrinterConnection(call.getData(), call, getContext());
    }
}
