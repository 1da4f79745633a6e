/*
 * Defines fixed String constants that callers can store as values in a Parameters map or compare
 * against values read back from it. Matching is by exact text, so the case and spelling of each
 * literal matter. One constant is package-private instead of public.
 */
package com.tellalix.chipdnamobile;

public class ParameterValues {

    public static final String Card = "CARD";
    public static final String Sale = "SALE";
    public static final String Refund = "REFUND";
    public static final String Connecting = "CONNECTING";
    public static final String Registering = "REGISTERING";
    /**
     * The stored text is END_OF_DAY, without the TIPPING that the Java name carries.
     */
    public static final String EndOfDayTipping = "END_OF_DAY";
    public static final String OnDeviceTipping = "ON_DEVICE_TIPPING";
    public static final String BothTipping = "BOTH";
    public static final String VerifyingPinPad = "VERIFYING_PIN_PAD";
    /**
     * The text spells out CONFIGURATION in full. UpdatingPinPadFirmwareConfig below instead ends
     * its text in CONFIG.
     */
    public static final String CheckingPinPadConfig = "CHECKING_PIN_PAD_CONFIGURATION";
    public static final String CheckingTapToMobileConfig = "CHECKING_TAP_TO_MOBILE_CONFIGURATION";
    public static final String UpdatingPinPadConfig = "UPDATING_PIN_PAD_CONFIGURATION";
    public static final String UpdatingTapToMobileConfig = "UPDATING_TAP_TO_MOBILE_CONFIGURATION";
    public static final String UpdatingPinPadFirmwareConfig = "UPDATING_PIN_PAD_FIRMWARE_CONFIG";
    public static final String UpdatingPinPadFirmware = "UPDATING_PIN_PAD_FIRMWARE";
    public static final String RebootingPinPad = "REBOOTING_PIN_PAD";
    public static final String UpdatingSecurityConfig = "UPDATING_SECURITY_CONFIGURATION";
    public static final String PaymentDevice = "PAYMENT_DEVICE";

    /**
     * PROCESSED here and DELETED further down are short, generic texts. A comparison has to go
     * through these constants rather than a retyped literal to match exactly.
     */
    public static final String OfflineCompletionProcessed = "PROCESSED";

    public static final String AmountTypeActual = "ACTUAL_AMOUNT";
    public static final String AmountTypeEstimate = "ESTIMATED_AMOUNT";

    public static final String OfflineFailed = "OFFLINE_FAILED";
    public static final String OfflinePending = "OFFLINE_PENDING";
    public static final String UsbConnectionType = "USB_CONNECTION_TYPE";
    public static final String TcpIpConnectionType = "TCPIP_CONNECTION_TYPE";
    public static final String BluetoothConnectionType = "BLUETOOTH_CONNECTION_TYPE";
    public static final String BluetoothLeConnectionType = "BLUETOOTH_LE_CONNECTION_TYPE";

    public static final String ReasonIncremental = "INCREMENTAL";
    public static final String ReasonReAuth = "RE_AUTH";
    public static final String ReasonNoShow = "NO_SHOW";
    public static final String ReasonResubmission = "RESUBMISSION";
    public static final String ReasonUnscheduled = "UNSCHEDULED";
    public static final String ReasonInstallment = "INSTALLMENT";
    public static final String ReasonDelayedCharge = "DELAYED_CHARGE";

    public static final String PartiallyApproved = "PARTIALLY_APPROVED";
    public static final String Voided = "VOIDED";
    public static final String RetryRequest = "RETRY_REQUEST";
    public static final String ClearIdleMessage = "CLEAR_MESSAGE";
    public static final String TapToMobile = "TAP_TO_MOBILE";
    /**
     * TRUE and FALSE are capitalised words, not Java boolean text. String.equals against "true"
     * does not match TRUE, while Boolean.parseBoolean accepts "True" because it ignores case.
     */
    public static final String TRUE = "True";
    public static final String FALSE = "False";

    public static final String Approved = "APPROVED";
    public static final String Declined = "DECLINED";

    public static final String Cash = "CASH";
    public static final String Cheque = "CHEQUE";

    public static final String LiveEnvironment = "LIVE";
    /**
     * The test environment is stored as STAGING, not TEST.
     */
    public static final String TestEnvironment = "STAGING";
    /**
     * Package-private, so only classes in this package can refer to this environment value by
     * name.
     */
    static final String DevelopmentEnvironment = "DEV";

    public static final String Committed = "COMMITTED";
    public static final String PartiallyCommitted = "PARTIALLY_COMMITTED";
    public static final String Uncommitted = "UNCOMMITTED";
    public static final String UncommittedVoid = "UNCOMMITTED_VOID";
    public static final String ConnectionAndConfigureStarted = "CONNECT_AND_CONFIGURE_STARTED";
    public static final String PerformingTmsUpdate = "PERFORMING_TMS_UPDATE";

    public static final String OfflineCompletionDeleted = "DELETED";
    public static final String Delayed = "DELAYED";

    public static final String AccountVerification = "ACCOUNT_VERIFICATION";
}
