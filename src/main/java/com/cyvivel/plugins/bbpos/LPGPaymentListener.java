/*
 * Connects the ChipDnaMobile card-payment SDK's callbacks to Capacitor plugin calls. Each connect,
 * configuration, card, transaction and device-status event becomes a JSObject that resolves or
 * rejects a pending PluginCall. All shared state sits in static fields: the main call, a
 * device-status call, a termination call, the bridge, the offline-payment flag, the supplied
 * signature and a connecting flag. The plugin fills these through the static setters.
 * registerListeners stores the bridge and attaches the nested listeners to the SDK singleton, with
 * one TransactionListener registered under eight transaction interfaces. The main call is resolved
 * again and again with progress objects and is released only at points such as configuration
 * finishing, a signature prompt or the transaction finishing.
 */
package com.cyvivel.plugins.bbpos;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.tellalix.chipdnamobile.ChipDnaMobile;
import com.tellalix.chipdnamobile.ChipDnaMobileSerializer;
import com.tellalix.chipdnamobile.DeviceStatus;
import com.tellalix.chipdnamobile.IApplicationSelectionListener;
import com.tellalix.chipdnamobile.ICardDetailsListener;
import com.tellalix.chipdnamobile.IConfigurationUpdateListener;
import com.tellalix.chipdnamobile.IConnectAndConfigureFinishedListener;
import com.tellalix.chipdnamobile.IDeferredAuthorizationListener;
import com.tellalix.chipdnamobile.IDeviceUpdateListener;
import com.tellalix.chipdnamobile.IForceAcceptanceListener;
import com.tellalix.chipdnamobile.IPartialApprovalListener;
import com.tellalix.chipdnamobile.ISignatureCaptureListener;
import com.tellalix.chipdnamobile.ISignatureVerificationListener;
import com.tellalix.chipdnamobile.ITmsUpdateListener;
import com.tellalix.chipdnamobile.ITransactionFinishedListener;
import com.tellalix.chipdnamobile.ITransactionUpdateListener;
import com.tellalix.chipdnamobile.IUserNotificationListener;
import com.tellalix.chipdnamobile.IVerifyIdListener;
import com.tellalix.chipdnamobile.IVoiceReferralListener;
import com.tellalix.chipdnamobile.Parameters;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.IOException;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

public class LPGPaymentListener {

    private static final String TAG = LPGPaymentListener.class.getSimpleName();

    /**
     * Registered with the SDK in registerListeners, but it does nothing with the TMS update
     * parameters it receives.
     */
    private final ITmsUpdateListener tmsUpdateListener = new ITmsUpdateListener() {
        @Override
        public void onTmsUpdate(Parameters parameters) {
        }
    };

    private static Activity activity;
    /**
     * Signature data handed straight to the SDK when it asks for signature capture; while this is
     * null, the JS side is asked to capture a signature instead.
     */
    private static String customerSignature;
    /**
     * Decides the deferred-authorization branch: true continues the payment offline, false tells
     * the JS side offline payment is not allowed and terminates the transaction.
     */
    private static boolean allowOfflinePayment;
    /**
     * Main call for the current connect or transaction flow. Progress events resolve it. The
     * transaction-finished handler sets it to null after settling it, so every later event skips
     * it through its null checks until setAppCall supplies a new one.
     */
    private static PluginCall call;
    /**
     * Resolved with a status object on every device update; no event handler here clears it.
     */
    private static PluginCall deviceStatus;
    /**
     * Resolved once by updateTransactionTermination when a transaction finishes, then cleared, so
     * a close request completes only after the finish event.
     */
    private static PluginCall closeCall;

    @SuppressLint("StaticFieldLeak")
    private static Bridge bridge;
    /**
     * True while a connect is under way. While it is set, a Disconnected device status does not
     * reject the main call. It is reset when configuration finishes or a Connected status arrives.
     */
    private static boolean deviceConnecting;

    private static LPGPaymentListener instance;

    public static void setActivity(Activity theActivity) {
        activity = theActivity;
    }

    public static void setAllowOfflinePayment(boolean allow) {
        allowOfflinePayment = allow;
    }

