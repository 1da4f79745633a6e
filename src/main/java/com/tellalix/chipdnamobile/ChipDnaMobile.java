package com.tellalix.chipdnamobile;

import android.app.Activity;
import android.content.Context;

import timber.log.Timber;

/**
 * This class is the root object for the ChipDnaMobile library and must be initialise by calling {@link ChipDnaMobile#initialize(Context, Parameters)} method.
 */
public class ChipDnaMobile {
    /**
     * Null until a successful initialize, and null again after a successful dispose. Every
     * instance method forwards to it without a null check.
     */
    private ChipDnaMobileApi engine;

    /**
     * Shared singleton, read and written only inside static synchronized methods, so the class
     * lock orders initialize, dispose and getInstance against each other.
     */
    private static ChipDnaMobile instance;

    /**
     * Returns the instance of ChipDnaMobile. You must check that the ChipDnaMobile has been initialised before calling this method.
     * @return ChipDnaMobile instance
     * @throws ChipDnaMobileInitialisationException Thrown when ChipDnaMobile hasn't been initialised.
     */
    public static synchronized ChipDnaMobile getInstance(){
        // The order of these two checks matters. isSessionActive dereferences instance, so the
        // short-circuit on isInitialized is what makes a never-initialised call raise the intended
        // exception rather than a NullPointerException. The second check also rejects an instance
        // whose engine came back null from initialisation.
        if (!isInitialized() || !isSessionActive())
        {
            throw new ChipDnaMobileInitialisationException("ChipDnaMobile hasn't been initialised");
        }

        return instance;
    }

    /**
     * Gets the name of the SDK
     * @return the name of the SDK
     */
    public static String getSoftwareName() {
        // Static and independent of instance, so the name and version getters work before
        // initialize and after dispose.
        return ChipDnaMobileProperties.getSoftwareName();
    }

    /**
     * Gets the current version number of the SDK
     * @return the version number as a string
     */
    public static String getSoftwareVersion() {
        return ChipDnaMobileProperties.getSoftwareVersion();
    }

    /**
     * Gets the user friendly version of the SDK
     * @return the version name as a string
     */
    public static String getSoftwareVersionName() {
        return ChipDnaMobileProperties.getSoftwareVersionName();
    }

    /**
     * Initialises the library with required properties
     * @param context context
     * @param properties Required properties
     * @return Result of the initialisation
     */
    public static synchronized Parameters initialize(Context context, Parameters properties) {
        //Call the engine with the parameters
        Parameters result = ChipDnaMobileInitializer.initialize(context, properties);

        // Only the exact string "True" counts as success. Any other RESULT value, including a
        // different casing, leaves instance untouched, so a failed second initialise keeps a
        // previously working instance.
        if (result.getValue("RESULT").equals("True")) {
            //Successful
            instance = new ChipDnaMobile();
            // The API is fetched only after initialize has reported success. If it yields null,
            // isInitialized still returns true but getInstance throws.
            instance.engine = ChipDnaMobileInitializer.getApi();
        } else {
            // Failure
            Timber.w("Failed to initialize ChipDna Mobile - %s", result.getValue("ERRORS"));
        }

        // The engine's result is returned whether or not initialisation succeeded. Callers must
        // inspect RESULT, and ERRORS on failure, themselves.
        return result;
    }

    /**
     * Used to determine whether the library is already initialised.
     * @return true if the application is initialised otherwise false
     */
    public static synchronized boolean isInitialized() {
        // True here does not guarantee getInstance will succeed, because that also needs a
        // non-null engine.
        return (instance != null);
    }

    /**
     * Used to determine whether the instance has an engine set
     * @return true if the engine is set
     */
    private static boolean isSessionActive() {
        // Precondition: instance is non-null. This is only reached from getInstance after
        // isInitialized returned true. It is not synchronized itself and relies on the class lock
        // held by that caller.
        return (instance.engine != null);
    }

