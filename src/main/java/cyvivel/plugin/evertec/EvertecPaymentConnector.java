/*
 * Runs a payment transaction through EvertecEngine and turns the device's reply into a resolved or
 * rejected call, opening result screens when the request is internal. startTransaction loads the
 * shared engine, posts the request and branches on approval_code and response_message. A
 * duplicated transaction or an invalid session leaves state in the engine for follow-up steps.
 * Those steps, forceDuplicate and voidLastTransaction working from stored engine state or
 * handleForceDuplicatePayment working from caller data, trim the saved transaction to allowed
 * request keys. They then call startTransaction again, either resending it with force_duplicate
 * set or sending a void that targets it.
 */
package cyvivel.plugin.evertec;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class EvertecPaymentConnector {

    // For response.
    public static final int REGULAR_RESPONSE_ID = 0;
    public static final int STATUS_ID = 1;

    /**
     * Lists the request fields that a resent or voided transaction may carry;
     * removeNonRequestFields drops any other field from the device reply. The list is wrapped
     * read-only.
     */
    final List<String> ALLOWED_REQUEST_KEYS = Collections.unmodifiableList(new ArrayList<String>() {
        {
            add("terminal_id");
            add("station_number");
            add("cashier_id");
            add("reference");
            add("session_id");
            add("receipt_output");
            add("receipt_email");
            add("process_cashback");
            add("manual_entry_indicator");
            add("amounts");
            add("target_reference");
            add("last_reference");
            add("tip");
            add("force_duplicate");
            add("start");
        }
    });

    //called when starts transaction
    void startTransaction(JSONObject payment, String transactionType, PluginCall call, Context context, boolean isReLogon, String apiKey, boolean internal, String ipAddress, String port) {
        try {
            //gets response id
            int responseId = transactionType.equals("status") ? STATUS_ID : REGULAR_RESPONSE_ID;
            //gets the payment Engine initiliazes it
            //transaction data
            EvertecEngine paymentEngine = EvertecEngine.getInstance();
            paymentEngine.setRequestData(payment);
            paymentEngine.setPluginCall(call);
            paymentEngine.setContext(context);
            paymentEngine.setTransactionType(transactionType);
            paymentEngine.setIpAddress(ipAddress);
            paymentEngine.setPort(port);
            paymentEngine.setInternal(internal);
            // initialize receives apiKey directly, so storing it afterward matters only for later
            // reads through getApiKey.
            paymentEngine.initialize(responseId, apiKey, ipAddress, port, internal);
            paymentEngine.setApiKey(apiKey);
            // Blocks until the device answers or a timeout fires; null means the slot was
            // disconnected or the connect failed.
            HashMap response = paymentEngine.getResponse(responseId);
            if (response != null) {
                // The map is turned back into JSON so the call is resolved or rejected with the
                // device's full reply.
                JSObject data = new JSObject((new JSONObject(response)).toString());
                //gets the relogon value
                final boolean isRelogon = paymentEngine.getIsRelogon();
                //checks approval code
                if (Objects.equals(response.get("approval_code"), "00")) {


                    //condition for existing session
                    if (transactionType.equals("logon")) {
                        // isRelogon is the engine flag set by an earlier INVALID SESSION ID reply,
                        // while isReLogon is the value the caller passed. After such a reply an
                        // approved logon still resolves, but an internal request also opens the
                        // failed screen with an invalid-session message.
                        if (isRelogon) {
                            if (internal) {
                                this.handleFailedActivity(context, "INVALID SESSION ID .PLEASE TRY AGAIN", "", transactionType);
                            }
                            call.resolve(data);
                            this.resetEngineData();
                        } else {
                            // A logon the caller flags as a relogon resolves without opening the
                            // success screen.
                            if (isReLogon) {
                                call.resolve(data);
                                this.resetEngineData();
                            } else {
                                call.resolve(data);
                                this.resetEngineData();
                                // The engine is reset before the screen opens. sendResponseToPOS
                                // takes the context as an argument, so the cleared engine fields
                                // do not affect it.
                                if (internal) {
                                    this.sendResponseToPOS(context, call, data, transactionType);
                                }
                            }
                        }

                    } else {
                        call.resolve(data);
                        this.resetEngineData();
                        if (internal) {
                            this.sendResponseToPOS(context, call, data, transactionType);
                        }
                    }
                } else {
                    String response_message = (String) response.get("response_message");
                    // The match is on the exact text, including the trailing period.
                    if (Objects.equals(response_message, "DUPLICATED TRANSACTION.")) {
                        if (internal) {
                            // The reply is kept in the engine and the engine is not reset, so
                            // forceDuplicate or voidLastTransaction can later rebuild the request
                            // from it.
                            paymentEngine.setTransactionData(data);
                            this.handleDuplicatePayment(context);
                        } else {
                            // The rejection payload holds what CyvivelEvertec.forceDuplicate
                            // expects under response, so the caller can send it back to accept or
                            // void the duplicate.
                            JSObject result = new JSObject();
                            result.put("transactionData", data);
                            result.put("transactionType", paymentEngine.getTransactionType());
                            result.put("apiKey", paymentEngine.getApiKey());
                            result.put("internal", paymentEngine.getInternal());
                            call.reject("DUPLICATED TRANSACTION.", result);
                        }
                    } else if (Objects.equals(response_message, "INVALID SESSION ID.")) {
                        call.reject(response_message);
                        // The engine is not reset and its relogon flag is set, so the next
                        // approved logon through this engine takes the relogon branch above.
                        paymentEngine.setReLogon(true);
                        if (internal) {
                            Bundle bundle1 = new Bundle();
                            Intent intent = new Intent(context, PaymentLoadingActivity.class);
                            intent.putExtras(bundle1);
                            context.startActivity(intent);
                        }
                    } else {
                        // Any other decline clears the engine. For internal requests the same text
                        // is passed as both message and response_message.
                        call.reject(response_message);
                        this.resetEngineData();
                        if (internal) {
                            this.handleFailedActivity(context, response_message, response_message, transactionType);
                        }
                    }

                }
            } else {
                call.reject("Communication Failed");
                this.resetEngineData();
                if (internal) {
                    this.handleFailedActivity(context, "Communication failed", "", transactionType);
                }
            }
            // Reached only when no exception was thrown; disconnecting the regular slot also
            // closes the status connection.
            paymentEngine.disconnect(responseId);
        } catch (Exception e) {
            // Any exception, including timeouts and JSON errors, rejects with its message and
            // clears the engine.
            call.reject(e.getMessage());
            this.resetEngineData();
            if (internal) {
                this.handleFailedActivity(context, e.getMessage(), "", transactionType);
            }
        }

    }


    /**
     * Opens the success screen with the transaction type as the transaction_type extra; the bundle
     * it adds is empty.
     */
    void sendResponseToPOS(Context context, PluginCall call, JSObject data, String transactionType) {
        //bundle to put data
        Bundle bundle = new Bundle();
        //starts activity
        Intent intent = new Intent(context, PaymentSuccessActivity.class);
        intent.putExtras(bundle);
        intent.putExtra("transaction_type", transactionType);
        context.startActivity(intent);
    }

    /**
     * The failed screen receives the extras transactionMessage, response_message and
     * transaction_type.
     */
    void handleFailedActivity(Context context, String message, String response_message, String transactionType) {
        //bundle to put data
        Bundle bundle = new Bundle();
        //starts activity
        Intent intent = new Intent(context, PaymentFailedActivity.class);
        intent.putExtras(bundle);
        intent.putExtra("transactionMessage", message);
        intent.putExtra("response_message", response_message);
        intent.putExtra("transaction_type", transactionType);
        context.startActivity(intent);
    }

    /**
     * The force-duplicate screen gets no extras; the duplicated reply stays in the engine's
     * transaction data.
     */
    void handleDuplicatePayment(Context context) {
        //bundle to put data
        Bundle bundle = new Bundle();
        //starts activity
        Intent intent = new Intent(context, PaymentForceDuplicateActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Clears the per-transaction fields of the shared engine; the connection settings and the call
     * remain.
     */
    void resetEngineData() {
        EvertecEngine evertecEngine = EvertecEngine.getInstance();
        evertecEngine.resetData();
    }

    void voidLastTransaction() {
        EvertecEngine evertecEngine = EvertecEngine.getInstance();
        JSONObject transactionData = evertecEngine.getTransactionData();

        // Example: a stored reply {reference: R1, last_reference: L9, amounts: {...}, tip: 2,
        // approval_code: 00} becomes {reference: R1, target_reference: L9, last_reference: ""}
        // after both filters and the swap below.
        JSONObject voidData = this.removeNonRequestFields(transactionData);

        voidData = this.removeInvalidVoidFields(voidData);
        try {
            // get throws JSONException when last_reference is absent, which rejects the stored
            // call instead of sending the void.
            voidData.put("target_reference", voidData.get("last_reference"));
            voidData.put("last_reference", "");
            PluginCall pluginCall = evertecEngine.getPluginCall();
            Context context = evertecEngine.getContext();
            String apiKey = evertecEngine.getApiKey();
            boolean internal = evertecEngine.getInternal();
            String ipAddress = evertecEngine.getIpAddress();
            String port = evertecEngine.getPort();
            EvertecPaymentConnector evertecPaymentConnector = new EvertecPaymentConnector();
            // Reuses the stored call and connection settings, so the void's result settles the
            // same call that received the duplicate reply.
            evertecPaymentConnector.startTransaction(voidData, "void", pluginCall, context, false, apiKey, internal, ipAddress, port);
        } catch (JSONException e) {
            PluginCall pluginCall = evertecEngine.getPluginCall();
            if (pluginCall != null) {
                pluginCall.reject(e.getMessage());
            }

        }
    }

    /**
     * Works from data the caller sends back rather than from engine state. A JSONException, for
     * example from a missing last_reference, propagates to the caller.
     */
    void handleForceDuplicatePayment(String apiKey, boolean internal, String ipAddress, String port, String transactionType, JSObject data, PluginCall call, Context context, boolean accept) throws JSONException {

        EvertecPaymentConnector evertecPaymentConnector = new EvertecPaymentConnector();
        if (accept) {
            JSONObject jsonObject = this.removeNonRequestFields(data);
            // force_duplicate is on the allowed list, so setting it after filtering still reaches
            // the request.
            jsonObject.put("force_duplicate", "yes");
            evertecPaymentConnector.startTransaction(jsonObject, transactionType, call, context, false, apiKey, internal, ipAddress, port);
        } else {
            JSONObject jsonObject = this.removeNonRequestFields(data);
            JSONObject voidData = this.removeInvalidVoidFields(jsonObject);
            voidData.put("target_reference", voidData.get("last_reference"));
            voidData.put("last_reference", "");
            evertecPaymentConnector.startTransaction(voidData, "void", call, context, false, apiKey, internal, ipAddress, port);
        }
    }


    /**
     * The engine-based counterpart of the accept branch: it resends the stored transaction with
     * its original type and force_duplicate set.
     */
    void forceDuplicate() {
        try {
            EvertecEngine evertecEngine = EvertecEngine.getInstance();
            JSONObject data = this.removeNonRequestFields(evertecEngine.getTransactionData());
            data.put("force_duplicate", "yes");
            String transactionType = evertecEngine.getTransactionType();
            PluginCall pluginCall = evertecEngine.getPluginCall();
            Context context = evertecEngine.getContext();
            EvertecPaymentConnector evertecPaymentConnector = new EvertecPaymentConnector();
            evertecPaymentConnector.startTransaction(data, transactionType, pluginCall, context, false, evertecEngine.getApiKey(), evertecEngine.getInternal(), evertecEngine.getIpAddress(), evertecEngine.getPort());
        } catch (JSONException e) {
            PluginCall pluginCall = EvertecEngine.getInstance().getPluginCall();
            if (pluginCall != null) {
                pluginCall.reject(e.getMessage());
            }
        }
    }

    /**
     * Builds a new object with only the allowed keys and leaves source unchanged; source must be
     * non-null. A key that cannot be copied is logged and skipped.
     */
    private JSONObject removeNonRequestFields(JSONObject source) {
        JSONObject jsonObject = new JSONObject();
        for (Iterator<String> it = source.keys(); it.hasNext(); ) {
            String key = it.next();
            try {
                if (ALLOWED_REQUEST_KEYS.contains(key)) {
                    jsonObject.put(key, source.get(key));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * Drops manual_entry_indicator, process_cashback, amounts, force_duplicate and tip, which a
     * void request leaves out, and copies every other key into a new object.
     */
    private JSONObject removeInvalidVoidFields(JSONObject source) {
        JSONObject jsonObject = new JSONObject();
        for (Iterator<String> it = source.keys(); it.hasNext(); ) {
            String key = it.next();
            try {
                if (!key.equals("manual_entry_indicator") && !key.equals("process_cashback") && !key.equals("amounts") && !key.equals("force_duplicate") && !key.equals("tip")) {
                    jsonObject.put(key, source.get(key));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }
}
