package cordova.plugin.lingacdsclient;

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

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class will have help integrated calls on POS and Cyvivel CDS app both.
 * This class will have all methods which handle both operations on POS and CDS.
 *
 */
public class CyvivelCDSClient extends CordovaPlugin {
    /* This is the object of IRemoteService class  */
    IRemoteService iRemoteService;

    /* Callback for connection on CDS App */
    CallbackContext connectionCallback;

    /* Callback for getting data from CDS App */
    CallbackContext customerCallback;

    /* Callback for checking connection status */
    CallbackContext checkStatusCallback;

    /**
     * This is boolean to maintain status of app bind to deliver orders
     */
    private boolean serviceConnected;

    /* Connections of the bindings to the CDS app service, unbound when the plugin is destroyed */
    private final List<ServiceConnection> serviceConnections = new ArrayList<>();

    /**
     * Returning true marks the action as handled, and false makes Cordova report it as invalid. A
     * missing or non-object first argument makes getJSONObject throw JSONException out of this
     * method.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        switch (action) {
            case "initCDS":
                JSONObject connectSetting = args.getJSONObject(0);
                Context context = this.cordova.getActivity().getApplicationContext();
                this.initCDS(context, callbackContext, connectSetting);
                return true;

            case "listenCustomerActivity":
                // The stored callback is what CustomerHandler answers; success() without
                // keepCallback ends it after the first result, so JS has to call this again to
                // keep listening.
                this.customerCallback = callbackContext;
                return true;

            case "openAddCustomerScreen":
                JSONObject customerSettings = args.getJSONObject(0);
                this.openAddCustomerScreen(customerSettings, callbackContext);
                // This success is sent straight away and ends this callback; results from the
                // customer screen go to the callback stored by listenCustomerActivity.
                callbackContext.success("success");
                return true;

            case "checkStatus":
                try {
                    this.checkStatus(callbackContext);
                } catch (RemoteException e) {
                    // A failed remote status call is rethrown unchecked instead of being passed to
                    // the callback.
                    throw new RuntimeException(e);
                }
                return true;

            case "connectCds":
                // The service replies through ConnectionHandler, which reads this field, so the
                // most recent connect or disconnect caller receives the reply.
                connectionCallback = callbackContext;
                String connectCDS = "CONNECT";
                this.connectCDSApp(connectCDS, callbackContext, this.cordova.getActivity().getApplicationContext());
                return true;

            case "disconnectCds":
                connectionCallback = callbackContext;
                String disconnectCDS = "DISCONNECT";
                this.connectCDSApp(disconnectCDS, callbackContext, this.cordova.getActivity().getApplicationContext());
                return true;

            case "sendDataToCDS":
                JSONObject data = args.getJSONObject(0);
                Context context3 = this.cordova.getActivity().getApplicationContext();
                this.mainCallBack = callbackContext;
                // updateOrderScreen starts its own worker thread as well, so this thread only
                // hands the work on.
                Thread displayThread = new Thread(() -> {
                    try {
                        this.updateOrderScreen(data, callbackContext, context3);
                    } catch (JSONException e) {
                        callbackContext.error(e.getMessage());
                    }
                });
                displayThread.start();
                return true;

            case "syncCdsAds":
                JSONObject infonNew1 = args.getJSONObject(0);
                Context context4 = this.cordova.getActivity().getApplicationContext();
                this.syncAdsCallback = callbackContext;
                syncDataToCDS(infonNew1, callbackContext, context4);
                return true;

            case "updateCdsAds":
                JSONObject infonNew2 = args.getJSONObject(0);
                Context context22 = this.cordova.getActivity().getApplicationContext();
                updateCdsAdsSuccess(context22, callbackContext, infonNew2);
                return true;

            case "openReceiptScreen":
                JSONObject receiptScreen1 = args.getJSONObject(0);
                this.receiptCallback = callbackContext;
                openReceiptScreen(receiptScreen1, callbackContext);
                return true;

            case "openTipScreen":
                JSONObject infonNew3 = args.getJSONObject(0);
                this.tipCallback = callbackContext;
                openTipScreenInCds(infonNew3, callbackContext);
                return true;

            case "openTipLoader":
                JSONObject jsonOpenLoader = new JSONObject();
                try {
                    jsonOpenLoader.put("action", "OPEN_TIP_LOADER");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                openTipLoader(jsonOpenLoader, callbackContext);
                return true;

            case "closeTipLoader":
                JSONObject jsonCloseLoader = new JSONObject();
                try {
                    jsonCloseLoader.put("action", "CLOSE_TIP_LOADER");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                closeTipLoader(jsonCloseLoader, callbackContext);
                return true;

            default:
                return false;
        }
    }

    /**
     * This method is used to send OPEN_TIP_LOADER event to POS
     * @param jsonObject JSONObject with action details
     * @param posCallback Callback to communicate with POS
     */
    void openTipLoader(JSONObject jsonObject, CallbackContext posCallback) {
        Thread tipLoaderThread = new Thread(() -> {
            // The broadcast itself does not go through the bound service, but it is still sent
            // only while the service is bound; otherwise the callback gets "Service not
            // connected".
            if (serviceConnected) {
                try {
                    Context applicationContext = this.cordova.getActivity().getApplicationContext();
                    Intent tipLoaderIntent = new Intent("OPEN_TIP_LOADER");
                    // The constructor's action is replaced here, so receivers match on
                    // "SEND_DATA_TO_POS" and tell open from close only by the "action" extra.
                    tipLoaderIntent.setAction("SEND_DATA_TO_POS");
                    tipLoaderIntent.putExtra("action", "OPEN_TIP_LOADER");
                    applicationContext.sendBroadcast(tipLoaderIntent);
                    posCallback.success("success");
                } catch (Exception e) {
                    posCallback.error("Error sending OPEN_TIP_LOADER: " + e.getMessage());
                }
            } else {
                posCallback.error("Service not connected");
            }
        });
        tipLoaderThread.start();
    }

