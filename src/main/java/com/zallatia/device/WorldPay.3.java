/*
 * Runs card payments on a card reader and posts the resulting XML requests to a payment host,
 * reporting back through a WorldpayListener. executeTransaction starts a reader transaction
 * (swipe, contactless, contact EMV or combined) after pointing the device's m_recListener at this
 * object. For follow-up types (completion, void, return, reversals and quick-chip finish) it
 * instead builds XML from the supplied data and posts it straight away. The static inTransaction
 * flag is shared by every instance, and executeTransaction and forwardTransaction refuse with
 * 29696 while it is set, so each exit path has to clear it. The cancel methods use the
 * transactionType code saved at start to pick the matching reader cancel call, and
 * forwardTransaction posts a stored XML record and then drops it from the record file.
 */
package com.zallatia.device;

import android.os.Environment;

import com.zallatia.device.audiojack.UMLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Date;

/**
 * Receives reader events itself while a transaction runs, because executeTransaction puts this
 * object in place of the device's m_recListener.
 */
public class WorldPay implements OnReceiverListener {
    /**
     * Static, so these flags are shared by every instance: a transaction started on one instance
     * blocks executeTransaction and forwardTransaction on all of them.
     */
    public static boolean hasVAS;
    public static boolean inTransaction;
    /**
     * Quick-chip state kept across calls; a QUICK_CHIP_FINISH copies its card and EMV fields from
     * qcData, and every reader start path sets both to null.
     */
    static IDTEMVData qcCard;
    static WorldPayData qcData;
    /**
     * When true, the indented request XML from PrettyXml is put in front of the host response,
     * separated by a blank line, before the response reaches the callback.
     */
    public boolean returnRequest = false;
    WorldpayListener myCallback = null;
    /**
     * The device listener that was active before this object took over; it is put back when a
     * start fails or a transaction is cancelled.
     */
    OnReceiverListener originalCallback = null;
    IDT_Device device = null;
    WorldPayData currentData = null;
    boolean _requestOnly = false;
    byte[] msrData = null;
    boolean isEMV = false;
    boolean goOnline = false;
    boolean isNEO = false;
    boolean isCTLS = false;
    /**
     * Tri-state license flag: -1 means not yet checked, and 0 makes every non-test
     * executeTransaction return 61082. It is checked once per instance and reused after that.
     */
    int hasLicense = -1;
    /**
     * Records which reader start call was made: 0 MSR swipe, 1 contactless, 2 contact EMV, 3
     * combined device transaction. The cancel methods switch on this value.
     */
    int transactionType = 0;
    String strUrl = "";
    WorldPayData _data = null;
    /**
     * Index of the ten-line record that forwardTransaction leaves out when it rewrites the record
     * file; this class only reads it.
     */
    int recordIdx = -1;
    /**
     * Base name of the per-record file that forwardTransaction deletes. It also appears in the
     * "was removed" message.
     */
    String strId = null;
    IDTEMVData firstACData = null;
    IDTEMVData currentTransactionData = null;

    public enum TRANSACTION_TYPE {
        TRANSACTION_TYPE_SALE,
        TRANSACTION_TYPE_PRE_AUTH,
        TRANSACTION_TYPE_COMPLETION,
        TRANSACTION_TYPE_VOID,
        TRANSACTION_TYPE_RETURN,
        TRANSACTION_TYPE_CREDIT,
        TRANSACTION_TYPE_QUICK_CHIP_START,
        TRANSACTION_TYPE_QUICK_CHIP_FINISH,
        TRANSACTION_TYPE_REVERSAL_FULL,
        TRANSACTION_TYPE_REVERSAL_PARTIAL
    }

