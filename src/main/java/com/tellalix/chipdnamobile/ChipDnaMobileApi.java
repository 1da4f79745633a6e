package com.tellalix.chipdnamobile;

import android.app.Activity;

/**
 * Each operation takes and returns Parameters. Listeners are added and removed with one overload
 * per listener type.
 */
interface ChipDnaMobileApi
{
    Parameters startAuthorization(Parameters params);
    Parameters startVerification(Parameters params);
    void cancelRefund();
    Parameters startRefund(Parameters params);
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
    Parameters startPreAuth(Parameters params);
    void cancelPreAuth();
    Parameters startVoid(Parameters params);
    void cancelVoid();
    Parameters startBalanceInquiry(Parameters params);
    void cancelBalanceInquiry();
    Parameters startSale(Parameters params);
    void cancelSale();
    Parameters startReversal(Parameters params);
    void cancelReversal();
    Parameters startCashback(Parameters params);
    void cancelCashback();
    Parameters startCompletion(Parameters params);
    /**
     * Takes an Activity rather than Parameters, but still returns Parameters.
     */
    Parameters bindActivity(Activity params);
    Parameters startTransaction(Parameters params);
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
     * ListenerCallback has an addListener overload but no matching removeListener.
     */
    void addListener(ListenerCallback listener);
    Parameters startSettlement(Parameters params);
    void cancelSettlement();
    Parameters startLogon(Parameters params);
    void cancelLogon();
    Parameters startBatchClose(Parameters params);
    Parameters startQuery(Parameters params);
    Parameters startCardRead(Parameters params);
    void cancelCardRead();
    Parameters startAuthorize(Parameters params);
    void cancelAuthorize();
    Parameters startOffline(Parameters params);
    void cancelOffline();
    Parameters startReturn(Parameters params);
    void cancelReturn();
    Parameters startStatusCheck(Parameters params);
    Parameters startPinEntry(Parameters params);
    void cancelPinEntry();
    Parameters startEcho(Parameters params);
    void cancelEcho();
    Parameters startVersionQuery(Parameters params);
    void cancelVersionQuery();
    Parameters startPrint(Parameters params);
    void cancelPrint();
    Parameters startReceipt(Parameters params);
    void cancelReceipt();
    Parameters startDeviceInfo(Parameters params);
    void cancelDeviceInfo();
    void closeConnection();
    Parameters startDiagnostics(Parameters params);
}