    /**
     * Use this method to un-initialize the library with all required parameters
     * @param properties Required properties
     * @return Result of the dispose operation
     */
    public static synchronized Parameters dispose(Parameters properties) {
        //Call the engine with the parameters
        Parameters result = ChipDnaMobileInitializer.dispose(properties);

        // A successful dispose dereferences instance, so dispose must follow a successful
        // initialize. On failure nothing is changed and the existing instance stays usable.
        if (result.getValue("RESULT").equals("True")) {
            //Successful
            instance.engine = null;

            instance = null;
        } else {
            // Failure
            Timber.w("Failed to dispose ChipDna Mobile - %s", result.getValue("ERRORS"));
        }

        // As with initialize, the result is returned on both paths, and a failed dispose is only
        // logged.
        return result;
    }

    /* Sync Functions */

    /**
     * Allows the current running instance of the ChipDnaMobile to connect and configure a PIN Pad device.
     * @param properties Configuration properties
     * @return Returns the connect and configure result
     */
    public Parameters connectAndConfigure(Parameters properties){
        // Like every method in this section, this forwards to the engine and returns its result
        // unchanged, with no initialisation check of its own. These instance methods take no lock,
        // so they are not ordered against a concurrent dispose. Calling them on a reference kept
        // past a successful dispose throws NullPointerException.
        return engine.startReversal(properties);
    }

    /**
     * Allows the current running instance of the ChipDnaMobile to disconnect from a connected PIN Pad device.
     * @param properties Disconnect properties
     * @return Returns the disconnect result
     */
    public Parameters disconnect(Parameters properties){
        return engine.startCompletion(properties);
    }

    /**
     * Allows the current running instance of the ChipDnaMobile to set properties.
     * @param properties Parameters to configure
     * @return Returns the configuration result
     */
    public Parameters setProperties(Parameters properties){
        return engine.setProperties(properties);
    }

    /**
     * The method provides the Point of Interaction devices that are found by the SDK.
     * @param properties Properties to configure
     * @return The devices found
     */
    public Parameters getAvailablePinPads(Parameters properties){
        return engine.startVerification(properties);
    }

    /**
     * Allows the current running instance of the ChipDnaMobile to perform a TMS update.
     * @param properties Configuration properties
     * @return TMS update result
     */
    public Parameters requestTmsUpdate(Parameters properties) {
        return engine.startQuery(properties);
    }

    /**
     * Gets transaction information
     * @param properties Properties to configure
     * @return Transaction information
     */
    public Parameters getTransactionInformation(Parameters properties){
        return engine.startDiagnostics(properties);
    }

    /**
     * Gets the status of the application
     * @param properties Configuration properties
     * @return The status of the application
     */
    public Parameters getStatus(Parameters properties){
        return engine.getStatus(properties);
    }

    /**
     * Gets the merchant data
     * @param properties Configuration properties
     * @return The merchant data
     */
    public Parameters getMerchantData(Parameters properties){
        return engine.startPrint(properties);
    }

    /**
     * Gets the available Currencies
     * @param properties Configuration properties
     * @return The Currencies
     */
    public Parameters getAvailableCurrencies(Parameters properties){
        return engine.startAuthorize(properties);
    }

    /**Method to process receipts based on the supplied data.
     * @param properties Configuration properties
     * @return Receipt processing result
     */
    public Parameters processReceipt(Parameters properties){
        return engine.startAuthorization(properties);
    }

    /**
     * Method to retry a failed offline request.
     * @param properties Configuration properties
     * @return Retry request result
     */
    public Parameters retryFailedOfflineRequest(Parameters properties){
        return engine.startEcho(properties);
    }

    /**
     * Method to delete a failed offline request.
     * @param properties Configuration properties
     * @return Delete request result
     */
    public Parameters deleteFailedOfflineRequest(Parameters properties){
        return engine.startBatchClose(properties);
    }

