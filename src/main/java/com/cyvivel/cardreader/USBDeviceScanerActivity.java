package com.cyvivel.cardreader;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plain class that extends nothing. It needs a caller-supplied Context to reach the USB service.
 */
public class USBDeviceScanerActivity {

    /**
     * Returns one entry per attached device whose vendor ID is 2049. The list is empty, never
     * null, when the USB service is unavailable or nothing matches.
     */
    public ArrayList<JSONObject> getUsbDeviceAddress(Context context) throws JSONException {

        ArrayList<JSONObject>pidVid=new ArrayList<>();

        // MagTek vendor ID
        int vid = 2049;
        HashMap<Integer, String> deviceName = getDeviceNames();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        if (usbManager != null) {
            Collection<UsbDevice> values = usbManager.getDeviceList().values();

            // Iterates over an array snapshot of the device list.
            UsbDevice[] array = values.toArray(new UsbDevice[0]);
            for (UsbDevice usbDevice : array) {
                if (vid == usbDevice.getVendorId()) {

                    String productName = usbDevice.getProductName();
                    String deviceAddress = usbDevice.getDeviceName();
                    int productID = usbDevice.getProductId();

                    // Create a JsonObject and put the productName inside
                    String finalDeviceName=productName;
                    JSObject tempJSON = new JSObject();
                    tempJSON.put("productName", productName); // Add productName to the JSON object
                    tempJSON.put("address", deviceAddress); // Add deviceAddress to the JSON object
                    tempJSON.put("vendorName", "MAGTEK"); // Add vendorName to the JSON object
                    // Uses the table name when the product ID is listed, otherwise the device's
                    // own product name, which may itself be null. Both lookups return the same
                    // value.
                    tempJSON.put("deviceName", getDeviceNameBasedOnPID(productID, deviceName)==null?finalDeviceName:getDeviceNameBasedOnPID(productID, deviceName)); // Add deviceName to the JSON object
                    tempJSON.put("vendorID", usbDevice.getVendorId()); // Add vendorID to the JSON object
                    tempJSON.put("productId", productID); // Add productId to the JSON object
                    // Add the JSON object to the ArrayList
                    pidVid.add(tempJSON);
                }
            }
        }

        return pidVid;
    }

    private String getDeviceNameBasedOnPID(int productId, HashMap<Integer, String> deviceName) {
        return deviceName.get(productId);
    }

    /**
     * Rebuilt on every scan. An unlisted product ID yields null from get, which triggers the
     * fallback above.
     */
    HashMap<Integer, String> getDeviceNames() {
        HashMap<Integer, String> deviceName = new HashMap<>();
        deviceName.put(25, "eDynamo");
        deviceName.put(28, "tDynamo");
        deviceName.put(29, "kDYNAMO");
        deviceName.put(30, "DYNAWAVE");
        deviceName.put(31, "iDYNAMO6");
        return deviceName;
    }

}
