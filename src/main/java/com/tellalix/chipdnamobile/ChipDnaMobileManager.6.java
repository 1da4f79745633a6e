package com.tellalix.chipdnamobile;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Each continue method turns the app's reply to a callback into a call on the pin pad. It reports
 * the outcome as Parameters carrying RESULT "True" or "False", plus an error string on failure,
 * instead of letting exceptions escape.
 */
class ChipDnaMobileManager implements ChipDnaMobileApi
{
    private final Object callbackLock;
    private Context context;
    private ChipDnaMobileProperties properties;
    private BluetoothManager bluetoothManager;
    private TapToMobile tapToMobile;
    private PinPad pinPad;
    private final Object configLock = new Object();
    private volatile boolean busy;
    private volatile boolean running;
    private volatile List<ListenerCallback> pendingCallbacks;
    static Object lock = new Object();

    /**
     * Registering the same listener twice has no effect because these are sets. The checks below
     * look only at whether a set is empty, never at how many listeners it holds.
     */
    private HashSet<ITransactionFinishedListener> transactionFinishedListeners = new HashSet<>();
    private HashSet<IDeferredAuthorizationListener> deferredAuthorizationListeners = new HashSet<>();
    private HashSet<ISignatureVerificationListener> signatureVerificationListeners = new HashSet<>();
    private HashSet<IVoiceReferralListener> voiceReferralListeners = new HashSet<>();
    private HashSet<IPartialApprovalListener> partialApprovalListeners = new HashSet<>();
    private HashSet<IForceAcceptanceListener> forceAcceptanceListeners = new HashSet<>();
    private HashSet<ITmsUpdateListener> tmsUpdateListeners = new HashSet<>();
    private HashSet<IApplicationSelectionListener> applicationSelectionListeners = new HashSet<>();
    private HashSet<IUserNotificationListener> userNotificationListeners = new HashSet<>();
    private HashSet<ISignatureCaptureListener> signatureCaptureListeners = new HashSet<>();
    private HashSet<IRequestActivityListener> requestActivityListeners = new HashSet<>();


