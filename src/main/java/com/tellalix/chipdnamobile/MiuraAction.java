/*
 * Describes one action, tagged by a MiuraActionType, together with an optional untyped data object
 * for it; both are set only by the constructors and read through the getters.
 */
package com.tellalix.chipdnamobile;

class MiuraAction
{
    enum MiuraActionType
    {
        ActionTypeEmpty, ActionTypeMerchantTerminate, ActionTypeOnlineAuthorisation, ActionTypeOnlineConfirmation, ActionTypeOnlineVoid, ActionTypeOfflineNotification,
        ActionTypeNotifyRebootingDevice, ActionTypeCheckConfiguration, ActionTypeSetKeyboardBacklight, ActionTypeSetIdle,
        ActionTypeStartTransaction, ActionTypeCloseConnection, ActionTypeGetNextP2PEFile, ActionTypeGetNextConfigValidationFile, ActionTypeVoiceReferralNotification,
        ActionTypeGetCardDetails, ActionTypeDeferredAuthorizationNotification, ActionTypeDelayOnlineProcessing, ActionTypeSignatureVerificationCallback,
        ActionTypeVoiceReferralCallback, ActionTypePartialApprovalCallback, ActionTypeForcedAcceptanceCallback, ActionTypeDeferredAuthCallback, ActionTypeIdVerificationCallback,
        ActionTypePause, ActionTypeTerminate, ActionTypeSignatureCaptureCallback}

    private MiuraActionType actionType;
    private Object data;

    /**
     * Leaves data null, for actions that need no payload.
     */
    MiuraAction(MiuraActionType actionType)
    {
        this(actionType, null);
    }

    MiuraAction(MiuraActionType actionType, Object data)
    {
        this.actionType = actionType;
        this.data = data;
    }

    MiuraActionType getActionType() {
        return actionType;
    }

    /**
     * Returned as Object, so the reader must know from the action type what to cast it to.
     */
    Object getData() {
        return data;
    }
}
