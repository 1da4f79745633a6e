/*
 * Tests the CyvivelCDSClient plugin, which binds to the customer display app and forwards screens
 * and data to it. Most tests first call connectCds, which answers twice: once when the app is
 * found and again when the service connects. The rest then read the JSON callbacks with
 * App.answers and check what the display side received through app.displayApp or the shadowed
 * broadcasts and activity starts.
 */
package cyvivel.plugins.cdsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
public class CyvivelCDSClientPluginTest {

    private static final String P = "CyvivelCDSClient";

    /** The app, bound to the display app's stand-in. */
    private static App connected() {
        return connect(new App());
    }

    /**
     * The order is fixed: the first answer reports the app available but not yet connected, the
     * second the service connection.
     */
    private static App connect(App app) {
        app.call(P, "connectCds", "{}");
        List<String> got = app.answers(2, 5000);
        assertTrue(got.toString(), got.get(0).contains("\"success\":false") && got.get(0).contains("\"appAvailable\":true"));
        assertTrue(got.toString(), got.get(1).contains("\"success\":true") && got.get(1).contains("\"fromServiceConnected\":true"));
        return app;
    }

    /**
     * Substring checks only; the full answer is the failure message.
     */
    private static void assertHas(String answer, String... parts) {
        for (String part : parts) {
            assertTrue(answer, answer.contains(part));
        }
    }

    @Test
    public void sendDataToCDSSendsOrdersAndPaymentsUnlessTheOrderScreenIsHidden() {
        App app = connected();
        // Two answers: the first echoes the cdsDetails sent with method shareData, the second
        // reports completion; orders and paymentDetails reach the display as JSON text.
        app.call(P, "sendDataToCDS", "{\"cdsDetails\":{\"store\":\"A\"},\"orders\":{\"n\":1},\"paymentDetails\":{\"total\":\"5.00\"}}");
        List<String> got = app.answers(2, 5000);
        assertHas(got.get(0), "\"store\":\"A\"", "\"method\":\"shareData\"");
        assertHas(got.get(1), "\"success\":true", "\"fromServiceConnected\":false");
        assertEquals("{\"n\":1}", app.displayApp.orders);
        assertEquals("{\"total\":\"5.00\"}", app.displayApp.paymentDetails);

        // With hideOrderScreen set the call still succeeds, but the display's orders keep the
        // earlier {"n":1}.
        app.call(P, "sendDataToCDS", "{\"cdsDetails\":{\"hideOrderScreen\":true},\"orders\":{\"n\":2},\"paymentDetails\":null}");
        assertHas(app.answers(2, 5000).get(1), "\"success\":true");
        assertEquals("{\"n\":1}", app.displayApp.orders);
    }

    @Test
    public void tipScreenAnswersWithTheDisplayReply() {
        App app = connected();
        // The answer is the display's reply, carrying save true, the tip data and the method name.
        app.call(P, "openTipScreenInCds", "{\"tipScreenData\":{\"amount\":\"9.00\"}}");
        assertHas(app.answer(5000), "\"save\":true", "\"amount\":\"9.00\"", "\"method\":\"openTipScreen\"");
    }

    @Test
    public void receiptScreenAnswersWithTheChoice() {
        App app = connected();
        app.call(P, "openReceiptScreen", "{\"payload\":{\"receiptType\":\"TEXT_RECEIPT_SELECTED\"}}");
        assertHas(app.answer(5000), "\"save\":true", "\"receiptType\":\"TEXT_RECEIPT_SELECTED\"");
    }

    @Test
    public void addCustomerScreenAnswersTheListener() {
        App app = connected();
        // The listener registers first, so the customer payload comes back on its callback before
        // openAddCustomerScreen's own success.
        app.call(P, "listenCustomerActivity", "{}");
        app.call(P, "openAddCustomerScreen", "{\"payload\":{\"name\":\"Ann\"}}");
        List<String> got = app.answers(2, 5000);
        assertHas(got.get(0), "\"methodName\":\"listenCustomerActivity\"", "\"name\":\"Ann\"");
        assertHas(got.get(1), "\"methodName\":\"openAddCustomerScreen\"", "\"success\":true");
    }

