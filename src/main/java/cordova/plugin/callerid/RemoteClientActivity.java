/*
 * Shared controller that binds the UDP listening service, gets raw records back from it through
 * display, and turns call records into JSON results for the JavaScript callbacks. bindService
 * stores the port and start callback before binding. When Android calls RemoteServiceConnection,
 * it hands this instance to the service and starts listening. Incoming text goes through display
 * to sendFormattedData, which drops repeats, extracts fields and reports through notifyCallToPOS.
 * stopCallerIdService undoes the binding and resets the flags, so a later bindService starts over.
 */
package cordova.plugin.callerid;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteClientActivity extends Activity implements ServiceCallbacks {
    /**
     * Set when the service connects; stopCallerIdService does not clear it.
     */
    private UDPListen mService;
    /**
     * True from onServiceConnected until a stop or a lost connection; while it is true,
     * bindService does nothing.
     */
    private boolean mBound = false;
    /**
     * Kept together with mBoundContext so that unbindService is always called on the same context
     * that did the binding.
     */
    private RemoteServiceConnection mConnection;
    private Context mBoundContext;
    CallbackContext mainCallback;
    CallbackContext receiverCallBack;
    /**
     * The last raw text passed to sendFormattedData, used to drop an identical record that follows
     * it.
     */
    String lastCallerData;
    private static RemoteClientActivity instance = null;
    int portNumber = 3520;

    /**
     * Lazily creates one shared instance that every plugin action goes through, so callbacks and
     * binding state carry over between execute calls.
     */
    public static RemoteClientActivity getInstance() {
        if (RemoteClientActivity.instance == null) {
            RemoteClientActivity.instance = new RemoteClientActivity();
        }
        return RemoteClientActivity.instance;
    }

    public void setReceiverCallBack(CallbackContext callbackContext) {
        this.receiverCallBack = callbackContext;
    }

    public void setMainCallback(CallbackContext callbackContext) {
        this.mainCallback = callbackContext;
    }

    /**
     * Handler for incoming messages; none are handled.
     */
    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void display(String data) {
        // The text ERROR is treated as a failure signal and sends an error result to the receive
        // callback instead of being parsed.
        if (data.equals("ERROR")) {
            JSONObject executeObj = new JSONObject();
            notifyCallToPOS(executeObj, false, this.receiverCallBack);
        } else {
            sendFormattedData(data);
        }

    }

    private class RemoteServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // Bound to UDPListen; cast the IBinder and get the service instance
            UDPListen.LocalBinder binder = (UDPListen.LocalBinder) service;
            // The callbacks are registered before connectCallerIdServer is called, so records
            // received from the start can reach display.
            mService = binder.getService();
            mBound = true;
            mService.setCallbacks(RemoteClientActivity.this);
            mService.connectCallerIdServer(RemoteClientActivity.this.portNumber); // start listening on the port

            if (RemoteClientActivity.this.mainCallback != null) {
                RemoteClientActivity.this.mainCallback.success("CONNECTED");
            }
        }


        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Android calls this only when the service connection is lost, not on unbindService,
            // so stopCallerIdService clears mBound itself.
            mBound = false;
            if (RemoteClientActivity.this.mainCallback != null) {
                RemoteClientActivity.this.mainCallback.error("DISCONNECTED");
            }

        }
    }

    void bindService(Context context, CallbackContext callbackContext, int portNumber) {
        // Port and callback are stored first because onServiceConnected reads them when the bind
        // finishes asynchronously.
        this.portNumber = portNumber;
        this.mainCallback = callbackContext;
        if (!mBound) {
            // A previous connection that never reached connected is unbound from its own context
            // before a new one is made, so two connections are not left registered.
            if (mConnection != null) {
                mBoundContext.unbindService(mConnection);
            }
            mConnection = new RemoteServiceConnection();
            mBoundContext = context;
            context.bindService(new Intent(context, UDPListen.class),
                    mConnection, Context.BIND_AUTO_CREATE);

        }
    }

    void stopCallerIdService(Context context, CallbackContext callbackContext) {
        this.mainCallback = callbackContext;
        // Stops the service, asks it to drop its socket, then unbinds; success is reported without
        // waiting for any of these to finish.
        context.stopService(new Intent(context, UDPListen.class));
        mBound = false;
        if (this.mService != null) {
            this.mService.disconnectCallerId();
        }
        if (mConnection != null) {
            mBoundContext.unbindService(mConnection);
            mConnection = null;
            mBoundContext = null;
        }
        callbackContext.success();
    }

    public void sendFormattedData(String data) {
        if (Objects.equals(this.lastCallerData, data)) {
            return;
        } else {
            this.lastCallerData = data;
        }
        String reg = ".*(\\d\\d) ([IO]) ([ES]) (\\d{4}) ([GB]) (.)(\\d) (\\d\\d/\\d\\d \\d\\d:\\d\\d [AP]M) (.{8,15})(.*)";

        String date_reg = ".*(\\d\\d) ([IO]) ([ES]) (\\d{4}) ([GB]) (.)(\\d) (\\d\\d-\\d\\d \\d\\d:\\d\\d [AP]M) (.{8,15})(.*)";

        Pattern pattern = Pattern.compile(reg);
        Pattern datePattern = Pattern.compile(date_reg);

        String number = "";
        String name = "";
        String result = "";

        result = data;

        Integer line = 0;
        String stringTime = "";
        String stringIndicator = "";
        String inOrOutBound = "";

        Matcher m = pattern.matcher(result);
        Matcher match = datePattern.matcher(result);

        // The slash form is tried first here, the reverse of the order in CyvivelCallerID.
        if (m.find()) {
            line = Integer.parseInt(m.group(1));
            inOrOutBound = m.group(2);
            if (inOrOutBound.equals("I") || inOrOutBound.equals("O")) {
                stringIndicator = m.group(3);
                stringTime = m.group(8);
                number = m.group(9);
                name = m.group(10);

            }
        } else if (match.find()) {
            line = Integer.parseInt(match.group(1));
            inOrOutBound = match.group(2);
            if (inOrOutBound.equals("I") || inOrOutBound.equals("O")) {
                stringIndicator = match.group(3);
                stringTime = match.group(8);
                number = match.group(9);
                name = match.group(10);

            }
        }

        // A status record is a two-digit line, N, F or R, thirteen spaces and a dd/dd hh:mm:ss
        // stamp. A match overwrites line, direction and time, so nothing is reported for that text
        // even if a call pattern also matched.
        String callStatus_reg = ".*(\\d\\d) ([NFR]) {13}(\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d)";
        Pattern statusPattern = Pattern.compile(callStatus_reg);

        Matcher status = statusPattern.matcher(result);

        if (status.find()) {
            line = Integer.parseInt(status.group(1));
            inOrOutBound = status.group(2);
            if (inOrOutBound.equals("N") || inOrOutBound.equals("F") || inOrOutBound.equals("R")) {
                stringTime = status.group(3);

            }
        }


        // When neither call pattern matched, inOrOutBound is still empty and nothing is reported.
        if (inOrOutBound.equals("I") || inOrOutBound.equals("O")) {
            JSONObject executeObj = new JSONObject();
            try {
                executeObj.put("myIndicator", stringIndicator);
                executeObj.put("time", stringTime);
                // Keeps digits only; for example, "(555) 123-4567 " becomes "5551234567".
                executeObj.put("number", number != null ? number.replaceAll("[^0-9]", "") : "");
                executeObj.put("name", name);
                executeObj.put("line", line);
                executeObj.put("inOrOutBound", inOrOutBound);

                // After a call match, stringIndicator is E or S, so E gives END and S gives START.
                executeObj.put("startOrEnd", stringIndicator != null ? (stringIndicator.equals("S") ? "START" : "END") : "");

                executeObj.put("closeToast", true);

                notifyCallToPOS(executeObj, true, receiverCallBack);

            } catch (JSONException e) {
                JSONObject jsonObject = new JSONObject();

                notifyCallToPOS(jsonObject, false, receiverCallBack);
                e.printStackTrace();
            }
        }

    }

    /**
     * The result goes to the stored receive callback, which is then swapped for cb; with no stored
     * callback, nothing is sent.
     */
    void notifyCallToPOS(JSONObject executeObj, boolean status, CallbackContext cb) {
        if (this.receiverCallBack != null && status) {
            this.receiverCallBack.success(executeObj);
            this.receiverCallBack = cb;
        } else if (this.receiverCallBack != null) {
            this.receiverCallBack.error("Error");
            this.receiverCallBack = cb;
        }
    }

}
