package com.tellalix;

/**
 * Level 2 purchase data: the purchase order number and the tax amount.
 */
public class PurchaseLevel2Data {
    private String m_pONumber;
    private String m_taxAmount;

    public PurchaseLevel2Data(String poNumber, String taxAmount) {
        m_pONumber = poNumber;
        m_taxAmount = taxAmount;
    }

    public String getPONumber() {
        return m_pONumber;
    }

    public String getTaxAmount() {
        return m_taxAmount;
    }
}
