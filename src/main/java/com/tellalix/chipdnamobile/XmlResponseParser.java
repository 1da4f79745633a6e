/*
 * Reads a SOAP-style XML response with a pull parser. It descends from the root through Body into
 * either CallNameValueResponse, whose CallNameValueResult text goes into callResult, or Error,
 * whose Code text goes into errorCode. Each level loops over child start tags and hands anything
 * it does not recognise to skipElement, which stays balanced by counting depth. The fields are
 * never cleared, so a second parse keeps earlier values unless they are overwritten, and a true
 * result only means the XML was read, not that either field was found.
 */
package com.tellalix.chipdnamobile;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.EncodingUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class XmlResponseParser {
    String errorCode = null;
    String callResult = null;

    String getErrorCode() {
        return errorCode;
    }

    String getCallResult() {
        return callResult;
    }

    /**
     * The string is encoded as UTF-8 bytes and the parser gets a null encoding, so it detects the
     * encoding itself. nextTag moves to the root element whatever its name, and runtime exceptions
     * other than the two caught types propagate.
     */
    public boolean parse(String xml) {
        try (InputStream in = new ByteArrayInputStream(EncodingUtils.getBytes(xml, "UTF-8"))) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            parser.nextTag();
            parseEnvelope(parser);
        } catch (XmlPullParserException | IOException e) {
            return false;
        }
        return true;
    }

    private void parseEnvelope(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Each child handler returns positioned on its own end tag, so the END_TAG that stops this
        // loop belongs to the root.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("Body")) {
                parseBody(parser);
            } else {
                skipElement(parser);
            }
        }
    }

    private void parseBody(XmlPullParser parser) throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("CallNameValueResponse")) {
                parseCallNameValueResponse(parser);
            } else if (name.equals("Error")) {
                parseError(parser);
            } else {
                skipElement(parser);
            }
        }
    }

    private void parseCallNameValueResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("CallNameValueResult")) {
                callResult = readText(parser);
            } else {
                skipElement(parser);
            }
        }
    }

    private void parseError(XmlPullParser parser) throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("Code")) {
                errorCode = readText(parser);
            } else {
                skipElement(parser);
            }
        }
    }

    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // For <Code>42</Code> this returns "42" and leaves the parser on the end tag; an empty
        // element returns "" and is already on its end tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("Badly formatted XML");
        }
        // Example: for <a><b/></a> the depth goes 1, 2, 1, 0 and stops on </a>.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
