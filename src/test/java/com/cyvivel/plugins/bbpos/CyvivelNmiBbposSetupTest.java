package com.cyvivel.plugins.bbpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.cyvivel.pos.App;
import com.tellalix.chipdnamobile.ChipDnaMobile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The CyvivelNmiBbpos setup jobs (initialise, find, select, status, disconnect) through the app as
 * it starts, with two CHB readers paired with the phone (BbposReaders, reader SDK stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class CyvivelNmiBbposSetupTest {

    private static final String A = "CHB3012345678";
    private static final String B = "CHB3087654321";

    private App app;

    @Before
    public void start() throws Exception {
        System.setProperty("bbdevice.readers", A + "," + B);
        app = new App();
        new BbposReaders().run();
        assertEquals("SUCCESS", call("initialiseNMI", "{\"apiKey\":\"KEY123\",\"password\":\"s3cret-pw\",\"testAccount\":true}")
                .getJSONObject("data").getString("value"));
    }

    @After
    public void stop() {
        // The library's instance is the process's; the next test initialises it again.
        if (ChipDnaMobile.isInitialized()) {
            ChipDnaMobile.dispose(null);
        }
        System.clearProperty("bbdevice.readers");
    }

    private static JSONObject json(String answer) throws Exception {
        return new JSONObject(answer.substring(answer.indexOf('(') + 1, answer.lastIndexOf(')')));
    }

    /** Calls a method of the plugin and returns its first answer's JSON. */
    private JSONObject call(String method, String options) throws Exception {
        app.call("CyvivelNmiBbpos", method, options);
        return json(app.answer(20000));
    }

    private static String pad(String name) {
        return "{\"name\":\"" + name + "\",\"connectionType\":\"BLUETOOTH_LE_CONNECTION_TYPE\"}";
    }

    /** Calls a method and lets what it starts run to its end; returns the device statuses answered meanwhile. */
    private List<String> run(String method, String options) throws Exception {
        app.call("CyvivelNmiBbpos", method, options);
        List<String> statuses = new ArrayList<>();
        for (String answer : app.settle(3000, 30000)) {
            if (answer.contains("\"methodName\":\"getDeviceStatus\"")) {
                // The page drops every answer after the first unless the call was kept ("save").
                statuses.add((json(answer).getBoolean("save") ? "" : "dropped ") + json(answer).getJSONObject("data").getString("status"));
            }
        }
        return statuses;
    }

    @Test
    public void disconnectDeviceEndsTheLibrary() throws Exception {
        assertTrue(call("disconnectDevice", "{}").getBoolean("success"));
        assertFalse(ChipDnaMobile.isInitialized());
    }

    @Test
    public void getAllPinPadsListsThePairedBleReaders() throws Exception {
        String list = call("getAllPinPads", "{}").getJSONObject("data").getJSONArray("pinPadsList").toString();
        assertTrue(list, list.contains("{\"name\":\"" + A + "\",\"connectionType\":\"BLUETOOTH_LE_CONNECTION_TYPE\""));
        assertTrue(list, list.contains("\"id\":\"" + B + "\""));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertEquals("BLUETOOTH PERMISSION NOT GRANTED", call("getAllPinPads", "{}").getJSONObject("error").getString("message"));
    }

    @Test
    public void getAllUsbPinPadsAnswersTheUsbSearch() throws Exception {
        assertEquals(0, call("getAllUsbPinPads", "{}").getJSONObject("data").getJSONArray("pinPadsList").length());
    }

    @Test
    public void selectPinPadThenGetStatusAnswersTheReadersStatus() throws Exception {
        assertEquals(A, call("selectPinPad", pad(A)).getJSONObject("data").getString("value"));
        run("connectPinPad", pad(A));
        String status = call("getStatus", "{}").getJSONObject("data").getString("status");
        assertTrue(status, status.contains("<Name>" + A + "</Name>") && status.contains("<Make>BBPOS</Make>"));
        // the selected reader, without a new search
        String list = call("getAllPinPads", "{}").getJSONObject("data").getJSONArray("pinPadsList").toString();
        assertTrue(list, list.contains("\"name\":\"" + A + "\"") && !list.contains(B));
    }

    @Test
    public void getDeviceStatusAnswersEveryUpdateAndAnUpdateBeforeItStopsNothing() throws Exception {
        run("connectPinPad", pad(A));
        app.call("CyvivelNmiBbpos", "getDeviceStatus", "{}");
        List<String> statuses = run("selectPinPad", pad(B));
        statuses.addAll(run("connectPinPad", pad(B)));
        // B connecting and A let go both reach the page, each kept (none "dropped").
        assertTrue(statuses.toString(), statuses.contains("CONNECTED_UNCONFIGURED") && statuses.contains("DISCONNECTED"));
    }
}