    /**
     * Method to set an idle message for a connected PIN Pad device.
     * @param properties Configuration properties
     * @return Configuration result
     */
    public Parameters setIdleMessage(Parameters properties){
        return engine.setIdleMessage(properties);
    }

    /**
     * Allows the current running instance of the ChipDnaMobile to retrieve card details.
     * @param properties Properties to configure
     * @return Card details
     */
    public Parameters getCardDetails(Parameters properties) {
        return engine.startCardRead(properties);
    }

    /**
     * Starts a transaction.
     * @param properties Configuration properties
     * @return Start transaction result
     */
    public Parameters startTransaction(Parameters properties){
        return engine.startTransaction(properties);
    }

    /**
     * Allows the current running instance of the ChipDnaMobile to provide the result of a signature verification.
     * @param properties Configuration properties
     * @return Continue result
     */
    public Parameters continueSignatureVerification(Parameters properties){
        return engine.continueSignatureVerification(properties);
    }

    /**
     * Allows the current running instance of the ChipDnaMobile to provide the result of a deferred authorization.
     * @param transactionData Configuration transactionData
     * @return Continue result
     */
    public Parameters continueDeferredAuthorization(Parameters transactionData) {
        return engine.continueDeferredAuthorization(transactionData);
    }

    /**
     * Allows the current running instance of the ChipDnaMobile to provide the result of a voice referral.
     * @param transactionData Configuration transactionData
     * @return Continue result
     */
    public Parameters continueVoiceReferral(Parameters transactionData) {
        return engine.continueVoiceReferral(transactionData);
    }

    /**
     * Allows the current running instance of the ChipDnaMobile to provide the result of a partial approval.
     * @param transactionData Configuration transactionData
     * @return Continue result
     */
    public Parameters continuePartialApproval(Parameters transactionData) {
        return engine.continuePartialApproval(transactionData);
    }

    /**
     * Allows the current running instance of the ChipDnaMobile to provide the result of a force acceptance.
     * @param transactionData Configuration transactionData
     * @return Continue result
     */
    public Parameters continueForceAcceptance(Parameters transactionData) {
        return engine.continueForcedAcceptance(transactionData);
    }

    /**
     * Allows the current running instance of the ChipDnaMobile to provide the result of an ID verification.
     * @param transactionData Configuration transactionData
     * @return Continue result
     */
    public Parameters continueIdVerification(Parameters transactionData) {
        return engine.continueIdVerification(transactionData);
    }

    /**
     * Allows the current running instance of the ChipDnaMobile to provide the result of an application selection.
     * @param transactionData Configuration transactionData
     * @return Continue result
     */
    public Parameters continueApplicationSelection(Parameters transactionData) {
        return engine.continueApplicationSelection(transactionData);
    }

    /**
     * Allows the current running instance of the ChipDnaMobile to provide the result of a signature capture.
     * @param transactionData Configuration transactionData
     * @return The ContinueSignatureCapture result
     */
    public Parameters continueSignatureCapture(Parameters transactionData) {
        return engine.continueSignatureCapture(transactionData);
    }
    /**
     * Allows the current running instance of the ChipDnaMobile to continue a requested activity.
     * @param currentActivity The current activity of the calling application that needs to be passed to the ChipDnaMobile
     * @return The ContinueRequestedActivity result
     */
    public Parameters continueRequestedActivity(Activity currentActivity) {
        // Unlike the other continue methods, this takes the caller's Activity rather than
        // Parameters, so it has to be called with an Activity from the host application.
        return engine.bindActivity(currentActivity);
    }

    /**
     * Allows the current running instance of the ChipDnaMobile to perform a Linked Refund Transaction request.
     * @param properties Parameters to configure this method
     * @return The LinkedRefundTransaction result
     */
    public Parameters linkedRefundTransaction(Parameters properties) {
        return engine.startReturn(properties);
    }

