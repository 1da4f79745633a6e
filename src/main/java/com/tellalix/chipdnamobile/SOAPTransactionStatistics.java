/*
 * Holds one row of transaction statistics: result, state and transaction type, a currency as
 * alphabetic and numeric code, and a volume and amount. Fields are set only by the package-private
 * constructors and exposed through getters; the no-argument constructor leaves the references null
 * and the numbers zero.
 */
package com.tellalix.chipdnamobile;

@SuppressWarnings({"SpellCheckingInspection", "UnusedDeclaration"})
public class SOAPTransactionStatistics {
    private ResultID resultId;
    private StateID stateId;
    private TransactionTypeID transactionTypeId;
    private String currencyAlpha;
    private int currencyCode;
    private int volume;
    // Kept as a double, so amounts are binary floating-point values.
    private double amount;

    SOAPTransactionStatistics() {
    }

    SOAPTransactionStatistics(ResultID resultId, StateID stateId, TransactionTypeID transactionTypeId,
                              String currencyAlpha, int currencyCode, int volume, double amount) {
        this.resultId = resultId;
        this.stateId = stateId;
        this.transactionTypeId = transactionTypeId;
        this.currencyAlpha = currencyAlpha;
        this.currencyCode = currencyCode;
        this.volume = volume;
        this.amount = amount;
    }

    public ResultID getResultID() {
        return resultId;
    }

    public StateID getStateID() {
        return stateId;
    }

    public TransactionTypeID getTransactionTypeID() {
        return transactionTypeId;
    }

    public String getCurrencyAlpha() {
        return currencyAlpha;
    }

    public int getCurrencyCode() {
        return currencyCode;
    }

    public int getVolume() {
        return volume;
    }

    public double getAmount() {
        return amount;
    }
}
