/*
 * Reads a compressed TMS properties response made of Property elements. Each element holds its
 * name in a name attribute and its value as the text of its first child. Recognised names are kept
 * in fields that the getters expose, and unrecognised names are ignored. Call parse before the
 * getters. A property absent from the response leaves its field at whatever an earlier parse set,
 * or null.
 */
package com.tellalix.chipdnamobile;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import timber.log.Timber;

class TmsPropertiesParser extends CompressedXmlParser{
    /**
     * Set only from a Utc property written in yyyyMMddHHmmss form and read as UTC.
     */
    private Date utc;
    private String applicationState;
    private String configRequiredUtc;
    private String terminalState;

    static final String PROPERTY = "Property", NAME = "name", APPLICATION_STATE = "ApplicationState",
            UTC = "Utc", CONFIG_REQUIRED_UTC = "ConfigRequiredUtc", TERMINAL_STATE = "TerminalState",
            LOG_CAPTURE_BEGIN_UTC = "LogCaptureBeginUtc", LOG_CAPTURE_END_UTC = "LogCaptureEndUtc",
            FORMAT = "format";

    /**
     * Holds the raw timestamp text; its pattern is kept in logCaptureBeginFormat, and the pair is
     * set or cleared together.
     */
    private String logCaptureBeginUtc;
    private String logCaptureBeginFormat;

    private String logCaptureEndUtc;
    private String logCaptureEndFormat;

    @Override
    void parse(InputStream responseStream) throws TmsUpdateException {
        Element root = parseCompressedXml(responseStream).getDocumentElement();
        if (root == null) throw new TmsUpdateException(ChipDnaMobileErrorCode.ResponseXmlNotFound);
        // Matches Property elements at any depth below the root, in document order; if a name
        // repeats, the later element wins.
        NodeList elements = root.getElementsByTagName(PROPERTY);
        // A response with no Property elements is an error rather than an empty result.
        if (elements == null || elements.getLength() == 0) throw new TmsUpdateException(ChipDnaMobileErrorCode.EmptyElementSet);

        try {
            for (int i = 0; i < elements.getLength(); i++) {
                Node element = elements.item(i);
                String name = getAttribute(element, NAME);
                Node item = element.getFirstChild();
                // An empty element has no child, so its value becomes the empty string, which the
                // timestamp branches treat as clearing the field.
                String value = item != null ? item.getNodeValue() : "";
                if (name.equals(APPLICATION_STATE)) applicationState = value;
                else if (name.equals(CONFIG_REQUIRED_UTC)) configRequiredUtc = value;
                else if (name.equals(TERMINAL_STATE)) terminalState = value;
                else if (name.equals(UTC)) {
                    if (value.length() > 0) {
                        try {
                            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                            format.setTimeZone(TimeZone.getTimeZone("UTC"));
                            // The pattern is fixed here, unlike the log capture entries, which may
                            // carry their own format attribute.
                            utc = format.parse(value);
                        } catch (ParseException e) {
                            // A malformed value only logs a warning and leaves utc at its previous
                            // value.
                            Timber.w(e, "Failed to parse Utc date");
                        }
                    } else {
                        utc = null;
                    }
                } else if (name.equals(LOG_CAPTURE_BEGIN_UTC)) {
                    if (value.length() > 0) {
                        // The optional format attribute gives the pattern for the value, with
                        // yyyyMMddHHmmss as the default; the value itself is stored unparsed.
                        logCaptureBeginFormat = getAttribute(element, FORMAT);
                        if (logCaptureBeginFormat == null) logCaptureBeginFormat = "yyyyMMddHHmmss";
                        logCaptureBeginUtc = value;
                    } else {
                        logCaptureBeginUtc = null;
                        logCaptureBeginFormat = null;
                    }
                } else if (name.equals(LOG_CAPTURE_END_UTC)) {
                    if (value.length() > 0) {
                        logCaptureEndFormat = getAttribute(element, FORMAT);
                        if (logCaptureEndFormat == null) logCaptureEndFormat = "yyyyMMddHHmmss";
                        logCaptureEndUtc = value;
                    } else {
                        logCaptureEndUtc = null;
                        logCaptureEndFormat = null;
                    }
                }
            }
        } catch (DOMException ex) {
            // DOM errors raised while reading nodes are reported as a single properties-specific
            // error code.
            throw new TmsUpdateException(ChipDnaMobileErrorCode.ErrorParsingPropertiesXML);
        }
    }

    Date getUtc() {
        return utc;
    }

    String getApplicationState() {
        return applicationState;
    }

    String getConfigRequiredUtc() {
        return configRequiredUtc;
    }

    String getTerminalState() {
        return terminalState;
    }

    String getLogCaptureBeginUtc() { return logCaptureBeginUtc; }

    String getLogCaptureBeginFormat() { return logCaptureBeginFormat; }

    String getLogCaptureEndUtc() { return logCaptureEndUtc; }

    String getLogCaptureEndFormat() { return logCaptureEndFormat; }
}