    /**
     * Allows the current running instance of the ChipDnaMobile to confirm a transaction.
     * @param properties Parameters to configure this method
     * @return The ConfirmTransaction result
     */
    public Parameters confirmTransaction(Parameters properties) {
        return engine.confirmTransaction(properties);
    }

    /**
     * Allows the current running instance of the ChipDnaMobile to void a transaction.
     * @param properties Parameters to configure this method
     * @return The VoidTransaction result
     */
    public Parameters voidTransaction(Parameters properties) {
        return engine.startSale(properties);
    }
    /**
     * Allows the current running instance of the ChipDnaMobile to terminate a transaction.
     * @param properties Parameters to configure this method
     * @return The TerminateTransaction result
     */
    public Parameters terminateTransaction(Parameters properties) {
        return engine.startBalanceInquiry(properties);
    }

    /* Event Functions */
    /**
     * Adds the passed {@link IAvailablePinPadsListener} to the instance of the ChipDnaMobile.
     */
    public void addAvailablePinPadsListener(IAvailablePinPadsListener listener) {
        // Every add and remove method in this section passes the listener to the same
        // engine.addListener or engine.removeListener call. Only the wrapper's parameter type
        // distinguishes the listener kind. Each clear method instead calls its own per-kind engine
        // method, so it affects only that kind.
        engine.addListener(listener);
    }

    /**
     * Removes the passed {@link IAvailablePinPadsListener} from the instance of the ChipDnaMobile.
     */
    public void removeAvailablePinPadsListener(IAvailablePinPadsListener listener) {
        engine.removeListener(listener);
    }

    /**
     * Clears all and any {@link IAvailablePinPadsListener} that's been added to the instance of the ChipDnaMobile.
     */
    public void clearAllAvailablePinPadsListeners() {
        engine.clearAvailablePinPadsListeners();
    }

    /**
     * Adds the passed {@link IConnectAndConfigureFinishedListener} to the instance of the ChipDnaMobile.
     */
    public void addConnectAndConfigureFinishedListener(IConnectAndConfigureFinishedListener listener) {
        engine.addListener(listener);
    }

    /**
     * Removes the passed {@link IConnectAndConfigureFinishedListener} from the instance of the ChipDnaMobile.
     */
    public void removeConnectAndConfigureFinishedListener(IConnectAndConfigureFinishedListener listener) {
        engine.removeListener(listener);
    }

    /**
     * Clears all and any {@link IConnectAndConfigureFinishedListener} that's been added to the instance of the ChipDnaMobile.
     */
    public void clearAllConnectAndConfigureFinishedListeners() {
        engine.clearConnectAndConfigureFinishedListeners();
    }

    /**
     * Adds the passed {@link IDeviceUpdateListener} to the instance of the ChipDnaMobile.
     */
    public void addDeviceUpdateListener(IDeviceUpdateListener listener) {
        engine.addListener(listener);
    }

    /**
     * Removes the passed {@link IDeviceUpdateListener} from the instance of the ChipDnaMobile.
     */
    public void removeDeviceUpdateListener(IDeviceUpdateListener listener) {
        engine.removeListener(listener);
    }

    /**
     * Clears all and any {@link IDeviceUpdateListener} that's been added to the instance of the ChipDnaMobile.
     */
    public void clearAllDeviceUpdateListeners() {
        engine.clearDeviceUpdateListeners();
    }

    /**
     * Adds the passed {@link IConfigurationUpdateListener} to the instance of the ChipDnaMobile.
     */
    public void addConfigurationUpdateListener(IConfigurationUpdateListener listener) {
        engine.addListener(listener);
    }

    /**
     * Removes the passed {@link IConfigurationUpdateListener} from the instance of the ChipDnaMobile.
     */
    public void removeConfigurationUpdateListener(IConfigurationUpdateListener listener) {
        engine.removeListener(listener);
    }

