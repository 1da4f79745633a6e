/*
 * Builds request XML strings by plain concatenation. Each public builder picks one envelope:
 * Transaction inside TStream, Admin inside TStream (the batch builders), or a bare Devices root
 * (buildGetDeviceInfo). It fills the envelope with elements in a fixed order through tag(),
 * amountTag() or literal lines. Caller values go through escapeXml before they reach the output,
 * except where a builder appends them directly. Every method is static and keeps no state, so the
 * builders can be called in any order from any thread; the only shared value is
 * INITIAL_SEQUENCE_NO.
 */
package cyvivel.plugins.torvizo;

/**
 * Builds Torvizo XML transaction strings.
 */
public final class TransactionXmlBuilder {

    /**
     * ResponseParser.getSequenceNo returns this value when a parsed response has no SequenceNo
     * entry, so the next request built here still carries a sequence number.
     */
    public static final String INITIAL_SEQUENCE_NO = "0010010010";

    /**
     * The private constructor keeps the class from being instantiated; everything is reached
     * through static calls.
     */
    private TransactionXmlBuilder() {}

    /**
     * The ampersand must be replaced first; done later, it would turn the &lt; just produced into
     * &amp;lt;. Example: a<b&c becomes a&lt;b&amp;c. Null becomes an empty string, so a null field
     * still emits an empty element.
     */
    private static String escapeXml(String value) {
        // Checked before any replace call, which would otherwise throw on a null value.
        if (value == null) return "";
        return value.replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                    .replace("\"", "&quot;")
                    .replace("'", "&apos;");
    }

    /**
     * Pairs with close(); the XML declaration, TStream and Transaction open in this order and
     * close() ends them in reverse, so the two must be used together to keep the document well
     * formed.
     */
    private static String open() {
        return ""
                + "<?xml version=\"1.0\"?>\n"
                + "<TStream>\n"
                + "<Transaction>\n";
    }

    /**
     * Pairs with closeAdmin(); only the batch builders use this Admin envelope instead of
     * Transaction.
     */
    private static String openAdmin() {
        return ""
                + "<?xml version=\"1.0\"?>\n"
                + "<TStream>\n"
                + "<Admin>\n";
    }

    /**
     * Unlike the other envelopes there is no TStream wrapper; Devices is the root element, closed
     * by closeDevice().
     */
    private static String openDevice() {
        return ""
                + "<?xml version=\"1.0\"?>\n"
                + "<Devices>\n";
    }

    /**
     * Ends with </TStream> and no trailing newline, so the built request stops right at the root
     * close tag.
     */
    private static String close() {
        return ""
                + "</Transaction>\n"
                + "</TStream>";
    }

    /**
     * Mirrors open() for the Admin envelope: inner element first, then TStream.
     */
    private static String closeAdmin() {
        return ""
                + "</Admin>\n"
                + "</TStream>";
    }

    /**
     * Unlike close() and closeAdmin(), this ends with a newline after the root close tag.
     */
    private static String closeDevice() {
        return ""
                + "</Devices>\n";
    }

    /**
     * Only the value is escaped, not the element name, so name must already be a valid XML name. A
     * null value yields an empty element. Example: tag("InvoiceNo", "A&1") gives
     * <InvoiceNo>A&amp;1</InvoiceNo> followed by a newline.
     */
    private static String tag(String name, String value) {
        return "<" + name + ">" + escapeXml(value) + "</" + name + ">\n";
    }

    /**
     * Builds the Amount block used by the EMV sale and pre-auth requests. Purchase is always
     * present, even when purchase is null, in which case it is empty. Gratuity is added only when
     * includeTip is true and tip is non-null. Example: ("10.00", "2.00", false) yields Amount
     * holding only <Purchase>10.00</Purchase>.
     */
    private static String amountTag(String purchase, String tip, boolean includeTip) {
        StringBuilder sb = new StringBuilder();
        sb.append("<Amount>\n");
        sb.append("<Purchase>").append(escapeXml(purchase)).append("</Purchase>\n");
        // Both conditions are needed; a tip flag with a null tip drops the Gratuity element
        // instead of emitting an empty one.
        if (includeTip && tip != null) {
            sb.append("<Gratuity>").append(escapeXml(tip)).append("</Gratuity>\n");
        }
        sb.append("</Amount>\n");
        return sb.toString();
    }

