// Stand-in for the terminal SDK's report request (the SDK is served by no registry). The stand-in
// terminal keeps one report: the detail of a transaction in the open batch, by ECR reference.
package com.pax.poslink;

public class ReportRequest {
    public int TransType;
    public int EDCType;
    public String ECRRefNum;

    public int ParseTransType(String name) {
        return "LOCALDETAILREPORT".equals(name) ? 1 : -1;
    }

    public int ParseEDCType(String name) {
        return "ALL".equals(name) ? 0 : -1;
    }
}
