package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * ChaseReceiptData contains the receipt data for Chase transactions, extending the US receipt layout.
 */
class ChaseReceiptData extends UsReceiptData {
    /**
     * Changing this value stops instances serialized with the current value from deserializing.
     */
    private static final long serialVersionUID = -6094704399926619257L;

    static String templateIdA = "6987C6A7-28C7-DB11-8109-0014222200E5";
    static String templateIdB = "6987C6A7-28C7-DB11-8109-0014222200E5";
    static String templateIdC = "37954670-5F04-4EB2-9C61-7EB9C85C6EE7";
    static String templateIdD = "37954670-5F04-4EB2-9C61-7EB9C85C6EE7";

    ChaseReceiptData(TransactionDetails details) {
        super(details);
    }

    @Override
    protected void populateFields(TransactionDetails details) {
        // Base fields are added first, and the Chase fields below are then added relative to them.
        super.populateFields(details);

        // fromCardNumber reads the first six characters of the masked PAN end and yields null if
        // they are not numeric. The scheme name line is added only when findCardScheme returns a
        // scheme.
        final MerchantCardScheme scheme = details.getMerchantAccount().findCardScheme(
                        CardSchemeID.fromCardNumber(details.getMaskedPanEnd()));
        if (scheme != null) {
            addReceiptField("cem.receipt.card.scheme", new ReceiptField(null, scheme.getName(),
                            ReceiptFieldInclusion.Mandatory), "cem.receipt.nameandaddress");
        }

        // Overridden field, which uses the agreement string for Chase receipts.
        if (details.getResult() != TransactionResultEnum.Declined) {
            addReceiptField("cem.receipt.agreement", new ReceiptField(null, labels.get("AGREEMENT"),
                            ReceiptFieldInclusion.Mandatory), "cem.receipt.datetime");
        }

        // include authorization mode
        addStandardField("cem.receipt.authmode");

        // include cardholder verification method
        addStandardField("cem.receipt.cvm");

        // Add 'AuthCode' after 'CVM'
        addStandardField("cem.receipt.authcode");

        // The transaction source is set to FSWIPE only for swiped transactions that reached the
        // host. put replaces any field already stored under that key.
        if (details.getProcessType() == ProcessTypeEnum.MAG) {
            if (details.isSentToHost()) {
                fields.put("cem.receipt.transactionsource", new ReceiptField(null, labels.get("FSWIPE"),
                                ReceiptFieldInclusion.Mandatory));
            }
        }
    }

    /**
     * Returns a map of strings to be replaced on all receipts.
     * @return a map of strings to be replaced on all receipts.
     */
    @Override
    protected HashMap<String, String> buildLabels() {
        HashMap<String, String> result = super.buildLabels();

        // Chase receipts print CHIP and MAG in place of the generic entry-mode labels.
        result.put("FSWIPE", "CHIP/MAG");
        result.put("ICC", "CHIP");
        result.put("SWIPE", "MAG");

        // PIN-verified transactions get the PIN agreement wording; all others get the signature
        // agreement.
        if (transactionDetails.isPinVerified()) {
            result.put("AGREEMENT",
                            "BY ENTERING A VERIFIED PIN, CARDHOLDER AGREES TO PAY ISSUER SUCH TOTAL IN ACCORDANCE WITH ISSUER'S AGREEMENT WITH CARDHOLDER");
        } else {
            result.put("AGREEMENT",
                            "\tI AGREE TO PAY ABOVE TOTAL AMOUNT ACCORDING TO CARD ISSUER AGREEMENT (MERCHANT AGREEMENT IF CREDIT VOUCHER)");
        }

        result.put("Please sign below", "CARDHOLDER NAME");

        // Refunds keep the base APPROVED text.
        if (transactionDetails.getTransactionType() != TransactionTypeEnum.REFUND) {
            if (transactionDetails.getAuthCode() != null) {
                result.put("APPROVED", "APPROVED [" + transactionDetails.getAuthCode() + "]");
            } else {
                result.put("APPROVED", "APPROVED");
            }
        }

        // SALE and DECLINED are replaced only for a declined transaction with an auth code;
        // buildLabelValues applies the same condition.
        if (transactionDetails.getResult() == TransactionResultEnum.Declined) {
            if (transactionDetails.getAuthCode() != null) {
                result.put("SALE", "\nVOID SALE\n");
                result.put("DECLINED", "APPROVED [" + transactionDetails.getAuthCode() + "]");
            }
        }

        return result;
    }

    /**
     * Returns a list of any translatable fields for the receipt.
     * 
     * @return Any translatable fields for the receipt.
     */
    @Override
    protected ArrayList<String> buildLabelValues() {
        ArrayList<String> array = super.buildLabelValues();
        array.add(labels.get("FSWIPE"));
        array.add(labels.get("ICC"));
        array.add(labels.get("Please sign below"));
        array.add(labels.get("AGREEMENT"));
        array.add(labels.get("APPROVED"));
        // This uses the same condition as buildLabels, so these labels are translated only
        // when they are replaced.
        if (transactionDetails.getResult() == TransactionResultEnum.Declined) {
            if (transactionDetails.getAuthCode() != null) {
                array.add(labels.get("SALE"));
                array.add(labels.get("DECLINED"));
            }
        }
        return array;
    }

    /**
     * Returns a list of tags to be used on the receipt.
     * 
     * @return List of tags used on the receipt.
     */
    @Override
    protected ArrayList<String> getTagIdsToPrint() {
        // This is a new list without the superclass's tags, so only these three tags appear on
        // Chase receipts.
        final ArrayList<String> tagNames = new ArrayList<String>();
        tagNames.add("0X95");
        tagNames.add("0X9B");
        tagNames.add("0X5F24");

        return tagNames;
    }

    /**
     * Returns the formatted signature line for the receipt.
     * 
     * @return formatted signature line.
     */
    @Override
    protected String getSignatureLine(ReceiptTextSource source, boolean withSignature) {
        // Only transactions without a verified PIN and with withSignature set get the signature
        // space. PIN-verified transactions get an empty line.
        if (!transactionDetails.isPinVerified() && withSignature) {
            return String.format("\n\n\n\n\n.............................\n%s", labels.get("Please sign below"));
        }

        return "";
    }

    /**
     * Returns the formatted text for the receipt.
     * 
     * @param withSignature
     *            Include signature line if true, otherwise exclude.
     * @return Formatted text for the receipt.
     */
    @Override
    public String formatReceipt(ReceiptTextSource source, boolean withSignature, boolean includeBarcode) {
        // The barcode is always turned off here, whatever includeBarcode says.
        String text = super.formatReceipt(source, withSignature, false);
        // Appends the signature line after every occurrence of the agreement text. For approved
        // transactions getSignatureLine is empty, so only a newline is added.
        if ((transactionDetails.getResult() != TransactionResultEnum.Declined) && withSignature) {
            final String agreementPlusSignature =
                            String.format("%s%s\n", labels.get("AGREEMENT"), getSignatureLine(source, withSignature));
            text = text.replace(labels.get("AGREEMENT"), agreementPlusSignature);
        }
        return text;
    }

}
