/*
 * Builds the printable text of a payment receipt from a transaction's details. create picks a
 * scheme-specific subclass or this generic builder; the constructor parses the XML receipt data,
 * builds the label tables, then calls populateFields. populateFields stores each receipt line in
 * fields under a "cem.receipt.*" key and appends that key to fieldOrder, which sets the print
 * order. formatReceipt walks fieldOrder, turns each field into a line, swaps in text from an
 * optional ReceiptTextSource, and ends with a copy label. Parcelling keeps fieldOrder, the
 * transaction and the built fields, and rebuilds the label tables on read.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalix.ICCTag;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import timber.log.Timber;

/**
 * Subclasses change the output by overriding buildLabels, createOverrides, populateFields or
 * addMerchantNumber. The constructor calls these hooks, so a subclass override runs before that
 * subclass's own field initialisers.
 */
class ReceiptBuilder implements Parcelable {

    /**
     * These constants are keys into labels, and buildLabels maps each key to its default text.
     * populateFields looks up several entries by literal text ("ICC", "SALE", "APPROVED" and
     * others), so each constant's value must stay equal to the literal used there.
     */
    final String saleLabel = "SALE";
    final String refundLabel = "REFUND";
    final String accountVerificationLabel = "ACCOUNT VERIFICATION";

    final String cashLabel = "CASH";
    final String chequeLabel = "CHEQUE";
    final String swipeLabel = "SWIPE";
    final String keyedLabel = "KEYED";
    final String contactlessLabel = "CONTACTLESS";
    final String visaContactlessLabel = "VISA CONTACTLESS";
    final String iccLabel = "ICC";

    final String noCardholderVerificationLabel = "NO CARDHOLDER VERIFICATION";
    final String pinAndSignatureVerifiedLabel = "PIN & SIGNATURE VERIFIED";
    final String pinVerifiedLabel = "PIN VERIFIED";
    final String signatureVerifiedLabel = "SIGNATURE VERIFIED";
    final String consumerDeviceVerificationLabel = "CONSUMER DEVICE VERIFICATION";

    final String approvedLabel = "APPROVED";
    final String partialApprovalLabel = "***PARTIAL APPROVAL***";
    final String declinedLabel = "DECLINED";
    final String voidedLabel = "VOIDED";

    final String retentionLabel = "Please retain for your records";
    final String signBelowLabel = "Please sign below";

    final String customerCopyLabel = "Customer Copy";
    final String merchantCopyLabel = "Merchant Copy";

    final String integratorSetLabel = "TO BE SET BY INTEGRATOR";
    final String paymentTypeLabel = "PAYMENT_TYPE";
    final String unknownLabel = "UNKNOWN";

    /**
     * Maps item id to item text from the receipt XML. It stays null when getReceiptData returns
     * null, and it is not restored from a parcel. If parsing fails partway, it keeps the items
     * read before the failure.
     */
    HashMap<String, String> additionalData;
    MerchantAccount merchantAccount;
    TransactionDetails transactionDetails;
    /**
     * Print order of the receipt. formatReceipt calls fields.get for every key listed here, so
     * each listed key needs a stored field. numberFields skips listed keys that have no field.
     */
    ArrayList<String> fieldOrder;

    /**
     * Its char code is put in front of every amount value in getValueFor. The parcel constructor
     * takes it again from the restored transaction.
     */
    Currency currency;

    /**
     * Receipt lines keyed by "cem.receipt.*" names. It can hold keys that fieldOrder lacks, such
     * as the transaction currency. Those keys are returned by getFields and the inclusion filters
     * but are never printed by formatReceipt.
     */
    HashMap<String, ReceiptField> fields;
    /**
     * Created empty by the constructor and left null after unparcelling; getIccTagValues handles
     * both cases.
     */
    HashMap<String, ICCTag> iccTags;
    /**
     * When true, only the transaction source line is left out. The merchant number still depends
     * on the source label.
     */
    boolean hideSource;
    /**
     * Shared properties singleton read for the header, footer and merchant address. It is not set
     * by the parcel constructor.
     */
    ChipDnaMobileProperties properties;

    /**
     * Default text keyed by the label constants. overrideLabels maps field keys to replacement
     * labels. labelValues lists the label texts that can appear as field values.
     */
    HashMap<String, String> labels;
    HashMap<String, String> overrideLabels;
    ArrayList<String> labelValues;

