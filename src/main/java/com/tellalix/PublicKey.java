/*
 * Describes a certification authority public key. The constructor fixes its index, hash and hash
 * algorithm, and setters add the algorithm, modulus, exponent, and validity dates with their
 * formats. There are no getters, so toString is the only place any field is read back.
 */
package com.tellalix;

/**
 * An ICC public key of a certification authority.
 */
public class PublicKey {
    private String m_index;
    private String m_hash;
    private String m_hashAlgorithm;
    private String m_algorithm;
    private String m_modulus;
    private String m_exponent;
    private String m_validFromDate;
    private String m_validFromDateFormat;
    private String m_validToDate;
    private String m_validToDateFormat;

    public PublicKey(String index, String hash, String hashAlgorithm) {
        m_index = index;
        m_hash = hash;
        m_hashAlgorithm = hashAlgorithm;
    }

    public void setAlgorithm(String algorithm) {
        m_algorithm = algorithm;
    }

    public void setModulus(String modulus) {
        m_modulus = modulus;
    }

    public void setExponent(String exponent) {
        m_exponent = exponent;
    }

    public void setValidFromDate(String validFromDate) {
        m_validFromDate = validFromDate;
    }

    public void setValidFromDateFormat(String validFromDateFormat) {
        m_validFromDateFormat = validFromDateFormat;
    }

    public void setValidToDate(String validToDate) {
        m_validToDate = validToDate;
    }

    public void setValidToDateFormat(String validToDateFormat) {
        m_validToDateFormat = validToDateFormat;
    }

    /**
     * Values not yet set print as "null": a key with only its constructor values gives "PublicKey
     * 05 null valid null to null" for index 05.
     */
    @Override
    public String toString() {
        return "PublicKey " + m_index + " " + m_algorithm + " valid " + m_validFromDate + " to " + m_validToDate;
    }
}
