package com.tellalix.chipdnamobile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TMS setting RegisterMaintenanceSettings: whether old transaction register entries are
 * deleted, and after how many seconds completed entries and all entries expire. The setting is a
 * JSON object with Enabled, CompletedExpirySeconds and ExpirySeconds.
 */
class RegisterCleanupConfig {
    private final boolean enabled;
    private final int completedExpirySeconds;
    private final int expirySeconds;

    private RegisterCleanupConfig(boolean enabled, int completedExpirySeconds, int expirySeconds) {
        this.enabled = enabled;
        this.completedExpirySeconds = completedExpirySeconds;
        this.expirySeconds = expirySeconds;
    }

    /**
     * Null when the setting is absent or not a JSON object.
     */
    static RegisterCleanupConfig parse(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(value);
            return new RegisterCleanupConfig(json.optBoolean("Enabled", false),
                    json.optInt("CompletedExpirySeconds", 0), json.optInt("ExpirySeconds", 0));
        } catch (JSONException ex) {
            return null;
        }
    }

    boolean isEnabled() {
        return enabled;
    }

    int getCompletedExpirySeconds() {
        return completedExpirySeconds;
    }

    int getExpirySeconds() {
        return expirySeconds;
    }
}
