// Stand-in for the terminal SDK's management request (the SDK is served by no registry).
package com.pax.poslink;

public class ManageRequest {
    public int TransType;

    public int ParseTransType(String name) {
        return "INIT".equals(name) ? 1 : -1;
    }
}
