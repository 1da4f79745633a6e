/*
 * Holds the fixed string keys, such as "model", "hash" and "version", under which device
 * information fields are stored and read.
 */
package com.tellalix.chipdnamobile;

class DeviceInfoKeys {
    final static String modelKey = "model";
    final static String deviceKey = "device";
    final static String nameKey = "name";
    final static String preferredKey = "preferred";
    final static String hashKey = "hash";
    final static String hashTypeKey = "hashType";
    final static String versionKey = "version";
}
