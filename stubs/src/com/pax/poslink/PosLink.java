// Stand-in for the terminal SDK's link to the terminal's payment program (the SDK is served by no
// registry). ProcessTrans hands the one request it holds to a plain stand-in terminal that answers from
// that request: a payment is approved for the requested amount under a new reference, its Message
// naming the kind done, unless the amount ends in 13 (declined); authorize, sale, refund and inquiry
// first wait -Dposlink.cardWaitMs ms (default 0) for the customer's card, which InputAccount.abort()
// cancels. Approved payments stay in the open batch: the detail report reads them by ECR reference, a
// batch close settles them. Answers carry the terminal's serial, -Dposlink.sn. An app that did not
// init gets no answer.
package com.pax.poslink;

import android.content.Context;

import com.pax.poslink.fullIntegration.InputAccount;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PosLink {
    private static final List<PaymentEntry> openBatch = new ArrayList<>();
    private static int lastRef;

    public PaymentRequest PaymentRequest;
    public PaymentResponse PaymentResponse;
    public ReportRequest ReportRequest;
    public ReportResponse ReportResponse;
    public BatchRequest BatchRequest;
    public BatchResponse BatchResponse;
    public ManageRequest ManageRequest;
    public ManageResponse ManageResponse;

    private final Context app;

    public PosLink(Context context) {
        app = context.getApplicationContext();
    }

    /**
     * The setting is ignored in this stub, unlike POSLink, where it sets how ProcessTrans reaches
     * the terminal; here ProcessTrans answers only when this link's application context is the one
     * POSLinkAndroid.init last stored.
     */
    public void SetCommSetting(CommSetting setting) {
    }

    public ProcessTransResult ProcessTrans() {
        if (POSLinkAndroid.app != app) {
            return new ProcessTransResult(ProcessTransResult.ProcessTransResultCode.ERROR, "POSLINK NOT INITIALIZED");
        }
        try {
            if (PaymentRequest != null) {
                PaymentResponse = pay(PaymentRequest);
            } else if (ReportRequest != null) {
                ReportResponse = report(ReportRequest);
            } else if (BatchRequest != null) {
                BatchResponse = closeBatch(BatchRequest);
            } else if (ManageRequest != null) {
                ManageResponse = manage(ManageRequest);
            } else {
                return new ProcessTransResult(ProcessTransResult.ProcessTransResultCode.ERROR, "NO REQUEST");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new ProcessTransResult(ProcessTransResult.ProcessTransResultCode.ERROR, "INTERRUPTED");
        }
        return new ProcessTransResult(ProcessTransResult.ProcessTransResultCode.OK, "OK");
    }

    private static PaymentResponse pay(PaymentRequest request) throws InterruptedException {
        PaymentResponse response = new PaymentResponse();
        response.RequestedAmount = request.Amount;
        response.Timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        response.PaymentTransInfo.SN = serial();
        boolean card = false, amount = false;
        switch (request.TransType) {
            case 1: response.Message = "AUTH"; card = amount = true; break;
            case 2: response.Message = "SALE"; card = amount = true; break;
            case 3: response.Message = "RETURN"; card = amount = true; break;
            case 11: response.Message = "INQUIRY"; card = true; break;
            case 5: response.Message = "POSTAUTH"; amount = true; break;
            case 10: response.Message = "ADJUST"; amount = true; break;
            case 15: response.Message = "VOID"; break;
            case 17: response.Message = "V/AUTH"; break;
            case 18: response.Message = "V/POST"; break;
            default: return result(response, "100001", "TRANS TYPE NOT SUPPORTED");
        }
        if (amount && (request.Amount == null || !request.Amount.matches("\\d+(\\.\\d+)?"))) {
            return result(response, "100001", "AMOUNT INVALID");
        }
        if (card && !InputAccount.getInstance().waitForCard(Long.getLong("poslink.cardWaitMs", 0))) {
            return result(response, "100002", "ABORTED");
        }
        if (request.Amount != null && request.Amount.endsWith("13")) {
            return result(response, "000100", "DECLINE");
        }
        synchronized (openBatch) {
            int ref = ++lastRef;
            response.RefNum = String.valueOf(ref);
            // Unlike a real terminal, whose auth code comes from the card host's approval, the
            // stub derives it from the reference number: ref 1 gives 7919, shown as 007919, and
            // ref 127 gives 1005713 % 1000000 = 5713, shown as 005713.
            response.AuthCode = String.format(Locale.US, "%06d", ref * 7919 % 1000000);
            response.ApprovedAmount = request.Amount;
            openBatch.add(new PaymentEntry(request.ECRRefNum, response));
        }
        return result(response, "000000", "OK");
    }

    private static PaymentResponse result(PaymentResponse response, String code, String text) {
        response.ResultCode = code;
        response.ResultTxt = text;
        return response;
    }

    private static ReportResponse report(ReportRequest request) {
        ReportResponse response = new ReportResponse();
        if (request.TransType != request.ParseTransType("LOCALDETAILREPORT")) {
            response.ResultCode = "100001";
            response.ResultTxt = "REPORT TYPE NOT SUPPORTED";
            return response;
        }
        synchronized (openBatch) {
            for (int i = openBatch.size() - 1; i >= 0; i--) {
                PaymentEntry entry = openBatch.get(i);
                if (request.ECRRefNum == null || request.ECRRefNum.equals(entry.ecrRefNum)) {
                    response.ResultCode = "000000";
                    response.ResultTxt = "OK";
                    response.ApprovedAmount = entry.answer.ApprovedAmount;
                    response.AuthCode = entry.answer.AuthCode;
                    response.RefNum = entry.answer.RefNum;
                    response.Timestamp = entry.answer.Timestamp;
                    return response;
                }
            }
        }
        response.ResultCode = "100001";
        response.ResultTxt = "NOT FOUND";
        return response;
    }

    private static BatchResponse closeBatch(BatchRequest request) {
        BatchResponse response = new BatchResponse();
        if (request.TransType != request.ParseTransType("BATCHCLOSE")) {
            response.ResultCode = "100001";
            response.ResultTxt = "BATCH TYPE NOT SUPPORTED";
            return response;
        }
        synchronized (openBatch) {
            response.ResultCode = "000000";
            response.ResultTxt = "BATCH CLOSED, " + openBatch.size() + " TRANSACTIONS";
            response.BatchFailedCount = "0";
            openBatch.clear();
        }
        return response;
    }

    private static ManageResponse manage(ManageRequest request) {
        ManageResponse response = new ManageResponse();
        if (request.TransType != request.ParseTransType("INIT")) {
            response.ResultCode = "100001";
            response.ResultTxt = "MANAGE TYPE NOT SUPPORTED";
            return response;
        }
        response.ResultCode = "000000";
        response.ResultTxt = "OK";
        response.SN = serial();
        return response;
    }

    private static String serial() {
        return System.getProperty("poslink.sn", "STANDIN0001");
    }

    private static final class PaymentEntry {
        final String ecrRefNum;
        final PaymentResponse answer;

        PaymentEntry(String ecrRefNum, PaymentResponse answer) {
            this.ecrRefNum = ecrRefNum;
            this.answer = answer;
        }
    }
}
