/*
 * Drives a card payment terminal through the ChipDnaMobile library for Capacitor plugin calls:
 * initialisation and credentials, pin pad discovery, selection and connection, sales, refunds,
 * voids, offline confirmation, signature steps and status queries. Most methods first check
 * ChipDnaMobile.isInitialized(), so initializeDevice must have succeeded before they do any work.
 * Synchronous operations resolve or reject at once, based on the RESULT and ERRORS keys of the
 * Parameters the library returns. Long-running operations (sale, auth, unlinked refund,
 * connection, card reads, voids) pass the PluginCall and Bridge to LPGPaymentListener's static
 * setters, so all of them share that listener's state. Library error names become readable text
 * through formErrorMessage.
 */
package com.cyvivel.plugins.bbpos;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tellalix.chipdnamobile.ChipDnaMobile;
import com.tellalix.chipdnamobile.ChipDnaMobileSerializer;
import com.tellalix.chipdnamobile.IAvailablePinPadsListener;
import com.tellalix.chipdnamobile.Parameters;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParserException;

public class CyvivelNmiBbpos {
    /**
     * Reads apiKey, password, testAccount (default false) and applicationId (default CYVIVEL) from
     * the call, then runs the blocking ChipDnaMobile.initialize on a pool thread. The PluginCall
     * is resolved or rejected later on that thread by handleInitializationResponse and
     * setProperties, not in this method.
     */
    public void initializeDevice(PluginCall appCall, Context appContext, Bridge appBridge) {
        JSObject data = appCall.getData();
        String apiKey = data.getString("apiKey");
        String password = data.getString("password");
        boolean environment = data.getBoolean("testAccount", false);

        String applicationId;
        if (data.has("applicationId")) {
            applicationId = data.getString("applicationId");
        } else {
            applicationId = "CYVIVEL";
        }

        // Only the password and application identifier go to initialize. The API key and
        // environment are set afterwards by setProperties, and only once initialisation reports
        // success.
        Parameters initializationParameters = new Parameters();
        initializationParameters.add("PASSWORD", password);
        initializationParameters.add("APPLICATION_IDENTIFIER", applicationId);

        // Creating thread with executor approach
        Runnable initThread = () -> handleInitializationResponse(
                ChipDnaMobile.initialize(appContext, initializationParameters),
                appCall,
                apiKey,
                appBridge,
                environment,
                applicationId);
        // A new cached pool is created for each call and the task is submitted to it, so the
        // plugin method returns before initialisation ends.
        Executors.newCachedThreadPool().execute(initThread);
    }

    /**
     * Stores the kept-alive call and the bridge in LPGPaymentListener. Nothing is resolved here.
     */
    public void getDeviceStatus(PluginCall appCall, Bridge bridge) {
        LPGPaymentListener.setDeviceStatus(appCall);
        LPGPaymentListener.setBridge(bridge);
    }

