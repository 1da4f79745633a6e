package com.tellalix.chipdnamobile;

import android.os.Parcel;

/**
 * US layout for acquirers that print why the card declined offline: a declined receipt gets the
 * card's response code after the result line.
 */
class UsOfflineDeclineReceiptData extends UsReceiptData {

    UsOfflineDeclineReceiptData(TransactionDetails details) {
        super(details);
    }

    protected UsOfflineDeclineReceiptData(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected void populateFields(TransactionDetails details) {
        super.populateFields(details);

        String declineCode = decodeHex(iccTags.get("0X8A"));
        if (isDeclined() && declineCode != null) {
            addReceiptField("cem.receipt.decline.code", new ReceiptField("Decline Code", declineCode, ReceiptFieldInclusion.Mandatory), "cem.receipt.result");
        }
    }
}
