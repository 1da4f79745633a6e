/*
 * Robolectric tests that drive the CyvivelTorvizo plugin through App.call and read each reply with
 * App.answer. Each test builds its options from COMMON, adds RECORD for methods that refer to an
 * earlier payment, and adds its own fields. It then checks both the XML the plugin sent, echoed as
 * data.requestXml, and the fields parsed from the reply. Every test gets a new App. Within one
 * test, later calls can depend on earlier ones, as when the batch summary counts a sale made just
 * before it.
 */
package cyvivel.plugins.torvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Base64;

import com.cyvivel.pos.App;
import com.pax.multilane.dal.impl.DALManager;
import com.torvizo.android.ShadowDsiEMVAndroid;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

/**
 * The CyvivelTorvizo jobs through the app as it starts, answered by the payment library's
 * stand-in (ShadowDsiEMVAndroid) and the terminal's DAL stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CyvivelTorvizoTest {

    /**
     * Written without braces so that call can wrap it and tests can add fields after a comma;
     * operationMode is here too, which is what the device-version test checks is left out.
     */
    private static final String COMMON = "\"merchantId\":\"M100\",\"secureDevice\":\"EMV_A35_TORVIZO_E2E\","
            + "\"ipAddress\":\"127.0.0.1\",\"port\":\"1235\",\"sequenceNo\":\"0010010010\",\"packageId\":\"Cyvivel:1.0\","
            + "\"operationMode\":\"CERT\"";
    /**
     * Begins with a comma so it can follow COMMON directly; it carries the invoice, reference,
     * auth code, record number and acquirer data of an earlier payment, which the by-record
     * methods send back.
     */
    private static final String RECORD = ",\"invoiceNo\":\"42\",\"refNo\":\"000007\",\"authCode\":\"A00007\","
            + "\"recordNo\":\"RN00000007\",\"acqRefData\":\"K7aEb7\",\"processData\":\"|00|7|\"";

    private App app;

    @Before
    public void start() {
        // A new App before each test; the batch test still compares counts before and after rather
        // than assuming an empty batch.
        app = new App();
    }

    /** Calls a method of the plugin and returns the answer's JSON (success, data or error). */
    private JSONObject call(String method, String options) throws Exception {
        // The options are wrapped in braces here, so an empty string sends "{}", as initialize and
        // getSN do.
        app.call("CyvivelTorvizo", method, "{" + options + "}");
        String answer = app.answer(10000);
        // The reply is wrapped in parentheses, and the JSON is the text between the first '(' and
        // the last ')'; with no ')' lastIndexOf gives -1, substring throws and the test fails.
        return new JSONObject(answer.substring(answer.indexOf('(') + 1, answer.lastIndexOf(')')));
    }

    private static String request(JSONObject answer) throws Exception {
        // Only replies that echo the outgoing request have data.requestXml; getJSONObject throws
        // when data is missing.
        return answer.getJSONObject("data").getString("requestXml");
    }

    @Test
    public void saleSendsTheTipOnlyWhenAskedAndReadsTheCardAndReceipt() throws Exception {
        // includeTip true sends the tip, so authorize is 10.00 + 1.50 = 11.50; token true adds the
        // RecordNumberRequested element.
        JSONObject sale = call("doEMVSale", COMMON + ",\"amount\":\"10.00\",\"tip\":\"1.50\",\"includeTip\":true,"
                + "\"invoiceNo\":\"42\",\"manual\":false,\"token\":true");
        JSONObject data = sale.getJSONObject("data");
        assertTrue(sale.getBoolean("success"));
        assertTrue(data.getBoolean("isApproved"));
        assertEquals("11.50", data.getString("authorize"));
        assertEquals("1.50", data.getString("gratuity"));
        assertEquals("42", data.getString("invoiceNo"));
        assertTrue(request(sale).contains("<Gratuity>1.50</Gratuity>"));
        assertTrue(request(sale).contains("<RecordNo>RecordNumberRequested</RecordNo>"));
        assertTrue(data.getString("recordNo").startsWith("RN"));
        assertEquals("A0000000031010", data.getString("aId"));
        assertEquals("E800", data.getString("tsi"));
        assertTrue(data.getString("ccCopy").startsWith("<Line1>.EMVSale</Line1>"));

        // Without includeTip the tip is neither sent nor added, so authorize stays 10.00; manual
        // true prompts for the account number and reports Keyed entry; token false leaves RecordNo
        // out.
        JSONObject keyed = call("doEMVSale", COMMON + ",\"amount\":\"10.00\",\"tip\":\"1.50\",\"invoiceNo\":\"43\","
                + "\"manual\":true,\"token\":false");
        assertFalse(request(keyed).contains("Gratuity"));
        assertFalse(request(keyed).contains("<RecordNo>"));
        assertTrue(request(keyed).contains("<AcctNo>Prompt</AcctNo>"));
        assertEquals("Keyed", keyed.getJSONObject("data").getString("entryMethod"));
        assertEquals("10.00", keyed.getJSONObject("data").getString("authorize"));

        // With invoiceNo and manual left out, the call fails and the error's event names the
        // method; the spelling of that event differs between methods (CatchException here,
        // catchException elsewhere), so each assertion must match its method exactly.
        JSONObject missing = call("doEMVSale", COMMON + ",\"amount\":\"10.00\",\"token\":false");
        assertFalse(missing.getBoolean("success"));
        assertEquals("doEMVSale ---> CatchException", missing.getJSONObject("error").getJSONObject("data").getString("event"));
    }

    @Test
    public void declinedSaleIsNotApproved() throws Exception {
        // A declined reply still carries data, with isApproved false and an empty authCode rather
        // than a missing one.
        JSONObject data = call("doEMVSale", COMMON + ",\"amount\":\"20.13\",\"invoiceNo\":\"44\",\"manual\":false,"
                + "\"token\":false").getJSONObject("data");
        assertFalse(data.getBoolean("isApproved"));
        assertEquals("Declined", data.getString("status"));
        assertEquals("DECLINED", data.getString("message"));
        assertEquals("", data.getString("authCode"));
    }

    @Test
    public void preAuthAlwaysAsksForARecordNumber() throws Exception {
        // token is false, yet a preauth still sends RecordNumberRequested together with a
        // Recurring frequency.
        JSONObject preAuth = call("doEMVPreAuth", COMMON + ",\"amount\":\"30.00\",\"invoiceNo\":\"45\","
                + "\"manual\":false,\"token\":false");
        assertTrue(request(preAuth).contains("<RecordNo>RecordNumberRequested</RecordNo>"));
        assertTrue(request(preAuth).contains("<Frequency>Recurring</Frequency>"));
        assertTrue(preAuth.getJSONObject("data").getBoolean("isApproved"));
        assertTrue(preAuth.getJSONObject("data").getString("recordNo").startsWith("RN"));
    }

    @Test
    public void returnByRecordNoSendsRefNoAuthCodeAndAcqRefData() throws Exception {
        JSONObject back = call("doReturnByRecordNo", COMMON + RECORD + ",\"amount\":\"5.00\",\"tip\":\"1.00\","
                + "\"includeTip\":true,\"originalAuthorized\":\"6.00\"");
        String xml = request(back);
        // The XML is passed as the assertion message, so a failure prints the whole request.
        assertTrue(xml, xml.contains("<InvoiceNo>42</InvoiceNo>") && xml.contains("<RefNo>000007</RefNo>"));
        assertTrue(xml, xml.contains("<AuthCode>A00007</AuthCode>") && xml.contains("<AcqRefData>K7aEb7</AcqRefData>"));
        assertTrue(xml, xml.contains("<RecordNo>RN00000007</RecordNo>"));
        JSONObject data = back.getJSONObject("data");
        // Return, void, adjust, batch-close, pad and print replies report "approved", while sale,
        // preauth, capture and authorization replies report "isApproved".
        assertTrue(data.getBoolean("approved"));
        assertEquals("1.00", data.getString("tip"));
        assertTrue(data.getString("ccCopy").startsWith("<Line1>.ReturnByRecordNo"));
    }

    @Test
    public void returnByInvoiceNeedsIsVoid() throws Exception {
        // isVoid must be present even when false; the noFlag call below shows that leaving it out
        // fails the call.
        JSONObject back = call("doEMVReturn", COMMON + ",\"invoiceNo\":\"46\",\"amount\":\"4.00\",\"refNo\":\"000009\","
                + "\"isVoid\":false");
        assertTrue(request(back).contains("<TranCode>EMVReturn</TranCode>"));
        assertTrue(request(back).contains("<RefNo>000009</RefNo>"));
        assertTrue(back.getJSONObject("data").getBoolean("approved"));
        // The merchant copy carries the returned amount as ".AMOUNT 4.00".
        assertTrue(back.getJSONObject("data").getString("mcCopy").contains(".AMOUNT 4.00"));

        JSONObject noFlag = call("doEMVReturn", COMMON + ",\"invoiceNo\":\"46\",\"amount\":\"4.00\"");
        assertFalse(noFlag.getBoolean("success"));
        assertEquals("doEMVReturn ---> catchException", noFlag.getJSONObject("error").getJSONObject("data").getString("event"));
    }

    @Test
    public void voidsByRecordAndByInvoice() throws Exception {
        JSONObject byRecord = call("doVoidSaleByRecordNo", COMMON + RECORD + ",\"amount\":\"10.00\",\"tip\":\"2.00\","
                + "\"includeTip\":true");
        assertTrue(request(byRecord).contains("<TranCode>VoidSaleByRecordNo</TranCode>"));
        assertTrue(byRecord.getJSONObject("data").getBoolean("approved"));
        // includeTip adds the tip to the voided amount, so the copy shows 10.00 + 2.00 = 12.00.
        assertTrue(byRecord.getJSONObject("data").getString("mcCopy").contains(".AMOUNT 12.00"));

        JSONObject byInvoice = call("doVoidByInvoiceNo", COMMON + RECORD + ",\"amount\":\"10.00\"");
        assertTrue(request(byInvoice).contains("<TranCode>VoidByInvoiceNo</TranCode>"));
        assertTrue(byInvoice.getJSONObject("data").getBoolean("approved"));
    }

    @Test
    public void adjustSendsTheOriginalAuthorizedAndAnswersTheTip() throws Exception {
        JSONObject adjust = call("doAdjustByRecordNo", COMMON + RECORD + ",\"amount\":\"10.00\",\"tip\":\"3.00\","
                + "\"includeTip\":true,\"originalAuthorized\":\"10.00\"");
        // originalAuthorized goes into the request unchanged, and the reply gives the new tip
        // rather than a total.
        assertTrue(request(adjust).contains("<OriginalAuthorized>10.00</OriginalAuthorized>"));
        assertEquals("3.00", adjust.getJSONObject("data").getString("tip"));
        assertTrue(adjust.getJSONObject("data").getBoolean("approved"));
    }

    @Test
    public void captureAnswersInTheSaleShape() throws Exception {
        JSONObject data = call("doPreAuthCaptureByRecordNo", COMMON + RECORD + ",\"amount\":\"25.00\",\"tip\":\"5.00\","
                + "\"includeTip\":true").getJSONObject("data");
        assertTrue(data.getBoolean("isApproved"));
        // Capture replies in the sale shape: authorize is 25.00 + 5.00 = 30.00, and recordNo is
        // RECORD's record number.
        assertEquals("30.00", data.getString("authorize"));
        assertEquals("RN00000007", data.getString("recordNo"));
    }

    @Test
    public void incrementalAuthAndPartialReversalChangeTheLastAuthorized() throws Exception {
        // Both calls start from the same lastAuthorized of 30.00, so each result depends only on
        // its own increment or decrement.
        String auth = COMMON + RECORD + ",\"originalAuthorized\":\"30.00\",\"lastAuthorized\":\"30.00\"";
        JSONObject up = call("doIncrementalAuthByRecordNo", auth + ",\"incrementalAmount\":\"10.00\"");
        assertTrue(request(up).contains("<Increment>10.00</Increment>"));
        // 30.00 + 10.00 = 40.00.
        assertEquals("40.00", up.getJSONObject("data").getString("authorize"));

        JSONObject down = call("doPartialReversalByRecordNo", auth + ",\"decrementAmount\":\"5.00\"");
        assertTrue(request(down).contains("<Decrement>5.00</Decrement>"));
        // 30.00 − 5.00 = 25.00.
        assertEquals("25.00", down.getJSONObject("data").getString("authorize"));
        assertTrue(down.getJSONObject("data").getBoolean("isApproved"));
    }

    @Test
    public void batchSummaryCountsTheSalesAndBatchCloseStartsANewBatch() throws Exception {
        JSONObject before = call("doBatchSummary", COMMON).getJSONObject("data");
        call("doEMVSale", COMMON + ",\"amount\":\"7.00\",\"invoiceNo\":\"47\",\"manual\":false,\"token\":false");
        JSONObject after = call("doBatchSummary", COMMON).getJSONObject("data");
        assertEquals(before.getInt("batchItemCount") + 1, after.getInt("batchItemCount"));
        // The total is compared as a double with a tolerance of 0.001, because the sum 7 goes
        // through floating point.
        assertEquals(before.getDouble("batchTotal") + 7, after.getDouble("batchTotal"), 0.001);

        // The close request takes the batch number, count and total as strings copied from the
        // summary, and NetBatchTotal must repeat that total string exactly.
        JSONObject close = call("doBatchClose", COMMON + ",\"batchNo\":\"" + after.getString("batchNo")
                + "\",\"batchItemCount\":\"" + after.getString("batchItemCount") + "\",\"batchTotal\":\"" + after.getString("batchTotal") + "\"");
        assertTrue(request(close).contains("<NetBatchTotal>" + after.getString("batchTotal") + "</NetBatchTotal>"));
        assertTrue(close.getJSONObject("data").getBoolean("approved"));
        JSONObject next = call("doBatchSummary", COMMON).getJSONObject("data");
        // After a close, the next summary's batch number is one higher and its item count starts
        // again at 0.
        assertEquals(after.getInt("batchNo") + 1, next.getInt("batchNo"));
        assertEquals(0, next.getInt("batchItemCount"));
    }

    @Test
    public void padResetAndParameterDownload() throws Exception {
        JSONObject reset = call("doEMVPadReset", COMMON);
        assertTrue(request(reset).contains("<UseForms>Suppressed</UseForms>"));
        assertTrue(reset.getJSONObject("data").getBoolean("approved"));

        JSONObject download = call("doEMVParamDownload", COMMON);
        assertTrue(request(download).contains("<TranCode>EMVParamDownload</TranCode>"));
        assertTrue(download.getJSONObject("data").getBoolean("approved"));
    }

    @Test
    public void deviceVersionAnswersThePinPadSerial() throws Exception {
        JSONObject version = call("doDeviceVersion", COMMON);
        // Although COMMON has operationMode, the device-version request leaves out the
        // OperationMode element.
        assertFalse(request(version).contains("OperationMode"));
        assertEquals(ShadowDsiEMVAndroid.PIN_PAD_SERIAL, version.getJSONObject("data").getString("serialNumber"));
    }

    @Test
    public void initializeAndDeviceInfoTellWhichTerminalIsConfigured() throws Exception {
        // Called with no options, so the terminal flags in the reply do not come from COMMON.
        JSONObject init = call("initialize", "");
        assertTrue(init.getJSONObject("data").getBoolean("A35"));
        assertFalse(init.getJSONObject("data").getBoolean("A920Pro"));
        JSONObject info = call("getDeviceInfo", "").getJSONObject("data");
        assertEquals(Build.MODEL, info.getString("model"));
        // The device list is expected to contain the same name that COMMON passes as secureDevice.
        assertTrue(info.getString("devices").contains("EMV_A35_TORVIZO_E2E"));
    }

    @Test
    public void receiptPrintSendsThePrintDataAsItIs() throws Exception {
        // printData is put into the request as it stands, markup included, and is not escaped.
        JSONObject print = call("doPrint", COMMON + ",\"printData\":\"<PrintData><Line1>THANK YOU</Line1></PrintData>\"");
        assertTrue(request(print).contains("<PrintData><Line1>THANK YOU</Line1></PrintData>"));
        assertTrue(print.getJSONObject("data").getBoolean("approved"));
    }

    @Test
    public void terminalSerialAndModel() throws Exception {
        assertEquals(DALManager.SERIAL, call("getSN", "").getJSONObject("data").getString("serialNumber"));
        assertEquals(Build.MODEL, call("getDeviceModel", "").getJSONObject("data").getString("model"));
    }

    @Test
    public void sendPrintPrintsTheImage404WideAndRejectsBadBase64() throws Exception {
        // A blank 200 × 120 image, encoded as PNG, is enough to check the size of what gets
        // printed.
        Bitmap image = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        // NO_WRAP keeps the base64 text on one line, so it sits inside the JSON string without
        // line breaks.
        String data = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        assertTrue(call("sendPrint", "\"printData\":\"" + data + "\"").getBoolean("success"));
        // The printed bitmap is 404 wide whatever the source width, while its height stays at the
        // source's 120.
        assertEquals(404, DALManager.LAST.getWidth());
        assertEquals(120, DALManager.LAST.getHeight());

        // With no printData at all, the call fails.
        assertFalse(call("sendPrint", "").getBoolean("success"));
        // A single base64 character cannot be decoded, which produces the catchException event.
        JSONObject bad = call("sendPrint", "\"printData\":\"data:image/png;base64,A\"");
        assertFalse(bad.getBoolean("success"));
        assertEquals("sendPrint ---> catchException", bad.getJSONObject("error").getJSONObject("data").getString("event"));
    }
}
