/*
 * Holds one key's seven string fields, all set once by the constructor. Only the RID and the index
 * have getters, so code outside the class can read just those two.
 */
package com.tellalix.chipdnamobile;

/**
 * One certification authority public key of the terminal configuration, as read from its XML.
 */
class CaPublicKey {
    private final String rid;
    private final String description;
    private final String index;
    private final String modulus;
    private final String exponent;
    private final String checksum;
    private final String expiry;

    /**
     * Each argument is stored as given, with no checks, and null is accepted for any of them.
     */
    CaPublicKey(String rid, String description, String index, String modulus, String exponent,
                String checksum, String expiry) {
        this.rid = rid;
        this.description = description;
        this.index = index;
        this.modulus = modulus;
        this.exponent = exponent;
        this.checksum = checksum;
        this.expiry = expiry;
    }

    String getRid() {
        return rid;
    }

    String getIndex() {
        return index;
    }
}
