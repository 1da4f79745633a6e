/*
 * Capacitor bridge that exposes the card reader to JavaScript under the name CyvivelCardReader.
 * Each @PluginMethod takes the call's JSON data, and a Context where one is needed, and forwards
 * them to a new CyvivelCardReader, which later resolves or rejects the call.
 */
package com.cyvivel.cardreader;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Each method creates a fresh CyvivelCardReader. Any state shared across calls lives in
 * CardReaderListener.getInstance().
 */
@CapacitorPlugin(name = "CyvivelCardReader")
public class CyvivelCardReaderPlugin extends Plugin {

    @PluginMethod
    public void openDevice(PluginCall call) {
        JSObject data = call.getData();
        // The device and transaction calls receive the application context, so they hold no
        // Activity.
        Context context = this.getContext().getApplicationContext();
        new CyvivelCardReader().openDevice(data,call,context);
    }

    @PluginMethod
    public void getDeviceStatus(PluginCall call){
        new CyvivelCardReader().getDeviceStatus(call);
    }

    @PluginMethod
    public void startEmvTransaction(PluginCall call){
        JSObject startTransactionData = call.getData();
        Context context = this.getContext().getApplicationContext();
        new CyvivelCardReader().startTransaction(startTransactionData, call, context);
    }

    @PluginMethod
    public void getEMVProcessStatus(PluginCall call){
        new CyvivelCardReader().getEMVProcessStatus(call);
    }

    @PluginMethod
    public void cancelTransaction(PluginCall call){
        new CyvivelCardReader().cancelTransaction(call);
    }

    @PluginMethod
    public void startSwipeTransaction(PluginCall call){
        JSObject startTransactionData = call.getData();
        Context context = this.getContext().getApplicationContext();
        new CyvivelCardReader().startSwipeTransaction(startTransactionData,call,context);
    }

    @PluginMethod
    public void sendRequestToServer(PluginCall call){
        JSObject request = call.getData();
        new CyvivelCardReader().sendRequestToServer(request,call);
    }

    @PluginMethod
    public void getUsbCardReaders(PluginCall call){
        // This method passes the plugin's own context, unlike the device and transaction methods,
        // which pass the application context.
        Context context = this.getContext();
        new CyvivelCardReader().getUsbCardReaders(context,call);
    }

    /**
     * RETURN_CALLBACK together with setKeepAlive keeps the call open after this method returns,
     * because the device list is resolved from the scan callback up to five seconds later.
     */
    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void getDeviceLists(PluginCall call) {
        Context context = this.getContext();
        // This has to be set before the scan starts, because DeviceScanner may report
        // synchronously when Bluetooth permission or the LE scanner is missing.
        call.setKeepAlive(true);
        new CyvivelCardReader().getDeviceLists(context,call);
    }
}