    public static boolean getAllowOfflinePayment() {
        return allowOfflinePayment;
    }

    public static void setAppCall(PluginCall theCall) {
        call = theCall;
    }

    public static void setCustomerSignature(String signature) {
        customerSignature = signature;
    }

    public static void setDeviceConnecting(boolean connecting) {
        deviceConnecting = connecting;
    }

    public static void setDeviceStatus(PluginCall theCall) {
        deviceStatus = theCall;
    }

    public static void setTerminationCall(PluginCall theCall) {
        closeCall = theCall;
    }


    public String getCustomerSignature() {
        return customerSignature;
    }

    public static void setBridge(Bridge brdge) {
        bridge = brdge;
    }

    /**
     * Lazily creates the single instance. Apart from the TMS listener, its methods act on the
     * static fields, so every instance would share the same state.
     */
    static LPGPaymentListener getInstance() {
        if (instance == null) {
            instance = new LPGPaymentListener();
        }
        return instance;
    }

    /**
     * The stored bridge replaces any bridge set through setBridge. TransactionListener also
     * implements force-acceptance, verify-id and signature-capture interfaces, but only the eight
     * add calls below register it.
     */
    public void registerListeners(Bridge br) {
        bridge = br;
        ChipDnaMobile.getInstance().addConnectAndConfigureFinishedListener(new ConnectAndConfigureFinishedListener());
        ChipDnaMobile.getInstance().addConfigurationUpdateListener(new ConfigurationUpdateListener());
        ChipDnaMobile.getInstance().addDeviceUpdateListener(new DeviceUpdateListener());
        ChipDnaMobile.getInstance().addCardDetailsListener(new CardDetailsListener());
        TransactionListener trxListener = new TransactionListener();
        ChipDnaMobile.getInstance().addTransactionUpdateListener(trxListener);
        ChipDnaMobile.getInstance().addTransactionFinishedListener(trxListener);
        ChipDnaMobile.getInstance().addDeferredAuthorizationListener(trxListener);
        ChipDnaMobile.getInstance().addSignatureVerificationListener(trxListener);
        ChipDnaMobile.getInstance().addVoiceReferralListener(trxListener);
        ChipDnaMobile.getInstance().addPartialApprovalListener(trxListener);
        ChipDnaMobile.getInstance().addApplicationSelectionListener(trxListener);
        ChipDnaMobile.getInstance().addUserNotificationListener(trxListener);
        ChipDnaMobile.getInstance().addTmsUpdateListener(tmsUpdateListener);
    }

    private static class ConnectAndConfigureFinishedListener implements IConnectAndConfigureFinishedListener {
        @Override
        public void onConnectAndConfigureFinished(Parameters parameters) {
            // RESULT is compared with Objects.equals, so a missing value counts as failure rather
            // than throwing.
            String result = parameters.getValue("RESULT");
            if(Objects.equals(result, "True")){
                JSObject response = new JSObject();
                response.put("value","READY FOR TRANSACTIONS");
                response.put("hideLoader",true);
                if(call != null){
                    call.resolve(response);
                }
            }else{
                // On failure with no ERRORS value the call is neither resolved nor rejected, yet
                // it is still released below.
                String errorMessage = parameters.getValue("ERRORS");
                if(errorMessage != null){
                    if(call != null && bridge != null){
                        call.reject(formErrorMessage(errorMessage));
                    }
                }
            }
            // Release runs on both the success and failure branches, ending the connect call on
            // the bridge side.
            if(bridge != null && call != null){
                bridge.releaseCall(call.getCallbackId());
            }
            deviceConnecting = false;
        }
    }
    private static class ConfigurationUpdateListener implements IConfigurationUpdateListener {
        @Override
        public void onConfigurationUpdateListener(Parameters parameters) {
            // formatMessage turns a null update into "" so replace never sees null; an update such
            // as "Updating_Config" is sent as "Updating Config".
            String message = formatMessage(parameters.getValue("CONFIGURATION_UPDATE"));
            JSObject response = new JSObject();
            response.put("value",message.replace("_"," "));
            response.put("hideLoader",false);
            if(call != null){
                call.resolve(response);
            }
        }
    }