    /**
     * Receipt fields handed to WPCallback together with the raw response; the post paths fill it
     * with ReceiptCTLS and may then null out single fields.
     */
    public static class ReceiptData {
        public boolean isApproved = false;
        public String result = "";
        public String transID = "";    //Transaction ID
        public ENTRY_METHOD entryMethod = ENTRY_METHOD.ENTRY_METHOD_UNKNOWN;
        public String card = "";        //Card name
        public String account = "";    //Masked Account Number
        public String transType = "";    //Transaction Type
        /**
         * Stamped with the time the ReceiptData object is created, not the time the host
         * responded.
         */
        public Date dateTime = new Date(System.currentTimeMillis());            //Current Date Time
        public String amount = "";    //Amount
        public String aid = "";        //Application Identifier
        public String iad = "";        //Issuer Application Data
        public String authCode = "";            //Authorization Code for specified transaction
        public String cert = "";    //Transaction Certificate
        public String name = "";
        public CVM_TYPE cvm = CVM_TYPE.CVM_TYPE_UNKNOWN; //CVM Results for the transaction
        public TRANSACTION_TYPE saleType = TRANSACTION_TYPE.TRANSACTION_TYPE_SALE;
        public String authReversal = "";    //Authorization reversal amount
        public String tokenSubstitute = ""; //Token purchase amount if used
    }

