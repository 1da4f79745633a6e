/*
 * Thin dispatch layer between the Capacitor plugin and the reader and network helpers. Each method
 * unpacks the call's data where needed and forwards it, with the PluginCall, to the
 * CardReaderListener singleton, HandleServerRequest, the USB scanner or DeviceScanner, and that
 * helper then answers the call. The class keeps no state of its own, so a new instance per request
 * behaves the same as a shared one. The inner Listener turns a Bluetooth scan result into the
 * {devices:[{id,name}]} reply.
 */
package com.cyvivel.cardreader;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CyvivelCardReader  {

    void startTransaction(com.getcapacitor.JSObject data, PluginCall call, Context context) {
        String processTypeValue = getStringData(data, "processType");
        // Only the exact, case-sensitive value "EMV" starts a transaction. Any other value, or a
        // missing key that getStringData turns into "", does nothing here.
        if (processTypeValue.equals("EMV")) {
            CardReaderListener.getInstance().startEMVTransaction(context,data,call);
        }
    }

    void  sendRequestToServer(JSObject requestXML ,PluginCall call){
        try {
            // Each missing key falls back to an empty string or to false, so HandleServerRequest
            // never receives null for these arguments.
            String  Request = requestXML.has("requestXML")?requestXML.getString("requestXML"):"";
            boolean isTempus = requestXML.has("isTempus") && requestXML.getBoolean("isTempus");
            String tempusURL = requestXML.has("tempusURL")?requestXML.getString("tempusURL"):"";
            String processType = requestXML.has("processType")?requestXML.getString("processType"):"";
            new HandleServerRequest().sendRequest(call,Request,isTempus,tempusURL,processType);
        } catch (JSONException e) {
            // A key that is present but has the wrong type lands here, and the call is rejected
            // with the JSON error message.
            call.reject(e.getMessage());
            e.printStackTrace();
        }
    }

    public void startSwipeTransaction(com.getcapacitor.JSObject data, PluginCall call, Context context){
        CardReaderListener.getInstance().startSwipeTransaction(context,data,call);
    }

    public void openDevice(com.getcapacitor.JSObject requiredData, PluginCall call, Context context){
        try {
            CardReaderListener.getInstance().openDevice(requiredData,context,call);
        } catch (JSONException e) {
            call.reject(e.getMessage());
        }
    }

    public void getDeviceStatus(PluginCall call){
        CardReaderListener.getInstance().getDeviceStatus(call);
    }

    public void getEMVProcessStatus(PluginCall call){
        CardReaderListener.getInstance().getEMVProcessStatus(call);
    }


    public void cancelTransaction(PluginCall call){
        // Passes a fixed reason text and true to the listener's cancel routine.
        CardReaderListener.getInstance().cancelTransaction(call,"TRANSACTION CANCELLED",true);
    }

    public void getUsbCardReaders(Context context, PluginCall call){
        try {
            // The scanner returns one JSONObject per device, and these are wrapped as they are
            // into a JSONArray under "devices".
            ArrayList<JSONObject> devices = new USBDeviceScanerActivity().getUsbDeviceAddress(context);

            JSObject returnData = new JSObject();
            returnData.put("devices",new JSONArray(devices));
            call.resolve(returnData);
        } catch (JSONException e) {
            call.reject(e.getMessage());
            // After rejecting the call, the exception is rethrown unchecked, so it also propagates
            // to the plugin method's caller.
            throw new RuntimeException(e);
        }
    }

    private String getStringData(com.getcapacitor.JSObject data, String key) {
        // Returns "" for a null data object or an absent key, so callers can compare with equals
        // without a null check.
        return (data != null && data.has(key)) ? data.getString(key) : "";
    }

    void getDeviceLists(Context context, PluginCall call) {
        // Passing true asks for an active scan after the bonded devices are added. The Listener
        // answers the call when DeviceScanner reports, which happens either at once or after its
        // scan period.
        new DeviceScanner(context, new Listener(call)).getPairedDevices(true,context);
    }

    private class Listener implements DeviceScanner.DeviceScanListener{
        PluginCall call;
        public  Listener(PluginCall call){
            this.call = call;
        }
        @Override
        public void onDeviceScanResult(List<DeviceScanner.BluetoothDeviceInfo> bleDevices) {
            // Copies the list into an array before iterating, so the loop does not walk the
            // scanner's own list directly.
            DeviceScanner.BluetoothDeviceInfo[] devices  =  bleDevices.toArray(new DeviceScanner.BluetoothDeviceInfo[bleDevices.size()]);

            JSONArray devicesArray = new JSONArray();

            for (DeviceScanner.BluetoothDeviceInfo device : devices) {
                JSONObject deviceObj = new JSONObject();
                try {
                    // The id carries the device's Bluetooth address, as DeviceScanner builds it.
                    deviceObj.put("id",device.getId());
                    deviceObj.put("name",device.getName());

                    devicesArray.put(deviceObj);
                } catch (JSONException e) {
                    call.reject(e.getMessage());
                    e.printStackTrace();
                }
            }

            JSObject returnObject = new JSObject();
            returnObject.put("devices",devicesArray);
            // Resolves once with every collected device; an empty list gives devices:[].
            call.resolve(returnObject);
        }
    }
}
