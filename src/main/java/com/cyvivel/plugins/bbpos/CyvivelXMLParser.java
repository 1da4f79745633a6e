package com.cyvivel.plugins.bbpos;

import com.getcapacitor.JSObject;

import java.io.StringReader;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.InputSource;

public class CyvivelXMLParser {

    /**
     * Reads each direct ReceiptItem child of the root into {"ReceiptData": {"ReceiptItems":
     * [...]}}. Any failure returns null rather than throwing, so callers must check for null.
     */
    public static JSONObject convertXMLtoJSON(String xmlData) {
        try {
            // Create a SAXBuilder
            SAXBuilder builder = new SAXBuilder();
            // Resolve external entities to empty content so they cannot pull in outside data
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

            // Build the XML document
            Document document = builder.build(new StringReader(xmlData));

            // Get the root element
            Element rootElement = document.getRootElement();

            // Create the ReceiptData JSON object
            JSONObject ReceiptData = new JSONObject();

            // Create the ReceiptItems JSONArray
            JSONArray ReceiptItems = new JSONArray();

            // Iterate over the ReceiptItems
            for (Element receiptItemElement : rootElement.getChildren("ReceiptItem")) {
                // Create a JSONObject for each Receipt_Item
                JSONObject ReceiptItem = new JSONObject();
                // getChildText gives null for a missing child, and org.json's put with a null
                // value leaves the key out, so absent fields are simply missing.
                ReceiptItem.put("id", receiptItemElement.getChildText("ReceiptItemId"));
                ReceiptItem.put("priority", receiptItemElement.getAttributeValue("priority"));
                ReceiptItem.put("label", receiptItemElement.getChildText("Label"));
                ReceiptItem.put("value", receiptItemElement.getChildText("Value"));
                // A ReceiptItem with no Inclusion child throws here, and the whole document then
                // returns null.
                ReceiptItem.put("inclusion", receiptItemElement.getChildText("Inclusion").toUpperCase());

                // Add the Receipt_Item to the ReceiptItems JSONArray
                ReceiptItems.put(ReceiptItem);
            }

            // Add the ReceiptItems JSONArray to the ReceiptData JSONObject
            ReceiptData.put("ReceiptItems", ReceiptItems);

            // Create the data JSObject
             JSObject data = new JSObject();

            // Add the ReceiptData JSONObject to the data JSObject
            data.put("ReceiptData", ReceiptData);

            // Return the data JSObject
            return data;

        } catch (Exception e) {
            // Handle any errors that might occur during parsing
            e.printStackTrace();
            return null;
        }
    }
}
