/*
 * Tests the CyvivelEvertec plugin against a MockWebServer that plays the terminal's HTTP API and a
 * raw ServerSocket that plays the ECR device. App.call sends a JSON request and App.answer or
 * App.answers collects the JSON callbacks, while started and open pick up the payment screens the
 * plugin launches and drive their buttons. A new terminal server is started and a new App built
 * before each test, and the server is shut down after.
 */
package cyvivel.plugin.evertec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.cyvivel.pos.App;
import com.cyvivel.pos.MainActivity;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CyvivelEvertecTest {

    /**
     * Queued replies are served in FIFO order, one per request, and every request is recorded for
     * takeRequest.
     */
    private final MockWebServer terminal = new MockWebServer();
    private App app;

    @Before
    public void start() throws Exception {
        terminal.start();
        app = new App();
    }

    @After
    public void stop() throws Exception {
        terminal.shutdown();
    }

    /** startTransaction as the page sends it; internal sends to 127.0.0.1 at the terminal's port. */
    private void sale(String type, String request, boolean internal, String extra) {
        // extra is pasted just before the closing brace, so it must be empty or start with a
        // comma, e.g. ,"isRelogon":true; apiKey k1 is what the tests later expect in the API_Key
        // header.
        app.call("CyvivelEvertec", "startTransaction", "{\"requestData\":" + request + ",\"transactionType\":\"" + type
                + "\",\"apiKey\":\"k1\",\"ipAddress\":\"127.0.0.1\",\"port\":\"" + terminal.getPort() + "\",\"internal\":"
                + internal + extra + "}");
    }

    private void reply(String fields) {
        terminal.enqueue(new MockResponse().setBody("{" + fields + "}"));
    }

    /** The next screen started anywhere in the app, waiting for it up to 5 s. */
    public static Intent started() {
        long end = System.currentTimeMillis() + 5000;
        Intent intent;
        // Idles the main looper so startActivity calls posted from background work run; after 5 s
        // without an intent it returns null, and callers then fail on the null.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return intent;
    }

    public static Activity open(Class<? extends Activity> screen, Intent intent) {
        // The intent must target the expected screen before Robolectric creates it and moves it
        // through setup to the resumed state.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Confirm leaves the screen for the launcher activity, closing what stands above it. */
    public static void assertBackToLauncher(Activity screen, boolean clearTop) {
        // Reads the next started intent, so it has to be called after the action that leaves the
        // screen.
        Intent back = started();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(clearTop, (back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void ecrTransactionHandsOnEveryChunkThenDisconnects() throws Exception {
        try (ServerSocket ecr = new ServerSocket(0)) {
            // Filled by the device thread and read once all three chunk answers have arrived.
            StringBuilder received = new StringBuilder();
            Thread device = new Thread(() -> {
                try (Socket s = ecr.accept()) {
                    byte[] buffer = new byte[100];
                    // One read of up to 100 bytes is taken as the whole request.
                    received.append(new String(buffer, 0, s.getInputStream().read(buffer), StandardCharsets.UTF_8));
                    OutputStream out = s.getOutputStream();
                    // The 150 ms pauses make each chunk arrive as its own read, and the test
                    // expects one answer per chunk.
                    for (String chunk : new String[] {"ACK|", "SALE|", "END"}) {
                        out.write(chunk.getBytes(StandardCharsets.UTF_8));
                        out.flush();
                        Thread.sleep(150);
                    }
                    s.getInputStream().read(buffer); // holds the connection until the app closes it
                } catch (Exception ignored) {
                }
            });
            device.start();
            app.call("CyvivelEvertec", "startECRTransaction", "{\"requestData\":\"SALE|1.00\",\"ipAddress\":\"127.0.0.1\",\"port\":"
                    + ecr.getLocalPort() + "}");
            // Three answers, one per chunk, in the order sent.
            List<String> chunks = app.answers(3, 5000);
            assertEquals(3, chunks.size());
            assertTrue(chunks.get(0), chunks.get(0).contains("\"success\":true,\"data\":{\"response\":\"ACK|\"}"));
            assertTrue(chunks.get(2), chunks.get(2).contains("\"response\":\"END\""));
            assertEquals("SALE|1.00", received.toString());

            // disconnect yields two answers: its own and the ECR call's report of the closed
            // socket.
            app.call("CyvivelEvertec", "disconnect", "{}");
            // The read loop also reports the closed socket on the released ECR call, in either order.
            String closed = String.join("\n", app.answers(2, 5000));
            assertTrue(closed, closed.contains("\"methodName\":\"disconnect\",\"success\":true"));
            device.join(5000);
            assertFalse(device.isAlive());
        }
        // Without a port the ECR call must fail.
        app.call("CyvivelEvertec", "startECRTransaction", "{\"requestData\":\"x\",\"ipAddress\":\"127.0.0.1\"}");
        assertTrue(app.answer(5000).contains("\"success\":false"));
    }

    @Test
    public void saleApprovedShowsTheSuccessScreen() throws Exception {
        reply("\"approval_code\":\"00\",\"response_message\":\"APPROVED.\",\"reference\":\"R1\"");
        sale("sale", "{\"reference\":\"R1\"}", true, "");
        String answer = app.answer(10000);
        assertTrue(answer, answer.contains("\"success\":true") && answer.contains("\"reference\":\"R1\""));
        // The transaction type "sale" becomes the path /sale, the apiKey the API_Key header, and
        // requestData is sent unchanged as the body.
        RecordedRequest request = terminal.takeRequest();
        assertEquals("/sale", request.getPath());
        assertEquals("k1", request.getHeader("API_Key"));
        assertEquals("{\"reference\":\"R1\"}", request.getBody().readUtf8());

        // An internal, approved sale opens the success screen; confirming returns to the launcher
        // with CLEAR_TOP set.
        Activity success = open(PaymentSuccessActivity.class, started());
        success.findViewById(R.id.confirm_success_response).performClick();
        assertBackToLauncher(success, true);

        // A settle success screen is built directly and returns to the launcher without any click.
        Intent settle = new Intent(RuntimeEnvironment.getApplication(), PaymentSuccessActivity.class).putExtra("transaction_type", "settle");
        assertBackToLauncher(open(PaymentSuccessActivity.class, settle), true);
    }

    @Test
    public void saleDeclinedShowsTheFailedScreenWithItsMessage() {
        reply("\"approval_code\":\"05\",\"response_message\":\"DECLINED.\"");
        sale("sale", "{\"reference\":\"R2\"}", true, "");
        String answer = app.answer(10000);
        assertTrue(answer, answer.contains("\"success\":false,\"error\":{\"message\":\"DECLINED.\""));

        Activity failed = open(PaymentFailedActivity.class, started());
        assertEquals("DECLINED.", ((android.widget.TextView) failed.findViewById(R.id.transaction_message)).getText().toString());
        // Back is ignored on the failed screen; only the confirm button leaves it.
        failed.onBackPressed();
        assertFalse(failed.isFinishing());
        failed.findViewById(R.id.confirm_failure_response).performClick();
        assertBackToLauncher(failed, true);
    }

    @Test
    public void duplicateOnTheTerminalIsForcedOrVoidedFromItsScreen() throws Exception {
        String duplicate = "\"approval_code\":\"94\",\"response_message\":\"DUPLICATED TRANSACTION.\",\"reference\":\"R3\","
                + "\"last_reference\":\"R1\",\"amounts\":{\"total\":\"5.00\"},\"card\":\"x\"";
        // Runs twice, yes = 1 answering the duplicate question with yes and yes = 0 with cancel,
        // each against a fresh duplicate reply.
        for (int yes = 1; yes >= 0; yes--) {
            reply(duplicate);
            // answered late, so the loading screen is up before the answer's screen
            terminal.enqueue(new MockResponse().setBody("{\"approval_code\":\"00\"}").setHeadersDelay(300, TimeUnit.MILLISECONDS));
            sale("sale", "{\"reference\":\"R3\"}", true, "");
            Activity ask = open(PaymentForceDuplicateActivity.class, started());
            // While the question screen is open, no answer has reached the page.
            assertTrue(app.settle(200, 500).isEmpty());
            ask.findViewById(yes == 1 ? R.id.yes : R.id.cancel).performClick();
            open(PaymentLoadingActivity.class, started());
            String answer = app.answer(10000);
            assertTrue(answer, answer.contains("\"methodName\":\"startTransaction\",\"success\":true"));
            assertEquals(PaymentSuccessActivity.class.getName(), started().getComponent().getClassName());
            // The first recorded request is the original sale; the second is the follow-up sent
            // from the question screen.
            terminal.takeRequest();
            RecordedRequest again = terminal.takeRequest();
            JSONObject sent = new JSONObject(again.getBody().readUtf8());
            if (yes == 1) {
                assertEquals("/sale", again.getPath());
                // A forced resend keeps the reference, adds force_duplicate yes and drops the card
                // field.
                assertEquals("yes", sent.getString("force_duplicate"));
                assertEquals("R3", sent.getString("reference"));
                assertFalse(sent.has("card"));
            } else {
                // A void targets last_reference R1 as target_reference, blanks last_reference and
                // drops amounts.
                assertEquals("/void", again.getPath());
                assertEquals("R1", sent.getString("target_reference"));
                assertEquals("", sent.getString("last_reference"));
                assertFalse(sent.has("amounts"));
            }
        }
        // Opened with a bare intent, the question screen returns to the launcher on back without
        // CLEAR_TOP.
        Activity ask = open(PaymentForceDuplicateActivity.class, new Intent(RuntimeEnvironment.getApplication(), PaymentForceDuplicateActivity.class));
        ask.onBackPressed();
        assertBackToLauncher(ask, false);
    }

    @Test
    public void duplicateForThePageIsRejectedWithItsDataThenForcedOrVoided() throws Exception {
        reply("\"approval_code\":\"94\",\"response_message\":\"DUPLICATED TRANSACTION.\",\"reference\":\"R4\",\"last_reference\":\"R1\"");
        // With internal false no question screen is used; the duplicate reaches the page as an
        // error carrying its data.
        sale("sale", "{\"reference\":\"R4\"}", false, "");
        String rejected = app.answer(10000);
        assertTrue(rejected, rejected.contains("\"message\":\"DUPLICATED TRANSACTION.\",\"data\":{"));
        // Takes the text from the first '(' up to but not including the last character, drops the
        // '(' and parses the rest as the answer object to reach error.data.
        JSONObject data = new JSONObject(rejected.substring(rejected.indexOf('('), rejected.length() - 1).substring(1))
                .getJSONObject("error").getJSONObject("data");
        // The data keeps the transaction type, so it can be sent back unchanged as response.
        assertEquals("sale", data.getString("transactionType"));
        terminal.takeRequest();

        // The same rejected data is first accepted, which resends as a forced sale, then declined,
        // which voids R1.
        for (boolean accept : new boolean[] {true, false}) {
            reply("\"approval_code\":\"00\",\"response_message\":\"APPROVED.\"");
            app.call("CyvivelEvertec", "forceDuplicateTransaction", "{\"accept\":" + accept + ",\"ipAddress\":\"127.0.0.1\",\"port\":\""
                    + terminal.getPort() + "\",\"response\":" + data + "}");
            assertTrue(app.answer(10000).contains("\"success\":true"));
            RecordedRequest request = terminal.takeRequest();
            JSONObject sent = new JSONObject(request.getBody().readUtf8());
            assertEquals(accept ? "/sale" : "/void", request.getPath());
            assertEquals(accept ? "yes" : "R1", accept ? sent.getString("force_duplicate") : sent.getString("target_reference"));
        }
    }

    @Test
    public void invalidSessionShowsTheLoadingScreenThenTheRelogonIsReported() throws Exception {
        reply("\"approval_code\":\"03\",\"response_message\":\"INVALID SESSION ID.\"");
        sale("sale", "{\"session_id\":\"S0\"}", true, "");
        // An invalid session is answered to the page and also opens the loading screen, which
        // ignores back.
        assertTrue(app.answer(10000).contains("\"message\":\"INVALID SESSION ID.\""));
        Activity loading = open(PaymentLoadingActivity.class, started());
        loading.onBackPressed();
        assertFalse(loading.isFinishing());

        reply("\"approval_code\":\"00\",\"response_message\":\"APPROVED.\",\"session_id\":\"S2\"");
        // A relogon that returns a new session answers it, then opens the failed screen with the
        // fixed try-again message rather than the success screen.
        sale("logon", "{}", true, ",\"isRelogon\":true");
        assertTrue(app.answer(10000).contains("\"session_id\":\"S2\""));
        Intent notice = started();
        assertEquals(PaymentFailedActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals("INVALID SESSION ID .PLEASE TRY AGAIN", notice.getStringExtra("transactionMessage"));

        reply("\"approval_code\":\"00\",\"response_message\":\"APPROVED.\"");
        // A plain logon, without isRelogon, opens the success screen instead.
        sale("logon", "{}", true, "");
        assertTrue(app.answer(10000).contains("\"success\":true"));
        assertEquals(PaymentSuccessActivity.class.getName(), started().getComponent().getClassName());
    }
}
