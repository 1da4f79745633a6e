package com.tellalix;

/**
 * The result of a request as the server reports it in LocalResult.
 */
public enum ResultCode {
    Empty,
    Approved,
    Declined,
    PartialApproval,
    VoiceReferralRequired;

    /**
     * The result named by value (any case); Empty for a missing or unknown value.
     */
    public static ResultCode parse(String value) {
        for (ResultCode v : values()) {
            if (v.name().equalsIgnoreCase(value)) {
                return v;
            }
        }
        return Empty;
    }
}
