/*
 * Writes a Files XML element into the request payload, with one File child per map entry. Each
 * child is named by the key and holds the entry's integers, narrowed to bytes, as Base64 text. The
 * request type string is fixed.
 */
package com.tellalix.chipdnamobile;

import libcore.io.Base64_2;

import com.tellalix.internal.XMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

class FilesElementWriter extends AbstractTmsRequest {

  HashMap<String, ArrayList<Integer>> fileContents;

  FilesElementWriter(ChipDnaMobileProperties properties, HashMap<String, ArrayList<Integer>> fileContents) {
    super(properties);
    this.fileContents = fileContents;
  }

  @Override
  protected void writeRequestPayload(XMLWriter writer) throws IOException {
    writer.writeStartElement("Files");
    for (String key: fileContents.keySet()) {
      writer.writeStartElement("File");
      writer.writeAttributeString("name", key);
      ArrayList<Integer> contents = fileContents.get(key);
      byte[] data = new byte[contents.size()];
      int i = 0;
      for (Integer b: contents) {
        // byteValue keeps the low 8 bits, so 255 becomes byte -1 and Base64 still encodes it as
        // 0xFF.
        data[i] = b.byteValue();
        i++;
      }
      writer.writeString(Base64_2.encodeBytes(data));
      writer.writeEndElement();
    }
    writer.writeEndElement();
  }

  @Override
  protected String getRequestType() {
    return "ipsek";
  }

}