    /**
     * A fixed Account block whose AcctNo is the literal Prompt; it takes no input and is spliced
     * in only when the request asks for manual entry.
     */
    private static String manualTag() {
        return ""
                + "  <Account>\n"
                + "    <AcctNo>Prompt</AcctNo>\n"
                + "  </Account>\n";
    }

    /**
     * Build an EMVSale request XML.
     */
    public static String buildEMVSale(EMVSaleRequest req) {
        // The element order below is the order in the output, since each piece is appended in
        // sequence.
        StringBuilder sb = new StringBuilder();
        // RefNo repeats the invoice number. The Account block appears only for manual requests,
        // and RecordNumberRequested appears only when getToken() is true. PartialAuth and
        // Frequency OneTime are fixed literals.
        sb.append(open())
                .append(tag("OperationMode", req.getOperationMode()))
                .append(tag("MerchantID", req.getMerchantId()))
                .append(tag("POSPackageID", req.getPackageId()))
                .append(tag("TranCode", "EMVSale"))
                .append(tag("SecureDevice", req.getSecureDevice()))
                .append(tag("PinPadIpAddress", req.getIpAddress()))
                .append(tag("PinPadIpPort", req.getPort()))
                .append(tag("InvoiceNo", req.getInvoiceNo()))
                .append(tag("RefNo", req.getInvoiceNo()))
                .append(amountTag(req.getAmount(), req.getTip(), req.getIncludeTip()))
                .append(req.getManual() ? manualTag() : "")
                .append(tag("SequenceNo", req.getSequenceNo()))
                .append("  <PartialAuth>Allow</PartialAuth>\n")
                .append(req.getToken() ? "  <RecordNo>RecordNumberRequested</RecordNo>\n" : "")
                .append("  <Frequency>OneTime</Frequency>\n")
                .append(close());
        // The result is a complete document that ends at </TStream>, because close() is the last
        // piece appended.
        return sb.toString();
    }

    /**
     * Same layout as buildEMVSale except for three points. TranCode is EMVPreAuth,
     * RecordNumberRequested is always sent whatever getToken() returns, and Frequency is Recurring
     * instead of OneTime.
     */
    public static String buildEMVPreAuth(EMVSaleRequest req) {
        StringBuilder sb = new StringBuilder();
        sb.append(open())
                .append(tag("OperationMode", req.getOperationMode()))
                .append(tag("MerchantID", req.getMerchantId()))
                .append(tag("POSPackageID", req.getPackageId()))
                .append(tag("TranCode", "EMVPreAuth"))
                .append(tag("SecureDevice", req.getSecureDevice()))
                .append(tag("PinPadIpAddress", req.getIpAddress()))
                .append(tag("PinPadIpPort", req.getPort()))
                .append(tag("InvoiceNo", req.getInvoiceNo()))
                .append(tag("RefNo", req.getInvoiceNo()))
                .append(amountTag(req.getAmount(), req.getTip(), req.getIncludeTip()))
                .append(req.getManual() ? manualTag() : "")
                .append(tag("SequenceNo", req.getSequenceNo()))
                .append("<PartialAuth>Allow</PartialAuth>\n")
                .append("<RecordNo>RecordNumberRequested</RecordNo>\n")
                .append("<Frequency>Recurring</Frequency>\n")
                .append(close());
        // Only the literal lines differ in indentation from the sale request; the elements
        // themselves keep the same order.
        return sb.toString();
    }

