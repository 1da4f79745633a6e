// Stand-in for the terminal management server (TMS) that com.tellalix.chipdnamobile.LogUploader posts
// its CardEaseTms requests to (STAGING: https://testtms.cardeasexml.com, port 443): an HTTPS server on
// loopback, 127.0.0.2 (so that it runs beside CardGateway, which takes 443 on 127.0.0.1). The test JVM
// reaches it under that name through stubs/devices/hosts (jdk.net.hosts.file)
// and trusts its key through stubs/devices/tls/trust.p12 (javax.net.ssl.trustStore), both set in the
// pom. Every answer is raw deflate compressed XML (what the request's <Response type=
// "application/x-deflate"> asks for, read by CompressedXmlParser and InflatedResponseWriter), a list of
// <Property name="..."> elements. It answers from what was sent, by Request type:
//   status - Utc (now), ApplicationState 1 (no application update), TerminalState 1|1|1 (enabled) and
//       ConfigRequiredUtc: the time its configuration was set (its start) while the terminal (the
//       TerminalId and the PinPad's make, model and serial number sent) has not downloaded it since,
//       else empty.
//   config - Utc, LastUpdateUtc (when the configuration was set) and, for a full download or a
//       terminal whose LastUpdateUtc is older than that, the configuration: ServerUrl (the gateway
//       setting below), TerminalCountryCode, TerminalCurrency, TerminalLanguage, the update intervals,
//       the features the plugin's calls use, the merchant's name and location, one merchant account
//       (Visa, Mastercard, USD) and the contact EMV terminal configuration file. The terminal is then counted as up to date.
// Other request types are answered with HTTP 400. Terminals are kept in memory until it stops.
// The TLS key comes from the standard settings javax.net.ssl.keyStore and javax.net.ssl.keyStorePassword
// (stubs/devices/tls/tms.p12, password changeit: its certificate names testtms.cardeasexml.com, localhost
// and 127.0.0.1).
// Run: java -Djavax.net.ssl.keyStore=stubs/devices/tls/tms.p12 -Djavax.net.ssl.keyStorePassword=changeit \
//        stubs/devices/TmsServer.java [port] [gateway URL]   (defaults 443, https://localhost:8443/)
// The key was made with: keytool -genkeypair -alias tms -keyalg EC -groupname secp256r1 -validity 36500
//   -dname "CN=TMS stand-in" -ext "SAN=dns:testtms.cardeasexml.com,dns:localhost,ip:127.0.0.1"
//   -keystore tms.p12 -storetype PKCS12 -storepass changeit; keytool -exportcert -alias tms -keystore tms.p12
//   -storepass changeit -rfc -file tms.pem; keytool -importcert -noprompt -alias tms -file tms.pem
//   -keystore trust.p12 -storepass changeit
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TmsServer {
    /** When each terminal last downloaded the configuration (yyyyMMddHHmmss, UTC). */
    static final Map<String, String> downloaded = new ConcurrentHashMap<>();
    static String configUtc;
    static String gateway;

    public static void main(String[] args) throws Exception {
        if (System.getProperty("javax.net.ssl.keyStore") == null) {
            System.err.println("Set -Djavax.net.ssl.keyStore=<p12 file> and -Djavax.net.ssl.keyStorePassword=<password>");
            System.exit(2);
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        gateway = args.length > 1 ? args[1] : "https://localhost:8443/";
        configUtc = utc(new Date());
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.2", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            byte[] answer = new byte[0];
            int status = 200;
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else {
                byte[] body = exchange.getRequestBody().readAllBytes();
                System.out.println("<< " + new String(body, StandardCharsets.UTF_8));
                String xml;
                try {
                    xml = answer(body);
                } catch (Exception e) {
                    xml = null;
                    System.out.println("!! " + e);
                }
                if (xml == null) {
                    status = 400;
                } else {
                    System.out.println(">> " + xml);
                    ByteArrayOutputStream deflated = new ByteArrayOutputStream();
                    try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
                        out.write(xml.getBytes(StandardCharsets.UTF_8));
                    }
                    answer = deflated.toByteArray();
                    exchange.getResponseHeaders().set("Content-Type", "application/x-deflate");
                }
            }
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("TmsServer listening on https://127.0.0.2:" + server.getAddress().getPort() + "/ (gateway " + gateway + ")");
    }

    /** The answer XML for a request, or null for a request type it does not serve. */
    static String answer(byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        Element request = first(document.getDocumentElement(), "Request");
        Element pinPad = first(request, "PinPad");
        String terminal = text(first(request, "TerminalId")) + "|" + pinPad.getAttribute("make") + "|"
                + pinPad.getAttribute("model") + "|" + pinPad.getAttribute("serialNumber");
        String now = utc(new Date());
        StringBuilder sb = new StringBuilder();
        property(sb, "Utc", now);
        switch (request.getAttribute("type")) {
            case "status": {
                String last = downloaded.get(terminal);
                property(sb, "ApplicationState", "1");
                property(sb, "TerminalState", "1|1|1");
                property(sb, "ConfigRequiredUtc", last == null || last.compareTo(configUtc) < 0 ? configUtc : "");
                break;
            }
            case "config": {
                Element config = first(request, "Config");
                String lastUpdate = text(first(config, "LastUpdateUtc"));
                sb.append("<LastUpdateUtc>").append(configUtc).append("</LastUpdateUtc>");
                if ("true".equals(config.getAttribute("full")) || lastUpdate == null || lastUpdate.compareTo(configUtc) < 0) {
                    property(sb, "ServerUrl", gateway);
                    property(sb, "TerminalCountryCode", "840");
                    property(sb, "TerminalCurrency", "840,USD,2,$");
                    property(sb, "TerminalLanguage", "en");
                    property(sb, "MaximumDaysBetweenTmsUpdates", "30");
                    property(sb, "MinimumMinutesBetweenStatusChecks", "60");
                    property(sb, "AutoConfirmSupported", "1");
                    property(sb, "LinkedRefundsSupported", "1");
                    property(sb, "StandaloneRefundsSupported", "1");
                    property(sb, "TippingSupported", "EndOfDay");
                    property(sb, "MerchantNameAndLocation", "Cyvivel Store, 1 Main Street");
                    // one merchant account taking Visa and Mastercard credit in US dollars
                    property(sb, "MerchantAccounts", "<MerchantAccounts><MerchantAccount><Merchant>Cyvivel Store</Merchant>"
                            + "<Acquirer id=\"1\" code=\"DEMO\">Demo Acquirer</Acquirer><Provider id=\"1\">Demo Provider</Provider>"
                            + "<CardScheme id=\"1\" type=\"1\">VISA</CardScheme><CardScheme id=\"2\" type=\"1\">MASTERCARD</CardScheme>"
                            + "<Currency numeric-code=\"840\" char-code=\"USD\" exponent=\"2\" symbol=\"$\"/></MerchantAccount></MerchantAccounts>");
                    // the contact EMV terminal configuration, a file sent base64 encoded
                    sb.append("<Property name=\"TerminalConfiguration\" type=\"file\">").append(Base64.getEncoder().encodeToString((
                            "<ConfigGroup version=\"1\"><Config type=\"EMV\" interface=\"contact\" state=\"enabled\"><Terminal>"
                            + "<Tag id=\"0x9F33\">E0F8C8</Tag><Tag id=\"0x9F1A\">0840</Tag><Tag id=\"0x9F35\">22</Tag>"
                            + "</Terminal></Config></ConfigGroup>").getBytes(StandardCharsets.UTF_8))).append("</Property>");
                }
                downloaded.put(terminal, now);
                break;
            }
            default:
                return null;
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><CardEaseTms version=\"2.0.0\"><Response>" + sb + "</Response></CardEaseTms>";
    }

    static void property(StringBuilder sb, String name, String value) {
        sb.append("<Property name=\"").append(name).append("\">").append(escape(value)).append("</Property>");
    }

    static String utc(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    static Element first(Element parent, String name) {
        NodeList nodes = parent == null ? null : parent.getElementsByTagName(name);
        return nodes == null || nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    static String text(Element element) {
        return element == null ? null : element.getTextContent().trim();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