    /**
     * Starts a card SALE. With autoConfirm true (the sale method) it adds AUTO_CONFIRM, and with
     * false (auth) it adds TIPPING_TYPE END_OF_DAY instead. The call is kept alive because a
     * successful start resolves nothing here, so the call must stay open after this method
     * returns.
     */
    void processSale(PluginCall appCall, Bridge bridge, boolean autoConfirm) {
        appCall.setKeepAlive(true);
        JSObject data = appCall.getData();

        if (ChipDnaMobile.isInitialized()) {
            String amount = data.getString("amount", "");
            String currency = data.getString("currency", "");
            String customerSign = data.getString("customerSign", "");
            // These two flags are read with appCall.getBoolean while the other values come from
            // getData. Both default to false.
            boolean isTokenise = appCall.getBoolean("isTokenise", false);
            boolean allowOfflinePayment = appCall.getBoolean("allowOfflinePayment", false);
            String userReference = data.getString("userReference", "");

            LPGPaymentListener.setAppCall(appCall);
            LPGPaymentListener.setBridge(bridge);
            LPGPaymentListener.setAllowOfflinePayment(allowOfflinePayment);
            LPGPaymentListener.setCustomerSignature(customerSign);

            Parameters transactionParameters = new Parameters();
            transactionParameters.add("AMOUNT", amount);
            transactionParameters.add("AMOUNT_TYPE", "ACTUAL_AMOUNT");
            transactionParameters.add("CURRENCY", currency);
            transactionParameters.add("USER_REFERENCE", userReference);
            transactionParameters.add("TRANSACTION_TYPE", "SALE");
            transactionParameters.add("PAYMENT_METHOD", "CARD");
            if (autoConfirm) {
                transactionParameters.add("AUTO_CONFIRM", "True");
            } else {
                transactionParameters.add("TIPPING_TYPE", "END_OF_DAY");
            }

            // Tokenising adds the three credential-on-file and customer-vault keys to the same
            // transaction, leaving the other parameters unchanged.
            if (isTokenise) {
                transactionParameters.add("CREDENTIAL_ON_FILE_FIRST_STORE", "True");
                transactionParameters.add("CREDENTIAL_ON_FILE_REASON", "UNSCHEDULED");
                transactionParameters.add("CUSTOMER_VAULT_COMMAND", "add-customer");
            }

            Parameters parameters = ChipDnaMobile.getInstance().startTransaction(transactionParameters);
            // Only an explicit RESULT of "False" rejects. A missing RESULT or any other value
            // leaves the call open. The rejection and release happen only when bridge is non-null.
            if (parameters.containsKey("RESULT") && parameters.getValue("RESULT").equals("False")) {
                String errors = parameters.getValue("ERRORS");
                if (bridge != null) {
                    appCall.reject(formErrorMessage(errors));
                    bridge.releaseCall(appCall);
                }
            }
        } else {
            // Rejected before any LPGPaymentListener state is touched.
            appCall.reject("DEVICE NOT INITIALISED");
            if (bridge != null) {
                bridge.releaseCall(appCall);
            }
        }
    }

    /**
     * Writes the chosen pin pad name and connection type into the library's properties. It then
     * answers with the PIN_PAD_NAME from a fresh status read, so the value returned is what the
     * library now holds, which may differ from the name passed in.
     */
    void selectPinPad(PluginCall appCall, Context appContext) {
        if (ChipDnaMobile.isInitialized()) {
            JSObject data = appCall.getData();
            JSObject statusObject = new JSObject();

            String pinPadName = data.getString("name");
            String connectionType = data.getString("connectionType");

            Parameters setParameters = new Parameters();
            setParameters.add("PIN_PAD_NAME", pinPadName);
            setParameters.add("PIN_PAD_CONNECTION_TYPE", connectionType);

            Parameters parameters = ChipDnaMobile.getInstance().setProperties(setParameters);
            // Status is read after setProperties so that it reflects the new selection.
            Parameters selectedPinPad = ChipDnaMobile.getInstance().getStatus(null);

            // Success needs RESULT to be exactly "True", compared case-sensitively.
            if (parameters.getValue("RESULT").equals("True")) {
                String value = selectedPinPad.getValue("PIN_PAD_NAME");
                statusObject.put("value", value);
                appCall.resolve(statusObject);
            } else {
                appCall.reject("PINPad selection failed with error: " + formErrorMessage(parameters.getValue("ERRORS")));
            }
        } else {
            appCall.reject("DEVICE NOT INITIALIZED");
        }

    }

    /**
     * Checks initialisation, marks LPGPaymentListener as connecting and stores the call and bridge
     * there. It then leaves property-setting and the actual connection to
     * connectPinPadInBackground. The plugin has already set keepAlive, which is why the failure
     * branch releases the call.
     */
    public void connectPinPad(PluginCall appCall, Bridge appBridge, boolean forReconnect) {
        if (ChipDnaMobile.isInitialized()) {
            JSObject data = appCall.getData();
            String pinPadName = data.getString("name");
            String connectionType = data.getString("connectionType");

            LPGPaymentListener.setDeviceConnecting(true);
            LPGPaymentListener.setAppCall(appCall);
            LPGPaymentListener.setBridge(appBridge);

            Parameters parameters = new Parameters();
            parameters.add("PIN_PAD_NAME", pinPadName);
            parameters.add("PIN_PAD_CONNECTION_TYPE", connectionType);

            connectPinPadInBackground(pinPadName, connectionType, appCall, appBridge, forReconnect);
        } else {
            appCall.reject("DEVICE NOT INITIALIZED");
            appBridge.releaseCall(appCall);
        }
    }

