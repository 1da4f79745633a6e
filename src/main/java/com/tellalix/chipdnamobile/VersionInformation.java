/*
 * Holds the library's name, version and version name. The values are fixed at construction and can
 * only be read.
 */
package com.tellalix.chipdnamobile;

/**
 * Name and version of the library, as getStatus reports them under VERSION_INFORMATION.
 */
public class VersionInformation {
    private final String softwareName;
    private final String softwareVersion;
    private final String softwareVersionName;

    /**
     * Package-private, so only code in this package creates these records.
     */
    VersionInformation(String softwareName, String softwareVersion, String softwareVersionName) {
        this.softwareName = softwareName;
        this.softwareVersion = softwareVersion;
        this.softwareVersionName = softwareVersionName;
    }

    public String getSoftwareName() {
        return softwareName;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getSoftwareVersionName() {
        return softwareVersionName;
    }
}
