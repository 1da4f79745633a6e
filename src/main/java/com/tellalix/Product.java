/*
 * Holds one product line of a purchase as read-only values: each getter returns its field
 * unchanged, and every field is text except the amount unit.
 */
package com.tellalix;

/**
 * A product line of the purchase.
 */
public class Product {
    private String m_name;
    private String m_code;
    private String m_category;
    private String m_description;
    /**
     * Quantity and amount are kept as strings, so no numeric check or conversion happens in this
     * class.
     */
    private String m_quantity;
    private String m_amount;
    private AmountUnit m_amountUnit;
    private String m_currencyCode;
    private String m_risk;
    private String m_type;

    public String getName() {
        return m_name;
    }

    public String getCode() {
        return m_code;
    }

    public String getCategory() {
        return m_category;
    }

    public String getDescription() {
        return m_description;
    }

    public String getQuantity() {
        return m_quantity;
    }

    public String getAmount() {
        return m_amount;
    }

    public AmountUnit getAmountUnit() {
        return m_amountUnit;
    }

    public String getCurrencyCode() {
        return m_currencyCode;
    }

    public String getRisk() {
        return m_risk;
    }

    public String getType() {
        return m_type;
    }
}