    /**
     * Returns one error string per missing listener, in the order checked. An empty list means
     * every listener this transaction and the current properties need is registered. Both params
     * and properties must be non-null.
     */
    ArrayList<String> findMissingListeners(Parameters params)
    {
        // Check if any of the listeners required for the particular transaction have been added.
        // If not return an error. This ensures all callbacks are registered before a transaction starts.

        ArrayList<String> listValidationErrors = new ArrayList<>();

        // The null check lets a cleared set count the same as an empty one.
        if (transactionFinishedListeners == null || transactionFinishedListeners.isEmpty()) {
            listValidationErrors.add(ConfigurationErrorCode.TransactionFinishedListenerRequired.getErrorString());
        }

        // PAYMENT_METHOD is matched case-insensitively. A transaction without it, or with any
        // non-card method, only needs the transaction finished listener.
        if(params.containsKey("PAYMENT_METHOD") && params.getValue("PAYMENT_METHOD").equalsIgnoreCase("CARD")) {

            // Is partial approval enabled and has no listener been registered?
            if (properties.isPartialApprovalEnabled()) {

                if (partialApprovalListeners == null || partialApprovalListeners.isEmpty()) {
                    listValidationErrors.add(ConfigurationErrorCode.PartialApprovalListenerRequired.getErrorString());
                }
            }

            // Is PAN Key Entry enabled, if so the following listeners are not required.
            if(!(params.containsKey("PAN_KEY_ENTRY") && params.getValue("PAN_KEY_ENTRY").equals("True"))) {

                // Has no signature verification listener been registered?
                if (signatureVerificationListeners == null || signatureVerificationListeners.isEmpty()) {
                    listValidationErrors.add(ConfigurationErrorCode.SignatureVerificationListenerRequired.getErrorString());
                }

                // Is signature capture enabled and has no listener been registered?
                if (properties.isSignatureCaptureEnabled()) {

                    if (signatureCaptureListeners == null || signatureCaptureListeners.isEmpty()) {
                        listValidationErrors.add(ConfigurationErrorCode.SignatureCaptureListenerRequired.getErrorString());
                    }
                }

                // Some devices also need user notification and application selection listeners
                if(DeviceNameUtil.isChbName(properties.getDeviceName())) {

                    if(userNotificationListeners == null || userNotificationListeners.isEmpty())
                    {
                        listValidationErrors.add(ConfigurationErrorCode.UserNotificationListenerRequired.getErrorString());
                    }

                    if(applicationSelectionListeners == null || applicationSelectionListeners.isEmpty())
                    {
                        listValidationErrors.add(ConfigurationErrorCode.ApplicationSelectionListenerRequired.getErrorString());
                    }
                }

                // Is deferred auth enabled and has no listener been registered?
                if (properties.isDeferredAuthorizationEnabled()) {

                    if (deferredAuthorizationListeners == null || deferredAuthorizationListeners.isEmpty()) {
                        listValidationErrors.add(ConfigurationErrorCode.DeferredAuthorizationListenerRequired.getErrorString());
                    }
                }

                // Is Forced Acceptance enabled and has no listener been registered?
                if(properties.isForcedAcceptanceEnabled()) {

                    if(forceAcceptanceListeners == null || forceAcceptanceListeners.isEmpty())
                    {
                        listValidationErrors.add(ConfigurationErrorCode.ForcedAcceptanceListenerRequired.getErrorString());
                    }
                }

                // Without a voice referral number a voice referral listener is required
                if(properties.getVoiceReferralNumber() == null || properties.getVoiceReferralNumber().length() == 0) {

                    if(voiceReferralListeners == null || voiceReferralListeners.isEmpty())
                    {
                        listValidationErrors.add(ConfigurationErrorCode.VoiceReferralListenerRequired.getErrorString());
                    }
                }
            }

            // If we are doing Tap To Mobile
            String  tap = params.getValue("TRANSACTION_POI");

            // Tap to Mobile is implied only when a session exists and no pin pad is connected. A
            // connected pin pad always wins, even when a session is open.
            boolean usingTapToMobile = tapToMobile != null && (pinPad == null || pinPad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected);

            // An explicit TRANSACTION_POI of "TAP_TO_MOBILE" is matched case-sensitively. An
            // absent POI falls back to the implied choice above. Any other POI value never
            // requires the request activity listener.
            if("TAP_TO_MOBILE".equals(tap) || (tap == null && usingTapToMobile)) {

                // Only checked for card payments that run through Tap to Mobile, as decided above.
                if(requestActivityListeners.isEmpty()) {

                    listValidationErrors.add(ConfigurationErrorCode.RequestActivityListenerRequired.getErrorString());
                }
            }
        }

        return listValidationErrors;
    }

    @Override
    public Parameters continueSignatureVerification(Parameters parameters) {
        Parameters result = new Parameters();

        // A null argument is treated as empty, so it fails below with ResultMissing rather than a
        // NullPointerException.
        if (parameters == null)
            parameters = new Parameters();
        
        Timber.i("continueSignatureVerification: %s", parameters.describe());

        // Every path inside this try returns, so the code after it runs only when the pin pad is
        // null or not connected.
        if (pinPad != null && pinPad.isConnected())
            try {
                boolean success;
                String operatorPin;

                if (!parameters.containsKey("RESULT"))
                    throw new TransactionException(TransactionErrorCode.ResultMissing);

                // RESULT must be "True" or "False", in any case. A missing key gives ResultMissing
                // and any other value gives ResultInvalid; the pin pad is never called in either
                // case.
                if (parameters.getValue("RESULT").equalsIgnoreCase("True"))
                    success = true;
                else if (parameters.getValue("RESULT").equalsIgnoreCase("False"))
                    success = false;
                else
                    throw new TransactionException(TransactionErrorCode.ResultInvalid);

                // OPERATOR_PIN is optional. When it is absent, null is passed on to the pin pad.
                if (parameters.containsKey("OPERATOR_PIN"))
                    operatorPin = parameters.getValue("OPERATOR_PIN");
                else
                    operatorPin = null;

                // An IllegalArgumentException from the pin pad is reported as
                // OperatorPinIncorrect. Here the result is built in place, while the other
                // continue methods rethrow it as a TransactionException; the returned Parameters
                // are the same either way.
                try
                {
                    pinPad.continueSignatureVerification(success, operatorPin);
                }
                catch (IllegalArgumentException ignored)
                {
                    result.add("RESULT", "False");
                    result.addError(TransactionErrorCode.OperatorPinIncorrect.getErrorString());
                    
                    Timber.i("continueSignatureVerification response: %s", result.describe());
                    
                    return result;
                }

                result.add("RESULT", "True");
                
                Timber.i("continueSignatureVerification response: %s", result.describe());
                
                return result;
            }
            catch (TransactionException e)
            {
                result.add("RESULT", "False");
                result.addError(e.getErrorCode().getErrorString());
                
                Timber.i("continueSignatureVerification response: %s", result.describe());
                
                return result;
            }
            catch (Exception e)
            {
                // Any other failure is reported as UnexpectedChipDnaError. The exception is logged
                // at warn level with its stack trace, which the expected failures above do not
                // get.
                Parameters finalResult =  new Parameters();
                finalResult.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
                finalResult.add("RESULT", "False");
                
                Timber.w(e, "continueSignatureVerification response: %s", finalResult.describe());
                
                return finalResult;
            }
        // Reached only when no pin pad is connected, so this reply is always PinPadNotConnected.
        result.add("RESULT", "False");
        result.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());

