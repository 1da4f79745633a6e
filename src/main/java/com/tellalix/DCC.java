/*
 * A holder of converted-amount values for reading only: ten private fields, each with a getter,
 * and no constructor or setter, so a new DCC returns null from every getter.
 */
package com.tellalix;

/**
 * Dynamic currency conversion of the amount. Written only when an amount is set.
 */
public class DCC {
    /**
     * Amounts, rates and the currency code are held as strings, so nothing here parses or rounds
     * them; each getter returns the text exactly as stored.
     */
    private String m_amount;
    private String m_amountOther;
    private String m_amountTip;
    private String m_amountOtherTransactionFee;
    private AmountUnit m_amountUnit;
    private String m_commissionAmount;
    private AmountUnit m_commisssionAmountUnit;
    private String m_currencyCode;
    private String m_exchangeRate;
    private String m_marginRate;

    public String getAmount() {
        return m_amount;
    }

    public String getAmountOther() {
        return m_amountOther;
    }

    public String getAmountTip() {
        return m_amountTip;
    }

    public String getAmountOtherTransactionFee() {
        return m_amountOtherTransactionFee;
    }

    public AmountUnit getAmountUnit() {
        return m_amountUnit;
    }

    public String getCommissionAmount() {
        return m_commissionAmount;
    }

    public AmountUnit getCommisssionAmountUnit() {
        return m_commisssionAmountUnit;
    }

    public String getCurrencyCode() {
        return m_currencyCode;
    }

    public String getExchangeRate() {
        return m_exchangeRate;
    }

    public String getMarginRate() {
        return m_marginRate;
    }
}
