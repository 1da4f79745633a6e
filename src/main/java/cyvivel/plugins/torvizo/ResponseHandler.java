/*
 * Converts a terminal's XML response for a general card command into a JSObject for the web layer,
 * using the same keys as the sale response builder. ResponseParser turns the XML into a flat tag
 * map for most fields. Separate helpers pull the full PrintData and CustomerPrintData blocks, plus
 * the TSI, TVR and AID entries inside PrintData. Missing map tags become empty strings, and any
 * exception is rewrapped as a RuntimeException.
 */
package cyvivel.plugins.torvizo;

import com.getcapacitor.JSObject;

import java.util.Map;

public class ResponseHandler {

    /**
     * xmlString is the text that gets parsed. xmlResponse is never parsed and is only echoed back
     * under requestXml.
     */
    JSObject parseCommonResponse(String xmlString, String xmlResponse) {
        Map<String, String> map = ResponseParser.parse(xmlString);

        try {
            // Both print blocks are taken as whole tag contents rather than single values, before
            // any map field is read.
            String mcCopy = ResponseParser.getFullTagValue(xmlString, "PrintData");
            String customerPrintData = ResponseParser.getFullTagValue(xmlString, "CustomerPrintData");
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
            // A CustLine12 tag, for example, becomes Line12, so ccCopy uses the same line tag
            // names as mcCopy.
            String ccCopy = customerPrintData.replaceAll("CustLine(\\d+)", "Line$1");
            // No default is given here, so status is null when CmdStatus is missing from the
            // response.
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
            // isApproved is a boolean that ResponseParser derives from the parsed map, not a raw
            // tag value.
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
            // Wrapping keeps the method free of checked exceptions, and callers still get the
            // original error as the cause.
            throw new RuntimeException(exception);
        }
    }
}
