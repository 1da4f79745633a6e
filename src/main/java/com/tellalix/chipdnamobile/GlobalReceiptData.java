package com.tellalix.chipdnamobile;

/**
 * Receipt layout for schemes outside the US: the generic receipt.
 * The scheme ids that select it are not known here: they stay null, so ReceiptBuilder.create
 * picks this layout only once they are set.
 */
class GlobalReceiptData extends ReceiptBuilder {
    static String sourceGuidPrimary;
    static String sourceGuidSecondary;
    static String receiptGuid;
    static String receiptGuidAlt;

    GlobalReceiptData(TransactionDetails details) {
        super(details, false);
    }
}
