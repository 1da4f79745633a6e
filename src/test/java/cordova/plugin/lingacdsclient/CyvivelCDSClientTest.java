/*
 * Tests the CyvivelCDSClient plugin against the display app that App provides, comparing exact
 * callback strings built by ok and error. connected() sends initCDS with connect:true, checks its
 * first answer and settles before screen actions are sent. The display's reply comes back as the
 * success message with the method name added. Other tests cover calls before connecting, the keep
 * flag, the broadcasts for the tip loader, and an absent display app chosen through the cds.app
 * property.
 */
package cordova.plugin.lingacdsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cyvivel.pos.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CyvivelCDSClientTest {

    /**
     * The plugin name, used both to send actions and as the prefix of every callback id.
     */
    private static final String S = "CyvivelCDSClient";

    private static String ok(String action, String message, boolean keep) {
        // keep is the last callback flag. It is true where the callback stays open for more
        // answers, as for initCDS and an email receipt.
        return "cordova.callbackFromNative('" + S + "." + action + "',true,1,[" + message + "]," + keep + ");";
    }

    private static String error(String action, String message) {
        // Errors always carry status 9, a quoted message and keep false.
        return "cordova.callbackFromNative('" + S + "." + action + "',false,9,[\"" + message + "\"],false);";
    }

    /** The app, bound to the display app's stand-in. */
    private static App connected() {
        App app = new App();
        app.exec(S, "initCDS", "[{\"connect\":true}]");
        // The app is reported available, yet success is false in this first answer.
        assertEquals(ok("initCDS", "{\"appAvailable\":true,\"success\":false,\"message\":\"\"}", true), app.answer(5000));
        // Tests send screen actions only after this settle. Without connecting, screen actions
        // fail with "Service not connected", as connectDisconnectAndStatus shows.
        app.settle(300, 2000);
        return app;
    }

    @Test
    public void sendDataToCDSSendsOrdersAndPaymentsUnlessTheOrderScreenIsHidden() {
        App app = connected();
        app.exec(S, "sendDataToCDS", "[{\"cdsDetails\":{\"store\":\"A\"},\"orders\":{\"n\":1},\"paymentDetails\":{\"total\":\"5.00\"}}]");
        // Unlike the other replies, this message is the cdsDetails object with method shareData,
        // passed as an escaped JSON string.
        assertEquals(ok("sendDataToCDS", "\"{\\\"store\\\":\\\"A\\\",\\\"method\\\":\\\"shareData\\\"}\"", false), app.answer(5000));
        assertEquals("{\"n\":1}", app.displayApp.orders);
        assertEquals("{\"total\":\"5.00\"}", app.displayApp.paymentDetails);

        // With hideOrderScreen set, the new orders never reach the display, so its orders stay
        // {"n":1}.
        app.exec(S, "sendDataToCDS", "[{\"cdsDetails\":{\"hideOrderScreen\":true},\"orders\":{\"n\":2}}]");
        app.answer(5000);
        app.settle(200, 1000);
        assertEquals("{\"n\":1}", app.displayApp.orders);
    }

    @Test
    public void tipScreenAnswersWithTheDisplayReply() {
        App app = connected();
        app.exec(S, "openTipScreen", "[{\"tipScreenData\":{\"amount\":\"9.00\"}}]");
        assertEquals(ok("openTipScreen", "{\"amount\":\"9.00\",\"method\":\"openTipScreen\"}", false), app.answer(5000));
    }

    @Test
    public void receiptScreenKeepsTheCallbackOnlyForTextOrEmail() {
        App app = connected();
        app.exec(S, "openReceiptScreen", "[{\"payload\":{\"receiptType\":\"EMAIL_RECEIPT_SELECTED\"}}]");
        // An email receipt keeps the callback open, while NONE closes it.
        assertEquals(ok("openReceiptScreen", "{\"receiptType\":\"EMAIL_RECEIPT_SELECTED\",\"method\":\"openReceiptScreen\"}", true), app.answer(5000));
        app.exec(S, "openReceiptScreen", "[{\"payload\":{\"receiptType\":\"NONE\"}}]");
        assertEquals(ok("openReceiptScreen", "{\"receiptType\":\"NONE\",\"method\":\"openReceiptScreen\"}", false), app.answer(5000));
        app.exec(S, "openReceiptScreen", "[{\"payload\":{}}]");
        // A payload without receiptType fails with the JSON parser's message for the missing key.
        assertEquals(error("openReceiptScreen", "No value for receiptType"), app.answer(5000));
    }

    @Test
    public void addCustomerScreenAnswersTheListener() {
        App app = connected();
        app.exec(S, "listenCustomerActivity", "[]");
        app.exec(S, "openAddCustomerScreen", "[{\"payload\":{\"name\":\"Bo\"}}]");
        // The two answers may come in either order, so each is looked up with contains.
        List<String> got = app.answers(2, 5000);
        assertTrue(got.toString(), got.contains(ok("openAddCustomerScreen", "\"success\"", false)));
        assertTrue(got.toString(), got.contains(ok("listenCustomerActivity", "{\"name\":\"Bo\",\"method\":\"openAddCustomerScreen\"}", false)));
    }

    @Test
    public void connectDisconnectAndStatus() {
        App app = new App();
        app.exec(S, "openTipScreen", "[{\"tipScreenData\":{\"amount\":\"9.00\"}}]");
        // Before any connect call, screen actions fail.
        assertEquals(error("openTipScreen", "Service not connected"), app.answer(5000));
        app.exec(S, "connectCds", "[]");
        // The first connectCds keeps its callback and reports success false.
        assertEquals(ok("connectCds", "{\"success\":false,\"message\":\"\",\"appAvailable\":true,\"fromServiceConnected\":false}", true),
                app.answer(5000));
        app.settle(300, 2000);
        app.exec(S, "checkStatus", "[]");
        // Status is still NOT CONNECTED after the first connectCds and the settle.
        assertEquals(error("checkStatus", "NOT CONNECTED"), app.answer(5000));
        app.exec(S, "connectCds", "[]");
        // This second connectCds succeeds with CONNECT and closes its callback.
        assertEquals(ok("connectCds", "{\"success\":true,\"message\":\"CONNECT\",\"method\":\"connectCDS\"}", false), app.answer(5000));
        app.exec(S, "checkStatus", "[]");
        assertEquals(ok("checkStatus", "\"CONNECTED\"", false), app.answer(5000));
        app.exec(S, "disconnectCds", "[]");
        assertEquals(ok("disconnectCds", "{\"success\":true,\"message\":\"DISCONNECT\",\"method\":\"connectCDS\"}", false), app.answer(5000));
    }

    @Test
    public void adsSyncAndUpdate() {
        App app = connected();
        app.exec(S, "syncCdsAds", "[{\"payload\":{\"ads\":[\"a.png\"]}}]");
        assertEquals(ok("syncCdsAds", "{\"ads\":[\"a.png\"],\"method\":\"syncCdsAdvertisements\"}", false), app.answer(5000));
        app.exec(S, "updateCdsAds", "[{}]");
        assertEquals(ok("updateCdsAds", "\"success\"", false), app.answer(5000));
    }

    @Test
    public void tipLoaderBroadcastsOnlyWhenConnected() {
        App app = new App();
        app.exec(S, "openTipLoader", "[]");
        // Before initCDS, the loader call fails and nothing is broadcast, so the list below holds
        // only the two later broadcasts.
        assertEquals(error("openTipLoader", "Service not connected"), app.answer(5000));
        app.exec(S, "initCDS", "[{\"connect\":true}]");
        app.answer(5000);
        app.settle(300, 2000);
        app.exec(S, "openTipLoader", "[]");
        assertEquals(ok("openTipLoader", "\"success\"", false), app.answer(5000));
        app.exec(S, "closeTipLoader", "[]");
        assertEquals(ok("closeTipLoader", "\"success\"", false), app.answer(5000));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Both broadcasts carry the action SEND_DATA_TO_POS; the "action" extra tells opening and
        // closing apart.
        assertEquals("SEND_DATA_TO_POS", sent.get(0).getAction());
        assertEquals("OPEN_TIP_LOADER", sent.get(0).getStringExtra("action"));
        assertEquals("CLOSE_TIP_LOADER", sent.get(1).getStringExtra("action"));
    }

    @Test
    public void displayAppAbsent() {
        // Cleared in finally, so the absent display app applies only to this App and never to
        // later tests.
        System.setProperty("cds.app", "absent");
        App app;
        try {
            app = new App();
        } finally {
            System.clearProperty("cds.app");
        }
        app.exec(S, "sendDataToCDS", "[{\"orders\":{}}]");
        assertEquals(error("sendDataToCDS", "App not available"), app.answer(5000));
        app.exec(S, "syncCdsAds", "[{\"payload\":{}}]");
        // syncCdsAds reports the missing app as a successful callback with success false, while
        // sendDataToCDS reports it as an error.
        assertEquals(ok("syncCdsAds", "{\"success\":false,\"message\":\"( Cyvivel CDS ) \\n APP NOT INSTALLED\",\"appAvailable\":false,\"fromServiceConnected\":false}", false),
                app.answer(5000));
    }
}
