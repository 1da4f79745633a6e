// Stand-in for the terminal SDK's payment request (the SDK is served by no registry).
package com.pax.poslink;

public class PaymentRequest {
    /** 1 authorize, 2 sale, 3 refund, 5 capture, 10 adjust, 11 inquiry, 15 void, 17 voice authorize, 18 voice capture. */
    public int TransType;
    public int TenderType;
    public String Amount;
    public String TipAmt;
    public String OrigRefNum;
    public String ECRRefNum;
}
