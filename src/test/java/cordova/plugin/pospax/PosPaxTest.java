/*
 * Exercises the PosPax plugin end to end through App.exec, reading each callback with App.answer
 * and matching it either exactly or by substrings. Most tests must call init first, because before
 * initPax the terminal link answers POSLINK NOT INITIALIZED. Some tests steer the run with the
 * poslink.* system properties, which are JVM-wide and are therefore cleared after each test.
 */
package cordova.plugin.pospax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvivel.pos.App;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PosPaxTest {

    private final App app = new App();

    @After
    public void clear() {
        // System properties outlive the test, so without clearing them a card wait, scan result or
        // paper path would carry over into later tests.
        System.clearProperty("poslink.cardWaitMs");
        System.clearProperty("poslink.scan");
        System.clearProperty("poslink.paper");
    }

    /**
     * Must run before any processTransaction or getDeviceSN that is expected to succeed.
     */
    private void init() {
        app.exec("PosPax", "initPax", "[\"init\"]");
        assertEquals("cordova.callbackFromNative('PosPax.initPax',true,1,[\"Init Pax Libs\"],false);", app.answer(5000));
    }

    /**
     * Wraps the request object into the one-element args array and waits up to 10 s, longer than
     * other calls, for the transaction answer.
     */
    private String pay(String request) {
        app.exec("PosPax", "processTransaction", "[" + request + "]");
        return app.answer(10000);
    }

    /**
     * Substring checks only; the full answer is the assertion message, so a failure shows the
     * whole callback.
     */
    private static void has(String answer, String... parts) {
        for (String part : parts) {
            assertTrue(answer, answer.contains(part));
        }
    }

    @Test
    public void initPaxLinksTheAppToTheTerminal() {
        // Before the init the terminal gives no answer: the sale reports the link's message.
        has(pay("{\"processType\":\"SALE\",\"amountStr\":\"100\"}"), "false,9,[{\"errorMessage\":\"POSLINK NOT INITIALIZED\"}]");
        app.exec("PosPax", "getDeviceSN", "[]");
        has(app.answer(5000), "false,9,[{\"message\":\"POSLINK NOT INITIALIZED\"}]");
        init();
        // After init, the same sale that failed before now succeeds.
        has(pay("{\"processType\":\"SALE\",\"amountStr\":\"100\"}"), "true,1,[{\"resultCode\":\"000000\"");
    }

    @Test
    public void getDeviceSNAnswersTheSerial() {
        init();
        app.exec("PosPax", "getDeviceSN", "[]");
        assertEquals("cordova.callbackFromNative('PosPax.getDeviceSN',true,1,[{\"resultCode\":\"000000\",\"resultTxt\":\"OK\",\"SN\":\"STANDIN0001\"}],false);",
                app.answer(5000));
    }

    @Test
    public void saleIsApprovedForTheAmount() {
        init();
        // Tip 150 is sent but approvedAmount still equals amountStr 1000, so the tip is not added
        // into the approved amount.
        has(pay("{\"processType\":\"SALE\",\"amountStr\":\"1000\",\"tip\":\"150\",\"referenceNumber\":\"7\"}"),
                "true,1,[{\"resultCode\":\"000000\",\"resultTxt\":\"OK\",\"approvedAmount\":\"1000\"", "\"message\":\"SALE\"",
                "\"requestedAmount\":\"1000\"", "\"SN\":\"STANDIN0001\"", "\"refNum\":\"");
    }

    @Test
    public void authorize() {
        init();
        has(pay("{\"processType\":\"AUTHORIZE\",\"amountStr\":\"2500\"}"), "true,1,", "\"approvedAmount\":\"2500\"", "\"message\":\"AUTH\"");
    }

    @Test
    public void refund() {
        init();
        has(pay("{\"processType\":\"REFUND\",\"amountStr\":\"500\"}"), "true,1,", "\"approvedAmount\":\"500\"", "\"message\":\"RETURN\"");
    }

    @Test
    public void voidNeedsNoAmount() {
        init();
        String answer = pay("{\"processType\":\"VOID\",\"transactionId\":\"3\"}");
        has(answer, "true,1,", "\"message\":\"VOID\"");
        // A void carries no amount, and its answer must not report one.
        assertTrue(answer, !answer.contains("approvedAmount"));
    }

    @Test
    public void postAuth() {
        init();
        has(pay("{\"processType\":\"POSTAUTH\",\"amountStr\":\"2500\",\"tip\":\"300\",\"transactionId\":\"2\"}"),
                "true,1,", "\"approvedAmount\":\"2500\"", "\"message\":\"POSTAUTH\"");
    }

    @Test
    public void adjust() {
        init();
        has(pay("{\"processType\":\"ADJUST\",\"amountStr\":\"1200\",\"transactionId\":\"1\"}"),
                "true,1,", "\"approvedAmount\":\"1200\"", "\"message\":\"ADJUST\"");
    }

    @Test
    public void declinedSaleAnswersAnError() {
        init();
        // The whole error callback is matched, so the answer may carry only errorMessage, with
        // status 9.
        assertEquals("cordova.callbackFromNative('PosPax.processTransaction',false,9,[{\"errorMessage\":\"DECLINE\"}],false);",
                pay("{\"processType\":\"SALE\",\"amountStr\":\"1013\"}"));
        // A processType the plugin does not know reaches the terminal without a kind.
        has(pay("{\"amountStr\":\"100\"}"), "false,9,[{\"errorMessage\":\"TRANS TYPE NOT SUPPORTED\"}]");
    }

    @Test
    public void retriveReportsTheTransactionOfTheReference() {
        init();
        String sale = pay("{\"processType\":\"SALE\",\"amountStr\":\"900\",\"referenceNumber\":\"R-report\"}");
        // Pulls the digits of refNum out of the sale answer; when there is no match, replaceAll
        // returns the whole answer unchanged and the later refNum check fails.
        String refNum = sale.replaceAll(".*\"refNum\":\"(\\d+)\".*", "$1");
        has(pay("{\"processType\":\"RETRIVE\",\"referenceNumber\":\"R-report\"}"),
                "true,1,[{\"resultCode\":\"000000\"", "\"approvedAmount\":\"900\"", "\"refNum\":\"" + refNum + "\"");
        // A reference that no sale used is reported as NOT FOUND.
        has(pay("{\"processType\":\"RETRIVE\",\"referenceNumber\":\"R-none\"}"), "false,9,[{\"errorMessage\":\"NOT FOUND\"}]");
    }

    @Test
    public void batchClosesTheOpenBatch() {
        init();
        pay("{\"processType\":\"SALE\",\"amountStr\":\"400\",\"referenceNumber\":\"R-batch\"}");
        // Closing the batch removes its transactions, so the earlier reference can no longer be
        // retrieved, and a second close finds 0 transactions.
        has(pay("{\"processType\":\"BATCH\"}"), "true,1,[{\"resultCode\":\"000000\",\"resultTxt\":\"BATCH CLOSED, ", "\"failedCount\":\"0\"");
        has(pay("{\"processType\":\"RETRIVE\",\"referenceNumber\":\"R-batch\"}"), "\"errorMessage\":\"NOT FOUND\"");
        has(pay("{\"processType\":\"BATCH\"}"), "BATCH CLOSED, 0 TRANSACTIONS");
    }

    @Test
    public void cancelAbortsTheSaleThatWaitsForTheCard() {
        init();
        // The long card wait keeps the sale pending; the empty result from answers(1, 2500) proves
        // no answer came within 2.5 s.
        System.setProperty("poslink.cardWaitMs", "8000");
        app.exec("PosPax", "processTransaction", "[{\"processType\":\"SALE\",\"amountStr\":\"800\"}]");
        assertTrue(app.answers(1, 2500).isEmpty());
        app.exec("PosPax", "cancelPaxPaymentProcess", "[\"cancel\"]");
        // The single answer read is the pending processTransaction failing with ABORTED, not an
        // answer to the cancel call.
        assertEquals("cordova.callbackFromNative('PosPax.processTransaction',false,9,[{\"errorMessage\":\"ABORTED\"}],false);",
                app.answer(5000));
    }

    @Test
    public void printToPaxPrintsOnTheTerminal() throws Exception {
        // A temp file stands as the printer's paper; two lines print as each line followed by a
        // newline, and the answer counts them.
        File paper = File.createTempFile("paper", ".txt");
        paper.deleteOnExit();
        System.setProperty("poslink.paper", paper.getPath());
        app.exec("PosPax", "printToPax", "[{\"printData\":\"Order 42\\nTotal 10.00\"}]");
        assertEquals("cordova.callbackFromNative('PosPax.printToPax',true,1,[\"PRINTED 2 LINES\"],false);", app.answer(5000));
        assertEquals("Order 42\nTotal 10.00\n", new String(Files.readAllBytes(paper.toPath()), "UTF-8"));

        // Without printData the plugin reports the JSON lookup message as the error.
        app.exec("PosPax", "printToPax", "[{}]");
        has(app.answer(5000), "false,9,[\"No value for printData\"]");
        // A directory cannot be written as a file, so printing must fail with a PRINTER ERROR
        // answer.
        System.setProperty("poslink.paper", paper.getParent());
        app.exec("PosPax", "printToPax", "[{\"printData\":\"x\"}]");
        has(app.answer(5000), "false,9,[\"PRINTER ERROR: ");
    }

    @Test
    public void startScanOnPaxHandsTheScanToThePage() {
        // The property value "QR_CODE:ORDER-42" comes back split at the colon into format QR_CODE
        // and content ORDER-42.
        System.setProperty("poslink.scan", "QR_CODE:ORDER-42");
        app.exec("PosPax", "startScanOnPax", "[]");
        assertEquals("cordova.callbackFromNative('PosPax.startScanOnPax',true,1,[{\"content\":\"ORDER-42\",\"format\":\"QR_CODE\"}],false);",
                app.answer(5000));
    }
}
