/*
 * Checks the DeviceCompatability plugin's getDisplayMetrics action by comparing the exact callback
 * text that App returns. With the default qualifiers the call succeeds with the model
 * "robolectric". On an xlarge 1280x800 mdpi screen it succeeds only when that model is in
 * excludedModels; otherwise it fails with status 9 and a dialog is left showing.
 */
package cordova.plugin.devicecompatability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvivel.pos.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceCompatabilityTest {

    /**
     * The expected success: status 1, the model as the message and keep flag false. The two
     * success cases in this class compare against this exact text.
     */
    private static final String OK = "cordova.callbackFromNative('DeviceCompatability.getDisplayMetrics',true,1,[\"robolectric\"],false);";

    @Test
    public void phoneScreenAnswersTheModel() {
        App app = new App();
        app.exec("DeviceCompatability", "getDisplayMetrics", "[{}]");
        assertEquals(OK, app.answer(5000));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-mdpi")
    public void largeScreenIsRefusedUnlessItsModelIsExcluded() {
        App app = new App();
        app.exec("DeviceCompatability", "getDisplayMetrics", "[{\"excludedModels\":[\"robolectric\"]}]");
        assertEquals(OK, app.answer(5000));
        app.exec("DeviceCompatability", "getDisplayMetrics", "[{\"excludedModels\":[\"other\"]}]");
        assertEquals("cordova.callbackFromNative('DeviceCompatability.getDisplayMetrics',false,9,[\"Device_is_not_supported.\"],false);",
                app.answer(5000));
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the unsupported-device alert
    }
}