    /**
     * Build an EMVReturn (refund) request XML.
     */
    public static String buildEMVReturn(
            String merchantId, String securedevice, String ipAddress, String port,
            String referenceCode, String amount, String sequenceNo,
            String operationMode, String packageId, String deviceId, boolean offline,
            String token) {

        // A return needs no record reference here, so the body stops at PartialAuth; there is no
        // RecordNo or Frequency element.
        StringBuilder sb = new StringBuilder();
        // InvoiceNo takes referenceCode and RefNo takes deviceId. The Amount block is written
        // inline with only Purchase, so no Gratuity can appear.
        sb.append(open())
                .append(tag("OperationMode", operationMode))
                .append(tag("MerchantID", merchantId))
                .append(tag("POSPackageID", packageId))
                .append(tag("TranCode", "EMVReturn"))
                .append(tag("SecureDevice", securedevice))
                .append(tag("PinPadIpAddress", ipAddress))
                .append(tag("PinPadIpPort", port))
                .append(tag("InvoiceNo", referenceCode))
                .append(tag("RefNo", deviceId))
                .append("  <Amount>\n")
                .append("    <Purchase>").append(escapeXml(amount)).append("</Purchase>\n")
                .append("  </Amount>\n")
                .append(tag("SequenceNo", sequenceNo))
                .append("  <PartialAuth>Allow</PartialAuth>\n")
                .append(close());
        // The amount is escaped like the other values, so a null amount gives an empty Purchase
        // element.
        return sb.toString();
    }

    /**
     * Build an EMVPadReset request XML.
     */
    public static String buildEMVPadReset(
            String merchantId, String securedevice, String ipAddress, String port,
            String referenceCode, String operationMode, String packageId) {

        // A reset carries no invoice or amount data, only routing fields, the sequence number and
        // the form setting.
        StringBuilder sb = new StringBuilder();
        // SequenceNo is filled from the referenceCode parameter. UseForms Suppressed is the only
        // element this request has beyond the routing fields.
        sb.append(open())
                .append(tag("OperationMode", operationMode))
                .append(tag("MerchantID", merchantId))
                .append(tag("POSPackageID", packageId))
                .append(tag("TranCode", "EMVPadReset"))
                .append(tag("SecureDevice", securedevice))
                .append(tag("PinPadIpAddress", ipAddress))
                .append(tag("PinPadIpPort", port))
                .append(tag("SequenceNo", referenceCode))
                .append(tag("UseForms", "Suppressed"))
                .append(close());
        // The returned string has the same Transaction envelope as the sale requests.
        return sb.toString();
    }

    /**
     * Build an EMVParamDownload request XML.
     */
    public static String buildEMVParamDownload(
            String merchantId, String securedevice, String ipAddress, String port,
            String referenceCode, String operationMode, String packageId) {

        // Identical to buildEMVPadReset apart from the TranCode and the missing UseForms element.
        StringBuilder sb = new StringBuilder();
        // As in the pad reset, the referenceCode argument fills SequenceNo.
        sb.append(open())
                .append(tag("OperationMode", operationMode))
                .append(tag("MerchantID", merchantId))
                .append(tag("POSPackageID", packageId))
                .append(tag("TranCode", "EMVParamDownload"))
                .append(tag("SecureDevice", securedevice))
                .append(tag("PinPadIpAddress", ipAddress))
                .append(tag("PinPadIpPort", port))
                .append(tag("SequenceNo", referenceCode))
                .append(close());
        // No amount or invoice elements are written for a parameter download.
        return sb.toString();
    }

