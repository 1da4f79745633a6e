package com.tellalix.chipdnamobile;

/**
 * A generated terminal config file: its name, contents and version.
 */
interface ConfigFile2 {
    String getFileName();

    byte[] getData();

    String getVersion();

    void setFileName(String value);

    void setData(byte[] data);

    void setVersion(String value);
}
