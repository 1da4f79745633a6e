/*
 * Checks that sendToKDSSocketServer writes one framed message over TCP to a local ServerSocket and
 * answers the page, and that unreachable ports are retried until a listener appears or the plugin
 * gives up. App.exec queues each send, and App.answer or App.answers collects the callbacks in the
 * order the plugin delivers them.
 */
package cordova.plugin.socketTransmiter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvivel.pos.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class socketTransmiterTest {

    /**
     * Common prefix of every callback from this action; tests append the status and args they
     * expect.
     */
    private static final String ANSWER = "cordova.callbackFromNative('socketTransmiter.sendToKDSSocketServer',";

    private final App app = new App();

    /**
     * cmds is inserted between quotes without escaping, so it must not contain a double quote or
     * backslash.
     */
    private static String order(int port, String cmds) {
        return "[{\"ip\":\"127.0.0.1\",\"port\":" + port + ",\"cmds\":\"" + cmds + "\"}]";
    }

    /**
     * Binds to an OS-chosen port and closes it at once, returning a port number with no listener
     * on it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    @Test
    public void sendsOneFrameToTheKitchenDisplay() throws Exception {
        // é and × take two UTF-8 bytes each, so byte length differs from char length: 7 chars plus
        // 42 " burger" gives 301 chars and 303 bytes, a length over 255 that needs both length
        // bytes.
        StringBuilder cmds = new StringBuilder("Café ×2");
        while (cmds.length() < 300) {
            cmds.append(" burger");
        }
        byte[] payload = cmds.toString().getBytes(StandardCharsets.UTF_8);
        try (ServerSocket kds = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            app.exec("socketTransmiter", "sendToKDSSocketServer", order(kds.getLocalPort(), cmds.toString()));
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            try (Socket in = kds.accept()) {
                // transferTo reads until end of stream, so the plugin must close the connection
                // after its single frame.
                in.getInputStream().transferTo(got);
            }
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            // Frame layout: byte 2, 0x16, two zero bytes, payload length big-endian in two bytes
            // (303 gives 1 and 47), the payload, then byte 3.
            frame.write(new byte[] {2, 0x16, 0, 0, (byte) (payload.length >> 8), (byte) payload.length});
            frame.write(payload);
            frame.write(3);
            assertArrayEquals(frame.toByteArray(), got.toByteArray());
            String answer = app.answer(5000);
            assertTrue(answer, answer.startsWith(ANSWER + "true,1,[{") && answer.contains("\"port\":" + kds.getLocalPort()));
        }
    }

    @Test
    public void retriesThenReportsTheDisplayUnavailable() throws Exception {
        // Both ports have no listener yet; the first stays closed for the whole test, the second
        // gets one later.
        int never = freePort();
        int late = freePort();
        app.exec("socketTransmiter", "sendToKDSSocketServer", order(never, "a"));
        app.exec("socketTransmiter", "sendToKDSSocketServer", order(late, "b"));
        // These malformed requests are answered at once while the two earlier sends are still
        // retrying, so their errors are the first answers read.
        app.exec("socketTransmiter", "sendToKDSSocketServer", "[{}]");
        assertEquals(ANSWER + "false,9,[\"Expected one non-empty string argument.\"],false);", app.answer(5000));
        app.exec("socketTransmiter", "sendToKDSSocketServer", "[{\"ip\":\"127.0.0.1\"}]");
        assertEquals(ANSWER + "false,9,[\"JSONException 127.0.0.1\"],false);", app.answer(5000));
        // Opening a listener on the late port lets its retried send succeed; within 20 s that
        // success arrives first and the never-served port then reports kds unavailable.
        try (ServerSocket kds = new ServerSocket(late, 1, InetAddress.getLoopbackAddress())) {
            List<String> answers = app.answers(2, 20000);
            assertEquals(2, answers.size());
            assertTrue(answers.get(0), answers.get(0).startsWith(ANSWER + "true,1,[{") && answers.get(0).contains("\"port\":" + late));
            assertEquals(ANSWER + "false,9,[\"kds - 127.0.0.1 is not available\"],false);", answers.get(1));
        }
    }
}