    /**
     * Non-static because it calls the instance method extractCardNumber.
     */
    private class CardDetailsListener implements ICardDetailsListener {
        @Override
        public void onCardDetails(Parameters parameters) {

            JSObject response = new JSObject();
            response.put("value","CARD PROCESSING");
            response.put("cardInserted",true);
            String track2 = parameters.getValue("TRACK2_CLEAR_TEXT");
            // cardNumber is null when TRACK2_CLEAR_TEXT is absent or does not start with ';' and
            // digits; it is still put into the response.
            String cardNumber = extractCardNumber(track2);
            response.put("cardNumber",cardNumber);
            if(call != null){
                call.resolve(response);
            }
        }
    }
    private class TransactionListener implements
            ITransactionUpdateListener,
            ITransactionFinishedListener,
            IDeferredAuthorizationListener,
            ISignatureVerificationListener,
            IVoiceReferralListener,
            IPartialApprovalListener,
            IForceAcceptanceListener,
            IVerifyIdListener,
            IApplicationSelectionListener,
            IUserNotificationListener,
            ISignatureCaptureListener {

        @Override
        public void onTransactionUpdateListener(Parameters parameters) {

            String message = parameters.getValue("TRANSACTION_UPDATE");
            if(call != null ){

                // Progress text goes through formErrorMessage only for its formatting, so
                // "CardInserted" is sent as "CARD INSERTED" with hideLoader false.
                String msg = formErrorMessage(message);

                JSObject response = formTransactionResult(msg,false);
                call.resolve(response);
            }
        }

        @Override
        public void onSignatureVerification(Parameters parameters) {

            String operatorPinRequired = parameters.getValue("OPERATOR_PIN_REQUIRED");
            // Only the exact string "True" sets the flag; any other value, "true" included, gives
            // false.
            boolean operatorPinRequiredBool = operatorPinRequired.equals("True");

            if(call != null){
                JSObject response = new JSObject();
                response.put("value",null);
                response.put("hideLoader",false);
                response.put("verifySignature",true);
                response.put("captureSignature",false);
                response.put("message","Please verify signature");
                response.put("operatorPinRequired", operatorPinRequiredBool);
                call.resolve(response);
                // The call object is released from the bridge after the prompt but left in the
                // static field, so later events still resolve it.
                bridge.releaseCall(call);
            }
        }

        @Override
        public void onDeferredAuthorizationListener(Parameters parameters) {
            // With offline payment allowed the SDK is told to continue and nothing is sent here;
            // otherwise the JS side is notified and the transaction is terminated.
            if(allowOfflinePayment){
                doOfflinePayment(parameters);return;
            }
            if(call != null){

                JSObject response = new JSObject();
                response.put("value","OFFLINE PAYMENT NOT ALLOWED");
                response.put("hideLoader",false);
                response.put("userNotication",true);
                call.resolve(response);
                terminateTransaction();
            }

        }
        /**
         * Voice referral, partial approval, force acceptance, verify-id and application selection
         * callbacks take no action.
         */
        @Override
        public void onVoiceReferral(Parameters parameters) {

        }
        @Override
        public void onPartialApproval(Parameters parameters) {

        }
        @Override
        public void onForceAcceptance(Parameters parameters) {

        }

        @Override
        public void onVerifyId(Parameters parameters) {

        }

        @Override
        public void onApplicationSelection(Parameters parameters) {

        }

        @Override
        public void onUserNotification(Parameters parameters) {

            String message = parameters.getValue("USER_NOTIFICATION");
            // A missing notification is dropped; an empty one is sent as an empty value without
            // reformatting.
            if(message == null){
                return;
            }
            if(call != null){

                JSObject response = new JSObject();
                message = !message.isEmpty() ? formErrorMessage(message) : "";
                response.put("value",message);
                response.put("hideLoader",false);
                response.put("userNotification",true);
                call.resolve(response);
            }
        }
        @Override
        public void onTransactionFinishedListener(Parameters parameters) {

            // Built first only to read acquirerResponseCode for the decline check; the success
            // path builds a fresh copy below.
            JSObject response = formPaymentResponse(parameters);

            String result = parameters.getValue("TRANSACTION_RESULT");

            // A decline whose code has a message in ISO8583ResponseCodes is rejected with that
            // message, and the method returns before updateTransactionTermination runs. A decline
            // whose lookup gives null falls through to the general handling, which resolves it
            // like a success when ERRORS is absent.
            if(result != null && result.equalsIgnoreCase("DECLINED")){
                String acquirerResponseCode = response.getString("acquirerResponseCode");
                String message = ISO8583ResponseCodes.getMessage(acquirerResponseCode);
                if(message != null){
                    if(bridge != null && call != null){
                        call.reject(message);
                        bridge.releaseCall(call);
                        call = null;
                    }
                    return;
                }
            }

            String message = null;
            String errorMessage = parameters.getValue("ERRORS");
            if(errorMessage != null){
                message = formErrorMessage(errorMessage);
            }
            // Runs for error and success outcomes alike, before the main call is settled, so a
            // waiting close call completes either way.
            updateTransactionTermination(message);
            if(message != null){
                if(bridge != null && call != null){
                    call.reject(message);
                    bridge.releaseCall(call);
                    call = null;
                }
            }else{

                if(call != null){
                    JSObject jsObject = new JSObject();
                    // value carries the whole payment object. Setting call to null afterwards
                    // keeps later events from reaching a finished transaction.
                    jsObject.put("value",formPaymentResponse(parameters));
                    jsObject.put("hideLoader",true);
                    call.resolve(jsObject);
                    bridge.releaseCall(call);
                    call = null;
                }
            }
        }

        @Override
        public void onSignatureCapture(Parameters parameters) {
            // A signature already supplied through setCustomerSignature is passed to the SDK
            // without involving the JS side.
            String signature = getCustomerSignature();
            if(signature != null){
                Parameters p = new Parameters();
                p.add("SIGNATURE_DATA", signature);
                ChipDnaMobile.getInstance().continueSignatureCapture(p);
            }else{
                // When the SDK supplies parameters the JS side is asked to capture a signature and
                // the call is released; with null parameters the call is rejected instead.
                if(call != null && parameters != null){
                    JSObject response = new JSObject();
                    response.put("value",null);
                    response.put("hideLoader",false);
                    response.put("verifySignature",false);
                    response.put("captureSignature",true);
                    call.resolve(response);
                    bridge.releaseCall(call);
                }else if(call != null){
                    call.reject("TRANSACTION ERROR");
                }
            }
        }
    }

