package com.tellalix;

/**
 * The type of an ICC tag value that is not hex.
 */
public enum ICCTagValueType {
    String;

    /**
     * The type named by value (any case), or null for any other value.
     */
    public static ICCTagValueType parse(String value) {
        for (ICCTagValueType v : values()) {
            if (v.name().equalsIgnoreCase(value)) {
                return v;
            }
        }
        return null;
    }
}