    /**
     * Runs on the pool thread started by initializeDevice. RESULT is compared ignoring case, so
     * "true" and "TRUE" both count. Only on success does the second step, setProperties, run.
     */
    private void handleInitializationResponse(Parameters responseParameters, PluginCall appCall, String apiKey, Bridge appBridge, boolean environment, String appId) {
        if (responseParameters.containsKey("RESULT") && responseParameters.getValue("RESULT").equalsIgnoreCase("True")) {
            setProperties(appCall, apiKey, appBridge, environment, appId);
        } else {
            String errors = responseParameters.getValue("ERRORS");
            appCall.reject(formErrorMessage(errors));
        }
    }

    /**
     * Searches over Bluetooth and Bluetooth LE. On Android 12 and later, requestPermissions
     * returns before the user answers, so the check that follows sees the state from before the
     * dialog. A first call on a device without the grant therefore rejects and must be repeated
     * after the user allows it.
     */
    public void getAllPinPads(Context context, PluginCall call) {
        if (ChipDnaMobile.isInitialized()) {
            requestBluetoothPermissions(context); // ask for user permission
            if (isBluetoothPermissionGranted(context)) { //double check
                Parameters parameters = new Parameters();
                parameters.add("SEARCH_PIN_PADS_BLUETOOTH", "True");
                parameters.add("SEARCH_PIN_PADS_BLUETOOTH_LE", "True");

                // Clearing first drops listeners left from earlier searches, so the results of
                // this search are not also delivered to an older call that was already answered.
                ChipDnaMobile.getInstance().clearAllAvailablePinPadsListeners();
                ChipDnaMobile.getInstance().addAvailablePinPadsListener(new AvailablePinPadsListener(call));
                ChipDnaMobile.getInstance().getAvailablePinPads(parameters);
            } else {
                call.reject("BLUETOOTH PERMISSION NOT GRANTED");
            }
        } else {
            call.reject("DEVICE NOT INITIALISED");
        }
    }

    /**
     * Answers one PluginCall with the pin pads found. Parsing runs on an AsyncTask background
     * thread, and the resolve runs on the main thread in onPostExecute.
     */
    private class AvailablePinPadsListener implements IAvailablePinPadsListener {

        PluginCall call;

        public AvailablePinPadsListener(PluginCall call) {
            this.call = call;
        }

        @Override
        public void onAvailablePinPads(Parameters parameters) {
            // The serialized list arrives as the library delivers it and is passed unchanged to
            // the task, which parses it.
            String pinPads = parameters.getValue("AVAILABLE_PIN_PADS");

            AsyncTask<String, Void, List<JSObject>> onPostExecuteTask = new AsyncTask<String, Void, List<JSObject>>() {
                @Override
                protected List<JSObject> doInBackground(String... strings) {
                    HashMap<String, ArrayList<String>> pinPads;
                    List<JSObject> allPinPadsList = new ArrayList<>();

                    try {
                        // Yields a map from connection type to pad names. For example, a map with
                        // one key K holding two names becomes two entries, both with
                        // connectionType K.
                        pinPads = ChipDnaMobileSerializer.deserializeAvailablePinPads(strings[0]);

                        for (String connectionType : pinPads.keySet()) {
                            for (String pinPadName : pinPads.get(connectionType)) {
                                JSObject object = new JSObject();

                                object.put("name", pinPadName);
                                object.put("connectionType", connectionType);
                                // type is fixed to IDTECH for every entry and id repeats the name.
                                // Two pads with the same name under different connection types
                                // therefore share an id.
                                object.put("type", "IDTECH");
                                object.put("id", pinPadName);

                                allPinPadsList.add(object);
                            }
                        }
                    } catch (XmlPullParserException | IOException e) {
                        // A parse error is only logged. The list built so far, possibly empty, is
                        // still returned and resolved, so the caller sees a short or empty
                        // pinPadsList rather than a rejection.
                        e.printStackTrace();
                    }
                    return allPinPadsList;
                }

                @Override
                protected void onPostExecute(List<JSObject> allPinPadsList) {
                    // The result is wrapped as {pinPadsList: [...]}, and the call is resolved
                    // once.
                    JSONArray jsonArray = new JSONArray(allPinPadsList);
                    JSObject object = new JSObject();

                    object.put("pinPadsList", jsonArray);
                    call.resolve(object);
                }
            };
            onPostExecuteTask.execute(pinPads);
        }
    }

