/*
 * Holds a billing address and contact for reading only. Nothing changes the fields after the
 * constructor, so a change means building a new object.
 */
package com.tellalix;

/**
 * The billing address and contact of the card holder.
 */
public class BillingInformation {
    private String m_line1;
    private String m_line2;
    private String m_city;
    private String m_state;
    private String m_zipCode;
    private String m_country;
    private String m_emailAddress;
    private String m_telephoneNumber;

    /**
     * Arguments are stored as given, nulls included. With eight String parameters in a row,
     * swapped arguments still compile, so callers must keep this order: line1, line2, city, state,
     * zipCode, country, email, telephone.
     */
    public BillingInformation(String line1, String line2, String city, String state, String zipCode, String country,
                              String emailAddress, String telephoneNumber) {
        m_line1 = line1;
        m_line2 = line2;
        m_city = city;
        m_state = state;
        m_zipCode = zipCode;
        m_country = country;
        m_emailAddress = emailAddress;
        m_telephoneNumber = telephoneNumber;
    }

    public String getLine1() {
        return m_line1;
    }

    public String getLine2() {
        return m_line2;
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

    public String getEmailAddress() {
        return m_emailAddress;
    }

    public String getTelephoneNumber() {
        return m_telephoneNumber;
    }
}
