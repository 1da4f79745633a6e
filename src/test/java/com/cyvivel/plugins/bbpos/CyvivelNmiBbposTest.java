/*
 * Runs card payments through the CyvivelNmiBbpos plugin: connect sets the reader and card
 * properties, builds the App, pairs the readers, initialises the library and waits until the
 * reader is ready. Answers wrap JSON in parentheses. call returns a method's own first answer and
 * parks the others in skipped. last merges those with everything arriving until the app settles
 * and returns the latest answer to a method. The gateway and TMS StandIns are shared by the class,
 * and the library is disposed after each test.
 */
package com.cyvivel.plugins.bbpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvivel.pos.App;
import com.cyvivel.pos.StandIn;
import com.tellalix.chipdnamobile.ChipDnaMobile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import timber.log.Timber;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The CyvivelNmiBbpos card jobs through the app as it starts: the paired CHB reader (reader SDK
 * stand-in, BbposReaders) configured by the TMS stand-in, payments to the gateway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CyvivelNmiBbposTest {

    private static final String READER = "CHB3012345678";
    private static final String CARDS = "examples/cards/";
    private static StandIn gateway;
    private static StandIn tms;

    private App app;
    /**
     * Answers call passed over while waiting for its own; the next last() reads them first, so a
     * result that arrived early is not lost.
     */
    private final List<String> skipped = new ArrayList<>();

    @BeforeClass
    public static void startServers() throws Exception {
        gateway = new StandIn("stubs/devices/tls/gateway.p12", "GatewayServer", "0");
        // The TMS StandIn gets the gateway's https address, cut from the gateway's started line,
        // so configured readers send payments to that gateway.
        tms = new StandIn("stubs/devices/tls/tms.p12", "TmsServer", "443", gateway.started.substring(gateway.started.indexOf("https://")));
    }

    @AfterClass
    public static void stopServers() throws Exception {
        gateway.stop();
        tms.stop();
    }

    /** Starts the app with the cards to present in turn, and connects the reader. */
    private void connect(String... cards) throws Exception {
        // Set before BbposReaders.run, which reads the reader names; card files are joined with
        // commas and presented in turn, one per card read.
        System.setProperty("bbdevice.readers", READER);
        System.setProperty("bbdevice.cards", String.join(",", cards));
        app = new App();
        new BbposReaders().run();
        // The library plants its file logger, which makes the database's directory, once per
        // process: without this every test would share the first test's transaction register.
        Timber.uprootAll();
        assertEquals("SUCCESS", data(call("initialiseNMI", "{\"apiKey\":\"KEY123\",\"password\":\"s3cret-pw\",\"testAccount\":true}")).getString("value"));
        // connectPinPad answers more than once, so its result is the last answer after settling,
        // which must be READY FOR TRANSACTIONS.
        app.call("CyvivelNmiBbpos", "connectPinPad", "{\"name\":\"" + READER + "\",\"connectionType\":\"BLUETOOTH_LE_CONNECTION_TYPE\"}");
        assertEquals("READY FOR TRANSACTIONS", data(last("connectPinPad")).getString("value"));
    }

    @After
    public void stop() {
        // The library instance belongs to the process; disposing it lets the next test's
        // initialiseNMI start it afresh.
        if (ChipDnaMobile.isInitialized()) {
            ChipDnaMobile.dispose(null);
        }
        System.clearProperty("bbdevice.readers");
        System.clearProperty("bbdevice.cards");
    }

    private static JSONObject json(String answer) throws Exception {
        // Keeps the text between the first '(' and the last ')', the JSON object an answer wraps.
        return new JSONObject(answer.substring(answer.indexOf('(') + 1, answer.lastIndexOf(')')));
    }

    private static JSONObject data(String answer) throws Exception {
        return json(answer).getJSONObject("data");
    }

    private static String error(String answer) throws Exception {
        return json(answer).getJSONObject("error").getString("message");
    }

    /** Calls a method and returns its own first answer (a running sale may answer meanwhile). */
    private String call(String method, String options) throws Exception {
        app.call("CyvivelNmiBbpos", method, options);
        // Loops until an answer names this method; answers from a running sale or other method go
        // to skipped.
        while (true) {
            String answer = app.answer(20000);
            if (answer.contains("\"methodName\":\"" + method + "\"")) {
                return answer;
            }
            skipped.add(answer);
        }
    }

    /** The last answer to a method once what the calls started has settled. */
    private String last(String method) {
        // skipped answers come first, then everything until settle returns, so the last match is
        // the latest answer; skipped is cleared so no answer is used twice.
        List<String> answers = new ArrayList<>(skipped);
        skipped.clear();
        answers.addAll(app.settle(3000, 60000));
        String last = null;
        for (String answer : answers) {
            if (answer.contains("\"methodName\":\"" + method + "\"")) {
                last = answer;
            }
        }
        assertTrue("no answer to " + method + " in " + answers, last != null);
        return last;
    }

    /**
     * Amounts are whole-number strings, e.g. an auth of 2500 with a 300 tip reaches the gateway as
     * 2800.
     */
    private static String sale(String amount, String reference) {
        return "{\"amount\":\"" + amount + "\",\"currency\":\"USD\",\"userReference\":\"" + reference + "\"}";
    }

    private JSONObject payment(String method, String options) throws Exception {
        // Started without call() because the result is only known once everything settles; returns
        // data.value of the last answer.
        app.call("CyvivelNmiBbpos", method, options);
        return data(last(method)).getJSONObject("value");
    }

    @Test
    public void saleIsApprovedWithThePaymentsFieldsAndGetTransactionFindsIt() throws Exception {
        connect(CARDS + "chip-visa.txt");
        JSONObject payment = payment("sale", sale("1000", "REF-1"));
        assertEquals("APPROVED", payment.getString("transactionResult"));
        assertEquals("SALE", payment.getString("transactionType"));
        assertEquals("REF-1", payment.getString("userReference"));
        assertEquals("1000", payment.getString("authorizedAmount"));
        assertTrue(payment.toString(), payment.getString("authCode").matches("\\d{6}"));
        assertTrue(payment.getString("receiptData"), payment.getString("receiptData").contains("Total"));
        assertEquals(payment.getString("cardReference"), payment.getString("cardEaseReference"));
        assertTrue(payment.toString(), payment.getString("transactionDateTimeUtc").matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("JANE DOE", payment.getString("cardHolderName"));
        assertEquals("411111******1111", payment.getString("maskedCardNo"));
        assertEquals("VISA", payment.getString("cardType"));
        assertTrue(payment.toString(), payment.getString("preformattedCustomerReceipt").contains("\nVISA\n"));
        // getTransaction finds the sale by its userReference alone.
        assertEquals("APPROVED", data(call("getTransaction", "{\"userReference\":\"REF-1\"}")).getString("transactionResult"));
    }

    @Test
    public void saleOfACardTheAcquirerRefusesIsRejectedWithItsReason() throws Exception {
        connect(CARDS + "chip-visa-bad-number.txt");
        app.call("CyvivelNmiBbpos", "sale", sale("1300", "REF-2"));
        assertEquals("Do Not Honor", error(last("sale")));
    }

    @Test
    public void authWithASignatureCardIsApprovedOnceTheSignatureIsAcceptedThenConfirmedWithItsTip() throws Exception {
        connect(CARDS + "chip-mastercard-signature.txt");
        app.call("CyvivelNmiBbpos", "auth", sale("2500", "REF-3"));
        // The signature card halts the auth at verification; its latest answer asks for
        // verifySignature, and accepting closes the alert and lets it finish approved.
        assertTrue(data(last("auth")).getBoolean("verifySignature"));
        assertTrue(data(call("signatureConfirmation", "{\"accept\":true}")).getBoolean("closeAlert"));
        JSONObject payment = data(last("auth")).getJSONObject("value");
        assertEquals("APPROVED", payment.getString("transactionResult"));
        assertTrue(payment.toString(), payment.getString("preformattedCustomerReceipt").contains("SIGNATURE VERIFIED"));
        // Empties the gateway's queue so next() returns the confirmation request, not the earlier
        // auth.
        gateway.clear();
        assertEquals("APPROVED", data(call("offlineConfirm", "{\"userReference\":\"REF-3\",\"amount\":\"2500\",\"tipAmount\":\"300\"}"))
                .getString("transactionResult"));
        String conf = gateway.next(5000); // the request the gateway got: the amount with the tip
        // 2500 authorised plus the 300 tip makes 2800.
        assertTrue(conf, conf.contains("<MessageType>Conf</MessageType>") && conf.contains(">2800</Amount>"));
    }

    @Test
    public void aRefusedSignatureDeclinesTheSale() throws Exception {
        connect(CARDS + "chip-mastercard-signature.txt");
        app.call("CyvivelNmiBbpos", "sale", sale("1500", "REF-5"));
        // Waits until the sale halts at signature verification, discarding its answers so far.
        last("sale");
        call("signatureConfirmation", "{\"accept\":false}");
        JSONObject payment = data(last("sale")).getJSONObject("value");
        assertEquals("DECLINED", payment.getString("transactionResult"));
        assertEquals("VOIDED", payment.getString("transactionState")); // the gateway voided its approval
    }

    @Test
    public void captureSignatureTerminatingDuringTheVerificationDeclinesTheSale() throws Exception {
        connect(CARDS + "chip-mastercard-signature.txt");
        app.call("CyvivelNmiBbpos", "sale", sale("1700", "REF-7"));
        last("sale");
        // Terminating during verification has the same outcome as refusing the signature.
        assertTrue(json(call("captureSignature", "{\"terminate\":true}")).getBoolean("success"));
        JSONObject payment = data(last("sale")).getJSONObject("value");
        assertEquals("DECLINED", payment.getString("transactionResult"));
        assertEquals("VOIDED", payment.getString("transactionState"));
    }

    @Test
    public void refundOfOneSaleAndVoidOfAnother() throws Exception {
        // Two card files, one for each sale; the refund takes 400 back from the 1000 sale REF-1,
        // and the void cancels REF-2.
        connect(CARDS + "chip-visa.txt", CARDS + "chip-visa.txt");
        payment("sale", sale("1000", "REF-1"));
        payment("sale", sale("1300", "REF-2"));
        assertEquals("APPROVED", data(call("refund", "{\"userReference\":\"REF-1\",\"amount\":\"400\",\"reference\":\"RF-1\"}"))
                .getJSONObject("value").getString("transactionResult"));
        assertEquals("APPROVED", data(call("voidTransaction", "{\"userReference\":\"REF-2\"}"))
                .getJSONObject("value").getString("transactionResult"));
    }

    @Test
    public void refundWithoutReferenceRefundsTheCard() throws Exception {
        connect(CARDS + "chip-visa.txt");
        JSONObject payment = payment("refundWithoutReference", "{\"amount\":\"700\",\"currency\":\"USD\",\"reference\":\"RF-2\"}");
        assertEquals("APPROVED", payment.getString("transactionResult"));
        assertEquals("REFUND", payment.getString("transactionType"));
    }

    @Test
    public void getCardDetailsReadsTheCardNumber() throws Exception {
        connect(CARDS + "chip-visa.txt");
        app.call("CyvivelNmiBbpos", "getCardDetails", "{}");
        boolean read = false;
        for (String answer : app.settle(3000, 30000)) {
            // Any settled answer carrying the full card number is enough, folded in with |=.
            read |= "4111111111111111".equals(data(answer).optString("cardNumber"));
        }
        assertTrue(read);
    }

    @Test
    public void stopCardReadEndsTheWaitAndFreesTheLibrary() throws Exception {
        // The late card keeps the first read waiting, so stopCardRead ends a read in progress; the
        // second card then lets a sale through, showing the library is free again.
        connect(CARDS + "chip-visa-late.txt", CARDS + "chip-visa.txt");
        app.call("CyvivelNmiBbpos", "getCardDetails", "{}");
        // Gives the read time to start waiting for the card before it is stopped.
        app.settle(2000, 10000);
        assertEquals("CARD PROCESSING", data(call("stopCardRead", "{}")).getString("value"));
        assertEquals("APPROVED", payment("sale", sale("500", "REF-6")).getString("transactionResult"));
    }

    @Test
    public void terminateTransactionEndsASaleWaitingForTheCard() throws Exception {
        connect(CARDS + "chip-visa-late.txt");
        app.call("CyvivelNmiBbpos", "sale", sale("500", "REF-4"));
        app.settle(2000, 10000);
        app.call("CyvivelNmiBbpos", "terminateTransaction", "{}");
        String answers = app.settle(3000, 30000).toString();
        // Both terminateTransaction's own success and the sale's termination message must appear.
        assertTrue(answers, answers.contains("\"methodName\":\"terminateTransaction\",\"success\":true"));
        assertTrue(answers, answers.contains("MERCHANT TERMINATED TRANSACTION"));
    }

    @Test
    public void autoReconnectDeviceConnectsTheReaderAgain() throws Exception {
        // No cards: autoReconnectDevice needs only the paired reader and must bring it back to
        // READY FOR TRANSACTIONS.
        connect();
        app.call("CyvivelNmiBbpos", "autoReconnectDevice", "{\"name\":\"" + READER + "\",\"connectionType\":\"BLUETOOTH_LE_CONNECTION_TYPE\"}");
        assertEquals("READY FOR TRANSACTIONS", data(last("autoReconnectDevice")).getString("value"));
    }
}