    /**
     * Voids a prior sale named by its RecordNo, AuthCode, AcqRefData and optional ProcessData.
     * hasTip alone decides whether Gratuity is written.
     */
    public static String buildVoidSaleByRecordNo(
            String merchantId,
            String secureDevice,
            String ipAddress,
            String port,
            String invoiceNo,
            String refNo,
            String amount,
            String gratuity,
            String authCode,
            String recordNo,
            String acqRefData,
            String processData,
            String sequenceNo,
            String operationMode,
            String packageId,
            boolean hasTip) {

        // The same body layout is shared with the return, adjust and pre-auth capture builders
        // below; only TranCode and the Amount contents differ.
        StringBuilder sb = new StringBuilder();
        // Gratuity is emitted when hasTip is true even if gratuity is null, giving an empty
        // element. ProcessData is left out entirely when null or empty, whereas a tag() call would
        // emit an empty element. Frequency comes before SequenceNo here, unlike the EMV requests.
        sb.append(open())
                .append(tag("OperationMode", operationMode))
                .append(tag("MerchantID", merchantId))
                .append(tag("POSPackageID", packageId))
                .append("  <TranType>Credit</TranType>\n")
                .append(tag("TranCode", "VoidSaleByRecordNo"))
                .append(tag("SecureDevice", secureDevice))
                .append(tag("PinPadIpAddress", ipAddress))
                .append(tag("PinPadIpPort", port))
                .append(tag("InvoiceNo", invoiceNo))
                .append(tag("RefNo", refNo))
                .append(tag("AuthCode", authCode))
                .append("  <Amount>\n")
                .append("    <Purchase>").append(escapeXml(amount)).append("</Purchase>\n")
                .append(hasTip ? "<Gratuity>" + escapeXml(gratuity) + "</Gratuity>\n" : "")
                .append("  </Amount>\n")
                .append(tag("RecordNo", recordNo))
                .append(tag("AcqRefData", acqRefData))
                .append((processData != null && !processData.isEmpty())
                        ? "  <ProcessData>" + escapeXml(processData) + "</ProcessData>\n" : "")
                .append("  <Frequency>OneTime</Frequency>\n")
                .append(tag("SequenceNo", sequenceNo))
                .append(close());
        // The string holds one complete Transaction request ending at </TStream>.
        return sb.toString();
    }

    /**
     * InvoiceNo takes referenceCode and RefNo takes deviceId. The original sale is named by
     * AuthCode, Purchase, the optional Gratuity, RecordNo, AcqRefData and ProcessData, with the
     * same tip and ProcessData rules as the void.
     */
    public static String buildReturnByRecordNo(
            String merchantId,
            String secureDevice,
            String ipAddress,
            String port,
            String referenceCode,
            String deviceId,
            String amount,
            String originalAuthorized,
            String gratuity,
            String authCode,
            String recordNo,
            String acqRefData,
            String processData,
            String sequenceNo,
            String operationMode,
            String packageId,
            boolean hasTip) {

        // The body matches buildVoidSaleByRecordNo element for element; only TranCode and which
        // arguments feed InvoiceNo and RefNo differ.
        StringBuilder sb = new StringBuilder();
        // Gratuity depends only on hasTip. ProcessData is skipped when null or empty.
        sb.append(open())
                .append(tag("OperationMode", operationMode))
                .append(tag("MerchantID", merchantId))
                .append(tag("POSPackageID", packageId))
                .append("  <TranType>Credit</TranType>\n")
                .append(tag("TranCode", "ReturnByRecordNo"))
                .append(tag("SecureDevice", secureDevice))
                .append(tag("PinPadIpAddress", ipAddress))
                .append(tag("PinPadIpPort", port))
                .append(tag("InvoiceNo", referenceCode))
                .append(tag("RefNo", deviceId))
                .append(tag("AuthCode", authCode))
                .append("  <Amount>\n")
                .append("    <Purchase>").append(escapeXml(amount)).append("</Purchase>\n")
                .append(hasTip ? "<Gratuity>" + escapeXml(gratuity) + "</Gratuity>\n" : "")
                .append("  </Amount>\n")
                .append(tag("RecordNo", recordNo))
                .append(tag("AcqRefData", acqRefData))
                .append((processData != null && !processData.isEmpty())
                        ? "  <ProcessData>" + escapeXml(processData) + "</ProcessData>\n" : "")
                .append("  <Frequency>OneTime</Frequency>\n")
                .append(tag("SequenceNo", sequenceNo))
                .append(close());
        // The result ends at </TStream> like the other Transaction requests.
        return sb.toString();
    }

