// Stand-in for the terminal SDK's management answer (the SDK is served by no registry).
package com.pax.poslink;

public class ManageResponse {
    public String ResultCode, ResultTxt, SN;
}
