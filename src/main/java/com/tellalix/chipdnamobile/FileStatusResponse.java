package com.tellalix.chipdnamobile;

import java.io.InputStream;

/**
 * The answer to a file status report. It carries nothing the library reads; a missing or
 * unreadable document fails the report.
 */
class FileStatusResponse extends CompressedXmlParser {
    @Override
    void parse(InputStream stream) throws TmsUpdateException {
        if (parseCompressedXml(stream).getDocumentElement() == null)
            throw new TmsUpdateException(ChipDnaMobileErrorCode.ResponseXmlNotFound);
    }
}
