package com.tellalix.chipdnamobile;

/**
 * Receipt layout of this acquirer: the US receipt as it is.
 * The scheme ids that select it are not known here: they stay null, so ReceiptBuilder.create
 * picks this layout only once they are set.
 */
class UsWorldpayVantivReceiptData extends UsReceiptData {
    static String VANTIV_ID_A;
    static String VANTIV_ID_B;
    static String VANTIV_ID_C;
    static String VANTIV_ID_D;

    UsWorldpayVantivReceiptData(TransactionDetails details) {
        super(details);
    }
}