    /**
     * Copies each SDK result key to a camel-case field; any missing key is stored as null.
     */
    JSObject formPaymentResponse(Parameters parameters) {
        JSObject response = new JSObject();

        response.put("acquirerResponseCode",parameters.getValue("ACQUIRER_RESPONSE_CODE"));
        response.put("authCode",parameters.getValue("AUTH_CODE"));
        response.put("authorizedAmount",parameters.getValue("AMOUNT"));
        response.put("cardEaseReference",parameters.getValue("CARD_EASE_REFERENCE"));
        response.put("cardHashCollection",parameters.getValue("CARD_HASH_COLLECTION"));
        response.put("cardReference",parameters.getValue("CARD_REFERENCE"));
        response.put("cardType",parameters.getValue("CARD_SCHEME_ID"));
        response.put("currency",parameters.getValue("CURRENCY"));
        response.put("dateTimeFormat",parameters.getValue("DATE_TIME_FORMAT"));
        response.put("expiryDate",parameters.getValue("EXPIRY_DATE"));
        response.put("maskedCardNo",parameters.getValue("MASKED_PAN"));
        response.put("preformattedCustomerReceipt",parameters.getValue("PREFORMATTED_CUSTOMER_RECEIPT"));
        response.put("preformattedMerchantReceipt",parameters.getValue("PREFORMATTED_MERCHANT_RECEIPT"));
        response.put("transactionDateTime",parameters.getValue("TRANSACTION_DATE_TIME"));
        response.put("transactionDateTimeUtc",parameters.getValue("TRANSACTION_DATE_TIME_UTC"));
        response.put("transactionId",parameters.getValue("TRANSACTION_ID"));
        response.put("transactionResult",parameters.getValue("TRANSACTION_RESULT"));
        response.put("transactionState",parameters.getValue("TRANSACTION_STATE"));
        response.put("transactionType",parameters.getValue("TRANSACTION_TYPE"));
        response.put("userReference",parameters.getValue("USER_REFERENCE"));
        response.put("customerVaultId",parameters.getValue("CUSTOMER_VAULT_ID"));
        String firstName = parameters.getValue("CARD_HOLDER_FIRST_NAME");
        String lastName = parameters.getValue("CARD_HOLDER_LAST_NAME");
        // Missing name parts become empty strings before joining. For example, first "A" with a
        // null last name gives "A " and trims to "A", and two nulls give "".
        firstName = firstName == null ? "" : firstName;
        lastName = lastName == null ? "" : lastName;
        String cardHolderName = firstName +" "+lastName;
        response.put("cardHolderName",cardHolderName.trim());
        String receiptData = parameters.getValue("RECEIPT_DATA");
        if(receiptData != null){
            // Receipt XML is converted by CyvivelXMLParser and stored as its string form; with no
            // RECEIPT_DATA the field is left out entirely.
            response.put("receiptData", String.valueOf(CyvivelXMLParser.convertXMLtoJSON(receiptData)));
        }
        return response;
    }

