/*
 * Turns the XML text a card terminal returns for a sale into the JSObject sent back to the web
 * layer. ResponseParser flattens the XML into a tag-to-value map, and most fields are read from it
 * with an empty-string default. TSI, TVR and AID and both receipt copies come instead from the
 * PrintData and CustomerPrintData blocks. Any failure during extraction is rethrown unchecked.
 */
package cyvivel.plugins.torvizo;

import com.getcapacitor.JSObject;

import java.util.Map;

public class EMSaleResponse {
    /**
     * Only the first argument is parsed. The second is copied into the result unchanged and stored
     * under requestXml, while the parsed text is stored under responseXml.
     */
    JSObject buildEMVSaleResponse(String xmlString, String xmlResponse) {
        Map<String, String> map = ResponseParser.parse(xmlString);

        try {
            boolean isApproved = ResponseParser.isApproved(map);
            String recordNo = map.getOrDefault("RecordNo", "");
            String processData = map.getOrDefault("ProcessData", "");
            String refNo = map.getOrDefault("RefNo", "");
            String authCode = map.getOrDefault("AuthCode", "");
            String acqRefData = map.getOrDefault("AcqRefData", "");
            String invoiceNo = map.getOrDefault("InvoiceNo", "");
            String purchase = map.getOrDefault("Purchase", "");
            String gratuity = map.getOrDefault("Gratuity", "");
            String authorize = map.getOrDefault("Authorize", "");
            String entryMethod = map.getOrDefault("EntryMethod", "");
            String acctNo = map.getOrDefault("AcctNo", "");
            String cardType = map.getOrDefault("CardType", "");
            String captureStatus = map.getOrDefault("CaptureStatus", "");
            String payAPI_Id = map.getOrDefault("PayAPI_Id", "");
            String textResponse = map.getOrDefault("TextResponse", "");
            String responseOrigin = map.getOrDefault("ResponseOrigin", "");
            String tsi = ResponseParser.getPrintFieldValue(xmlString, "PrintData", "TSI");
            String tvr = ResponseParser.getPrintFieldValue(xmlString, "PrintData", "TVR");
            String aId = ResponseParser.getPrintFieldValue(xmlString, "PrintData", "AID");
            String mcCopy = ResponseParser.getFullTagValue(xmlString, "PrintData");
            // Renaming CustLineN tags to LineN gives the customer copy the same line tag names as
            // mcCopy. For example, CustLine3 becomes Line3.
            String ccCopy = ResponseParser.getFullTagValue(xmlString, "CustomerPrintData").replaceAll("CustLine(\\d+)", "Line$1");
            // This is read without a default, so a response lacking CmdStatus yields null here
            // rather than an empty string.
            String status = map.get("CmdStatus");

            JSObject jsObject = new JSObject();
            // Parse and set in JSObject
            jsObject.put("sequenceNo", ResponseParser.getSequenceNo(map));
            jsObject.put("status", status);
            jsObject.put("message", textResponse);
            jsObject.put("recordNo", recordNo);
            jsObject.put("processData", processData);
            jsObject.put("refNo", refNo);
            jsObject.put("authCode", authCode);
            jsObject.put("acqRefData", acqRefData);
            jsObject.put("invoiceNo", invoiceNo);
            jsObject.put("purchase", purchase);
            jsObject.put("isApproved", isApproved);
            jsObject.put("gratuity", gratuity);
            jsObject.put("authorize", authorize);
            jsObject.put("entryMethod", entryMethod);
            jsObject.put("accountNo", acctNo);
            jsObject.put("cardType", cardType);
            jsObject.put("captureStatus", captureStatus);
            jsObject.put("payAPIId", payAPI_Id);
            jsObject.put("ccCopy", ccCopy);
            jsObject.put("mcCopy", mcCopy);
            jsObject.put("responseOrigin", responseOrigin);
            // TSI, TVR, AID
            jsObject.put("tsi", tsi);
            jsObject.put("tvr", tvr);
            jsObject.put("aId", aId);
            // Store raw request and response messages
            jsObject.put("requestXml", xmlResponse);
            jsObject.put("responseXml", xmlString);

            return jsObject;

        } catch (Exception exception) {
            // The original exception is kept as the cause, so the caller sees an unchecked
            // exception that still carries the parsing failure.
            throw new RuntimeException(exception);
        }

    }
}