        Timber.i("continueSignatureVerification response: %s", result.describe());
        
        return result;
    }

    @Override
    public Parameters continueDeferredAuthorization(Parameters parameters) {
        Parameters result = new Parameters();

        if (parameters == null)
            parameters = new Parameters();

        Timber.i("continueDeferredAuthorization: %s", parameters.describe());

        if (pinPad != null && pinPad.isConnected())
            try {
                boolean success;
                String operatorPin;

                if (!parameters.containsKey("RESULT"))
                    throw new TransactionException(TransactionErrorCode.ResultMissing);

                if (parameters.getValue("RESULT").equalsIgnoreCase("True"))
                    success = true;
                else if (parameters.getValue("RESULT").equalsIgnoreCase("False"))
                    success = false;
                else
                    throw new TransactionException(TransactionErrorCode.ResultInvalid);

                if (parameters.containsKey("OPERATOR_PIN"))
                    operatorPin = parameters.getValue("OPERATOR_PIN");
                else
                    operatorPin = null;

                try
                {
                    pinPad.continueDeferredAuthorization(success, operatorPin);
                }
                catch (IllegalArgumentException ignored)
                {
                    // Rethrown so it reaches the shared TransactionException handler below and
                    // comes back as RESULT "False" with the OperatorPinIncorrect error.
                    throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
                }

                result.add("RESULT", "True");

                Timber.i("continueDeferredAuthorization response: %s", result.describe());

                return result;
            }
            catch (TransactionException e)
            {
                result.add("RESULT", "False");
                result.addError(e.getErrorCode().getErrorString());

                Timber.i("continueDeferredAuthorization response: %s", result.describe());

                return result;
            }
            catch (Exception e)
            {
                Parameters finalResult =  new Parameters();
                finalResult.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
                finalResult.add("RESULT", "False");

                Timber.w(e, "continueDeferredAuthorization response: %s", finalResult.describe());

                return finalResult;
            }
        result.add("RESULT", "False");
        result.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());

        Timber.i("continueDeferredAuthorization response: %s", result.describe());

        return result;
    }

    @Override
    public Parameters continueVoiceReferral(Parameters parameters) {
        Parameters result = new Parameters();

        if (parameters == null)
            parameters = new Parameters();

        Timber.i("continueVoiceReferral: %s", parameters.describe());

        if (pinPad != null && pinPad.isConnected())
            try {
                boolean success;
                String operatorPin;
                String authCode;

                if (!parameters.containsKey("RESULT"))
                    throw new TransactionException(TransactionErrorCode.ResultMissing);

                if (parameters.getValue("RESULT").equalsIgnoreCase("True"))
                    success = true;
                else if (parameters.getValue("RESULT").equalsIgnoreCase("False"))
                    success = false;
                else
                    throw new TransactionException(TransactionErrorCode.ResultInvalid);

                if (parameters.containsKey("OPERATOR_PIN"))
                    operatorPin = parameters.getValue("OPERATOR_PIN");
                else
                    operatorPin = null;

                // The auth code is only forwarded when the referral is approved. A decline, a
                // missing AUTH_CODE or a null value all send an empty string, so the upper-casing
                // below never sees null.
                if (success && parameters.containsKey("AUTH_CODE")) {
                    String c = parameters.getValue("AUTH_CODE");

                    if (c != null) {
                        authCode = c;
                    } else {
                        authCode = "";
                    }
                } else authCode = "";

                try
                {
                    // Upper-casing with Locale.US keeps the code independent of the device locale.
                    // Under a Turkish locale, for example, "i" would otherwise become a dotted
                    // capital.
                    pinPad.continueVoiceReferral(success, authCode.toUpperCase(Locale.US), operatorPin);
                }
                catch (IllegalArgumentException ignored)
                {
                    // Reported the same way as in the other continue methods, through the
                    // TransactionException handler.
                    throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
                }

                result.add("RESULT", "True");

                Timber.i("continueVoiceReferral response: %s", result.describe());

                return result;
            }
            catch (TransactionException e)
            {
                result.add("RESULT", "False");
                result.addError(e.getErrorCode().getErrorString());

                Timber.i("continueVoiceReferral response: %s", result.describe());

                return result;
            }
            catch (Exception e)
            {
                Parameters finalResult =  new Parameters();
                finalResult.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
                finalResult.add("RESULT", "False");

                Timber.w(e, "continueVoiceReferral response: %s", finalResult.describe());

                return finalResult;
            }
        result.add("RESULT", "False");
        result.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());

        Timber.i("continueVoiceReferral response: %s", result.describe());

        return result;
    }

    @Override
    public Parameters continuePartialApproval(Parameters parameters) {
        Parameters result = new Parameters();

        if (parameters == null)
            parameters = new Parameters();

        Timber.i("continuePartialApproval: %s", parameters.describe());

        if (pinPad != null && pinPad.isConnected())
            try {
                boolean success;
                String operatorPin;

                if (!parameters.containsKey("RESULT"))
                    throw new TransactionException(TransactionErrorCode.ResultMissing);

                if (parameters.getValue("RESULT").equalsIgnoreCase("True"))
                    success = true;
                else if (parameters.getValue("RESULT").equalsIgnoreCase("False"))
                    success = false;
                else
                    throw new TransactionException(TransactionErrorCode.ResultInvalid);

                if (parameters.containsKey("OPERATOR_PIN"))
                    operatorPin = parameters.getValue("OPERATOR_PIN");
                else
                    operatorPin = null;

                try
                {
                    pinPad.continuePartialApproval(success, operatorPin);
                }
                catch (IllegalArgumentException ignored)
                {
                    throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
                }

                result.add("RESULT", "True");

                Timber.i("continuePartialApproval response: %s", result.describe());

                return result;
            }
            catch (TransactionException e)
            {
                result.add("RESULT", "False");
                result.addError(e.getErrorCode().getErrorString());

                Timber.i("continuePartialApproval response: %s", result.describe());

                return result;
            }
            catch (Exception e)
            {
                Parameters finalResult =  new Parameters();
                finalResult.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
                finalResult.add("RESULT", "False");

                Timber.w(e, "continuePartialApproval response: %s", finalResult.describe());

                return finalResult;
            }
        result.add("RESULT", "False");
        result.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());

        Timber.i("continuePartialApproval response: %s", result.describe());

        return result;
    }

    @Override
    public Parameters continueForcedAcceptance(Parameters parameters) {
        Parameters result = new Parameters();

        if (parameters == null)
            parameters = new Parameters();

        // Forced acceptance uses the same RESULT and OPERATOR_PIN rules as signature verification.
        Timber.i("contiueForcedAccpetance: %s", parameters.describe());

        if (pinPad != null && pinPad.isConnected())
            try {
                boolean success;
                String operatorPin;

                if (!parameters.containsKey("RESULT"))
                    throw new TransactionException(TransactionErrorCode.ResultMissing);

                if (parameters.getValue("RESULT").equalsIgnoreCase("True"))
                    success = true;
                else if (parameters.getValue("RESULT").equalsIgnoreCase("False"))
                    success = false;
                else
                    throw new TransactionException(TransactionErrorCode.ResultInvalid);

                if (parameters.containsKey("OPERATOR_PIN"))
                    operatorPin = parameters.getValue("OPERATOR_PIN");
                else
                    operatorPin = null;

                try
                {
                    pinPad.continueForceAcceptance(success, operatorPin);
                }
                catch (IllegalArgumentException ignored)
                {
                    throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
                }

                result.add("RESULT", "True");

                Timber.i("continueForcedAcceptance response: %s", result.describe());

                return result;
            }
            catch (TransactionException e)
            {
                result.add("RESULT", "False");
                result.addError(e.getErrorCode().getErrorString());

                Timber.i("continueForcedAcceptance response: %s", result.describe());

                return result;
            }
            catch (Exception e)
            {
                Parameters finalResult =  new Parameters();
                finalResult.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
                finalResult.add("RESULT", "False");

                Timber.w(e, "continueForcedAcceptance response: %s", finalResult.describe());

                return finalResult;
            }
        result.add("RESULT", "False");
        result.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());

        Timber.i("continueForcedAcceptance response: %s", result.describe());

        return result;
    }

    @Override
    public Parameters continueIdVerification(Parameters parameters) {
        Parameters result = new Parameters();

        if (parameters == null)
            parameters = new Parameters();

        Timber.i("continueIdVerification: %s", parameters.describe());

        if (pinPad != null && pinPad.isConnected())
            try {
                boolean success;
                String operatorPin;

                if (!parameters.containsKey("RESULT"))
                    throw new TransactionException(TransactionErrorCode.ResultMissing);

                if (parameters.getValue("RESULT").equalsIgnoreCase("True"))
                    success = true;
                else if (parameters.getValue("RESULT").equalsIgnoreCase("False"))
                    success = false;
                else
                    throw new TransactionException(TransactionErrorCode.ResultInvalid);

                if (parameters.containsKey("OPERATOR_PIN"))
                    operatorPin = parameters.getValue("OPERATOR_PIN");
                else
                    operatorPin = null;

                try
                {
                    pinPad.continueIdVerification(success, operatorPin);
                }
                catch (IllegalArgumentException ignored)
                {
                    throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
                }

                result.add("RESULT", "True");

                Timber.i("continueIdVerfication response: %s", result.describe());

                return result;
            }
            catch (TransactionException e)
            {
                result.add("RESULT", "False");
                result.addError(e.getErrorCode().getErrorString());

                Timber.i("continueIdVerfication response: %s", result.describe());

                return result;
            }
            catch (Exception e)
            {
                Parameters finalResult =  new Parameters();
                finalResult.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
                finalResult.add("RESULT", "False");

                Timber.w(e, "continueIdVerfication response: %s", finalResult.describe());

                return finalResult;
            }
        result.add("RESULT", "False");
        result.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());

        Timber.i("continueIdVerfication response: %s", result.describe());

        return result;
    }

    @Override
    public Parameters continueApplicationSelection(Parameters parameters) {
        Parameters result = new Parameters();

        if (parameters == null)
            parameters = new Parameters();

        Timber.i("continueApplicationSelection: %s", parameters.describe());

        if (pinPad != null && pinPad.isConnected())
            try {
                boolean success;
                String applicationName;

                if (!parameters.containsKey("RESULT"))
                    throw new TransactionException(TransactionErrorCode.ResultMissing);

                if (parameters.getValue("RESULT").equalsIgnoreCase("True"))
                    success = true;
                else if (parameters.getValue("RESULT").equalsIgnoreCase("False"))
                    success = false;
                else
                    throw new TransactionException(TransactionErrorCode.ResultInvalid);

                // SELECTED_APPLICATION is optional. When it is absent, null is passed on, whatever
                // RESULT says.
                if (parameters.containsKey("SELECTED_APPLICATION"))
                    applicationName = parameters.getValue("SELECTED_APPLICATION");
                else
                    applicationName = null;

                try
                {
                    pinPad.continueApplicationSelection(success, applicationName);
                }
                catch (IllegalArgumentException ignored)
                {
                    // Any IllegalArgumentException from the pin pad here is reported with the
                    // OperatorPinIncorrect code, the same mapping the other continue methods use.
                    throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
                }

                result.add("RESULT", "True");

                Timber.i("continueApplicationSelection response: %s", result.describe());

                return result;
            }
            catch (TransactionException e)
            {
                result.add("RESULT", "False");
                result.addError(e.getErrorCode().getErrorString());

                Timber.i("continueApplicationSelection response: %s", result.describe());

                return result;
            }
            catch (Exception e)
            {
                Parameters finalResult =  new Parameters();
                finalResult.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
                finalResult.add("RESULT", "False");

                Timber.w(e, "continueApplicationSelection response: %s", finalResult.describe());

                return finalResult;
            }
        result.add("RESULT", "False");
        result.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());

        Timber.i("continueApplicationSelection response: %s", result.describe());

        return result;
    }

    @Override
    public Parameters continueSignatureCapture(Parameters parameters) {
        Parameters result = new Parameters();

        if (parameters == null) parameters = new Parameters();
        Timber.i("continueSignatureCapture: %s", parameters.describe());

        if (pinPad != null && pinPad.isConnected()) {
            try {
                // Unlike the other continue methods, no RESULT key is read here. SIGNATURE_DATA
                // alone decides the call, and without it the reply is SignatureDataMissing.
                if(parameters.containsKey("SIGNATURE_DATA")) {
                    // A false return means the pin pad would not take the signature in its current
                    // state, which is reported as InvalidState.
                    if (pinPad.continueSignatureCapture(new Signature(parameters.getValue("SIGNATURE_DATA")))) {
                        result.add("RESULT", "True");
                    } else {
                        result.add("RESULT", "False");
                        result.addError(PaymentDeviceErrorCode.InvalidState.getErrorString());
                    }
                } else {
                    result.add("RESULT", "False");
                    result.addError(TransactionErrorCode.SignatureDataMissing.getErrorString());
                }

                Timber.i("continueSignatureCapture response: %s", result.describe());

                return result;
            } catch(ChipDnaMobileException e) {
                result.add("RESULT", "False");
                result.addError(e.getChipDnaMobileErrorCode().getErrorString());

                Timber.i("continueSignatureCapture response: %s", result.describe());

                return result;
            } catch (Exception e) {
                Parameters finalResult = new Parameters();
                finalResult.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
                finalResult.add("RESULT", "False");

                Timber.w(e, "continueSignatureCapture response: %s", finalResult.describe());

                return finalResult;
            }
        }

        result.add("RESULT", "False");
        result.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
        Timber.i("continueSignatureCapture response: %s", result.describe());

        return result;
    }


    @Override
    public Parameters bindActivity(Activity activity) {
        Parameters result = new Parameters();

        // Without a tap to mobile session there is nothing to hand the activity to
        if(tapToMobile == null) {

            // With no session, the reply is TapToMobileSessionClosed and the activity is not kept
            // anywhere.
            result.add("RESULT", "False");
            result.addError(ConfigurationErrorCode.TapToMobileSessionClosed.getErrorString());

            return result;
        }

        // The activity goes straight to the open session. A ConfigurationException is returned
        // with its own error code, and anything else becomes UnexpectedChipDnaError.
        try {
            // Set the activity on the tap to mobile device
            tapToMobile.setActivity(activity);

            result.add("RESULT", "True");

            return result;
        } catch (ConfigurationException e) {
            result.add("RESULT", "False");
            result.addError(e.getErrorCode().getErrorString());

            Timber.i("continueRequestedActivity response: %s", result.describe());

            return result;
        } catch (Exception e) {
            Parameters finalResult = new Parameters();
            finalResult.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            finalResult.add("RESULT", "False");

            Timber.w(e, "continueRequestedActivity response: %s", finalResult.describe());

            return finalResult;
        }
    }
}
