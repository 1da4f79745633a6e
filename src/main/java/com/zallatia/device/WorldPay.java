/*
 * Turns the outcome of a card transaction into receipt data, and keeps an optional local store of
 * the gateway's transaction XML. ReceiptCTLS merges the reader's tag maps with tags carried in the
 * XML. It settles approval from the EMV result code, two status tags and finally the XML response
 * message, fills a ReceiptData and shows APPROVED or DECLINED through the original listener.
 * storeXMLRecord decides whether to save; writeFiles appends a ten-line record to wp_records.txt
 * in external storage and writes the XML, XOR-encoded by processXML when a password is set, to a
 * file named by the record id. retrieveXMLRecord finds a record by id or memo, decodes its XML and
 * can remove both file and record.
 */
package com.zallatia.device;

import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;

import com.zallatia.device.audiojack.UMLog;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

public class WorldPay implements OnReceiverListener {

    /**
     enum defining entry method of payment
     enum values:
     unknown,
     magnetic stripe card,
     contact chipcard,
     contactless chipcard,
     */
    public enum ENTRY_METHOD {
        ENTRY_METHOD_UNKNOWN, 	/**< Unknown */
        ENTRY_METHOD_SWIPE, 	// Magnetic Stripe Card (MSR)
        ENTRY_METHOD_CONTACT, 	// Contact Chip Card (ICC)
        ENTRY_METHOD_CTLS,	    // Contactless Chip Card (CTLS_ICC)
    }

    /**
     enum defining CVM method type
     enum values:
     unknown,
     none,
     signature,
     */
    public enum CVM_TYPE {
        CVM_TYPE_UNKNOWN,
        CVM_TYPE_NO_CVM,
        CVM_TYPE_SIGNATURE
    }

    /**
     receiptData data structure for Receipt Printing
     data includes: isApproved, result, entryMethod, account, name, date/time,
     */
    public static class ReceiptData {
        public boolean isApproved = false;
        public String result = "";
        public String transID = "";
        public ENTRY_METHOD entryMethod = ENTRY_METHOD.ENTRY_METHOD_UNKNOWN;
        public String card = "";
        public String account = "";
        public String transType = "";
        /**
         * Stamped when the object is created; ReceiptCTLS stamps it again at the moment it builds
         * the receipt.
         */
        public Date dateTime = new Date(System.currentTimeMillis());
        public String amount = "";
        public String aid = "";
        public String iad = "";
        public String authCode = "";
        public String cert = "";
        public String name = "";
        public CVM_TYPE cvm = CVM_TYPE.CVM_TYPE_UNKNOWN;
        /**
         * Defaults to a sale; ReceiptCTLS overwrites it with the transaction type held in
         * currentData.
         */
        public TRANSACTION_TYPE saleType = TRANSACTION_TYPE.TRANSACTION_TYPE_SALE;
        public String authReversal = "";
        public String tokenSubstitute = "";
    }

    public static boolean hasVAS = false;
    public static boolean inTransaction = false;
    static IDTEMVData qcCard;
    static WorldPayData qcData;

    /**
     * Created in the constructor and bound to the looper of the thread that runs it, so that
     * thread must have one.
     */
    private Handler handler = null;
    public boolean returnRequest = false;
    WorldpayListener myCallback = null;
    /**
     * Receives the status text from sendMessage; while it is null, messages are only logged.
     */
    OnReceiverListener originalCallback = null;
    IDT_Device device = null;
    /**
     * Settings of the transaction in progress; ReceiptCTLS reads its transactionType, authReversal
     * and tokenSubstitute without a null check, so it must be set before a receipt is built.
     */
    WorldPayData currentData = null;
    boolean _requestOnly = false;
    byte[] lastRawData = null;
    byte[] msrData = null;
    boolean isEMV = false;
    boolean goOnline = false;
    boolean isNEO = false;
    boolean isCTLS = false;
    int hasLicense = -1;
    int transactionType = 0;
    /**
     * Both are written as they stand into the name and pan lines of every record that writeFiles
     * appends.
     */
    String transName = "";
    String PAN = "";
    /**
     * Set by retrieveXMLRecord to the url value of the last record it read, or to an empty string
     * when that value is empty.
     */
    String strUrl = "";
    WorldPayData _data = null;
    /**
     * Zero-based position of the matching ten-line record, as found by retrieveXMLRecord; -1 when
     * its last search found no match.
     */
    int recordIdx = -1;
    /**
     * id of the last record scanned by retrieveXMLRecord; on a match it names the XML file that is
     * read or deleted.
     */
    String strId = null;

    /**
     * Finishes the EMV transaction on the device with the first argument true and no further data.
     * After normalising, a nonzero result ends the transaction with the failure text and
     * currentTransactionData; otherwise goOnline is raised.
     */
    private Runnable doCompletion = new Runnable() {
        @Override
        public void run() {
            int ret = device.emv_completeTransaction(true, null, null, null, null);
            // 99 and 61027 are treated as success
            if (ret == 99) ret = 0;
            if (ret == 61027) ret = 0;
            if (ret != 0) {
                endTransaction("Complete Transaction Failure", ret, 0, currentTransactionData);
                return;
            }
            // Set only on success, so a failed completion leaves goOnline as it was.
            goOnline = true;
        }
    };

