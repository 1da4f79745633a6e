/*
 * Holds the details of one completed transaction on top of the result, merchant, receipt and
 * currency data kept by TransactionOutcome, and lets it travel between Android components as a
 * Parcelable. writeToParcel writes the parent's fields first and then its own in a fixed order,
 * and the private Parcel constructor, reached through CREATOR, reads them back in that same order.
 * authCode, transactionId and this class's own merchantId and terminalId are not written, so a
 * record rebuilt from a parcel has them null.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

class TransactionRecord extends TransactionOutcome implements Parcelable {
    private String authCode;
    private TransactionStateEnum transactionState;
    private String transactionGuid;
    private TransactionTypeEnum transactionType;
    private String transactionDate;
    private String transactionTime;
    private String merchantId;
    private String terminalId;
    private CardHash cardHash;
    private String receiptText;
    private String transactionId;
    private String cardToken;

    /**
     * Android uses this to rebuild records and arrays of records from a parcel.
     */
    public static final Parcelable.Creator<TransactionRecord> CREATOR = new Parcelable.Creator<TransactionRecord>() {
        public TransactionRecord createFromParcel(Parcel in) {
            return new TransactionRecord(in);
        }

        public TransactionRecord[] newArray(int size) {
            return new TransactionRecord[size];
        }
    };

    /**
     * newMerchantId and newTerminalId go to the parent only; this class's own merchantId and
     * terminalId fields stay null until setMerchantAndTerminal is called.
     */
    TransactionRecord(TransactionResultEnum newTransactionResult, TransactionStateEnum newTransactionState,
                      String newTransactionGuid, TransactionTypeEnum newTransactionType, String newMerchantId, String newTransactionDate,
                      String newTransactionTime, String newTerminalId, String newTransactionId, String newMerchantName,
                      String newMerchantAddress, ReceiptBuilder newReceiptBuilder, CardHash newCardHash, String newReceiptText,
                      Currency newCurrency, String newCardToken) {

        super(newTransactionResult, newMerchantId, newTerminalId, newMerchantName, newMerchantAddress, newReceiptBuilder, newCurrency);

        transactionState = newTransactionState;
        transactionType = newTransactionType;
        transactionDate = newTransactionDate;
        transactionTime = newTransactionTime;
        transactionGuid = newTransactionGuid;
        transactionId = newTransactionId;
        cardHash = newCardHash;
        receiptText = newReceiptText;
        cardToken = newCardToken;
    }

    public String getTransactionGuid() {
        return transactionGuid;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public TransactionStateEnum getTransactionState() {
        return transactionState;
    }

    public TransactionTypeEnum getTransactionType() {
        return transactionType;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    public String getTransactionTime() {
        return transactionTime;
    }

    public CardHash getCardHash() {
        return cardHash;
    }

    public String getReceiptText() {
        return receiptText;
    }

    public String getCardToken() {
        return cardToken;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        // Any change to what is written, or in which order, must be matched in the Parcel
        // constructor below, or reading shifts onto the wrong values.
        parcel.writeSerializable(transactionState);
        parcel.writeString(transactionGuid);
        parcel.writeSerializable(transactionType);
        parcel.writeString(transactionDate);
        parcel.writeString(transactionTime);
        parcel.writeParcelable(cardHash, flags);
        parcel.writeString(receiptText);
        parcel.writeString(cardToken);
    }

    private TransactionRecord(Parcel in) {
        super(in);
        transactionState = (TransactionStateEnum) in.readSerializable();
        transactionGuid = in.readString();
        transactionType = (TransactionTypeEnum) in.readSerializable();
        transactionDate = in.readString();
        transactionTime = in.readString();
        // The CardHash class loader is passed so the nested Parcelable can be found when reading.
        cardHash = in.readParcelable(CardHash.class.getClassLoader());
        receiptText = in.readString();
        cardToken = in.readString();
    }

    String getAuthCode() {
        return authCode;
    }

    void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    /**
     * These fields are separate from the merchant and terminal values given to the parent
     * constructor.
     */
    void setMerchantAndTerminal(String merchantId, String terminalId) {
        this.merchantId = merchantId;
        this.terminalId = terminalId;
    }

    String getMerchantId() {
        return merchantId;
    }

    String getTerminalId() {
        return terminalId;
    }

}
