package com.tellalix.chipdnamobile;

/**
 * Named data item with a reference.
 */

class CardDataItem implements ConfigFile2{

    private String name;
    private String reference;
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

    @Override
    public String getName() {
        return name;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public String getReference() {
        return reference;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public void setReference(String reference) {
        this.reference = reference;
    }
}
