/*
 * Declares the operations of a payment API as one package-level contract: each start, continue,
 * setting and status method takes a Parameters and returns a Parameters, except bindActivity,
 * which takes an Android Activity. Event handling is split by listener interface, with one
 * addListener and one removeListener overload per interface plus one clear method per interface,
 * and a separate addListener for ListenerCallback. No method declares a checked exception, so
 * callers receive outcomes through the returned Parameters or through registered listeners.
 */
package com.tellalix.chipdnamobile;

import android.app.Activity;

/**
 * Declared without an access modifier, so only types in com.tellalix.chipdnamobile can name or
 * implement it.
 */
interface ChipDnaMobileApi
{
    Parameters startAuthorization(Parameters params);
    Parameters startVerification(Parameters params);
    /**
     * The removeListener overloads mirror the addListener set below one for one, except
     * ListenerCallback, which has an add but no remove.
     */
    void removeListener(IApplicationSelectionListener listener);
    void removeListener(IAvailablePinPadsListener listener);
    void removeListener(ICardDetailsListener listener);
    void removeListener(IConfigurationUpdateListener listener);
    void removeListener(IConnectAndConfigureFinishedListener listener);
    void removeListener(IDeferredAuthorizationListener listener);
    void removeListener(IDeviceUpdateListener listener);
    void removeListener(IFirmwareUpdateListener listener);
    void removeListener(IForceAcceptanceListener listener);
    void removeListener(IPartialApprovalListener listener);
    void removeListener(IProcessReceiptFinishedListener listener);
    void removeListener(IRequestActivityListener listener);
    void removeListener(ISignatureCaptureListener listener);
    void removeListener(ISignatureVerificationListener listener);
    void removeListener(ITmsUpdateListener listener);
    void removeListener(ITransactionFinishedListener listener);
    void removeListener(ITransactionUpdateListener listener);
    void removeListener(IUserNotificationListener listener);
    void removeListener(IVerifyIdListener listener);
    void removeListener(IVoiceReferralListener listener);
    Parameters startBalanceInquiry(Parameters params);
    Parameters startSale(Parameters params);
    Parameters startReversal(Parameters params);
    Parameters startCompletion(Parameters params);
    /**
     * Unlike its neighbours, this one receives the Activity itself rather than a Parameters, yet
     * still answers with a Parameters.
     */
    Parameters bindActivity(Activity params);
    Parameters startTransaction(Parameters params);
    /**
     * Overloads are picked at compile time from the argument's static type, so an object
     * implementing two of these listener interfaces must be cast to the one meant, or the call
     * does not compile.
     */
    void addListener(IApplicationSelectionListener listener);
    void addListener(IAvailablePinPadsListener listener);
    void addListener(ICardDetailsListener listener);
    void addListener(IConfigurationUpdateListener listener);
    void addListener(IConnectAndConfigureFinishedListener listener);
    void addListener(IDeferredAuthorizationListener listener);
    void addListener(IDeviceUpdateListener listener);
    void addListener(IFirmwareUpdateListener listener);
    void addListener(IForceAcceptanceListener listener);
    void addListener(IPartialApprovalListener listener);
    void addListener(IProcessReceiptFinishedListener listener);
    void addListener(IRequestActivityListener listener);
    void addListener(ISignatureCaptureListener listener);
    void addListener(ISignatureVerificationListener listener);
    void addListener(ITmsUpdateListener listener);
    void addListener(ITransactionFinishedListener listener);
    void addListener(ITransactionUpdateListener listener);
    void addListener(IUserNotificationListener listener);
    void addListener(IVerifyIdListener listener);
    void addListener(IVoiceReferralListener listener);
    /**
     * ListenerCallback has no removeListener or clear method in this interface, so an implementer
     * cannot be asked to drop it through this contract.
     */
    void addListener(ListenerCallback listener);
    Parameters startBatchClose(Parameters params);
    Parameters startQuery(Parameters params);
    Parameters startCardRead(Parameters params);
    /**
     * startAuthorize and startAuthorization are separate operations with the same signature, and
     * an implementer has to provide both.
     */
    Parameters startAuthorize(Parameters params);
    Parameters startReturn(Parameters params);
    Parameters startEcho(Parameters params);
    Parameters startPrint(Parameters params);
    Parameters startDiagnostics(Parameters params);
    Parameters setProperties(Parameters params);
    Parameters getStatus(Parameters params);
    Parameters setIdleMessage(Parameters params);
    /**
     * The continue methods share the start methods' shape: the caller's answer goes in as
     * Parameters and the result comes back as Parameters.
     */
    Parameters confirmTransaction(Parameters params);
    Parameters continueSignatureVerification(Parameters params);
    Parameters continueDeferredAuthorization(Parameters params);
    Parameters continueVoiceReferral(Parameters params);
    Parameters continuePartialApproval(Parameters params);
    Parameters continueForcedAcceptance(Parameters params);
    Parameters continueIdVerification(Parameters params);
    Parameters continueApplicationSelection(Parameters params);
    Parameters continueSignatureCapture(Parameters params);
    /**
     * The clear methods take no argument, so unlike removeListener they cannot name a particular
     * listener instance.
     */
    void clearAvailablePinPadsListeners();
    void clearConnectAndConfigureFinishedListeners();
    void clearDeviceUpdateListeners();
    void clearConfigurationUpdateListeners();
    void clearTransactionUpdateListeners();
    void clearTransactionFinishedListeners();
    void clearDeferredAuthorizationListeners();
    void clearSignatureVerificationListeners();
    void clearSignatureCaptureListeners();
    void clearFirmwareUpdateListeners();
    void clearVoiceReferralListeners();
    void clearPartialApprovalListeners();
    void clearForceAcceptanceListeners();
    void clearVerifyIdListeners();
    void clearCardDetailsListeners();
    void clearTmsUpdateListeners();
    void clearProcessReceiptFinishedListeners();
    void clearApplicationSelectionListeners();
    void clearUserNotificationListeners();
    void clearRequestActivityListeners();
}
