// Stand-in for the terminal SDK's batch answer (the SDK is served by no registry).
package com.pax.poslink;

public class BatchResponse {
    public String ResultCode, ResultTxt, BatchFailedCount;
}
