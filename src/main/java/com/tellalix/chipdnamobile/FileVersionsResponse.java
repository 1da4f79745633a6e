package com.tellalix.chipdnamobile;

import java.io.InputStream;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the File elements of a compressed TMS response: each names a file that needs an update and
 * carries its reference. No File element means no update.
 */
class FileVersionsResponse extends CompressedXmlParser {
    private final TmsFileUpdates fileUpdates = new TmsFileUpdates();

    @Override
    void parse(InputStream stream) throws TmsUpdateException {
        Element root = parseCompressedXml(stream).getDocumentElement();
        if (root == null) throw new TmsUpdateException(ChipDnaMobileErrorCode.ResponseXmlNotFound);
        try {
            NodeList files = root.getElementsByTagName("File");
            for (int i = 0; i < files.getLength(); i++) {
                Node file = files.item(i);
                String name = getAttribute(file, "name");
                if (name != null)
                    fileUpdates.getReferences().put(name, getAttribute(file, "reference"));
            }
        } catch (DOMException ex) {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.ErrorParsingPropertiesXML);
        }
    }

    TmsFileUpdates getFileUpdates() {
        return fileUpdates;
    }
}
