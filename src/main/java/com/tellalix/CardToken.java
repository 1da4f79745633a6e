package com.tellalix;

/**
 * A card token returned by the server: algorithm, key id and value.
 */
public class CardToken {
    private String m_algorithm;
    private String m_key;
    private String m_value;

    public CardToken(String algorithm, String key, String value) {
        m_algorithm = algorithm;
        m_key = key;
        m_value = value;
    }

    public String getAlgorithm() {
        return m_algorithm;
    }

    public String getKey() {
        return m_key;
    }

    public String getValue() {
        return m_value;
    }
}
