/*
 * Groups who started the transaction, its reason, a server reference and the first-store value.
 * The constructor sets all four, and the getters only read them.
 */
package com.tellalix;

/**
 * How a stored card credential is used for this transaction.
 */
public class CredentialOnFile {
    private TransactionInitiatedBy m_initiatedBy;
    private TransactionReason m_reason;
    private String m_cardEaseReference;
    private TransactionFirstStore m_firstStore;

    /**
     * No argument is checked, so any of them may be null, and its getter returns it unchanged.
     */
    public CredentialOnFile(TransactionInitiatedBy initiatedBy, TransactionReason reason, String cardEaseReference,
                            TransactionFirstStore firstStore) {
        m_initiatedBy = initiatedBy;
        m_reason = reason;
        m_cardEaseReference = cardEaseReference;
        m_firstStore = firstStore;
    }

    public TransactionInitiatedBy getInitiatedBy() {
        return m_initiatedBy;
    }

    public TransactionReason getReason() {
        return m_reason;
    }

    public String getCardEaseReference() {
        return m_cardEaseReference;
    }

    public TransactionFirstStore getFirstStore() {
        return m_firstStore;
    }
}
