/*
 * Holds an address for reading only. No constructor or setter takes values, so a new Address has
 * every field null and isEmpty returns true.
 */
package com.tellalix;

import java.util.List;

/**
 * A postal address. An address with no line, recipient or field set is empty.
 */
public class Address {
    private List<String> m_recipient;
    private List<String> m_lines;
    private String m_city;
    private String m_state;
    private String m_zipCode;
    private String m_country;

    public List<String> getRecipient() {
        return m_recipient;
    }

    public List<String> getLines() {
        return m_lines;
    }

    public String getCity() {
        return m_city;
    }

    public String getState() {
        return m_state;
    }

    public String getZipCode() {
        return m_zipCode;
    }

    public String getCountry() {
        return m_country;
    }

    /**
     * The lists count as empty when null or empty. The string fields are tested only for null, so
     * any non-null string, even an empty one, makes this false.
     */
    public boolean isEmpty() {
        return (m_recipient == null || m_recipient.isEmpty()) && (m_lines == null || m_lines.isEmpty())
                && m_city == null && m_state == null && m_zipCode == null && m_country == null;
    }
}
