package com.tellalix.chipdnamobile;

/**
 * The library's name and version as reported to the caller.
 */
public class VersionInformation {

    private final String name;
    private final String version;
    private final String versionName;

    VersionInformation(String name, String version, String versionName) {
        this.name = name;
        this.version = version;
        this.versionName = versionName;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getVersionName() {
        return versionName;
    }
}
