package com.tellalix.chipdnamobile;

import java.io.InputStream;

/**
 * The answer to a log upload. It carries nothing the library reads; a missing or unreadable
 * document fails the upload.
 */
class FileUploadResponse extends CompressedXmlParser {
    @Override
    void parse(InputStream stream) throws TmsUpdateException {
        if (parseCompressedXml(stream).getDocumentElement() == null)
            throw new TmsUpdateException(ChipDnaMobileErrorCode.ResponseXmlNotFound);
    }
}
