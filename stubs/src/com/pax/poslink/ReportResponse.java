// Stand-in for the terminal SDK's report answer (the SDK is served by no registry).
package com.pax.poslink;

public class ReportResponse {
    public String ResultCode, ResultTxt, ApprovedAmount, AuthCode, RefNum, Timestamp, Message, EDCType;
    public String BogusAccountNum, CardType, CvResponse, ExtData, ExtraBalance, HostResponse, HostCode, RemainingBalance;
}
