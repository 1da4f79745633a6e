package cordova.plugin.hello_world;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the payment service's SOAP reply to a sale: the result element of the operation that the
 * sale was sent as (ProcessCardSwipeResult for "Swipe", ProcessEMVSREDResult for "EMV"), with its
 * Status, Message, Amount, Reference and CardNumber.
 */
public class MagtekXMLParser {

    /**
     * Gives isApproved, transactionStatus, transactionMessage, amount, maskedCardNumber, the
     * payment's reference (as referenceId for TSYS, which refers to payments by reference id, as
     * token for other gateways), processType, transactionType (the check's processType) and
     * paymentGateWay. A reply without that result element, or no XML at all, throws.
     */
    public JSONObject parseXMLResponseForMagtek(String response, String processType, String paymentGateWay,
                                                String saleRequestJson, String checkProcessType) throws JSONException {
        String operation = "EMV".equals(processType) ? "ProcessEMVSRED" : "ProcessCardSwipe";
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new JSONException("Unreadable gateway reply: " + e.getMessage());
        }
        NodeList results = document.getElementsByTagNameNS("*", operation + "Result");
        if (results.getLength() == 0) {
            throw new JSONException("No " + operation + "Result in the gateway reply");
        }
        Element result = (Element) results.item(0);
        String status = text(result, "Status");
        String reference = text(result, "Reference");

        JSONObject parsed = new JSONObject();
        parsed.put("isApproved", "APPROVED".equals(status));
        parsed.put("transactionStatus", status);
        parsed.put("transactionMessage", text(result, "Message"));
        parsed.put("amount", text(result, "Amount"));
        parsed.put("maskedCardNumber", text(result, "CardNumber"));
        parsed.put("TSYS".equals(paymentGateWay) ? "referenceId" : "token", reference);
        parsed.put("processType", processType);
        parsed.put("transactionType", checkProcessType);
        parsed.put("paymentGateWay", paymentGateWay);
        return parsed;
    }

    /** The text of the result's first child element of this name, or null. */
    private static String text(Element result, String name) {
        for (Node n = result.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName())) {
                return n.getTextContent().trim();
            }
        }
        return null;
    }
}
