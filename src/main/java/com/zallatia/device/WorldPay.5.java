/*
 * Builds XML request bodies for a card payment web service and turns reader swipe callbacks into
 * requests that are stored, returned or posted. swipeMSRData receives the reader's card data and
 * sorts out contactless value-added (VAS) data by looking for hex tag markers. It may cut a VAS
 * block out, then wraps the card data with createQCKB and builds the request with worldPayXML.
 * Every outcome is reported through endTransaction. The instance must hold currentData before a
 * swipe arrives, and the static hasVAS flag is shared by every instance.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.UMLog;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

public class WorldPay implements OnReceiverListener {
    /**
     * Transaction kinds. worldPayCompletionXML uses only RETURN, VOID and the two REVERSAL kinds
     * to pick a request element; any other kind falls through to an authorization completion.
     */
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
     * The ordinal is written as the numeric CardInputCode, so reordering or inserting constants
     * changes what is sent. For example, CARD_INPUT_CODE_CONTACTLESS_CHIP_READ is ordinal 7.
     */
    public enum CARD_INPUT_CODE {
        CARD_INPUT_CODE_DEFAULT,
        CARD_INPUT_CODE_UNKNOWN,
        CARD_INPUT_CODE_MAGSTRIPE_READ,
        CARD_INPUT_CODE_CONTACTLESS_MAGSTRIPE_READ,
        CARD_INPUT_CODE_MANUAL_KEYED,
        CARD_INPUT_CODE_MANUAL_KEYED_MAGSTRIPE_FAILURE,
        CARD_INPUT_CODE_CHIP_READ,
        CARD_INPUT_CODE_CONTACTLESS_CHIP_READ,
        CARD_INPUT_CODE_MANUAL_KEYED_CHIP_READ_FAILURE,
        CARD_INPUT_CODE_MAGSTRIPE_READ_CHIP_READ_FAILURE,
        CARD_INPUT_CODE_MAGSTRIPE_READ_NON_TECHNICAL_FALLBACK,
    }

    /**
     * When true, the pretty-printed request is placed before the service response in the text
     * passed to endTransaction.
     */
    public boolean returnRequest = false;
    /**
     * Listener that receives forwarded display callbacks, and the swipe itself when no request can
     * be built; it may be null.
     */
    OnReceiverListener originalCallback = null;
    IDT_Device device = null;
    WorldPayData currentData = null;
    /**
     * When true, swipeMSRData passes the built XML to endTransaction instead of posting it, unless
     * storeXMLRecord already wrote it.
     */
    boolean _requestOnly = false;
    byte[] msrData = null;
    boolean isNEO = false;
    boolean isCTLS = false;
    /**
     * Static, so a VAS detection on one swipe or instance also affects result classification on
     * later swipes through this shared flag.
     */
    public static boolean hasVAS = false;
    /**
     * Local date and time as year-month-day hour:minute:second. It is used as a fallback payment
     * account reference number.
     */
    public static String now() {
        Calendar cal = Calendar.getInstance();
        // A fresh formatter is built on each call because SimpleDateFormat instances are not safe
        // to share between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(cal.getTime());
    }

    WorldPayData _data;

    IDTEMVData currentTransactionData = null;

    /**
     * Returns an empty string when there is no data or no transaction ID, since both requests need
     * the ID. Unlike the completion builder, this method fills no credential defaults, so a null
     * credential field is written as the text null by StringBuilder.
     */
    public String worldPayToken(WorldPayData pData, boolean isSTore) {

        if (pData == null || pData.transactionID == null )
        {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        String type = "PaymentAccountCreateWithTransID";
        // isSTore selects between two request elements: create a payment account from the
        // transaction, or delete one. The same name is used for the opening and closing tags.
        if(!isSTore)
        {
            type = "PaymentAccountDelete";
        }

        sb.append("<");
        sb.append(type);
        sb.append(" xmlns=\"https://services.elementexpress.com\">");
        sb.append("    <Credentials>\r\n");
        sb.append("        <AccountID>");
        sb.append(pData.accountID);
        sb.append("</AccountID>\r\n");
        sb.append("        <AccountToken>");
        sb.append(pData.accountToken);
        sb.append("</AccountToken>\r\n");
        sb.append("        <AcceptorID>");
        sb.append(pData.acceptorID);
        sb.append("</AcceptorID>\r\n");
        sb.append("    </Credentials>\r\n");
        sb.append("    <Application>\r\n");
        sb.append("        <ApplicationID>");
        sb.append(applicationID());
        sb.append("</ApplicationID>\r\n");
        sb.append("        <ApplicationName>ID Tech Common L2</ApplicationName>\r\n");
        sb.append("        <ApplicationVersion>1.00</ApplicationVersion>\r\n");
        sb.append("    </Application>\r\n");
        sb.append("    <Transaction>\r\n");
        sb.append("        <TransactionID>");
        sb.append(pData.transactionID);
        sb.append("</TransactionID>\r\n");
        sb.append("    </Transaction>\r\n");
        sb.append("    <PaymentAccount>\n");

        // A store request needs a reference number, so the current timestamp is used when none is
        // given. A delete request includes PaymentAccountID only when it is non-empty.
        if(isSTore)
        {
            if (pData.paymentAccountReferenceNumber != null &&
                    pData.paymentAccountReferenceNumber.length() > 0) {
                sb.append("        <PaymentAccountReferenceNumber>" +
                        pData.paymentAccountReferenceNumber + "</PaymentAccountReferenceNumber>\n");
            } else {
                sb.append("        <PaymentAccountReferenceNumber>" + now() + "</PaymentAccountReferenceNumber>\r\n");
            }
            sb.append("        <PaymentAccountType>0</PaymentAccountType>\r\n");
        }
        else
        {
            if (pData.paymentAccountID != null &&
                    pData.paymentAccountID.length() > 0) {
                sb.append("        <PaymentAccountID>" +
                        pData.paymentAccountID + "</PaymentAccountID>\n");
            }
        }


        sb.append("    </PaymentAccount>\r\n");
        sb.append("</"); sb.append(type); sb.append(">\r\n");

        return sb.toString();
    }

    /**
     * Builds a follow-up request for an earlier transaction. Returns an empty string for null
     * input. Otherwise it writes defaults back into pData, so the caller's object keeps them and
     * any generated reference and ticket numbers afterwards.
     */
    public String worldPayCompletionXML( WorldPayData pData ) {

        if( pData == null )
        {
            return "";
        }

        // Text fields default to an empty string so the appends below never write the text null;
        // amount breakdowns default to 0.00 instead.
        if(pData.ticketNumber == null)
        {
            pData.ticketNumber = "";
        }

        if(pData.referenceNumber == null)
        {
            pData.referenceNumber = "";
        }

        if(pData.cardData == null)
        {
            pData.cardData = "";
        }

        if(pData.emvData == null)
        {
            pData.emvData = "";
        }

        if(pData.terminalID == null)
        {
            pData.terminalID = "";
        }

        if(pData.amount == null)
        {
            pData.amount = "";
        }

        if(pData.accountID == null)
        {
            pData.accountID = "";
        }

        if(pData.accountToken == null)
        {
            pData.accountToken = "";
        }

        if(pData.acceptorID == null)
        {
            pData.acceptorID = "";
        }

        if(pData.transactionID == null)
        {
            pData.transactionID = "";
        }

        if(pData.originalAmount == null)
        {
            pData.originalAmount = "0.00";
        }

        if(pData.salesTax == null)
        {
            pData.salesTax = "0.00";
        }

        if(pData.tip == null)
        {
            pData.tip = "0.00";
        }

        if(pData.cashBack == null)
        {
            pData.cashBack = "0.00";
        }

        StringBuilder sb = new StringBuilder();

        // The later checks can overwrite earlier ones, but each tests a different transaction
        // kind, so at most one replaces the completion default.
        String type = "CreditCardAuthorizationCompletion";

        if(pData.transactionType ==  TRANSACTION_TYPE.TRANSACTION_TYPE_RETURN)
        {
            type = "CreditCardReturn";
        }

        if(pData.transactionType ==  TRANSACTION_TYPE.TRANSACTION_TYPE_REVERSAL_PARTIAL ||
           pData.transactionType ==  TRANSACTION_TYPE.TRANSACTION_TYPE_REVERSAL_FULL)
        {
            type = "CreditCardReversal";
        }

        if(pData.transactionType ==  TRANSACTION_TYPE.TRANSACTION_TYPE_VOID)
        {
            type = "CreditCardVoid";
        }

        sb.append("<");
        sb.append(type);
        sb.append(" xmlns=\"https://transaction.elementexpress.com\">");
        sb.append("    <Credentials>\r\n");
        sb.append("        <AccountID>");
        sb.append(pData.accountID);
        sb.append("</AccountID>\r\n");
        sb.append("        <AccountToken>");
        sb.append(pData.accountToken);
        sb.append("</AccountToken>\r\n");
        sb.append("        <AcceptorID>");
        sb.append(pData.acceptorID);
        sb.append("</AcceptorID>\r\n");
        sb.append("    </Credentials>\r\n");
        sb.append("    <Application>\r\n");
        sb.append("        <ApplicationID>");
        sb.append(applicationID());
        sb.append("</ApplicationID>\r\n");
        // isCTLS picks one of two fixed application names. The ID and version are the same for
        // both.
        if(isCTLS)
        {
            sb.append("        <ApplicationName>ID Tech CTLS Certification</ApplicationName>\r\n");
        }
        else
        {
            sb.append("        <ApplicationName>ID Tech Common L2</ApplicationName>\r\n");
        }
        sb.append("        <ApplicationVersion>1.00</ApplicationVersion>\r\n");
        sb.append("    </Application>\r\n");
        sb.append("    <Transaction>\r\n");


        // Only reversals carry a ReversalType: 1 for a full reversal, 2 for a partial one.
        if(pData.transactionType ==  TRANSACTION_TYPE.TRANSACTION_TYPE_REVERSAL_FULL) {
            sb.append("        <ReversalType>1</ReversalType>");
        }
        if(pData.transactionType ==  TRANSACTION_TYPE.TRANSACTION_TYPE_REVERSAL_PARTIAL) {
            sb.append("        <ReversalType>2</ReversalType>");
        }


        sb.append("        <TransactionID>");
        sb.append(pData.transactionID);
        sb.append("</TransactionID>\r\n");
        sb.append("        <TransactionAmount>");
        sb.append(pData.amount);
        sb.append("</TransactionAmount>\r\n");
        sb.append("        <OriginalAuthorizedAmount>");
        sb.append(pData.originalAmount);
        sb.append("</OriginalAuthorizedAmount>\r\n");
        sb.append("        <SalesTaxAmount>");
        sb.append(pData.salesTax);
        sb.append("</SalesTaxAmount>\r\n");
        sb.append("        <TipAmount>");
        sb.append(pData.tip);
        sb.append("</TipAmount>\r\n");
        sb.append("        <CashBackAmount>");
        sb.append(pData.cashBack);
        sb.append("</CashBackAmount>\r\n");
        sb.append("        <ReferenceNumber>");
        if(pData.referenceNumber == null) {
            pData.referenceNumber = "";
        }
        // After the defaults above, an empty reference number is replaced by a random one. It is
        // stored back into pData so that a resend of the same object reuses it.
        if(pData.referenceNumber.length() == 0)
        {

            Random rand = new Random();

            // Two independent values in 0..99999998 are joined as decimal text, so the result has
            // 2 to 16 digits; for example 1234 and 56 give 123456.
            pData.referenceNumber = String.valueOf(rand.nextInt(99999999)) + String.valueOf(rand.nextInt(99999999));

        }
        sb.append(pData.referenceNumber);
        sb.append("</ReferenceNumber>\r\n");
        sb.append("        <TicketNumber>");
        if(pData.ticketNumber == null) {
            pData.ticketNumber = "";
        }
        // An empty ticket number becomes a random value in 0..999998, which is also kept in pData.
        if(pData.ticketNumber.length() == 0)
        {


            Random rand = new Random();
            pData.ticketNumber = String.valueOf(rand.nextInt(999999));


        }
        sb.append(pData.ticketNumber);
        sb.append("</TicketNumber>\r\n");
        sb.append("        <MarketCode>");
        // The code enums (market, terminal type, capability, environment, card present, cardholder
        // present) must be non-null, because their ordinals are written directly as numeric codes.
        sb.append(pData.marketCode.ordinal());
        sb.append("</MarketCode>\r\n");

        // The flag is the inverse of declinePartial: declining partial approvals sends 0, and
        // accepting them sends 1.
        if(pData.declinePartial){
            sb.append("        <PartialApprovedFlag>0</PartialApprovedFlag>\n");
        } else {
            sb.append("        <PartialApprovedFlag>1</PartialApprovedFlag>\n");
        }

        if(pData.duplicateCheckDisable) {
            sb.append("        <DuplicateCheckDisableFlag>1</DuplicateCheckDisableFlag>\r\n");
        }

        if(pData.duplicateOverride) {
            sb.append("        <DuplicateOverrideFlag>1</DuplicateOverrideFlag>\r\n");
        }


        sb.append("        <PaymentType>0</PaymentType>\r\n");
        sb.append("        <SubmissionType>0</SubmissionType>\r\n");
        sb.append("    </Transaction>\r\n");
        sb.append("    <Terminal>\r\n");
        sb.append("        <TerminalID>");
        if(pData.terminalID == null)
        {
            pData.terminalID = "";
        }
        // An empty terminal ID defaults to 0001 and is written back into pData.
        if(pData.terminalID.length() == 0)
        {
            pData.terminalID = "0001";
        }
        sb.append(pData.terminalID);
        sb.append("</TerminalID>\r\n");
        sb.append("        <TerminalType>");
        sb.append(pData.terminalType.ordinal());
        sb.append("</TerminalType>\r\n");
        sb.append("        <TerminalCapabilityCode>");
        sb.append(pData.terminalCapabilityCode.ordinal());
        sb.append("</TerminalCapabilityCode>\r\n");
        sb.append("        <TerminalEnvironmentCode>");
        sb.append(pData.terminalEnvironmentCode.ordinal());
        sb.append("</TerminalEnvironmentCode>\r\n");
        sb.append("        <CardPresentCode>");
        sb.append(pData.cardPresentCode.ordinal());
        sb.append("</CardPresentCode>\r\n");
        sb.append("        <CVVPresenceCode>0</CVVPresenceCode>\r\n");
        sb.append("        <CardInputCode>");
        // enableCTLS overrides the stored input code, so the request always reports a contactless
        // chip read (ordinal 7) when it is set.
        if(pData.enableCTLS)
        {
            sb.append(CARD_INPUT_CODE.CARD_INPUT_CODE_CONTACTLESS_CHIP_READ.ordinal());
        }
        else {
            sb.append(pData.cardInputCode.ordinal());
        }
        sb.append("</CardInputCode>\r\n");
        sb.append("        <CardholderPresentCode>");
        sb.append(pData.cardHolderPresent.ordinal());
        sb.append("</CardholderPresentCode>\r\n");
        sb.append("        <MotoECICode>1</MotoECICode>\r\n");
        sb.append("    </Terminal>\r\n");

        sb.append("</"); sb.append(type); sb.append(">\r\n");
        return sb.toString();
    }

    /**
     * Runs in this order: rename tag FFF2 to 9F1E, classify by the reader's result code, strip any
     * VAS block, choose a VAS result code, build the request, then store it, return it or post it.
     * Every path that is not an early return ends with exactly one endTransaction call.
     */
    @Override
    public void swipeMSRData(IDTMSRData card)
    {
        int result = 0;
        String dataStr = "";
        byte[] extractedVASData = null;
        boolean didWrite = false;
        if (card != null) {

            int vasPos06 = -1;
            int vasPos08 = -1;
            // dataStr is taken before the tag rename below, so every later marker search sees the
            // card data as it arrived.
            if (card.cardData != null && card.cardData.length > 0) {
                dataStr = Common.base16Encode(card.cardData);
                if (dataStr.length() > 0) {
                    vasPos08 = dataStr.indexOf("FFEE08");
                    vasPos06 = dataStr.indexOf("FFEE06");
                }
            }

            // The decoded tag map gets the same FFF2 to 9F1E rename as the raw bytes below.
            if (card.unencryptedTags != null && card.unencryptedTags.size() > 0 &&
                    card.unencryptedTags.containsKey("FFF2")) {
                byte[] FFF2 = card.unencryptedTags.get("FFF2");
                card.unencryptedTags.put("9F1E", FFF2);
                card.unencryptedTags.remove("FFF2");
            }
            // Rename tag FFF2 to 9F1E inside the raw card data as well
            if (card.cardData != null && card.cardData.length > 0) {
                String dataCopy = Common.getHexStringFromBytes(card.cardData).toUpperCase();
                int fff2Found = dataCopy.indexOf("FFF2");
                // A match only lines up with a byte boundary at an even hex offset, so odd offsets
                // are skipped. Only the first aligned match is renamed.
                while (fff2Found != -1 && fff2Found % 2 != 0) {
                    fff2Found = dataCopy.indexOf("FFF2", fff2Found + 1);
                }
                if (fff2Found != -1) {
                    // The hex offset halved gives the byte index. For example, a match at offset 6
                    // rewrites bytes 3 and 4 to 0x9F 0x1E.
                    card.cardData[fff2Found / 2] = (byte) 0x9F;
                    card.cardData[fff2Found / 2 + 1] = (byte) 0x1E;
                }
            }

            // Result 10 always ends the transaction here. Some marker patterns end it with 61096
            // and no data, VAS patterns end it with 3159 and the card attached, and anything else
            // ends with code 10.
            if (card.result == 10) {

                if (dataStr != null && dataStr.length() > 0) {
                    // Non-empty data with neither the FFEE08 nor the FFEE06 marker ends with
                    // 61096.
                    if (vasPos08 == -1 && vasPos06 == -1) {
                        UMLog.i("swipeMSRData", "Before endTransaction Mifare");
                        endTransaction("Mifare Card detected", 61096, 0, null);
                        return;
                    }
                    // A short record of at most 32 bytes that has FFEE08, no 9505, and FFEE1F or
                    // DFEE02 after the marker also ends with 61096 rather than being treated as
                    // VAS.
                    if (vasPos08 >= 0 && card.cardData.length <= 32 &&
                            !dataStr.contains("9505") &&
                            (dataStr.substring(vasPos08 + 1).contains("FFEE1F") ||
                                    dataStr.substring(vasPos08 + 1).contains("DFEE02"))) {
                        UMLog.i("swipeMSRData", "Before endTransaction Mifare");
                        endTransaction("Mifare Card detected", 61096, 0, null);
                        return;
                    }
                    // FFEE08 with no FFEE1F after it, no 9F02, and one of the VAS tags elsewhere
                    // is treated as a VAS-only read.
                    if (vasPos08 >= 0 && !dataStr.substring(vasPos08 + 1).contains("FFEE1F") &&
                            !dataStr.contains("9F02") && (dataStr.contains("FFEE1F") || dataStr.contains("DFEE02") || dataStr.contains("DFEE1F"))) {
                        hasVAS = true;
                        currentTransactionData = new IDTEMVData();
                        currentTransactionData.msr_cardData = card;
                        UMLog.i("swipeMSRData", "Before endTransaction VAS");
                        endTransaction("VAS Transaction", 3159, 0, currentTransactionData);
                        return;
                    }
                    // FFEE06 with no DF02 after it and a VAS tag present is also a VAS-only read.
                    if (vasPos06 >= 0 && !dataStr.substring(vasPos06 + 1).contains("DF02") && (dataStr.contains("FFEE1F") || dataStr.contains("DFEE1F") || dataStr.contains("DFEE02"))) {
                        hasVAS = true;
                        currentTransactionData = new IDTEMVData();
                        currentTransactionData.msr_cardData = card;
                        UMLog.i("swipeMSRData", "Before endTransaction VAS");
                        endTransaction("VAS Transaction", 3159, 0, currentTransactionData);
                        return;
                    }
                }
                UMLog.i("swipeMSRData", "Before endTransaction FAIL");
                endTransaction("Transaction Failed", 10, 0, null);
                return;
            } else if (card.result == 61091) { // VAS
                if (dataStr != null && dataStr.length() > 0 && !dataStr.contains("DFEF4D")) {
                    if (dataStr.contains("DF02") || (vasPos08 >= 0 ? (dataStr.substring(0, vasPos08).contains("FFEE1F") && dataStr.substring(vasPos08).contains("FFEE1F")) : (vasPos06 == -1 && dataStr.contains("FFEE1F")))) {
                        endTransaction("Mifare Card detected", 61096, 0, null);
                    } else {
                        hasVAS = true;
                        currentTransactionData = new IDTEMVData();
                        currentTransactionData.msr_cardData = card;
                        endTransaction("Mifare Card detected", 3159, 0, currentTransactionData);
                    }
                    return;
                }
            } else {
                // Every other result code gets the same classification as 61091, with the FFEE06
                // test done by text search. Falling through to processing needs empty data or
                // DFEF4D.
                if (dataStr != null && dataStr.length() > 0 && !dataStr.contains("DFEF4D")) {
                    if (dataStr.contains("DF02") || (vasPos08 >= 0 ? (dataStr.substring(vasPos08).contains("FFEE1F") && dataStr.substring(0, vasPos08).contains("FFEE1F")) : (!dataStr.contains("FFEE06") && dataStr.contains("FFEE1F")))) {
                        endTransaction("Mifare Card detected", 61096, 0, null);
                    } else {
                        hasVAS = true;
                        currentTransactionData = new IDTEMVData();
                        currentTransactionData.msr_cardData = card;
                        endTransaction("Mifare Card detected", 3159, 0, currentTransactionData);
                    }
                    return;
                }
            }

            // Cut the VAS block out of the card data and keep it apart
            if (vasPos08 >= 0 && !dataStr.contains("FFEE0808DFEE0204206A8202") || vasPos06 >= 0) {
                hasVAS = true;
                // FFEE06 takes priority when both markers exist. The hex offset halved gives the
                // block's first byte index.
                int arrayPos = vasPos06 >= 0 ? vasPos06 / 2 : vasPos08 / 2;

                int vasSize = 0;
                // The block starts with a 3-byte tag. A length byte 0x81 means the real length is
                // in the next byte, giving length+5 bytes in total; otherwise the block is
                // length+4 bytes. For example, a length byte of 0x20 gives 36.
                int lengthPos = arrayPos + 3;
                if (lengthPos < card.cardData.length) {
                    if (card.cardData[lengthPos] == (byte) 0x81) {
                        if (arrayPos + 4 < card.cardData.length) {
                            vasSize = (card.cardData[arrayPos + 4] & 0xFF) + 5;
                        }
                    } else {
                        vasSize = (card.cardData[lengthPos] & 0xFF) + 4;
                    }
                }

                // Extraction is skipped unless the block has a size, fits inside the data, and
                // leaves at least one byte behind.
                int outLength = card.cardData.length - vasSize;

                if (vasSize > 0 && arrayPos + vasSize <= card.cardData.length && outLength > 0) {
                    byte[] outData = new byte[outLength];
                    byte[] vasData = new byte[vasSize];

                    // Three copy layouts: the block is at the start, at the end, or in the middle,
                    // where the bytes before and after it are joined.
                    if (arrayPos == 0) {
                        System.arraycopy(card.cardData, vasSize, outData, 0, outData.length);
                        System.arraycopy(card.cardData, 0, vasData, 0, vasData.length);
                    } else if (arrayPos + vasSize == card.cardData.length) {
                        System.arraycopy(card.cardData, 0, outData, 0, outData.length);
                        System.arraycopy(card.cardData, arrayPos, vasData, 0, vasData.length);
                    } else {
                        System.arraycopy(card.cardData, 0, outData, 0, arrayPos);
                        System.arraycopy(card.cardData, arrayPos + vasSize, outData, arrayPos, outData.length - arrayPos);
                        System.arraycopy(card.cardData, arrayPos, vasData, 0, vasData.length);
                    }
                    card.cardData = new byte[outData.length];
                    System.arraycopy(outData, 0, card.cardData, 0, card.cardData.length);
                    extractedVASData = vasData;
                }
            }


            // Sets the result code that is reused at every ending below. It is 0 when the exact
            // FFEE1F04206A8202 sequence follows FFEE08. It is 61098 when FFEE1F or DFEE02 follows
            // FFEE08, or when only FFEE0607 is found. It is 61097 when FFEE08 has neither, or when
            // neither marker is found.
            if (hasVAS) {
                if (dataStr != null && dataStr.length() > 0) {
                    int vasPos07 = dataStr.indexOf("FFEE0607");
                    if (vasPos08 >= 0 || vasPos07 >= 0) {
                        if (vasPos08 >= 0 && dataStr.substring(vasPos08 + 1).contains("FFEE1F04206A8202")) {
                            result = 0;
                        } else if (vasPos08 >= 0 && (dataStr.substring(vasPos08 + 1).contains("FFEE1F") || dataStr.substring(vasPos08 + 1).contains("DFEE02"))) {
                            result = 61098;
                        } else if (vasPos08 >= 0) {
                            result = 61097;
                        } else {
                            result = 61098;
                        }
                    } else {
                        result = 61097;
                    }
                }
            }
        } else {
            result = 0;
        }


        // Replaces any data set during classification, so the request path always reports the
        // current card.
        currentTransactionData = new IDTEMVData();
        currentTransactionData.msr_cardData = card;
        // currentData must be set before a swipe arrives, since it is dereferenced with no null
        // check.
        currentData.cardInputCode = CARD_INPUT_CODE.CARD_INPUT_CODE_MAGSTRIPE_READ;
        msrData = null;
        // The tag DFEE23 from the decoded map is preferred. Otherwise raw card data longer than 20
        // bytes is used, after any VAS block was removed above.
        if (card != null && card.unencryptedTags != null && card.unencryptedTags.containsKey("DFEE23")) {
            msrData = card.unencryptedTags.get("DFEE23");
            UMLog.i("swipeMSRData msrData: " , Common.getHexStringFromBytes(msrData));
        } else if (card != null && card.cardData != null && card.cardData.length > 20) {
            msrData = card.cardData;
        }
        if (msrData != null) {
            // The wrapped card data goes into currentData before the XML is built, so the request
            // carries this swipe.
            currentData.cardData = createQCKB(msrData, null);
            String xml = worldPayXML(currentData);


                // The record is stored using _data, not currentData. A successful write ends the
                // transaction without posting.
                didWrite = storeXMLRecord(_data, xml);

            if (didWrite) {
                if (result == 61097) {
                    String outString = "Transaction Record Stored";
                    if (extractedVASData != null) {
                        String hexVAS = Common.getHexStringFromBytes(extractedVASData);
                        outString += "^" + hexVAS;
                    }
                    endTransaction(outString, 61097, 0, currentTransactionData);
                } else if (result == 61098) {
                    endTransaction("Transaction Record Stored", 61098, 0, currentTransactionData);
                } else {
                    endTransaction("Transaction Record Stored", 0, 0, currentTransactionData);
                }

            } else {
                // In request-only mode, the XML itself is the result text. For 61097, the
                // extracted VAS bytes are appended as hex after a ^ separator.
                if (_requestOnly) {
                    if (result == 61097) {
                        String outString = xml;
                        if (extractedVASData != null) {
                            String hexVAS = Common.getHexStringFromBytes(extractedVASData);
                            outString += "^" + hexVAS;

                        }
                        endTransaction(outString, 61097, 0, currentTransactionData);
                    } else if (result == 61098) {
                        endTransaction(xml, 61098, 0, currentTransactionData);
                    } else {
                        endTransaction(xml, 0, 0, currentTransactionData);
                    }

                } else {
                    // Posts with the test flag from currentData and a timeout argument of 20000;
                    // the response text becomes the result.
                    String response = postToWorldPay(currentData.isTest, xml, 20000, false);

                    if(returnRequest) {
                        response = PrettyXml(xml) + "\r\n\r\n" + response;
                    }

                    // On this reader, the outcome shown depends only on whether the response
                    // contains the exact Approved message element.
                    if(isNEO)
                    {
                        if (response.contains("<ExpressResponseMessage>Approved</ExpressResponseMessage>")) {
                            boolean approved = true;
                            device.ctls_displayOnlineAuthResult(approved, null);
                        } else {
                            boolean approved = false;
                            device.ctls_displayOnlineAuthResult(approved, null);
                        }
                    }

                    // The same ^-separated VAS hex suffix is added to the service response for
                    // 61097.
                    if (result == 61097) {
                        if (extractedVASData != null) {
                            String hexVAS = Common.getHexStringFromBytes(extractedVASData);
                            response += "^" + hexVAS;
                        }
                        endTransaction(response, 61097, 0, currentTransactionData);
                    } else if (result == 61098) {
                        endTransaction(response, 61098, 0, currentTransactionData);
                    } else {
                        endTransaction(response, 0, 0, currentTransactionData);
                    }

                }
            }
        } else {

            // Without card data to build a request, the original listener gets the swipe. The
            // transaction then ends with the reader's own result code, or 0 when there is no card.
            if (originalCallback != null) {
                originalCallback.swipeMSRData(card);
            }
            int endResult = card != null ? card.result : result;
            endTransaction(getErrorString(endResult), endResult, 0, currentTransactionData);
        }
    }
    @Override
    public void lcdDisplay(int mode, String[] lcdData, int formatID) {
        UMLog.i("lcdDisplay 1", "mode " + mode);
        if (originalCallback != null) {
            originalCallback.lcdDisplay(mode, lcdData, formatID);
        }

    }

    @Override
    public void lcdDisplay(int mode, String[] lcdData, int formatID, byte[] imgData, byte formatMode) {
        UMLog.i("lcdDisplay 2", "mode " + mode);
        if (originalCallback != null) {
            originalCallback.lcdDisplay(mode, lcdData, formatID, imgData, formatMode);
        }
    }
}
