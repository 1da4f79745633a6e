package com.cyvivel.plugins.bbpos;

import java.util.Map;

public class ISO8583ResponseCodes {
    /**
     * Each code is keyed in both two-digit and three-digit form, so "05" and "005" give the same
     * message.
     */
    private static final Map<String, String> RESPONSE_MESSAGES = Map.of(
            "00", "Approved",
            "000", "Approved",
            "05", "Do Not Honor",
            "005", "Do Not Honor",
            "51", "Insufficient Funds",
            "051", "Insufficient Funds",
            "94", "Duplicate Transmission",
            "094", "Duplicate Transmission"
    );

    private ISO8583ResponseCodes() {
    }

    public static String getMessage(String responseCode) {
        // Map.of maps throw on a null key, so null returns null before the lookup, as codes not
        // listed do.
        if (responseCode == null) return null;
        return RESPONSE_MESSAGES.get(responseCode);
    }
}
