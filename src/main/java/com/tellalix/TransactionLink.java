/*
 * Pairs the guid of an earlier transaction with the reason for the link. Both start null and are
 * set and read through plain accessors, with no check on either value.
 */
package com.tellalix;

/**
 * A link from this transaction to an earlier one.
 */
public class TransactionLink {
    private String m_guid;
    private TransactionLinkType m_transactionLinkType;

    public String getGuid() {
        return m_guid;
    }

    public void setGuid(String guid) {
        m_guid = guid;
    }

    public TransactionLinkType getTransactionLinkType() {
        return m_transactionLinkType;
    }

    public void setTransactionLinkType(TransactionLinkType transactionLinkType) {
        m_transactionLinkType = transactionLinkType;
    }
}
