/*
 * Drives an external CDS app through its bound AIDL service, turning plugin requests into remote
 * calls and relaying the service's string replies back as JS objects. connectCDSService binds the
 * service, and serviceConnected turns true once the binder arrives; most other methods check that
 * flag on a new worker thread and then call iRemoteService, reject, or start a bind. Replies come
 * back through small Stub subclasses, most of which resolve a PluginCall saved in a field when the
 * request was made, so a newer request of the same kind takes over the earlier one's reply.
 * unbindCDSService releases every recorded connection and resets the flag.
 */
package cyvivel.plugins.cdsclient;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.benseron.lingacds.IRemoteService;
import com.benseron.lingacds.IRemoteServiceInterface;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CyvivelCDSClient {
    /**
     * Binder proxy assigned in onServiceConnected and used only after serviceConnected has been
     * checked.
     */
    IRemoteService iRemoteService;
    /**
     * Set true when the binder arrives and false on service disconnect or unbind; each
     * remote-calling method checks it on its worker thread before touching iRemoteService.
     */
    private boolean serviceConnected;
    /**
     * Resolved by ConnectionHandler with the reply to connectCDS.
     */
    PluginCall connectionCallback;
    /**
     * Must be set through setCustomerCallback before openAddCustomerScreen, since CustomerHandler
     * resolves this field and not the call that opened the screen.
     */
    PluginCall customerCallback;
    PluginCall checkStatusCallback;

    /**
     * Set by sendDataToCDS; RemoteServiceCallback resolves it with the reply to shareData.
     */
    PluginCall mainCallBack;
    /**
     * This and the next two fields are overwritten by each new sync, tip or receipt request, so a
     * late reply resolves whichever call was stored last.
     */
    PluginCall syncAdsCallback;
    PluginCall tipCallback;
    PluginCall receiptCallback;
    /**
     * Every bind adds one entry and only unbindCDSService removes them, so repeated connects leave
     * several bindings to release.
     */
    private final List<ServiceConnection> serviceConnections = new ArrayList<>();

    /**
     * Stores the call as mainCallBack before handing off to updateOrderScreen, which starts its
     * own thread, so this outer thread only launches that one.
     */
    void sendDataToCDS(JSObject data, PluginCall call, Context context) {
        mainCallBack = call;
        Thread thread = new Thread(() -> {
            try {
                updateOrderScreen(data, call, context );
            } catch (JSONException e) {
                call.reject(e.getMessage());
            }
        });
        thread.start();
    }

    void hideCreditCardImage(JSONObject data, PluginCall call ) {
        showCreditCardProcess(false, data, call);
    }

    void showCreditCardImage(JSONObject data, PluginCall call ) {
        showCreditCardProcess(true, data, call);
    }

    /**
     * Sends a broadcast rather than a binder call, yet still requires serviceConnected; the call
     * resolves as soon as the broadcast is sent.
     */
    void openTipLoader(JSONObject data, PluginCall call, Context context) {
        Thread thread = new Thread(() -> {
            if(serviceConnected) {
                try {
                    Intent intent = new Intent("OPEN_TIP_LOADER");
                    // setAction replaces the constructor's action, so the broadcast goes out as
                    // SEND_DATA_TO_POS; optString puts an empty string when "action" is absent.
                    intent.setAction("SEND_DATA_TO_POS");
                    intent.putExtra("action", data.optString("action"));
                    context.sendBroadcast(intent);
                    call.resolve();
                } catch (Exception ex) {
                    call.reject("Error sending OPEN_TIP_LOADER: " + ex.getMessage());
                }
            } else {
                call.reject("Service not connected");
            }
        });

        thread.start();
    }

    /**
     * Unlike most methods this runs on the caller's thread, and a RemoteException from
     * onCheckStatus propagates to the caller.
     */
    void checkStatus(PluginCall call, Context context) throws RemoteException {
        if(serviceConnected) {
            checkStatusCallback = call;
            iRemoteService.onCheckStatus("", new CheckStatusHandler());
        } else {
            // When not bound, falls back to initCDS with connect set, which resolves the call at
            // once with appAvailable and then binds; CheckStatusHandler plays no part on this
            // path.
            try {
                JSONObject posData = new JSONObject();
                posData.put("connect", true);
                initCDS(context, call, posData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Probes the package manager for the CDS app; NameNotFoundException means it is absent and
     * yields false.
     */
    Boolean appInstalledOrNot(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo("com.benseron.lingacds", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    private class CheckStatusHandler extends IRemoteServiceInterface.Stub {
        @Override
        public void onResponse(final String s) {
            // Only the exact reply CONNECTED resolves, as {success: true, status: "CONNECTED"};
            // any other reply rejects with the reply text.
            if(s.equals("CONNECTED")) {
                try {
                    if(checkStatusCallback != null) {
                        JSObject data = new JSObject();
                        data.put("success", true);
                        data.put("status", s);

                        checkStatusCallback.resolve(data);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                if(checkStatusCallback != null) {
                    checkStatusCallback.reject(s);
                }
            }
        }
    }

    /**
     * Sends the payload, or an empty object when absent, as JSON text and resolves right after
     * dispatch; the service's reply goes to UpdateCdsCallback, which discards it.
     */
    void updateCdsAdsSuccess(Context context, PluginCall call, JSONObject posData) {
        Thread cdsThread = new Thread(() -> {
            if(serviceConnected) {
                try {
                    JSONObject payload = posData.has("payload") ? posData.getJSONObject("payload") : new JSONObject();

                    UpdateCdsCallback cdsCallback = new UpdateCdsCallback();

                    iRemoteService.updateCdsAdvertisements(String.valueOf(payload), cdsCallback);
                    call.resolve();
                } catch (RemoteException | SecurityException | JSONException e) {
                    call.reject(e.getMessage());
                }
            } else {
                call.reject("Service not connected");
            }
        });

        cdsThread.start();
    }

    /**
     * The reply is ignored because updateCdsAdsSuccess resolves its call itself after dispatch.
     */
    private class UpdateCdsCallback extends IRemoteServiceInterface.Stub {
        @Override
        public void onResponse(final String s) {

        }
    }

    /**
     * Always resolves success: false with appAvailable from the package check; when connect is
     * true and the app is installed it then binds, and onServiceConnected resolves the same call
     * again with success: true.
     */
    void initCDS(Context context, PluginCall call, JSONObject data) {
        Thread thread = new Thread(() -> {
            boolean cds_installed = false;
            try {
                // An absent "connect" key means no bind; getBoolean throws if the value is present
                // but not a boolean, and that is rethrown unchecked on this worker thread.
                boolean connect = data.has("connect") && data.getBoolean("connect");

                if (appInstalledOrNot(context)) {
                    cds_installed = true;
                }

                JSObject result = new JSObject();
                result.put("appAvailable", cds_installed);
                result.put("success", false);
                result.put("message", "");

                call.resolve(result);

                if (connect && cds_installed) {
                    connectCDSService(context, null, call);
                }

            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });

        thread.start();
    }

    // Service Connection
    synchronized void connectCDSService(Context context, JSONObject data, PluginCall callbackContext) {
        // Each call creates and binds a new ServiceConnection; the lock on this instance keeps it
        // from interleaving with unbindCDSService over the connection list.
        try {
            Intent serviceIntent = new Intent();

            // Package and class name target the CDS app's service directly, so no lookup by action
            // is needed.
            serviceIntent.setClassName("com.benseron.lingacds", "com.benseron.lingacds.RemoteService");

            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // ServiceConnection callbacks arrive on the main thread; asInterface wraps the
                    // binder for later calls, and the call passed to the bind is resolved with
                    // success and fromServiceConnected true.
                    iRemoteService = IRemoteService.Stub.asInterface(service);
                    serviceConnected = true;
                    sendConnectionStatusToPOS(true, "", callbackContext, true, true);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Only clears the flag: the binding stays registered, so if the service
                    // returns the system calls onServiceConnected again, which resolves the same
                    // call once more.
                    serviceConnected = false;
                }
            };
            context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
            // Recorded so unbindCDSService can release it.
            serviceConnections.add(connection);

        } catch (ActivityNotFoundException e) {
            sendConnectionStatusToPOS(false, "APP NOT INSTALLED", callbackContext, false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * tipCallback is set before the thread starts so TipScreenHandler can resolve it with the
     * screen's reply; the payload must sit under tipScreenData, else the call is rejected.
     */
    void openTipScreenInCds(JSONObject data, PluginCall call) {
        tipCallback = call;
        Thread cdsThread = new Thread(() -> {
            if(serviceConnected) {
                try {
                    JSONObject payload = data.has("tipScreenData") ? data.getJSONObject("tipScreenData") : null;

                    if(payload != null) {
                        iRemoteService.openTipScreen(String.valueOf(payload), new TipScreenHandler());
                    } else {
                        call.reject("tipScreenData missing");
                    }
                } catch (RemoteException | SecurityException | JSONException e) {
                    // Rejects through tipCallback, which is this call unless a later
                    // openTipScreenInCds replaced it first.
                    tipCallback.reject(e.getMessage());
                }
            } else {
                call.reject("Service not connected");
            }
        });

        cdsThread.start();
    }

    /**
     * Same flow as the tip screen: receiptCallback is stored for ReceiptHandler, and the payload
     * must sit under "payload".
     */
    void openReceiptScreen(JSONObject data, PluginCall call) {
        receiptCallback = call;
        Thread cdsThread = new Thread(() -> {
            if(serviceConnected) {
                try {
                    JSONObject payload = data.has("payload") ? data.getJSONObject("payload") : null;

                    if(payload != null) {
                        iRemoteService.openReceiptScreen(String.valueOf(payload), new ReceiptHandler());
                    } else {
                        call.reject("payload missing");
                    }
                } catch (RemoteException | SecurityException | JSONException e) {
                    receiptCallback.reject(e.getMessage());
                }
            } else {
                call.reject("Service not connected");
            }
        });

        cdsThread.start();
    }

    /**
     * When bound, shares cdsDetails (or an empty object) and then, unless hideOrderScreen is true,
     * pushes orders and paymentDetails when present and non-null; e.g. {cdsDetails:
     * {hideOrderScreen: true}, orders: {...}} sends only shareData. The call resolves right away
     * with success: true, and RemoteServiceCallback may resolve mainCallBack again with the reply.
     */
    void updateOrderScreen(JSONObject data, PluginCall call, Context context) throws JSONException {
        Thread cdsThread = new Thread(() -> {
            if(serviceConnected) {
                try {
                    JSONObject payload = data.has("cdsDetails") ? data.getJSONObject("cdsDetails") : new JSONObject();
                    boolean hideOrderScreen = payload.has("hideOrderScreen") && payload.getBoolean("hideOrderScreen");

                    RemoteServiceCallback cdsCallback = new RemoteServiceCallback();

                    iRemoteService.shareData(String.valueOf(payload), cdsCallback);

                    if(!hideOrderScreen && data.has("orders") && !data.isNull("orders")) {
                        JSONObject orders = data.getJSONObject("orders");
                        iRemoteService.updateOrders(String.valueOf(orders));
                    }

                    if(!hideOrderScreen && data.has("paymentDetails") && !data.isNull("paymentDetails")) {
                        JSONObject paymentDetails = data.getJSONObject("paymentDetails");
                        iRemoteService.updatePaymentDetails(String.valueOf(paymentDetails));
                    }

                    sendConnectionStatusToPOS(true, "", call, true, false);

                } catch (RemoteException | JSONException | SecurityException e) {
                    call.reject(e.getMessage());
                }
            } else {
                // When not bound, an installed app is bound instead of sending data, and the
                // call's next result comes from onServiceConnected with fromServiceConnected:
                // true.
                boolean cds_installed = appInstalledOrNot(context);

                if(cds_installed) {
                    connectCDSService(context, data, call);
                } else {
                    call.reject("App not available");
                }
            }
        });

        cdsThread.start();
    }

    /**
     * Resolves right after dispatch, and also resolves with no remote call when payload is absent;
     * the screen's later reply goes to customerCallback through CustomerHandler.
     */
    void openAddCustomerScreen(JSONObject data, PluginCall call) {
        Thread cdsThread = new Thread(() -> {
            if(serviceConnected) {
                try {
                    JSONObject payload = data.has("payload") ? data.getJSONObject("payload") : null;

                    if(payload != null) {
                        iRemoteService.openAddCustomerScreen(payload.toString(), new CustomerHandler());
                    }

                    call.resolve();
                } catch (RemoteException | SecurityException | JSONException e) {
                    call.reject(e.getMessage());
                }
            } else {
                call.reject("SERVICE NOT CONNECTED");
            }
        });

        cdsThread.start();
    }

    /**
     * Stored so ConnectionHandler can resolve it with the reply to connectCDS.
     */
    void connectCDSApp(String message, PluginCall call, Context context) {
        connectionCallback = call;
        Thread cdsThread = new Thread(() -> {
            if(serviceConnected) {
                try {
                    iRemoteService.connectCDS(message, new ConnectionHandler());
                } catch (RemoteException ex) {
                    sendConnectionStatusToPOS(false, ex.getMessage(), call, true, false);
                }
            } else {
                // Not bound: a missing app resolves {success: false, message: "APP NOT INSTALLED",
                // appAvailable: false}; an installed one first resolves {success: false,
                // appAvailable: true}, then binds, after which onServiceConnected resolves the
                // call again with success: true.
                boolean cds_installed = appInstalledOrNot(context);

                if(!cds_installed) {
                    sendConnectionStatusToPOS(false, "APP NOT INSTALLED", call, false, false);
                } else {
                    sendConnectionStatusToPOS(false, "", call, true, false);
                    connectCDSService(context, null, call);
                }
            }
        });

        cdsThread.start();
    }

    /**
     * Builds the shared status shape {success, message, appAvailable, fromServiceConnected}; a
     * null call is skipped.
     */
    void sendConnectionStatusToPOS(boolean success, String message, PluginCall callbackContext, boolean cds_app, boolean fromServiceConnected) {
        if(callbackContext != null) {
            try {
                JSObject data = new JSObject();
                data.put("success", success);
                data.put("message", message);
                data.put("appAvailable", cds_app);
                data.put("fromServiceConnected", fromServiceConnected);
                callbackContext.resolve(data);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private class ConnectionHandler extends IRemoteServiceInterface.Stub {
        @Override
        public void onResponse(final String s) {
            try {
                if(connectionCallback != null) {
                    // The reply must be JSON object text; a parse failure rejects the stored call
                    // instead.
                    connectionCallback.resolve(new JSObject(s));
                }
            } catch (Exception ex) {
                if(connectionCallback != null) {
                    connectionCallback.reject(ex.getMessage());
                }
            }
        }
    }

    /**
     * onServiceDisconnected is not called for a client's own unbind, so the flag is cleared here;
     * clearing the list stops a later unbind from releasing the same connections again.
     */
    synchronized void unbindCDSService(Context context) {
        for (ServiceConnection connection : serviceConnections) {
            context.unbindService(connection);
        }
        serviceConnections.clear();
        serviceConnected = false;
    }

    void setCustomerCallback(PluginCall callback) {
        customerCallback = callback;
    }

    /**
     * syncAdsCallback is stored for HandleSyncCallback; when bound the call is also resolved right
     * after dispatch, so the service's reply arrives as a second result through the same call.
     */
    void syncDataToCDS(JSONObject data, PluginCall syncCallback, Context context) {
        syncAdsCallback = syncCallback;

        Thread cdsThread = new Thread(() -> {
           // A null data object returns without resolving or rejecting the call.
           if(data == null) return;

            try {
                JSONObject payload = data.has("payload") ? data.getJSONObject("payload") : new JSONObject();
                boolean isCloudPOS = payload.has("isCloudPOS") && payload.getBoolean("isCloudPOS");
                // The name only labels the not-installed message, e.g. isCloudPOS true gives "(
                // Cloud CDS ) \n APP NOT INSTALLED".
                String cdsName = isCloudPOS ? "Cloud CDS" : "Cyvivel CDS";

                if(serviceConnected) {
                    iRemoteService.syncCdsAdvertisements(String.valueOf(payload), new HandleSyncCallback());
                    syncCallback.resolve();
                } else {
                    boolean cds_installed = appInstalledOrNot(context);

                    if(cds_installed) {
                        connectCDSService(context, data, syncCallback);
                    } else {
                        sendConnectionStatusToPOS(false, "( " + cdsName + " ) \n APP NOT INSTALLED", syncCallback, false, false);
                    }
                }

            } catch (JSONException | RemoteException | SecurityException e) {
                syncCallback.reject(e.getMessage());
            }
        });

        cdsThread.start();
    }

    private class HandleSyncCallback extends IRemoteServiceInterface.Stub {
        @Override
        public void onResponse(final String s) {
            try {
                // Resolves the stored sync call with the parsed reply; text that is not a JSON
                // object rejects it.
                if(syncAdsCallback != null) {
                    syncAdsCallback.resolve(new JSObject(s));
                }
            } catch (JSONException e) {
                if(syncAdsCallback != null) {
                    syncAdsCallback.reject(e.getMessage());
                }
            }
        }
    }

    private class TipScreenHandler extends IRemoteServiceInterface.Stub {
        @Override
        public void onResponse(final String s) {
            try {
                // Resolves the call stored by the latest openTipScreenInCds with the parsed reply.
                if(tipCallback != null) {
                    tipCallback.resolve(new JSObject(s));
                }
            } catch (Exception ex) {
                if(tipCallback != null) {
                    tipCallback.reject(ex.getMessage());
                }
            }
        }
    }

    private class RemoteServiceCallback extends IRemoteServiceInterface.Stub {
        @Override
        public void onResponse(final String s) {
            try {
                if(mainCallBack != null) {
                    // Parse failures are only printed, so a malformed reply to shareData gives
                    // mainCallBack no further result.
                    mainCallBack.resolve(new JSObject(s));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private class CustomerHandler extends IRemoteServiceInterface.Stub {
        @Override
        public void onResponse(final String s) {
            try {
                // Resolves whatever call setCustomerCallback last stored, not the one passed to
                // openAddCustomerScreen.
                if(customerCallback != null) {
                    customerCallback.resolve(new JSObject(s));
                }
            } catch (Exception ex) {
                if(customerCallback != null) {
                    customerCallback.reject(ex.getMessage());
                }
            }
        }
    }

    private class ReceiptHandler extends IRemoteServiceInterface.Stub {
        @Override
        public void onResponse(final String s) {
            try {
                if (receiptCallback != null) {
                    JSObject jsonObject = new JSObject(s);
                    String receiptType = jsonObject.getString("receiptType");

                    // Each branch resolves the parsed reply whatever its receiptType; text that is
                    // not a JSON object rejects receiptCallback.
                    if ("TEXT_RECEIPT_SELECTED".equals(receiptType) || "EMAIL_RECEIPT_SELECTED".equals(receiptType)) {
                        receiptCallback.resolve(jsonObject);
                    } else {
                        receiptCallback.resolve(new JSObject(s));
                    }
                }
            } catch (JSONException ex) {
                if (receiptCallback != null) {
                    receiptCallback.reject(ex.getMessage());
                }
            }
        }
    }

    /**
     * Holds its own call rather than a shared field, so overlapping show and hide requests each
     * resolve the call that made them.
     */
    private class CreditCardImageHandler extends IRemoteServiceInterface.Stub {
        private final PluginCall callbackContext;

        CreditCardImageHandler(PluginCall callbackContext) {
            this.callbackContext = callbackContext;
        }

        @Override
        public void onResponse(final String s) {
            try {
                if(callbackContext != null) {
                    callbackContext.resolve(new JSObject(s));
                }
            } catch (Exception ex) {
                if(callbackContext != null) {
                    callbackContext.reject(ex.getMessage());
                }
            }
        }
    }

    /**
     * Sends the whole data object as JSON text to show or hide the image; call may be null, and
     * then failures go unreported.
     */
    void showCreditCardProcess(boolean show, JSONObject data, PluginCall call) {
        Thread thread = new Thread(() -> {
            if(serviceConnected) {
                try {
                    if(show) {
                        iRemoteService.showCreditCardImage(data.toString(), new CreditCardImageHandler(call));
                    } else {
                        iRemoteService.hideCreditCardImage(data.toString(), new CreditCardImageHandler(call));
                    }
                } catch (RemoteException | SecurityException e) {
                    if(call != null) {
                        call.reject(e.getMessage());
                    }
                }
            } else {
                if(call != null) {
                    call.reject("Service not connected");
                }
            }
        });

        thread.start();
    }
}
