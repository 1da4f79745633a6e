/*
 * Holds one transaction's outcome and copies it through an Android Parcel. The constructor fixes
 * the result, receipt and currency, and the setters fill in the other values later. writeToParcel
 * and the Parcel constructor copy nine values in one fixed order. The receipt is left out of that
 * copy.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The outcome of one transaction as reported to the caller: result, gateway reference, amount,
 * local and UTC date-times, receipt and currency. TransactionRecord extends it with the register
 * details. The constructor takes the merchant and terminal ids, name and address its callers give
 * (nothing reads them back); the reference, amount and date-times are set once known. The receipt
 * is not parceled and comes back null.
 */
class TransactionOutcome implements Parcelable {
    /**
     * Has no setter, so it is fixed by the constructor or by the Parcel read.
     */
    private TransactionResultEnum result;
    private String cardEaseReference;
    private String amount;
    private String dateTime;
    private String dateTimeUtc;
    private ReceiptBuilder receipt;
    /**
     * Like result, it is set only by the constructor or the Parcel read.
     */
    private Currency currency;
    /**
     * This value, the response code and the masked PAN stay null until their setters are called.
     */
    private CardSchemeIdEnum cardSchemeId;
    private String acquirerResponseCode;
    private String maskedPan;

    /**
     * Android rebuilds a parceled outcome through this field. It always makes a plain
     * TransactionOutcome, whatever subclass was written.
     */
    public static final Parcelable.Creator<TransactionOutcome> CREATOR = new Parcelable.Creator<TransactionOutcome>() {
        public TransactionOutcome createFromParcel(Parcel in) {
            return new TransactionOutcome(in);
        }

        // Gives an array of null slots for Parcel's typed-array reads to fill.
        public TransactionOutcome[] newArray(int size) {
            return new TransactionOutcome[size];
        }
    };

    TransactionOutcome(TransactionResultEnum result, String merchantId, String terminalId, String merchantName,
                       String merchantAddress, ReceiptBuilder receipt, Currency currency) {
        this.result = result;
        this.receipt = receipt;
        this.currency = currency;
    }

    /**
     * Reads must follow exactly the order of writeToParcel, with the three serializables at the
     * same positions. One step out of order shifts every later value or breaks the cast.
     */
    protected TransactionOutcome(Parcel in) {
        result = (TransactionResultEnum) in.readSerializable();
        cardEaseReference = in.readString();
        amount = in.readString();
        dateTime = in.readString();
        dateTimeUtc = in.readString();
        currency = (Currency) in.readSerializable();
        cardSchemeId = (CardSchemeIdEnum) in.readSerializable();
        acquirerResponseCode = in.readString();
        maskedPan = in.readString();
    }

    @Override
    public int describeContents() {
        // Zero says the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Any field added here must be read at the same position in the Parcel constructor.
        parcel.writeSerializable(result);
        parcel.writeString(cardEaseReference);
        parcel.writeString(amount);
        parcel.writeString(dateTime);
        parcel.writeString(dateTimeUtc);
        parcel.writeSerializable(currency);
        parcel.writeSerializable(cardSchemeId);
        parcel.writeString(acquirerResponseCode);
        parcel.writeString(maskedPan);
    }

    /**
     * Gives what the constructor was given, or what the Parcel held.
     */
    TransactionResultEnum getResult() {
        return result;
    }

    String getCardEaseReference() {
        return cardEaseReference;
    }

    void setCardEaseReference(String cardEaseReference) {
        this.cardEaseReference = cardEaseReference;
    }

    String getAmount() {
        return amount;
    }

    void setAmount(String amount) {
        this.amount = amount;
    }

    String getDateTime() {
        return dateTime;
    }

    void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    String getDateTimeUtc() {
        return dateTimeUtc;
    }

    void setDateTimeUtc(String dateTimeUtc) {
        this.dateTimeUtc = dateTimeUtc;
    }

    ReceiptBuilder getReceipt() {
        return receipt;
    }

    void setReceipt(ReceiptBuilder receipt) {
        this.receipt = receipt;
    }

    Currency getCurrency() {
        return currency;
    }

    CardSchemeIdEnum getCardSchemeId() {
        return cardSchemeId;
    }

    void setCardSchemeId(CardSchemeIdEnum cardSchemeId) {
        this.cardSchemeId = cardSchemeId;
    }

    String getAcquirerResponseCode() {
        return acquirerResponseCode;
    }

    void setAcquirerResponseCode(String acquirerResponseCode) {
        this.acquirerResponseCode = acquirerResponseCode;
    }

    String getMaskedPan() {
        return maskedPan;
    }

    void setMaskedPan(String maskedPan) {
        this.maskedPan = maskedPan;
    }
}
