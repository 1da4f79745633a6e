package com.tellalix.chipdnamobile;

import java.util.Hashtable;

/**
 * Holds two blocks of configuration data and a set of named config files.
 */
class ConfigBundle {
    private byte[] firstData;
    private byte[] secondData;
    /**
     * Hashtable rejects null keys and values.
     */
    private Hashtable<String, byte[]> files;

    /**
     * ConfigBundle constructor.
     * @param firstData The first block of configuration data.
     * @param secondData The second block of configuration data.
     * @param files The config files.
     */
    ConfigBundle(byte[] firstData, byte[] secondData, Hashtable<String, byte[]> files) {
        // Arrays and table are stored as passed, not copied. Later changes by the caller show
        // through the getters.
        this.firstData = firstData;
        this.secondData = secondData;
        this.files = files;
    }

    byte[] getSecondData() {
        return secondData;
    }

    byte[] getFirstData() {
        return firstData;
    }

    Hashtable<String, byte[]> getFiles() {
        return files;
    }

}