    /**
     * Clears all and any {@link IConfigurationUpdateListener} that's been added to the instance of the ChipDnaMobile.
     */
    public void clearAllConfigurationUpdateListeners() {
        engine.clearConfigurationUpdateListeners();
    }

    /**
     * Adds the passed {@link ITransactionUpdateListener} to the instance of the ChipDnaMobile.
     */
    public void addTransactionUpdateListener(ITransactionUpdateListener listener) {
        engine.addListener(listener);
    }

    /**
     * Removes the passed {@link ITransactionUpdateListener} from the instance of the ChipDnaMobile.
     */
    public void removeTransactionUpdateListener(ITransactionUpdateListener listener) {
        engine.removeListener(listener);
    }

    /**
     * Clears all and any {@link ITransactionUpdateListener} that's been added to the instance of the ChipDnaMobile.
     */
    public void clearAllTransactionUpdateListener() {
        engine.clearTransactionUpdateListeners();
    }

    /**
     * Adds the passed {@link ITransactionFinishedListener} to the instance of the ChipDnaMobile.
     */
    public void addTransactionFinishedListener(ITransactionFinishedListener listener) {
        engine.addListener(listener);
    }

    /**
     * Removes the passed {@link ITransactionFinishedListener} from the instance of the ChipDnaMobile.
     */
    public void removeTransactionFinishedListener(ITransactionFinishedListener listener) {
        engine.removeListener(listener);
    }

    /**
     * Clears all and any {@link ITransactionFinishedListener} that's been added to the instance of the ChipDnaMobile.
     */
    public void clearAllTransactionFinishedListener() {
        engine.clearTransactionFinishedListeners();
    }

    /**
     * Adds the passed {@link IDeferredAuthorizationListener} to the instance of the ChipDnaMobile.
     */
    public void addDeferredAuthorizationListener(IDeferredAuthorizationListener listener) {
        engine.addListener(listener);
    }

    /**
     * Removes the passed {@link IDeferredAuthorizationListener} from the instance of the ChipDnaMobile.
     */
    public void removeDeferredAuthorizationListener(IDeferredAuthorizationListener listener) {
        engine.removeListener(listener);
    }

    /**
     * Clears all and any {@link IDeferredAuthorizationListener} that's been added to the instance of the ChipDnaMobile.
     */
    public void clearAllDeferredAuthorizationListener() {
        engine.clearDeferredAuthorizationListeners();
    }

    /**
     * Adds the passed {@link ISignatureVerificationListener} to the instance of the ChipDnaMobile.
     */
    public void addSignatureVerificationListener(ISignatureVerificationListener listener) {
        engine.addListener(listener);
    }

    /**
     * Removes the passed {@link ISignatureVerificationListener} from the instance of the ChipDnaMobile.
     */
    public void removeSignatureVerificationListener(ISignatureVerificationListener listener) {
        engine.removeListener(listener);
    }

    /**
     * Clears all and any {@link ISignatureVerificationListener} that's been added to the instance of the ChipDnaMobile.
     */
    public void clearAllSignatureVerificationListener() {
        engine.clearSignatureVerificationListeners();
    }

    /**
     * Adds the passed {@link ISignatureCaptureListener} to the instance of the ChipDnaMobile.
     */
    public void addSignatureCaptureListener(ISignatureCaptureListener listener) {
        engine.addListener(listener);
    }

    /**
     * Removes the passed {@link ISignatureCaptureListener} from the instance of the ChipDnaMobile.
     */
    public void removeSignatureCaptureListener(ISignatureCaptureListener listener) {
        engine.removeListener(listener);
    }

    /**
     * Clears all and any {@link ISignatureCaptureListener} that's been added to the instance of the ChipDnaMobile.
     */
    public void clearAllSignatureCaptureListeners() {
        engine.clearSignatureCaptureListeners();
    }

