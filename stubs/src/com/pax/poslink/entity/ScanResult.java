// Stand-in for the terminal SDK's scanned code (the SDK is served by no registry).
package com.pax.poslink.entity;

public class ScanResult {
    private final String content;
    private final String format;

    public ScanResult(String content, String format) {
        this.content = content;
        this.format = format;
    }

    public String getContent() {
        return content;
    }

    public String getFormat() {
        return format;
    }
}
