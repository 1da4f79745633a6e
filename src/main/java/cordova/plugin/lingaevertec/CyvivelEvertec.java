/*
 * Routes the JavaScript plugin actions to the payment classes. The socket path parses a JSON
 * argument into address, port and request text and passes them to EvertecPaymentConnector, which
 * hands them to the shared EvertecECREngine singleton. The T650 path instead passes a request
 * object and transaction type to the connector's HTTP flow. Status and disconnect actions go
 * straight to the socket engine, and the T650 status action only opens the duplicate-transaction
 * screen.
 */
package cordova.plugin.lingaevertec;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CyvivelEvertec extends CordovaPlugin {


  /**
   * Each handled branch returns true at once and reports its outcome later through
   * callbackContext, often from another thread.
   */
  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    if (action.equals("processTransaction")){
      processTransaction(args.getString(0), callbackContext, this.cordova.getContext());
      return true;
    }
    else if (action.equals("getPaymentStatus")) {

      EvertecECREngine evertecECREngine = EvertecECREngine.getInstance();
      evertecECREngine.getPaymentStatus(callbackContext);
      return true;
    }

    else if (action.equals("disconnectEvertec")) {
      EvertecECREngine evertecECREngine = EvertecECREngine.getInstance();
      evertecECREngine.disconnectEvertec(callbackContext);
      return true;
    }

    else if (action.equals("processT650Transaction")) {
      // The Cordova context travels down so the T650 flow can start its waiting, success, failure
      // and duplicate screens.
      processT650Transaction(args.getString(0), callbackContext, this.cordova.getContext());
      return true;
    }
    else if (action.equals("getT650PaymentStatus")){
        // No request is sent here; that screen's buttons rebuild a request from the transaction
        // data stored in the T650 engine after a duplicated reply.
        Intent intent = new Intent(this.cordova.getContext(), HandleDuplicateTransactionActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        this.cordova.getContext().startActivity(intent);
        return  true;
    }
    // Returning false for an unknown action makes Cordova report an invalid action to the caller.
    return false;
  }

  private void processTransaction(String message, CallbackContext callbackContext, Context context){
    if (message != null && message.length() > 0) {

      try{

        JSONObject payload = (new JSONObject(message));

        // getString throws JSONException when a key is missing, so a payload lacking requestData
        // ends in callbackContext.error with the parser's message.
        String requestString = payload.getString("requestData");

        String ip = payload.getString("ipAddress");

        // Required field; fails the call when missing
        payload.getString("transactionType");

        // getInt also accepts a numeric string; a non-numeric port lands in the same JSONException
        // branch.
        int port = payload.getInt("port");

        EvertecPaymentConnector evertecPaymentConnector = new EvertecPaymentConnector();
        evertecPaymentConnector.processTransaction(ip, port, requestString, callbackContext, context);

      }
      catch (JSONException e){
        callbackContext.error(e.getMessage());
      }

    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }
  }

  private  void  processT650Transaction(String message, CallbackContext callbackContext, Context context){
    if (message != null && message.length() > 0) {

      try{

        JSONObject payload = (new JSONObject(message));

        // Here requestData must be a JSON object, not text, since the T650 engine posts it as the
        // HTTP body.
        JSONObject requestData = payload.getJSONObject("requestData");

        String transactionType = payload.getString("transactionType");


        EvertecPaymentConnector evertecPaymentConnector = new EvertecPaymentConnector();
        // isRelogon defaults to false when absent; getBoolean accepts true/false or their string
        // forms and throws otherwise.
        evertecPaymentConnector.processT650Transaction(requestData, transactionType, callbackContext, context, payload.has("isRelogon")  ? payload.getBoolean("isRelogon") : false);

      }
      catch (JSONException e){
        callbackContext.error(e.getMessage());
      }

    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }
  }

}
