/*
 * Each public method gathers the request's child elements in a StringBuilder through field, which
 * escapes each value and leaves out nulls, and then envelope wraps them in a SOAP Envelope and
 * Body, the operation element and a Request element. Both sale builders start with saleFields, so
 * PaymentGateway, TransactionType and Amount always come first, with the amount turned from cents
 * into a decimal string. Voids and refunds pass their amount through unchanged and pick the
 * operation and the reference field from the gateway. No state is kept between calls, so one
 * instance can build any number of requests.
 */
package cordova.plugin.hello_world;

import java.math.BigDecimal;

/**
 * Builds the SOAP requests of the payment service (MPPGv3Service.svc): the swipe sale
 * (ProcessCardSwipe), the EMV sale (ProcessEMVSRED) and the void or refund of an earlier payment
 * (ProcessReferenceID for TSYS, ProcessToken for other gateways). Each operation's element names
 * the SOAP action that PaymentActivity sends with it, in the service's namespace.
 */
public class MagtekXMlRequestBuilder {

    /**
     * Set as the default namespace on the operation element, so Request and every field element
     * inherit it without a prefix.
     */
    static final String SERVICE_NS = "http://www.magensa.net/MPPGv3/";

    /**
     * After the three sale fields, the card fields go out in this order; any getter that returns
     * null drops its element rather than sending it empty.
     */
    public String formSaleRequest(CardInfo cardInfo, MagtekCheck check) {
        StringBuilder fields = new StringBuilder();
        saleFields(fields, check);
        field(fields, "DeviceSerial", cardInfo.getDeviceSerial());
        field(fields, "KSN", cardInfo.getCardKSN());
        field(fields, "MagnePrint", cardInfo.getCardMagnePrint());
        field(fields, "MagnePrintStatus", cardInfo.getCardMagnePrintStatus());
        field(fields, "CardholderName", cardInfo.getCardName());
        field(fields, "Track1", cardInfo.getCardTrack1());
        field(fields, "Track2", cardInfo.getCardTrack2());
        field(fields, "Track3", cardInfo.getCardTrack3());
        field(fields, "SessionID", cardInfo.getSessionId());
        // The parser looks for this operation name with "Result" appended, so the two names must
        // stay in step.
        return envelope("ProcessCardSwipe", fields);
    }

    public String formEMVSaleRequest(MagtekEMVCardData cardData, MagtekCheck check) {
        StringBuilder fields = new StringBuilder();
        saleFields(fields, check);
        // deviceSerial is read from the field directly; the other values come through getters.
        field(fields, "DeviceSerial", cardData.deviceSerial);
        field(fields, "KSN", cardData.getKsn());
        field(fields, "EncryptionType", cardData.getEncryptionType());
        field(fields, "NumberOfPaddedBytes", cardData.getNumberOfPaddedBytes());
        field(fields, "PaymentMode", cardData.getPaymentMode());
        field(fields, "EMVSREDData", cardData.getEncryptedREDData());
        field(fields, "CardNumber", cardData.getCardNumber());
        field(fields, "CardholderName", cardData.getCardholderName());
        field(fields, "ExpirationDate", cardData.getExpDate());
        return envelope("ProcessEMVSRED", fields);
    }

    /**
     * transactionType is what the web side asks for, for example "VOID" or "REFUND".
     */
    public String voidPaymentRequest(VoidObj voidObj, String transactionType) {
        StringBuilder fields = new StringBuilder();
        // The comparison is exact and case-sensitive, so only "TSYS" sends a ReferenceID; any
        // other value, null included, sends a Token.
        boolean byReference = "TSYS".equals(voidObj.getPaymentGateWay());
        field(fields, "PaymentGateway", voidObj.getPaymentGateWay());
        field(fields, "TransactionType", transactionType);
        // Unlike a sale, the amount is not converted from cents: "12.50" goes out as "12.50".
        field(fields, "Amount", voidObj.amount);
        if (byReference) {
            field(fields, "ReferenceID", voidObj.referenceId);
        } else {
            field(fields, "Token", voidObj.token);
        }
        return envelope(byReference ? "ProcessReferenceID" : "ProcessToken", fields);
    }

    private void saleFields(StringBuilder fields, MagtekCheck check) {
        field(fields, "PaymentGateway", check.paymentGateWay);
        field(fields, "TransactionType", check.processType);
        // The check carries cents, while the request needs the decimal amount, so it goes through
        // dollars first.
        field(fields, "Amount", dollars(check.totalSaleAmountStr));
    }

    /** "1250" (cents) gives "12.50"; no amount gives none. */
    private static String dollars(String cents) {
        // A null, empty or blank amount becomes null, so field leaves Amount out; text that is not
        // a number makes BigDecimal throw NumberFormatException.
        if (cents == null || cents.trim().isEmpty()) {
            return null;
        }
        // "1250" is 1250 at scale 0, and moving the point gives 12.50, so the result is "12.50";
        // "5" gives "0.05" and "-300" gives "-3.00". toPlainString keeps exponent notation out of
        // the XML.
        return new BigDecimal(cents.trim()).movePointLeft(2).toPlainString();
    }

    /** Leaves out a field without a value. */
    private static void field(StringBuilder fields, String name, String value) {
        // Only null is skipped; an empty string still writes an empty element such as
        // <Track3></Track3>.
        if (value != null) {
            fields.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
        }
    }

    private static String envelope(String operation, StringBuilder fields) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<" + operation + " xmlns=\"" + SERVICE_NS + "\"><Request>" + fields + "</Request></" + operation + ">"
                + "</soap:Body></soap:Envelope>";
    }

    /**
     * The ampersand is replaced first so that the entities added by the later replacements are not
     * escaped a second time: "A&B<" becomes "A&amp;B&lt;".
     */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