    /**
     * Adds the passed {@link IFirmwareUpdateListener} to the instance of the ChipDnaMobile.
     */
    public void addFirmwareUpdateListener(IFirmwareUpdateListener listener) {
        engine.addListener(listener);
    }

    /**
     * Removes the passed {@link IFirmwareUpdateListener} from the instance of the ChipDnaMobile.
     */
    public void removeFirmwareUpdateListener(IFirmwareUpdateListener listener) {
        engine.removeListener(listener);
    }

    /**
     * Clears all and any {@link IFirmwareUpdateListener} that's been added to the instance of the ChipDnaMobile.
     */
    public void clearAllFirmwareUpdateListeners() {
        engine.clearFirmwareUpdateListeners();
    }

    /**
     * Adds the passed {@link IVoiceReferralListener} to the instance of the ChipDnaMobile.
     */
    public void addVoiceReferralListener(IVoiceReferralListener listener) {
        engine.addListener(listener);
    }

    /**
     * Removes the passed {@link IVoiceReferralListener} from the instance of the ChipDnaMobile.
     */
    public void removeVoiceReferralListener(IVoiceReferralListener listener) {
        engine.removeListener(listener);
    }

    /**
     * Clears all and any {@link IVoiceReferralListener} that's been added to the instance of the ChipDnaMobile.
     */
    public void clearAllVoiceReferralListeners() {
        engine.clearVoiceReferralListeners();
    }

    /**
     * Adds the passed {@link IPartialApprovalListener} to the instance of the ChipDnaMobile.
     */
    public void addPartialApprovalListener(IPartialApprovalListener listener) {
        engine.addListener(listener);
    }

    /**
     * Removes the passed {@link IPartialApprovalListener} from the instance of the ChipDnaMobile.
     */
    public void removePartialApprovalListener(IPartialApprovalListener listener) {
        engine.removeListener(listener);
    }

    /**
     * Clears all and any {@link IPartialApprovalListener} that's been added to the instance of the ChipDnaMobile.
     */
    public void clearAllPartialApprovalListener() {
        engine.clearPartialApprovalListeners();
    }

    /**
     * Adds the passed {@link IForceAcceptanceListener} to the instance of the ChipDnaMobile.
     */
    public void addForceAcceptanceListener(IForceAcceptanceListener listener) {
        engine.addListener(listener);
    }

    /**
     * Removes the passed {@link IForceAcceptanceListener} from the instance of the ChipDnaMobile.
     */
    public void removeForceAcceptanceListener(IForceAcceptanceListener listener) {
        engine.removeListener(listener);
    }

    /**
     * Clears all and any {@link IForceAcceptanceListener} that's been added to the instance of the ChipDnaMobile.
     */
    public void clearAllForceAcceptanceListener() {
        engine.clearForceAcceptanceListeners();
    }

    /**
     * Adds the passed {@link IVerifyIdListener} to the instance of the ChipDnaMobile.
     */
    public void addVerifyIdListener(IVerifyIdListener listener) {
        engine.addListener(listener);
    }

    /**
     * Removes the passed {@link IVerifyIdListener} from the instance of the ChipDnaMobile.
     */
    public void removeVerifyIdListener(IVerifyIdListener listener) {
        engine.removeListener(listener);
    }

    /**
     * Clears all and any {@link IVerifyIdListener} that's been added to the instance of the ChipDnaMobile.
     */
    public void clearAllVerifyIdListener() {
        engine.clearVerifyIdListeners();
    }

    /**
     * Adds the passed {@link ICardDetailsListener} to the instance of the ChipDnaMobile.
     */
    public void addCardDetailsListener(ICardDetailsListener listener) {
        engine.addListener(listener);
    }

    /**
     * Removes the passed {@link ICardDetailsListener} from the instance of the ChipDnaMobile.
     */
    public void removeCardDetailsListener(ICardDetailsListener listener) {
        engine.removeListener(listener);
    }

