package com.tellalix;

/**
 * A token that enables a feature for the terminal.
 */
public class FeatureToken {
    private String m_value;

    public FeatureToken(String value) {
        m_value = value;
    }

    public String getValue() {
        return m_value;
    }
}