    /**
     * Adjusts a recorded sale. It takes the same arguments as buildReturnByRecordNo, and its
     * Amount block also carries the originally authorized amount.
     */
    public static String buildAdjustByRecordNo(
            String merchantId,
            String secureDevice,
            String ipAddress,
            String port,
            String referenceCode,
            String deviceId,
            String amount,
            String originalAuthorized,
            String gratuity,
            String authCode,
            String recordNo,
            String acqRefData,
            String processData,
            String sequenceNo,
            String operationMode,
            String packageId,
            boolean hasTip) {

        // InvoiceNo takes referenceCode and RefNo takes deviceId, as in the return builder.
        StringBuilder sb = new StringBuilder();
        // Inside Amount the order is Purchase, the optional Gratuity when hasTip is true, then
        // OriginalAuthorized. OriginalAuthorized is always written, and is empty when
        // originalAuthorized is null.
        sb.append(open())
                .append(tag("OperationMode", operationMode))
                .append(tag("MerchantID", merchantId))
                .append(tag("POSPackageID", packageId))
                .append("  <TranType>Credit</TranType>\n")
                .append(tag("TranCode", "AdjustByRecordNo"))
                .append(tag("SecureDevice", secureDevice))
                .append(tag("PinPadIpAddress", ipAddress))
                .append(tag("PinPadIpPort", port))
                .append(tag("InvoiceNo", referenceCode))
                .append(tag("RefNo", deviceId))
                .append(tag("AuthCode", authCode))
                .append("  <Amount>\n")
                .append("    <Purchase>").append(escapeXml(amount)).append("</Purchase>\n")
                .append(hasTip ? "<Gratuity>" + escapeXml(gratuity) + "</Gratuity>\n" : "")
                .append("    <OriginalAuthorized>").append(escapeXml(originalAuthorized)).append("</OriginalAuthorized>\n")
                .append("  </Amount>\n")
                .append(tag("RecordNo", recordNo))
                .append(tag("AcqRefData", acqRefData))
                .append((processData != null && !processData.isEmpty())
                        ? "  <ProcessData>" + escapeXml(processData) + "</ProcessData>\n" : "")
                .append("  <Frequency>OneTime</Frequency>\n")
                .append(tag("SequenceNo", sequenceNo))
                .append(close());
        // Apart from TranCode and OriginalAuthorized, the output equals the return-by-record
        // request for the same arguments.
        return sb.toString();
    }

    /**
     * Build a BatchClose request XML.
     */
    public static String buildBatchClose(String merchantId, String securedevice, String ipAddress, String port,
                                         String sequence_no, String operationMode, String packageId,
                                         String batch_no, String batch_item_count, String net_batch_total) {
        // Batch requests use the Admin envelope, so the result is wrapped in Admin inside TStream
        // rather than Transaction.
        StringBuilder sb = new StringBuilder();
        // TranType Administrative comes after SequenceNo here. BatchNo, BatchItemCount and
        // NetBatchTotal are passed as strings and escaped like any other value, so the caller does
        // the formatting.
        sb.append(openAdmin())
                .append(tag("OperationMode", operationMode))
                .append(tag("MerchantID", merchantId))
                .append(tag("POSPackageID", packageId))
                .append(tag("TranCode", "BatchClose"))
                .append(tag("SecureDevice", securedevice))
                .append(tag("PinPadIpAddress", ipAddress))
                .append(tag("PinPadIpPort", port))
                .append(tag("SequenceNo", sequence_no))
                .append(tag("TranType", "Administrative"))
                .append(tag("BatchNo", batch_no))
                .append(tag("BatchItemCount", batch_item_count))
                .append(tag("NetBatchTotal", net_batch_total))
                .append(closeAdmin());
        // The document ends with closeAdmin(), which closes Admin and then TStream.
        return sb.toString();
    }