    /**
     * Clears all and any {@link ICardDetailsListener} that's been added to the instance of the ChipDnaMobile.
     */
    public void clearAllCardDetailsListener() {
        engine.clearCardDetailsListeners();
    }

    /**
     * Adds the passed {@link ITmsUpdateListener} to the instance of the ChipDnaMobile.
     */
    public void addTmsUpdateListener(ITmsUpdateListener listener) {
        engine.addListener(listener);
    }

    /**
     * Removes the passed {@link ITmsUpdateListener} from the instance of the ChipDnaMobile.
     */
    public void removeTmsUpdateListener(ITmsUpdateListener listener) {
        engine.removeListener(listener);
    }

    /**
     * Clears all and any {@link ITmsUpdateListener} that's been added to the instance of the ChipDnaMobile.
     */
    public void clearAllTmsUpdateListener() {
        engine.clearTmsUpdateListeners();
    }

    /**
     * Adds the passed {@link IProcessReceiptFinishedListener} to the instance of the ChipDnaMobile.
     */
    public void addProcessReceiptFinishedListener(IProcessReceiptFinishedListener listener) {
        engine.addListener(listener);
    }

    /**
     * Removes the passed {@link IProcessReceiptFinishedListener} from the instance of the ChipDnaMobile.
     */
    public void removeProcessReceiptFinishedListener(IProcessReceiptFinishedListener listener) {
        engine.removeListener(listener);
    }

    /**
     * Clears all and any {@link IProcessReceiptFinishedListener} that's been added to the instance of the ChipDnaMobile.
     */
    public void clearAllProcessReceiptFinishedListener() {
        engine.clearProcessReceiptFinishedListeners();
    }

    /**
     * Adds the passed {@link IApplicationSelectionListener} to the instance of the ChipDnaMobile.
     */
    public void addApplicationSelectionListener(IApplicationSelectionListener listener) {
        engine.addListener(listener);
    }

    /**
     * Removes the passed {@link IApplicationSelectionListener} from the instance of the ChipDnaMobile.
     */
    public void removeApplicationSelectionListener(IApplicationSelectionListener listener) {
        engine.removeListener(listener);
    }

    /**
     * Clears all and any {@link IApplicationSelectionListener} that's been added to the instance of the ChipDnaMobile.
     */
    public void clearAllApplicationSelectionListener() {
        engine.clearApplicationSelectionListeners();
    }
    /**
     * Adds the passed {@link IUserNotificationListener} to the instance of the ChipDnaMobile.
     */
    public void addUserNotificationListener(IUserNotificationListener listener) {
        engine.addListener(listener);
    }

    /**
     * Removes the passed {@link IUserNotificationListener} from the instance of the ChipDnaMobile.
     */
    public void removeUserNotificationListener(IUserNotificationListener listener) {
        engine.removeListener(listener);
    }

    /**
     * Clears all and any {@link IUserNotificationListener} that's been added to the instance of the ChipDnaMobile.
     */
    public void clearAllUserNotificationListener() {
        engine.clearUserNotificationListeners();
    }
    /**
     * Adds the passed {@link IRequestActivityListener} to the instance of the ChipDnaMobile.
     */
    public void addRequestActivityListener(IRequestActivityListener listener) {
        engine.addListener(listener);
    }

    /**
     * Removes the passed {@link IRequestActivityListener} from the instance of the ChipDnaMobile.
     */
    public void removeRequestActivityListener(IRequestActivityListener listener) {
        engine.removeListener(listener);
    }

    /**
     * Clears all and any {@link IRequestActivityListener} that's been added to the instance of the ChipDnaMobile.
     */
    public void clearAllRequestActivityListener() {
        engine.clearRequestActivityListeners();
    }

    /**
     * Package-private, so only classes in this package can push a ListenerCallback to the engine.
     * It has the same non-null engine precondition as the public methods.
     */
    void handleCallback(ListenerCallback callback) {
        engine.addListener(callback);
    }
}
