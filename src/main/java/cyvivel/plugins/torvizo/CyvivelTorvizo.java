/*
 * Bridges JavaScript calls from a Capacitor plugin to an EMV payment engine and to the PAX device
 * layer, settling each PluginCall with a JSObject. Most transaction methods follow one path: read
 * string fields from call.getData(), have TransactionXmlBuilder turn them into a request XML, and
 * send it with DsiEMVAndroidManager.processTransactionAsync. The callback then builds the reply
 * from the response XML with ResponseParser, EMSaleResponse or ResponseHandler, and includes both
 * XML strings. Failures on either side go through formErrorResponse, which rejects the call with a
 * detail object. Printing a bitmap and reading the serial number skip the XML path and call
 * DALManager directly.
 */
package cyvivel.plugins.torvizo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.pax.multilane.dal.api.DALManager;
import com.pax.multilane.dal.printer.OnPrintListener;

import org.json.JSONException;

/**
 * Holds no fields, so each method works only from its PluginCall and Context. No state carries
 * over between calls apart from whatever DsiEMVAndroidManager and DALManager keep themselves.
 */
public class CyvivelTorvizo {

    // =================================================================================================================
    // Transactions

    public void initialize(final Context context, final PluginCall call) {
        // Work is posted to the main thread's looper, so initialize returns at once. The
        // PluginCall is settled later, either by getDeviceInfo's callback or by the catch below.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            try {
                // init runs before getDeviceInfo in the same Runnable, so the device query follows
                // the engine set-up for this context. An exception from init skips the query and
                // rejects the call instead.
                DsiEMVAndroidManager.init(context);
                getDeviceInfo(call, context);
            } catch (Exception e) {
                // Only exceptions thrown synchronously inside the Runnable land here. A failure
                // reported later by the device query goes through getDeviceInfo's onError, which
                // attaches the request XML.
                formErrorResponse(null, null, e, e.getMessage(), call, "initialize ---> catchException");
            }
        });
    }

    /**
     * Asks the engine for an EMV parameter download using only the connection and identity fields
     * every request carries, and answers with the base status keys. Exceptions from reading
     * parameters or building the XML are rejected without request XML; engine errors are rejected
     * with it.
     */
    public void doEMVParamDownload(final PluginCall call, final Context context) {
        try {
            var params = call.getData();

            // The JS keys ipAddress and port are read into referenceNumber and registerNumber and
            // passed in those positions. The builder's argument order, not the local names,
            // decides where each value lands in the XML.
            var merchantID = params.getString("merchantId");
            var secureDevice = params.getString("secureDevice");
            var referenceNumber = params.getString("ipAddress");
            var registerNumber = params.getString("port");
            var sequentialNumber = params.getString("sequenceNo");
            var applicationID = params.getString("packageId");
            var operationMode = params.getString("operationMode");

            // requestXml is final so the anonymous callback can capture it and echo it back in
            // both the success reply and the error detail.
            final String requestXml = TransactionXmlBuilder.buildEMVParamDownload(
                    merchantID, secureDevice, referenceNumber, registerNumber,
                    sequentialNumber, operationMode, applicationID);
            // The reply arrives through the TransactionCallback: onResult carries the engine's
            // response XML and onError an exception. Each handler settles the PluginCall itself,
            // so this method never resolves anything directly.
            DsiEMVAndroidManager.getInstance(context).processTransactionAsync(requestXml,
                    new DsiEMVAndroidManager.TransactionCallback() {
                        @Override
                        public void onResult(String responseXml) {
                            // parse turns the response XML into a tag-to-text map, and isApproved
                            // decides approval from that map. A reply the engine returns but does
                            // not approve still resolves, with approved false; only engine errors
                            // reject.
                            var resultMap = ResponseParser.parse(responseXml);
                            var isSuccess = ResponseParser.isApproved(resultMap);

                            // These six keys are the base shape that the other hand-built replies
                            // in this class start from: sequenceNo, status from CmdStatus, message
                            // from TextResponse, approved, and the request and response XML.
                            JSObject result = new JSObject();
                            result.put("sequenceNo", ResponseParser.getSequenceNo(resultMap));
                            result.put("status", resultMap.get("CmdStatus"));
                            result.put("message", resultMap.get("TextResponse"));
                            result.put("approved", isSuccess);
                            result.put("requestXml", requestXml);
                            result.put("responseXml", responseXml);

                            call.resolve(result);
                        }

                        @Override
                        public void onError(Exception e) {
                            formErrorResponse(requestXml, null, e, e.getMessage(), call, "doEMVParamDownload ---> onError");
                        }
                    });
        } catch (Exception e) {
            // Reached when reading parameters or building the XML throws, before any request
            // exists, so request is passed as null.
            formErrorResponse(null, null, e, e.getMessage(), call, "doEMVParamDownload ---> CatchException");
        }
    }

    /**
     * Runs an EMV sale. EMVSaleRequest wraps the raw call data and buildEMVSale renders it, so the
     * fields of a sale are read in those classes rather than in this method.
     */
    public void doEMVSale(final PluginCall call, final Context context) {
        try {
            EMVSaleRequest request = new EMVSaleRequest(call.getData());
            final String requestXml = TransactionXmlBuilder.buildEMVSale(request);
            DsiEMVAndroidManager.getInstance(context).processTransactionAsync(requestXml,
                    new DsiEMVAndroidManager.TransactionCallback() {
                        @Override
                        public void onResult(String responseXml) {
                            // EMSaleResponse builds the whole reply from both XML strings. A sale
                            // therefore answers with whatever shape that class defines, not with
                            // the status keys assembled by hand elsewhere here.
                            JSObject result = new EMSaleResponse().buildEMVSaleResponse(responseXml, requestXml);
                            call.resolve(result);
                        }

                        @Override
                        public void onError(Exception e) {
                            formErrorResponse(requestXml, null, e, e.getMessage(), call, "doEMVSale ---> onError");
                        }
                    });
        } catch (Exception e) {
            formErrorResponse(null, null, e, e.getMessage(), call, "doEMVSale ---> CatchException");
        }
    }

    /**
     * Pre-authorisation reuses EMVSaleRequest and EMSaleResponse and differs from doEMVSale only
     * in the builder call. The JS side gets the same reply shape for both, and a field added to
     * the sale request is also read here.
     */
    public void doEMVPreAuth(final PluginCall call, final Context context) {
        try {
            EMVSaleRequest request = new EMVSaleRequest(call.getData());

            final String requestXml = TransactionXmlBuilder.buildEMVPreAuth(request);
            DsiEMVAndroidManager.getInstance(context).processTransactionAsync(requestXml,
                    new DsiEMVAndroidManager.TransactionCallback() {
                        @Override
                        public void onResult(String responseXml) {
                            JSObject result = new EMSaleResponse().buildEMVSaleResponse(responseXml, requestXml);
                            call.resolve(result);
                        }

                        @Override
                        public void onError(Exception e) {
                            formErrorResponse(requestXml, null, e, e.getMessage(), call, "doEMVPreAuth ---> onError");
                        }
                    });

        } catch (Exception e) {
            // Catches failures from EMVSaleRequest's constructor or from the builder; request is
            // null because no XML was produced.
            formErrorResponse(null, null, e, e.getMessage(), call, "doEMVPreAuth ---> catchException");
        }
    }

    /**
     * Sends a pad reset with only the common fields and answers with the base status keys.
     * Parameter reads and the builder run outside any try block here, so their exceptions
     * propagate to this method's caller; engine errors are rejected through onError.
     */
    void doEMVPadReset(
            final PluginCall call,
            final Context context) {
        var params = call.getData();

        var merchantID = params.getString("merchantId");
        var secureDevice = params.getString("secureDevice");
        var referenceNumber = params.getString("ipAddress");
        var registerNumber = params.getString("port");
        var sequentialNumber = params.getString("sequenceNo");
        var applicationID = params.getString("packageId");
        var operationMode = params.getString("operationMode");

        final String requestXml = TransactionXmlBuilder.buildEMVPadReset(
                merchantID, secureDevice, referenceNumber, registerNumber,
                sequentialNumber, operationMode, applicationID);
        DsiEMVAndroidManager.getInstance(context).processTransactionAsync(requestXml,
                new DsiEMVAndroidManager.TransactionCallback() {
                    @Override
                    public void onResult(String responseXml) {
                        // Same parsing as the parameter download: an unapproved but returned reply
                        // resolves with approved false rather than rejecting.
                        var resultMap = ResponseParser.parse(responseXml);
                        var isSuccess = ResponseParser.isApproved(resultMap);

                        JSObject result = new JSObject();
                        result.put("sequenceNo", ResponseParser.getSequenceNo(resultMap));
                        result.put("status", resultMap.get("CmdStatus"));
                        result.put("message", resultMap.get("TextResponse"));
                        result.put("approved", isSuccess);
                        result.put("requestXml", requestXml);
                        result.put("responseXml", responseXml);

                        call.resolve(result);
                    }

                    @Override
                    public void onError(Exception e) {
                        formErrorResponse(requestXml, null, e, e.getMessage(), call, "doEMVPadReset ---> onError");
                    }
                });
    }

    /**
     * Sends a return for an invoice and amount, and answers with the base status keys plus
     * merchant and customer receipt text. isVoid, refNo and tip are passed straight to the
     * builder, which decides how they shape the request.
     */
    void doEMVReturn(
            final PluginCall call,
            final Context context) {
        try {
            var params = call.getData();

            var merchantID = params.getString("merchantId");
            var secureDevice = params.getString("secureDevice");
            var referenceNumber = params.getString("ipAddress");
            var registerNumber = params.getString("port");
            var invoiceNumber = params.getString("invoiceNo");
            var amountValue = params.getString("amount");
            var sequentialNumber = params.getString("sequenceNo");
            var operationMode = params.getString("operationMode");
            var applicationID = params.getString("packageId");
            var refNumber = params.getString("refNo");
            // JSONObject.getBoolean throws JSONException when isVoid is missing or not a boolean,
            // and the catch at the end of the method turns that into a rejection. There is no
            // has() guard as there is for includeTip elsewhere, so this key is required.
            var isVoid = params.getBoolean("isVoid");
            var tipAmount = params.getString("tip");

            // The blank line separates the common fields from the return-specific refNumber,
            // isVoid and tipAmount. Positions must match buildEMVReturn's parameter list exactly:
            // most values are Strings, so a swapped pair would still compile.
            final String requestXml = TransactionXmlBuilder.buildEMVReturn(
                    merchantID,
                    secureDevice,
                    referenceNumber,
                    registerNumber,
                    invoiceNumber,
                    amountValue,
                    sequentialNumber,
                    operationMode,
                    applicationID,

                    refNumber,
                    isVoid,
                    tipAmount);
            DsiEMVAndroidManager.getInstance(context).processTransactionAsync(requestXml,
                    new DsiEMVAndroidManager.TransactionCallback() {
                        @Override
                        public void onResult(String responseXml) {
                            // This handler has its own try block. A failure while parsing or
                            // rewriting the print data rejects the call with the request XML
                            // attached instead of escaping from the callback.
                            try {
                                var resultMap = ResponseParser.parse(responseXml);
                                var isSuccess = ResponseParser.isApproved(resultMap);

                                // The receipt blocks are read from the raw XML text, not from the
                                // parsed map. They keep their inner line tags as text, which the
                                // rename below relies on.
                                String PrintData = ResponseParser.getFullTagValue(responseXml, "PrintData");
                                String CustomerPrintData = ResponseParser.getFullTagValue(responseXml,
                                        "CustomerPrintData");
                                // customer copy tags are CustLineN; rename them to LineN like the merchant copy
                                CustomerPrintData = CustomerPrintData.replaceAll("CustLine(\\d+)", "Line$1");

                                JSObject result = new JSObject();
                                result.put("sequenceNo", ResponseParser.getSequenceNo(resultMap));
                                result.put("status", resultMap.get("CmdStatus"));
                                result.put("message", resultMap.get("TextResponse"));
                                result.put("approved", isSuccess);
                                result.put("requestXml", requestXml);
                                // Worked example: a customer copy holding <CustLine3>TOTAL
                                // 12.00</CustLine3> is sent as <Line3>TOTAL 12.00</Line3>, so
                                // ccCopy and mcCopy carry the same tag names.
                                result.put("ccCopy", CustomerPrintData);
                                result.put("mcCopy", PrintData);
                                result.put("responseXml", responseXml);

                                call.resolve(result);
                            } catch (Exception e) {
                                formErrorResponse(requestXml, null, e, e.getMessage(), call,
                                        "doEMVReturn ---> Exception");
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            formErrorResponse(requestXml, null, e, e.getMessage(), call, "doEMVReturn ---> onError");
                        }
                    });

        } catch (JSONException e) {
            formErrorResponse(null, null, e, e.getMessage(), call, "doEMVReturn ---> catchException");
        }
    }

    /**
     * Voids a prior sale by passing its recordNo, acqRefData, processData, authCode and amounts to
     * the builder. It resolves with the base status keys plus both receipt copies.
     */
    void doVoidSaleByRecordNo(
            final PluginCall call,
            final Context context) {
        try {
            var params = call.getData();
            var merchantID = params.getString("merchantId");
            var secureDevice = params.getString("secureDevice");
            var referenceNumber = params.getString("ipAddress");
            var registerNumber = params.getString("port");
            var sequentialNumber = params.getString("sequenceNo");
            var applicationID = params.getString("packageId");
            var operationMode = params.getString("operationMode");
            var invoiceNumber = params.getString("invoiceNo");
            var amountValue = params.getString("amount");
            var refNumber = params.getString("refNo");
            var authCodeNumber = params.getString("authCode");
            var recordNumber = params.getString("recordNo");
            var AcqRefDataNumber = params.getString("acqRefData");
            var processData = params.getString("processData");
            var tip = params.getString("tip");
            // has() is checked first because getBoolean throws on a missing key. With the guard,
            // {"includeTip": true} reads as true and an absent key reads as false. A present but
            // non-boolean value still throws into the outer catch.
            var includeTip = params.has("includeTip") && params.getBoolean("includeTip");
            // Argument order differs from the order of the reads above: tip comes right after
            // amountValue and includeTip comes last, matching buildVoidSaleByRecordNo's parameter
            // list.
            final String requestXml = TransactionXmlBuilder.buildVoidSaleByRecordNo(
                    merchantID,
                    secureDevice,
                    referenceNumber,
                    registerNumber,
                    invoiceNumber,
                    refNumber,
                    amountValue,
                    tip,
                    authCodeNumber,
                    recordNumber,
                    AcqRefDataNumber,
                    processData,
                    sequentialNumber,
                    operationMode,
                    applicationID,
                    includeTip);

            DsiEMVAndroidManager.getInstance(context).processTransactionAsync(requestXml,
                    new DsiEMVAndroidManager.TransactionCallback() {
                        @Override
                        public void onResult(String responseXml) {
                            try {
                                var resultMap = ResponseParser.parse(responseXml);

                                // getOrDefault makes message an empty string when the response has
                                // no TextResponse tag. The other handlers use get, which gives
                                // null for a missing tag.
                                String textResponse = resultMap.getOrDefault("TextResponse", "");
                                var isSuccess = ResponseParser.isApproved(resultMap);

                                JSObject result = new JSObject();
                                String PrintData = ResponseParser.getFullTagValue(responseXml, "PrintData");
                                String CustomerPrintData = ResponseParser.getFullTagValue(responseXml,
                                        "CustomerPrintData");
                                // customer copy tags are CustLineN; rename them to LineN like the merchant copy
                                CustomerPrintData = CustomerPrintData.replaceAll("CustLine(\\d+)", "Line$1");

                                // sequenceNo comes from ResponseParser.getSequenceNo rather than a
                                // raw map lookup, the same helper every hand-built reply in this
                                // class uses.
                                result.put("sequenceNo", ResponseParser.getSequenceNo(resultMap));
                                result.put("status", resultMap.get("CmdStatus"));
                                result.put("message", textResponse);
                                result.put("approved", isSuccess);
                                result.put("requestXml", requestXml);
                                result.put("responseXml", responseXml);
                                result.put("mcCopy", PrintData);
                                result.put("ccCopy", CustomerPrintData);

                                call.resolve(result);

                            } catch (Exception e) {
                                formErrorResponse(requestXml, null, e, e.getMessage(), call,
                                        "doVoidSaleByRecordNo ---> Exception");
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            formErrorResponse(requestXml, null, e, e.getMessage(), call,
                                    "doVoidSaleByRecordNo ---> onError");
                        }
                    });

        } catch (Exception e) {
            // Catches failures in the parameter reads, including a non-boolean includeTip, and in
            // the builder. The request is null because nothing was sent.
            formErrorResponse(null, null, e, e.getMessage(), call, "doVoidSaleByRecordNo ---> catchException");
        }
    }

    /**
     * Voids by invoice number, passing amount, refNo and authCode, and answers with the base
     * status keys. As in the pad reset, the reads and the build step are not wrapped, so only
     * engine errors become rejections here.
     */
    void doVoidByInvoiceNo(
            final PluginCall call,
            final Context context) {
        var params = call.getData();

        var merchantID = params.getString("merchantId");
        var secureDevice = params.getString("secureDevice");
        var referenceNumber = params.getString("ipAddress");
        var registerNumber = params.getString("port");
        var sequentialNumber = params.getString("sequenceNo");
        var applicationID = params.getString("packageId");
        var operationMode = params.getString("operationMode");
        var invoiceNumber = params.getString("invoiceNo");
        var amountValue = params.getString("amount");
        var refNumber = params.getString("refNo");
        var authCodeNumber = params.getString("authCode");

        final String requestXml = TransactionXmlBuilder.buildVoidByInvoiceNo(
                merchantID,
                secureDevice,
                referenceNumber,
                registerNumber,
                invoiceNumber,
                refNumber,
                amountValue,
                authCodeNumber,
                sequentialNumber,
                operationMode,
                applicationID);

        DsiEMVAndroidManager.getInstance(context).processTransactionAsync(requestXml,
                new DsiEMVAndroidManager.TransactionCallback() {
                    @Override
                    public void onResult(String responseXml) {
                        var resultMap = ResponseParser.parse(responseXml);
                        var isSuccess = ResponseParser.isApproved(resultMap);

                        JSObject result = new JSObject();
                        result.put("sequenceNo", ResponseParser.getSequenceNo(resultMap));
                        result.put("status", resultMap.get("CmdStatus"));
                        result.put("message", resultMap.get("TextResponse"));
                        result.put("approved", isSuccess);
                        result.put("requestXml", requestXml);
                        result.put("responseXml", responseXml);

                        call.resolve(result);
                    }

                    @Override
                    public void onError(Exception e) {
                        formErrorResponse(requestXml, null, e, e.getMessage(), call, "doVoidByInvoiceNo ---> onError");
                    }
                });
    }

    /**
     * Closes a batch by sending the caller's batch number, item count and total as strings, and
     * answers with the base status keys only. Batch figures in the engine's reply are not copied
     * into the result, unlike doBatchSummary.
     */
    void doBatchClose(final PluginCall call, final Context context) {
        var params = call.getData();

        var merchantID = params.getString("merchantId");
        var secureDevice = params.getString("secureDevice");
        var referenceNumber = params.getString("ipAddress");
        var registerNumber = params.getString("port");
        var sequentialNumber = params.getString("sequenceNo");
        var applicationID = params.getString("packageId");
        var operationMode = params.getString("operationMode");
        var batchNumber = params.getString("batchNo");
        var batchItemCount = params.getString("batchItemCount");
        var batchTotal = params.getString("batchTotal");

        // The blank line marks where the three batch values follow the seven common ones. All ten
        // are Strings, so the builder's parameter positions alone decide which value is which.
        final String requestXml = TransactionXmlBuilder.buildBatchClose(
                merchantID,
                secureDevice,
                referenceNumber,
                registerNumber,
                sequentialNumber,
                operationMode,
                applicationID,

                batchNumber,
                batchItemCount,
                batchTotal);

        DsiEMVAndroidManager.getInstance(context).processTransactionAsync(requestXml,
                new DsiEMVAndroidManager.TransactionCallback() {
                    @Override
                    public void onResult(String responseXml) {
                        var resultMap = ResponseParser.parse(responseXml);
                        var isSuccess = ResponseParser.isApproved(resultMap);

                        JSObject result = new JSObject();
                        result.put("sequenceNo", ResponseParser.getSequenceNo(resultMap));
                        result.put("status", resultMap.get("CmdStatus"));
                        result.put("message", resultMap.get("TextResponse"));
                        result.put("approved", isSuccess);
                        result.put("requestXml", requestXml);
                        result.put("responseXml", responseXml);

                        call.resolve(result);
                    }

                    @Override
                    public void onError(Exception e) {
                        formErrorResponse(requestXml, null, e, e.getMessage(), call, "doBatchClose ---> onError");
                    }
                });
    }

    /**
     * Requests a batch summary and, besides the base keys, copies the engine's BatchNo,
     * BatchItemCount and NetBatchTotal. They are stored under batchNo, batchItemCount and
     * batchTotal, the same names doBatchClose reads from its parameters.
     */
    void doBatchSummary(
            final PluginCall call,
            final Context context) {
        var params = call.getData();

        var merchantID = params.getString("merchantId");
        var secureDevice = params.getString("secureDevice");
        var referenceNumber = params.getString("ipAddress");
        var registerNumber = params.getString("port");
        var sequentialNumber = params.getString("sequenceNo");
        var applicationID = params.getString("packageId");
        var operationMode = params.getString("operationMode");
        var invoiceNumber = params.getString("invoiceNo");

        final String requestXml = TransactionXmlBuilder.buildBatchSummary(
                merchantID,
                secureDevice,
                referenceNumber,
                registerNumber,
                sequentialNumber,
                operationMode,
                applicationID,
                invoiceNumber);

        DsiEMVAndroidManager.getInstance(context).processTransactionAsync(requestXml,
                new DsiEMVAndroidManager.TransactionCallback() {
                    @Override
                    public void onResult(String responseXml) {
                        var resultMap = ResponseParser.parse(responseXml);
                        var isSuccess = ResponseParser.isApproved(resultMap);

                        JSObject result = new JSObject();
                        result.put("sequenceNo", ResponseParser.getSequenceNo(resultMap));
                        result.put("status", resultMap.get("CmdStatus"));
                        result.put("message", resultMap.get("TextResponse"));
                        result.put("approved", isSuccess);
                        // Values are copied as the strings found in the response map; a tag absent
                        // from the response gives null from Map.get.
                        result.put("batchNo", resultMap.get("BatchNo"));
                        result.put("batchItemCount", resultMap.get("BatchItemCount"));
                        result.put("batchTotal", resultMap.get("NetBatchTotal"));
                        result.put("requestXml", requestXml);
                        result.put("responseXml", responseXml);

                        call.resolve(result);
                    }

                    @Override
                    public void onError(Exception e) {
                        formErrorResponse(requestXml, null, e, e.getMessage(), call, "doBatchSummary ---> onError");
                    }
                });
    }

    /**
     * Asks the engine for device version data and adds SerialNumber to the base keys. No
     * operationMode is read, and buildDeviceVersion takes secureDevice after the two connection
     * values, so its argument order differs from the other builders.
     */
    void doDeviceVersion(final PluginCall call, final Context context) {
        var params = call.getData();

        var merchantId = params.getString("merchantId");
        var secureDevice = params.getString("secureDevice");
        var referenceNumber = params.getString("ipAddress");
        var registerNumber = params.getString("port");
        var sequentialNumber = params.getString("sequenceNo");
        var applicationId = params.getString("packageId");

        final String requestXml = TransactionXmlBuilder.buildDeviceVersion(
                merchantId,
                referenceNumber,
                registerNumber,
                secureDevice,
                sequentialNumber,
                applicationId);

        DsiEMVAndroidManager.getInstance(context).processTransactionAsync(requestXml,
                new DsiEMVAndroidManager.TransactionCallback() {
                    @Override
                    public void onResult(String responseXml) {
                        var resultMap = ResponseParser.parse(responseXml);
                        var isSuccess = ResponseParser.isApproved(resultMap);

                        JSObject result = new JSObject();
                        result.put("sequenceNo", ResponseParser.getSequenceNo(resultMap));
                        result.put("status", resultMap.get("CmdStatus"));
                        result.put("message", resultMap.get("TextResponse"));
                        result.put("approved", isSuccess);
                        result.put("serialNumber", resultMap.get("SerialNumber"));
                        result.put("requestXml", requestXml);
                        result.put("responseXml", responseXml);

                        call.resolve(result);
                    }

                    @Override
                    public void onError(Exception e) {
                        formErrorResponse(requestXml, null, e, e.getMessage(), call, "doDeviceVersion ---> onError");
                    }
                });
    }

    /**
     * Sends a return against a stored record and resolves with the base keys, serialNumber, tip
     * and both receipt copies. It reads exactly the same fields as doAdjustByRecordNo.
     */
    void doReturnByRecordNo(
            final PluginCall call,
            final Context context) {
        try {
            var params = call.getData();

            var merchantID = params.getString("merchantId");
            var secureDevice = params.getString("secureDevice");
            var referenceNumber = params.getString("ipAddress");
            var registerNumber = params.getString("port");
            var sequentialNumber = params.getString("sequenceNo");
            var applicationID = params.getString("packageId");
            var operationMode = params.getString("operationMode");
            var invoiceNumber = params.getString("invoiceNo");
            var amountValue = params.getString("amount");
            var refNumber = params.getString("refNo");
            var tipAmount = params.getString("tip");
            var authCodeNumber = params.getString("authCode");
            var originalAuthorized = params.getString("originalAuthorized");
            var recordNumber = params.getString("recordNo");
            var AcqRefDataNumber = params.getString("acqRefData");
            var processData = params.getString("processData");
            var includeTip = params.has("includeTip") && params.getBoolean("includeTip");

            // The same seventeen arguments, in the same order, that doAdjustByRecordNo passes to
            // buildAdjustByRecordNo. The two requests differ only in what each builder writes.
            final String requestXml = TransactionXmlBuilder.buildReturnByRecordNo(
                    merchantID,
                    secureDevice,
                    referenceNumber,
                    registerNumber,
                    invoiceNumber,
                    refNumber,
                    amountValue,
                    originalAuthorized,
                    tipAmount,
                    authCodeNumber,
                    recordNumber,
                    AcqRefDataNumber,
                    processData,
                    sequentialNumber,
                    operationMode,
                    applicationID,
                    includeTip);
            DsiEMVAndroidManager.getInstance(context).processTransactionAsync(requestXml,
                    new DsiEMVAndroidManager.TransactionCallback() {
                        @Override
                        public void onResult(String responseXml) {
                            try {
                                var resultMap = ResponseParser.parse(responseXml);
                                var isSuccess = ResponseParser.isApproved(resultMap);

                                JSObject result = new JSObject();
                                String PrintData = ResponseParser.getFullTagValue(responseXml, "PrintData");
                                String CustomerPrintData = ResponseParser.getFullTagValue(responseXml,
                                        "CustomerPrintData");
                                // customer copy tags are CustLineN; rename them to LineN like the merchant copy
                                CustomerPrintData = CustomerPrintData.replaceAll("CustLine(\\d+)", "Line$1");

                                result.put("sequenceNo", ResponseParser.getSequenceNo(resultMap));
                                result.put("status", resultMap.get("CmdStatus"));
                                result.put("message", resultMap.get("TextResponse"));
                                result.put("approved", isSuccess);
                                result.put("serialNumber", resultMap.get("SerialNumber"));
                                // tip is the Gratuity value from the response, not the tip the
                                // caller sent in the request.
                                result.put("tip", resultMap.get("Gratuity"));
                                result.put("requestXml", requestXml);
                                result.put("ccCopy", CustomerPrintData);
                                result.put("mcCopy", PrintData);
                                result.put("responseXml", responseXml);

                                call.resolve(result);
                            } catch (Exception e) {
                                formErrorResponse(requestXml, null, e, e.getMessage(), call,
                                        "doReturnByRecordNo ---> onError");
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            formErrorResponse(requestXml, null, e, e.getMessage(), call,
                                    "doReturnByRecordNo ---> onError");
                        }
                    });

        } catch (Exception e) {
            // request is an empty string here rather than null, so this pre-request error detail
            // differs from that of most other methods.
            formErrorResponse("", null, e, e.getMessage(), call, "doReturnByRecordNo ---> Exception");
        }
    }

    /**
     * Adjusts a stored record with the same inputs as doReturnByRecordNo. It resolves with the
     * base keys, serialNumber and tip from Gratuity, but without receipt copies and without a try
     * block inside onResult.
     */
    void doAdjustByRecordNo(
            final PluginCall call,
            final Context context) {
        try {
            var params = call.getData();

            var merchantID = params.getString("merchantId");
            var secureDevice = params.getString("secureDevice");
            var referenceNumber = params.getString("ipAddress");
            var registerNumber = params.getString("port");
            var sequentialNumber = params.getString("sequenceNo");
            var applicationID = params.getString("packageId");
            var operationMode = params.getString("operationMode");
            var invoiceNumber = params.getString("invoiceNo");
            var amountValue = params.getString("amount");
            var refNumber = params.getString("refNo");
            var tipAmount = params.getString("tip");
            var authCodeNumber = params.getString("authCode");
            var originalAuthorized = params.getString("originalAuthorized");
            var recordNumber = params.getString("recordNo");
            var AcqRefDataNumber = params.getString("acqRefData");
            var processData = params.getString("processData");
            var includeTip = params.has("includeTip") && params.getBoolean("includeTip");
            final String requestXml = TransactionXmlBuilder.buildAdjustByRecordNo(
                    merchantID,
                    secureDevice,
                    referenceNumber,
                    registerNumber,
                    invoiceNumber,
                    refNumber,
                    amountValue,
                    originalAuthorized,
                    tipAmount,
                    authCodeNumber,
                    recordNumber,
                    AcqRefDataNumber,
                    processData,
                    sequentialNumber,
                    operationMode,
                    applicationID,
                    includeTip);
            DsiEMVAndroidManager.getInstance(context).processTransactionAsync(requestXml,
                    new DsiEMVAndroidManager.TransactionCallback() {
                        @Override
                        public void onResult(String responseXml) {
                            var resultMap = ResponseParser.parse(responseXml);
                            var isSuccess = ResponseParser.isApproved(resultMap);

                            JSObject result = new JSObject();
                            result.put("sequenceNo", ResponseParser.getSequenceNo(resultMap));
                            result.put("status", resultMap.get("CmdStatus"));
                            result.put("message", resultMap.get("TextResponse"));
                            result.put("approved", isSuccess);
                            result.put("serialNumber", resultMap.get("SerialNumber"));
                            result.put("tip", resultMap.get("Gratuity"));
                            result.put("requestXml", requestXml);
                            result.put("responseXml", responseXml);

                            call.resolve(result);
                        }

                        @Override
                        public void onError(Exception e) {
                            formErrorResponse(requestXml, null, e, e.getMessage(), call,
                                    "doAdjustByRecordNo ---> onError");
                        }
                    });

        } catch (Exception e) {
            // The empty-string request marks a failure before the XML existed, as in
            // doReturnByRecordNo.
            formErrorResponse("", null, e, e.getMessage(), call, "doAdjustByRecordNo ---> Exception");
        }
    }

    /**
     * Sends caller-supplied printData to the engine inside a print request XML, unlike sendPrint,
     * which prints a bitmap through DALManager. The reply also copies SerialNumber and Gratuity,
     * as the record-based handlers do.
     */
    void doPrint(
            final PluginCall call,
            final Context context) {
        var params = call.getData();

        var merchantId = params.getString("merchantId");
        var secureDevice = params.getString("secureDevice");
        var referenceNumber = params.getString("ipAddress");
        var registerNumber = params.getString("port");
        var sequentialNumber = params.getString("sequenceNo");
        var applicationId = params.getString("packageId");
        var operationMode = params.getString("operationMode");
        var printData = params.getString("printData");

        final String requestXml = TransactionXmlBuilder.buildPrintReceipt(
                merchantId,
                secureDevice,
                referenceNumber,
                registerNumber,
                printData,
                sequentialNumber,
                operationMode,
                applicationId);
        DsiEMVAndroidManager.getInstance(context).processTransactionAsync(requestXml,
                new DsiEMVAndroidManager.TransactionCallback() {
                    @Override
                    public void onResult(String responseXml) {
                        var resultMap = ResponseParser.parse(responseXml);
                        var isSuccess = ResponseParser.isApproved(resultMap);

                        JSObject result = new JSObject();
                        result.put("sequenceNo", ResponseParser.getSequenceNo(resultMap));
                        result.put("status", resultMap.get("CmdStatus"));
                        result.put("message", resultMap.get("TextResponse"));
                        result.put("approved", isSuccess);
                        result.put("serialNumber", resultMap.get("SerialNumber"));
                        result.put("tip", resultMap.get("Gratuity"));
                        result.put("requestXml", requestXml);
                        result.put("responseXml", responseXml);

                        call.resolve(result);
                    }

                    @Override
                    public void onError(Exception e) {
                        formErrorResponse(requestXml, null, e, e.getMessage(), call, "doPrint ---> onError");
                    }
                });
    }

    /**
     * Reads the terminal's serial number synchronously from the PAX DAL system service and
     * resolves with it at once. Any exception from DALManager becomes a rejection with a null
     * request.
     */
    void getSN(
            final PluginCall call,
            final Context context) {
        try {
            String serialNumber = DALManager.getInstance().getDAL(context).getSystem().getSn();
            JSObject result = new JSObject();
            result.put("serialNumber", serialNumber);
            call.resolve(result);
        } catch (Exception e) {
            formErrorResponse(null, null, e, e.getMessage(), call, "getSN ---> catchException");
        }
    }

    /**
     * Prints a base64 image on the device printer. getBitMap turns the string into a Bitmap and
     * hands it to the DAL printer, whose listener resolves on success or rejects with the
     * printer's message.
     */
    void sendPrint(
            final PluginCall call,
            final Context context) {
        try {
            String base64data = call.getData().getString("printData");
            // A null or empty printData is rejected here with a plain message and never reaches
            // the decoder.
            if (base64data != null && !base64data.isEmpty()) {

                Bitmap bitmap = getBitMap(base64data);
                DALManager.getInstance().getDAL(context).getSystem().getSn();
                // onError rejects with only errorMsg, so the numeric errorCode is not passed to
                // JS. onSucc resolves with no data.
                DALManager.getInstance().getDAL(context).getPrinter().print(bitmap, new OnPrintListener() {
                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        call.reject(errorMsg);
                    }

                    @Override
                    public void onSucc() {
                        call.resolve();
                    }
                });
            } else {
                call.reject("printData is missing or empty");
            }
        } catch (Exception e) {
            // Catches failures thrown before the printer takes the job, such as text that
            // Base64.decode rejects or bytes BitmapFactory cannot turn into an image.
            formErrorResponse(null, null, e, e.getMessage(), call, "sendPrint ---> catchException");
        }
    }

    /**
     * Sends an incremental authorisation for a stored record, passing lastAuthorized and
     * incrementalAmount to the builder along with the record fields. The reply is built by
     * ResponseHandler.parseCommonResponse rather than by hand.
     */
    void doIncrementalAuthByRecordNo(
            final PluginCall call,
            final Context context) {
        var params = call.getData();

        var merchantID = params.getString("merchantId");
        var secureDevice = params.getString("secureDevice");
        var referenceNumber = params.getString("ipAddress");
        var registerNumber = params.getString("port");
        var sequentialNumber = params.getString("sequenceNo");
        var applicationID = params.getString("packageId");
        var operationMode = params.getString("operationMode");
        var invoiceNumber = params.getString("invoiceNo");
        var originalAuthorized = params.getString("originalAuthorized");
        var refNumber = params.getString("refNo");
        var authCodeNumber = params.getString("authCode");
        var recordNumber = params.getString("recordNo");
        var AcqRefDataNumber = params.getString("acqRefData");
        var processData = params.getString("processData");
        var tip = params.getString("tip");

        var lastAuthorized = params.getString("lastAuthorized");
        var AdditionalAmount = params.getString("incrementalAmount");

        // No amount is read. The builder receives originalAuthorized, and after the blank line
        // lastAuthorized and the incremental amount, which come last in the list.
        final String requestXml = TransactionXmlBuilder.buildIncrementalAuthByRecordNo(
                merchantID,
                secureDevice,
                referenceNumber,
                registerNumber,
                invoiceNumber,
                refNumber,
                originalAuthorized,
                tip,
                authCodeNumber,
                recordNumber,
                AcqRefDataNumber,
                processData,
                sequentialNumber,
                operationMode,
                applicationID,

                lastAuthorized,
                AdditionalAmount);

        DsiEMVAndroidManager.getInstance(context).processTransactionAsync(requestXml,
                new DsiEMVAndroidManager.TransactionCallback() {
                    @Override
                    public void onResult(String responseXml) {
                        // parseCommonResponse gets both XML strings, so the resolved object holds
                        // whatever that method derives from them. A new ResponseHandler is created
                        // for each reply.
                        var commonResponse = new ResponseHandler().parseCommonResponse(responseXml, requestXml);
                        call.resolve(commonResponse);
                    }

                    @Override
                    public void onError(Exception e) {
                        formErrorResponse(requestXml, null, e, e.getMessage(), call, "doIncrementalAuthByRecordNo ---> onError");
                    }
                });
    }

    /**
     * Captures a pre-authorisation by record number with the same fields, in the same order, as
     * doVoidSaleByRecordNo. It resolves with ResponseHandler's common response.
     */
    void doPreAuthCaptureByRecordNo(
            final PluginCall call,
            final Context context) {
        try {
            var params = call.getData();

            var merchantID = params.getString("merchantId");
            var secureDevice = params.getString("secureDevice");
            var referenceNumber = params.getString("ipAddress");
            var registerNumber = params.getString("port");
            var sequentialNumber = params.getString("sequenceNo");
            var applicationID = params.getString("packageId");
            var operationMode = params.getString("operationMode");
            var invoiceNumber = params.getString("invoiceNo");
            var amountValue = params.getString("amount");
            var refNumber = params.getString("refNo");
            var tip = params.getString("tip");
            var authCodeNumber = params.getString("authCode");
            var recordNumber = params.getString("recordNo");
            var AcqRefDataNumber = params.getString("acqRefData");
            var processData = params.getString("processData");
            var includeTip = params.has("includeTip") && params.getBoolean("includeTip");

            final String requestXml = TransactionXmlBuilder.buildPreAuthCaptureByRecordNo(
                    merchantID,
                    secureDevice,
                    referenceNumber,
                    registerNumber,
                    invoiceNumber,
                    refNumber,
                    amountValue,
                    tip,
                    authCodeNumber,
                    recordNumber,
                    AcqRefDataNumber,
                    processData,
                    sequentialNumber,
                    operationMode,
                    applicationID,
                    includeTip);
            DsiEMVAndroidManager.getInstance(context).processTransactionAsync(requestXml,
                    new DsiEMVAndroidManager.TransactionCallback() {
                        @Override
                        public void onResult(String responseXml) {
                            var commonResponse = new ResponseHandler().parseCommonResponse(responseXml, requestXml);
                            call.resolve(commonResponse);
                        }

                        @Override
                        public void onError(Exception e) {
                            formErrorResponse(requestXml, null, e, e.getMessage(), call,
                                    "doPreAuthCaptureByRecordNo ---> onError");
                        }
                    });

        } catch (Exception e) {
            formErrorResponse("", null, e, e.getMessage(), call, "doPreAuthCaptureByRecordNo ---> Exception");
        }
    }

    /**
     * Mirrors the incremental authorisation, with identical reads and argument order, except that
     * decrementAmount takes the place of incrementalAmount. The reply also comes from
     * parseCommonResponse.
     */
    void doPartialReversalByRecordNo(
            final PluginCall call,
            final Context context) {
        var params = call.getData();

        var merchantID = params.getString("merchantId");
        var secureDevice = params.getString("secureDevice");
        var referenceNumber = params.getString("ipAddress");
        var registerNumber = params.getString("port");
        var sequentialNumber = params.getString("sequenceNo");
        var applicationID = params.getString("packageId");
        var operationMode = params.getString("operationMode");
        var invoiceNumber = params.getString("invoiceNo");
        var originalAuthorized = params.getString("originalAuthorized");
        var refNumber = params.getString("refNo");
        var authCodeNumber = params.getString("authCode");
        var recordNumber = params.getString("recordNo");
        var AcqRefDataNumber = params.getString("acqRefData");
        var processData = params.getString("processData");
        var tip = params.getString("tip");

        var lastAuthorized = params.getString("lastAuthorized");
        var DecrementAmount = params.getString("decrementAmount");

        final String requestXml = TransactionXmlBuilder.buildPartialReversalByRecordNo(
                merchantID,
                secureDevice,
                referenceNumber,
                registerNumber,
                invoiceNumber,
                refNumber,
                originalAuthorized,
                tip,
                authCodeNumber,
                recordNumber,
                AcqRefDataNumber,
                processData,
                sequentialNumber,
                operationMode,
                applicationID,

                lastAuthorized,
                DecrementAmount);

        DsiEMVAndroidManager.getInstance(context).processTransactionAsync(requestXml,
                new DsiEMVAndroidManager.TransactionCallback() {
                    @Override
                    public void onResult(String responseXml) {
                        var commonResponse = new ResponseHandler().parseCommonResponse(responseXml, requestXml);
                        call.resolve(commonResponse);
                    }

                    @Override
                    public void onError(Exception e) {
                        formErrorResponse(requestXml, null, e, e.getMessage(), call,
                                "doPartialReversalByRecordN0 ---> onError");
                    }
                });
    }

    /**
     * Queries the engine's configured devices and reports the raw answer under both devices and
     * responseXml. It adds Build.MODEL and two flags from ResponseParser.isDeviceConfigured.
     */
    void getDeviceInfo(
            final PluginCall call,
            final Context context) {
        // The request XML is built only to be echoed in the reply and in the error detail;
        // getDevicesInfoAsync is called without it.
        final String requestXml = TransactionXmlBuilder.buildGetDeviceInfo();
        DsiEMVAndroidManager.getInstance(context).getDevicesInfoAsync(new DsiEMVAndroidManager.TransactionCallback() {
            @Override
            public void onResult(String responseXml) {
                JSObject result = new JSObject();
                result.put("devices", responseXml);
                result.put("model", Build.MODEL);
                result.put("requestXml", requestXml);
                result.put("responseXml", responseXml);
                // Each flag checks the same response for one configuration name, so the two are
                // independent: both true, both false, or one of each.
                result.put("A920Pro", ResponseParser.isDeviceConfigured(responseXml, "EMV_A920PRO_TORVIZO_E2E"));
                result.put("A35", ResponseParser.isDeviceConfigured(responseXml, "EMV_A35_TORVIZO_E2E"));
                call.resolve(result);
            }

            @Override
            public void onError(Exception e) {
                formErrorResponse(requestXml, null, e, e.getMessage(), call, "getDeviceInfo ---> onError");
            }
        });
    }

    /**
     * Central rejection path. It builds a detail object from the request XML, response, exception,
     * message and event tag, then rejects with the exception's own message. With a null call
     * nothing happens.
     */
    public void formErrorResponse(String request, String response, Exception error, String message, PluginCall call,
            String event) {
        if (call != null) {
            var jsObject = new JSObject();
            // Every caller shown passes null as response, and null or an empty string as request
            // when the failure came before the XML was built. The event string, such as doEMVSale
            // ---> onError, names the method and the stage where the rejection started.
            jsObject.put("request", request);
            jsObject.put("response", response);
            // The Exception object itself goes under error, and message repeats e.getMessage(),
            // which every caller passes.
            jsObject.put("error", error);
            jsObject.put("message", message);
            jsObject.put("event", event);
            call.reject(error.getMessage(), jsObject);
        }
    }

    // =================================================================================================================
    // Utils
    public Bitmap getBitMap(String base64data) {
        // drop any data URI prefix up to the comma
        String dataPrix = ",";
        // Strips an optional data URI prefix by keeping the text after the first comma. For
        // data:image/png;base64,XYZ the comma is at index 21, so decoding starts at XYZ. With no
        // comma, indexOf returns -1 and the +1 keeps the whole string.
        String data = base64data.substring(base64data.indexOf(dataPrix) + 1);
        // The remaining text is decoded with Base64.DEFAULT and the bytes go to BitmapFactory,
        // which returns null for data it cannot read as an image.
        Bitmap bitmap = scanLoadBitmapFromByte(Base64.decode(data.getBytes(), Base64.DEFAULT));
        // The width is forced to 404 pixels while the original height is kept, so a 600 by 300
        // image becomes 404 by 300 and is squeezed horizontally only. Passing filter false turns
        // off bilinear filtering.
        return Bitmap.createScaledBitmap(bitmap, 404, bitmap.getHeight(), false);
    }

    /**
     * Decodes the whole array, from offset 0 to its length, with BitmapFactory.decodeByteArray.
     */
    private Bitmap scanLoadBitmapFromByte(byte[] bitmapdata) {
        return BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
    }
}