    /**
     * Build a BatchSummary request XML.
     */
    public static String buildBatchSummary(String merchantId, String securedevice, String ipAddress, String port,
                                           String sequence_no, String operationMode, String packageId,
                                           String instantFunding) {
        // Same Admin envelope and field order as buildBatchClose, without the three batch total
        // fields.
        StringBuilder sb = new StringBuilder();
        // Administrative is the last element before the envelope closes.
        sb.append(openAdmin())
                .append(tag("OperationMode", operationMode))
                .append(tag("MerchantID", merchantId))
                .append(tag("POSPackageID", packageId))
                .append(tag("TranCode", "BatchSummary"))
                .append(tag("SecureDevice", securedevice))
                .append(tag("PinPadIpAddress", ipAddress))
                .append(tag("PinPadIpPort", port))
                .append(tag("SequenceNo", sequence_no))
                .append(tag("TranType", "Administrative"))
                .append(closeAdmin());
        // Returns the summary request with no batch numbers in it.
        return sb.toString();
    }

    /**
     * Build a DeviceVersion request XML.
     */
    public static String buildDeviceVersion(String merchantId, String ipAddress, String port,
                                            String secureDevice, String sequence_no,
                                            String packageId) {
        // This request carries no OperationMode element, unlike the other Transaction builders.
        StringBuilder sb = new StringBuilder();
        // SequenceNo is written before the pin pad address and port here, the reverse of the other
        // builders' order.
        sb.append(open())
                .append(tag("MerchantID", merchantId))
                .append(tag("POSPackageID", packageId))
                .append(tag("TranCode", "DeviceVersion"))
                .append(tag("SecureDevice", secureDevice))
                .append(tag("SequenceNo", sequence_no))
                .append(tag("PinPadIpAddress", ipAddress))
                .append(tag("PinPadIpPort", port))
                .append(close());
        // The result ends at </TStream> like the other Transaction requests.
        return sb.toString();
    }

    /**
     * Build a VoidByInvoiceNo request XML.
     */
    public static String buildVoidByInvoiceNo(
            String merchantId,
            String secureDevice,
            String ipAddress,
            String port,
            String referenceCode,
            String deviceId,
            String amount,
            String invoiceNo,
            String sequenceNo,
            String operationMode,
            String packageId) {

        // Voids a sale by its invoice, with no record reference, auth code or tip.
        StringBuilder sb = new StringBuilder();
        // InvoiceNo takes referenceCode and RefNo takes deviceId. TranType Credit is written
        // through tag() rather than as a literal line. The Amount block holds only Purchase.
        sb.append(open())
                .append(tag("OperationMode", operationMode))
                .append(tag("MerchantID", merchantId))
                .append(tag("POSPackageID", packageId))
                .append(tag("TranType", "Credit"))
                .append(tag("TranCode", "VoidByInvoiceNo"))
                .append(tag("SecureDevice", secureDevice))
                .append(tag("PinPadIpAddress", ipAddress))
                .append(tag("PinPadIpPort", port))
                .append(tag("InvoiceNo", referenceCode))
                .append(tag("RefNo", deviceId))
                .append("  <Amount>\n")
                .append("    <Purchase>").append(escapeXml(amount)).append("</Purchase>\n")
                .append("  </Amount>\n")
                .append(tag("SequenceNo", sequenceNo))
                .append(close());
        // The void request needs no Frequency or PartialAuth element.
        return sb.toString();
    }

    /**
     * Build a PrintReceipt request XML.
     */
    public static String buildPrintReceipt(
            String merchantId,
            String secureDevice,
            String ipAddress,
            String port,
            String amount,
            String sequenceNo,
            String operationMode,
            String packageId) {

        // The amount argument is appended verbatim, not through tag() or escapeXml. Whatever text
        // the caller passes lands between PinPadIpPort and SequenceNo exactly as given, and a null
        // prints as the text null.
        StringBuilder sb = new StringBuilder();
        // No invoice, RefNo or record fields are sent for a receipt print.
        sb.append(open())
                .append(tag("OperationMode", operationMode))
                .append(tag("MerchantID", merchantId))
                .append(tag("POSPackageID", packageId))
                .append(tag("TranCode", "PrintReceipt"))
                .append(tag("SecureDevice", secureDevice))
                .append(tag("PinPadIpAddress", ipAddress))
                .append(tag("PinPadIpPort", port))
                .append(amount)
                .append(tag("SequenceNo", sequenceNo))
                .append(close());
        // Returns the print request in the Transaction envelope.
        return sb.toString();
    }

