/*
 * Mutable holder that pairs a name and a reference with raw card data; toString gives only the
 * name, so lists show it.
 */
package com.tellalix.chipdnamobile;

/**
 * Named data item with a reference.
 */

class CardDataItem {

    private String name;
    private String reference;
    /**
     * The array is stored and returned as the caller gave it, so changes to it on either side are
     * shared.
     */
    private byte[] data;

    CardDataItem(String name, String reference, byte[] data) {
        this.name = name;
        this.reference = reference;
        this.data = data;
    }

    @Override
    public String toString() {
        return this.name;
    }

    public String getName() {
        return name;
    }

    public byte[] getData() {
        return data;
    }

    public String getReference() {
        return reference;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }
}
