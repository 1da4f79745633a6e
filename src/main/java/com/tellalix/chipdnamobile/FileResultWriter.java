/*
 * Builds the TMS request of type ipsek-result, which reports whether each file update succeeded.
 * The payload is a Files element with one File child per results entry. Each child carries the
 * file name, that file's reference from the TmsFileUpdates map, and success or failed.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.internal.XMLWriter;

import java.io.IOException;
import java.util.HashMap;

class FileResultWriter extends AbstractTmsRequest {
    private HashMap<String, Boolean> results;
    private TmsFileUpdates referenceMap;

    FileResultWriter(ChipDnaMobileProperties _properties, TmsFileUpdates _references, HashMap<String, Boolean> _results) {
        super(_properties);

        results = _results;
        referenceMap = _references;
    }

    @Override
    protected void writeRequestPayload(XMLWriter _xw) throws IOException {
        // A null results map writes no Files element at all, so the request carries an empty
        // payload.
        if (results == null) return;

        _xw.writeStartElement("Files");
        for (String file : results.keySet()) {
            boolean result = results.get(file);
            // A file with no entry in the reference map gets a null reference attribute value.
            String ref = referenceMap.getReferences().get(file);

            _xw.writeStartElement("File");
            _xw.writeAttributeString("name", file);
            _xw.writeAttributeString("reference", ref);
            _xw.writeAttributeString("result", result ? "success" : "failed");
            _xw.writeEndElement();
        }
        _xw.writeEndElement();
    }

    @Override
    protected String getRequestType() {
        return "ipsek-result";
    }
}