    /**
     * Shape of a progress message: value holds the text and hideLoader tells the UI whether to
     * drop its loader.
     */
    JSObject formTransactionResult(String message, boolean hideLoader){
        JSObject transactionResult = new JSObject();
        transactionResult.put("hideLoader",hideLoader);
        transactionResult.put("value",message);
        return transactionResult;
    }
    void terminateTransaction(){
        Parameters p = null;
        // Asks the SDK to terminate the current transaction, passing no parameters.
        ChipDnaMobile.getInstance().terminateTransaction(p);
    }
    void doOfflinePayment(Parameters parameters){
        if (ChipDnaMobile.isInitialized()) {

            Parameters p = new Parameters();
            p.add("RESULT", "True");
            // Continues the deferred authorization as accepted. Only an explicit RESULT of "False"
            // rejects the main call, using ERRORS or a generic message; any other outcome sends
            // nothing here and leaves the result to later SDK callbacks.
            Parameters result = ChipDnaMobile.getInstance().continueDeferredAuthorization(p);
            if(result.containsKey("RESULT")){
                String theResult = result.getValue("RESULT");
                if(theResult.equals("False")){
                    String error = result.getValue("ERRORS");
                    if(error != null){
                        sendErrorResponse(error);
                    }else {
                        sendErrorResponse("TRANSACTION ERROR");
                    }
                }
            }
        }else{
            // Rejects without calling the SDK when it has not been initialised.
            sendErrorResponse("DEVICE NOT INITIALIZED");
        }
    }
    /**
     * Voids by USER_REFERENCE. Errors reject the main call with formatted text; success resolves
     * {value: {transactionResult}}. Neither path releases or clears the call. An error with no
     * pending call falls through, and nothing is sent.
     */
    static void processVoidTransaction(String reference){
        Parameters parameters = new Parameters();
        parameters.add("USER_REFERENCE",reference);
        Parameters r = ChipDnaMobile.getInstance().voidTransaction(parameters);
        String err = r.getValue("ERRORS");

        if(err != null && call != null){
            String errorMessage = formErrorMessage(err);
            call.reject(errorMessage);
            return;
        }

        String transactionStatus = r.getValue("TRANSACTION_RESULT");
        JSObject response = new JSObject();
        response.put("transactionResult",transactionStatus);
        if(call != null){
            JSObject jsObject = new JSObject();
            jsObject.put("value",response);
            call.resolve(jsObject);
        }
    }

