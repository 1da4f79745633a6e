/*
 * Drives the CyvivelFullScreen plugin through App.exec and reads each JavaScript callback string
 * with App.answer, then checks the effect on the Robolectric activity's window, the shadowed Wi-Fi
 * manager or the permission shadow. Each call's answer is read before the next call is made, so
 * every answer can be matched to the call that produced it.
 */
package cordova.plugin.lingafullscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.cyvivel.pos.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CyvivelFullScreenTest {

    /**
     * JUnit builds a new test instance per test method, so each test starts with its own App and
     * activity.
     */
    private final App app = new App();

    /**
     * Builds the exact success callback Cordova emits: isSuccess true, status 1 (PluginResult OK),
     * the given args inside the array and keepCallback false; ok("showSystemUI", "\"OK\"") yields
     * cordova.callbackFromNative('CyvivelFullScreen.showSystemUI',true,1,["OK"],false);.
     */
    private static String ok(String action, String args) {
        return "cordova.callbackFromNative('CyvivelFullScreen." + action + "',true,1,[" + args + "],false);";
    }

    @Test
    public void immersiveModeAndBackChangeTheWindow() {
        // The window is fetched once, and the same object is checked after every call.
        Window window = app.activity.getWindow();
        app.exec("CyvivelFullScreen", "immersiveMode", "[]");
        assertEquals(ok("immersiveMode", "\"enabled fullscreen\""), app.answer(5000));
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);

        app.exec("CyvivelFullScreen", "showSystemUI", "[]");
        assertEquals(ok("showSystemUI", "\"OK\""), app.answer(5000));
        assertEquals(0, window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Compared with equality rather than a bit test, so showSystemUI must clear every system
        // UI flag, not only the hide-navigation bit.
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, window.getDecorView().getSystemUiVisibility());

        // Immersive mode is entered again so resetScreen has a fullscreen flag to clear; its
        // answer is consumed so the next answer read belongs to resetScreen.
        app.exec("CyvivelFullScreen", "immersiveMode", "[]");
        app.answer(5000);
        app.exec("CyvivelFullScreen", "resetScreen", "[]");
        assertEquals(ok("resetScreen", "\"OK\""), app.answer(5000));
        assertEquals(0, window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void getIpaddressAnswersTheWifiAddress() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // The shadow's Wi-Fi connection info is given a fixed address, which the plugin must
        // return as the callback argument.
        shadowOf(wifi.getConnectionInfo()).setInetAddress(InetAddress.getByName("192.168.1.23"));
        app.exec("CyvivelFullScreen", "getIpaddress", "[]");
        assertEquals(ok("getIpaddress", "\"192.168.1.23\""), app.answer(5000));
    }

    @Test
    public void checkBlePermissionAsksOnlyWhileScanIsDenied() {
        // With BLUETOOTH_SCAN granted the plugin answers OK and requests nothing, so the last
        // requested permission stays null.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        app.exec("CyvivelFullScreen", "checkBlePermission", "[]");
        assertEquals("cordova.callbackFromNative('CyvivelFullScreen.checkBlePermission',true,1,[\"OK\"],false);", app.answer(5000));
        assertNull(shadowOf(app.activity).getLastRequestedPermission());

        // Once scan is denied the answer is an error (status 9), and the request must include the
        // scan, connect and fine-location permissions; containsAll allows further ones in the same
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        app.exec("CyvivelFullScreen", "checkBlePermission", "[]");
        assertEquals("cordova.callbackFromNative('CyvivelFullScreen.checkBlePermission',false,9,[\"Permission not granted\"],false);", app.answer(5000));
        assertTrue(Arrays.asList(shadowOf(app.activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.ACCESS_FINE_LOCATION)));
    }
}
