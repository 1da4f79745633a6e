package com.tellalix;

import java.util.ArrayList;
import java.util.List;

/**
 * A card scheme's certification authority and the ICC public keys the server sent for it.
 */
public class CertificationAuthority {
    private final String m_description;
    private final String m_rid;
    private final List<PublicKey> m_publicKeys = new ArrayList<PublicKey>();

    public CertificationAuthority(String description, String rid) {
        m_description = description;
        m_rid = rid;
    }

    public void addPublicKey(PublicKey publicKey) {
        m_publicKeys.add(publicKey);
    }

    @Override
    public String toString() {
        return m_description + " (" + m_rid + ") " + m_publicKeys;
    }
}
