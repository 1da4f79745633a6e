/*
 * Inflates a raw deflate stream (the Inflater is built with nowrap, so no zlib header is expected)
 * into memory, then writes all of it to a new temp file in the app cache directory, kept in
 * tempFile. An empty result or any I/O error becomes a TmsUpdateException, and deleteTempFile
 * removes the file afterwards.
 */
package com.tellalix.chipdnamobile;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

class InflatedResponseWriter extends CompressedXmlParser {
    private Context context;
    File tempFile;

    InflatedResponseWriter(Context context) {
        this.context = context;
    }

    @Override
    void parse(InputStream inputStream) throws TmsUpdateException {
        try {
            int len;
            byte[] payload = new byte[1024];
            BlobAssembler payloadWriter = new BlobAssembler();
            Inflater decompressor = new Inflater(true);
            InflaterInputStream inflater = new InflaterInputStream(inputStream, decompressor);
            try {
                while ((len = inflater.read(payload, 0, 1024)) > 0) {
                    payloadWriter.append(payload, 0, len);
                }
            } finally {
                // The Inflater was supplied by this code, so closing the InflaterInputStream does
                // not end it; end() frees its native memory.
                decompressor.end();
                inputStream.close();
                inflater.close();
            }

            // A stream that inflates to zero bytes counts as no response at all, and no file is
            // created.
            if (payloadWriter.size() == 0) {
                throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToRetrieveResponse);
            }

            tempFile = File.createTempFile("response", ".xml", this.context.getCacheDir());

            try (final FileOutputStream output = new FileOutputStream(tempFile)) {
                output.write(payloadWriter.toByteArray());
                output.flush();
            }
        } catch (IOException e) {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToReadResponse);
        }
    }

    /**
     * Returns true when there is nothing to delete; false only when delete() fails on an existing
     * file.
     */
    boolean deleteTempFile() {
        if (tempFile == null || !tempFile.exists())
            return true;
        else
            return tempFile.delete();
    }
}
