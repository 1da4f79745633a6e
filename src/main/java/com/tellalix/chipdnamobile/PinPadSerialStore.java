package com.tellalix.chipdnamobile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * Payment device serial numbers: the whitelist per make and model (the setting
 * pinPadSerialWhitelist, a JSON object whose keys are "make:model" and whose values are arrays of
 * serial numbers) and the last serial number that was refused.
 */
class PinPadSerialStore {
    private static PinPadSerialStore instance = new PinPadSerialStore(null);

    private final String whitelist;
    private String rejectedSerialNumber;

    private PinPadSerialStore(String whitelist) {
        this.whitelist = whitelist;
    }

    static synchronized void configure(ChipDnaMobileProperties properties) {
        instance = new PinPadSerialStore(properties.get("pinPadSerialWhitelist"));
    }

    static synchronized PinPadSerialStore getInstance() {
        return instance;
    }

    /**
     * The whitelisted serial numbers for the make and model, or null when there is none.
     */
    ArrayList<String> getWhitelistedSerialNumbers(String make, String model) {
        if (whitelist == null || whitelist.isEmpty()) {
            return null;
        }
        try {
            JSONArray serials = new JSONObject(whitelist).optJSONArray(make + ":" + model);
            if (serials == null) {
                return null;
            }
            ArrayList<String> result = new ArrayList<>();
            for (int i = 0; i < serials.length(); i++) {
                result.add(serials.getString(i));
            }
            return result;
        } catch (JSONException ex) {
            Timber.w(ex, "Invalid serial number whitelist");
            return null;
        }
    }

    synchronized void setRejectedSerialNumber(String serialNumber) {
        rejectedSerialNumber = serialNumber;
    }

    synchronized String getRejectedSerialNumber() {
        return rejectedSerialNumber;
    }
}