    /**
     * Searches over USB only. Unlike getAllPinPads, no runtime permission is requested. Listener
     * clearing and registration work the same way.
     */
    public void getAllUsbPinPads(Context context, PluginCall call) {
        if (ChipDnaMobile.isInitialized()) {
            Parameters parameters = new Parameters();
            parameters.add("SEARCH_PIN_PADS_USB", "True");

            ChipDnaMobile.getInstance().clearAllAvailablePinPadsListeners();
            ChipDnaMobile.getInstance().addAvailablePinPadsListener(new AvailablePinPadsListener(call));
            ChipDnaMobile.getInstance().getAvailablePinPads(parameters);
        } else {
            call.reject("DEVICE NOT INITIALISED");
        }
    }

    /**
     * Second initialisation step: sets the API key, the environment (STAGING when testAccount was
     * true, LIVE otherwise) and the application identifier. LPGPaymentListener registers its
     * listeners with the bridge whether or not the properties were accepted. The call resolves
     * with {value: SUCCESS} unless RESULT is exactly "False".
     */
    void setProperties(PluginCall appCall, String apiKey, Bridge appBridge, boolean environment, String appId) {
        ChipDnaMobile instance = ChipDnaMobile.getInstance();
        JSObject statusObject = new JSObject();
        Parameters setParameters = new Parameters();
        setParameters.add("API_KEY", apiKey);
        setParameters.add("ENVIRONMENT", environment ? "STAGING" : "LIVE");
        setParameters.add("APPLICATION_IDENTIFIER", appId);

        Parameters parameters = instance.setProperties(setParameters);
        LPGPaymentListener.getInstance().registerListeners(appBridge);
        if (parameters.getValue("RESULT").equals("False")) {
            statusObject.put("value", "Failed to set credentials");
            appCall.reject("Failed to set credentials");
        } else {
            statusObject.put("value", "SUCCESS");
            appCall.resolve(statusObject);
        }
    }

