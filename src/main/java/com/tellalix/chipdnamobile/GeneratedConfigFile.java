package com.tellalix.chipdnamobile;

/**
 * A generated terminal config file: its name, contents and version.
 */
interface GeneratedConfigFile {
    String getFileName();

    byte[] getData();

    String getVersion();

    void setFileName(String value);

    void setData(byte[] data);

    void setVersion(String value);
}
