/*
 * Carries four currency values from the constructor to toString, the only member that reads them.
 */
package com.tellalix;

/**
 * The currency of the transaction as the server reports it.
 */
public class CurrencyData {
    private String m_code;
    private String m_symbol;
    private String m_alpha;
    private int m_exponent;

    public CurrencyData(String code, String symbol, String alpha, int exponent) {
        m_code = code;
        m_symbol = symbol;
        m_alpha = alpha;
        m_exponent = exponent;
    }

    @Override
    public String toString() {
        return m_code + " " + m_alpha + " " + m_symbol + " exponent " + m_exponent;
    }
}