    private static class DeviceUpdateListener implements IDeviceUpdateListener {
        @Override
        public void onDeviceUpdate(Parameters parameters) {
            // Handle DeviceStatus update information here
            try {
                String status = parameters.getValue("DEVICE_UPDATE");
                // The DEVICE_UPDATE value is serialized status data; parse failures are caught
                // below and reject the main call with the exception message.
                DeviceStatus deviceStatus = ChipDnaMobileSerializer.deserializeDeviceStatus(status);
                DeviceStatus.DeviceStatusEnum ds = deviceStatus.getStatus();
                // The status goes to the device-status call first, whatever the state, before the
                // main call is considered.
                sendDeviceStatus(ds);
                // A disconnect during a connect is expected, so the main call is rejected only
                // when deviceConnecting is false.
                if(ds.equals(DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected) && !deviceConnecting){
                    if(bridge != null && call != null){
                        call.reject("DEVICE DISCONNECTED");
                    }
                } else if (ds.equals(DeviceStatus.DeviceStatusEnum.DeviceStatusConnected)) {
                    deviceConnecting = false;
                }
            } catch (XmlPullParserException | IOException e ) {
                if(bridge != null && call != null){
                    call.reject(e.getMessage());
                }
            }
        }
    }
    /**
     * Resolves and clears closeCall at most once per setTerminationCall; the message argument is
     * not read here.
     */
    static void updateTransactionTermination(String errorMessage){
        if(closeCall != null){
            closeCall.resolve();
            closeCall = null;
        }
    }

    /**
     * Null becomes "" so callers can apply string operations safely.
     */
    static String formatMessage(String message){
        if(message == null){
            return "";
        }
        return message.trim();
    }
    static String formErrorMessage(String msg){
        // Inserts a space before every uppercase letter, then trims and uppercases.
        // "InvalidAmount" becomes " Invalid Amount" and then "INVALID AMOUNT", and an all-caps
        // "ABC" becomes "A B C".
        String errorMessageWithSpaces = msg.replaceAll("(\\p{Lu})", " $1");
        return errorMessageWithSpaces.trim().toUpperCase();
    }
    static void sendErrorResponse(String message){
        // Rejects only when both the call and the bridge are set, although only the call is used.
        if(call != null && bridge != null){
            call.reject(message);
        }
    }

    public static void sendDeviceStatus(DeviceStatus.DeviceStatusEnum statusEnum) {

        JSObject response = new JSObject();

        // Status values other than the four listed leave the response object empty, and it is
        // still sent.
        if(statusEnum == DeviceStatus.DeviceStatusEnum.DeviceStatusConnected){
            response.put("status","CONNECTED");
        }else if(statusEnum == DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected){
            response.put("status","DISCONNECTED");
        }else if(statusEnum == DeviceStatus.DeviceStatusEnum.DeviceStatusUnknown){
            response.put("status","UNKNOWN");
        }else if(statusEnum == DeviceStatus.DeviceStatusEnum.DeviceStatusConnectedUnconfigured){
            response.put("status","CONNECTED_UNCONFIGURED");
        }
        if(deviceStatus != null){
            deviceStatus.resolve(response);
        }
    }

    static void getCardDetails(){
        Parameters parameters = new Parameters();
        // Currency is fixed to USD for the card read.
        parameters.add("CURRENCY", "USD");
        Parameters result = ChipDnaMobile.getInstance().getCardDetails(parameters);


        // Only errors are reported from here, rejecting and releasing the call. Card data is
        // resolved by CardDetailsListener.
        String errorMessage = result.getValue("ERRORS");
        if(errorMessage != null){
            if(call != null && bridge != null){
                call.reject(formErrorMessage(errorMessage));
                bridge.releaseCall(call);
            }
        }
    }
    public String extractCardNumber(String track2) {
        if (track2 == null) {
            return null;
        }

        // Regular expression to capture the leading digits after ';'
        Pattern pattern = Pattern.compile("^;(\\d+)");
        // The pattern is compiled on every call. Track data such as ";1234=..." yields "1234", and
        // data without a leading ';' followed by digits yields null.
        Matcher matcher = pattern.matcher(track2);

        if (matcher.find()) {
            return matcher.group(1); // The captured group contains the card number
        }

        return null;
    }
    /**
     * Returns whatever ISO8583ResponseCodes gives for the code, the same lookup the decline
     * handling uses.
     */
    public static String getResponseMessage(String responseCode){
        return ISO8583ResponseCodes.getMessage(responseCode);
    }
}
