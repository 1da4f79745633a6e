package cyvivel.plugins.torvizo;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses the XML response from Torvizo into a flat map.
 */
public final class ResponseParser {

    private static final String TAG = "ResponseParser";

    private ResponseParser() {}

    /**
     * Parse Torvizo XML response into key-value pairs.
     * When a tag appears more than once, the last non-empty value wins.
     *
     * @param xml Raw XML response string.
     * @return Ordered map of tag name -> value.
     */
    public static Map<String, String> parse(String xml) {
        // Each tag keeps the position of its first appearance; a repeat replaces the value in
        // place, so A=1, B=2, A=3 iterates as A=3, B=2.
        Map<String, String> result = new LinkedHashMap<>();

        // Null or empty input gives a one-entry map keyed "Error" instead of throwing.
        if (xml == null || xml.isEmpty()) {
            result.put("Error", "Empty response");
            return result;
        }

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xml));

            // Holds the most recent start tag. A parent's whitespace between its children trims to
            // empty and is skipped, so nesting flattens to leaf tag names.
            String currentTag = null;
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        currentTag = parser.getName();
                        break;

                    case XmlPullParser.TEXT:
                        if (currentTag != null) {
                            String text = parser.getText().trim();
                            if (!text.isEmpty()) {
                                result.put(currentTag, text);
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        // Cleared on every end tag, so text after a child closes, still inside the
                        // parent, is dropped rather than stored under the child's name.
                        currentTag = null;
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Entries read before the failure stay in the map alongside ParseError and the whole
            // raw input; a null exception message is stored as null.
            Log.e(TAG, "XML parse error", e);
            result.put("ParseError", e.getMessage());
            result.put("RawResponse", xml);
        }

        return result;
    }

    /**
     * Build a human-readable result string, one "key: value" line per field.
     */
    public static String toDisplayString(Map<String, String> fields) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
        }
        return sb.toString();
    }

    /**
     * Extract the SequenceNo from a parsed response to use in the next request.
     * Falls back to the default initial sequence number if absent.
     */
    public static String getSequenceNo(Map<String, String> fields) {
        // The default applies only when the key is absent; parse never stores an empty value, so a
        // SequenceNo it returns is non-empty.
        return fields.getOrDefault("SequenceNo", TransactionXmlBuilder.INITIAL_SEQUENCE_NO);
    }

    /**
     * Determine whether a response was approved.
     */
    public static boolean isApproved(Map<String, String> fields) {
        String status = fields.get("CmdStatus");
        // equalsIgnoreCase is false for null, so a missing CmdStatus counts as not approved; both
        // words match in any letter case.
        return "Approved".equalsIgnoreCase(status) || "Success".equalsIgnoreCase(status);
    }

    /**
     * Extracts the full XML content inside a given <tag> ... </tag>,
     * including any nested tags as raw XML/text.
     *
     * <p>Useful when the target tag contains nested elements instead of plain text
     * (e.g., <DeviceList>, <Reports>, <Line1>, etc.).</p>
     *
     * @param xmlString Full XML document.
     * @param targetTag The tag to extract.
     * @return The raw inner XML string, or empty if not found.
     * @throws Exception If XML parsing fails.
     */
    public static String getFullTagValue(String xmlString, String targetTag) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // With namespaces on, getName gives the local name, so a prefixed element still matches
        // targetTag and nested tags are rebuilt without their prefix.
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(xmlString));

        StringBuilder result = new StringBuilder();
        boolean insideTarget = false;
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = parser.getName();

                // Rebuilt tags carry no attributes, and an empty element such as <X/> comes back
                // as <X></X>. If targetTag occurs more than once, the contents of each are joined.
                if (targetTag.equals(tagName)) {
                    // Entered the target tag
                    insideTarget = true;
                } else if (insideTarget) {
                    // Inside target, this is a nested tag start
                    result.append("<").append(tagName).append(">");
                }

            } else if (eventType == XmlPullParser.TEXT) {
                if (insideTarget) {
                    // Append the inner text
                    result.append(parser.getText());
                }

            } else if (eventType == XmlPullParser.END_TAG) {
                String tagName = parser.getName();

                if (insideTarget) {
                    // When targetTag is nested inside itself, capture stops at the first closing
                    // targetTag.
                    if (!targetTag.equals(tagName)) {
                        // Nested closing tag
                        result.append("</").append(tagName).append(">");
                    } else {
                        // Reached the end of the target tag
                        insideTarget = false;
                    }
                }
            }

            eventType = parser.next();
        }

        // Only outer whitespace is trimmed; an absent tag gives an empty string.
        return result.toString().trim();
    }

    /**
     * Searches inside a tag for Line* elements whose text starts with
     * ".<targetField>" and returns the text following the field marker.
     *
     * Example:
     *   xml = <Line1>.427 188</Line1>
     *   tagName = Line1
     *   targetField = 427
     *   result = 188
     *
     * @param xmlString   Full XML document
     * @param tagName     Tag name like "Line1"
     * @param targetField Field number like "427"
     * @return The field value or null if not found
     * @throws Exception XML parsing errors
     */
    public static String getPrintFieldValue(String xmlString, String tagName, String targetField) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(xmlString));

        boolean insideTag = false;
        // Set on every start tag and never cleared, so text after a nested child closes still
        // counts under that child's name.
        String currentTagName = null;

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTagName = parser.getName();
                    if (tagName.equals(currentTagName)) {
                        insideTag = true;
                    }
                    break;

                case XmlPullParser.TEXT:
                    if (insideTag && currentTagName != null && currentTagName.startsWith("Line")) {
                        String text = parser.getText().trim();

                        // Lines look like ".<field> <value>"
                        if (text.startsWith("." + targetField)) {
                            // The first match in document order wins. For ".427 188" with
                            // targetField 427, the pattern \.427\s+ removes ".427 " and leaves
                            // "188".
                            return text.replaceFirst("\\." + targetField + "\\s+", "");
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    if (tagName.equals(parser.getName())) {
                        insideTag = false;
                    }
                    break;
            }

            eventType = parser.next();
        }

        return null; // Field not found
    }

    /**
     * Checks whether any element of the given XML response has text equal to the given key.
     * Used to detect if the device has already been configured.
     *
     * @param xmlResponse XML string returned from device or server
     * @param configKey   Text to search for
     * @return true if the key is present in the document
     */
    public static boolean isDeviceConfigured(String xmlResponse, String configKey) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Reject DOCTYPE declarations so external entities are never resolved
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            // If the factory lacks that feature, the exception is ignored and parsing goes on
            // without it.
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new ByteArrayInputStream(xmlResponse.getBytes(StandardCharsets.UTF_8)));

            // Document order includes the root. getTextContent joins all descendant text, so a
            // parent whose only text is the key matches as well as the leaf.
            NodeList nodes = doc.getElementsByTagName("*"); // all tags
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                String tag = node.getTextContent().trim();
                if (configKey.equals(tag)) {
                    return true; // key found
                }
            }

        } catch (Exception e) {
            // Any failure, including null input or a rejected DOCTYPE, ends in false.
            e.printStackTrace();
        }
        return false; // key not found
    }

}
