// Stand-in for the terminal SDK's payment answer (the SDK is served by no registry): the fields the
// app reads; those the stand-in terminal does not fill stay null.
package com.pax.poslink;

public class PaymentResponse {
    public String ResultCode, ResultTxt, ApprovedAmount, RequestedAmount, AuthCode, RefNum, Timestamp, Message;
    public String AvsResponse, BogusAccountNum, CardType, CvResponse, ExtData, ExtraBalance, HostResponse, HostCode,
            RawResponse, RemainingBalance, SigFileName, SignData;
    public TransInfo PaymentTransInfo = new TransInfo();

    public static class TransInfo {
        public String SN, EdcType, OrigTip;
        public String DiscountAmount, ChargedAmount, SignatureStatus, Fps, FpsSignature, FpsReceipt, Token, HRef;
    }
}