    @Test
    public void connectDisconnectAndStatus() {
        App app = new App();
        // On a fresh App the first checkStatus answers twice like connectCds, yet the second still
        // reports NOT CONNECTED; only after connectCds, which then answers once with CONNECT, is
        // the status CONNECTED.
        app.call(P, "checkStatus", "{}");
        List<String> got = app.answers(2, 5000);
        assertHas(got.get(0), "\"appAvailable\":true", "\"success\":false");
        assertHas(got.get(1), "\"fromServiceConnected\":true");
        app.call(P, "checkStatus", "{}");
        assertHas(app.answer(5000), "\"success\":false", "\"message\":\"NOT CONNECTED\"");
        app.call(P, "connectCds", "{}");
        assertHas(app.answer(5000), "\"message\":\"CONNECT\"");
        app.call(P, "checkStatus", "{}");
        assertHas(app.answer(5000), "\"status\":\"CONNECTED\"");
        app.call(P, "disconnectCds", "{}");
        assertHas(app.answer(5000), "\"message\":\"DISCONNECT\"");
    }

    @Test
    public void adsSyncAndUpdate() {
        App app = connected();
        app.call(P, "syncCdsAds", "{\"payload\":{\"ads\":[\"a.png\"]}}");
        // Two answers are read; only the first, echoing the ads with method syncCdsAdvertisements,
        // is checked.
        List<String> got = app.answers(2, 5000);
        assertHas(got.get(0), "\"ads\":[\"a.png\"]", "\"method\":\"syncCdsAdvertisements\"");
        app.call(P, "updateCdsAds", "{\"payload\":{\"ads\":[]}}");
        assertHas(app.answer(5000), "\"methodName\":\"updateCdsAds\"", "\"success\":true");
    }

    @Test
    public void tipLoaderBroadcastsAndResolvesOnlyWhenConnected() {
        App app = new App();
        app.call(P, "openTipLoader", "{\"action\":\"OPEN_TIP_LOADER\"}");
        // Before connecting, the loader call is rejected.
        assertHas(app.answer(5000), "\"success\":false", "Service not connected");

        connect(app);
        app.call(P, "openTipLoader", "{\"action\":\"OPEN_TIP_LOADER\"}");
        assertHas(app.answer(5000), "\"success\":true");
        // Index 0 is the first broadcast the app recorded, so the failed call and connect must not
        // have broadcast anything.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("SEND_DATA_TO_POS", sent.getAction());
        assertEquals("OPEN_TIP_LOADER", sent.getStringExtra("action"));
    }

    @Test
    public void cardImageShowAndHide() {
        App app = connected();
        app.call(P, "showCreditCardImage", "{\"card\":\"visa\"}");
        assertHas(app.answer(5000), "\"card\":\"visa\"", "\"method\":\"showCreditCardImage\"");
        app.call(P, "hideCreditCardImage", "{\"card\":\"visa\"}");
        assertHas(app.answer(5000), "\"method\":\"hideCreditCardImage\"");
    }

    @Test
    public void focusMainDisplayBringsTheActivityForward() {
        App app = new App();
        // Works without a connection: the plugin restarts its own activity with REORDER_TO_FRONT,
        // bringing it forward instead of creating another.
        app.call(P, "focusMainDisplay", "{}");
        assertHas(app.answer(5000), "\"success\":true");
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(app.activity.getClass().getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void displayAppAbsent() {
        // The property is set only while the App is built and cleared in finally, so it cannot
        // leak even if construction throws.
        System.setProperty("cds.app", "absent");
        App app;
        try {
            app = new App();
        } finally {
            System.clearProperty("cds.app");
        }
        assertNull(app.displayApp);
        // Without the display app, sending data fails and connecting reports APP NOT INSTALLED
        // with appAvailable false.
        app.call(P, "sendDataToCDS", "{\"orders\":{}}");
        assertHas(app.answer(5000), "\"success\":false", "\"message\":\"App not available\"");
        app.call(P, "connectCds", "{}");
        assertHas(app.answer(5000), "\"message\":\"APP NOT INSTALLED\"", "\"appAvailable\":false");
    }
}
