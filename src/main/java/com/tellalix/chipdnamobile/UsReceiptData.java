package com.tellalix.chipdnamobile;

import android.os.Parcel;

import com.tellalix.ICCTag;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * US receipt layout: the generic receipt plus the authorisation mode and the EMV tag lines chosen
 * by getTagIdsToPrint. Scheme layouts extend it and place their own lines relative to the keys
 * already in the print order.
 */
class UsReceiptData extends ReceiptBuilder {

    UsReceiptData(TransactionDetails details) {
        super(details, false);
    }

    protected UsReceiptData(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected void populateFields(TransactionDetails details) {
        // Tags are keyed by their upper-case id ("0X9F26"), whatever case the reader reported.
        for (ICCTag tag : details.getIccTags()) {
            iccTags.put(tag.getID().toUpperCase(Locale.US), tag);
        }

        super.populateFields(details);

        // The EMV lines go before the date and time line, in the order of getTagIdsToPrint.
        int position = indexOfField("cem.receipt.datetime");
        if (position == missingIndex) {
            position = fieldOrder.size();
        }

        ProcessTypeEnum processType = details.getProcessType();
        if (processType == ProcessTypeEnum.ICC || processType == ProcessTypeEnum.CONTACTLESS
            || processType == ProcessTypeEnum.CONTACTLESS_VISA) {
            // Y1/Z1 (offline) and Y3/Z3 (host unreachable) are decisions the card made.
            String arc = decodeHex(iccTags.get("0X8A"));
            boolean byCard = arc != null && (arc.equals("Y1") || arc.equals("Z1") || arc.equals("Y3") || arc.equals("Z3"));
            fields.put("cem.receipt.authmode", new ReceiptField("Auth Mode", labels.get(byCard ? "CARD" : "ISSUER"), ReceiptFieldInclusion.Mandatory));
            fieldOrder.add(position++, "cem.receipt.authmode");
        }

        for (String tagId : getTagIdsToPrint()) {
            ICCTag tag = iccTags.get(tagId);
            if (tag == null || tag.getValue() == null) {
                continue;
            }

            String key = getTagFieldKey(tagId);
            String label = getTagLabel(tagId);
            fields.put(key, new ReceiptField(label, tag.getValue().toUpperCase(Locale.US), ReceiptFieldInclusion.Mandatory));
            fieldOrder.add(position++, key);
        }
    }

    @Override
    protected HashMap<String, String> buildLabels() {
        HashMap<String, String> labels = super.buildLabels();
        // Authorisation mode: decided by the issuer online, or by the card offline.
        labels.put("ISSUER", "ISSUER");
        labels.put("CARD", "CARD");
        return labels;
    }

    @Override
    protected ArrayList<String> buildLabelValues() {
        ArrayList<String> values = super.buildLabelValues();
        values.add(labels.get("ISSUER"));
        values.add(labels.get("CARD"));
        return values;
    }

    /**
     * EMV tags printed on the receipt, by upper-case id. Subclasses replace the list.
     */
    protected ArrayList<String> getTagIdsToPrint() {
        ArrayList<String> tagIds = new ArrayList<>();
        tagIds.add("0X95");
        tagIds.add("0X9B");
        tagIds.add("0X9F10");
        tagIds.add("0X8A");
        tagIds.add("0X9F26");
        return tagIds;
    }

    /**
     * Puts the field and places its key right after afterKey, or at the end when afterKey is not
     * in the print order. A key already in the order is moved.
     */
    protected void addReceiptField(String key, ReceiptField field, String afterKey) {
        fields.put(key, field);
        fieldOrder.remove(key);
        int index = indexOfField(afterKey);
        if (index == missingIndex) {
            fieldOrder.add(key);
        } else {
            fieldOrder.add(index + 1, key);
        }
    }

    // Moves a field the receipt already has to the end of the print order.
    protected void addStandardField(String key) {
        if (fields.containsKey(key)) {
            fieldOrder.remove(key);
            fieldOrder.add(key);
        }
    }

    protected void hideField(String key) {
        fieldOrder.remove(key);
        fields.remove(key);
    }

    // The card's own decline, which PinPad keeps in the details.
    protected boolean isDeclined() {
        return transactionDetails.isDeclined();
    }

    protected String getAgreementText(ReceiptTextSource source, boolean forMerchant) {
        return labels.get("AGREEMENT");
    }

    static String decodeHex(ICCTag tag) {
        if (tag == null || tag.getValue() == null) {
            return null;
        }
        return new String(TlvCodec.hexToBytes(tag.getValue()), StandardCharsets.US_ASCII);
    }

    private static String getTagFieldKey(String tagId) {
        switch (tagId) {
            case "0X95": return "cem.receipt.tvr";
            case "0X9B": return "cem.receipt.tsn";
            case "0X9F10": return "cem.receipt.iad";
            case "0X8A": return "cem.receipt.arc";
            case "0X9F26": return "cem.receipt.ac";
            case "0X9F36": return "cem.receipt.atc";
            case "0X9F0D": return "cem.receipt.tac.default";
            case "0X9F0E": return "cem.receipt.tac.denial";
            case "0X9F0F": return "cem.receipt.tac.online";
            case "0X5F24": return "cem.receipt.expiry.date";
            default: return tagId.substring(2);
        }
    }

    private static String getTagLabel(String tagId) {
        switch (tagId) {
            case "0X95": return "TVR";
            case "0X9B": return "TSI";
            case "0X9F10": return "IAD";
            case "0X8A": return "ARC";
            case "0X9F26": return "AC";
            case "0X9F36": return "ATC";
            case "0X9F0D": return "TAC Default";
            case "0X9F0E": return "TAC Denial";
            case "0X9F0F": return "TAC Online";
            case "0X5F24": return "EXP";
            default: return tagId.substring(2);
        }
    }
}