    /**
     * Runs the device's authentication step with no data; unlike doCompletion it sets no flag on
     * success, and only a nonzero normalised result ends the transaction.
     */
    private Runnable doAuthentication = new Runnable() {
        @Override
        public void run() {
            int ret = device.emv_authenticateTransaction(null);
            // 99 and 61027 are treated as success
            if (ret == 99) ret = 0;
            if (ret == 61027) ret = 0;
            if (ret != 0) {
                endTransaction("Data Authentication Failure", ret, 0, currentTransactionData);
            }
        }
    };

    IDTEMVData firstACData = null;
    /**
     * Transaction data handed to endTransaction when either runnable fails.
     */
    IDTEMVData currentTransactionData = null;

    public WorldPay() {
        // Permitting everything on the current thread's policy lets the blocking file writes and
        // the HTTP probe in storeXMLRecord run on it without StrictMode penalties.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        handler = new Handler();
    }

    /**
     * Logs the text and, when a listener is set, shows it as a single-line lcdDisplay message.
     */
    private void sendMessage(String msg) {
        UMLog.i("sendMessage", msg);
        if (originalCallback != null)
            originalCallback.lcdDisplay(3, new String[]{msg}, 0);
    }

    //region CTLS XML Receipt Parsing
    public ReceiptData ReceiptCTLS(IDTEMVData emv_data, String xml) {
        // Builds a ReceiptData from the reader's EMV data and the gateway XML, either of which may
        // be null. Every tag lookup uses one merged map, and later sources override decisions made
        // earlier. The finished verdict is announced through sendMessage.
        IDTMSRData msr_cardData = null;

        if (emv_data != null) msr_cardData = emv_data.msr_cardData;

        ReceiptData rcp = new ReceiptData();

        // With null replaced by an empty string, every later xml != null test passes, so only the
        // emptiness checks gate XML lookups; an empty response starts out declined.
        if (xml == null) xml = "";
        boolean isDeclined = xml.isEmpty();
        rcp.saleType = currentData.transactionType;
        rcp.authReversal = currentData.authReversal;
        rcp.tokenSubstitute = currentData.tokenSubstitute;

        Map<String, byte[]> arrUnencryptedTags = new Hashtable<String, byte[]>();
        // When the EMV data has its own map, that same map object is used, so the merges below add
        // and replace entries in emv_data.unencryptedTags itself.
        if ((emv_data != null) && (emv_data.unencryptedTags != null)) arrUnencryptedTags = emv_data.unencryptedTags;

        Map<String, byte[]> arrMaskedTags = new Hashtable<String, byte[]>();
        if ((emv_data != null) && (emv_data.maskedTags != null)) arrMaskedTags = emv_data.maskedTags;

        if ((xml != null) && (!xml.isEmpty())) {
            //Parse XML for specific EMV tag values
            String tmpValue = Common.getXMLValue(xml, "MagneprintData");
            // Only a MagneprintData value beginning with DFEE25 is decoded as TLV, and each tag it
            // holds replaces the entry of the same name.
            if ((tmpValue != null) && (!tmpValue.isEmpty()) && (tmpValue.startsWith("DFEE25"))) {
                byte[] tmpRaw = Common.getByteArray(tmpValue);
                Map<String, byte[]> tmpTags = Common.processTLVUnencrypted(tmpRaw);
                for (Map.Entry<String, byte[]> entry : tmpTags.entrySet()) {
                    if (arrUnencryptedTags.containsKey(entry.getKey()))
                        arrUnencryptedTags.remove(entry.getKey());
                    arrUnencryptedTags.put(entry.getKey(), entry.getValue());
                }
            }
        }


        // The FF8105 and FF8106 containers are unpacked in that order, and their inner tags
        // overwrite existing entries, so a tag present in both ends up with the FF8106 value.
        byte[] tmpData = arrUnencryptedTags.containsKey("FF8105") ? arrUnencryptedTags.get("FF8105") : null;
        if ((tmpData != null) && (tmpData.length > 0)) {
            Map<String, byte[]> arrTmpUnencryptedTags = Common.processTLVUnencrypted(tmpData);
            if (arrTmpUnencryptedTags != null) {
                for (Map.Entry<String, byte[]> entry : arrTmpUnencryptedTags.entrySet()) {
                    if (arrUnencryptedTags.containsKey(entry.getKey()))
                        arrUnencryptedTags.remove(entry.getKey());
                    arrUnencryptedTags.put(entry.getKey(), entry.getValue());
                }
            }
        }


        tmpData = arrUnencryptedTags.containsKey("FF8106") ? arrUnencryptedTags.get("FF8106") : null;
        if ((tmpData != null) && (tmpData.length > 0)) {
            Map<String, byte[]> arrTmpUnencryptedTags = Common.processTLVUnencrypted(tmpData);
            if (arrTmpUnencryptedTags != null) {
                for (Map.Entry<String, byte[]> entry : arrTmpUnencryptedTags.entrySet()) {
                    if (arrUnencryptedTags.containsKey(entry.getKey()))
                        arrUnencryptedTags.remove(entry.getKey());
                    arrUnencryptedTags.put(entry.getKey(), entry.getValue());
                }
            }
        }

        // Without EMV data the reason stays empty until the XML block below sets it.
        String strXMLError = "";
        if (emv_data != null) {
            strXMLError = "REASON: APPROVED";
            OnReceiverListener.EMV_RESULT_CODE_Types etResult = OnReceiverListener.EMV_RESULT_CODE_Types.EMV_RESULT_CODE_APPROVED;
            // Looks for the enum constant whose val equals the numeric result; an unmatched result
            // keeps the APPROVED default.
            for (OnReceiverListener.EMV_RESULT_CODE_Types emv : OnReceiverListener.EMV_RESULT_CODE_Types.values()) {
                if (emv.val == emv_data.result) {
                    etResult = emv;
                    break;
                }
            }
            switch (etResult) {
                case EMV_RESULT_CODE_APPROVED:
                    strXMLError = "REASON: APPROVED";
                    isDeclined = false;
                    break;
                case EMV_RESULT_CODE_OFFLINE_APPROVED:
                    strXMLError = "REASON: APPROVED OFFLINE";
                    isDeclined = false;
                    break;
                case EMV_RESULT_CODE_OFFLINE_DECLINED:
                    strXMLError = "REASON: DECLINED OFFLINE";
                    isDeclined = true;
                    break;
                case EMV_RESULT_CODE_DECLINED:
                    strXMLError = "REASON: DECLINED";
                    isDeclined = true;
                    break;
                case EMV_RESULT_CODE_CALL_YOUR_BANK:
                    strXMLError = "CALL YOUR BANK";
                    isDeclined = true;
                    break;
                case EMV_RESULT_CODE_NOT_ACCEPTED:
                    strXMLError = "REASON: NOT ACCEPTED";
                    isDeclined = true;
                    break;
                case EMV_RESULT_CODE_TERMINATE:
                    isDeclined = true;
                    strXMLError = "REASON: FAILED";
                    if ((xml != null) && (!xml.isEmpty())) {
                        // A short XML body, under 35 characters, becomes the reason itself; a
                        // longer one keeps REASON: FAILED.
                        if (xml.length() < 35) strXMLError = xml;
                    }
                    break;
                case EMV_RESULT_CODE_REVERSAL_REQUIRED:
                    isDeclined = true;
                    strXMLError = "REVERSAL REQUIRED";
                    break;
                case EMV_RESULT_CODE_ADVISE_REQUIRED:
                    isDeclined = true;
                    strXMLError = "ADVISE REQUIRED";
                    break;
                case EMV_RESULT_CODE_ADVISE_REVERSAL_REQUIRED:
                    isDeclined = true;
                    strXMLError = "ADVISE REVERSAL REQUIRED";
                    break;
                case EMV_RESULT_CODE_NO_ADVISE_REVERSAL_REQUIRED:
                    isDeclined = true;
                    strXMLError = "NO ADVISE REVERSAL REQUIRED";
                    break;
                case EMV_RESULT_CODE_TIME_OUT:
                    strXMLError = "TRANSACTION TIMEOUT";
                    isDeclined = true;
                    break;
                case EMV_RESULT_CODE_CTLS_TERMINATE:
                    strXMLError = "REASON: TERMINATE";
                    isDeclined = true;
                    break;
                case EMV_RESULT_CODE_CTLS_TERMINATE_TRY_ANOTHER:
                    strXMLError = "TRY ANOTHER CARD";
                    isDeclined = true;
                    break;
                case EMV_RESULT_CODE_CTLS_TWO_CARDS:
                    isDeclined = true;
                    strXMLError = "TWO CARDS DETECTED";
                    break;
                // Result codes not listed above count as approved and leave the reason as set
                // before the switch.
                default:
                    isDeclined = false;
                    break;
            }
        }

        // A status byte in FFEE1F, then one in DFEE02, can turn the result into a decline. Only
        // the first byte is examined, and only when the value has at least two bytes. Unlisted
        // bytes leave the earlier decision alone, and a DFEE02 match replaces an FFEE1F match.
        if (arrUnencryptedTags.containsKey("FFEE1F")) {
            byte[] CTLSVCode = arrUnencryptedTags.get("FFEE1F");
            if ((CTLSVCode != null) && (CTLSVCode.length > 1)) {
                switch (CTLSVCode[0]) {
                    case 0x20:
                        isDeclined = true;
                        strXMLError = "CARD NOT SUPPORTED";
                        break;
                    case 'B':
                    case 'U':
                        isDeclined = true;
                        strXMLError = "DECLINE OFFLINE";
                        break;
                    case '\'':
                        isDeclined = true;
                        strXMLError = "NOT SUPPORTED";
                        break;
                    default:
                        break;
                }
            }
        }

        if (arrUnencryptedTags.containsKey("DFEE02")) {
            byte[] CustomErrors = arrUnencryptedTags.get("DFEE02");
            if ((CustomErrors != null) && (CustomErrors.length > 1)) {
                switch ((byte) (CustomErrors[0])) {
                    case 0x20:
                        isDeclined = true;
                        strXMLError = "CARD NOT SUPPORTED";
                        break;
                    case 'B':
                    case 'U':
                        isDeclined = true;
                        strXMLError = "DECLINE OFFLINE";
                        break;
                    case '\'':
                        isDeclined = true;
                        strXMLError = "NOT SUPPORTED";
                        break;
                    default:
                        break;
                }
            }
        }

        // Because xml is never null here, this block always runs and its verdict replaces every
        // one above. The response is an approval only if ExpressResponseMessage contains APPROVED
        // or SUCCESS, in any letter case; anything else, including a missing message, is a
        // decline.
        if (xml != null) {
            String strMessage = Common.getXMLValue(xml, "ExpressResponseMessage");
            if ((strMessage != null) && (!strMessage.isEmpty()) && ((strMessage.toUpperCase().contains("APPROVED")) || (strMessage.toUpperCase().contains("SUCCESS")))) {
                strXMLError = strMessage.toUpperCase();
                isDeclined = false;                //CTLS Partial Approval support
                // A partial approval stays approved only when the XML also carries ApprovedAmount;
                // without it the receipt is declined and its amount cleared.
                if (strMessage.toUpperCase().contains("PARTIAL APPROVED")) {
                    String strPAAmount = Common.getXMLValue(xml, "ApprovedAmount");
                    if (strPAAmount == null) {
                        isDeclined = true;
                        rcp.amount = null;
                        strXMLError = "PARTIAL APPROVAL DECLINED";
                    } else strXMLError = "PARTIAL AMOUNT APPROVED";
                }
            } else {
                if (strMessage != null)
                    strXMLError = strMessage.toUpperCase();
                else strXMLError = "WORLDPAY XML UNKNOWN ERROR";
                isDeclined = true;
            }
        }

        // From here on isDeclined is final; it also decides whether a signature is recorded at the
        // end.
        rcp.isApproved = !isDeclined;
        rcp.result = strXMLError;

        // This early choice is always replaced by the three-way decision below: encrypted track 2
        // data means swipe, card type 1 means contactless, and anything else means contact.
        if ((emv_data != null) && (emv_data.cardType != 1)) {
            rcp.entryMethod = ENTRY_METHOD.ENTRY_METHOD_SWIPE;
        }

        byte[] tlv5b = null;
        byte[] tlv5d = null;
        byte[] tlv57 = null;
        if (arrUnencryptedTags.containsKey("DFEF5B")) tlv5b = arrUnencryptedTags.get("DFEF5B");
        if (arrUnencryptedTags.containsKey("DFEF5D")) tlv5d = arrUnencryptedTags.get("DFEF5D");
        if (arrMaskedTags.containsKey("57")) tlv57 = arrMaskedTags.get("57");

        // Fallback order for the track 2 source: DFEF5B, then DFEF5D, then the masked tag 57.
        if (tlv5b == null && tlv5d != null) tlv5b = tlv5d;
        if (tlv5b == null && tlv57 != null) tlv5b = tlv57;
        String track2 = "";
        if ((msr_cardData != null) && (msr_cardData.encTrack2 != null) && (msr_cardData.encTrack2.length > 0)) {
            rcp.entryMethod = ENTRY_METHOD.ENTRY_METHOD_SWIPE;
        } else if ((emv_data != null) && (emv_data.cardType == 1)) {
            rcp.entryMethod = ENTRY_METHOD.ENTRY_METHOD_CTLS;
        } else {
            rcp.entryMethod = ENTRY_METHOD.ENTRY_METHOD_CONTACT;
        }

        byte[] name = null;

        // Plain track 2 text from the MSR data wins over the hex of the chosen tag.
        if ((msr_cardData != null) && (msr_cardData.track2 != null) && (msr_cardData.track2.length() > 0))
            track2 = msr_cardData.track2;
        else if ((tlv5b != null) && (tlv5b.length > 0))
            track2 = Common.getHexStringFromBytes(tlv5b);
        //Keep only the part before the field separator
        if (track2.length() > 0) {
            // For example, text of the form PAN=rest becomes PAN; text without '=' is kept whole.
            track2 = track2.split("=")[0];
        }

        String strPAN = "";

        // The cardholder name comes from tag 5F20, else from a 5F20 nested in the FFEE05
        // container, else from track 1; it is held in strPAN and stored as rcp.name.
        if (arrUnencryptedTags.containsKey("5F20")) {
            name = arrUnencryptedTags.get("5F20");
        }
        if ((name != null) && (name.length > 0)) {
            String strName = new String(name);
            strPAN = strName;
        } else {
            if (arrUnencryptedTags.containsKey("FFEE05")) {
                name = arrUnencryptedTags.get("FFEE05");
            }
            if ((name != null) && (name.length > 0)) {
                Map<String, byte[]> arrTmpUnencryptedTags = Common.processTLVUnencrypted(name);
                name = null;
                if ((arrTmpUnencryptedTags != null) && arrTmpUnencryptedTags.containsKey("5F20")) {
                    name = arrTmpUnencryptedTags.get("5F20");
                }
                if ((name != null) && (name.length > 0)) {
                    String strName = new String(name);
                    strPAN = strName;
                }
            }
        }

        if ((strPAN == null) || (strPAN.length() == 0)) {
            String strTrack1Data = null;
            String[] strTrack1Arr = null;
            if (msr_cardData != null) strTrack1Data = msr_cardData.track1;
            if ((strTrack1Data == null) && (emv_data != null) && (emv_data.msr_cardData != null))
                strTrack1Data = emv_data.msr_cardData.track1;
            if ((strTrack1Data != null) && (strTrack1Data.length() > 0) && ((strPAN == null) || (strPAN.length() == 0))) {
                // Track 1 fields are separated by '^'; the second field is the cardholder name
                strTrack1Arr = strTrack1Data.split("\\^");

                // For example, a track 1 of the form B...^NAME/GIVEN^... yields NAME/GIVEN; with
                // no '^' the name stays empty.
                if ((strTrack1Arr.length > 1) && ((strPAN == null) || (strPAN.length() == 0)))
                    strPAN = strTrack1Arr[1];

            }
        }

        byte[] aidBytes = null;
        // Tag 84 is preferred; 9F06 is used only when 84 is absent.
        if ((arrUnencryptedTags != null) && arrUnencryptedTags.containsKey("84"))
            aidBytes = arrUnencryptedTags.get("84");
        if ((arrUnencryptedTags != null) && (aidBytes == null) && arrUnencryptedTags.containsKey("9F06"))
            aidBytes = arrUnencryptedTags.get("9F06");

        String strAID = "";
        if (aidBytes != null) {
            strAID = Common.getHexStringFromBytes(aidBytes);
        }

        byte[] transDateBytes = null;
        // The hex of tag 9C becomes rcp.transType; without that tag the field is empty.
        if (arrUnencryptedTags.containsKey("9C"))
            transDateBytes = arrUnencryptedTags.get("9C");

        String strTransDate = "";
        if (transDateBytes != null) {
            strTransDate = Common.getHexStringFromBytes(transDateBytes);
        }

        // With a non-empty response, the masked card number from the XML replaces the track 2
        // digits, and a missing value gives an empty account.
        if ((xml != null) && (xml.length() > 0)) {
            track2 = Common.getXMLValue(xml, "CardNumberMasked");
            if (track2 == null) track2 = "";
        }

        // Values longer than six characters become twelve asterisks plus the last four, e.g.
        // 1234567890123456 becomes ************3456; shorter ones are printed as given.
        if (track2.length() > 6)
            rcp.account = "************" + track2.substring((track2.length() - 4), track2.length());
        else rcp.account = track2;
        rcp.transType = strTransDate;

        rcp.dateTime = new Date(System.currentTimeMillis());

        // Replaces any amount set in the partial-approval branch with the XML ApprovedAmount.
        if ((xml != null) && (xml.length() > 0)) rcp.amount = Common.getXMLValue(xml, "ApprovedAmount");

        byte[] emvIAD = null;
        if ((arrUnencryptedTags != null) && arrUnencryptedTags.containsKey("91"))
            emvIAD = arrUnencryptedTags.get("91");

        String strIAD = "";
        if (emvIAD != null) {
            strIAD = Common.getHexStringFromBytes(emvIAD);
        }

        rcp.aid = strAID;
        // Missing ApprovalNumber or TransactionID become empty strings, while CardLogo is stored
        // exactly as returned, null included.
        if ((xml != null) && (xml.length() > 0)) {
            rcp.authCode = Common.getXMLValue(xml, "ApprovalNumber");
            if (rcp.authCode == null) rcp.authCode = "";
            rcp.transID = Common.getXMLValue(xml, "TransactionID");
            if (rcp.transID == null) rcp.transID = "";
            rcp.card = Common.getXMLValue(xml, "CardLogo");
        }

        byte[] emvCert = null;
        if (arrUnencryptedTags.containsKey("9F26"))
            emvCert = arrUnencryptedTags.get("9F26");

        String strCert = "";
        if (emvCert != null) {
            strCert = Common.getHexStringFromBytes(emvCert);
        }

        if (strPAN == null) strPAN = "";
        String strCVM = "";
        boolean bCVM = false;
        boolean bFwCVM = false;
        byte[] emvCVMResult = null;
        if (arrUnencryptedTags.containsKey("9F34"))
            emvCVMResult = arrUnencryptedTags.get("9F34");

        if (emvCVMResult != null) {
            strCVM = Common.getHexStringFromBytes(emvCVMResult);
        }
        // A 9F34 value whose hex begins 1E or 5E calls for a signature, one beginning 1F or 5F
        // marks no CVM, and any other value decides nothing here.
        if ((strCVM != null) && (!strCVM.isEmpty())) {
            if (strCVM.toUpperCase().startsWith("1E") || strCVM.toUpperCase().startsWith("5E")) {
                bCVM = true;
            } else if (strCVM.toUpperCase().startsWith("1F") || strCVM.toUpperCase().startsWith("5F")) {
                rcp.cvm = CVM_TYPE.CVM_TYPE_NO_CVM;
            }
        }

        // Only when 9F34 did not ask for a signature: a four-byte 9F66 with bit 0x40 of its second
        // byte set asks for one.
        if (!bCVM) {
            byte[] tornTTQ = null;
            if ((arrUnencryptedTags != null) && arrUnencryptedTags.containsKey("9F66"))
                tornTTQ = arrUnencryptedTags.get("9F66");

            if ((tornTTQ != null) && tornTTQ.length == 4) {
                bFwCVM = true;
                if ((byte) (tornTTQ[1] & (byte) 0x40) == (byte) 0x40) bCVM = true;
            }
        }

        byte[] torn9F71 = null;
        if ((arrUnencryptedTags != null) && arrUnencryptedTags.containsKey("9F71"))
            torn9F71 = arrUnencryptedTags.get("9F71");

        // When present, 9F71 alone decides whether a signature is required
        if ((torn9F71 != null) && torn9F71.length == 4) {
            bFwCVM = true;
            // For example, a first byte of 0x40 or 0xC0 requires a signature, while 0x00 or 0x80
            // does not, even if 9F34 or 9F66 said otherwise.
            bCVM = (byte) (torn9F71[0] & (byte) 0x40) == (byte) 0x40;
        }

        rcp.name = strPAN;

        // A signature is recorded only on approved receipts; otherwise cvm keeps UNKNOWN or the
        // NO_CVM set above.
        if (!isDeclined && bCVM) {
            rcp.cvm = CVM_TYPE.CVM_TYPE_SIGNATURE;
        }

        if (rcp.isApproved) {
            sendMessage("APPROVED");
        } else {
            sendMessage("DECLINED");
        }
        return rcp;
    }
    //endregion CTLS XML Receipt Parsing

