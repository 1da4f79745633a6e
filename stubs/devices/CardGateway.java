// Stand-in for the card payment gateways that the app posts XML to: CyvivelCardReader's
// sendRequestToServer (the isTempus endpoint and the fixed SOAP endpoint) and HelloWorld's sale,
// void, capture and payment calls (the fixed SOAP endpoint and the default custom gateway): an HTTPS
// server on loopback. The test JVM reaches it under the gateways' names through stubs/devices/hosts
// (jdk.net.hosts.file) and trusts its key through stubs/devices/tls/trust.p12 (javax.net.ssl.trustStore),
// both set in the pom.
// Answers from what it was sent: the amount is the first leaf element whose name contains "Amount",
// the card number the first leaf element named CardNumber, CardNo, AccountNumber or PAN, else the digits
// before '=' in an element whose name contains "Track2". It approves the amount with a new
// reference (1001, 1002, ... from its start), and declines a card number that fails the Luhn check, or a request without amount or
// card number. A request without card number that names an earlier payment (a leaf element
// ReferenceID, Reference or Token holding the reference this gateway gave it: a void, refund, capture
// or incremental authorization) is approved for its amount (else the earlier payment's) with a new
// reference, or declined when the reference is unknown. A SOAP request is answered in SOAP
// (<X>Response/<X>Result for body element X), any other XML as <Root>Response; XML it cannot read
// gets HTTP 400.
// Run: java stubs/devices/CardGateway.java [port] [keystore]   (defaults 443, stubs/devices/tls/gateway.p12)
// The keys were made with: keytool -genkeypair -alias gateway -keyalg EC -groupname secp256r1 -validity 36500
//   -dname "CN=card gateway stand-in" -ext "SAN=dns:qa1.spectrumretailnet.com,dns:mppg.magensa.net,dns:qa1.gateway.example,dns:localhost,ip:127.0.0.1"
//   -keystore gateway.p12 -storepass changeit; keytool -exportcert -alias gateway -keystore gateway.p12 -storepass changeit
//   -rfc -file gateway.pem; keytool -importcert -noprompt -alias gateway -file gateway.pem -keystore trust.p12 -storepass changeit
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public class CardGateway {

    static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    static final AtomicLong references = new AtomicLong(1000);
    /** The amount of each payment this gateway approved, by its reference. */
    static final Map<String, String> approved = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        String keystore = args.length > 1 ? args[1] : "stubs/devices/tls/gateway.p12";
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = 200;
            String answer;
            try {
                answer = answer(request);
            } catch (Exception e) {
                status = 400;
                answer = "<Error>" + escape(String.valueOf(e.getMessage())) + "</Error>";
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host")
                    + exchange.getRequestURI() + " " + status + " " + answer);
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("CardGateway listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    static String answer(String request) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)));
        Element root = document.getDocumentElement();
        Element operation = root;
        if (SOAP.equals(root.getNamespaceURI()) && "Envelope".equals(root.getLocalName())) {
            operation = firstChild(firstChild(root, "Body"), null);
        }

        String amount = null;
        String card = null;
        String track2 = null;
        String reference = null;
        NodeList all = root.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element element = (Element) all.item(i);
            if (element.getElementsByTagName("*").getLength() > 0) {
                continue;
            }
            String name = element.getLocalName().toLowerCase();
            String text = element.getTextContent().trim();
            if (amount == null && name.contains("amount") && !text.isEmpty()) {
                amount = text;
            } else if (card == null && (name.equals("cardnumber") || name.equals("cardno") || name.equals("accountnumber")
                    || name.equals("pan")) && !text.isEmpty()) {
                card = text.replaceAll("[^0-9]", "");
            } else if (track2 == null && name.contains("track2") && text.contains("=")) {
                track2 = text.substring(0, text.indexOf('=')).replaceAll("[^0-9]", "");
            } else if (reference == null && (name.equals("referenceid") || name.equals("reference") || name.equals("token"))
                    && !text.isEmpty()) {
                reference = text;
            }
        }
        if (card == null) {
            card = track2;
        }

        String fields;
        if (card == null && reference != null) {
            String earlier = approved.get(reference);
            if (earlier == null) {
                fields = result("DECLINED", "Unknown reference", amount, null);
            } else {
                fields = approve(amount == null ? earlier : amount);
            }
        } else if (amount == null) {
            fields = result("DECLINED", "No amount", null, null);
        } else if (card == null || card.isEmpty()) {
            fields = result("DECLINED", "No card number", amount, null);
        } else if (!luhn(card)) {
            fields = result("DECLINED", "Invalid card number", amount, null);
        } else {
            fields = approve(amount)
                    + "<CardNumber>" + "*".repeat(Math.max(0, card.length() - 4)) + card.substring(Math.max(0, card.length() - 4)) + "</CardNumber>";
        }

        String name = operation.getLocalName();
        if (operation == root) {
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?><" + name + "Response>" + fields + "</" + name + "Response>";
        }
        String ns = operation.getNamespaceURI() == null ? "" : " xmlns=\"" + escape(operation.getNamespaceURI()) + "\"";
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + SOAP + "\"><s:Body><" + name + "Response" + ns + "><"
                + name + "Result>" + fields + "</" + name + "Result></" + name + "Response></s:Body></s:Envelope>";
    }

    static String approve(String amount) {
        String reference = String.valueOf(references.incrementAndGet());
        approved.put(reference, amount);
        return result("APPROVED", "Approved", amount, reference);
    }

    static String result(String status, String message, String amount, String reference) {
        return "<Status>" + status + "</Status><Message>" + message + "</Message>"
                + (amount == null ? "" : "<Amount>" + escape(amount) + "</Amount>")
                + (reference == null ? "" : "<Reference>" + reference + "</Reference>");
    }

    static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
        }
        return digits.length() >= 12 && sum % 10 == 0;
    }

    static Element firstChild(Element parent, String localName) {
        if (parent == null) {
            throw new IllegalArgumentException("SOAP request without Body");
        }
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("SOAP request without " + (localName == null ? "operation" : localName));
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
