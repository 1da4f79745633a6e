/*
 * Holds the funding card's reference, hash, PAN, expiry date with its format, and card tokens. The
 * constructor sets them all once; there are no setters or getters, so toString is the only way the
 * values come back out.
 */
package com.tellalix;

import java.util.List;

/**
 * The card that funds a transaction made with a token.
 */
public class FundingCard {
    private String m_cardReference;
    private String m_cardHash;
    private String m_pan;
    private String m_expiryDate;
    private String m_expiryDateFormat;
    private List<CardToken> m_cardTokens;

    public FundingCard(String cardReference, String cardHash, String pan, String expiryDate, String expiryDateFormat, List<CardToken> cardTokens) {
        m_cardReference = cardReference;
        m_cardHash = cardHash;
        m_pan = pan;
        m_expiryDate = expiryDate;
        m_expiryDateFormat = expiryDateFormat;
        m_cardTokens = cardTokens;
    }

    /**
     * The expiry date format and the card tokens are left out of this text.
     */
    @Override
    public String toString() {
        return "CardReference " + m_cardReference + ", CardHash " + m_cardHash + ", PAN " + m_pan + ", ExpiryDate " + m_expiryDate;
    }
}
