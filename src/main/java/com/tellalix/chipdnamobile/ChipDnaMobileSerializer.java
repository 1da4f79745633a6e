/*
 * Turns status, configuration and result objects into small XML strings, and parses a few kinds of
 * incoming XML back into objects. Each serialize method builds one root element through the
 * private Writer, which opens the root when it is constructed, leaves out null values and closes
 * the root in finish. Each deserialize method makes a fresh pull parser over the string, walks its
 * start tags up to the end of the document and reads element text with nextText. Pin pad lists,
 * device status and card hashes use the same element and attribute names in both directions, so
 * their output can be read back by the matching method here.
 */
package com.tellalix.chipdnamobile;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Writes the status and result objects that Parameters carry as XML strings, and reads back the
 * ones that come in (pin pad lists, device status, card hashes, feature tokens). Receipt data is
 * a ReceiptData root with one ReceiptItem per field, the form the plugin's receipt parser reads.
 */
public class ChipDnaMobileSerializer {

    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private ChipDnaMobileSerializer() {
    }

    /**
     * Entries whose field is null are dropped. Each remaining entry becomes a ReceiptItem with its
     * priority as an attribute and its key, label, value and inclusion as child elements, and any
     * null child is left out. An empty or all-null map gives only an empty ReceiptData root.
     */
    public static String serializeReceiptData(Map<String, ReceiptField> fields) {
        ArrayList<Map.Entry<String, ReceiptField>> items = new ArrayList<>();
        for (Map.Entry<String, ReceiptField> entry : fields.entrySet()) {
            if (entry.getValue() != null) {
                items.add(entry);
            }
        }
        // Print order, then key, so the same receipt always gives the same text.
        Collections.sort(items, (a, b) -> a.getValue().getPriority() != b.getValue().getPriority()
            ? Integer.compare(a.getValue().getPriority(), b.getValue().getPriority()) : a.getKey().compareTo(b.getKey()));

        // Worked example: key b at priority 1, key a at priority 2 and key c at priority 1 come
        // out as b, c, a. The lower priority goes first, and the tie between b and c is settled by
        // comparing keys.
        Writer writer = new Writer("ReceiptData");
        for (Map.Entry<String, ReceiptField> item : items) {
            ReceiptField field = item.getValue();
            writer.start("ReceiptItem");
            writer.attribute("priority", String.valueOf(field.getPriority()));
            writer.element("ReceiptItemId", item.getKey());
            writer.element("Label", field.getLabel());
            writer.element("Value", field.getValue());
            // Inclusion is written by its enum constant name, so renaming a constant changes the
            // text produced.
            writer.element("Inclusion", field.getInclusion() == null ? null : field.getInclusion().name());
            writer.end("ReceiptItem");
        }
        return writer.finish();
    }

    // Pin pads found, by connection type.
    public static String serialize(HashMap<String, ArrayList<String>> pinPads) {
        // Connection types come out in the map's iteration order. A connection type with an empty
        // list still gets an empty ConnectionType element, which deserializeAvailablePinPads reads
        // back as an empty list.
        Writer writer = new Writer("AvailablePinPads");
        for (Map.Entry<String, ArrayList<String>> entry : pinPads.entrySet()) {
            writer.start("ConnectionType");
            writer.attribute("name", entry.getKey());
            for (String name : entry.getValue()) {
                writer.element("PinPad", name);
            }
            writer.end("ConnectionType");
        }
        return writer.finish();
    }