    /**
     * Raises an existing authorization named by RecordNo, AuthCode, AcqRefData and optional
     * ProcessData. The Amount block states the original, the last authorized and the increment
     * amounts instead of a Purchase.
     */
    public static String buildIncrementalAuthByRecordNo(
            String merchantId,
            String secureDevice,
            String ipAddress,
            String port,
            String invoiceNo,
            String refNo,
            String originalAmount,
            String originalAmount2,
            String authCode,
            String recordNo,
            String acqRefData,
            String processData,
            String sequenceNo,
            String operationMode,
            String packageId,
            String lastAuthorized,
            String increment) {

        // The layout follows buildVoidSaleByRecordNo except inside Amount.
        StringBuilder sb = new StringBuilder();
        // OriginalAuthorized takes originalAmount. All three amount elements are always written,
        // so a null argument gives an empty element. ProcessData is omitted when null or empty.
        sb.append(open())
                .append(tag("OperationMode", operationMode))
                .append(tag("MerchantID", merchantId))
                .append(tag("POSPackageID", packageId))
                .append("<TranType>Credit</TranType>\n")
                .append(tag("TranCode", "IncrementalAuthByRecordNo"))
                .append(tag("SecureDevice", secureDevice))
                .append(tag("PinPadIpAddress", ipAddress))
                .append(tag("PinPadIpPort", port))
                .append(tag("InvoiceNo", invoiceNo))
                .append(tag("RefNo", refNo))
                .append(tag("AuthCode", authCode))
                .append("  <Amount>\n")
                .append("    <OriginalAuthorized>").append(escapeXml(originalAmount)).append("</OriginalAuthorized>\n")
                .append("    <LastAuthorized>").append(escapeXml(lastAuthorized)).append("</LastAuthorized>\n")
                .append("    <Increment>").append(escapeXml(increment)).append("</Increment>\n")
                .append("  </Amount>\n")
                .append(tag("RecordNo", recordNo))
                .append(tag("AcqRefData", acqRefData))
                .append((processData != null && !processData.isEmpty())
                        ? "  <ProcessData>" + escapeXml(processData) + "</ProcessData>\n" : "")
                .append("  <Frequency>OneTime</Frequency>\n")
                .append(tag("SequenceNo", sequenceNo))
                .append(close());
        // Returns one complete Transaction request.
        return sb.toString();
    }

    /**
     * Captures a pre-authorization by its record data. The arguments and output follow
     * buildVoidSaleByRecordNo exactly apart from the TranCode.
     */
    public static String buildPreAuthCaptureByRecordNo(
            String merchantId, String secureDevice, String ipAddress, String port,
            String invoiceNo, String refNo, String amount, String gratuity,
            String authCode, String recordNo, String acqRefData, String processData,
            String sequenceNo, String operationMode, String packageId, boolean hasTip) {

        // Gratuity depends only on hasTip, and ProcessData is skipped when null or empty.
        StringBuilder sb = new StringBuilder();
        // Element order: routing fields, InvoiceNo, RefNo, AuthCode, Amount, record fields,
        // Frequency and then SequenceNo.
        sb.append(open())
                .append(tag("OperationMode", operationMode))
                .append(tag("MerchantID", merchantId))
                .append(tag("POSPackageID", packageId))
                .append("  <TranType>Credit</TranType>\n")
                .append(tag("TranCode", "PreAuthCaptureByRecordNo"))
                .append(tag("SecureDevice", secureDevice))
                .append(tag("PinPadIpAddress", ipAddress))
                .append(tag("PinPadIpPort", port))
                .append(tag("InvoiceNo", invoiceNo))
                .append(tag("RefNo", refNo))
                .append(tag("AuthCode", authCode))
                .append("  <Amount>\n")
                .append("    <Purchase>").append(escapeXml(amount)).append("</Purchase>\n")
                .append(hasTip ? "<Gratuity>" + escapeXml(gratuity) + "</Gratuity>\n" : "")
                .append("  </Amount>\n")
                .append(tag("RecordNo", recordNo))
                .append(tag("AcqRefData", acqRefData))
                .append((processData != null && !processData.isEmpty())
                        ? "  <ProcessData>" + escapeXml(processData) + "</ProcessData>\n" : "")
                .append("  <Frequency>OneTime</Frequency>\n")
                .append(tag("SequenceNo", sequenceNo))
                .append(close());
        // The string ends at </TStream>.
        return sb.toString();
    }

