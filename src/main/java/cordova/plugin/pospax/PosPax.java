/*
 * Routes Cordova actions to a PAX terminal through the POSLink library: device INIT and serial
 * number, library init, payments, local detail reports, batch close, printing, barcode scanning
 * and aborting card input. Most work is queued on Cordova's thread pool; getDeviceSN and
 * cancelPaxPaymentProcess run on the thread that called execute. Each request path builds a fresh
 * PosLink with an AIDL CommSetting, sleeps one second, calls the blocking ProcessTrans, and passes
 * the result and response to a formatter that turns them into a JSON success or error object.
 * initPax calls POSLinkAndroid.init; the transaction paths do not call it themselves.
 */
package cordova.plugin.pospax;

import android.content.Context;

import com.pax.poslink.BatchRequest;
import com.pax.poslink.BatchResponse;
import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.POSLinkAndroid;
import com.pax.poslink.PaymentRequest;
import com.pax.poslink.PaymentResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.ReportRequest;
import com.pax.poslink.ReportResponse;
import com.pax.poslink.entity.ScanResult;
import com.pax.poslink.fullIntegration.InputAccount;
import com.pax.poslink.peripheries.POSLinkScanner;
import com.pax.poslink.peripheries.ProcessResult;
import com.pax.poslink.poslink.POSLinkCreator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin for PAX terminals: payments, reports, batch close, printing and scanning.
 */
public class PosPax extends CordovaPlugin {
    String expiryDate = "", cvv = "", zipCode = "";
    CallbackContext inputAccountStartCallBack, expiryDateCallBack;
    CallbackContext cardNumberCallBack, inputAccountProccessingCallBack;

