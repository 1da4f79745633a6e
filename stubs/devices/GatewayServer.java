// Stand-in for the payment gateway that com.tellalix.PerformRequest posts CardEaseXML requests to:
// an HTTPS server on loopback that reads each <Request> and answers with the <Response> XML that
// com.tellalix.Response reads. It decides from what was sent:
//   Auth, Offline, DeferredAuth, Refund - approved for the amount sent, with a new CardEaseReference
//       and auth code; declined when the card number (Manual PAN, Track2 or ICC tag 0x5A/0x57) fails
//       the Luhn check (acquirer response code 05). A refund with no card must name an earlier transaction by CardEaseReference;
//       a cash or cheque one (MessageType subtype cash/cheque) needs no card.
//   Conf, Void - find the earlier transaction by its CardEaseReference; declined when it is unknown
//       or already voided.
//   VoiceReferralNotification - finds the earlier transaction by its CardEaseReference: approved with
//       the AuthCode sent when the VoiceReferralResult is Approved, else declined.
//   Register - registers the terminal of the ApiKey sent: approved with a new terminalid and
//       transactionkey in the ExtendedPropertyList.
//   Status - with no reference: approved (the gateway is up). With a CardEaseReference or a
//       Reference: approved with the CardEaseReference of the transaction it names, when that is
//       known (and, for subtype Void, voided); else declined TransactionNotFound.
// Transactions are kept in memory until the server stops. The TLS key comes from the standard
// settings javax.net.ssl.keyStore and javax.net.ssl.keyStorePassword (see README).
// Run: java -Djavax.net.ssl.keyStore=gateway.p12 -Djavax.net.ssl.keyStorePassword=changeit stubs/devices/GatewayServer.java [port]
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GatewayServer {
    static class Transaction {
        final String type;
        final String currency;
        final String reference;
        String amount;
        boolean voided;

        Transaction(String type, String amount, String currency, String reference) {
            this.type = type;
            this.reference = reference;
            this.amount = amount;
            this.currency = currency;
        }
    }

    static final Map<String, Transaction> transactions = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        if (System.getProperty("javax.net.ssl.keyStore") == null) {
            System.err.println("Set -Djavax.net.ssl.keyStore=<p12 file> and -Djavax.net.ssl.keyStorePassword=<password>");
            System.exit(2);
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            byte[] answer;
            int status = 200;
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                answer = new byte[0];
            } else {
                byte[] body = exchange.getRequestBody().readAllBytes();
                String xml;
                try {
                    xml = answer(body);
                } catch (Exception e) {
                    xml = result(null, null, "Declined", null, null, "InvalidRequest", "Unable to read request: " + e.getMessage(), "");
                }
                System.out.println("<< " + new String(body, StandardCharsets.UTF_8));
                System.out.println(">> " + xml);
                answer = xml.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            }
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("GatewayServer listening on https://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    static String answer(byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        Element request = document.getDocumentElement();
        Element details = child(request, "TransactionDetails");
        Element messageType = child(details, "MessageType");
        String type = messageType == null ? "" : messageType.getTextContent().trim();
        String reference = text(child(details, "Reference"));
        String cardEaseReference = text(child(details, "CardEaseReference"));
        Element amountElement = child(details, "Amount");
        String amount = text(amountElement);
        boolean major = amountElement != null && "major".equalsIgnoreCase(amountElement.getAttribute("unit"));
        String currency = text(child(details, "CurrencyCode"));
        String subtype = messageType == null ? "" : messageType.getAttribute("subtype");
        boolean noCard = "cash".equals(subtype) || "cheque".equals(subtype);

        switch (type) {
            case "Auth":
            case "Offline":
            case "DeferredAuth":
            case "Refund": {
                if (amount == null || amount.isEmpty()) {
                    return result(reference, null, "Declined", null, null, "AmountMissing", "No amount was sent", "");
                }
                String pan = cardNumber(request);
                // The Luhn digit is the only card check here, so any number that passes it is
                // approved for any amount. A real gateway approves only once the card issuer does,
                // so this stub never declines for lack of funds or for the card's status.
                if (pan != null && !luhn(pan)) {
                    return result(reference, null, "Declined", null, null, "InvalidCardNumber", "The card number fails its check digit", "");
                }
                if (pan == null && !noCard && text(first(request, "CardReference")) == null) {
                    Transaction original = cardEaseReference == null ? null : transactions.get(cardEaseReference);
                    if (!"Refund".equals(type) || original == null) {
                        return result(reference, null, "Declined", null, null, "CardDetailsMissing", "No card details were sent", "");
                    }
                }
                String minor = major ? toMinor(amount, currency) : amount;
                String newReference = UUID.randomUUID().toString();
                transactions.put(newReference, new Transaction(type, minor, currency, reference));
                String cardDetails = pan == null ? "" : "<CardDetails><PAN>" + mask(pan) + "</PAN></CardDetails>";
                // The auth code is six random digits made up here. In a real card payment, the
                // card issuer gives the auth code when it approves.
                return result(reference, newReference, "Approved", authCode(), toMajor(minor, currency), null, null, cardDetails);
            }
            case "Conf":
            case "Void": {
                Transaction original = cardEaseReference == null ? null : transactions.get(cardEaseReference);
                if (original == null) {
                    return result(reference, cardEaseReference, "Declined", null, null, "TransactionNotFound", "No transaction has this CardEaseReference", "");
                }
                synchronized (original) {
                    if (original.voided) {
                        return result(reference, cardEaseReference, "Declined", null, null, "TransactionVoided", "The transaction is voided", "");
                    }
                    if ("Void".equals(type)) {
                        original.voided = true;
                    } else if (amount != null && !amount.isEmpty()) {
                        original.amount = major ? toMinor(amount, original.currency) : amount;
                    }
                    return result(reference, cardEaseReference, "Approved", null, toMajor(original.amount, original.currency), null, null, "");
                }
            }
            case "VoiceReferralNotification": {
                Transaction original = cardEaseReference == null ? null : transactions.get(cardEaseReference);
                if (original == null) {
                    return result(reference, cardEaseReference, "Declined", null, null, "TransactionNotFound", "No transaction has this CardEaseReference", "");
                }
                if (!"Approved".equals(text(child(details, "VoiceReferralResult")))) {
                    return result(reference, cardEaseReference, "Declined", null, null, null, null, "");
                }
                return result(reference, cardEaseReference, "Approved", text(child(details, "AuthCode")), toMajor(original.amount, original.currency), null, null, "");
            }
            case "Status": {
                if (cardEaseReference == null && reference == null) {
                    return result(null, null, "Approved", null, null, null, null, "");
                }
                String found = null;
                for (Map.Entry<String, Transaction> entry : transactions.entrySet()) {
                    if (entry.getKey().equals(cardEaseReference)
                            || cardEaseReference == null && reference.equals(entry.getValue().reference)) {
                        found = entry.getKey();
                    }
                }
                if (found == null || "Void".equals(subtype) && !transactions.get(found).voided) {
                    return result(reference, cardEaseReference, "Declined", null, null, "TransactionNotFound", "No transaction in that state has this reference", "");
                }
                return result(reference, found, "Approved", null, null, null, null, "");
            }
            case "Register": {
                String apiKey = text(first(request, "ApiKey"));
                if (apiKey == null || apiKey.isEmpty()) {
                    return result(reference, null, "Declined", null, null, "ApiKeyMissing", "No ApiKey was sent", "");
                }
                String terminalId = String.format(Locale.US, "%08d", random.nextInt(100000000));
                String transactionKey = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
                String properties = "<ExtendedPropertyList><ExtendedProperty id=\"terminalid\">" + terminalId
                        + "</ExtendedProperty><ExtendedProperty id=\"transactionkey\">" + transactionKey
                        + "</ExtendedProperty></ExtendedPropertyList>";
                return result(reference, UUID.randomUUID().toString(), "Approved", null, null, null, null, "").replace("</TransactionDetails>", properties + "</TransactionDetails>");
            }
            default:
                return result(reference, null, "Declined", null, null, "UnknownMessageType", "Message type not handled: " + type, "");
        }
    }

    /** Builds the answer. The XML has no spaces between elements: Response reads every child of Errors as an error. */
    static String result(String reference, String cardEaseReference, String localResult, String authCode, String amountApproved,
                         String errorCode, String errorText, String cardDetails) {
        Date now = new Date();
        SimpleDateFormat local = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><Response><TransactionDetails>");
        if (reference != null) {
            sb.append("<Reference>").append(escape(reference)).append("</Reference>");
        }
        if (cardEaseReference != null) {
            sb.append("<CardEaseReference>").append(escape(cardEaseReference)).append("</CardEaseReference>");
        }
        sb.append("<LocalDateTime format=\"yyyyMMddHHmmss\">").append(local.format(now)).append("</LocalDateTime>");
        sb.append("<UTC format=\"yyyyMMddHHmmss\">").append(utc.format(now)).append("</UTC>");
        sb.append("</TransactionDetails><Result><LocalResult>").append(localResult).append("</LocalResult>");
        if (authCode != null) {
            sb.append("<AuthCode>").append(authCode).append("</AuthCode>");
        }
        if (amountApproved != null) {
            sb.append("<AmountOnlineApproved>").append(amountApproved).append("</AmountOnlineApproved>");
        }
        if (errorCode != null) {
            sb.append("<Errors><Error code=\"").append(errorCode).append("\">").append(escape(errorText)).append("</Error></Errors>");
        }
        if ("InvalidCardNumber".equals(errorCode)) {
            // the acquirer's ISO 8583 answer to a card it does not honour
            sb.append("<AcquirerResponseCode>05</AcquirerResponseCode>");
        }
        sb.append("</Result>").append(cardDetails).append("</Response>");
        return sb.toString();
    }

    /** The card number sent: Manual PAN, else the PAN part of Track2, else ICC tag 0x5A or 0x57. */
    static String cardNumber(Element request) {
        String pan = text(first(request, "PAN"));
        if (pan != null) {
            return pan;
        }
        String track2 = text(first(request, "Track2"));
        if (track2 != null) {
            return track2.replaceAll("^[;%B]", "").split("[=D]")[0];
        }
        NodeList tags = request.getElementsByTagName("ICCTag");
        for (int i = 0; i < tags.getLength(); i++) {
            Element tag = (Element) tags.item(i);
            String id = tag.getAttribute("tagid").toUpperCase(Locale.US).replace("0X", "");
            String value = tag.getTextContent().trim().toUpperCase(Locale.US);
            if (id.equals("5A")) {
                return value.replaceAll("F+$", "");
            }
            if (id.equals("57")) {
                return value.split("D")[0];
            }
        }
        return null;
    }

    static boolean luhn(String number) {
        if (!number.matches("[0-9]{8,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    static String mask(String pan) {
        return "*".repeat(Math.max(0, pan.length() - 4)) + pan.substring(Math.max(0, pan.length() - 4));
    }

    static String authCode() {
        return String.format(Locale.US, "%06d", random.nextInt(1000000));
    }

    /** Digits after the decimal point for an ISO 4217 numeric or alphabetic code; 2 when unknown. */
    static int exponent(String currency) {
        if (currency != null) {
            for (Currency c : Currency.getAvailableCurrencies()) {
                if (currency.equalsIgnoreCase(c.getCurrencyCode()) || currency.equals(String.format("%03d", c.getNumericCode()))) {
                    return Math.max(0, c.getDefaultFractionDigits());
                }
            }
        }
        return 2;
    }

    static String toMajor(String minor, String currency) {
        return new BigDecimal(minor).movePointLeft(exponent(currency)).toPlainString();
    }

    static String toMinor(String major, String currency) {
        return new BigDecimal(major).movePointRight(exponent(currency)).toBigInteger().toString();
    }

    static Element first(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    /** The first child element of parent with this name, or null. */
    static Element child(Element parent, String name) {
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals(name)) {
                return (Element) node;
            }
        }
        return null;
    }

    static String text(Element element) {
        return element == null ? null : element.getTextContent().trim();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
