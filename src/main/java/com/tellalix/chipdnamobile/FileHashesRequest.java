/*
 * Builds a TMS request of type "ipsek-hash". Its payload holds one File element per map entry,
 * carrying the file name and the hex SHA-256 of the file's bytes. Each file arrives as a list of
 * Integer, one per byte.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.internal.XMLWriter;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Like FilesElementWriter, but sends each file's SHA-256 hash (hex) instead of its contents, so the
 * TMS can tell which files differ from its own.
 */
class FileHashesRequest extends AbstractTmsRequest {
    private final HashMap<String, ArrayList<Integer>> fileContents;

    FileHashesRequest(ChipDnaMobileProperties properties, HashMap<String, ArrayList<Integer>> fileContents) {
        super(properties);
        this.fileContents = fileContents;
    }

    @Override
    protected void writeRequestPayload(XMLWriter writer) throws IOException {
        writer.writeStartElement("Files");
        // Follows HashMap iteration order, so the File elements come in no fixed order between
        // runs.
        for (String key : fileContents.keySet()) {
            ArrayList<Integer> contents = fileContents.get(key);
            byte[] data = new byte[contents.size()];
            for (int i = 0; i < data.length; i++)
                data[i] = contents.get(i).byteValue();
            writer.writeStartElement("File");
            writer.writeAttributeString("name", key);
            writer.writeAttributeString("hash", sha256(data));
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    private static String sha256(byte[] data) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            // Hexes the whole digest, all 32 bytes.
            return TlvCodec.bytesToHex(digest, digest.length);
        } catch (NoSuchAlgorithmException e) {
            // Rethrown as IOException so it leaves through writeRequestPayload's declared
            // exception.
            throw new IOException(e);
        }
    }

    @Override
    protected String getRequestType() {
        return "ipsek-hash";
    }
}
