package com.tellalix;

/**
 * An EMV tag: its id (for example "0x9F02"), its value and, when the value is not hex, its type.
 */
public class ICCTag implements java.io.Serializable {
    private String m_id;
    private final ICCTagValueType m_type;
    private String m_value;

    public ICCTag(String id, String value) {
        this(id, null, value);
    }

    public ICCTag(String id, ICCTagValueType type, String value) {
        m_id = id;
        m_type = type;
        m_value = value;
    }

    public String getID() {
        return m_id;
    }

    public void setID(String id) {
        m_id = id;
    }

    public ICCTagValueType getType() {
        return m_type;
    }

    public String getValue() {
        return m_value;
    }

    public void setValue(String value) {
        m_value = value;
    }

    @Override
    public String toString() {
        return m_id + "=" + m_value;
    }
}
