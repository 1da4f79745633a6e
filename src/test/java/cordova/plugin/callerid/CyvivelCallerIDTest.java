/*
 * Drives the CyvivelCallerID Cordova plugin with UDP datagrams on loopback. start picks a free
 * port, starts the plugin's server on it and expects the CONNECTED answer. Each test then
 * registers receiveCallsFromCallerId and sends caller-ID lines through box, which resends until an
 * answer arrives. Answers are compared as whole cordova.callbackFromNative scripts, with the
 * parsed call as the fourth argument. After each test the server is disconnected.
 */
package cordova.plugin.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvivel.pos.App;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CyvivelCallerIDTest {

    /**
     * The part shared by every answer to receiveCallsFromCallerId; each expected script adds its
     * status and payload after it.
     */
    private static final String RECEIVED = "cordova.callbackFromNative('CyvivelCallerID.receiveCallsFromCallerId',";

    /**
     * Built with each test instance, so every test starts with its own App and an empty answer
     * record.
     */
    private final App app = new App();
    private int port;

    @After
    public void stop() {
        app.exec("CyvivelCallerID", "disconnectCallerIdServer", "[]");
    }

    private void start() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed again so the plugin can
        // bind that number.
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        app.exec("CyvivelCallerID", "startCallerIdServer", "[{\"portNumber\":" + port + "}]");
        assertEquals("cordova.callbackFromNative('CyvivelCallerID.startCallerIdServer',true,1,[\"CONNECTED\"],false);", app.answer(5000));
    }

    /** Sends the datagrams, the last one until an answer comes (the listener binds after CONNECTED; exact repeats are dropped). */
    private String box(String... texts) throws Exception {
        // Only the last text is repeated; the earlier ones go out once each, in order.
        byte[] data = texts[texts.length - 1].getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            for (int i = 0; i < texts.length - 1; i++) {
                byte[] before = texts[i].getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(before, before.length, InetAddress.getLoopbackAddress(), port));
            }
            // Up to 50 sends, each followed by up to 100 ms of running the main looper, gives
            // roughly 5 seconds before failing.
            for (int i = 0; i < 50; i++) {
                socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
                List<String> got = app.answers(1, 100);
                if (!got.isEmpty()) {
                    return got.get(0);
                }
            }
        }
        throw new AssertionError("no answer to " + texts[texts.length - 1]);
    }

    @Test
    public void callsReachThePageUntilDisconnect() throws Exception {
        start();
        app.exec("CyvivelCallerID", "receiveCallsFromCallerId", "[]");
        String call = box("$01 I S 0000 G A1 03/14 09:05 AM 555-123-4567   John Smith");
        assertEquals(RECEIVED + "true,1,[{\"myIndicator\":\"S\",\"time\":\"03\\/14 09:05 AM\",\"number\":\"5551234567\","
                + "\"name\":\"John Smith\",\"line\":1,\"inOrOutBound\":\"I\",\"startOrEnd\":\"START\",\"closeToast\":true}],false);", call);

        // A second registration is made before disconnecting. The test expects it to be answered
        // with an error alongside the disconnect's OK.
        app.exec("CyvivelCallerID", "receiveCallsFromCallerId", "[]");
        app.exec("CyvivelCallerID", "disconnectCallerIdServer", "[]");
        // Both answers are taken together and checked with contains, so their order does not
        // matter.
        List<String> got = app.answers(2, 5000);
        assertTrue(got.toString(), got.contains(RECEIVED + "false,9,[\"Error\"],false);"));
        assertTrue(got.toString(), got.contains("cordova.callbackFromNative('CyvivelCallerID.disconnectCallerIdServer',true,1,[\"OK\"],false);"));
    }

    @Test
    public void dashDateIsParsedAndRepeatsAreDropped() throws Exception {
        start();
        app.exec("CyvivelCallerID", "receiveCallsFromCallerId", "[]");
        String first = box("$02 O E 0125 G A1 03-14 09:07 PM 555-987-6543   Ann Lee");
        assertEquals(RECEIVED + "true,1,[{\"myIndicator\":\"E\",\"time\":\"03-14 09:07 PM\",\"number\":\"5559876543\","
                + "\"name\":\"Ann Lee\",\"line\":2,\"inOrOutBound\":\"O\",\"startOrEnd\":\"END\",\"closeToast\":true}],false);", first);

        app.exec("CyvivelCallerID", "receiveCallsFromCallerId", "[]");
        // The first line is sent again exactly, so the plugin drops it. The answer that comes must
        // therefore be the new "Bo Ek" line.
        String next = box("$02 O E 0125 G A1 03-14 09:07 PM 555-987-6543   Ann Lee", "$03 I S 0000 G A1 03-14 09:09 PM 555-000-1111   Bo Ek");
        assertTrue(next, next.contains("\"name\":\"Bo Ek\""));
    }
}
