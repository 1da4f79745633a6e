package com.tellalix.chipdnamobile;

/**
 * Receipt layout of this acquirer: the US receipt as it is.
 * The scheme ids that select it are not known here: they stay null, so ReceiptBuilder.create
 * picks this layout only once they are set.
 */
class UsHeartlandReceiptData extends UsReceiptData {
    static String HEARTLAND_ID_A;
    static String HEARTLAND_ID_B;
    static String HEARTLAND_ID_C;
    static String HEARTLAND_ID_D;

    UsHeartlandReceiptData(TransactionDetails details) {
        super(details);
    }
}