    // Chooses the receipt layout matching the configured scheme code and name, falling back to the generic one.
    static ReceiptBuilder create(TransactionDetails transactionDetails) {
        // The scheme code and name from properties are used only when both are set. Otherwise the
        // acquirer code and the provider name come from the transaction's merchant account.
        String schemeName;
        String schemeCode;

        ChipDnaMobileProperties properties = ChipDnaMobileProperties.getInstance();
        if (properties.getSchemeCode() != null && properties.getSchemeName() != null) {
            schemeCode = properties.getSchemeCode();
            schemeName = properties.getSchemeName();
        } else {
            MerchantAccount account = transactionDetails.getMerchantAccount();
            schemeCode = account.getAcquirerDetails().getCode();
            schemeName = account.getProviderDetails().getName();
        }

        // Each subclass is recognised by either of two code/name pairs, compared ignoring case.
        // Because && binds tighter than ||, each line pairs one code with one name. The first
        // branch that matches wins.
        if (schemeCode.equalsIgnoreCase(FirstDataReceiptData.FIRST_DATA_ID_A) && schemeName.equalsIgnoreCase(FirstDataReceiptData.FIRST_DATA_ID_D) ||
            schemeCode.equalsIgnoreCase(FirstDataReceiptData.FIRST_DATA_ID_B) && schemeName.equalsIgnoreCase(FirstDataReceiptData.FIRST_DATA_ID_C)) {
            return new FirstDataReceiptData(transactionDetails);
        } else if (schemeCode.equalsIgnoreCase(ElavonReceiptData.ELAVON_ID_A) && schemeName.equalsIgnoreCase(ElavonReceiptData.ELAVON_ID_D) ||
            schemeCode.equalsIgnoreCase(ElavonReceiptData.ELAVON_ID_B) && schemeName.equalsIgnoreCase(ElavonReceiptData.ELAVON_ID_C)) {
            return new ElavonReceiptData(transactionDetails);
        } else if (schemeCode.equalsIgnoreCase(TsysReceiptData.primaryReceiptId) && schemeName.equalsIgnoreCase(TsysReceiptData.altReceiptId) ||
            schemeCode.equalsIgnoreCase(TsysReceiptData.receiptId) && schemeName.equalsIgnoreCase(TsysReceiptData.secondaryReceiptId)) {
            return new TsysReceiptData(transactionDetails);
        } else if (schemeCode.equalsIgnoreCase(GlobalReceiptData.sourceGuidPrimary) && schemeName.equalsIgnoreCase(GlobalReceiptData.receiptGuidAlt) ||
            schemeCode.equalsIgnoreCase(GlobalReceiptData.sourceGuidSecondary) && schemeName.equalsIgnoreCase(GlobalReceiptData.receiptGuid)) {
            return new GlobalReceiptData(transactionDetails);
        } else if (schemeCode.equalsIgnoreCase(ChaseReceiptData.templateIdA) && schemeName.equalsIgnoreCase(ChaseReceiptData.templateIdD) ||
            schemeCode.equalsIgnoreCase(ChaseReceiptData.templateIdB) && schemeName.equalsIgnoreCase(ChaseReceiptData.templateIdC)) {
            return new ChaseReceiptData(transactionDetails);
        } else if (schemeCode.equalsIgnoreCase(UsHeartlandReceiptData.HEARTLAND_ID_A) && schemeName.equalsIgnoreCase(UsHeartlandReceiptData.HEARTLAND_ID_D) ||
            schemeCode.equalsIgnoreCase(UsHeartlandReceiptData.HEARTLAND_ID_B) && schemeName.equalsIgnoreCase(UsHeartlandReceiptData.HEARTLAND_ID_C)) {
            return new UsHeartlandReceiptData(transactionDetails);
        } else if (schemeCode.equalsIgnoreCase(UsWorldpayReceiptData.WORLDPAY_ID_A) && schemeName.equalsIgnoreCase(UsWorldpayReceiptData.WORLDPAY_ID_D) ||
                   schemeCode.equalsIgnoreCase(UsWorldpayReceiptData.WORLDPAY_ID_B) && schemeName.equalsIgnoreCase(UsWorldpayReceiptData.WORLDPAY_ID_C)) {
            return new UsWorldpayReceiptData(transactionDetails);

        } else if (schemeCode.equalsIgnoreCase(UsWorldpayVantivReceiptData.VANTIV_ID_A) && schemeName.equalsIgnoreCase(UsWorldpayVantivReceiptData.VANTIV_ID_D) ||
            schemeCode.equalsIgnoreCase(UsWorldpayVantivReceiptData.VANTIV_ID_B) && schemeName.equalsIgnoreCase(UsWorldpayVantivReceiptData.VANTIV_ID_C)) {
            return new UsWorldpayVantivReceiptData(transactionDetails);
        }

        // No scheme matched, so the generic layout is used, with the transaction source line
        // shown.
        return new ReceiptBuilder(transactionDetails, false);
    }

    /**
     * The order matters. labels must exist before buildLabelValues and populateFields read them,
     * and fieldOrder must exist before populateFields appends to it. hideSource must also be set
     * before populateFields checks it.
     */
    ReceiptBuilder(TransactionDetails details, boolean suppressSource) {
        this.currency = details.getCurrency();
        this.properties = ChipDnaMobileProperties.getInstance();
        this.fields = new HashMap<>();
        this.iccTags = new HashMap<>();
        this.transactionDetails = details;
        // A parse failure is only logged. Construction goes on, and additionalData keeps whatever
        // was read before the failure.
        try {
            parseAdditionalData();
        }
        catch (XmlPullParserException | IOException ex) {
            Timber.w(ex, "Failed to parse additional receipt data");
        }
        this.hideSource = suppressSource;
        this.overrideLabels = createOverrides();
        this.labels = buildLabels();
        this.labelValues = buildLabelValues();
        this.fieldOrder = new ArrayList<>();
        populateFields(details);
    }

