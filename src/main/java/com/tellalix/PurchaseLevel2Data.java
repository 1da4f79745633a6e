package com.tellalix;

/**
 * Level 2 purchase data: the purchase order number and the tax amount.
 */
public class PurchaseLevel2Data {
    private String m_pONumber;
    private String m_taxAmount;

    public String getPONumber() {
        return m_pONumber;
    }

    public String getTaxAmount() {
        return m_taxAmount;
    }
}
