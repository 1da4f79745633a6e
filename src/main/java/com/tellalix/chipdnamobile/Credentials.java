package com.tellalix.chipdnamobile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The vendor and application credentials of a TMS configuration ("vendorID", "vendorSecret",
 * "appID", "appSecret"). A missing key makes the configuration malformed.
 */
class Credentials {
    private final String vendorId;
    private final String vendorSecret;
    private final String appId;
    private final String appSecret;

    Credentials(JSONObject json) throws JSONException {
        vendorId = json.getString("vendorID");
        vendorSecret = json.getString("vendorSecret");
        appId = json.getString("appID");
        appSecret = json.getString("appSecret");
    }

    String getVendorId() {
        return vendorId;
    }

    String getVendorSecret() {
        return vendorSecret;
    }

    String getAppId() {
        return appId;
    }

    String getAppSecret() {
        return appSecret;
    }
}
