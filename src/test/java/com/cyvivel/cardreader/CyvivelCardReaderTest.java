/*
 * Robolectric tests that drive the plugin through App.call with a method name and JSON text, and
 * then read the answers the App hands back. Each answer names its callback as
 * "CyvivelCardReader.<method>", so answerTo matches on that string and keeps every other answer in
 * pending for a later call. Before each test the static listener is cleared, mtscra.readers is set
 * to the BLE reader, a new App is created and CardReaders runs; mtscra.cards lists the card files
 * that reads take in order. Status methods such as getDeviceStatus are called before the action
 * they watch, so their answer reports that action's result.
 */
package com.cyvivel.cardreader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.cyvivel.pos.App;
import com.cyvivel.pos.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CyvivelCardReaderTest {

    /**
     * An unclosed JSON prefix: each use appends further keys and the closing brace.
     */
    private static final String BLE = "{\"deviceName\":\"tDynamo-BBCC\",\"connectionType\":\"BLE\",\"deviceId\":\"" + CardReaders.BLE_READER + "\"";
    private App app;
    /**
     * Answers already taken from the app but not yet claimed by answerTo.
     */
    private final List<String> pending = new ArrayList<>();

    @Before
    public void start() {
        // The reader state is the process's; each test starts a new process.
        ReflectionHelpers.setStaticField(CardReaderListener.class, "cardReaderListener", null);
        // Only this address is reachable as a reader, so openDevice with any other deviceId ends
        // disconnected.
        System.setProperty("mtscra.readers", CardReaders.BLE_READER);
        app = new App();
        new CardReaders().run();
    }

    @After
    public void stop() {
        // Both properties are cleared so that no test inherits the readers or card files of
        // another.
        System.clearProperty("mtscra.readers");
        System.clearProperty("mtscra.cards");
    }

    /**
     * cards("a", "b") sets "examples/cards/a.txt,examples/cards/b.txt"; each read takes the next
     * file.
     */
    private static void cards(String... names) {
        StringBuilder files = new StringBuilder();
        for (String name : names) {
            files.append(files.length() > 0 ? "," : "").append("examples/cards/").append(name).append(".txt");
        }
        System.setProperty("mtscra.cards", files.toString());
    }

    /** The next answer to this method, waiting up to 10 s; other answers stay for later. */
    private String answerTo(String method) {
        // The deadline is checked only after a full pass over pending finds nothing.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            for (String answer : pending) {
                if (answer.contains("\"callbackId\":\"CyvivelCardReader." + method + "\"")) {
                    // Removing inside the for-each works only because the method returns straight
                    // after it.
                    pending.remove(answer);
                    return answer;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer to " + method + " in " + pending);
            }
            // Adds whatever the app has answered since the last pass and loops again.
            pending.addAll(app.answers(1, 100));
        }
    }

    private static void has(String answer, String... parts) {
        for (String part : parts) {
            // A plain substring check; on failure the whole answer is the message.
            assertTrue(answer, answer.contains(part));
        }
    }

    @Test
    public void openDeviceReportsConnectedThenDisconnected() {
        // Asked first, so its answer is the status that the following openDevice produces.
        app.call("CyvivelCardReader", "getDeviceStatus", "{}");
        app.call("CyvivelCardReader", "openDevice", BLE + ",\"isDeviceChanged\":true}");
        has(answerTo("getDeviceStatus"), "\"status\":\"Connected\"", "\"retry\":false");

        app.call("CyvivelCardReader", "getDeviceStatus", "{}");
        // This deviceId is not in mtscra.readers, so the status is Disconnected with retry echoed
        // as true, and openDevice fails.
        app.call("CyvivelCardReader", "openDevice", "{\"deviceName\":\"tDynamo\",\"retry\":true,\"deviceId\":\"00:11:22:DE:AD:00\",\"isDeviceChanged\":true}");
        has(answerTo("getDeviceStatus"), "\"status\":\"Disconnected\"", "\"retry\":true");
        has(answerTo("openDevice"), "\"success\":false", "Device disconnected");

        // Without isDeviceChanged, openDevice fails and its message names that key.
        app.call("CyvivelCardReader", "openDevice", BLE + "}");
        has(answerTo("openDevice"), "\"success\":false", "isDeviceChanged");
    }

    @Test
    public void emvSaleAnswersTheCardOfTheArqc() {
        // One file for each startEmvTransaction below, in order; the second read ends in "Invalid
        // Card Number."
        cards("chip-visa", "chip-no-track2");
        app.call("CyvivelCardReader", "getEMVProcessStatus", "{}");
        // amountStr is sent as the number 1250, not as text.
        app.call("CyvivelCardReader", "startEmvTransaction", BLE + ",\"processType\":\"EMV\",\"amountStr\":1250}");
        has(answerTo("getEMVProcessStatus"), "\"status\":\"INSERT OR SWIPE CARD\"", "\"processType\":\"EMV\"");
        // The expected values are those in the chip-visa card file, compared as the plugin writes
        // them.
        has(answerTo("startEmvTransaction"), "\"success\":true", "\"cardNumber\":\"4111111111111111\"",
                "\"cardholderName\":\"DOE JANE\"", "\"expDate\":\"281231\"", "\"ksn\":\"32414142424343000",
                "\"paymentMode\":\"EMV\"", "\"cardInputCode\":\"6\"", "\"cardInputValue\":\"05\"",
                "\"emvCardDataTempus\":\"5F2008444F452F4A414E455F30020201\"", "\"encryptionType\":\"00\"");

        app.call("CyvivelCardReader", "startEmvTransaction", BLE + ",\"processType\":\"EMV\",\"amountStr\":1250}");
        has(answerTo("startEmvTransaction"), "\"success\":false", "Invalid Card Number.");

        // With no amountStr the sale fails, and the message names the missing key.
        app.call("CyvivelCardReader", "startEmvTransaction", BLE + ",\"processType\":\"EMV\"}");
        has(answerTo("startEmvTransaction"), "\"success\":false", "amountStr");
    }

    @Test
    public void swipeAnswersTracksAndMaskedNumber() {
        cards("swipe-mastercard");
        app.call("CyvivelCardReader", "startSwipeTransaction", BLE + ",\"isForCardInfo\":false}");
        // JSON writes "/" as "\/", so the expected name and track strings carry that escape.
        has(answerTo("startSwipeTransaction"), "\"success\":true", "\"cardNo\":\"5555555555554444\"", "\"cardNoLength\":\"16\"",
                "\"cardTrack2\":\";5555555555554444=29011010000000000000?\"", "\"cardName\":\"SMITH\\/ALEX\"",
                "\"maskedCardTrack1\":\"%B555555******4444^SMITH\\/ALEX^", "\"cardServiceCode\":\"101\"", "\"processType\":\"Swipe\"");
    }

    @Test
    public void cancelTransactionWithAndWithoutReader() {
        // With nothing running, cancelling fails.
        app.call("CyvivelCardReader", "cancelTransaction", "{}");
        has(answerTo("cancelTransaction"), "\"success\":false", "TRANSACTION CANCELLED");

        app.call("CyvivelCardReader", "startEmvTransaction", BLE + ",\"processType\":\"EMV\",\"amountStr\":500}");
        // Gives the EMV sale time to start, so the cancel has a transaction to stop; both calls
        // then answer.
        app.settle(300, 3000);
        app.call("CyvivelCardReader", "cancelTransaction", "{}");
        has(answerTo("cancelTransaction"), "\"success\":true", "\"status\":\"TRANSACTION CANCELLED\"");
        has(answerTo("startEmvTransaction"), "\"success\":false", "Cancelled by Host");
    }

    @Test
    public void sendRequestToServerReachesBothGatewaysOrIsOffline() throws Exception {
        // null when something already listens on port 443, in which case that listener is used and
        // not stopped.
        StandIn gateway = startGateway();
        try {
            // The test expects a call with an empty tempusURL still to reach the local gateway and
            // carry its reply.
            app.call("CyvivelCardReader", "sendRequestToServer", "{\"isTempus\":true,\"tempusURL\":\"\",\"processType\":\"EMV\","
                    + "\"requestXML\":\"<Sale><TransactionAmount>12.50</TransactionAmount><CardNumber>4111111111111111</CardNumber></Sale>\"}");
            // The reply XML comes back inside the JSON answer, with "/" escaped, under the key
            // isSucess as the plugin spells it.
            has(answerTo("sendRequestToServer"), "\"isSucess\":true", "<Status>APPROVED<\\/Status>", "<Amount>12.50<\\/Amount>", "<Reference>");

            app.call("CyvivelCardReader", "sendRequestToServer", "{\"isTempus\":false,\"processType\":\"Swipe\",\"requestXML\":"
                    + "\"<soap:Envelope xmlns:soap=\\\"http://schemas.xmlsoap.org/soap/envelope/\\\"><soap:Body><ProcessSwipe>"
                    + "<Amount>3.20</Amount><CardNumber>5555555555554445</CardNumber></ProcessSwipe></soap:Body></soap:Envelope>\"}");
            // A swipe request to the other gateway; for this card number the expected reply is
            // DECLINED.
            has(answerTo("sendRequestToServer"), "\"isSucess\":true", "<ProcessSwipeResult><Status>DECLINED<\\/Status>");

            // A body that is not XML comes back as SERVER ERROR, flagged offline.
            app.call("CyvivelCardReader", "sendRequestToServer", "{\"isTempus\":true,\"tempusURL\":\"https://localhost/PPSAPI\",\"requestXML\":\"not xml\"}");
            has(answerTo("sendRequestToServer"), "\"success\":false", "SERVER ERROR", "\"offline\":true");

            // A host under .invalid cannot be resolved, so the failure names that and is also
            // flagged offline.
            app.call("CyvivelCardReader", "sendRequestToServer", "{\"isTempus\":true,\"tempusURL\":\"https://gateway.offline.invalid/PPSAPI\",\"requestXML\":\"<Sale/>\"}");
            has(answerTo("sendRequestToServer"), "\"success\":false", "Unable to resolve host", "\"offline\":true");
        } finally {
            // Only a gateway this test started is stopped.
            if (gateway != null) {
                gateway.stop();
            }
        }
    }

    /** Starts stubs/devices/CardGateway.java on port 443 unless one already listens there. */
    private static StandIn startGateway() throws Exception {
        try (Socket socket = new Socket()) {
            // Probes the local port with a 500 ms connect timeout; a successful connect means a
            // gateway is already there.
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return null;
        } catch (Exception none) {
            // start one
        }
        return new StandIn(null, "CardGateway");
    }

    @Test
    public void getUsbCardReadersListsTheReaderAsAnArray() {
        app.call("CyvivelCardReader", "getUsbCardReaders", "{}");
        String answer = answerTo("getUsbCardReaders");
        has(answer, "\"devices\":[{", "\"address\":\"\\/dev\\/bus\\/usb\\/001\\/002\"", "\"deviceName\":\"tDynamo\"", "\"vendorID\":2049");
        // The second USB device, of another vendor, must be left out.
        assertTrue(answer, !answer.contains("USB Mouse"));
    }

    @Test
    public void getDeviceListsListsPairedLeDevicesAfterTheScan() {
        app.call("CyvivelCardReader", "getDeviceLists", "{}");
        // The settle and the five seconds of main-looper time let the scan finish before the
        // answer is read.
        app.settle(300, 3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        String answer = answerTo("getDeviceLists");
        // Only the bonded LE reader is listed; the classic device is not.
        has(answer, "\"devices\":[{\"id\":\"00:11:22:AA:BB:CC\",\"name\":\"tDynamo-BBCC\"}]");

        // With the scan permission denied, the same bonded LE reader is still expected in the
        // list.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        app.call("CyvivelCardReader", "getDeviceLists", "{}");
        app.settle(300, 3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        has(answerTo("getDeviceLists"), "\"devices\":[{\"id\":\"00:11:22:AA:BB:CC\",\"name\":\"tDynamo-BBCC\"}]");
    }
}
