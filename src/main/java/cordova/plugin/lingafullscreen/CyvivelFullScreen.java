/*
 * Exposes Cordova actions that switch the host activity's window between immersive fullscreen and
 * normal system UI, report the Wi-Fi IP address, and check Bluetooth scan permission. execute
 * stores the activity, window, decor view and callback in fields before it dispatches, so every
 * helper works on the state of the latest call. Window changes run on the UI thread through
 * runOnUiThread. Each one copies the callback into a local first, so a later execute cannot
 * redirect its reply. Immersive mode installs focus and visibility listeners that re-apply the
 * hidden-bar flags, and showing the system UI removes them again through resetWindow.
 */
package cordova.plugin.lingafullscreen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * This plugin will allow the activity to be in fullscreen mode, no notch, no taskbar
 * just full screen without distractions.
 */
public class CyvivelFullScreen extends CordovaPlugin {
    /**
     * Action names compared against the string the JavaScript side passes to execute; resetScreen
     * is sent to the same handler as showSystemUI.
     */
    public static final String ACTION_IMMERSIVE_MODE = "immersiveMode";
    public static final String ACTION_RESET_WINDOW = "resetScreen";
    public static final String ACTION_SHOW_SYSTEM_UI = "showSystemUI";
    public static final String ACTION_GET_IP = "getIpaddress";
    public static final String CHECK_BLE_PERMISSION = "checkBlePermission";
    /**
     * Refreshed on every execute call; the UI-thread runnables read these fields when they run,
     * not when they were posted.
     */
    private Activity activity;
    private View decorView;
    private Window window;
    /**
     * Callback of the most recent execute call; the synchronous helpers answer through it
     * directly, the UI-thread ones copy it first.
     */
    CallbackContext mainCallback;


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Read again on each call rather than once, so the fields follow whatever activity Cordova
        // returns at call time.
        this.activity = this.cordova.getActivity();
        this.window = activity.getWindow();
        this.decorView = window.getDecorView();
        this.mainCallback = callbackContext;
        // Returns true for every recognised action even though the reply arrives later through the
        // callback; false tells Cordova the action is unknown.
        if (action.equals(ACTION_IMMERSIVE_MODE)) {
            immersiveMode();
            return true;
        } else if (action.equals(ACTION_SHOW_SYSTEM_UI)) {
            showSystemUI();
            return true;
        } else if (action.equals(ACTION_RESET_WINDOW)) {
            showSystemUI();
            return true;
        } else if (action.equals(ACTION_GET_IP)) {
            getIpaddress();
            return true;
        } else if (action.equals(CHECK_BLE_PERMISSION)) {
            checkBlePermission();
            return true;
        }
        return false;
    }

    private void immersiveMode() {
        // isImmersiveModeSupported returns true in this class, so this branch is reached only when
        // a subclass overrides it.
        if (!isImmersiveModeSupported()) {
            mainCallback.error("Not supported");
        } else {
            // Copied into a final local because the runnable executes later, possibly after
            // another execute has replaced mainCallback.
            final CallbackContext callback = mainCallback;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // Clears the old listeners and FLAG_FORCE_NOT_FULLSCREEN first, because
                        // that flag takes precedence over FLAG_FULLSCREEN added next.
                        resetWindow();

                        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                        // HIDE_NAVIGATION and FULLSCREEN hide the bars, IMMERSIVE_STICKY makes a
                        // swipe show them only briefly, and the LAYOUT_ flags lay the content out
                        // as if the bars were hidden, so it does not shift when they appear.
                        decorView.setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

                        // Re-applies the same flag set whenever the decor view regains focus,
                        // since the bars can come back while focus is elsewhere.
                        decorView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean hasFocus) {
                                if (hasFocus) {
                                    decorView.setSystemUiVisibility(
                                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                                }
                            }
                        });

                        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                // Fires when the FULLSCREEN bit is cleared, meaning the bars are
                                // visible, and re-hides them after 1000 ms, so the user sees the
                                // bars for about one second.
                                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                    decorView.postDelayed(() -> decorView.setSystemUiVisibility(
                                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    ), 1000);
                                }
                            }
                        });
                        callback.success("enabled fullscreen");
                    } catch (Exception e) {
                        callback.error(e.getMessage());
                    }
                }
            });
        }
    }

    @SuppressLint("InlinedApi")
    private void showSystemUI() {
        if (!isSupported()) {
            mainCallback.error("Not supported");
        } else {
            final CallbackContext callback = mainCallback;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        resetWindow();

                        // Clears fullscreen and translucent-bar flags so the window lays out below
                        // the status and navigation bars again.
                        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

                        // The listener is removed before the visibility change so that the
                        // immersive listener cannot react to it and schedule a delayed re-hide.
                        decorView.setOnSystemUiVisibilityChangeListener(null);
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                        callback.success();
                    } catch (Exception e) {
                        callback.error(e.getMessage());
                    }
                }
            });
        }
    }

    private boolean resetScreen() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    mainCallback.success("success");
                } catch (Exception e) {
                    mainCallback.error(e.getMessage());
                }
            }
        });
        return true;
    }

    /**
     * Called only from inside the UI-thread runnables, since it changes listeners and flags on the
     * decor view and window.
     */
    private void resetWindow() {
        decorView.setOnFocusChangeListener(null);
        decorView.setOnSystemUiVisibilityChangeListener(null);
        this.cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }


    private void getIpaddress() {
        try {
            // Get Wi-Fi manager
            WifiManager wifiManager =
                    (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Get IP address
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String ipAddress = Formatter.formatIpAddress(
                    wifiInfo.getIpAddress());
            mainCallback.success(ipAddress);
        } catch (Exception e) {
            mainCallback.error(e.getMessage());
        }
    }


    /**
     * Answers success if BLUETOOTH_SCAN is already granted; otherwise requests the permissions and
     * answers an error. The grant result goes to the activity's permission callback
     * under request code 1.
     */
    private void checkBlePermission() {
        // Only BLUETOOTH_SCAN decides the answer below, but the whole set is requested in one
        // call, so location and Bluetooth permissions are asked for together.
        String[] REQUIRED_PERMISSIONS = {
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_PRIVILEGED,
        };

        AppCompatActivity mainActivity = this.cordova.getActivity();
        if (
                ActivityCompat.checkSelfPermission(
                        mainActivity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(mainActivity, REQUIRED_PERMISSIONS, 1);
            // Sent right after the request without waiting for the user's choice, so a caller
            // learns the outcome only by calling again.
            mainCallback.error("Permission not granted");
        } else {
            mainCallback.success();
        }
    }

    /**
     * Hook for subclasses; this class reports support unconditionally.
     */
    protected boolean isImmersiveModeSupported() {
        return true;
    }

    /**
     * Checked by showSystemUI; always true unless a subclass overrides it.
     */
    protected boolean isSupported() {
        return true;
    }
}
