package com.torvizo.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the native payment library (libdsiEMVAndroid.so) behind dsiEMVAndroid, which can't
 * be had: a Robolectric shadow of its native methods ProcessAndroidTransaction and
 * GetAndroidDevicesInfo. Each request XML is answered with a response built from it:
 * <ul>
 * <li>card transactions are approved for the amount requested (Purchase plus Gratuity; for an
 * incremental auth or partial reversal LastAuthorized plus Increment or minus Decrement), with a
 * new RefNo, AuthCode, AcqRefData and ProcessData, a new RecordNo when one is requested
 * ("RecordNumberRequested", else the one sent is echoed), and the TranCode, InvoiceNo, MerchantID
 * and SequenceNo echoed; the card is a chip card (keyed when AcctNo is "Prompt");</li>
 * <li>DECLINE RULE: a requested amount (Purchase, Increment or Decrement) ending in .13 is
 * declined (CmdStatus Declined, nothing authorized);</li>
 * <li>sales, captures, returns and voids go into the open batch; BatchSummary answers its number,
 * item count and net total, BatchClose answers the same and opens the next batch;</li>
 * <li>pad reset, parameter download and receipt print succeed; DeviceVersion gives the pin pad's
 * serial number; an unknown TranCode or a request that is not XML gives CmdStatus Error.</li>
 * </ul>
 * No host, pin pad or card is reached.
 */
@Implements(dsiEMVAndroid.class)
public class ShadowDsiEMVAndroid {

    /** The serial number of the stand-in pin pad. */
    public static final String PIN_PAD_SERIAL = "VP3300-000042";

    private static final AtomicInteger REFERENCE = new AtomicInteger();
    private static int batchNo = 1;
    private static int batchItems;
    private static BigDecimal batchTotal = BigDecimal.ZERO.setScale(2);

    @Implementation
    protected String GetAndroidDevicesInfo() {
        return "<?xml version=\"1.0\"?>\n<Devices>\n<SecureDevice1>\n"
                + "<Description1>A35 - Torvizo E2E</Description1>\n"
                + "<Interface1>USB/HID/Bluetooth</Interface1>\n"
                + "<SecureDeviceID1>EMV_A35_TORVIZO_E2E</SecureDeviceID1>\n"
                + "</SecureDevice1>\n</Devices>\n";
    }

