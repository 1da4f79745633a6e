package com.tellalix;

/**
 * Who authorised the transaction.
 */
public enum AuthorisationEntity {
    Empty;

    /**
     * The entity named by value (any case); Empty for a missing or unknown value.
     */
    public static AuthorisationEntity parse(String value) {
        for (AuthorisationEntity v : values()) {
            if (v.name().equalsIgnoreCase(value)) {
                return v;
            }
        }
        return Empty;
    }
}
