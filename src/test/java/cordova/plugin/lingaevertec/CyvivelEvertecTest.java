/*
 * Drives the CyvivelEvertec plugin's T650 and ECR socket actions. Each test starts a MockWebServer
 * on port 2030 as the T650 service and creates a fresh App. t650() queues one reply and sends
 * processT650Transaction, whose single argument is a quoted JSON string holding requestData and
 * transactionType. Tests then check the callback, the path and body the terminal received, and the
 * next started activity, using open, started and assertBackToLauncher from
 * cyvivel.plugin.evertec.CyvivelEvertecTest. The last test acts as an ECR device on a raw socket.
 */
package cordova.plugin.lingaevertec;

import static cyvivel.plugin.evertec.CyvivelEvertecTest.assertBackToLauncher;
import static cyvivel.plugin.evertec.CyvivelEvertecTest.open;
import static cyvivel.plugin.evertec.CyvivelEvertecTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import capacitor.android.plugins.R;

import com.cyvivel.pos.App;

import java.io.OutputStream;
import java.lang.reflect.Field;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CyvivelEvertecTest {

    /**
     * The callback id that every processT650Transaction answer starts with.
     */
    private static final String T650 = "CyvivelEvertec.processT650Transaction";

    /** The T650's local service, at the fixed 127.0.0.1:2030 the engine posts to. */
    private final MockWebServer terminal = new MockWebServer();
    private App app;

    @Before
    public void start() throws Exception {
        // A fixed port, so start fails if anything else holds 2030. shutdown in stop frees it for
        // the next test.
        terminal.start(2030);
        app = new App();
    }

    @After
    public void stop() throws Exception {
        terminal.shutdown();
    }

    private void t650(String type, String request, String reply) {
        // The reply must be queued before exec, because the request may reach the server at once.
        terminal.enqueue(new MockResponse().setBody("{" + reply + "}"));
        // The whole request is quoted into a JSON string rather than sent as a nested object.
        app.exec("CyvivelEvertec", "processT650Transaction", "[" + JSONObject.quote("{\"requestData\":" + request
                + ",\"transactionType\":\"" + type + "\"}") + "]");
    }

    @Test
    public void t650SaleApprovedOrDeclinedShowsItsScreen() throws Exception {
        t650("sale", "{\"reference\":\"C1\"}", "\"approval_code\":\"00\",\"reference\":\"C1\"");
        String answer = app.answer(10000);
        assertTrue(answer, answer.startsWith("cordova.callbackFromNative('" + T650 + "',true,1,[{") && answer.contains("\"reference\":\"C1\""));
        RecordedRequest request = terminal.takeRequest();
        // The transaction type becomes the path, and requestData is posted unchanged as the body.
        assertEquals("/sale", request.getPath());
        assertEquals("{\"reference\":\"C1\"}", request.getBody().readUtf8());
        Activity success = open(SuccessfulTaskActivity.class, started());
        success.findViewById(R.id.confirm_success_response).performClick();
        assertBackToLauncher(success, true);

        t650("sale", "{\"reference\":\"C2\"}", "\"approval_code\":\"05\",\"response_message\":\"DECLINED.\"");
        // Approval code 05 fails the call with the response_message as its text.
        assertEquals("cordova.callbackFromNative('" + T650 + "',false,9,[\"DECLINED.\"],false);", app.answer(10000));
        Activity failed = open(FailedTaskActivity.class, started());
        assertEquals("DECLINED.", ((TextView) failed.findViewById(R.id.transaction_message)).getText().toString());
        failed.onBackPressed();
        // Back is ignored on the failure screen; only the confirm button leaves it.
        assertFalse(failed.isFinishing());
        failed.findViewById(R.id.confirm_failure_response).performClick();
        assertBackToLauncher(failed, true);
    }

    @Test
    public void t650DuplicateIsForcedOrVoidedFromItsScreen() throws Exception {
        // Runs twice: yes=1 presses yes and forces the duplicate, yes=0 presses cancel and voids
        // it.
        for (int yes = 1; yes >= 0; yes--) {
            // Approval code 94 opens the duplicate screen instead of answering the page.
            t650("sale", "{\"reference\":\"C3\"}", "\"approval_code\":\"94\",\"response_message\":\"DUPLICATED TRANSACTION.\","
                    + "\"reference\":\"C3\",\"last_reference\":\"C1\",\"amounts\":{\"total\":\"8.00\"},\"card\":\"x\"");
            Activity ask = open(HandleDuplicateTransactionActivity.class, started());
            // While the question is on screen, the page gets no answer.
            assertTrue(app.settle(200, 500).isEmpty());
            // answered late, so the waiting screen is up before the answer's screen
            terminal.enqueue(new MockResponse().setBody("{\"approval_code\":\"00\"}").setHeadersDelay(300, TimeUnit.MILLISECONDS));
            ask.findViewById(yes == 1 ? R.id.yes : R.id.cancel).performClick();
            open(WaitingActivity.class, started());
            assertTrue(app.answer(10000).startsWith("cordova.callbackFromNative('" + T650 + "',true,1,"));
            assertEquals(SuccessfulTaskActivity.class.getName(), started().getComponent().getClassName());
            // The first request is the original sale; the second is the one the button sent.
            terminal.takeRequest();
            RecordedRequest again = terminal.takeRequest();
            JSONObject sent = new JSONObject(again.getBody().readUtf8());
            assertEquals(yes == 1 ? "/sale" : "/void", again.getPath());
            // The card field from the duplicate reply is never sent back.
            assertFalse(sent.has("card"));
            if (yes == 1) {
                assertEquals("yes", sent.getString("force_duplicate"));
            } else {
                // The void targets the reply's last_reference, C1, and drops the amounts.
                assertEquals("C1", sent.getString("target_reference"));
                assertFalse(sent.has("amounts"));
            }
        }
        // Opens the duplicate screen again, and pressing back there returns to the launcher with
        // false.
        app.exec("CyvivelEvertec", "getT650PaymentStatus", "[]");
        Activity ask = open(HandleDuplicateTransactionActivity.class, started());
        ask.onBackPressed();
        assertBackToLauncher(ask, false);
    }

    @Test
    public void t650InvalidSessionShowsWaitingThenTheRelogonIsReported() {
        t650("sale", "{\"session_id\":\"S0\"}", "\"approval_code\":\"03\",\"response_message\":\"INVALID SESSION ID.\"");
        Activity waiting = open(WaitingActivity.class, started());
        assertEquals("cordova.callbackFromNative('" + T650 + "',false,9,[\"INVALID SESSION ID.\"],false);", app.answer(10000));
        waiting.onBackPressed();
        // Back is ignored on the waiting screen, as it is on the failure screen.
        assertFalse(waiting.isFinishing());

        // The logon's reply reports the new session S2. The failure notice asks for a retry, and
        // the page gets the logon result.
        t650("logon", "{}", "\"approval_code\":\"00\",\"session_id\":\"S2\"");
        Intent notice = started();
        assertEquals(FailedTaskActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals("INVALID SESSION ID .PLEASE TRY AGAIN", notice.getStringExtra("transactionMessage"));
        assertTrue(app.answer(10000).contains("\"session_id\":\"S2\""));
    }

    @Test
    public void t650StatusClosesOnlyItsOwnConnection() throws Exception {
        Field request = EvertecT650ECREngine.class.getDeclaredField("requestConn");
        request.setAccessible(true);
        // With no earlier connection recorded, the status query is the app's first request.
        request.set(null, null); // a status query as the app's first request
        t650("status", "{}", "\"approval_code\":\"00\"");
        assertTrue(app.answer(10000).contains("',true,1,"));
        assertEquals(SuccessfulTaskActivity.class.getName(), started().getComponent().getClassName());
        app.settle(300, 1000);
        // After the success screen, nothing else is started within the settle.
        assertNull(org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void ecrTransactionHandsOnEveryChunkThenDisconnects() throws Exception {
        // Port 0 picks a free port, which is passed to the plugin in the request.
        try (ServerSocket ecr = new ServerSocket(0)) {
            Thread device = new Thread(() -> {
                try (Socket s = ecr.accept()) {
                    byte[] buffer = new byte[100];
                    int read = s.getInputStream().read(buffer);
                    OutputStream out = s.getOutputStream();
                    // Echoes the request between ACK| and |END. Each chunk is flushed and followed
                    // by 150 ms, so the plugin sees three separate reads.
                    for (String chunk : new String[] {"ACK|", new String(buffer, 0, read, StandardCharsets.UTF_8), "|END"}) {
                        out.write(chunk.getBytes(StandardCharsets.UTF_8));
                        out.flush();
                        Thread.sleep(150);
                    }
                    // Blocks until the plugin closes the connection, which happens only after
                    // disconnectEvertec.
                    s.getInputStream().read(buffer);
                } catch (Exception ignored) {
                }
            });
            device.start();
            app.exec("CyvivelEvertec", "processTransaction", "[" + JSONObject.quote("{\"requestData\":\"SALE|4.00\",\"ipAddress\":"
                    + "\"127.0.0.1\",\"transactionType\":\"sale\",\"port\":" + ecr.getLocalPort() + "}") + "]");
            List<String> chunks = app.answers(3, 5000);
            assertEquals(3, chunks.size());
            // Every chunk is answered with keep true; the second is the echoed request.
            assertEquals("cordova.callbackFromNative('CyvivelEvertec.processTransaction',true,1,[\"SALE|4.00\"],true);", chunks.get(1));

            app.exec("CyvivelEvertec", "disconnectEvertec", "[]");
            List<String> closed = app.answers(2, 5000);
            // Disconnecting first ends the open processTransaction callback with status 0, then
            // answers disconnectEvertec.
            assertTrue(closed.get(0), closed.get(0).startsWith("cordova.callbackFromNative('CyvivelEvertec.processTransaction',true,0,"));
            assertEquals("cordova.callbackFromNative('CyvivelEvertec.disconnectEvertec',true,1,[\"disconnected\"],false);", closed.get(1));
            device.join(5000);
            // The device thread ends only once its final read returns, which shows the socket was
            // closed.
            assertFalse(device.isAlive());
        }
    }
}
