/*
 * Adds per-transaction detail to the base SOAPTransaction fields: result, state, settlement state,
 * scheme, card type, transaction type, refunded amount, expiry and the refundable and voidable
 * flags. The full constructor passes the shared fields to the superclass and stores the rest. The
 * no-argument constructor leaves every extended field null, zero or false. The class has no
 * setters, so an instance cannot change once it is built.
 */
package com.tellalix.chipdnamobile;

/**
 * Full version of the {@link SOAPTransaction} recorded for a specific GUID, an instance of this class contains all the details
 * of a specific transaction.
 */
public class SOAPExtendedTransaction extends SOAPTransaction {
    private ResultID resultID;
    private StateID stateID;
    private SettlementStateID settlementStateID;
    private String userReference;
    private CardSchemeID cardSchemeID;
    private CardTypeID cardTypeID;
    private TransactionTypeID transactionTypeID;
    private double amountRefunded;
    private String expiryDate;
    private boolean refundable;
    private boolean voidable;

    /**
     * amountRefunded arrives as an int and is widened into the double field. For example, 150
     * becomes 150.0, so a fractional refund cannot pass through this constructor.
     */
    SOAPExtendedTransaction(  String guid, String dtuUtc, String currencyAlpha, 
                                               int currencyCode, double amount, 
                                               String cardDigits, ResultID resultID,
                                               StateID stateID,  SettlementStateID settlementID, String userReference,
                                               CardSchemeID cardSchemeID, CardTypeID cardTypeID, TransactionTypeID transactionTypeID,
                                               int amountRefunded, String expiryDate, boolean refundable, boolean voidable, String dateAndTimeLocal) { 
        // dateAndTimeLocal is the last parameter here but must be the seventh argument to the
        // superclass, after cardDigits.
        super(guid, dtuUtc, currencyAlpha, currencyCode, amount, cardDigits, dateAndTimeLocal);
        this.resultID = resultID;
        this.stateID = stateID;
        this.settlementStateID = settlementID;
        this.userReference = userReference;
        this.cardSchemeID = cardSchemeID;
        this.cardTypeID = cardTypeID;
        this.transactionTypeID = transactionTypeID;
        this.amountRefunded = amountRefunded;
        this.expiryDate = expiryDate;
        this.refundable = refundable;
        this.voidable = voidable;
    }
    
    SOAPExtendedTransaction() { super(); }
    
    public ResultID getResultID() { return this.resultID; }
    public StateID getStateID() { return this.stateID; }
    /**
     * Returns the settlementStateID field even though the method name says SettlementID.
     */
    public SettlementStateID getSettlementID() { return this.settlementStateID; }
    public String getUserReference() { return this.userReference; }
    public CardSchemeID getCardSchemeID() { return this.cardSchemeID; }
    public CardTypeID getCardTypeID() { return this.cardTypeID; }
    public TransactionTypeID getTransactionTypeID() { return this.transactionTypeID; }
    public double getAmountRefunded() { return this.amountRefunded; }
    public String getExpiryDate() { return this.expiryDate; }
    public boolean isRefundable() { return this.refundable; }
    public boolean isVoidable() { return this.voidable; }
}