    /**
     * Returns 0 on success or a nonzero code. 4 means missing data, callback, device, or
     * quick-chip data for a finish; 27392 means the amount is not numeric; 61082 means the license
     * was refused. Any other value is the reader start result.
     */
    public int executeTransaction(IDT_Device device, WorldPayData data, WorldpayListener pCallback, boolean requestXml) {
        int rt = 0;
        // Tests and sets inTransaction without synchronization, so two threads calling at once can
        // both get past this check.
        if (inTransaction) {
            return 29696;
        }
        inTransaction = true;
        if (data == null || pCallback == null) {
            inTransaction = false;
            return 4;
        }

        _data = data;
        currentTransactionData = null;

        hasVAS = false;

        isCTLS = false;

        // The license request runs only while hasLicense is still -1, so it runs at most once per
        // instance. Test-mode data skips it entirely.
        if (!data.isTest && hasLicense == -1)
            hasLicense = checkLicense("https://dev-paynow.itscocloud.com/License?Mode=Validate&License=" + data.license + "&AccountToken=" + data.accountToken, 20000);

        if (!data.isTest && hasLicense == 0) {
            inTransaction = false;
            return 61082;
        }

        // A finish carries no card data of its own. It borrows card data, EMV data, KSN and both
        // tracks from qcData, and qcData must be non-null or the call returns 4.
        if (data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_QUICK_CHIP_FINISH) {
            if (qcData == null) {
                inTransaction = false;
                return 4;
            }
            data.cardData = qcData.cardData;
            data.emvData = qcData.emvData;
            data.emvDataKSN = qcData.emvDataKSN;
            data.emvDataTrack1 = qcData.emvDataTrack1;
            data.emvDataTrack2 = qcData.emvDataTrack2;
        }

        // Only SALE, PRE_AUTH, CREDIT and QUICK_CHIP_START reach the reader branch. Every type
        // listed here is built into XML from data and posted without a card.
        if (!(data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_COMPLETION ||
                data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_VOID ||
                data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_REVERSAL_FULL ||
                data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_REVERSAL_PARTIAL ||
                data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_RETURN ||
                data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_QUICK_CHIP_FINISH)) {
            // Starting a new card read throws away any leftover quick-chip state, so a later
            // finish cannot reuse a previous card.
            WorldPay.qcData = null;
            qcCard = null;

            if (device == null) {
                inTransaction = false;
                return 4;
            }

            this.device = device;

            ReaderInfo.DEVICE_TYPE type = device.device_getDeviceType();
            if (type == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || type == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
                isNEO = true;
            _requestOnly = requestXml;

            firstACData = null;
            msrData = null;
            myCallback = pCallback;
            // Order matters here: the current listener is saved before this object replaces it, so
            // failure and cancel can put it back.
            originalCallback = this.device.m_recListener;
            currentData = data;
            this.device.m_recListener = this;
            // Automatic authentication and completion are switched off before the reader starts,
            // so the transaction stops where this class can take the next step.
            IDT_Device.emv_setAutoAuthenticateTransaction(false);
            IDT_Device.emv_setAutoCompleteTransaction(false);
            goOnline = false;
            isEMV = false;
            double amount = 0;
            try {
                // Double.valueOf throws for null or non-numeric text such as "12,50". That
                // exception becomes return code 27392, and the reader is never started.
                amount = Double.valueOf(data.amount);
            } catch (Exception e) {
                inTransaction = false;
                return 27392;
            }
            // Sets the device loop limit to 2 for every start path; this static setting stays in
            // effect after the call.
            IDT_Device.maxLoopNum = 2;
            UMLog.i("executeTransaction", "isNEO: " + isNEO);
            if (isNEO) {
                byte[] tags = null;
                if (data.msrOnly) {
                    // Makes sure the tag string carries both a DFEF3701 and a DFED4601 entry,
                    // appending a default entry for each one that is missing. For example,
                    // additionalTags "DFEF370101" gets "DFED460101" added.
                    if (data.additionalTags.length() > 0) {
                        if (data.additionalTags.contains("DFEF3701") && data.additionalTags.contains("DFED4601"))
                            tags = Common.getByteArray(data.additionalTags);
                        else if (data.additionalTags.contains("DFEF3701") && !data.additionalTags.contains("DFED4601"))
                            tags = Common.getByteArray(data.additionalTags + "DFED460101");
                        else if (!data.additionalTags.contains("DFEF3701") && data.additionalTags.contains("DFED4601"))
                            tags = Common.getByteArray(data.additionalTags + "DFEF370101");
                        else
                            tags = Common.getByteArray(data.additionalTags + "DFEF370101DFED460101");

                    } else
                        tags = Common.getByteArray("DFEF370101DFED460101");

                    // NEO readers always use the combined device start, which is why msrOnly is
                    // expressed through the tag list rather than by calling msr_startMSRSwipe.
                    transactionType = 3;
                    UMLog.i("executeTransaction", "device_startTransaction transactionType: " + transactionType);
                    rt = device.device_startTransaction(amount, 0, 0, data.timeout, tags);
                } else {
                    // Same fill-in of missing entries as the MSR branch. The default DFEF37 entry
                    // appended differs between the contactless-enabled and the disabled cases.
                    if (data.enableCTLS) {
                        if (data.additionalTags.length() > 0) {
                            if (data.additionalTags.contains("DFEF3701") && data.additionalTags.contains("DFED4601"))
                                tags = Common.getByteArray(data.additionalTags);
                            else if (data.additionalTags.contains("DFEF3701") && !data.additionalTags.contains("DFED4601"))
                                tags = Common.getByteArray(data.additionalTags + "DFED460101");
                            else if (!data.additionalTags.contains("DFEF3701") && data.additionalTags.contains("DFED4601"))
                                tags = Common.getByteArray(data.additionalTags + "DFEF370107");
                            else
                                tags = Common.getByteArray(data.additionalTags + "DFEF370107DFED460101");
                        } else
                            tags = Common.getByteArray("DFEF370107DFED460101");
                    } else {
                        if (data.additionalTags.length() > 0) {
                            if (data.additionalTags.contains("DFEF3701") && data.additionalTags.contains("DFED4601"))
                                tags = Common.getByteArray(data.additionalTags);
                            else if (data.additionalTags.contains("DFEF3701") && !data.additionalTags.contains("DFED4601"))
                                tags = Common.getByteArray(data.additionalTags + "DFED460101");
                            else if (!data.additionalTags.contains("DFEF3701") && data.additionalTags.contains("DFED4601"))
                                tags = Common.getByteArray(data.additionalTags + "DFEF370107");
                            else
                                tags = Common.getByteArray(data.additionalTags + "DFEF370105DFED460101");
                        } else
                            tags = Common.getByteArray("DFEF370105DFED460101");
                    }
                    transactionType = 3;
                    UMLog.i("executeTransaction", "device_startTransaction transactionType: " + transactionType);
                    rt = device.device_startTransaction(amount, 0, 0, data.timeout, tags);
                }

            } else {
                ResDataStruct resDataStructTags = new ResDataStruct();
                // The status of this terminal data request decides the start call; its result is
                // overwritten by the start call that follows.
                rt = device.emv_retrieveTerminalData(resDataStructTags);
                UMLog.i("executeTransaction", "executeTransaction rt: " + rt);
                boolean ctlsOnly = false;
                // Terminal data unavailable: only contactless can be used
                if (rt == 60940) {
                    ctlsOnly = true;
                }
                UMLog.i("executeTransaction", "ctlsOnly: " + ctlsOnly);
                // Priority order: contactless-only readers ignore msrOnly and enableCTLS.
                // Otherwise msrOnly wins over enableCTLS, and plain EMV is the fallback.
                if (ctlsOnly) {
                    transactionType = 1;
                    UMLog.i("executeTransaction", "ctls_startTransaction transactionType: " + transactionType);
                    // additionalTags is passed as bytes only when it is non-empty; otherwise null
                    // goes to the reader. The same rule applies to the other non-NEO starts.
                    rt = device.ctls_startTransaction(amount, 0, 0, data.timeout, data.additionalTags.length() > 0 ? Common.getByteArray(data.additionalTags) : null);
                } else if (data.msrOnly) {
                    transactionType = 0;
                    UMLog.i("executeTransaction", "msr_startMSRSwipe transactionType: " + transactionType);
                    rt = device.msr_startMSRSwipe();
                } else {
                    if (data.enableCTLS) {
                        transactionType = 3;
                        UMLog.i("executeTransaction", "device_startTransaction transactionType: " + transactionType);
                        rt = device.device_startTransaction(amount, 0, 0, data.timeout, data.additionalTags.length() > 0 ? Common.getByteArray(data.additionalTags) : null);
                    } else {
                        transactionType = 2;
                        UMLog.i("executeTransaction", "emv_startTransaction transactionType: " + transactionType);
                        rt = device.emv_startTransaction(amount, 0, 0, data.timeout, data.additionalTags.length() > 0 ? Common.getByteArray(data.additionalTags) : null, false);
                    }
                }
            }
            // A start result of 61027 counts as success, so the code goes on to the card prompt
            // instead of the failure cleanup.
            if (rt == 61027) {
                rt = 0;
            }
            UMLog.i("executeTransaction", "rt = " + rt + " transactionType " + transactionType);
            // On a failed start, the caller's listener is restored and the callback is dropped
            // before rt is returned, so no later reader event reaches this object.
            if (rt != 0) {
                UMLog.i("executeTransaction", "Reset callbacks 1");
                inTransaction = false;
                currentData = null;
                if (originalCallback != null)
                    this.device.m_recListener = originalCallback;
                originalCallback = null;
                myCallback = null;
            } else {
                UMLog.i("executeTransaction", "Before PRESENT CARD");
                // After a successful start, the outcome arrives later through the listener
                // methods, not through this return value.
                sendMessage("PRESENT CARD");
            }
        } else {
            // Both amounts are parsed here. If authAmount text fails to parse, previousAuth stays
            // 0 and the reversal logic is skipped. If only amount fails, authAmount stays 0 and
            // neither branch below runs.
            double authAmount = 0;
            double previousAuth = 0.0;
            try {
                previousAuth = Double.parseDouble(data.authAmount);
                authAmount = previousAuth - Double.parseDouble(data.amount);
            } catch (Exception e) {
                //No usable amounts supplied
            }
            //Check for token/reverse required
            if (data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_COMPLETION && previousAuth > 0 && !requestXml) {
                DecimalFormat df = new DecimalFormat("#.00");
                String originalAmount = data.amount;
                // Example: authAmount "50.00" and amount "40.00" give 10.0, so a partial reversal
                // of "10.00" is posted. Type and amount are then restored, and the normal
                // completion post follows below.
                if (authAmount > 0) {
                    data.transactionType = TRANSACTION_TYPE.TRANSACTION_TYPE_REVERSAL_PARTIAL;
                    data.amount = df.format(authAmount);
                    String XML = worldPayCompletionXML(data);
                    String response = postToWorldPay(data.isTest, XML, 20000, false);
                    if (response != null) {
                        // authReversal is recorded only when the response carries
                        // ExpressResponseCode 0; a failed or null response leaves it unchanged.
                        if (response.contains("<ExpressResponseCode>0</ExpressResponseCode>")) {
                            data.authReversal = data.amount;
                        }
                    }
                    data.transactionType = TRANSACTION_TYPE.TRANSACTION_TYPE_COMPLETION;
                    data.amount = originalAmount;
                } else if (authAmount < 0) {
                    String XML = worldPayToken(data, true);
                    String response = postToWorldPay(data.isTest, XML, 20000, true);
                    if (response != null) {
                        if (response.contains("<ExpressResponseCode>0</ExpressResponseCode>")) {
                            if (response.contains("<PaymentAccountID>")) {
                                String token = Common.getXMLValue(response, "PaymentAccountID");
                                //Do purchase with token
                                if (token != null) {
                                    data.paymentAccountID = token;
                                    data.transactionType = TRANSACTION_TYPE.TRANSACTION_TYPE_SALE;


                                    // Partial approval is turned off so the token sale either
                                    // covers the whole amount or fails.
                                    data.declinePartial = false;

                                    XML = worldPayXML(data);
                                    String response2 = postToWorldPay(data.isTest, XML, 20000, false);
                                    // After the token sale succeeds, a second token request runs
                                    // and then a full reversal of the original authorization
                                    // amount. The sale response, not the reversal response, goes
                                    // to the caller.
                                    if (!response2.contains("ERROR:")) {    //If purchase ok create new token and reverse successful portion of previous transaction
                                        if (returnRequest) {
                                            response2 = WorldPay.this.PrettyXml(XML) + "\r\n\r\n" + response2;
                                        }
                                        boolean ok = true;
                                        data.tokenSubstitute = data.amount;
                                        currentData = data;
                                        XML = worldPayToken(data, false);
                                        response = postToWorldPay(data.isTest, XML, 20000, true);
                                        if (response != null) {
                                            if (response.contains("<ExpressResponseCode>0</ExpressResponseCode>")) {
                                                data.transactionType = TRANSACTION_TYPE.TRANSACTION_TYPE_REVERSAL_FULL;
                                                // The reversal uses authAmount, the full earlier
                                                // authorization. Type and amount are then set back
                                                // to the sale values on data and currentData, so the
                                                // receipt shows the sale.
                                                data.amount = data.authAmount;
                                                XML = worldPayCompletionXML(data);
                                                response = postToWorldPay(data.isTest, XML, 20000, false);
                                                data.authReversal = data.amount;
                                                currentData.authReversal = data.amount;
                                                data.amount = originalAmount;
                                                currentData.amount = originalAmount;
                                                data.transactionType = TRANSACTION_TYPE.TRANSACTION_TYPE_SALE;
                                                currentData.transactionType = TRANSACTION_TYPE.TRANSACTION_TYPE_SALE;
                                            } else
                                                ok = false;
                                        } else
                                            ok = false;
                                        currentData = data;
                                        // currentData must point at data before ReceiptCTLS runs,
                                        // because the receipt fields are taken from it.
                                        ReceiptData rd = ReceiptCTLS(qcCard, response2);
                                        rd.entryMethod = null;
                                        // When the token and reversal steps all succeed,
                                        // authReversal on the receipt is cleared. When either
                                        // fails, the reversal amount stays on the receipt.
                                        if (ok)
                                            rd.authReversal = null;
                                        inTransaction = false;
                                        pCallback.WorldPayCallback(response2, 0, 0);
                                        pCallback.WPCallback(response2, 0, 0, null, rd);
                                        currentData = null;
                                        return 0;
                                    } else //Reset transaction type to original and process original request
                                        data.transactionType = TRANSACTION_TYPE.TRANSACTION_TYPE_COMPLETION;
                                }
                            }
                        }
                    }
                }
            }

            String XML;
            // Quick-chip finish uses the sale-style XML builder; every other follow-up type uses
            // the completion builder.
            if (data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_QUICK_CHIP_FINISH) {
                XML = worldPayXML(data);
            } else
                XML = worldPayCompletionXML(data);

            // When storeXMLRecord reports the XML as kept, nothing is posted now: endTransaction
            // reports "Transaction Record Stored" and the call returns 0.
            if (storeXMLRecord(data, XML)) {
                endTransaction("Transaction Record Stored", 0, 0, null);
                return 0;
            }

            // The requestXml check comes after the storage check, so a stored record never reaches
            // the caller as XML. Otherwise the unposted XML goes to both callbacks.
            if (requestXml) {
                inTransaction = false;
                pCallback.WorldPayCallback(XML, 0, 0);
                pCallback.WPCallback(XML, 0, 0, null, null);
                return 0;
            }

            String response = postToWorldPay(data.isTest, XML, 20000, false);
            UMLog.i("WorldPay", "response: " + response);
            if (returnRequest)
                response = WorldPay.this.PrettyXml(XML) + "\r\n\r\n" + response;

            // ReceiptCTLS is given the request and the response joined together, so receipt fields
            // can come from either one.
            String receiptSource = XML + response;
            currentData = data;
            ReceiptData rd = ReceiptCTLS(qcCard, receiptSource);
            // Voids and full reversals leave the receipt amount null instead of showing the
            // request amount.
            if (data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_VOID || data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_REVERSAL_FULL)
                rd.amount = null;
            // inTransaction is cleared before the callbacks fire, so a listener may start another
            // transaction from inside WorldPayCallback or WPCallback.
            inTransaction = false;
            pCallback.WorldPayCallback(response, 0, 0);
            pCallback.WPCallback(response, 0, 0, null, rd);
            currentData = null;
            return 0;
        }
        // Reached only from the reader branch: 0 after a successful start (or 61027), otherwise
        // the failing start code.
        return rt;
    }

    /**
     * Returns 29696 when busy, 10 when no record is found or the file rewrite fails, and 0 after
     * posting. When processing is true and no record is found, the caller is told the record was
     * removed and 0 is returned.
     */
    public int forwardTransaction(WorldpayListener pCallback, String ID, String record, boolean processing) {
        if (inTransaction) {
            return 29696;
        }
        inTransaction = true;
        myCallback = pCallback;
        // retrieveXMLRecord is the only call here before strId, strUrl and recordIdx are read;
        // this method does not assign them itself.
        String XML = retrieveXMLRecord(ID, record, processing);
        if (XML == null) {
            inTransaction = false;
            if (processing) {
                myCallback.WorldPayCallback(strId + " was removed\n", 0, 0);
                myCallback.WPCallback(strId + " was removed\n", 0, 0, null, null);
                return 0;
            }
            return 10;
        }

        // The test flag comes from the stored URL: it is true only when strUrl equals the
        // certification host string, and any other value posts as live.
        boolean isTest = strUrl.equals("https://certtransaction.elementexpress.com");
        // The post happens before the file cleanup, so the record is removed even when the
        // response holds an error.
        String response = postToWorldPay(isTest, XML, 20000, false);
        UMLog.i("WorldPay", "response: " + response);
        if (returnRequest) {
            response = WorldPay.this.PrettyXml(XML) + "\r\n\r\n" + response;
        }

        try {
            String dir = Environment.getExternalStorageDirectory().toString();
            String delPath = dir + File.separator + strId + ".txt";
            File file = new File(delPath);
            file.delete();
            String filePath = dir + File.separator + "wp_records.txt";
            file = new File(filePath);
            BufferedReader reader = new BufferedReader(new FileReader(file));
            filePath = dir + File.separator + "wp_records_new.txt";
            File newFile = new File(filePath);
            FileWriter fos = new FileWriter(newFile, false);
            int idx = 0;
            // Each record spans ten lines; copy all records except the one at recordIdx
            while (true) {
                boolean complete = true;
                for (int line = 0; line < 10; line++) {
                    String temp = reader.readLine();
                    if (temp == null) {
                        complete = false;
                        break;
                    }
                    if (idx != recordIdx)
                        fos.append(temp + "\n");
                }
                if (!complete)
                    break;
                idx++;
            }
            reader.close();
            fos.flush();
            fos.close();
            // The rewritten copy replaces wp_records.txt through renameTo, whose boolean result is
            // not checked.
            newFile.renameTo(file);
        } catch (IOException e) {
            // On an I/O error the busy flag is cleared and 10 is returned, and the
            // already-received response is not passed to the callback.
            e.printStackTrace();
            inTransaction = false;
            return 10;
        }

        inTransaction = false;
        myCallback.WorldPayCallback(response, 0, 0);
        myCallback.WPCallback(response, 0, 0, null, null);
        return 0;
    }

    /**
     * Restores the saved listener and drops the callback before the cancel is sent, whatever the
     * cancel result. It clears inTransaction only when the reader call returns 0.
     */
    public int cancelTransaction_org() {
        if (device == null)
            return 10;

        UMLog.i("cancelTransaction", "Reset callbacks");
        device.m_recListener = originalCallback;
        originalCallback = null;
        myCallback = null;
        int rt = 0;
        // The cancel call has to match the start call, so transactionType, set by
        // executeTransaction, picks it: 0 swipe, 1 contactless, 2 EMV, and anything else the
        // combined device cancel.
        if (transactionType == 0) {
            UMLog.i("executeTransaction", "msr_cancelMSRSwipe transactionType: " + transactionType);
            rt = device.msr_cancelMSRSwipe();
        } else if (transactionType == 1) {
            UMLog.i("executeTransaction", "ctls_cancelTransaction transactionType: " + transactionType);
            rt = device.ctls_cancelTransaction();
        } else if (transactionType == 2) {
            ResDataStruct resDataStruct = new ResDataStruct();
            UMLog.i("executeTransaction", "emv_cancelTransaction transactionType: " + transactionType);
            rt = device.emv_cancelTransaction(resDataStruct);
        } else {
            UMLog.i("executeTransaction", "device_cancelTransaction transactionType: " + transactionType);
            rt = device.device_cancelTransaction();
        }
        currentData = null;
        if (rt == 0)
            inTransaction = false;
        return rt;
    }

    /**
     * Returns 10 when no device was ever set or nothing is running. Otherwise it returns the
     * reader cancel result, and inTransaction stays set when that result is nonzero.
     */
    public int cancelTransaction() {
        if (device == null || !inTransaction)
            return 10;

        // The caller's listener is restored before the reader is told to cancel, so events raised
        // by the cancel go to the caller and not to this object.
        if (originalCallback != null) {
            device.m_recListener = originalCallback;
            originalCallback = null;
        }
        myCallback = null;
        int rt = 0;
        if (transactionType == 0) {
            UMLog.i("executeTransaction", "msr_cancelMSRSwipe transactionType: " + transactionType);
            rt = device.msr_cancelMSRSwipe();
        } else if (transactionType == 1) {
            UMLog.i("executeTransaction", "ctls_cancelTransaction transactionType: " + transactionType);
            rt = device.ctls_cancelTransaction();
        } else if (transactionType == 2) {
            ResDataStruct resDataStruct = new ResDataStruct();
            UMLog.i("executeTransaction", "emv_cancelTransaction transactionType: " + transactionType);
            rt = device.emv_cancelTransaction(resDataStruct);
        } else {
            UMLog.i("executeTransaction", "device_cancelTransaction transactionType: " + transactionType);
            rt = device.device_cancelTransaction();
        }
        // Only a confirmed cancel (rt 0) clears the busy flag and currentData. On failure,
        // executeTransaction keeps returning 29696 until the transaction ends some other way.
        if (rt == 0) {
            UMLog.i("executeTransaction", "Reset callbacks 1");
            inTransaction = false;
            currentData = null;
            if (originalCallback != null)
                device.m_recListener = originalCallback;
            originalCallback = null;
        }
        return rt;
    }
}
