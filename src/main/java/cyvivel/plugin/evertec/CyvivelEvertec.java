/*
 * Bridges plugin calls to two payment paths. startECRTransaction and disconnect drive the shared
 * socket connector that talks to a device over TCP. startTransaction and forceDuplicate each build
 * a new EvertecPaymentConnector, which posts JSON over HTTP. Each entry point checks that the
 * incoming object is non-null and non-empty, pulls its fields and hands the PluginCall onward so
 * the connector resolves or rejects it. JSON errors raised while reading fields are turned into
 * rejections here.
 */
package cyvivel.plugin.evertec;

import android.content.Context;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONException;
import org.json.JSONObject;

public class CyvivelEvertec {
    void startECRTransaction(JSObject requestData, PluginCall call, Bridge bridge)  {
    // An empty object is rejected before any field is read, so no connector is reached.
    if (requestData != null && requestData.length() > 0) {
        try {
            final String currentRequestData = requestData.getString("requestData");
            final String ipAddress = requestData.getString("ipAddress");
            // getInt throws JSONException when port is missing or not numeric, and the catch below
            // turns that into a rejection.
            final int validatedPort = requestData.getInt("port");

            // Returns at once; the connector sends and reads on its own thread and settles the
            // call from there.
            EvertecECRConnector.getInstance(bridge).initializeConnection(ipAddress, validatedPort, currentRequestData, call);
        } catch (JSONException e) {
            call.reject(e.getMessage());
        }
    } else {
        call.reject("" + "Expected one non-empty string argument.");
    }
}

    void startTransaction(JSObject requestData, PluginCall call, Context context) {
        if (requestData != null && requestData.length() > 0) {
            try {
                final JSONObject currentRequestData = requestData.getJSONObject("requestData");
                final String transactionType = requestData.getString("transactionType");
                final String apiKey = requestData.getString("apiKey");
                // ipAddress and port fall back to empty strings here. When internal is true the
                // engine targets the loopback address and ignores ipAddress.
                final String ipAddress = requestData.getString("ipAddress", "");
                final String port = requestData.getString("port", "");
                // The has checks make an absent flag read as false instead of letting getBoolean
                // throw; the relogon key is spelled isRelogon.
                final boolean internal = requestData.has("internal") && requestData.getBoolean("internal");
                final boolean isReLogon = requestData.has("isRelogon") && requestData.getBoolean("isRelogon");
                EvertecPaymentConnector evertecPaymentConnector = new EvertecPaymentConnector();

                evertecPaymentConnector.startTransaction(currentRequestData, transactionType, call, context, isReLogon, apiKey, internal, ipAddress, port);
            } catch (JSONException e) {
                call.reject(e.getMessage());
            }
        } else {
            call.reject("" + "Expected one non-empty string argument.");
        }
    }


    void disconnect(Bridge bridge , PluginCall call) {
        // The connector is a single shared instance, so this closes whichever socket the latest
        // ECR transaction opened.
        EvertecECRConnector revecoECRConnector = EvertecECRConnector.getInstance(bridge);
        revecoECRConnector.disconnectEvertec(call);
    }

    void forceDuplicate(JSObject requestData, PluginCall call, Context context)  {

        if (requestData != null && requestData.length() > 0) {

            try {
                //gets the data to perform the payment
                final boolean accept = requestData.has("accept") && requestData.getBoolean("accept");

                final String ipAddress = requestData.getString("ipAddress");
                final String port = requestData.getString("port");

                // response is expected to carry transactionData, transactionType, apiKey and
                // internal, the same fields startTransaction puts in the payload of a DUPLICATED
                // TRANSACTION rejection.
                final JSObject response = requestData.getJSObject("response");

                if (response != null) {


                    final String apiKey = response.getString("apiKey", "");

                    final boolean internal =
                        response.has("internal") &&
                            response.getBoolean("internal");


                    final String transactionType = response.getString("transactionType");
                    JSObject transactionData = response.getJSObject("transactionData");


                    EvertecPaymentConnector evertecPaymentConnector = new EvertecPaymentConnector();
                    // With accept true the transaction is resent with force_duplicate set;
                    // otherwise a void targeting it is sent. A JSONException from that call, for
                    // example a void whose data lacks last_reference, lands in the catch below.
                    evertecPaymentConnector.handleForceDuplicatePayment(apiKey, internal, ipAddress, port, transactionType, transactionData, call, context, accept);
                } else {
                    call.reject("PLEASE TRY AGAIN!.");
                }


            } catch (JSONException e) {
                call.reject(e.getMessage());
            }
        } else {
            call.reject("" + "Expected one non-empty string argument.");
        }
    }
}