    //XOR-encode the XML with the storage password
    private String processXML(String strXML, String strPassKey) {
        // XORs each character with the key character at the same position modulo the key length,
        // so the same call with the same key restores the text; e.g. 'A' (0x41) with key 'k'
        // (0x6B) gives 0x2A, and 0x2A with 'k' gives 0x41 again. The key must be non-empty, since
        // a zero length makes i % keyLength throw; both callers check this.
        StringBuilder output = new StringBuilder(strXML);
        int xmlLength = strXML.length();
        int keyLength = strPassKey.length();
        for (int i = 0; i < xmlLength; i++) {
            output.setCharAt(i, (char) (strXML.charAt(i) ^ strPassKey.charAt(i % keyLength)));
        }
        return output.toString();
    }

    //Append the transaction record and save the XML, encoded when a storage password is set
    private boolean writeFiles(WorldPayData data, String xml) {
        // Returns true only when both the record and the XML file were written; an IOException is
        // printed and yields false, possibly after the record was already appended.
        boolean success = false;
        String filePath = "";
        try {
            String path = Environment.getExternalStorageDirectory().toString();
            filePath = path + File.separator + "wp_records" + ".txt";
            File records = new File(filePath);
            // Opened in append mode, so each call adds one ten-line record after earlier ones;
            // retrieveXMLRecord relies on that fixed count and on each line being a quoted key,
            // colon, space, quoted value and comma.
            FileWriter writer = new FileWriter(records, true);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
            String strDate = sdf.format(new Date());
            writer.append("\"timestamp\": \"" + strDate + "\",\n");
            // The record id is the timestamp with '-', ' ' and ':' replaced by '_', giving the
            // pattern yyyy_MM_dd_HH_mm_ss_SSS, and it also names the XML file written below.
            String id = strDate.replace("-", "_").replace(" ", "_").replace(":", "_");
            writer.append("\"id\": \"" + id + "\",\n");
            writer.append("\"name\": \"" + transName + "\",\n");
            writer.append("\"pan\": \"" + PAN + "\",\n");
            writer.append("\"amount\": \"" + data.amount + "\",\n");
            writer.append("\"transactionID\": \"" + data.transactionID + "\",\n");
            writer.append("\"paymentAccountID\": " + "\"\",\n");
            boolean encrypted = false;
            if ((data.storagePassword != null) && (data.storagePassword.length() > 0)) {
                encrypted = true;
            }
            writer.append("\"encrypted\": \"" + (encrypted ? "true" : "false") + "\",\n");
            // Records the test or production host chosen by isTest; retrieveXMLRecord reads it
            // back into strUrl.
            writer.append("\"url\": \"" + (data.isTest ? "https://certtransaction.elementexpress.com" : "https://transaction.elementexpress.com") + "\",\n");
            writer.append("\"memo\": \"" + data.storageMemo + "\",\n");
            writer.flush();
            writer.close();

            filePath = path + File.separator + id + (".txt");
            File xmlRecord = new File(filePath);
            // The XML file is overwritten rather than appended, and it is XOR-encoded only when a
            // storage password is set, matching the encrypted flag written above.
            FileWriter xmlWriter = new FileWriter(xmlRecord, false);
            if ((data.storagePassword != null) && (data.storagePassword.length() > 0)) {
                xml = processXML(xml, data.storagePassword);
            }
            xmlWriter.append(xml);
            xmlWriter.flush();
            xmlWriter.close();

            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }

	/**
	 * Looks up a stored record whose id or memo equals strID and returns its XML, decoded with
	 * storedTransactionKey when the record is marked encrypted. Returns null when nothing matches,
	 * when an encrypted record has no key, when the decoded text lacks the sale marker, when the
	 * file lies outside the storage root, on IOException, and always after a deletion. Sets strId,
	 * strUrl and recordIdx as side effects.
	 */
	private String retrieveXMLRecord(String strID, String storedTransactionKey, boolean bDeleteRecord) {
		try {
		    BufferedReader reader;
		    String line[] = new String[10];
		    int index,i, stringStart;
		    boolean bFound = false;
		    boolean isEncrypted = false;
		    String externalStoragePath = Environment.getExternalStorageDirectory().toString();
			String filePath = externalStoragePath + File.separator + "wp_records.txt";
		    File file = new File(filePath);
		    
			reader  = new BufferedReader(new FileReader(file));
		    strId = null;
		    strUrl = null;
		    recordIdx = 0;
		    String memo = null;
		    // filepos counts lines read, and line[filepos % 10] is the slot for the current one,
		    // so slot 0 holds timestamp, 1 id, 7 encrypted, 8 url and 9 memo for every record.
		    int filepos = 0;
		    // each record in the records file spans 10 lines
		    try {
	        // Each pass of the outer loop consumes one whole record; a record cut short by end of
	        // file ends the scan without a match.
	        while((line[filepos%10] = reader.readLine()) != null) {
	        	filepos++;
	        	if((line[filepos%10] = reader.readLine()) != null) {
	        		if(line[filepos%10].startsWith("\"id\"")) {
	        			// Each value runs from a fixed start, the length of its quoted key plus
	        			// colon, space and opening quote, up to the character before the first
	        			// comma; for the id line that prefix is 7 characters, so "id": "abc",
	        			// yields abc.
	        			index = line[filepos%10].indexOf(',') - 1;
	        			stringStart = 7;
	        			strId = line[filepos%10].substring(stringStart, index);
	        		}
	        	
	        		filepos++;
	            	if((line[filepos%10] = reader.readLine()) != null) {
	            		filepos++;
	            		if((line[filepos%10] = reader.readLine()) != null) {
	            			filepos++;
		            		if((line[filepos%10] = reader.readLine()) != null) {
		            			filepos++;
			            		if((line[filepos%10] = reader.readLine()) != null) {
			            			filepos++;
				            		if((line[filepos%10] = reader.readLine()) != null) {
				            			filepos++;
			    	            		if((line[filepos%10] = reader.readLine()) != null) {
					    	            	if(line[filepos%10].startsWith("\"encrypted\"")) {
					    	            		index = line[filepos%10].indexOf(',') - 1;
					    	        			stringStart = 14;
					    	        			// The prefix before this value is 14 characters; any
					    	        			// value other than true counts as unencrypted.
					    	        			String encString = line[filepos%10].substring(stringStart, index);
					    	        			if(encString.equals("true")) {
					    	        				isEncrypted = true;
					    	        			}
					    	        			else {
					    	        				isEncrypted = false;
					    	        			}
					    	            	}
					    	            	filepos++;
					    	            	if((line[filepos%10] = reader.readLine()) != null) {
					    	            		if(line[filepos%10].startsWith("\"url\"")) {
					    	            			index = line[filepos%10].indexOf(',') - 1;
					    	            			// An index of 8 means the closing quote directly
					    	            			// follows the 8-character prefix, so the url is
					    	            			// empty; the memo line uses 9 the same way.
					    	            			if(index == 8) {
					    	            				strUrl = "";
					    	            			}
					    	            			else {
					    	            				stringStart = 8;
					    	            				strUrl = line[filepos%10].substring(stringStart, index);
					    	            			}
					    	            		}
					    	            		filepos++;
					    	            		if((line[filepos%10] = reader.readLine()) != null) {
					    	            			if(line[filepos%10].startsWith("\"memo\"")) {
					    	            				index = line[filepos%10].indexOf(',') - 1;
					    	            				if(index == 9) {
					    	            					memo = "";
					    	            				}
					    	            				else {
					    	            					memo = line[filepos%10].substring(9, index);
					    	            				}
					    	            			}
					    	            			filepos++;
			    		            				// A match on either the id or the memo stops the
			    		            				// scan with strId, isEncrypted and memo from that
			    		            				// record; otherwise recordIdx advances, so it ends
			    		            				// as the matching record's zero-based position.
			    		            				if((strId.equals(strID)) || (memo.equals(strID))) {
			    		            		        	bFound = true;
			    		            					break;
			    		            				}
			    		            				else {
			    		              					recordIdx++;
			    		              				}
			    		            			}
			    		            		}
			            				}
			            			}
			            		}
			            	}
			            }
	            	}
	        	}
	        }
	        
		    } finally {
	        reader.close();
		    }
		    
	        if(bFound) {
	        	// A deletion request for an encrypted record without a key is refused before
	        	// anything is read or removed.
	        	if(bDeleteRecord && isEncrypted && ((storedTransactionKey == null) || (storedTransactionKey.length() <= 0))) {
	        		return null;
	        	}
				String filePath2 = externalStoragePath + File.separator + strId + ".txt";
				File file2 = new File(filePath2);
				// Because strId comes from the records file, the path built from it must resolve
				// inside the storage root before it is opened.
				if(!isInsideDirectory(new File(externalStoragePath), file2)) {
					return null;
				}
		        Scanner scanner = new Scanner(file2);
		        // With the end-of-input delimiter, next() returns the whole file as one token.
		        scanner.useDelimiter("\\Z");
		        String xmlData = scanner.next();
		        
		        scanner.close();
		        
		        if(isEncrypted) {
		        	if((storedTransactionKey != null) && (storedTransactionKey.length() > 0)) {
						xmlData = processXML(xmlData, storedTransactionKey);
						// XOR decoding with a wrong key yields different text, so the presence of
						// this sale element is what confirms the key.
						if(!xmlData.contains("<CreditCardSale xmlns=")) {
							return null;
						}
		        	}
		        	else {
		        		return null;	// trying to read encrypted data and no key
		        	}
		        }
		        
		        // Deleting removes the XML file first, then copies the records file to
		        // wp_records_new.txt without the matched record and renames the copy over the
		        // original.
		        if(bDeleteRecord) {
		        	file2.delete();
		        	
		    	    String filePathRecords = externalStoragePath + File.separator + "wp_records.txt";
		    	    File fileRecords = new File(filePathRecords);
		    	    
		    	    reader = new BufferedReader(new FileReader(fileRecords));
		    	    String filePathRecordsNew = externalStoragePath + File.separator + "wp_records_new.txt";
	        	    File fileRecordsNew = new File(filePathRecordsNew);
	        	    FileWriter fw = new FileWriter(fileRecordsNew, false);
	        	    // copy every record except the matched one
		    	    for(i=0; (line[0] = reader.readLine()) != null; i++) {
		    	    	if(i != recordIdx) {
		    	    		fw.append(line[0] + "\n");
		    	    	}
		    	    	if((line[0] = reader.readLine()) == null) {
		    	    		break;
		    	    	}
		    	    	if(i != recordIdx) {
		    	    		fw.append(line[0] + "\n");
		    	    	}
		    	    	if((line[0] = reader.readLine()) == null) {
		    	    		break;
		    	    	}
		    	    	if(i != recordIdx) {
		    	    		fw.append(line[0] + "\n");
		    	    	}
		    	    	if((line[0] = reader.readLine()) == null) {
		    	    		break;
		    	    	}
		    	    	if(i != recordIdx) {
		    	    		fw.append(line[0] + "\n");
		    	    	}
		    	    	if((line[0] = reader.readLine()) == null) {
		    	    		break;
		    	    	}
		    	    	if(i != recordIdx) {
		    	    		fw.append(line[0] + "\n");
		    	    	}
		    	    	if((line[0] = reader.readLine()) == null) {
		    	    		break;
		    	    	}
		    	    	if(i != recordIdx) {
		    	    		fw.append(line[0] + "\n");
		    	    	}
		    	    	if((line[0] = reader.readLine()) == null) {
		    	    		break;
		    	    	}
		    	    	if(i != recordIdx) {
		    	    		fw.append(line[0] + "\n");
		    	    	}
		    	    	if((line[0] = reader.readLine()) == null) {
		    	    		break;
		    	    	}
		    	    	if(i != recordIdx) {
		    	    		fw.append(line[0] + "\n");
		    	    	}
		    	    	if((line[0] = reader.readLine()) == null) {
		    	    		break;
		    	    	}
		    	    	if(i != recordIdx) {
		    	    		fw.append(line[0] + "\n");
		    	    	}
		    	    	if((line[0] = reader.readLine()) == null) {
		    	    		break;
		    	    	}
		    	    	if(i != recordIdx) {
		    	    		fw.append(line[0] + "\n");
		    	    	}
		    	    }
		    	    
		    	    reader.close();
		    	    fw.flush();
		    	    fw.close();
		    	    
		    	    // The renamed copy replaces the original records file, and the method returns
		    	    // null even though a record was found.
		    	    fileRecordsNew.renameTo(fileRecords);
		    	    return null;
		        }
			    return xmlData;
	        }
		    
	        recordIdx = -1;	// no matching record
	        
        	return null;
        }
		catch(IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Compares canonical paths, which resolve '..' segments and symbolic links. Appending the
	 * separator to the base first stops a sibling such as /base2/x from passing for a base of
	 * /base.
	 */
	private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		if(!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	/**
	 * Saves the XML only when it is non-empty. With storeTransaction it is always written.
	 * Otherwise, with storeOnHostNetworkError, the host is probed, and the XML is written only
	 * when the probe answers with a code other than 200 or fails with an IOException. A 200
	 * answer, a malformed address or neither flag returns false without saving.
	 */
	private boolean storeXMLRecord(WorldPayData processData, String xmlData) {
		if((xmlData != null)  && (xmlData.length() > 0)) {
			if(processData.storeTransaction) {
				return writeFiles(processData, xmlData);
			}
			else if(processData.storeOnHostNetworkError) {
				try {
					// The probe targets the same test or production host that writeFiles records
					// in the url line.
					String urlString = processData.isTest ? "https://certtransaction.elementexpress.com" : "https://transaction.elementexpress.com";
			        URL url =new URL(urlString);
			        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			        try {
			        conn.setRequestProperty("User-Agent", "IDTech Android SDK");
			        conn.setRequestProperty("Connection", "close");
			        // Only the connect step is limited, to 10 seconds; no read timeout is set for
			        // fetching the response code.
			        conn.setConnectTimeout(10000);
			        conn.connect();
			        if (conn.getResponseCode()!=200) {
			        	return writeFiles(processData, xmlData);
			        }
			        } finally {
			        	// The connection is closed on every path, including the early return after
			        	// writing.
			        	conn.disconnect();
			        }
			    }
				catch (MalformedURLException e) {
					e.printStackTrace();
				} 
				catch (IOException e) {
					e.printStackTrace();
					return writeFiles(processData, xmlData);
				}
			}
		}  
		
		return false;
	}
}
