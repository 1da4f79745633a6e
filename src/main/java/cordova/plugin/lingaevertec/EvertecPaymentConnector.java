/*
 * Bridges parsed plugin input to the two engines. The socket path turns the request text into
 * UTF-8 bytes for EvertecECREngine. The T650 path loads the shared EvertecT650ECREngine with
 * request, callback, context and type, posts synchronously, then branches on approval_code and
 * response_message: a success screen and result, a duplicate screen that keeps the stored data for
 * a retry, a re-logon flag for invalid sessions, or a failure screen and error. Most outcomes end
 * with resetEngineData, which clears the stored per-transaction state.
 */
package cordova.plugin.lingaevertec;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Objects;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class EvertecPaymentConnector {
    /**
     * Select which of the T650 engine's two static HTTP connections is used; the values match that
     * engine's own constants.
     */
    public static  final int REGULAR_RESPONSE_ID = 0;
    public static  final int STATUS_ID = 1;

    void processTransaction(String ip, int port, String requestString, CallbackContext callbackContext, Context context){
        byte[] requestBytes = (new EvertecPaymentRequestAdapter()).getRequestBytesFromString(requestString);

        EvertecECREngine evertecECREngine = EvertecECREngine.getInstance();
        evertecECREngine.sendDataToECR(ip, port, requestBytes, callbackContext , context );
    }
    void processT650Transaction(JSONObject requestData, String transactionType, CallbackContext callbackContext, Context context, boolean isRelogon){
        try {
            // Only the "status" type uses the status connection; any other type, e.g. "logon" or
            // "void", uses the regular one, so a status query does not replace the regular
            // request's connection.
            int  connectionType = transactionType.equals("status") ? STATUS_ID:REGULAR_RESPONSE_ID;
            EvertecT650ECREngine evertecT650ECREngine = EvertecT650ECREngine.getInstance();
            evertecT650ECREngine.setRequestData(requestData);
            evertecT650ECREngine.setCallbackContext(callbackContext);
            evertecT650ECREngine.setContext(context);
            evertecT650ECREngine.setTransactionType(transactionType);

            // sendPost and getResponse block on network I/O, which is why the duplicate screen
            // calls this method from a worker thread.
            evertecT650ECREngine.sendPost(connectionType);


            // Null means the connection was already flagged disconnected, the connection was
            // refused, or a non-200 reply had no error body.
            HashMap response = evertecT650ECREngine.getResponse(connectionType);


            if(response != null){
                // Gson parsed numbers as doubles, so a numeric 5 in the reply appears here as 5.0.
                JSONObject json = new JSONObject(response);
                // isReLogon comes from the engine, set by an earlier INVALID SESSION ID. reply,
                // while isRelogon is the caller's flag from the JavaScript payload.
                boolean  isReLogon = evertecT650ECREngine.getIsRelogon();
                // approval_code must be the string "00"; Objects.equals also copes with a missing
                // key.
                if (Objects.equals(response.get("approval_code"), "00")){
                    if(transactionType.equals("logon")){
                        // An approved logon after the engine flagged an invalid session opens the
                        // failure screen asking for a retry, yet JavaScript gets the success JSON
                        // and reset clears the flag.
                        if(isReLogon){
                            handleFailedActivity(context, "INVALID SESSION ID .PLEASE TRY AGAIN", "" );
                            callbackContext.success(json);
                            resetEngineData();
                        }
                        else{
                            // A caller-requested re-logon returns the result without opening the
                            // success screen.
                            if(isRelogon){
                                callbackContext.success(json);
                                resetEngineData();
                            }
                            else{
                                sendResponseToPOS(context, callbackContext, json);
                            }
                        }
                    }
                    else{
                        sendResponseToPOS(context, callbackContext, json);
                    }
                }
                else {
                    String response_message =  (String)  response.get("response_message");
                    if(Objects.equals(response_message, "DUPLICATED TRANSACTION.")){
                        // resetEngineData is not called on this branch, so the type, context and
                        // stored reply survive for the duplicate screen, whose retry answers this
                        // same callback.
                        evertecT650ECREngine.setTransactionData(json);
                        handleDuplicatePayment(context);
                    }
                    else if (Objects.equals(response_message, "INVALID SESSION ID.")){
                        // The error tells JavaScript the session failed; with no reset here,
                        // setReLogon makes the next approved logon take the re-logon branch above.
                        Intent intent = new Intent(context, WaitingActivity.class);
                        Bundle bundle = new Bundle();
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                        callbackContext.error(response_message);
                        evertecT650ECREngine.setReLogon(true);
                    }
                    else{
                        handleFailedActivity(context, response_message, response_message );
                        callbackContext.error(response_message);
                        resetEngineData();
                    }
                }
            }
            else {
                callbackContext.error("PAYMENT RESPONSE RECEIVED EMPTY");
                handleFailedActivity(context, "Communication failed", "" );
                resetEngineData();

            }
            // Reached on every path that does not throw, including a null response; closing the
            // regular connection also closes the status one and flags both, so later reads return
            // null until a new sendPost.
            evertecT650ECREngine.disconnect(connectionType);


        }
        catch (Exception e){
            // Any failure, including a JSONException while building the result, shows the failure
            // screen with the exception message and clears engine state.
            handleFailedActivity(context, e.getMessage(), "" );
            callbackContext.error(e.getMessage());
            resetEngineData();
        }

    }

    /**
     * Starts the success screen, answers JavaScript with the reply JSON, then clears the stored
     * engine data.
     */
    void sendResponseToPOS(Context context, CallbackContext callbackContext, JSONObject json){
            Intent intent = new Intent(context, SuccessfulTaskActivity.class);
            Bundle bundle = new Bundle();
            intent.putExtras(bundle);
            context.startActivity(intent);
            callbackContext.success(json);
            resetEngineData();
    }

    /**
     * msg becomes the on-screen text FailedTaskActivity reads from the "transactionMessage" extra;
     * response_message travels as a second extra.
     */
    void handleFailedActivity(Context context, String msg, String response_message){
        Intent intent = new Intent(context, FailedTaskActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        intent.putExtra("transactionMessage", msg);
        intent.putExtra("response_message", response_message);
        context.startActivity(intent);
    }

    void  handleDuplicatePayment(Context context){
        Intent intent = new Intent(context, HandleDuplicateTransactionActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Clears type, transaction data, request data, context and re-logon flag, but leaves the
     * stored callback and the static connections.
     */
    void  resetEngineData(){
        EvertecT650ECREngine evertecT650ECREngine = EvertecT650ECREngine.getInstance();
        evertecT650ECREngine.resetData();
    }

}
