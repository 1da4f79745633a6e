package com.cyvivel.pos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.benseron.lingacds.RemoteService;
import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Starts MainActivity as the app's users do and talks to it as the page's JavaScript does. */
public class App {

    public final MainActivity activity;
    /** The customer display app's stand-in, installed and bindable unless -Dcds.app=absent. */
    public final RemoteService displayApp;
    private final MessageHandler bridge;
    private final Set<BluetoothDevice> paired = new HashSet<>();
    private ShadowActivity.PermissionsRequest answered;
    private int read;

    public App() {
        synchronized (AnswerRecorder.SCRIPTS) {
            AnswerRecorder.SCRIPTS.clear();
        }
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0"; // the device's WebView, which Capacitor checks
        ShadowWebView.setCurrentWebViewPackage(webView);
        displayApp = "absent".equals(System.getProperty("cds.app")) ? null : new RemoteService();
        if (displayApp != null) {
            Application application = RuntimeEnvironment.getApplication();
            PackageInfo display = new PackageInfo();
            display.packageName = "com.benseron.lingacds";
            shadowOf(application.getPackageManager()).installPackage(display);
            Intent service = new Intent().setClassName("com.benseron.lingacds", "com.benseron.lingacds.RemoteService");
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(), displayApp);
        }
        bindOwnServices();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        settle(200, 200);
        read = AnswerRecorder.SCRIPTS.size();
    }

    /** Android creates the app's own services when they are bound; Robolectric hands out only the binders set here. */
    @SuppressWarnings("unchecked")
    private static void bindOwnServices() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            ServiceInfo[] services = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo info : services == null ? new ServiceInfo[0] : services) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.name);
                Service service = Robolectric.setupService(type);
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(new Intent(app, type)));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Posts one message to the bridge, as the page's JavaScript does. */
    public void post(String json) {
        bridge.postMessage(json);
    }

    /** A Capacitor plugin call. */
    public void call(String plugin, String method, String options) {
        post("{\"type\":\"message\",\"callbackId\":\"" + plugin + "." + method + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    /** A Cordova plugin call, as cordova.exec sends it inside Capacitor. */
    public void exec(String service, String action, String args) {
        post("{\"type\":\"cordova\",\"callbackId\":\"" + service + "." + action + "\",\"service\":\"" + service
                + "\",\"action\":\"" + action + "\",\"actionArgs\":" + org.json.JSONObject.quote(args) + "}");
    }

    /** The user answers the app's last permission request: allows (or refuses) all that it asked for. */
    public void answerPermissions(boolean allow) {
        long end = System.currentTimeMillis() + 5000;
        ShadowActivity.PermissionsRequest request;
        while ((request = shadowOf(activity).getLastRequestedPermission()) == answered && System.currentTimeMillis() < end) {
            step();
        }
        if (request == answered) {
            throw new AssertionError("the app asked for no permission");
        }
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // As the system does when it hands the answer back: the activity may ask again afterwards.
        ReflectionHelpers.setField(Activity.class, activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Pairs a Bluetooth device with the phone. */
    public void pairBluetooth(String address, String name) {
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        paired.add(device);
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(paired);
    }

    /** Runs the main looper until count new answers came, or timeoutMs passed; returns the new answers. */
    public List<String> answers(int count, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (size() - read < count && System.currentTimeMillis() < end) {
            step();
        }
        return take();
    }

    /** The next answer, waiting for it up to timeoutMs; fails when none comes. Later answers stay unread. */
    public String answer(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (size() - read < 1 && System.currentTimeMillis() < end) {
            step();
        }
        synchronized (AnswerRecorder.SCRIPTS) {
            if (AnswerRecorder.SCRIPTS.size() - read < 1) {
                throw new AssertionError("no answer within " + timeoutMs + " ms");
            }
            return AnswerRecorder.SCRIPTS.get(read++);
        }
    }

    /** Runs the main looper until no new answer came for quietMs, or maxMs passed. */
    public List<String> settle(long quietMs, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        long quietEnd = System.currentTimeMillis() + quietMs;
        int seen = size();
        while (System.currentTimeMillis() < Math.min(end, quietEnd)) {
            step();
            if (size() != seen) {
                seen = size();
                quietEnd = System.currentTimeMillis() + quietMs;
            }
        }
        return take();
    }

    private static int size() {
        synchronized (AnswerRecorder.SCRIPTS) {
            return AnswerRecorder.SCRIPTS.size();
        }
    }

    private List<String> take() {
        synchronized (AnswerRecorder.SCRIPTS) {
            List<String> out = new ArrayList<>(AnswerRecorder.SCRIPTS.subList(read, AnswerRecorder.SCRIPTS.size()));
            read = AnswerRecorder.SCRIPTS.size();
            return out;
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
