/*
 * Carries one listener event: a CallbackType saying which of the sixteen listed kinds of event
 * occurred, and the Parameters that go with it, both set by the constructor and read back through
 * the two getters.
 */
package com.tellalix.chipdnamobile;

class ListenerCallback
{
    enum CallbackType
    {
        ProcessUpdate, VoiceReferral, SignatureVerification, SignatureCapture, IdVerification,
        ForcedAcceptance, PartialApproval, TransactionResult, CardDetails, DeferredAuthorization, DeviceUpdate,
        ConfigurationUpdate, ApplicationSelection, UserNotification, FirmwareUpdate, RequestActivity
    }

    CallbackType callbackType;
    private Parameters parameters;

    ListenerCallback(CallbackType callbackType, Parameters parameters)
    {
        this.callbackType = callbackType;
        this.parameters = parameters;
    }

    // Getters
    Parameters getParameters() { return this.parameters; }
    CallbackType getCallbackType() { return this.callbackType; }
}