    /**
     * Acts only on Android 12 (API 31) and later, where BLUETOOTH_SCAN and BLUETOOTH_CONNECT are
     * runtime permissions. The request is made only if either one is missing, and 2 is the request
     * code the activity receives in its permission result callback.
     */
    private void requestBluetoothPermissions(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String[] permissions = {
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
            };

            // Check if permission is already granted
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                // Request permission
                ActivityCompat.requestPermissions((Activity) context, permissions, 2);
            }
        }
    }

    /**
     * On API 31 and later, returns true only when both BLUETOOTH_CONNECT and BLUETOOTH_SCAN are
     * granted.
     */
    private boolean isBluetoothPermissionGranted(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
        }
        // For older versions, assume permission granted as it's not needed
        return true;
    }

    /**
     * The void itself is performed by LPGPaymentListener.processVoidTransaction, using the sale's
     * userReference. Offline payment is switched off first, and the call is not kept alive here.
     */
    void doVoidTransaction(PluginCall appCall, Bridge appBridge) {
        if (ChipDnaMobile.isInitialized()) {
            LPGPaymentListener.setAppCall(appCall);
            LPGPaymentListener.setBridge(appBridge);
            LPGPaymentListener.setAllowOfflinePayment(false);

            JSObject data = appCall.getData();
            String userReference = data.getString("userReference");

            LPGPaymentListener.processVoidTransaction(userReference);
        } else {
            appCall.reject("DEVICE NOT INITIALIZED");
        }
    }

    /**
     * Runs a linked refund against an earlier sale synchronously. A non-null ERRORS rejects;
     * otherwise the call resolves with {value: {transactionResult}}, which is nested one level
     * deeper than the flat result of offlineConfirmation.
     */
    void doRefund(PluginCall appCall, Bridge appBridge) {
        if (ChipDnaMobile.isInitialized()) {
            LPGPaymentListener.setAppCall(appCall);
            LPGPaymentListener.setBridge(appBridge);
            LPGPaymentListener.setAllowOfflinePayment(false);

            JSObject data = appCall.getData();
            String userReference = data.getString("userReference");
            // reference names the refund itself (USER_REFERENCE), userReference the sale it refunds
            // (SALE_REFERENCE). Without a reference, one is built from local time at one-second
            // resolution, e.g. "REFUND-" followed by yy-MM-dd-HH.mm.ss, so two refunds in the same
            // second get the same reference.
            String saleReference = data.has("reference")
                    ? data.getString("reference")
                    : String.format("REFUND-%s", new SimpleDateFormat("yy-MM-dd-HH.mm.ss").format(new Date()));
            String amount = data.getString("amount");

            JSObject jsObject = new JSObject();
            Parameters transactionParameters = new Parameters();
            transactionParameters.add("USER_REFERENCE", saleReference);
            transactionParameters.add("AMOUNT", amount);
            transactionParameters.add("SALE_REFERENCE", userReference);

            Parameters parameters;
            // Blocks until the library returns. Success is judged only by the absence of ERRORS,
            // not by RESULT.
            parameters = ChipDnaMobile.getInstance().linkedRefundTransaction(transactionParameters);

            String errors = parameters.getValue("ERRORS");
            if (errors != null) {
                appCall.reject(formErrorMessage(errors));
            } else {
                JSObject refundData = new JSObject();
                refundData.put("transactionResult", parameters.getValue("TRANSACTION_RESULT"));

                jsObject.put("value", refundData);
                appCall.resolve(jsObject);
            }
        } else {
            appCall.reject("DEVICE NOT INITIALIZED");
        }
    }

    /**
     * Starts an unlinked card REFUND the same way a sale is started. The call is kept alive, a
     * successful start resolves nothing here, and an explicit RESULT of "False" rejects and
     * releases only when appBridge is non-null. The reference defaults to the same REFUND-
     * timestamp format as doRefund.
     */
    void refundWithoutReference(PluginCall appCall, Bridge appBridge) {
        if (ChipDnaMobile.isInitialized()) {
            appCall.setKeepAlive(true);

            LPGPaymentListener.setAppCall(appCall);
            LPGPaymentListener.setBridge(appBridge);
            LPGPaymentListener.setAllowOfflinePayment(false);

            JSObject data = appCall.getData();

            String amount = data.getString("amount");
            String currency = data.getString("currency");
            String reference = data.has("reference")
                    ? data.getString("reference")
                    : String.format("REFUND-%s", new SimpleDateFormat("yy-MM-dd-HH.mm.ss").format(new Date()));

            Parameters transactionParameters = new Parameters();
            transactionParameters.add("AMOUNT_TYPE", "ACTUAL_AMOUNT");
            transactionParameters.add("AMOUNT", amount);
            transactionParameters.add("CURRENCY", currency);
            transactionParameters.add("USER_REFERENCE", reference);
            transactionParameters.add("PAYMENT_METHOD", "CARD");
            transactionParameters.add("TRANSACTION_TYPE", "REFUND");

            Parameters parameters = ChipDnaMobile.getInstance().startTransaction(transactionParameters);

            if (parameters.containsKey("RESULT") && parameters.getValue("RESULT").equals("False")) {
                String errors = parameters.getValue("ERRORS");
                if (appBridge != null) {
                    appCall.reject(formErrorMessage(errors));
                    appBridge.releaseCall(appCall);
                }
            }
        } else {
            appCall.reject("DEVICE NOT INITIALIZED");
        }

    }

    /**
     * Confirms an existing transaction by userReference, with amount and tip, and sends
     * CLOSE_TRANSACTION as "False". A non-null ERRORS rejects; otherwise the call resolves flat
     * with transactionResult.
     */
    void offlineConfirmation(PluginCall appCall, Bridge appBridge) {
        if (ChipDnaMobile.isInitialized()) {
            LPGPaymentListener.setAppCall(appCall);
            LPGPaymentListener.setBridge(appBridge);
            LPGPaymentListener.setAllowOfflinePayment(false);

            JSObject data = appCall.getData();
            String userReference = data.getString("userReference");
            String amount = data.getString("amount");
            String tipAmount = data.getString("tipAmount");

            Parameters parameters = new Parameters();
            parameters.add("USER_REFERENCE", userReference);
            parameters.add("TIP_AMOUNT", tipAmount);
            parameters.add("AMOUNT", amount);
            parameters.add("CLOSE_TRANSACTION", "False");

            Parameters confirmParameters = ChipDnaMobile.getInstance().confirmTransaction(parameters);

            String errors = confirmParameters.getValue("ERRORS");
            if (errors != null) {
                appCall.reject(formErrorMessage(errors));
            } else {
                JSObject offlineData = new JSObject();

                offlineData.put("transactionResult", confirmParameters.getValue("TRANSACTION_RESULT"));

                appCall.resolve(offlineData);
            }
        } else {
            appCall.reject("DEVICE NOT INITIALIZED");
        }
    }

    /**
     * Looks up one transaction by userReference and resolves flat with its transactionResult and
     * offlineCompletionState. A non-null ERRORS rejects instead.
     */
    void getTransactionStatus(PluginCall appCall, Bridge appBridge) {
        if (ChipDnaMobile.isInitialized()) {
            LPGPaymentListener.setAppCall(appCall);
            LPGPaymentListener.setBridge(appBridge);
            LPGPaymentListener.setAllowOfflinePayment(false);

            JSObject data = appCall.getData();
            String userReference = data.getString("userReference");

            Parameters parameters = new Parameters();
            parameters.add("USER_REFERENCE", userReference);

            Parameters transactionStatusParameters = ChipDnaMobile.getInstance().getTransactionInformation(parameters);

            String errors = transactionStatusParameters.getValue("ERRORS");
            if (errors != null) {
                appCall.reject(formErrorMessage(errors));
            } else {
                JSObject transactionData = new JSObject();

                transactionData.put("transactionResult", transactionStatusParameters.getValue("TRANSACTION_RESULT"));
                transactionData.put("offlineCompletionState", transactionStatusParameters.getValue("OFFLINE_COMPLETION_STATE"));

                appCall.resolve(transactionData);
            }
        } else {
            appCall.reject("DEVICE NOT INITIALIZED");
        }
    }

    /**
     * Disposes the library without checking initialisation first. The message of any exception
     * thrown becomes the rejection text.
     */
    void disconnectDevice(PluginCall appCall) {
        try {
            ChipDnaMobile.dispose(null);
            appCall.resolve();
        } catch (Exception exception) {
            appCall.reject(exception.getMessage());
        }
    }

    /**
     * Passes the caller's signature decision to the library, with accept defaulting to true. Only
     * a refusal touches LPGPaymentListener, where it switches offline payment off. Success
     * resolves {closeAlert: true, pinInvalid: false}.
     */
    void verifySignature(PluginCall appCall) {
        JSObject data = appCall.getData();
        boolean userAcceptance = data.optBoolean("accept", true);
        if (!userAcceptance) {
            LPGPaymentListener.setAllowOfflinePayment(userAcceptance);
        }

        Parameters resultParameter = new Parameters();
        resultParameter.add("RESULT", userAcceptance ? "True" : "False");
        Parameters continueSignatureParameters = ChipDnaMobile.getInstance().continueSignatureVerification(resultParameter);

        String errors = continueSignatureParameters.getValue("ERRORS");
        if (continueSignatureParameters.containsKey("RESULT") && continueSignatureParameters.getValue("RESULT").equals("False")) {
            appCall.reject(formErrorMessage(errors));
        } else {

            JSObject dataObject = new JSObject();
            dataObject.put("closeAlert", true);
            dataObject.put("pinInvalid", false);

            appCall.resolve(dataObject);
        }
    }

    /**
     * When terminate is true, the transaction is ended and the call resolved at once with no data,
     * without waiting for any outcome. Otherwise the signature is sent as SIGNATURE_DATA, and
     * success returns the same {closeAlert, pinInvalid} result as verifySignature.
     */
    void captureSignature(PluginCall appCall) {
        JSObject data = appCall.getData();
        boolean shouldTerminate = data.optBoolean("terminate", false);
        if (shouldTerminate) {
            ChipDnaMobile.getInstance().terminateTransaction(null);
            appCall.resolve();
        } else {
            String signature = data.getString("signature", null);

            if (signature != null) {
                Parameters signatureParameter = new Parameters();
                signatureParameter.add("SIGNATURE_DATA", signature);

                Parameters continueSignatureParameters = ChipDnaMobile.getInstance().continueSignatureCapture(signatureParameter);

                String errors = continueSignatureParameters.getValue("ERRORS");
                if (continueSignatureParameters.containsKey("RESULT")
                        && continueSignatureParameters.getValue("RESULT").equals("False")) {
                    appCall.reject(formErrorMessage(errors));
                } else {
                    JSObject dataObject = new JSObject();
                    dataObject.put("closeAlert", true);
                    dataObject.put("pinInvalid", false);

                    appCall.resolve(dataObject);
                }
            } else {
                appCall.reject("SIGNATURE NOT PROVIDED");
            }
        }
    }

    /**
     * Stores the call through setTerminationCall, then asks the library to end the transaction.
     * The call is answered here only if this throws; otherwise nothing in this method resolves it.
     */
    public void terminateTransaction(PluginCall appCall) {
        try {
            LPGPaymentListener.setTerminationCall(appCall);
            ChipDnaMobile.getInstance().terminateTransaction(null);
        } catch (Exception exception) {

            appCall.reject(exception.getMessage());
        }
    }

    /**
     * Makes the same library call as terminateTransaction, but hands the call in through
     * setAppCall rather than setTerminationCall.
     */
    public void stopCardReaderListener(PluginCall appCall) {
        try {
            LPGPaymentListener.setAppCall(appCall);
            ChipDnaMobile.getInstance().terminateTransaction(null);
        } catch (Exception exception) {
            appCall.reject(exception.getMessage());
        }
    }

    /**
     * errorMessage must be non-null, because replaceAll on null throws NullPointerException. The
     * first capital also gets a space, so "PinPad" becomes " PIN PAD" with a leading space.
     * toUpperCase uses the default locale.
     */
    static String formErrorMessage(String errorMessage) {
        // Splits a CamelCase error name and upper-cases it:
        // PinPadOnCheckPaymentMethodEvent -> PIN PAD ON CHECK PAYMENT METHOD EVENT
        return errorMessage.replaceAll("(\\p{Lu})", " $1").toUpperCase();
    }

    /**
     * Connects in two stages. doInBackground sets PIN_PAD_NAME and PIN_PAD_CONNECTION_TYPE off the
     * main thread; onPostExecute then checks the results on the main thread and calls
     * connectAndConfigure. The call and bridge are held as final fields so the task answers the
     * call that started it.
     */
    void connectPinPadInBackground(String pinPadName, String connectionType, PluginCall appCall, Bridge appBridge, boolean forReconnection) {
        new AsyncTask<String, Void, Parameters>() {
            final PluginCall call = appCall;
            final Bridge bridge = appBridge;

            @Override
            protected Parameters doInBackground(String... strings) {
                // strings[0] is the name and strings[1] the connection type, matching the order
                // passed to execute.
                Parameters setParameters = new Parameters();
                setParameters.add("PIN_PAD_NAME", strings[0]);
                setParameters.add("PIN_PAD_CONNECTION_TYPE", strings[1]);

                return ChipDnaMobile.getInstance().setProperties(setParameters);
            }

            @Override
            protected void onPostExecute(Parameters setParameters) {
                // The connect step is gated on the RESULT of setProperties and of a fresh status
                // read; a missing RESULT counts as success.
                Parameters statusParameters = ChipDnaMobile.getInstance().getStatus(null);
                if (isStatusFalse(setParameters)) {
                    handleStatusFalse(setParameters);
                } else if (isStatusFalse(statusParameters)) {
                    handleStatusFalse(statusParameters);
                } else {
                    handleStatusTrue(forReconnection);
                }
            }

            private boolean isStatusFalse(Parameters parameters) {
                return parameters.containsKey("RESULT") &&
                        parameters.getValue("RESULT").equals("False");
            }

            // Rejects with the JSON text of {value: "Connect And Configure error " + errors,
            // hideLoader: true} instead of formErrorMessage output, so the caller has to parse the
            // message to read it.
            private void handleStatusFalse(Parameters statusParameters) {
                String errors = statusParameters.getValue("ERRORS");
                JSObject dataObject = new JSObject();
                dataObject.put("value", "Connect And Configure error " + errors);
                dataObject.put("hideLoader", true);
                call.reject(dataObject.toString());
                bridge.releaseCall(call);
            }

            // The call is stored in LPGPaymentListener again before connectAndConfigure starts,
            // and connectAndConfigure runs on the main thread here. FORCE_TMS_UPDATE and
            // FULL_TMS_UPDATE are both sent as "True". Only an explicit RESULT of "False" rejects;
            // otherwise the kept-alive call stays open.
            private void handleStatusTrue(boolean forReconnection) {
                LPGPaymentListener.setAppCall(call);
                Parameters connectParameters = new Parameters();
                connectParameters.add("FORCE_TMS_UPDATE", "True");
                connectParameters.add("FULL_TMS_UPDATE", "True");

                Parameters connectConfigureParameters = ChipDnaMobile.getInstance().connectAndConfigure(connectParameters);
                if (isResultFalse(connectConfigureParameters)) {
                    handleResultFalse(connectConfigureParameters);
                }
            }

            private boolean isResultFalse(Parameters parameters) {
                return parameters.containsKey("RESULT") &&
                        parameters.getValue("RESULT").equals("False");
            }

            private void handleResultFalse(Parameters parameters) {
                String errors = parameters.getValue("ERRORS");
                call.reject(formErrorMessage(errors));
                bridge.releaseCall(call);
            }
        }.execute(pinPadName, connectionType);
    }

    /**
     * Has no initialisation check. Answers {status: PAYMENT_DEVICE_STATUS} from a single status
     * read.
     */
    public void getStatus(PluginCall appCall) {
        Parameters parameters = ChipDnaMobile.getInstance().getStatus(null);
        JSObject object = new JSObject();
        object.put("status", parameters.getValue("PAYMENT_DEVICE_STATUS"));
        appCall.resolve(object);
    }

    /**
     * Card reading is started by LPGPaymentListener.getCardDetails, using the call and bridge set
     * just before it. The plugin keeps the call alive, which is why the failure branch releases
     * it.
     */
    void getCardDetails(PluginCall appCall, Bridge appBridge) {
        if (ChipDnaMobile.isInitialized()) {
            LPGPaymentListener.setAppCall(appCall);
            LPGPaymentListener.setBridge(appBridge);

            LPGPaymentListener.getCardDetails();
        } else {
            appCall.reject("DEVICE NOT INITIALIZED");
            appBridge.releaseCall(appCall);
        }
    }
}