    /**
     * Reads the layout that serialize(HashMap) writes. names always points at the list of the most
     * recent ConnectionType, so each PinPad joins the connection type that encloses it.
     */
    public static HashMap<String, ArrayList<String>> deserializeAvailablePinPads(String xml) throws XmlPullParserException, IOException {
        HashMap<String, ArrayList<String>> pinPads = new HashMap<>();
        XmlPullParser parser = parser(xml);
        ArrayList<String> names = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("ConnectionType")) {
                names = new ArrayList<>();
                // The list is stored as soon as the start tag is seen, so empty connection types
                // survive. A repeated name replaces the earlier list, and a missing name attribute
                // becomes a null key.
                pinPads.put(parser.getAttributeValue(null, "name"), names);
            } else if (parser.getName().equals("PinPad") && names != null) {
                // nextText returns the element's text and leaves the parser on its end tag, so the
                // loop's next() moves on to the following sibling.
                names.add(parser.nextText());
            }
        }
        return pinPads;
    }

    /**
     * Fields are written in a fixed order, and null string fields are left out. Status goes
     * through toStatusString so that parseStatus in deserializeDeviceStatus can read it back.
     */
    public static String serializeDeviceStatus(DeviceStatus status) {
        Writer writer = new Writer("DeviceStatus");
        writer.element("Name", status.getName());
        writer.element("Status", status.getStatus() == null ? null : DeviceStatus.toStatusString(status.getStatus()));
        writer.element("AvailabilityError", status.getAvailabilityError());
        // Both battery percentages go through String.valueOf, so unlike the string fields they are
        // always written.
        writer.element("RawBatteryChargePercentage", String.valueOf(status.getRawBatteryChargePercentage()));
        writer.element("BatteryChargePercentage", String.valueOf(status.getBatteryChargePercentage()));
        writer.element("BatteryChargingStatus", status.getBatteryChargingStatus());
        writer.element("BatteryChargingStatusUpdateDateTime", status.getBatteryChargingStatusUpdateDateTime());
        writer.element("BatteryChargingStatusUpdateDateTimeFormat", status.getBatteryChargingStatusUpdateDateTimeFormat());
        writer.element("Make", status.getMake());
        writer.element("Model", status.getModel());
        writer.element("FirmwareName", status.getFirmwareName());
        writer.element("FirmwareVersion", status.getFirmwareVersion());
        writer.element("SerialNumber", status.getSerialNumber());
        writer.element("Revision", status.getRevision());
        writer.element("OsVersion", status.getOsVersion());
        writer.element("KernelsHash", status.getKernelsHash());
        // ErrorInformation is written only when the map is non-null. An empty map still gives an
        // empty element, which reads back as an empty map rather than null.
        if (status.getErrorInformation() != null) {
            writer.start("ErrorInformation");
            for (Map.Entry<String, String> entry : status.getErrorInformation().entrySet()) {
                writer.start("Error");
                writer.attribute("key", entry.getKey());
                // A null value writes an Error element that carries only its key attribute.
                writer.text(entry.getValue());
                writer.end("Error");
            }
            writer.end("ErrorInformation");
        }
        return writer.finish();
    }

    /**
     * Mirrors serializeDeviceStatus. Any field whose element is absent keeps whatever value new
     * DeviceStatus gave it.
     */
    public static DeviceStatus deserializeDeviceStatus(String xml) throws XmlPullParserException, IOException {
        DeviceStatus status = new DeviceStatus();
        XmlPullParser parser = parser(xml);
        HashMap<String, String> errorInformation = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // The root DeviceStatus sits at depth 1 and is skipped, so its name never reaches the
            // switch. Fields sit at depth 2 and Error elements at depth 3.
            if (event != XmlPullParser.START_TAG || parser.getDepth() < 2) {
                continue;
            }
            String name = parser.getName();
            // ErrorInformation holds child elements, so it is handled before nextText, which
            // cannot read it. The map is attached to status at once, and later Error elements fill
            // it in place.
            if (name.equals("ErrorInformation")) {
                errorInformation = new HashMap<>();
                status.setErrorInformation(errorInformation);
                continue;
            }
            // The key has to be read before nextText, because attributes can only be read while
            // the parser is on the start tag.
            String key = name.equals("Error") ? parser.getAttributeValue(null, "key") : null;
            // Every element other than ErrorInformation must hold only text, since nextText throws
            // XmlPullParserException on nested elements. Elements with unknown names are still
            // read here and then dropped by the default branch.
            String value = parser.nextText();
            switch (name) {
                // An Error that appears before any ErrorInformation element is dropped.
                case "Error": if (errorInformation != null) errorInformation.put(key, value); break;
                case "Name": status.setName(value); break;
                case "Status": status.setStatus(DeviceStatus.parseStatus(value)); break;
                case "AvailabilityError": status.setAvailabilityError(value); break;
                // Integer.parseInt throws NumberFormatException on empty or non-numeric text, and
                // the exception leaves this method.
                case "RawBatteryChargePercentage": status.setRawBatteryChargePercentage(Integer.parseInt(value)); break;
                case "BatteryChargePercentage": status.setBatteryChargePercentage(Integer.parseInt(value)); break;
                case "BatteryChargingStatus": status.setBatteryChargingStatus(value); break;
                case "BatteryChargingStatusUpdateDateTime": status.setBatteryChargingStatusUpdateDateTime(value); break;
                case "BatteryChargingStatusUpdateDateTimeFormat": status.setBatteryChargingStatusUpdateDateTimeFormat(value); break;
                case "Make": status.setMake(value); break;
                case "Model": status.setModel(value); break;
                case "FirmwareName": status.setFirmwareName(value); break;
                case "FirmwareVersion": status.setFirmwareVersion(value); break;
                case "SerialNumber": status.setSerialNumber(value); break;
                case "Revision": status.setRevision(value); break;
                case "OsVersion": status.setOsVersion(value); break;
                case "KernelsHash": status.setKernelsHash(value); break;
                default: break;
            }
        }
        return status;
    }

    /**
     * Each hash is written as CardHash text, with its scope and source enum names as attributes. A
     * null scope or source leaves that attribute out.
     */
    public static String serializeCardHashes(List<CardHash> cardHashes) {
        Writer writer = new Writer("CardHashCollection");
        for (CardHash cardHash : cardHashes) {
            writer.start("CardHash");
            writer.attribute("scope", cardHash.getScope() == null ? null : cardHash.getScope().name());
            writer.attribute("source", cardHash.getSource() == null ? null : cardHash.getSource().name());
            writer.text(cardHash.getHash());
            writer.end("CardHash");
        }
        return writer.finish();
    }

    /**
     * Reads every CardHash at any depth, taking the attributes before nextText moves past the
     * start tag.
     */
    public static List<CardHash> deserializeCardHashes(String xml) throws XmlPullParserException, IOException {
        ArrayList<CardHash> cardHashes = new ArrayList<>();
        XmlPullParser parser = parser(xml);
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && parser.getName().equals("CardHash")) {
                String scope = parser.getAttributeValue(null, "scope");
                String source = parser.getAttributeValue(null, "source");
                // A missing attribute gives a null enum, which matches how serializeCardHashes
                // leaves nulls out. valueOf throws IllegalArgumentException for a name that is not
                // a constant.
                cardHashes.add(new CardHash(parser.nextText(),
                    scope == null ? null : CardHash.Scope.valueOf(scope),
                    source == null ? null : CardHash.Source.valueOf(source)));
            }
        }
        return cardHashes;
    }

    /**
     * Each token is written as a CardToken with Algorithm, Key and Value children, and null
     * children are left out. No method here reads this layout back.
     */
    public static String serializeCardTokens(List<CardToken> cardTokens) {
        Writer writer = new Writer("CardTokens");
        for (CardToken token : cardTokens) {
            writer.start("CardToken");
            writer.element("Algorithm", token.getAlgorithm());
            writer.element("Key", token.getKey());
            writer.element("Value", token.getValue());
            writer.end("CardToken");
        }
        return writer.finish();
    }

    /**
     * Every FeatureToken element at any depth becomes one token from its text, in document order.
     * All other elements are ignored.
     */
    public static List<FeatureToken> deserializeFeatureTokens(String xml) throws XmlPullParserException, IOException {
        ArrayList<FeatureToken> tokens = new ArrayList<>();
        XmlPullParser parser = parser(xml);
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && parser.getName().equals("FeatureToken")) {
                tokens.add(new FeatureToken(parser.nextText()));
            }
        }
        return tokens;
    }

    /**
     * Priority is always written as an attribute. A null name gives an Application element that
     * carries only that attribute.
     */
    public static String serializeApplications(ArrayList<Application> applications) {
        Writer writer = new Writer("Applications");
        for (Application application : applications) {
            writer.start("Application");
            writer.attribute("priority", String.valueOf(application.getPriority()));
            writer.text(application.getName());
            writer.end("Application");
        }
        return writer.finish();
    }

    /**
     * Every value here is a string passed straight through. list leaves out the whole
     * FilesRequiringUpdate wrapper when the list is null.
     */
    public static String serialize(FirmwareUpdateStatus status) {
        Writer writer = new Writer("FirmwareUpdateStatus");
        writer.element("DateTimeFormat", status.getDateTimeFormat());
        writer.element("DaysUntilFirmwareUpdateRequired", status.getDaysUntilFirmwareUpdateRequired());
        writer.element("RequiredFirmwareUpdateTime", status.getRequiredFirmwareUpdateTime());
        writer.list("FilesRequiringUpdate", "File", status.getFilesRequiringUpdate());
        return writer.finish();
    }

    /**
     * Three string fields, each left out when null.
     */
    public static String serialize(VersionInformation version) {
        Writer writer = new Writer("VersionInformation");
        writer.element("SoftwareName", version.getSoftwareName());
        writer.element("SoftwareVersion", version.getSoftwareVersion());
        writer.element("SoftwareVersionName", version.getSoftwareVersionName());
        return writer.finish();
    }

    /**
     * The numeric totals always appear through String.valueOf, while the date strings and the maps
     * are left out when null. Each by-request-type map becomes a wrapper of RequestType elements.
     */
    public static String serialize(RequestQueueStatus status) {
        Writer writer = new Writer("RequestQueueStatus");
        writer.element("DateTimeFormat", status.getDateTimeFormat());
        writer.element("TotalNumberOfPendingRequests", String.valueOf(status.getTotalNumberOfPendingRequests()));
        writer.element("TotalNumberOfFailedRequests", String.valueOf(status.getTotalNumberOfFailedRequests()));
        writer.element("PendingRequestsStorageLimit", String.valueOf(status.getPendingRequestsStorageLimit()));
        writer.element("PendingRequestsValueLimit", String.valueOf(status.getPendingRequestsValueLimit()));
        writer.element("TotalPendingValueStored", String.valueOf(status.getTotalPendingValueStored()));
        writer.element("TotalFailedValueStored", String.valueOf(status.getTotalFailedValueStored()));
        writer.element("DateTimeOfOldestStoredRequest", status.getDateTimeOfOldestStoredRequest());
        writer.byRequestType("PendingRequestVolumesByRequestType", status.getPendingRequestVolumesByRequestType());
        writer.byRequestType("PendingRequestTotalsByRequestType", status.getPendingRequestTotalsByRequestType());
        writer.byRequestType("FailedRequestVolumesByRequestType", status.getFailedRequestVolumesByRequestType());
        writer.byRequestType("FailedRequestTotalsByRequestType", status.getFailedRequestTotalsByRequestType());
        writer.list("FailedOfflineRequests", "Request", status.getFailedOfflineRequests());
        return writer.finish();
    }

    /**
     * Four string fields, each left out when null.
     */
    public static String serialize(TmsStatus status) {
        Writer writer = new Writer("TmsStatus");
        writer.element("DateTimeFormat", status.getDateTimeFormat());
        writer.element("LastConfigUpdateDateTime", status.getLastConfigUpdateDateTime());
        writer.element("DaysUntilConfigUpdateRequired", status.getDaysUntilConfigUpdateRequired());
        writer.element("RequiredConfigUpdateDateTime", status.getRequiredConfigUpdateDateTime());
        return writer.finish();
    }

    /**
     * State is written by its enum constant name, and Errors becomes a wrapper with one Error per
     * non-null entry.
     */
    public static String serialize(PaymentPlatformStatus status) {
        Writer writer = new Writer("PaymentPlatformStatus");
        writer.element("State", status.getState() == null ? null : status.getState().name());
        writer.element("LocalDateTimeFormat", status.getLocalDateTimeFormat());
        writer.element("LocalDateTime", status.getLocalDateTime());
        writer.element("PaymentPlatformStatusCheckDateTime", status.getPaymentPlatformStatusCheckDateTime());
        writer.element("PaymentPlatformStatusCheckDateTimeFormat", status.getPaymentPlatformStatusCheckDateTimeFormat());
        writer.list("Errors", "Error", status.getErrors());
        return writer.finish();
    }

    public static String serialize(TerminalStatus status) {
        Writer writer = new Writer("TerminalStatus");
        // Written as True or False with a capital first letter, not in the lowercase form that
        // Boolean.toString gives.
        writer.element("Enabled", status.isEnabled() ? "True" : "False");
        writer.element("TerminalId", status.getTerminalId());
        writer.element("SerialNumber", status.getSerialNumber());
        writer.element("TransactionKey", status.getTransactionKey());
        writer.element("ApiKey", status.getApiKey());
        writer.element("WebMisUserName", status.getWebMisUserName());
        writer.element("WebMisPassword", status.getWebMisPassword());
        return writer.finish();
    }

    /**
     * The Currencies, TransactionTypes and CardSchemes wrappers are written for every merchant,
     * even when empty. The merchant list and the three inner lists are iterated without null
     * checks, so each must be non-null or a NullPointerException results.
     */
    public static String serialize(MerchantData merchantData) {
        Writer writer = new Writer("MerchantData");
        for (Merchant merchant : merchantData.getMerchantList()) {
            writer.start("Merchant");
            writer.element("Number", merchant.getNumber());
            writer.element("Name", merchant.getName());
            writer.element("CategoryCode", merchant.getCategoryCode());
            writer.start("Currencies");
            for (Currency currency : merchant.getCurrencies()) {
                writer.element("Currency", currency.getCharCode());
            }
            writer.end("Currencies");
            writer.start("TransactionTypes");
            for (TransactionTypeID type : merchant.getTransactionTypes()) {
                // String.valueOf writes whatever the type's toString returns.
                writer.element("TransactionType", String.valueOf(type));
            }
            writer.end("TransactionTypes");
            writer.start("CardSchemes");
            for (CardSchemeID scheme : merchant.getCardSchemes()) {
                writer.element("CardScheme", String.valueOf(scheme));
            }
            writer.end("CardSchemes");
            writer.end("Merchant");
        }
        return writer.finish();
    }

    // Currencies accepted, by payment method.
    public static String serialize(Map<PaymentMethod, ArrayList<Currency>> currencies) {
        // Payment methods come out in the map's iteration order and are named by enum constant. A
        // null key would throw when name() is called.
        Writer writer = new Writer("AvailableCurrencies");
        for (Map.Entry<PaymentMethod, ArrayList<Currency>> entry : currencies.entrySet()) {
            writer.start("PaymentMethod");
            writer.attribute("name", entry.getKey().name());
            for (Currency currency : entry.getValue()) {
                writer.element("Currency", currency.getCharCode());
            }
            writer.end("PaymentMethod");
        }
        return writer.finish();
    }

    /**
     * A new factory and parser are made for each call, so no parser state is shared between calls.
     * The factory's namespace setting is left at its default, and every attribute lookup here
     * passes a null namespace with a plain name.
     */
    private static XmlPullParser parser(String xml) throws XmlPullParserException {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(xml));
        return parser;
    }

    /**
     * XmlSerializer over a string. Writing to memory cannot fail, so its exceptions become an
     * IllegalStateException. Null values write no element or attribute.
     */
    private static final class Writer {
        /**
         * Collects all the serializer output, and finish returns it as a string.
         */
        private final StringWriter output = new StringWriter();
        private final XmlSerializer xml;
        /**
         * Kept so that finish can close the same root the constructor opened.
         */
        private final String root;

        /**
         * Opens the root element straight away, so every later call writes inside it. A failure to
         * create the serializer is wrapped in an IllegalStateException.
         */
        Writer(String root) {
            this.root = root;
            try {
                xml = XmlPullParserFactory.newInstance().newSerializer();
                xml.setOutput(output);
            } catch (XmlPullParserException | IOException e) {
                throw new IllegalStateException(e);
            }
            start(root);
        }

        /**
         * Every start must be matched by an end with the same name, in nesting order, before
         * finish is called.
         */
        void start(String name) {
            try {
                xml.startTag(null, name);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Must be called right after start, before any text or child element, because the
         * serializer accepts attributes only on the tag that is still open.
         */
        void attribute(String name, String value) {
            if (value == null) {
                return;
            }
            try {
                xml.attribute(null, name, value);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * The serializer escapes markup characters in the value, so callers pass raw text.
         */
        void text(String value) {
            if (value == null) {
                return;
            }
            try {
                xml.text(value);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        void end(String name) {
            try {
                xml.endTag(null, name);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * A null value leaves out the whole element rather than writing an empty one.
         */
        void element(String name, String value) {
            if (value == null) {
                return;
            }
            start(name);
            text(value);
            end(name);
        }

        /**
         * A null list leaves out the wrapper too, while an empty list writes an empty wrapper.
         * Null entries are skipped one by one through element.
         */
        void list(String name, String itemName, List<String> values) {
            if (values == null) {
                return;
            }
            start(name);
            for (String value : values) {
                element(itemName, value);
            }
            end(name);
        }

        /**
         * Each entry becomes a RequestType named by its enum constant, with the count as text. A
         * null Long value writes the text null, because String.valueOf(Object) turns null into
         * that word.
         */
        void byRequestType(String name, Map<OfflineRequest.CEMOfflineRequestType, Long> values) {
            if (values == null) {
                return;
            }
            start(name);
            for (Map.Entry<OfflineRequest.CEMOfflineRequestType, Long> entry : values.entrySet()) {
                start("RequestType");
                attribute("name", entry.getKey().name());
                text(String.valueOf(entry.getValue()));
                end("RequestType");
            }
            end(name);
        }

        /**
         * Closes the root, then ends the document, which flushes the serializer into output. It
         * must be called once, as the last call on a Writer.
         */
        String finish() {
            end(root);
            try {
                xml.endDocument();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return output.toString();
        }
    }
}
