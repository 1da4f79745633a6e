/*
 * Holds four optional parts of a person's name, each set and read through plain accessors; isEmpty
 * is true only when every part is blank.
 */
package com.tellalix;

/**
 * A person's name. A name with no part set is empty.
 */
public class Name {
    private String m_title;
    private String m_firstName;
    private String m_initials;
    private String m_lastName;

    public String getTitle() {
        return m_title;
    }

    public void setTitle(String title) {
        m_title = title;
    }

    public String getFirstName() {
        return m_firstName;
    }

    public void setFirstName(String firstName) {
        m_firstName = firstName;
    }

    public String getInitials() {
        return m_initials;
    }

    public void setInitials(String initials) {
        m_initials = initials;
    }

    public String getLastName() {
        return m_lastName;
    }

    public void setLastName(String lastName) {
        m_lastName = lastName;
    }

    /**
     * A part counts as blank when it is null or only whitespace, so a title of "  " with the other
     * three parts null still gives true.
     */
    public boolean isEmpty() {
        return isBlank(m_title) && isBlank(m_firstName) && isBlank(m_initials) && isBlank(m_lastName);
    }

    /**
     * trim() strips every character up to U+0020, so tabs and newlines also count as blank.
     */
    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