    @Implementation
    protected String ProcessAndroidTransaction(String request) {
        Map<String, String> in = new HashMap<>();
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)))
                    .getElementsByTagName("*");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                if (e.getElementsByTagName("*").getLength() == 0) {
                    in.put(e.getTagName(), e.getTextContent().trim());
                }
            }
        } catch (Exception e) {
            return status("Error", "INVALID REQUEST XML", in, "");
        }
        String tranCode = in.getOrDefault("TranCode", "");
        try {
            switch (tranCode) {
                case "EMVPadReset":
                case "EMVParamDownload":
                case "PrintReceipt":
                    return status("Success", tranCode + " OK", in, "");
                case "DeviceVersion":
                    return status("Success", "DEVICE VERSION OK", in, tag("SerialNumber", PIN_PAD_SERIAL));
                case "BatchSummary":
                case "BatchClose":
                    return batch(tranCode, in);
                case "EMVSale":
                case "EMVPreAuth":
                case "EMVReturn":
                case "VoidSaleByRecordNo":
                case "VoidByInvoiceNo":
                case "AdjustByRecordNo":
                case "ReturnByRecordNo":
                case "PreAuthCaptureByRecordNo":
                case "IncrementalAuthByRecordNo":
                case "PartialReversalByRecordNo":
                    return card(tranCode, in);
                default:
                    return status("Error", "INVALID TRANCODE " + tranCode, in, "");
            }
        } catch (NumberFormatException | ArithmeticException e) {
            return status("Error", "INVALID AMOUNT", in, "");
        }
    }

    private static synchronized String batch(String tranCode, Map<String, String> in) {
        String answer = status("Success", tranCode + " OK", in, tag("BatchNo", String.valueOf(batchNo))
                + tag("BatchItemCount", String.valueOf(batchItems)) + tag("NetBatchTotal", batchTotal.toPlainString()));
        if (tranCode.equals("BatchClose")) {
            batchNo++;
            batchItems = 0;
            batchTotal = BigDecimal.ZERO.setScale(2);
        }
        return answer;
    }

    private static String card(String tranCode, Map<String, String> in) {
        BigDecimal purchase = amount(in, "Purchase");
        BigDecimal gratuity = amount(in, "Gratuity");
        BigDecimal authorize;
        String requested;
        if (in.containsKey("Increment")) {
            requested = in.get("Increment");
            authorize = amount(in, "LastAuthorized").add(amount(in, "Increment"));
        } else if (in.containsKey("Decrement")) {
            requested = in.get("Decrement");
            authorize = amount(in, "LastAuthorized").subtract(amount(in, "Decrement"));
        } else {
            requested = in.getOrDefault("Purchase", "");
            authorize = purchase.add(gratuity);
        }
        String amounts = (in.containsKey("Purchase") ? tag("Purchase", purchase.toPlainString()) : "")
                + (in.containsKey("Gratuity") ? tag("Gratuity", gratuity.toPlainString()) : "");
        String ids = tag("TranCode", tranCode) + tag("InvoiceNo", in.get("InvoiceNo"));
        if (requested.endsWith(".13")) {
            return status("Declined", "DECLINED", in, "<TranResponse>\n" + ids
                    + "<Amount>\n" + amounts + tag("Authorize", "0.00") + "</Amount>\n</TranResponse>\n");
        }
        int ref = REFERENCE.incrementAndGet();
        String recordNo = in.getOrDefault("RecordNo", "");
        if (recordNo.equals("RecordNumberRequested")) {
            recordNo = String.format("RN%08d", ref);
        }
        boolean keyed = "Prompt".equals(in.get("AcctNo"));
        String card = tag("AcctNo", "XXXXXXXXXXXX1111") + tag("CardType", "VISA")
                + tag("EntryMethod", keyed ? "Keyed" : "Chip") + tag("CaptureStatus", "Captured");
        record(tranCode, authorize);
        String receipt = String.format("<PrintData>\n<Line1>.%s</Line1>\n<Line2>.AMOUNT %s</Line2>\n"
                + "<Line3>.AID A0000000031010</Line3>\n<Line4>.TVR 0000008000</Line4>\n<Line5>.TSI E800</Line5>\n"
                + "</PrintData>\n<CustomerPrintData>\n<CustLine1>.%s</CustLine1>\n<CustLine2>.AMOUNT %s</CustLine2>\n"
                + "</CustomerPrintData>\n", tranCode, authorize.toPlainString(), tranCode, authorize.toPlainString());
        return status("Approved", "APPROVED", in, "<TranResponse>\n" + tag("MerchantID", in.get("MerchantID")) + ids
                + tag("RefNo", String.format("%06d", ref)) + tag("AuthCode", String.format("A%05d", ref))
                + "<Amount>\n" + amounts + tag("Authorize", authorize.toPlainString()) + "</Amount>\n"
                + tag("AcqRefData", "K" + ref + "aEb" + ref) + tag("RecordNo", recordNo)
                + tag("ProcessData", "|00|" + ref + "|") + card + "</TranResponse>\n" + receipt);
    }

    /** Sales and captures add to the open batch, returns and voids take off it. */
    private static synchronized void record(String tranCode, BigDecimal amount) {
        if (tranCode.equals("EMVSale") || tranCode.equals("PreAuthCaptureByRecordNo")) {
            batchItems++;
            batchTotal = batchTotal.add(amount);
        } else if (tranCode.contains("Return") || tranCode.startsWith("Void")) {
            batchItems++;
            batchTotal = batchTotal.subtract(amount);
        }
    }

    private static BigDecimal amount(Map<String, String> in, String name) {
        String value = in.get(name);
        return value == null || value.isEmpty() ? BigDecimal.ZERO.setScale(2) : new BigDecimal(value).setScale(2);
    }

    private static String status(String status, String text, Map<String, String> in, String body) {
        return "<?xml version=\"1.0\"?>\n<RStream>\n<CmdResponse>\n<ResponseOrigin>Processor</ResponseOrigin>\n"
                + tag("DSIXReturnCode", status.equals("Error") ? "003010" : "000000")
                + tag("CmdStatus", status) + tag("TextResponse", text) + tag("SequenceNo", in.get("SequenceNo"))
                + "</CmdResponse>\n" + body + "</RStream>";
    }

    private static String tag(String name, String value) {
        if (value == null) {
            return "";
        }
        return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                + "</" + name + ">\n";
    }
}