    /**
     * Set by startScanOnPax. Each session's onFinish closes the scanner that session opened.
     */
    POSLinkScanner posLinkScanner;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Runs on the calling thread, so the one-second sleep and ProcessTrans inside
        // initializePaxDevice block the thread that invoked execute.
        if (action.equals("getDeviceSN")) {
            Context context = this.cordova.getActivity().getApplicationContext();
            initializePaxDevice(callbackContext, context);
            return true;
        } else if (action.equals("cancelPaxPaymentProcess")) {
            String message = args.getString(0);
            // Aborts card input through the InputAccount singleton; nothing is ever sent on
            // callbackContext for this action.
            cancelPaxTransaction();
            return true;
        } else if (action.equals("initPax")) {
            Context context = this.cordova.getActivity().getApplicationContext();
            // The fixed message only has to be non-empty for initPaxPayment to go ahead, and it is
            // echoed back as the success payload.
            this.cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    initPaxPayment("Init Pax Libs", callbackContext, context);

                }
            });
            String message = args.getString(0);
            return true;
        } else if (action.equals("processTransaction")) {
            // Missing keys fall back to defaults: empty amount, process type and transaction id,
            // tender type 1, tip "0", and a null reference number that the payment path later
            // turns into "1".
            JSONObject transactionObj = args.getJSONObject(0);
            String amountStr = transactionObj.has("amountStr") ? transactionObj.getString("amountStr") : "";
            String processType = transactionObj.has("processType") ? transactionObj.getString("processType") : "";
            int tenderType = transactionObj.has("tenderType") ? transactionObj.getInt("tenderType") : 1;
            String tip = transactionObj.has("tip") ? transactionObj.getString("tip") : "0";
            String transactionId = transactionObj.has("transactionId") ? transactionObj.getString("transactionId") : "";
            String referenceNumber = transactionObj.has("referenceNumber") ? transactionObj.getString("referenceNumber") : null;
            Context context = this.cordova.getActivity().getApplicationContext();
            // The values are held in effectively final locals before queueing, because the
            // runnable runs on a pool thread after execute has returned true.
            this.cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    processTransaction(amountStr, processType, tenderType, callbackContext, context, tip, transactionId, referenceNumber);

                }
            });
            return true;
        } else if (action.equals("printToPax")) {
            Context context = this.cordova.getActivity().getApplicationContext();

            JSONObject printObj = args.getJSONObject(0);
            // A new CyvivelPaxPrinter is made for each print call and receives the JSON object,
            // callback and application context on a pool thread.
            CyvivelPaxPrinter lPrinterActivity = new CyvivelPaxPrinter();
            this.cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    lPrinterActivity.printToPax(printObj, callbackContext, context);
                }
            });
            return true;
        } else if (action.equals("startScanOnPax")) {
            final Context context = this.cordova.getActivity().getApplicationContext();
            // Use the system classloader as the context classloader of the current thread
            ClassLoader classLoader = ClassLoader.getSystemClassLoader();
            Thread.currentThread().setContextClassLoader(classLoader);
            this.cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    // The listener keeps its own final reference to this scanner while the field
                    // is overwritten by each new scan, so onFinish closes the scanner this session
                    // opened.
                    final POSLinkScanner scanner = POSLinkScanner.getPOSLinkScanner(context, "REAR");
                    posLinkScanner = scanner;
                    ProcessResult pResult = scanner.open();
                    // The code treats "000000" as a successful open; any other code closes the
                    // scanner again and reports the returned message as the error.
                    if (pResult.getCode().equals("000000")) {
                        // open successfully
                        scanner.start(new POSLinkScanner.IScanListener() {
                            @Override
                            public void onRead(ScanResult scanResult) {
                                // receive scanResult

                                // scanResult.getContent() –  Scan content(scan string)
                                // scanResult.getFormat()  – Scan format(QR_CODE, CODABAR,……)
                                JSONObject scanResultJson = new JSONObject();
                                try {
                                    scanResultJson.put("content", scanResult.getContent());
                                    scanResultJson.put("format", scanResult.getFormat());
                                    // Without keepCallback, Cordova delivers only the first result
                                    // sent on a callback, so only the first read of a session
                                    // reaches JavaScript.
                                    callbackContext.success(scanResultJson);
                                } catch (JSONException jsonError) {
                                    callbackContext.error("JSON ERROR");
                                }
                            }

                            @Override
                            public void onFinish() {
                                // stop scan
                                scanner.close();
                            }
                        });
                    } else {
                        // open fail
                        scanner.close();
                        callbackContext.error(pResult.getMessage());
                    }
                }
            });
            return true;

        }
        // Unknown actions return false, which Cordova reports to JavaScript as an invalid action.
        return false;
    }


    /**
     * Picks the request by processType: "RETRIVE" sends a local detail report for the given
     * reference number, "BATCH" a batch close, and every other value a PaymentRequest with
     * TransType set per type. Each path sleeps one second before the blocking ProcessTrans and
     * passes the outcome to its formatter. An interrupted sleep restores the interrupt flag and
     * reports an error; any other exception reaches the outer catch and is reported with its
     * message.
     */
    public void processTransaction(String amountStr, String processType, int tenderType, CallbackContext callbackContext, Context context, String tipAmt, String transactionId, String referenceNumber) {
        try {
            CommSetting commSetting = new CommSetting();
            commSetting.setType("AIDL");
            commSetting.setTimeOut("6000");
            PosLink poslink = POSLinkCreator.createPoslink(context);
            poslink.SetCommSetting(commSetting);

            if (processType.equals("RETRIVE")) {
                ReportRequest reportRequest = new ReportRequest();
                reportRequest.TransType = reportRequest.ParseTransType("LOCALDETAILREPORT");
                reportRequest.EDCType = reportRequest.ParseEDCType("ALL");
                // A null reference number is passed through unchanged here, whereas the payment
                // path substitutes "1".
                reportRequest.ECRRefNum = referenceNumber;
                poslink.ReportRequest = reportRequest;
                 try {
                    Thread.sleep(1000);
                    ReportResponse reportResponse = null;
                    ProcessTransResult ptr = poslink.ProcessTrans(); //submit the process
                    reportResponse = poslink.ReportResponse;
                    formatReportResponse(ptr, reportResponse, callbackContext);
                } catch (InterruptedException ex) {
                    // Restores the interrupt status that sleep cleared, so the pool thread can
                    // still see it; this report path also reports "BATCH FAILED".
                    Thread.currentThread().interrupt();
                    callbackContext.error("BATCH FAILED");
                }
            }else if (processType.equals("BATCH")) {
                BatchRequest batchRequest = new BatchRequest();
                batchRequest.TransType = batchRequest.ParseTransType("BATCHCLOSE");
                poslink.BatchRequest = batchRequest;

                 try {
                    Thread.sleep(1000);
                    ProcessTransResult ptr = poslink.ProcessTrans(); //submit the process
                    BatchResponse batchResponse = null;

                    batchResponse = poslink.BatchResponse;
                    formBatchResponse(ptr, batchResponse, callbackContext);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    callbackContext.error("BATCH FAILED");
                }
            }else {
                PaymentRequest payment = new PaymentRequest();
                // Each type sets only the fields it sends: amount-based types carry Amount, types
                // that act on an earlier transaction carry OrigRefNum, and SALE and POSTAUTH also
                // carry the tip. A processType matching none of these, including the empty
                // default, leaves TransType at the PaymentRequest default and sends only
                // TenderType and ECRRefNum.
                if (processType.equals("AUTHORIZE")) {
                    payment.Amount = amountStr;
                    payment.TransType = 1;
                } else if (processType.equals("SALE")) {
                    payment.TransType = 2;
                    payment.Amount = amountStr;
                    payment.TipAmt = tipAmt;
                } else if (processType.equals("REFUND")) {
                    payment.TransType = 3;
                    payment.Amount = amountStr;
                } else if (processType.equals("VOID")) {
                    payment.TransType = 15;
                    payment.OrigRefNum = transactionId;
                } else if (processType.equals("POSTAUTH")) {
                    payment.TransType = 5; // 1 - Authorization, 2 - Sale, 5 - Capture, 10 - Adjust, 11 - Inquiry, 17- Voice Authorization, 18 - Voice Capture
                    payment.Amount = amountStr;
                    payment.OrigRefNum = transactionId;
                    payment.TipAmt = tipAmt;
                } else if (processType.equals("ADJUST")) {
                    payment.TransType = 10;
                    payment.OrigRefNum = transactionId;
                    payment.Amount = amountStr;
                } else if (processType.equals("INQUIRY")) {
                    payment.TransType = 11;
                } else if (processType.equals("V/POST")) {
                    payment.TransType = 18;
                    payment.OrigRefNum = transactionId;
                } else if (processType.equals("V/AUTH")) {
                    payment.TransType = 17;
                    payment.OrigRefNum = transactionId;
                }
                payment.TenderType = tenderType;
                // For example, a request without referenceNumber goes out with ECRRefNum "1",
                // while one with "A17" sends "A17".
                payment.ECRRefNum = (referenceNumber != null) ? referenceNumber : "1";
                poslink.PaymentRequest = payment;
                 try {
                    Thread.sleep(1000);

                    PaymentResponse response = null;

                    ProcessTransResult ptr = poslink.ProcessTrans(); //submit the process
                    response = poslink.PaymentResponse;
                    formatPaymentResponse(ptr, response, callbackContext);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    callbackContext.error("PAYMENT FAILED");
                }
            }
        } catch (Exception E) {
            // The formatters catch only JSONException. A NullPointerException from a null
            // PaymentTransInfo ends up here and is reported with its message.
            callbackContext.error(E.getMessage());
        }
    }

    /**
     * On success, copies the response fields and the PaymentTransInfo fields into one flat JSON
     * object. Otherwise it sends an error object whose errorMessage is the terminal's ResultTxt
     * when a response exists, or ptr.Msg when it is null. A JSONException while building either
     * object is swallowed, so in that case no reply is sent at all.
     */
    private void formatPaymentResponse(ProcessTransResult ptr, PaymentResponse response, CallbackContext callbackContext) {
        JSONObject paymentResponse = new JSONObject();
        try {
            // "000002" counts as success whatever ptr.Code says.
            if ((ptr.Code == ProcessTransResult.ProcessTransResultCode.OK && response.ResultCode.equals("000000")) || (response != null && response.ResultCode.equals("000002"))) {
                paymentResponse.put("resultCode", response.ResultCode);
                paymentResponse.put("resultTxt", response.ResultTxt);
                paymentResponse.put("approvedAmount", response.ApprovedAmount);
                paymentResponse.put("authCode", response.AuthCode);
                paymentResponse.put("avsResponse", response.AvsResponse);
                paymentResponse.put("bogusAccountNum", response.BogusAccountNum);
                paymentResponse.put("cardType", response.CardType);
                paymentResponse.put("cvResponse", response.CvResponse);
                paymentResponse.put("extData", response.ExtData);
                paymentResponse.put("extraBalance", response.ExtraBalance);
                paymentResponse.put("hostResponse", response.HostResponse);
                paymentResponse.put("hostCode", (response.HostCode));
                paymentResponse.put("message", response.Message);
                paymentResponse.put("rawResponse", response.RawResponse);
                paymentResponse.put("refNum", response.RefNum);
                paymentResponse.put("remainingBalance", response.RemainingBalance);
                paymentResponse.put("requestedAmount", response.RequestedAmount);
                paymentResponse.put("sigFileName", response.SigFileName);
                paymentResponse.put("signData", response.SignData);
                paymentResponse.put("timestamp", response.Timestamp);
                // From here on, keys mostly use PascalCase, so JavaScript must read, for example,
                // ChargedAmount rather than chargedAmount, but edcType and token are lower case.
                paymentResponse.put("DiscountAmount", response.PaymentTransInfo.DiscountAmount);
                paymentResponse.put("ChargedAmount", response.PaymentTransInfo.ChargedAmount);
                paymentResponse.put("SignatureStatus", response.PaymentTransInfo.SignatureStatus);
                paymentResponse.put("Fps", response.PaymentTransInfo.Fps);
                paymentResponse.put("FpsSignature", response.PaymentTransInfo.FpsSignature);
                paymentResponse.put("FpsReceipt", response.PaymentTransInfo.FpsReceipt);
                paymentResponse.put("OrigTip", response.PaymentTransInfo.OrigTip);
                paymentResponse.put("edcType", response.PaymentTransInfo.EdcType);
                paymentResponse.put("token", response.PaymentTransInfo.Token);
                paymentResponse.put("HRef", response.PaymentTransInfo.HRef);
                paymentResponse.put("SN", response.PaymentTransInfo.SN);
                callbackContext.success(paymentResponse);
            }else{
                // For example, an OK ProcessTrans with any ResultCode other than "000000" or
                // "000002" lands here, and errorMessage carries that response's ResultTxt.
                String IniativeMessage = ptr.Msg;
                if (response != null){ IniativeMessage = response.ResultTxt; }
                paymentResponse.put("errorMessage", IniativeMessage);
                callbackContext.error(paymentResponse);
            }
        } catch (JSONException ex) { }
    }


    /**
     * Mirrors the key layout of formatPaymentResponse, but the keys put with null are removed by
     * org.json's put, so they never appear in the success object. Failures and swallowed
     * JSONExceptions are handled as in the payment formatter.
     */
    private void formatReportResponse(ProcessTransResult ptr, ReportResponse response, CallbackContext callbackContext) {
        JSONObject paymentResponse = new JSONObject();
        try {
            // Unlike payments, only an OK ProcessTrans together with ResultCode "000000" counts as
            // success here.
            if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK && response.ResultCode.equals("000000")) {
                paymentResponse.put("resultCode", response.ResultCode);
                paymentResponse.put("resultTxt", response.ResultTxt);
                paymentResponse.put("approvedAmount", response.ApprovedAmount);
                paymentResponse.put("authCode", response.AuthCode);
                paymentResponse.put("avsResponse", null);
                paymentResponse.put("bogusAccountNum", response.BogusAccountNum);
                paymentResponse.put("cardType", response.CardType);
                paymentResponse.put("cvResponse", response.CvResponse);
                paymentResponse.put("extData", response.ExtData);
                paymentResponse.put("extraBalance", response.ExtraBalance);
                paymentResponse.put("hostResponse", response.HostResponse);
                paymentResponse.put("hostCode", (response.HostCode));
                paymentResponse.put("message", response.Message);
                paymentResponse.put("refNum", response.RefNum);
                paymentResponse.put("remainingBalance", response.RemainingBalance);
                paymentResponse.put("timestamp", response.Timestamp);
                paymentResponse.put("SignatureStatus", null);
                paymentResponse.put("Fps", null);
                paymentResponse.put("FpsSignature", null);
                paymentResponse.put("FpsReceipt", null);
                paymentResponse.put("OrigTip", null);
                paymentResponse.put("edcType", response.EDCType);
                paymentResponse.put("token", null);
                paymentResponse.put("HRef", null);
                paymentResponse.put("SN", null);
                callbackContext.success(paymentResponse);
            }else{
                String IniativeMessage = ptr.Msg;
                if (response != null){ IniativeMessage = response.ResultTxt; }
                paymentResponse.put("errorMessage", IniativeMessage);
                callbackContext.error(paymentResponse);
            }
        } catch (JSONException ex) { }
    }


    /**
     * Success carries only resultCode, resultTxt and failedCount; a failure uses the same
     * errorMessage rule as the other formatters, preferring the response's ResultTxt over ptr.Msg.
     */
    private void formBatchResponse(ProcessTransResult ptr, BatchResponse response, CallbackContext callbackContext) {
        JSONObject paymentResponse = new JSONObject();
        try {
            if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK && response.ResultCode.equals("000000")) {
                paymentResponse.put("resultCode", response.ResultCode);
                paymentResponse.put("resultTxt", response.ResultTxt);
                paymentResponse.put("failedCount", (response.BatchFailedCount));
                callbackContext.success(paymentResponse);
            } else {
                String IniativeMessage = ptr.Msg;
                if (response != null){ IniativeMessage = response.ResultTxt; }
                paymentResponse.put("errorMessage", IniativeMessage);
                callbackContext.error(paymentResponse);
            }
        } catch (JSONException ex) { }
    }


    private void coolMethod(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * Points the current pool thread's context class loader at the system loader, then initialises
     * POSLinkAndroid with an AIDL CommSetting; an exception from either step is reported with its
     * message, and an empty or null message is rejected before any of this.
     */
    public void initPaxPayment(String message, CallbackContext callbackContext, Context context) {
        if (message != null && message.length() > 0) {
           try {
               CommSetting commSetting = new CommSetting();
               commSetting.setType("AIDL");
               ClassLoader classLoader = ClassLoader.getSystemClassLoader();
               Thread.currentThread().setContextClassLoader(classLoader);
               POSLinkAndroid.init(context, commSetting);
               callbackContext.success(message);
            } catch (Exception E) {
               callbackContext.error(E.getMessage());
            }
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * Sends an INIT management request and returns the result code, text and SN. It reports an
     * error with only a "message" key when ProcessTrans fails or the response is null.
     */
    void initializePaxDevice(CallbackContext callbackContext, Context context) {
        CommSetting commSetting = new CommSetting();
        commSetting.setType("AIDL");
        commSetting.setTimeOut("6000");
        PosLink poslink = POSLinkCreator.createPoslink(context);

        poslink.SetCommSetting(commSetting);
        ManageRequest manageRequest = new ManageRequest();
        manageRequest.TransType = manageRequest.ParseTransType("INIT");
        poslink.ManageRequest = manageRequest;
        try {
            // Waits one second before the blocking ProcessTrans, as the other request paths do; on
            // interrupt it restores the flag and reports "BATCH FAILED" here too.
            Thread.sleep(1000);

            ProcessTransResult result = poslink.ProcessTrans();
            ManageResponse response = poslink.ManageResponse;

            JSONObject resultResp = new JSONObject();
            try {
                if (result.Code == ProcessTransResult.ProcessTransResultCode.OK && response != null) {
                    resultResp.put("resultCode", response.ResultCode);
                    resultResp.put("resultTxt", response.ResultTxt);
                    resultResp.put("SN", response.SN);
                    callbackContext.success(resultResp);
                } else {
                    // show error message
                    resultResp.put("message", result.Code != ProcessTransResult.ProcessTransResultCode.OK ? result.Msg : "Response null");
                    callbackContext.error(resultResp);
                }
            } catch (JSONException ex) { callbackContext.error(ex.getMessage());}
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            callbackContext.error("BATCH FAILED");
        }
    }

    /**
     * Cancel the payment transaction.
     */
    public void cancelPaxTransaction() {
        // Acts on the shared InputAccount instance, so it aborts whatever card input that instance
        // is running rather than one tied to a particular callback.
        InputAccount.getInstance().abort();
    }
}