    /**
     * The order of these blocks is the print order, because each block appends its key to
     * fieldOrder as it stores the field. Most lines are added only when their source value is
     * non-null.
     */
    protected void populateFields(TransactionDetails details) {
        if (properties.getReceiptHeader() != null) {
            // Literal backslash-n pairs in the configured header become real line breaks. For
            // example, "Shop\\nHigh St" prints as two lines. The header is added whenever it is
            // non-null, even if it is empty.
            ReceiptField headerField = new ReceiptField(null, properties.getReceiptHeader().replace("\\n", "\n"), ReceiptFieldInclusion.Optional);
            fields.put("cem.receipt.header", headerField);
            this.fieldOrder.add("cem.receipt.header");
        }

        // The merchant name and address line is always added as mandatory, even when the property
        // is null.
        ReceiptField address = new ReceiptField(null, properties.getMerchantNameAndAddress(), ReceiptFieldInclusion.Mandatory);
        fields.put("cem.receipt.nameandaddress", address);
        this.fieldOrder.add("cem.receipt.nameandaddress");

        if (details.getAid() != null) {
            ReceiptField aid = new ReceiptField("AID", details.getAid(), ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.applicationid", aid);
            this.fieldOrder.add("cem.receipt.applicationid");
        }

        if (details.getApplicationPreferredName() != null) {
            ReceiptField name = new ReceiptField(null, details.getApplicationPreferredName(), ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.app.preferred.name", name);
            this.fieldOrder.add("cem.receipt.app.preferred.name");
        }

        // Labelled "Card" by default. getLabelFor may replace the label when a formatter is given.
        if (details.getMaskedPanStart() != null) {
            ReceiptField maskedPan = new ReceiptField("Card", details.getMaskedPanStart(), ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.maskedcardnumber", maskedPan);
            this.fieldOrder.add("cem.receipt.maskedcardnumber");
        }

        if (details.getPanSequenceNumber() != null) {
            ReceiptField cardSequence = new ReceiptField("PAN Seq No", details.getPanSequenceNumber(), ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.pansequencenumber", cardSequence);
            this.fieldOrder.add("cem.receipt.pansequencenumber");
        }

        String transactionSource;

        // Each process type maps to its source label by literal key, and any other type uses
        // "UNKNOWN". If a subclass's buildLabels lacks the key, transactionSource becomes null and
        // the source line and merchant number are both left out.
        if (details.getProcessType() == ProcessTypeEnum.ICC) {
            transactionSource = labels.get("ICC");
        } else if (details.getProcessType() == ProcessTypeEnum.MAG) {
            transactionSource = labels.get("SWIPE");
        } else if (details.getProcessType() == ProcessTypeEnum.KEYED) {
            transactionSource = labels.get("KEYED");
        } else if (details.getProcessType() == ProcessTypeEnum.CONTACTLESS) {
            transactionSource = labels.get("CONTACTLESS");
        } else if (details.getProcessType() == ProcessTypeEnum.CONTACTLESS_VISA) {
            transactionSource = labels.get("VISA CONTACTLESS");
        } else if  (details.getProcessType() == ProcessTypeEnum.CASH) {
            transactionSource = labels.get("CASH");
        } else if (details.getProcessType() == ProcessTypeEnum.CHEQUE) {
            transactionSource = labels.get("CHEQUE");
        } else {
            transactionSource = labels.get("UNKNOWN");
        }

        // A null source label or a set hideSource drops only this line. transactionSource itself
        // is still used further down.
        if (transactionSource != null && !this.hideSource) {
            ReceiptField sourceField = new ReceiptField(null, transactionSource, ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.transactionsource", sourceField);
            this.fieldOrder.add("cem.receipt.transactionsource");
        }

        // The type key is always stored and listed. For transaction types other than these three,
        // its field is null.
        ReceiptField typeField = null;
        if (details.getTransactionType() == TransactionTypeEnum.SALE) {
            typeField = new ReceiptField(null, labels.get("SALE"), ReceiptFieldInclusion.Mandatory);
        } else if (details.getTransactionType() == TransactionTypeEnum.REFUND) {
            typeField = new ReceiptField(null, labels.get("REFUND"), ReceiptFieldInclusion.Mandatory);
        } else if  (details.getTransactionType() == TransactionTypeEnum.ACCOUNT_VERIFICATION) {
            typeField = new ReceiptField(null, labels.get("ACCOUNT VERIFICATION"), ReceiptFieldInclusion.Mandatory);
        }
        fields.put("cem.receipt.transactiontype", typeField);
        this.fieldOrder.add("cem.receipt.transactiontype");

        // Amount lines are skipped for account verification and for offline-approved transactions.
        // The currency field is stored but not listed in fieldOrder, so formatReceipt never prints
        // it.
        if (details.getTransactionType() != TransactionTypeEnum.ACCOUNT_VERIFICATION && !details.isOfflineApproved()) {
            ReceiptField currency = new ReceiptField(null, this.currency.getCharCode(), ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.transactioncurrency", currency);

            // A gratuity line appears only when getAmount is above zero. Its value comes from
            // getFormattedExponentAmount, not from getAmount.
            if (details.getAmount() > 0) {
                ReceiptField gratuity = new ReceiptField("Gratuity", details.getFormattedExponentAmount(), ReceiptFieldInclusion.Mandatory);
                fields.put("cem.receipt.gratuity", gratuity);
                this.fieldOrder.add("cem.receipt.gratuity");
            }

            // A partial approval prints the authorised partial amount in place of the total. With
            // no transactiontotal key, getTextWithTotal then adds no signature line.
            if (details.getResult() == TransactionResultEnum.PartialApproval) {
                ReceiptField partialAmount = new ReceiptField("Partial Amount Authorised", details.getFormattedBaseAmount(), ReceiptFieldInclusion.Mandatory);
                fields.put("cem.receipt.partialamountauthorised", partialAmount);
                this.fieldOrder.add("cem.receipt.partialamountauthorised");
            } else {
                ReceiptField total = new ReceiptField("Total", details.getFormattedAmountWithExponent(), ReceiptFieldInclusion.Mandatory);
                fields.put("cem.receipt.transactiontotal", total);
                this.fieldOrder.add("cem.receipt.transactiontotal");
            }
        }

        // Stored under the offline-spending key with the label "Balance". formatReceipt leaves it
        // out of the merchant copy.
        if (details.getTipAmount() != null) {
            ReceiptField balance = new ReceiptField("Balance", details.getFormattedTipAmount(), ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.transactionavailableofflinespendingamount", balance);
            this.fieldOrder.add("cem.receipt.transactionavailableofflinespendingamount");
        }

        // A cardholder-verification line is considered only when the transaction has a result.
        if (details.getResult() != null) {
            ReceiptField cvm = null;

            // "No cardholder verification" is only printed for card transactions with no verification performed.
            if (((details.isSignatureRequired() && !(this instanceof UsReceiptData))
                || details.isPinVerified()
                || details.isSignatureVerified()
                || details.isConsumerDeviceVerified()) || (
                    details.getProcessType() != ProcessTypeEnum.ICC
                    && details.getProcessType() != ProcessTypeEnum.MAG
                    && details.getProcessType() != ProcessTypeEnum.CONTACTLESS
                    && details.getProcessType() != ProcessTypeEnum.CONTACTLESS_VISA)) {
                // Both flags are tested together first, because when both are set each single-flag
                // branch would also match.
                if (details.isPinVerified() && details.isSignatureVerified()) {
                    cvm = new ReceiptField(null, this.labels.get("PIN & SIGNATURE VERIFIED"), ReceiptFieldInclusion.Mandatory);
                } else if (details.isPinVerified()) {
                    cvm = new ReceiptField(null, this.labels.get("PIN VERIFIED"), ReceiptFieldInclusion.Mandatory);
                } else if (details.isSignatureVerified()) {
                    cvm = new ReceiptField(null, this.labels.get("SIGNATURE VERIFIED"), ReceiptFieldInclusion.Mandatory);
                } else if  (details.isConsumerDeviceVerified()) {
                    cvm = new ReceiptField(null, labels.get("CONSUMER DEVICE VERIFICATION"), ReceiptFieldInclusion.Mandatory);
                }
            } else {
                cvm = new ReceiptField(null, labels.get("NO CARDHOLDER VERIFICATION"), ReceiptFieldInclusion.Mandatory);
            }

            if (cvm != null) {
                fields.put("cem.receipt.cvm", cvm);
                this.fieldOrder.add("cem.receipt.cvm");
            }
        }

        // A declined transaction whose state is Void or UnCommittedVoid is printed as VOIDED. A
        // null result or any other result prints no result line.
        ReceiptField resultField = null;
        if (details.getResult() == TransactionResultEnum.Approved) {
            resultField = new ReceiptField(null, labels.get("APPROVED"), ReceiptFieldInclusion.Mandatory);
        } else if (details.getResult() == TransactionResultEnum.PartialApproval) {
            resultField = new ReceiptField(null, labels.get("***PARTIAL APPROVAL***"), ReceiptFieldInclusion.Mandatory);
        } else if (details.getResult() == TransactionResultEnum.Declined) {
            if (details.getState() == TransactionStateEnum.Void || details.getState() == TransactionStateEnum.UnCommittedVoid) {
                resultField = new ReceiptField(null, labels.get("VOIDED"), ReceiptFieldInclusion.Mandatory);
            } else {
                resultField = new ReceiptField(null, labels.get("DECLINED"), ReceiptFieldInclusion.Mandatory);
            }
        }

        if (resultField != null) {
            fields.put("cem.receipt.result", resultField);
            this.fieldOrder.add("cem.receipt.result");
        }

        // The auth code is printed for Approved and PartialApproval results, and for a Declined
        // result whose state is exactly Void. A Declined UnCommittedVoid prints no auth code,
        // although it shows VOIDED.
        if (details.getAuthCode() != null && ((details.getState() == TransactionStateEnum.Void
            && details.getResult() == TransactionResultEnum.Declined) || details.getResult() == TransactionResultEnum.Approved || details.getResult() == TransactionResultEnum.PartialApproval)) {
            ReceiptField authCodeField = new ReceiptField("Auth Code", details.getAuthCode(), ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.authcode", authCodeField);
            this.fieldOrder.add("cem.receipt.authcode");
        }

        // The reference is cut to its first 12 characters. For example, "ABCDEFGHIJKLMN" prints as
        // "ABCDEFGHIJKL". At exactly 12 characters the substring leaves it unchanged.
        if (details.getCardEaseReference() != null) {
            String name = details.getCardEaseReference();
            if (name.length() >= 12) {
                name = name.substring(0, 12);
            }

            ReceiptField reference = new ReceiptField("Ref", name, ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.cereference", reference);
            this.fieldOrder.add("cem.receipt.cereference");
        }

        // The merchant number follows every source except cash and cheque, compared to the label
        // text ignoring case. It is still added when hideSource is set, but not when the source
        // label is null.
        if (transactionSource != null && !transactionSource.equalsIgnoreCase("CASH") && !transactionSource.equalsIgnoreCase("CHEQUE")) {
            addMerchantNumber(details);
        }

        if (details.getTerminalId() != null) {
            // Mask all but the last four characters of the terminal id
            StringBuffer responseCode = new StringBuffer(details.getTerminalId());
            // Every character except the last four is replaced by a single fixed "****", whatever
            // the length. "12345678" becomes "****5678", and "1234" becomes "****1234" because an
            // empty range is an insert. A value shorter than four characters is printed unmasked.
            if (responseCode.length() >= 4) {
                responseCode.replace(0, details.getTerminalId().length() - 4, "****");
            }

            ReceiptField terminal = new ReceiptField("TID", responseCode.toString(), ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.terminalid", terminal);
            this.fieldOrder.add("cem.receipt.terminalid");
        }

        // The date/time line and the retention line are always added. The retention text comes
        // through the retentionLabel constant.
        ReceiptField datetime = new ReceiptField(null, details.getTransactionDateTime(), ReceiptFieldInclusion.Mandatory);
        fields.put("cem.receipt.datetime", datetime);
        this.fieldOrder.add("cem.receipt.datetime");

        ReceiptField retention = new ReceiptField(null, labels.get(retentionLabel), ReceiptFieldInclusion.Optional);
        fields.put("cem.receipt.retention", retention);
        this.fieldOrder.add("cem.receipt.retention");

        // Unlike the header, an empty footer is skipped. Its literal backslash-n pairs become line
        // breaks in the same way.
        String footer = this.properties.getReceiptFooter();
        if (footer != null && !footer.isEmpty()) {
            ReceiptField footerField = new ReceiptField(null, footer.replace("\\n", "\n"), ReceiptFieldInclusion.Optional);
            fields.put("cem.receipt.footer", footerField);
            this.fieldOrder.add("cem.receipt.footer");
        }
    }

    /**
     * Subclasses can override this to change or drop the merchant line. It adds nothing when the
     * account code is null or empty.
     */
    protected void addMerchantNumber(TransactionDetails details) {
        if (details.getMerchantAccountCode() != null && !details.getMerchantAccountCode().isEmpty()) {
            // Mask all but the last five characters of the merchant number
            StringBuffer mid = new StringBuffer(details.getMerchantAccountCode());
            // Only codes longer than five characters are masked, and everything before the last
            // five becomes a fixed "*****". For example, "1234567890" becomes "*****67890" and
            // "123456" becomes "*****23456", while "12345" prints unchanged.
            if (mid.length() > 5) {
                mid.replace(0, details.getMerchantAccountCode().length() - 5, "*****");
            }

            ReceiptField merchant = new ReceiptField("Merchant", mid.toString(), ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.merchantnumber", merchant);
            this.fieldOrder.add("cem.receipt.merchantnumber");
        }
    }

    /**
     * Renumbers priorities on every call so they follow the current fieldOrder. It then returns
     * the builder's own map, not a copy.
     */
    Map<String, ReceiptField> getFields() {
        numberFields();
        return fields;
    }

    /**
     * Priorities count from 1 and skip listed keys that have no field. For example, with order
     * [header, nameandaddress] and no header, nameandaddress gets priority 1. Fields that are not
     * listed keep their earlier priority.
     */
    private void numberFields() {
        int fieldIndex = 0;
        for (String field :  getFieldOrder()) {
            if (fields.containsKey(field)) {
                ++fieldIndex;
                fields.get(field).setPriority(fieldIndex);
            }
        }
    }

    /**
     * Builds a new map holding only the Mandatory entries. Unlike getFields, it does not renumber
     * priorities.
     */
    Map<String, ReceiptField> getMandatoryFields() {
        HashMap<String, ReceiptField> mandatoryFields = new HashMap<>();
        Enumeration<String> values = Collections.enumeration(fields.keySet());
        while (values.hasMoreElements()) {
            String item = values.nextElement();
            ReceiptField field = fields.get(item);
            if (field.getInclusion() == ReceiptFieldInclusion.Mandatory) {
                mandatoryFields.put(item, field);
            }
        }

        return mandatoryFields;
    }

    /**
     * Same filter as getMandatoryFields, but for Optional entries, and again without renumbering.
     */
    Map<String, ReceiptField> getOptionalFields() {
        HashMap<String, ReceiptField> optionalFields = new HashMap<>();
        Enumeration<String> values = Collections.enumeration(fields.keySet());
        while (values.hasMoreElements()) {
            String item = values.nextElement();
            ReceiptField field = fields.get(item);
            if (field.getInclusion() == ReceiptFieldInclusion.Optional) {
                optionalFields.put(item, field);
            }
        }

        return optionalFields;
    }

    ArrayList<String> getFieldOrder() {
        return fieldOrder;
    }

    @Deprecated
    HashMap<String, String> getIccTagValues() {
        HashMap<String, String> tags = new HashMap<>();
        if (this.iccTags != null) {
            Collection<ICCTag> values = this.iccTags.values();
            for (ICCTag tag : values) {
                tags.put(tag.getID(), tag.getValue());
            }
        }

        return tags;
    }

    /**
     * Plain text with no formatter substitutions and no signature line.
     */
    String getText(boolean merchantCopy) {
        return formatText(null, merchantCopy);
    }

    String formatText(ReceiptTextSource formatter, boolean merchantCopy) {
        return formatReceipt(formatter, merchantCopy, false);
    }

    /**
     * Each listed key gives one line followed by a newline, and the copy label plus two newlines
     * closes the text. For example, the order [nameandaddress "Shop", transactiontype "SALE"] for
     * a customer copy gives "Shop\nSALE\nCustomer Copy\n\n".
     */
    String formatReceipt(ReceiptTextSource formatter, boolean merchantCopy, boolean withTotalLine) {
        String receipt = "";
        for (String item :  getFieldOrder()) {
            if (item.equals("cem.receipt.transactionavailableofflinespendingamount") && merchantCopy) {
                continue;
            }

            receipt += getFieldText(this.fields.get(item), item, formatter) + "\n";

            // The signature block goes right after the total line, and only when a total line
            // exists.
            if (item.equals("cem.receipt.transactiontotal") && (withTotalLine)) {
                receipt += getSignatureLine(formatter, true);
            }
        }

        return receipt + getCopyLabel(formatter, merchantCopy) + "\n\n";
    }

    // One printed line: "label: value", or the value alone when there is no label.
    protected String getFieldText(ReceiptField field, String key, ReceiptTextSource formatter) {
        String value = getValueFor(field, key, formatter);
        String label = getLabelFor(field, key, formatter);
        return label != null ? label + ": " + value : value;
    }

    /**
     * Same as getText, but with the signature block placed after the total.
     */
    String getTextWithTotal(boolean merchantCopy) {
        return formatReceipt(null, merchantCopy, true);
    }

    /**
     * Starts from the default merchant or customer copy text. A formatter's warning text replaces
     * it for the merchant copy, and its transaction label replaces it for the customer copy, each
     * only when non-empty.
     */
    protected String getCopyLabel(ReceiptTextSource formatter, boolean merchantCopy) {
        String copyLabel = labels.get((merchantCopy) ? merchantCopyLabel : customerCopyLabel);
        if (formatter != null) {
            if (merchantCopy && formatter.getWarningText() != null && !formatter.getWarningText().isEmpty()) {
                copyLabel = formatter.getWarningText();
            } else if (!merchantCopy && formatter.getTransactionLabel() != null && !formatter.getTransactionLabel().isEmpty()) {
                copyLabel = formatter.getTransactionLabel();
            }
        }

        return copyLabel;
    }

    /**
     * Precedence is an override for the key, then the field's own label when there is no
     * formatter, then the formatter text for specific keys, then the field label. A null override
     * or a null formatter text means no label, so getFieldText prints the value alone.
     */
    protected String getLabelFor(ReceiptField field, String key, ReceiptTextSource formatter) {
        if (overrideLabels.containsKey(key)) {
            return overrideLabels.get(key);
        }

        if (formatter == null) {
            return field.getLabel();
        }

        // Each key below takes its label from the formatter accessor named in its branch.
        // populateFields adds none of the three tac keys, so they matter only for fields added
        // elsewhere.
        if (key.equals("cem.receipt.maskedcardnumber")) {
            return formatter.getTitle();
        }
        if (key.equals("cem.receipt.pansequencenumber")) {
            return formatter.getBalanceText();
        }
        if (key.equals("cem.receipt.gratuity")) {
            return formatter.getNumberLabel();
        }
        if (key.equals("cem.receipt.transactiontotal")) {
            return formatter.getDateText();
        }
        if (key.equals("cem.receipt.transactionavailableofflinespendingamount")) {
            return formatter.getCardAcceptorName();
        }
        if (key.equals("cem.receipt.partialamountauthorised")) {
            return formatter.getVersionText();
        }
        if (key.equals("cem.receipt.authcode")) {
            return formatter.getInfoText();
        }
        if (key.equals("cem.receipt.cereference")) {
            return formatter.getGreetingText();
        }
        if (key.equals("cem.receipt.merchantnumber")) {
            return formatter.getFlagText();
        }
        if (key.equals("cem.receipt.tac.default")) {
            return formatter.getRawText();
        }
        if (key.equals("cem.receipt.tac.denial")) {
            return formatter.getOtherText();
        }
        if (key.equals("cem.receipt.tac.online")) {
            return formatter.getLogoText();
        }

        return field.getLabel();
    }

    /**
     * With a formatter, a value equal to one of the label texts is swapped for the formatter's
     * text for that label. A null result falls back to the stored value. Matching is by text
     * equality against labels, so a subclass that renames a label text changes what matches.
     */
    protected String getValueFor(ReceiptField field, String key, ReceiptTextSource formatter) {
        String value = null;
        if (formatter == null && labelValues.contains(field.getValue())) {
            value = field.getValue();
        } else if (formatter != null) {
            // The SWIPE, KEYED, ICC, VISA CONTACTLESS and VOIDED texts have no branch here, so
            // they keep their stored value.
            String fieldValue = field.getValue();
            if (fieldValue.equals(labels.get(cashLabel))) {
                value = formatter.getDescription();
            } else if (fieldValue.equals(labels.get(chequeLabel))) {
                value = formatter.getReceiptText();
            } else if (fieldValue.equals(labels.get(contactlessLabel))) {
                value = formatter.getReferenceText();
            } else if (fieldValue.equals(labels.get(saleLabel))) {
                value = formatter.getEmvLabel();
            } else if (fieldValue.equals(labels.get(refundLabel))) {
                value = formatter.getCustomerText();
            } else if (fieldValue.equals(labels.get(accountVerificationLabel))) {
                value = formatter.getSeparatorText();
            } else if (fieldValue.equals(labels.get(pinAndSignatureVerifiedLabel))) {
                value = formatter.getSwipeText();
            } else if (fieldValue.equals(labels.get(pinVerifiedLabel))) {
                value = formatter.getDeclineText();
            } else if (fieldValue.equals(labels.get(signatureVerifiedLabel))) {
                value = formatter.getTaxText();
            } else if (fieldValue.equals(labels.get(consumerDeviceVerificationLabel))) {
                value = formatter.getPrintText();
            } else if (fieldValue.equals(labels.get(noCardholderVerificationLabel))) {
                value = formatter.getQuantityText();
            } else if (fieldValue.equals(labels.get(approvedLabel))) {
                value = formatter.getUtilityText();
            } else if (fieldValue.equals(labels.get(partialApprovalLabel))) {
                value = formatter.getOrganisationText();
            } else if (fieldValue.equals(labels.get(declinedLabel))) {
                value = formatter.getFooterText();
            } else if (fieldValue.equals(labels.get(retentionLabel))) {
                value = formatter.getLineText();
            }
        }

        if (value == null) {
            value = field.getValue();
        }

        // Amount fields are prefixed with the currency symbol
        if (key.equals("cem.receipt.transactiontotal")
            || key.equals("cem.receipt.transactionavailableofflinespendingamount")
            || key.equals("cem.receipt.partialamountauthorised")
            || key.equals("cem.receipt.gratuity")) {
            // For example, a char code of "$" and a value of "12.50" print as "$12.50".
            value = currency.getCharCode() + value;
        }

        return value;
    }

    /**
     * Must run after buildLabels, since it reads each text from labels. The visa contactless,
     * sign-below, copy and unknown texts are not in this list.
     */
    protected ArrayList<String> buildLabelValues() {
        ArrayList<String> values = new ArrayList<>();

        values.add(labels.get(cashLabel));
        values.add(labels.get(chequeLabel));
        values.add(labels.get(swipeLabel));
        values.add(labels.get(keyedLabel));
        values.add(labels.get(iccLabel));
        values.add(labels.get(contactlessLabel));

        values.add(labels.get(saleLabel));
        values.add(labels.get(refundLabel));
        values.add(labels.get(accountVerificationLabel));

        values.add(labels.get(noCardholderVerificationLabel));
        values.add(labels.get(pinAndSignatureVerifiedLabel));
        values.add(labels.get(pinVerifiedLabel));
        values.add(labels.get(signatureVerifiedLabel));
        values.add(labels.get(consumerDeviceVerificationLabel));

        values.add(labels.get(approvedLabel));
        values.add(labels.get(partialApprovalLabel));
        values.add(labels.get(declinedLabel));
        values.add(labels.get(voidedLabel));

        values.add(labels.get(retentionLabel));

        return values;
    }

    /**
     * Subclasses override this to change printed text. They keep the same keys, because lookups
     * elsewhere use these constants or identical literals. The constructor and the parcel
     * constructor both call it.
     */
    protected HashMap<String, String> buildLabels() {
        HashMap<String, String> labels = new HashMap<>();

        labels.put(saleLabel, "SALE");
        labels.put(refundLabel, "REFUND");
        labels.put(accountVerificationLabel, "ACCOUNT VERIFICATION");

        labels.put(cashLabel, "CASH");
        labels.put(chequeLabel, "CHEQUE");
        labels.put(swipeLabel, "SWIPE");
        labels.put(keyedLabel, "KEYED");
        labels.put(contactlessLabel, "CONTACTLESS");
        labels.put(visaContactlessLabel, "VISA CONTACTLESS");
        labels.put(iccLabel, "ICC");

        labels.put(noCardholderVerificationLabel, "NO CARDHOLDER VERIFICATION");
        labels.put(pinAndSignatureVerifiedLabel, "PIN & SIGNATURE VERIFIED");
        labels.put(pinVerifiedLabel, "PIN VERIFIED");
        labels.put(signatureVerifiedLabel, "SIGNATURE VERIFIED");
        labels.put(consumerDeviceVerificationLabel, "CONSUMER DEVICE VERIFICATION");

        labels.put(approvedLabel, "APPROVED");
        labels.put(partialApprovalLabel, "***PARTIAL APPROVAL***");
        labels.put(declinedLabel, "DECLINED");
        labels.put(voidedLabel, "VOIDED");

        labels.put(retentionLabel, "Please retain for your records");
        labels.put(signBelowLabel, "Please sign below");

        labels.put(merchantCopyLabel, "Merchant Copy");
        labels.put(customerCopyLabel, "Customer Copy");

        labels.put(unknownLabel, "UNKNOWN");

        return labels;
    }

    /**
     * The base class has no overrides. Entries map a field key to its replacement label, and a
     * null entry removes the label.
     */
    protected HashMap<String, String> createOverrides() {
        return new HashMap<>();
    }

    // Replaces field labels with their overrides where they differ.
    protected void applyOverrides() {
        // Only keys that are both listed and stored are touched. getLabelFor already prefers
        // overrides when printing, so this matters for callers that read labels from getFields.
        for (String key : this.fieldOrder) {
            if (overrideLabels.containsKey(key) && fields.containsKey(key)) {
                String value = overrideLabels.get(key);
                ReceiptField field = fields.get(key);
                // Compares in a null-safe way and replaces the field only when the labels differ.
                // The new field keeps the value and inclusion, and getFields renumbers its
                // priority.
                if ((value == null && field.getLabel() != null) || (value != null && !value.equals(field.getLabel()))) {
                    fields.put(key, new ReceiptField(value, field.getValue(), field.getInclusion()));
                }
            }
        }
    }

    /**
     * Returned by indexOfField when the name is not in fieldOrder.
     */
    final int missingIndex = -1;
    /**
     * Finds the position of the first key equal to fieldName, ignoring case.
     */
    protected int indexOfField(String fieldName) {
        for(int i = 0; i < this.fieldOrder.size(); ++i) {
            if (fieldOrder.get(i).equalsIgnoreCase(fieldName)) {
                return  i;
            }
        }

        return missingIndex;
    }

    /**
     * The formatter's signature text takes precedence, and the default "Please sign below" is the
     * fallback. The result is uppercased with the default locale, followed by four empty lines and
     * a dotted line to sign on.
     */
    protected String getSignatureLine(ReceiptTextSource formatter, boolean addNewLine) {
        String signBelowValue = null;
        if (formatter != null) {
            signBelowValue = formatter.getSignatureText();
        }

        if (signBelowValue == null) {
            signBelowValue = labels.get(signBelowLabel);
        }

        String textLine = signBelowValue.toUpperCase(Locale.getDefault()) + "\n";
        textLine += "\n\n\n\n";
        textLine += ".............................\n";

        return textLine;
    }

    // Reads the text of each <item id="..."> element into additionalData, keyed by id.
    protected void parseAdditionalData() throws XmlPullParserException, IOException {
        // The XML is read from getReceiptData. A null value leaves additionalData null.
        if (transactionDetails.getReceiptData() == null) {
            return;
        }

        String data = transactionDetails.getReceiptData();

        // Because the factory is namespace-aware, readAttributes returns local attribute names. So
        // a prefixed id attribute is still found under "id".
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();

        String bufferString = data;
        xpp.setInput(new StringReader(bufferString));
        // The map is created only after the input is set, so a null receipt data value leaves it
        // null.
        additionalData = new HashMap<>();

        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    // For example, <r><item id="a">1</item><item id="b">2</item></r> gives {a=1,
                    // b=2}, and a repeated id keeps its last text. An item with no id is stored
                    // under a null key.
                    if (xpp.getName().equals("item")) {
                        HashMap<String, String> attributes = readAttributes(xpp);
                        String key = attributes.get("id");
                        // nextText moves the parser to the item's end tag. It throws when the item
                        // contains a child element, and the exception reaches the constructor's
                        // catch.
                        additionalData.put(key, xpp.nextText());
                    }
                    break;
                default:
                    break;
            }

            eventType = xpp.next();
        }
    }

    /**
     * True for a card process type with no PIN, signature or consumer-device verification. This is
     * the condition under which populateFields prints NO CARDHOLDER VERIFICATION, except that it
     * ignores the signature-required flag.
     */
    protected boolean isCardPresent() {
        return !transactionDetails.isPinVerified()
            && !transactionDetails.isSignatureVerified()
            && !transactionDetails.isConsumerDeviceVerified()
            && (transactionDetails.getProcessType() == ProcessTypeEnum.ICC
                || (transactionDetails.getProcessType() == ProcessTypeEnum.MAG
                    || transactionDetails.getProcessType() == ProcessTypeEnum.CONTACTLESS
                    || transactionDetails.getProcessType() == ProcessTypeEnum.CONTACTLESS_VISA));
    }

    /**
     * Copies every attribute of the current start tag into a new map of name to value.
     */
    HashMap<String, String> readAttributes(XmlPullParser parser) {
        HashMap<String, String> attributes = new HashMap<>();
        for (int i = 0; i < parser.getAttributeCount(); ++i) {
            attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }

        return attributes;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeList(fieldOrder);
        parcel.writeParcelable(transactionDetails, i);
        parcel.writeInt(fields.size());
        for (String key : fields.keySet()) {
            parcel.writeString(key);
            parcel.writeParcelable(fields.get(key), i);
        }
    }

    /**
     * Does not call populateFields, so the receipt lines are exactly those written. properties,
     * iccTags and additionalData stay null, and hideSource is false.
     */
    protected ReceiptBuilder(Parcel parcel) {
        fieldOrder = new ArrayList<>();
        parcel.readList(fieldOrder, null);
        transactionDetails = parcel.readParcelable(TransactionDetails.class.getClassLoader());
        // Recomputed from the restored transaction rather than read from the parcel.
        currency = transactionDetails.getCurrency();

        fields = new HashMap<>();
        int fieldCount = parcel.readInt();
        for (int i = 0; i < fieldCount; ++i) {
            String key = parcel.readString();
            ReceiptField field = parcel.readParcelable(ReceiptField.class.getClassLoader());
            fields.put(key, field);
        }

        // Rebuilt in the same order as the main constructor, because buildLabelValues reads
        // labels.
        overrideLabels = createOverrides();
        labels = buildLabels();
        labelValues = buildLabelValues();
    }

    /**
     * Every parcel is restored as a plain ReceiptBuilder. Label texts and overrides therefore come
     * from the base methods, not from a subclass's.
     */
    public static final Parcelable.Creator<ReceiptBuilder> CREATOR = new Parcelable.Creator<ReceiptBuilder>() {
        @Override
        public ReceiptBuilder createFromParcel(Parcel parcel) {
            return new ReceiptBuilder(parcel);
        }

        @Override
        public ReceiptBuilder[] newArray(int i) {
            // Returns an array of nulls of the requested size, as Parcelable.Creator requires.
            return new ReceiptBuilder[i];
        }
    };
}
