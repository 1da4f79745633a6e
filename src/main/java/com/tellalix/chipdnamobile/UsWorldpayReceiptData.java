package com.tellalix.chipdnamobile;

/**
 * Receipt layout of this acquirer: the US receipt as it is.
 * The scheme ids that select it are not known here: they stay null, so ReceiptBuilder.create
 * picks this layout only once they are set.
 */
class UsWorldpayReceiptData extends UsReceiptData {
    static String WORLDPAY_ID_A;
    static String WORLDPAY_ID_B;
    static String WORLDPAY_ID_C;
    static String WORLDPAY_ID_D;

    UsWorldpayReceiptData(TransactionDetails details) {
        super(details);
    }
}
