/*
 * Parses a compressed XML stream into a name-to-value map of its Property elements, which
 * getProperties returns after parse has run.
 */
package com.tellalix.chipdnamobile;

import java.io.InputStream;
import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class XmlPropertiesParser extends CompressedXmlParser {
    private HashMap<String, String> properties;

    XmlPropertiesParser() {
        properties = new HashMap<>();
    }

    @Override
    void parse(InputStream xmlStream) throws TmsUpdateException {
        Document doc = parseCompressedXml(xmlStream);
        Element rootElement = doc.getDocumentElement();
        if (rootElement == null) {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.ResponseXmlNotFound);
        }

        // getElementsByTagName finds Property elements at any depth under the root, and a document
        // with none of them raises an error.
        NodeList elementSet = rootElement.getElementsByTagName("Property");
        if (elementSet == null || elementSet.getLength() == 0) {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.EmptyElementSet);
        }

        try {
            for (int i = 0, len = elementSet.getLength(); i < len; i++) {
                Node node = elementSet.item(i);
                String name = getAttribute(node, "name");
                // An element with no child keeps the empty value; otherwise only the first child's
                // node value is stored, so a Property named a with text x maps a to x.
                String value = "";
                Node child = node.getFirstChild();
                if (child != null) {
                    value = child.getNodeValue();
                }

                // A repeated name overwrites its earlier value, and the map is never cleared, so
                // calling parse again merges into it.
                properties.put(name, value);
            }
        } catch (DOMException e) {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.ErrorParsingPropertiesXML);
        }
    }

    public HashMap<String, String> getProperties() {
        return properties;
    }
}
