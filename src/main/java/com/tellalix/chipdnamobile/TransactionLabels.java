/*
 * Holds the default English label text for printed or displayed transaction fields, such as auth
 * code, card, totals and EMV values, as package-private static string constants.
 */
package com.tellalix.chipdnamobile;

/**
 * A class containing the default transaction labels.
 */
class TransactionLabels
{
    /**
     * Each label is a compile-time constant, so its value is copied into every class that reads
     * it. A changed label only takes effect in classes compiled after the change.
     */
    final static String authCodeLabel = "Auth Code";
    final static String arcLabel = "ARC";
    final static String merchantLabel = "Merchant";
    final static String panSeqNoLabel = "PAN Seq No";
    final static String cardLabel = "Card";
    final static String iadLabel = "IAD";
    final static String expiryDateLabel = "Expiry Date";
    final static String batchNoLabel = "Batch No";
    final static String refLabel = "Ref";
    final static String atcLabel = "ATC";
    final static String trnRefLabel = "TRN REF";
    final static String gratuityLabel = "Gratuity";
    final static String balanceLabel = "Balance";
    final static String totalLabel = "Total";
    final static String valCodeLabel = "VAL CODE";
    final static String tvrLabel = "TVR";
    final static String acLabel = "AC";
    final static String tidLabel = "TID";
    final static String modeLabel = "Mode";
    final static String aidLabel = "AID";
    final static String tsiLabel = "TSI";
    final static String tacDefaultLabel = "TAC Default";
    final static String tacDenialLabel = "TAC Denial";
    final static String tacOnlineLabel = "TAC Online";
    final static String partialAmountLabel = "Partial Amount Authorised";
    final static String itemNoLabel = "Item No";
    /**
     * Unlike most labels here, this one is all upper case, as are VAL CODE and TRN REF.
     */
    final static String descriptionLabel = "DESCRIPTION";
}
