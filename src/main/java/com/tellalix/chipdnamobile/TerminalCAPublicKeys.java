/*
 * Reads a CA public key XML document into a list of CaPublicKey objects and finds them by RID and
 * index. parseXml walks pull-parser events and carries state between them. The rid and description
 * from the latest CertificationAuthority start tag apply to every PublicKey after it. Each
 * PublicKey start tag clears the per-key fields, text is assigned by the name of the last opened
 * element, and a key is stored when its PublicKey element closes. parse() returns null when the
 * XML or the reader fails.
 */
package com.tellalix.chipdnamobile;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TerminalCAPublicKeys {
    /**
     * Stays empty when no CAPublicKeysConfig element is read. It becomes null if that element has
     * no version attribute.
     */
    String version = "";
    ArrayList<CaPublicKey> keys;

    /**
     * On failure the whole object is discarded, along with any keys already parsed.
     */
    static TerminalCAPublicKeys parse(String config){
        TerminalCAPublicKeys caKeys = new TerminalCAPublicKeys();
        if(caKeys.parseXml(config)){
            return caKeys;
        }
        return null;
    }

    boolean parseXml(String configXml){
        // Each call starts a new list, so keys from an earlier parse are dropped.
        keys = new ArrayList<CaPublicKey>();
        try {

            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(new StringReader(configXml));

            int parserEvent = parser.getEventType();
            String currentTagName = "";
            String rid = null;
            String description = null;
            String index = null;
            String modulus = null;
            String exponent = null;
            String checksum = null;
            String expiry = null;

            while (parserEvent != XmlPullParser.END_DOCUMENT) {

                switch (parserEvent) {
                    case XmlPullParser.START_TAG:

                        currentTagName = parser.getName();

                        if (currentTagName.equalsIgnoreCase("CertificationAuthority")) {
                            HashMap<String, String> attributes = readAttributes(parser);
                            rid = attributes.get("rid");
                            description = attributes.get("description");
                        } else if (currentTagName.equalsIgnoreCase("PublicKey")) {
                            HashMap<String, String> attributes = readAttributes(parser);
                            index = attributes.get("index");
                            modulus = null;
                            exponent = null;
                            checksum = null;
                            expiry = null;
                        } else if (currentTagName.equalsIgnoreCase("CAPublicKeysConfig")) {
                            HashMap<String, String> attributes = readAttributes(parser);
                            this.version = attributes.get("version");
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        String endTagName = parser.getName();
                        if (endTagName.equalsIgnoreCase("PublicKey")) {
                            // A key that lacks a child element, for example Exponent, is still
                            // stored, with null for that field.
                            CaPublicKey caKey = new CaPublicKey(rid, description, index, modulus, exponent, checksum, expiry);
                            keys.add(caKey);
                        }
                        // Cleared so that text between elements after an end tag is not taken as a
                        // field value.
                        currentTagName = "";
                        break;

                    case XmlPullParser.TEXT:

                        if (currentTagName.equalsIgnoreCase("Modulus")) {
                            modulus = parser.getText();
                        } else if (currentTagName.equalsIgnoreCase("Exponent")) {
                            exponent = parser.getText();
                        } else if (currentTagName.equalsIgnoreCase("Checksum")) {
                            checksum = parser.getText();
                        } else if (currentTagName.equalsIgnoreCase("ExpiryDate")) {
                            expiry = parser.getText();
                        }
 
                        break;
                }

                parserEvent = parser.next();
            }

            return true;

        } catch (XmlPullParserException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies the attributes into a map keyed by name; if a name repeats, the last value wins.
     */
    HashMap<String,String> readAttributes(XmlPullParser parser){
        HashMap<String,String> attrs = new HashMap<String, String>();
        for(int i = 0; i < parser.getAttributeCount(); i++){
            attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        return attrs;
    }

    /**
     * Lowercases the requested rid and index and compares them exactly with the stored values,
     * which are kept as read. A match therefore needs stored values written in lowercase. Returns
     * the first match, or null.
     */
    public CaPublicKey getCAPublicKey(String rid, String index){
        for(CaPublicKey key : keys) {
            if (rid.toLowerCase().equals(key.getRid()) && index.toLowerCase().equals(key.getIndex())){
                return key;
            }
        }
        return null;
    }

    /**
     * Returns the list itself, not a copy; it is null before any parse.
     */
    public ArrayList<CaPublicKey> getAllCAPublicKeys(){
        return keys;
    }
}
