package com.tellalix;

/**
 * Turns the keys of merchant defined fields into the ids the XML uses.
 */
public class MerchantDefinedFieldsKeys {
    private static final String PREFIX = "MERCHANT_DEFINED_FIELD_";

    /**
     * "MERCHANT_DEFINED_FIELD_07" gives "7". Any other key is sent as it is.
     */
    public static String getXmlId(String key) {
        if (key != null && key.startsWith(PREFIX) && key.length() > PREFIX.length()) {
            try {
                return Integer.toString(Integer.parseInt(key.substring(PREFIX.length())));
            } catch (NumberFormatException e) {
                return key;
            }
        }
        return key;
    }
}