    /**
     * The mirror of buildIncrementalAuthByRecordNo. The Amount block carries Decrement instead of
     * Increment, and everything else is laid out the same way.
     */
    public static String buildPartialReversalByRecordNo(
            String merchantId, String secureDevice, String ipAddress, String port,
            String invoiceNo, String refNo, String originalAmount, String originalAmount2,
            String authCode, String recordNo, String acqRefData, String processData,
            String sequenceNo, String operationMode, String packageId,
            String lastAuthorized, String decrement) {

        // OriginalAuthorized again takes originalAmount.
        StringBuilder sb = new StringBuilder();
        // OriginalAuthorized, LastAuthorized and Decrement are always written inside Amount.
        // ProcessData is added only when non-empty.
        sb.append(open())
                .append(tag("OperationMode", operationMode))
                .append(tag("MerchantID", merchantId))
                .append(tag("POSPackageID", packageId))
                .append("<TranType>Credit</TranType>\n")
                .append(tag("TranCode", "PartialReversalByRecordNo"))
                .append(tag("SecureDevice", secureDevice))
                .append(tag("PinPadIpAddress", ipAddress))
                .append(tag("PinPadIpPort", port))
                .append(tag("InvoiceNo", invoiceNo))
                .append(tag("RefNo", refNo))
                .append(tag("AuthCode", authCode))
                .append("  <Amount>\n")
                .append("    <OriginalAuthorized>").append(escapeXml(originalAmount)).append("</OriginalAuthorized>\n")
                .append("    <LastAuthorized>").append(escapeXml(lastAuthorized)).append("</LastAuthorized>\n")
                .append("    <Decrement>").append(escapeXml(decrement)).append("</Decrement>\n")
                .append("  </Amount>\n")
                .append(tag("RecordNo", recordNo))
                .append(tag("AcqRefData", acqRefData))
                .append((processData != null && !processData.isEmpty())
                        ? "  <ProcessData>" + escapeXml(processData) + "</ProcessData>\n" : "")
                .append("  <Frequency>OneTime</Frequency>\n")
                .append(tag("SequenceNo", sequenceNo))
                .append(close());
        // Returns the reversal request in the Transaction envelope.
        return sb.toString();
    }

    /**
     * Returns a fixed device list that depends on no input, so every call yields the same string.
     */
    public static String buildGetDeviceInfo() {
        // The content is a literal and not caller data, so no escaping is applied.
        StringBuilder sb = new StringBuilder();
        // A Java text block drops the common leading indentation. Because the closing quotes sit
        // on the last content line, no newline follows </SecureDevice2>, and </Devices> comes
        // directly after it on the same line.
        sb.append(openDevice())
                .append("""
                        <SecureDevice1>
                            <Description1>PAX A35 - Torvizo E2E</Description1>
                            <Interface1>USB/HID/Bluetooth</Interface1>
                            <SecureDeviceID1>EMV_A35_TORVIZO_E2E</SecureDeviceID1>
                        </SecureDevice1>
                        <SecureDevice2>
                            <Description2>PAX A920Pro - Torvizo E2E</Description2>
                            <Interface2>USB/HID/Bluetooth</Interface2>
                            <SecureDeviceID2>EMV_A920PRO_TORVIZO_E2E</SecureDeviceID2>
                        </SecureDevice2>""")
                .append(closeDevice());
        // The result ends with a newline after </Devices>, which closeDevice() supplies.
        return sb.toString();
    }

}
