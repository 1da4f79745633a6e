package cordova.plugin.hello_world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvivel.cardreader.CardReaders;
import com.cyvivel.pos.App;
import com.cyvivel.pos.StandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelloWorldTest {

    /**
     * The one reader address the tests open successfully; openDevice with any other deviceId
     * reports Disconnected, as the first test shows.
     */
    private static final String BLE = CardReaders.BLE_READER;
    /**
     * Amounts are in cents: totalSaleAmountStr 1250 shows up in the built EMV request as
     * <Amount>12.50</Amount>.
     */
    private static final String CHECK = "{\"isTdynamo\":true,\"connectionType\":\"BLE\",\"deviceId\":\"" + BLE
            + "\",\"totalSaleAmountStr\":\"1250\",\"paymentGateWay\":\"TSYS\",\"processType\":\"SALE\"}";
    /**
     * Each of "1250" and "TSYS" occurs once in CHECK, so this gives amount 320 and gateway Chase,
     * expected as <Amount>3.20</Amount> and <PaymentGateway>Chase</PaymentGateway> in the swipe
     * test.
     */
    private static final String SWIPE_CHECK = CHECK.replace("1250", "320").replace("TSYS", "Chase");
    /**
     * Stays null when another listener already answered on port 443, so stopGateway then has
     * nothing to stop.
     */
    private static StandIn gateway;
    private App app;
    /**
     * Answers read from app but not yet claimed by answerTo, kept in arrival order.
     */
    private final List<String> pending = new ArrayList<>();

    @BeforeClass
    public static void startGateway() throws Exception {
        try (Socket socket = new Socket()) {
            // A successful connect within 500 ms means a gateway already listens, so the method
            // returns. Any failure, refused or timed out, falls through to starting one.
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return;
        } catch (Exception none) {
            // start one
        }
        // Static, so one instance serves every test in the class until stopGateway.
        gateway = new StandIn(null, "CardGateway");
    }

    @AfterClass
    public static void stopGateway() throws Exception {
        if (gateway != null) {
            gateway.stop();
        }
    }

    @Before
    public void start() {
        // The reader state is the process's; each test starts a new process.
        ReflectionHelpers.setStaticField(PaymentActivity.class, "INSTANCE", null);
        // Set before App and CardReaders are created. stop() clears it together with mtscra.cards,
        // so no test's reader or card list carries into the next.
        System.setProperty("mtscra.readers", BLE);
        app = new App();
        new CardReaders().run();
    }

    @After
    public void stop() {
        System.clearProperty("mtscra.readers");
        System.clearProperty("mtscra.cards");
    }

    private static void cards(String... names) {
        StringBuilder files = new StringBuilder();
        // Builds a comma-separated list in the given order. For example, ("chip-visa",
        // "chip-no-track2") gives examples/cards/chip-visa.txt,examples/cards/chip-no-track2.txt.
        for (String name : names) {
            files.append(files.length() > 0 ? "," : "").append("examples/cards/").append(name).append(".txt");
        }
        System.setProperty("mtscra.cards", files.toString());
    }

    private void exec(String action, String arg) {
        // The plugin always gets a JSON array: the argument as its single element, or an empty
        // array when arg is null.
        app.exec("HelloWorld", action, arg == null ? "[]" : "[" + arg + "]");
    }

    /** The next answer to this action, waiting up to 10 s; other answers stay for later. */
    private String answerTo(String action) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            for (String answer : pending) {
                // Matching through the closing "'," means the action name must match exactly, not
                // just as a prefix of a longer name.
                if (answer.startsWith("cordova.callbackFromNative('HelloWorld." + action + "',")) {
                    // Removing inside the for-each is allowed only because the method returns at
                    // once, before the iterator advances again.
                    pending.remove(answer);
                    return answer;
                }
            }
            // The deadline is checked only after a full scan, so an answer already in pending is
            // still returned once 10 s have passed.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer to " + action + " in " + pending);
            }
            // Fetches one more answer, with 100 ms as the wait, then the loop rescans everything
            // in pending.
            pending.addAll(app.answers(1, 100));
        }
    }

    /** The answer's message (the value handed to the page). */
    private static Object message(String answer) throws Exception {
        // The span runs from the first '[' to the last ']', so brackets inside the message stay
        // inside it. For example, ...,true,1,["Connected"],false); yields ["Connected"], and
        // get(0) is "Connected".
        String args = answer.substring(answer.indexOf('['), answer.lastIndexOf(']') + 1);
        return new JSONArray(args).get(0);
    }

    private static void has(String answer, String... parts) {
        for (String part : parts) {
            assertTrue(answer, answer.contains(part));
        }
    }

    private static String q(String text) {
        // Turns text into a quoted JSON string, so a JSON document or XML can be nested as a
        // string value in another argument.
        return JSONObject.quote(text);
    }

    @Test
    public void openDeviceReportsConnectedThenDisconnected() {
        // getDeviceStatus is sent before openDevice, and its answer, read afterwards, reports the
        // state that openDevice led to.
        exec("getDeviceStatus", null);
        exec("openDevice", "{\"deviceId\":\"" + BLE + "\",\"isForUSB\":false,\"isTdynamo\":true,\"isDeviceChanged\":true}");
        has(answerTo("getDeviceStatus"), "',true,1,[\"Connected\"]");

        exec("getDeviceStatus", null);
        // An address other than BLE gives status Disconnected, and openDevice itself fails with
        // status 9.
        exec("openDevice", "{\"deviceId\":\"00:11:22:DE:AD:00\",\"isForUSB\":false,\"isTdynamo\":true,\"isDeviceChanged\":true}");
        has(answerTo("getDeviceStatus"), "',true,1,[\"Disconnected\"]");
        has(answerTo("openDevice"), "',false,9,[\"Device disconnected\"]");
    }

    @Test
    public void swipeSaleIsApprovedByTheGateway() throws Exception {
        cards("swipe-mastercard");
        exec("initializeMagtek", "{\"check\":" + SWIPE_CHECK + "}");
        // The initializeMagtek answer carries both the built saleRequest and the cardData that the
        // later calls reuse.
        JSONObject swipe = (JSONObject) message(answerTo("initializeMagtek"));
        String saleRequest = swipe.getString("saleRequest");
        has(saleRequest, "<ProcessCardSwipe xmlns=\"http://www.magensa.net/MPPGv3/\">", "<Amount>3.20</Amount>",
                "<Track2>;5555555555554444=29011010000000000000?</Track2>", "<PaymentGateway>Chase</PaymentGateway>");

        // Rebuilding from the returned cardData and the same check must give a sale request
        // identical to the one initializeMagtek built.
        exec("getSwipeRequestData", "{\"cardData\":" + q(swipe.getString("cardData")) + ",\"checkData\":" + q(SWIPE_CHECK) + "}");
        assertEquals(saleRequest, ((JSONObject) message(answerTo("getSwipeRequestData"))).getString("saleRequest"));

        exec("sendSwipeSaleRequestApi", "{\"saleRequest\":" + q(saleRequest) + ",\"cardData\":" + q(swipe.getString("cardData")) + "}");
        JSONObject data = ((JSONObject) message(answerTo("sendSwipeSaleRequestApi"))).getJSONObject("data");
        assertTrue(data.toString(), data.getBoolean("isApproved"));
        assertEquals("3.20", data.getString("amount"));
        // The approved result carries the amount as 3.20 and a token made only of digits.
        assertTrue(data.toString(), data.getString("token").matches("\\d+"));
    }

    @Test
    public void declinedSwipeCarriesTheGatewayMessage() throws Exception {
        // Built locally from a track 2 whose card number ends in 4445 rather than 4444, which the
        // gateway declines with "Invalid card number".
        String declined = new MagtekXMlRequestBuilder().formSaleRequest(track2(";5555555555554445=2901101?"),
                new com.google.gson.Gson().fromJson(CHECK, MagtekCheck.class));
        exec("sendSwipeSaleRequestApi", "{\"saleRequest\":" + q(declined) + "}");
        JSONObject data = ((JSONObject) message(answerTo("sendSwipeSaleRequestApi"))).getJSONObject("data");
        assertEquals(false, data.getBoolean("isApproved"));
        assertEquals("Invalid card number", data.getString("transactionMessage"));
    }

    private static CardInfo track2(String track2) {
        CardInfo card = new CardInfo();
        card.setCardTrack2(track2);
        return card;
    }

    @Test
    public void emvSaleIsApprovedByTheGateway() throws Exception {
        // The first processEMV in this test reads chip-visa and the second reads chip-no-track2,
        // in the order listed here.
        cards("chip-visa", "chip-no-track2");
        // Listening before processEMV lets the status answer report the prompt the EMV process
        // starts with.
        exec("getEMVProcessStatus", "{\"listen\":true}");
        exec("processEMV", "{\"check\":" + CHECK + "}");
        has(answerTo("getEMVProcessStatus"), "\"transactionStatus\":\"INSERT OR SWIPE CARD\"", "\"processType\":\"EMV\"");
        JSONObject emv = (JSONObject) message(answerTo("processEMV"));
        String request = emv.getString("emvSaleRequest");
        has(request, "<ProcessEMVSRED xmlns=\"http://www.magensa.net/MPPGv3/\">", "<Amount>12.50</Amount>",
                "<CardNumber>4111111111111111</CardNumber>", "<CardholderName>DOE JANE</CardholderName>", "<PaymentMode>EMV</PaymentMode>");

        // Rebuilding from the returned card data string and the same check must reproduce the same
        // request.
        exec("getEMVRequestDataForPostAuth", "{\"cardData\":" + q(emv.getString("emvCardDataToString")) + ",\"checkData\":" + q(CHECK) + "}");
        assertEquals(request, ((JSONObject) message(answerTo("getEMVRequestDataForPostAuth"))).getString("emvSaleRequest"));

        exec("sendEmvSaleRequestApi", "{\"emvSaleRequest\":" + q(request) + ",\"emvCardDataToString\":" + q(emv.getString("emvCardDataToString")) + "}");
        JSONObject data = ((JSONObject) message(answerTo("sendEmvSaleRequestApi"))).getJSONObject("data");
        assertTrue(data.toString(), data.getBoolean("isApproved"));
        // Only the last four digits stay: 4111111111111111 becomes twelve asterisks followed by
        // 1111.
        assertEquals("************1111", data.getString("maskedCardNumber"));
        assertTrue(data.toString(), data.getString("referenceId").matches("\\d+"));

        // A chip that gives no track 2 equivalent data: no card number.
        exec("processEMV", "{\"check\":" + CHECK + "}");
        // The second card gives no track 2 equivalent, so processEMV fails before any request is
        // built.
        has(answerTo("processEMV"), "',false,9,[\"Invalid Card Number.\"]");
    }

    @Test
    public void cardNumberReadGivesTheBadgeNumber() throws Exception {
        cards("swipe-access-badge");
        exec("getCardNumverUsingEDynamo", "{\"deviceId\":\"" + BLE + "\",\"isTdynamo\":true,\"connectionType\":\"BLE\"}");
        // The success value is itself a JSON string, so it is parsed a second time.
        JSONObject read = new JSONObject(((JSONObject) message(answerTo("getCardNumverUsingEDynamo"))).getString("success"));
        assertEquals("0004211234", read.getString("cardPAN"));
        // The PAN length counts every digit, including the leading zeros of 0004211234.
        assertEquals(10, read.getInt("cardPANLength"));
    }

    @Test
    public void cancelAndClose() {
        exec("processEMV", "{\"check\":" + CHECK + "}");
        // The settle call makes processEMV be under way before the cancel arrives.
        app.settle(300, 3000);
        exec("cancelTransaction", "{\"reason\":\"cashier\"}");
        // A cancel produces two failures: its own answer and the one that ends the running
        // processEMV.
        has(answerTo("cancelTransaction"), "',false,9,[\"Transaction Cancelled\"]");
        has(answerTo("processEMV"), "',false,9,[\"Cancelled by Host\"]");

        exec("closeMPPGSpinner", "{\"close\":true}");
        has(answerTo("closeMPPGSpinner"), "',false,9,[\"\"]");

        exec("getDeviceStatus", null);
        exec("closeDevice", "{\"isManualClose\":true}");
        has(answerTo("getDeviceStatus"), "',true,1,[\"Disconnected\"]");
        // The device is already closed, so this second close answers with status 9.
        exec("closeDevice", "{\"isManualClose\":true}");
        has(answerTo("closeDevice"), "',false,9,[\"CLOSED DEVICE\"]");
    }

    @Test
    public void gatewayCallsReachTheGateway() throws Exception {
        // %1$s is the operation element, used both for it and for its closing tag, and %2$s is the
        // request body. For example, ("ProcessManualEntry", "<Amount>9.99</Amount>...") gives the
        // manual sale below.
        String soap = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><%1$s xmlns=\""
                + MagtekXMlRequestBuilder.SERVICE_NS + "\"><Request>%2$s</Request></%1$s></soap:Body></soap:Envelope>";
        exec("processManualMagtekCCPayment", "{\"requestXML\":" + q(String.format(soap, "ProcessManualEntry",
                "<Amount>9.99</Amount><CardNumber>4111111111111111</CardNumber>")) + "}");
        String manual = (String) message(answerTo("processManualMagtekCCPayment"));
        has(manual, "<ProcessManualEntryResult><Status>APPROVED</Status>");
        // (?s) lets .* span line breaks. If no <Reference> element is present, the whole answer is
        // left unchanged and later calls would carry it as the id.
        String reference = manual.replaceAll("(?s).*<Reference>(\\d+)</Reference>.*", "$1");

        exec("processIncrementalAuth", "{\"xmlRequest\":" + q(String.format(soap, "ProcessIncrementalAuth",
                "<ReferenceID>" + reference + "</ReferenceID><Amount>2.00</Amount>")) + ",\"processType\":\"IncrementalAuth\"}");
        has((String) message(answerTo("processIncrementalAuth")), "<Status>APPROVED</Status><Message>Approved</Message><Amount>2.00</Amount>");

        // 11.99 is the 9.99 manual sale plus the 2.00 incremental auth on the same reference.
        exec("captureMPPGPayment", "{\"paymentXML\":" + q(String.format(soap, "ProcessReferenceID", "<ReferenceID>" + reference
                + "</ReferenceID><Amount>11.99</Amount>")) + ",\"edynamoInfo\":{\"paymentGateWay\":\"TSYS\"}}");
        has((String) message(answerTo("captureMPPGPayment")), "<ProcessReferenceIDResult><Status>APPROVED</Status>");

        // The void names the payment by reference id for TSYS, by token for other gateways.
        exec("voidOrRefundPayment", "{\"voidData\":" + q("{\"paymentGateWay\":\"TSYS\",\"referenceId\":\"" + reference + "\"}")
                + ",\"transactionType\":\"VOID\"}");
        has((String) message(answerTo("voidOrRefundPayment")), "<ProcessReferenceIDResult><Status>APPROVED</Status>", "<Amount>9.99</Amount>");
        exec("voidOrRefundPayment", "{\"voidData\":" + q("{\"paymentGateWay\":\"Chase\",\"token\":\"" + reference + "\",\"amount\":\"5.00\"}")
                + ",\"transactionType\":\"REFUND\"}");
        has((String) message(answerTo("voidOrRefundPayment")), "<ProcessTokenResult><Status>APPROVED</Status>", "<Amount>5.00</Amount>");
        // A Chase void with a referenceId but no amount is declined with "No amount".
        exec("voidOrRefundPayment", "{\"voidData\":" + q("{\"paymentGateWay\":\"Chase\",\"referenceId\":\"" + reference + "\"}")
                + ",\"transactionType\":\"VOID\"}");
        has((String) message(answerTo("voidOrRefundPayment")), "<Status>DECLINED</Status><Message>No amount</Message>");

        exec("getCardDetailsForLPG", "{\"tempusData\":" + q("<CardDetails><Token>" + reference + "</Token></CardDetails>") + "}");
        has((String) message(answerTo("getCardDetailsForLPG")), "<CardDetailsResponse><Status>APPROVED</Status>");

        exec("processOfflineMagtekPayment", "{\"requestXML\":" + q(String.format(soap, "ProcessCardSwipe",
                "<Amount>7.75</Amount><Track2>;5555555555554444=2901101?</Track2>")) + ",\"requestType\":\"CardSwipe\"}");
        has((String) message(answerTo("processOfflineMagtekPayment")), "<ProcessCardSwipeResult><Status>APPROVED</Status>");

        // Card number 4111111111111112 differs from the approved 4111111111111111 in its last
        // digit and is declined.
        exec("processManualMagtekCCPayment", "{\"tempusData\":" + q("<ManualSale><Amount>9.99</Amount><CardNumber>4111111111111112</CardNumber></ManualSale>") + "}");
        has((String) message(answerTo("processManualMagtekCCPayment")), "<ManualSaleResponse><Status>DECLINED</Status><Message>Invalid card number</Message>");
    }

    @Test
    public void printers() throws Exception {
        // NoLinePrinter puts an empty directory at /dev/usblp0 when it can, so opening the printer
        // fails. end() runs in finally so the directory goes away even if the assertion fails.
        new NoLinePrinter().run();
        try {
            exec("sendToUSBLinePrinter", "{\"printData\":\"RECEIPT 42\\n\"}");
            has(answerTo("sendToUSBLinePrinter"), "',false,9,[\"File not found\"]");
        } finally {
            NoLinePrinter.end();
        }

        // Listens on the loopback address at 9100, the port the plugin connects to for a given
        // ipAddress.
        try (ServerSocket printer = new ServerSocket(9100, 50, InetAddress.getLoopbackAddress())) {
            exec("checkPrinterStatus", "{\"ipAddress\":\"127.0.0.1\"}");
            // The status check only needs the connection to open, so it is accepted and closed at
            // once.
            printer.accept().close();
            has(answerTo("checkPrinterStatus"), "',true,1,[{\"status\":true,\"ipAddress\":\"127.0.0.1\"}]");

            exec("printerTheCommands", "{\"ipAddress\":\"127.0.0.1\",\"printData\":\"\\u001b@TOTAL 12.50\\n\"}");
            // Reads the job to end of stream, so the bytes compared are everything the plugin sent
            // before closing.
            try (Socket job = printer.accept()) {
                assertEquals("\u001b@TOTAL 12.50\n", new String(job.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            }
            has(answerTo("printerTheCommands"), "',true,1,[\"OK\"]");
        }
        // With the listener closed, the status is false and printing fails with "Connection
        // refused".
        exec("checkPrinterStatus", "{\"ipAddress\":\"127.0.0.1\"}");
        has(answerTo("checkPrinterStatus"), "',true,1,[{\"status\":false,\"ipAddress\":\"127.0.0.1\"}]");
        exec("printerTheCommands", "{\"ipAddress\":\"127.0.0.1\",\"printData\":\"TOTAL 12.50\"}");
        has(answerTo("printerTheCommands"), "',false,9,[\"Connection refused\"]");
    }

    @Test
    public void serialAndUsbReaders() {
        exec("getIMEI", null);
        // No IMEI is available under Robolectric, so the answer is "unknown".
        has(answerTo("getIMEI"), "',true,1,[\"unknown\"]");
        exec("getUSBDevices", null);
        String answer = answerTo("getUSBDevices");
        // The device list arrives as a JSON string inside the callback, so its quotes appear
        // escaped.
        has(answer, "\\\"vendorName\\\":\\\"MAGTEK\\\"", "\\\"deviceName\\\":\\\"tDynamo\\\"", "\\\"vendorID\\\":2049");
        // Of the attached USB devices only the reader is expected; the mouse must not be listed.
        assertTrue(answer, !answer.contains("USB Mouse"));
    }
}
