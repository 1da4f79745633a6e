// Stand-in for the terminal SDK's batch request (the SDK is served by no registry).
package com.pax.poslink;

public class BatchRequest {
    public int TransType;

    public int ParseTransType(String name) {
        return "BATCHCLOSE".equals(name) ? 1 : -1;
    }
}
