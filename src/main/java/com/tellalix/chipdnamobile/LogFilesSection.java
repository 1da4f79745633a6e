/*
 * Builds the payload of a TMS "log" request from a list of files. Each file becomes a Log element
 * inside one Logs element, carrying the file's name and its whole content, gzip-compressed and
 * Base64-encoded, as element text. writeRequestPayload and getRequestType override hooks of
 * AbstractTmsRequest, and writeLogFile does the reading and encoding for each file.
 */
package com.tellalix.chipdnamobile;

import libcore.io.Base64_2;

import com.tellalix.internal.XMLWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import timber.log.Timber;

class LogFilesSection extends AbstractTmsRequest {
    private ArrayList<File> files;

    LogFilesSection(ChipDnaMobileProperties config, ArrayList<File> files) {
        super(config);
        this.files = files;
    }

    /**
     * Reads the whole file into memory before encoding, so memory use grows with file size. A read
     * failure is logged with the file name and rethrown, which stops writeRequestPayload before
     * the remaining files are written.
     */
    private static void writeLogFile(XMLWriter writer, File file) throws IOException {
        try(FileInputStream fis = new FileInputStream(file)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) { //Fill file buffer
                bos.write(buffer, 0, bytesRead);
            }

            // Gzip the bytes before encoding them
            writer.writeString(Base64_2.encodeBytes(bos.toByteArray(), Base64_2.GZIP));
        } catch (IOException ex) {
            Timber.w(ex, "Failed to write log file (%s) to TMS request", file.getName());
            throw ex;
        }
    }

    @Override
    protected void writeRequestPayload(XMLWriter writer) throws IOException {
        // An empty list writes no Logs element at all, not an empty one.
        if(files.isEmpty()) {
            return;
        }

        writer.writeStartElement("Logs");

        for(File file : files) {
            writer.writeStartElement("Log");
            writer.writeAttributeString("type", "file");
            writer.writeAttributeString("encoding", "gzip");
            writer.writeAttributeString("name", file.getName());
            writeLogFile(writer, file);
            writer.writeEndElement();
        }

        writer.writeEndElement();
    }

    @Override
    protected String getRequestType() {
        return "log";
    }
}
