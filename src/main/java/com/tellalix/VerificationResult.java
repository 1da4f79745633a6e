package com.tellalix;

/**
 * The result of an address, zip code or CSC check.
 */
public enum VerificationResult {
    Empty;

    /**
     * The result named by value (any case); Empty for a missing or unknown value.
     */
    public static VerificationResult parse(String value) {
        for (VerificationResult v : values()) {
            if (v.name().equalsIgnoreCase(value)) {
                return v;
            }
        }
        return Empty;
    }
}