    /**
     * This method is used to send CLOSE_TIP_LOADER event to POS
     * @param jsonObject JSONObject with action details
     * @param posCallback Callback to communicate with POS
     */
    void closeTipLoader(JSONObject jsonObject, CallbackContext posCallback) {
        Thread tipLoaderThread = new Thread(() -> {
            if (serviceConnected) {
                try {
                    Context applicationContext = this.cordova.getActivity().getApplicationContext();
                    Intent tipLoaderIntent = new Intent("CLOSE_TIP_LOADER");
                    tipLoaderIntent.setAction("SEND_DATA_TO_POS");
                    tipLoaderIntent.putExtra("action", "CLOSE_TIP_LOADER");
                    applicationContext.sendBroadcast(tipLoaderIntent);
                    posCallback.success("success");
                } catch (Exception e) {
                    posCallback.error("Error sending CLOSE_TIP_LOADER: " + e.getMessage());
                }
            } else {
                posCallback.error("Service not connected");
            }
        });
        tipLoaderThread.start();
    }

    /**
     * This method asks the CDS service for its connection status. If the service is not bound yet, it initializes
     * the CDS calls and binds to the service instead.
     */
    void checkStatus(CallbackContext posCallback) throws RemoteException {
        if (serviceConnected) {
            checkStatusCallback = posCallback;
            iRemoteService.onCheckStatus("", new CheckStatusHandler());
        } else {
            // When not bound, the JS callback gets the initCDS availability report rather than a
            // "CONNECTED" reply from the service.
            try {
                Context applicationContext = this.cordova.getActivity().getApplicationContext();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("connect", true);
                this.initCDS(applicationContext, posCallback, jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This function is used to check if CDS application is installed in user's tablet or not. This method used package
     * manager to check application availability.
     *
     * @param context - Application context.
     * @return if app is installed it will return true else it will return false.
     */
    Boolean appInstalledOrNot(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean appInstalled;

        try {
            // NameNotFoundException is the only signal that the package is absent. Under Android
            // 11 package visibility rules, this lookup also fails when the package is not visible
            // to this app.
            pm.getPackageInfo("com.benseron.lingacds", PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appInstalled = false;
        }

        return appInstalled;
    }

    /**
     * This function is used to update CDS ads, which are uploaded on CDS app from POS System.
     *
     * @param context      - Application context.
     * @param tempCallback - Callback to send data to POS
     * @param infonNew2    - Ads data in json Object.
     */
    void updateCdsAdsSuccess(Context context, CallbackContext tempCallback, JSONObject infonNew2) {
        Thread displayThread = new Thread(() -> {
            if (serviceConnected) {
                try {
                    // A missing "payload" sends "{}" to the service, because String.valueOf on a
                    // JSONObject gives its JSON text.
                    JSONObject payload = infonNew2.has("payload") ? infonNew2.getJSONObject("payload") : new JSONObject();
                    UpdateCdsCallback callback = new UpdateCdsCallback();
                    iRemoteService.updateCdsAdvertisements(String.valueOf(payload), callback);
                    // Success is reported as soon as the remote call returns, without waiting for
                    // the service's reply; UpdateCdsCallback discards that reply.
                    tempCallback.success("success");
                } catch (RemoteException | SecurityException | JSONException e) {
                    tempCallback.error(e.getMessage());
                }
            } else {
                tempCallback.error("Service not connected");
            }
        });
        displayThread.start();
    }

    /**
     * Replies from updateCdsAdvertisements are accepted and dropped.
     */
    private class UpdateCdsCallback extends IRemoteServiceInterface.Stub {
        @Override
        public void onResponse(String res) {
        }
    }

    /**
     * This function is used to initialize the CDS calls, if app is not bound to service it will bind app also for other
     * calls.
     *
     * @param context     - Application context.
     * @param posCallback - Callback to send data to POS
     * @param infonNew11  - initial data for binding application, for now if it is true then app is bind to CDS app
     *                    service.
     */
    void initCDS(Context context, CallbackContext posCallback, JSONObject infonNew11) {
        Thread displayThread = new Thread(() -> {
            try {
                // A missing "connect" key means availability is checked and reported, but the app
                // does not bind.
                boolean connect = infonNew11.has("connect") && infonNew11.getBoolean("connect");
                boolean appAvailable = appInstalledOrNot(context);
                JSONObject data = new JSONObject();
                data.put("appAvailable", appAvailable);
                data.put("success", false);
                data.put("message", "");
                // Availability is always reported first, with success false and whether or not
                // binding is requested; a later success report comes only from onServiceConnected.
                PluginResult availability = new PluginResult(PluginResult.Status.OK, data);
                availability.setKeepCallback(connect && appAvailable);
                posCallback.sendPluginResult(availability);
                if (connect) {
                    if (appAvailable) {
                        this.connectCDSService(context, null, posCallback);
                    }
                }

            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });
        displayThread.start();
    }

    /**
     * This function is used to bind the application to CDS app.
     *
     * @param context        - Application context.
     * @param infonNew       - data of the call that triggered the binding, not used for binding
     * @param tempCallback   - Callback to send data to POS
     */
    synchronized void connectCDSService(Context context, JSONObject infonNew, CallbackContext tempCallback) {
        try {
            Intent service = new Intent();
            // The explicit package and class name select the service component, and
            // BIND_AUTO_CREATE starts it if it is not running.
            service.setClassName("com.benseron.lingacds", "com.benseron.lingacds.RemoteService");
            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    // The proxy is stored before the flag is raised, because every caller tests
                    // serviceConnected and then uses iRemoteService straight away.
                    iRemoteService = IRemoteService.Stub.asInterface(iBinder);
                    serviceConnected = true;
                    sendConnectionStatusToPOS(true, "", tempCallback, true, true);
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    // Only the flag is cleared and the stale proxy is kept; later calls see the
                    // flag, take their bind path and replace the proxy in onServiceConnected.
                    serviceConnected = false;
                }
            };
            context.bindService(service, connection, Context.BIND_AUTO_CREATE);
            serviceConnections.add(connection);
        } catch (ActivityNotFoundException e) {
            this.sendConnectionStatusToPOS(false, "APP NOT INSTALLED", tempCallback, false, false);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    CallbackContext tipCallback;

    /**
     * A reply that is not a JSON object reaches the tip callback as an error.
     */
    private class TipScreenHandler extends IRemoteServiceInterface.Stub {
        @Override
        public void onResponse(String res) {
            try {
                if (tipCallback != null) {
                    tipCallback.success(new JSONObject(res));
                }
            } catch (JSONException e) {
                if (tipCallback != null) {
                    tipCallback.error(e.getMessage());
                }
            }
        }
    }

    /**
     * @param tipScreenDataJSON - Data in JSON Object to send to CDS
     */
    void openTipScreenInCds(JSONObject tipScreenDataJSON, CallbackContext tempCallback) {
        Thread displayThread = new Thread(() -> {
            if (serviceConnected) {
                try {
                    // Without "tipScreenData" nothing is sent and the callback gets an error.
                    JSONObject tipScreenData = tipScreenDataJSON.has("tipScreenData") ? tipScreenDataJSON.getJSONObject("tipScreenData") : null;
                    if (tipScreenData != null) {
                        iRemoteService.openTipScreen(tipScreenData.toString(), new TipScreenHandler());
                    } else {
                        tempCallback.error("tipScreenData missing");
                    }
                } catch (RemoteException | SecurityException | JSONException e) {
                    tempCallback.error(e.getMessage());
                }
            } else {
                tempCallback.error("Service not connected");
            }
        });
        displayThread.start();
    }

    CallbackContext receiptCallback;


    /**
     * Each reply goes to the callback stored by the latest openReceiptScreen call.
     */
    private class ReceiptHandler extends IRemoteServiceInterface.Stub {
        @Override
        public void onResponse(String res) {
            try {
                if (receiptCallback != null) {
                    JSONObject resJSONObject = new JSONObject(res);
                    // A reply without "receiptType" makes getString throw, which reaches the
                    // callback as an error.
                    String responseType = resJSONObject.getString("receiptType");
                    if ("TEXT_RECEIPT_SELECTED".equals(responseType) || "EMAIL_RECEIPT_SELECTED".equals(responseType)) {
                        PluginResult result = new PluginResult(PluginResult.Status.OK, resJSONObject);
                        // Text and email receipt choices keep the JS callback open so further
                        // results can still reach it; any other receiptType ends the callback with
                        // a single success.
                        result.setKeepCallback(true);
                        receiptCallback.sendPluginResult(result);
                    } else {
                        receiptCallback.success(new JSONObject(res));
                    }
                }
            } catch (JSONException e) {
                if (receiptCallback != null) {
                    receiptCallback.error(e.getMessage());
                }
            }
        }
    }

    /**
     * @param payload - Data to send to CDS in JSONObject
     */
    void openReceiptScreen(JSONObject payload, CallbackContext tempCallback) {
        Thread displayThread = new Thread(() -> {
            if (serviceConnected) {
                try {
                    // Without "payload" nothing is sent and the callback gets an error.
                    JSONObject data = payload.has("payload") ? payload.getJSONObject("payload") : null;
                    if (data != null) {
                        iRemoteService.openReceiptScreen(data.toString(), new ReceiptHandler());
                    } else {
                        tempCallback.error("payload missing");
                    }
                } catch (RemoteException | SecurityException | JSONException e) {
                    tempCallback.error(e.getMessage());
                }
            } else {
                tempCallback.error("Service not connected");
            }
        });
        displayThread.start();


    }

    CallbackContext mainCallBack;

    /**
     * @param infon       - This is object of JSONObject to share data from POS to CDS.
     * @param posCallback - Callback to send response back to POS on success or error
     * @param context     - Application context.
     * @throws JSONException - JSON excpetion if unable to parse given JSON data.
     */
    void updateOrderScreen(JSONObject infon, CallbackContext posCallback, Context context) throws JSONException {
        Thread displayThread = new Thread(() -> {

            if (!serviceConnected) {
                boolean AppInstalled = appInstalledOrNot(context);
                if (AppInstalled) {
                    // When not bound, this call only starts binding and the order data is not
                    // sent; the caller has to send it again after the connection report arrives.
                    this.connectCDSService(context, infon, posCallback);
                } else {
                    posCallback.error("App not available");
                }
            } else {
                try {
                    JSONObject infonNew = infon.has("cdsDetails") ? infon.getJSONObject("cdsDetails") : new JSONObject();
                    boolean isHideOrderScreen = infonNew.has("hideOrderScreen") && infonNew.getBoolean("hideOrderScreen");

                    RemoteServiceCallback callback = new RemoteServiceCallback();
                    // The cdsDetails part is always shared, even when hideOrderScreen is true;
                    // only orders and payments are held back.
                    iRemoteService.shareData(infonNew.toString(), callback);

                    if (!isHideOrderScreen) {
                        // A key that is present but JSON null is skipped, the same as a missing
                        // key.
                        if (infon.has("orders") && !infon.isNull("orders")) {
                            JSONObject orders = infon.getJSONObject("orders");
                            iRemoteService.updateOrders(orders.toString());
                        }
                        if (infon.has("paymentDetails") && !infon.isNull("paymentDetails")) {
                            JSONObject lastPayments = infon.getJSONObject("paymentDetails");
                            iRemoteService.updatePaymentDetails(lastPayments.toString());
                        }

                    }

                    // fromServiceConnected is false here, so the JS side can tell this report from
                    // the one sent from onServiceConnected.
                    this.sendConnectionStatusToPOS(true, "", posCallback, true, false);
                } catch (RemoteException | JSONException ex) {
                    posCallback.error(ex.getMessage());
                } catch (SecurityException se) {
                    posCallback.error(se.getMessage());
                }
            }
        });
        displayThread.start();
    }

    private class RemoteServiceCallback extends IRemoteServiceInterface.Stub {
        @Override
        public void onResponse(String res) {
            if (mainCallBack != null) {
                // This answers whichever callback was stored last, so when two sendDataToCDS calls
                // overlap, both replies go to the later caller.
                mainCallBack.success(res);
            }
        }
    }

    /**
     * @param posCallback - Callback to send data to POS
     * @param data        - Customer information in JSON object
     */
    void openAddCustomerScreen(JSONObject data, CallbackContext posCallback) {
        Thread displayThread = new Thread(() -> {
            if (serviceConnected) {
                try {
                    JSONObject dataObj = data.has("payload") ? data.getJSONObject("payload") : null;
                    if (dataObj != null) {
                        iRemoteService.openAddCustomerScreen(dataObj.toString(), new CustomerHandler());
                    }
                } catch (RemoteException | SecurityException | JSONException e) {
                    posCallback.error(e.getMessage());
                }
            }
        });

        displayThread.start();
    }

    /**
     * @param connect     - requested action, "CONNECT" to connect and "DISCONNECT" to disconnect
     * @param posCallback - Callback to send data to POS
     * @param context     - Application context.
     */
    void connectCDSApp(String connect, CallbackContext posCallback, Context context) {

        Thread displayThread = new Thread(() -> {

            if (!serviceConnected) {
                boolean appInstalled = appInstalledOrNot(context);
                if (!appInstalled) {
                    String msg = "APP NOT INSTALLED";
                    sendConnectionStatusToPOS(false, msg, posCallback, false, false);
                } else {
                    // When not bound, the requested CONNECT or DISCONNECT is not forwarded; the
                    // call only reports that the app is available and starts binding.
                    sendConnectionStatusToPOS(false, "", posCallback, true, false, true);
                    connectCDSService(context, null, posCallback);
                }
            } else {
                try {
                    iRemoteService.connectCDS(connect, new ConnectionHandler());
                } catch (RemoteException ex) {
                    // A failed remote call is still delivered through success(), with success
                    // false in the payload.
                    sendConnectionStatusToPOS(false, ex.getMessage(), posCallback, true, false);
                }
            }
        });

        displayThread.start();
    }

    private class ConnectionHandler extends IRemoteServiceInterface.Stub {
        @Override
        public void onResponse(String res) {
            try {
                if (connectionCallback != null) {
                    connectionCallback.success(new JSONObject(res));
                }
            } catch (JSONException e) {
                if (connectionCallback != null) {
                    connectionCallback.error(e.getMessage());
                }
            }
        }
    }

    private class CheckStatusHandler extends IRemoteServiceInterface.Stub {
        @Override
        public void onResponse(String res) {
            // Only the exact string "CONNECTED" counts as success; every other reply is passed to
            // the error path unchanged.
            if (res.equals("CONNECTED")) {
                if (checkStatusCallback != null) {
                    checkStatusCallback.success(res);
                }
            } else {
                if (checkStatusCallback != null) {
                    checkStatusCallback.error(res);
                }
            }
        }
    }

    private class CustomerHandler extends IRemoteServiceInterface.Stub {
        @Override
        public void onResponse(String res) {
            try {
                if (customerCallback != null) {
                    customerCallback.success(new JSONObject(res));
                }
            } catch (JSONException e) {
                if (customerCallback != null) {
                    customerCallback.error(e.getMessage());
                }
            }
        }
    }

    /**
     * @param connect           - app connection status. true for connect and false for disconnect
     * @param message           - Status message.
     * @param posCallback       - Callback to send data to POS
     * @param appAvailable      - app availibilty status. true to notify app is available.
     * @param fromServiceBinded - app bind status. true to notify app is bind on interface.
     */
    void sendConnectionStatusToPOS(boolean connect, String message, CallbackContext posCallback, boolean appAvailable, boolean fromServiceBinded) {
        sendConnectionStatusToPOS(connect, message, posCallback, appAvailable, fromServiceBinded, false);
    }

    /** keepCallback keeps the call open for a later report, such as the one from onServiceConnected. */
    void sendConnectionStatusToPOS(boolean connect, String message, CallbackContext posCallback, boolean appAvailable, boolean fromServiceBinded, boolean keepCallback) {
        // A null callback is ignored, so no status report is sent.
        if (posCallback != null) {
            try {
                JSONObject result = new JSONObject();
                result.put("success", connect);
                result.put("message", message);
                result.put("appAvailable", appAvailable);
                result.put("fromServiceConnected", fromServiceBinded);
                // Failures are also sent through success(), so the JS side has to read the
                // "success" field rather than rely on which callback fires.
                PluginResult status = new PluginResult(PluginResult.Status.OK, result);
                status.setKeepCallback(keepCallback);
                posCallback.sendPluginResult(status);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    CallbackContext syncAdsCallback;


    private class HandleSyncCallback extends IRemoteServiceInterface.Stub {
        @Override
        public void onResponse(String res) {
            try {
                if (syncAdsCallback != null) {
                    syncAdsCallback.success(new JSONObject(res));
                }
            } catch (JSONException e) {
                if (syncAdsCallback != null) {
                    syncAdsCallback.error(e.getMessage());
                }
            }
        }
    }

    /**
     * Method to sync data to CDS, using this call ads will upload to the CDS app.
     *
     * @param data        - data in JSON Object to sync to CDS app.
     * @param posCallback - Callback to send data to POS
     * @param context     - Application context.
     */
    void syncDataToCDS(JSONObject data, CallbackContext posCallback, Context context) {
        Thread displayThread = new Thread(() -> {
            // A null argument ends the call without answering the callback.
            if (data == null)
                return;
            try {

                JSONObject adsData = data.has("payload") ? data.getJSONObject("payload") : new JSONObject();
                boolean isCloudPOS = adsData.has("isCloudPOS") && adsData.getBoolean("isCloudPOS");
                // The destination name is used only in the not-installed message.
                String POSDestination = isCloudPOS ? "Cloud CDS" : "Cyvivel CDS";
                if (serviceConnected) {
                    iRemoteService.syncCdsAdvertisements(adsData.toString(), new HandleSyncCallback());
                } else {
                    boolean appAvailable = appInstalledOrNot(context);
                    if (appAvailable) {
                        // When not bound, the ads are not synced on this call; binding starts, and
                        // the callback later gets the connection report instead.
                        this.connectCDSService(context, data, posCallback);
                    } else {
                        String msg = "( " + POSDestination + " ) \n APP NOT INSTALLED";
                        this.sendConnectionStatusToPOS(false, msg, posCallback, false, false);
                    }
                }
            } catch (JSONException | RemoteException e) {
                posCallback.error(e.getMessage());
            } catch (SecurityException se) {
                posCallback.error(se.getMessage());
            }
        });
        displayThread.start();
    }

    @Override
    public synchronized void onDestroy() {
        for (ServiceConnection connection : serviceConnections) {
            this.cordova.getActivity().getApplicationContext().unbindService(connection);
        }
        serviceConnections.clear();
        serviceConnected = false;
        super.onDestroy();
    }

}
