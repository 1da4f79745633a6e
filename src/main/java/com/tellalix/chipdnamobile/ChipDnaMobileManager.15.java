package com.tellalix.chipdnamobile;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import timber.log.Timber;

/**
 * Implementation of {@link ChipDnaMobileApi}.
 */
class ChipDnaMobileManager implements ChipDnaMobileApi {
    private static final String logTag;
    static boolean enabled = false;
    private static ChipDnaMobileManager instance = null;
    private boolean active;
    private PinPad pinPad;
    private TapToMobile tapToMobile;
    static Object lock = new Object();
    static final Timber.DebugTree debugTree = new Timber.DebugTree();
    static TimberFileLogger bleScanner = null;
    static CachedSession cachedSession = null;
    private static int retryLimit = 5;
    private Context context;
    private BluetoothManager bluetoothManager;
    /**
     * Each listener is kept in a set, so adding the same listener twice keeps one entry.
     */
    private HashSet<ISignatureVerificationListener> signatureVerificationListeners = new HashSet<>();
    private HashSet<IVoiceReferralListener> voiceReferralListeners = new HashSet<>();
    private HashSet<IVerifyIdListener> verifyIdListeners = new HashSet<>();
    private HashSet<ICardDetailsListener> cardDetailsListeners = new HashSet<>();
    private HashSet<ITmsUpdateListener> tmsUpdateListeners = new HashSet<>();
    private HashSet<IProcessReceiptFinishedListener> processReceiptFinishedListeners = new HashSet<>();
    private HashSet<IDeviceUpdateListener> deviceUpdateListeners = new HashSet<>();
    private HashSet<IApplicationSelectionListener> applicationSelectionListeners = new HashSet<>();
    private HashSet<IUserNotificationListener> userNotificationListeners = new HashSet<>();
    private HashSet<ISignatureCaptureListener> signatureCaptureListeners = new HashSet<>();
    private HashSet<IFirmwareUpdateListener> firmwareUpdateListeners = new HashSet<>();
    private HashSet<IRequestActivityListener> requestActivityListeners = new HashSet<>();

    private final java.lang.Object callbackLock;
    /**
     * Guarded by callbackLock. Producers add to it and the dispatcher removes from the head.
     */
    private volatile List<ListenerCallback> pendingCallbacks;
    private volatile boolean running;

    private ChipDnaMobileProperties properties;


    /**
     * Runs connect, registration, TMS update, pin pad configuration check and tap-to-mobile setup,
     * in that order. Each step depends on the previous one having succeeded.
     */
    private class ConnectAndConfigureTask implements Runnable {
        private final boolean forceTmsUpdate;
        private final boolean tmsUpdateRequired;
        private final int connectTimeout;
        private final boolean verifyPinPadConfig;
        private final boolean reportErrors;
        private final boolean isPaymentDevice;
        private final boolean isTapToMobile;

        public ConnectAndConfigureTask(boolean forceTmsUpdate, boolean tmsUpdateRequired, int connectTimeout, boolean verifyPinPadConfiguration, boolean reportErrors, boolean isPaymentDevice, boolean isTapToMobile) {
            this.forceTmsUpdate = forceTmsUpdate;
            this.tmsUpdateRequired = tmsUpdateRequired;
            this.connectTimeout = connectTimeout;
            this.verifyPinPadConfig = verifyPinPadConfiguration;
            this.reportErrors = reportErrors;
            this.isPaymentDevice = isPaymentDevice;
            this.isTapToMobile = isTapToMobile;
        }

        @Override
        public void run() {
            try {

                notifyConfigurationUpdateStatus("CONNECT_AND_CONFIGURE_STARTED");

                // The installation id is generated and saved only once, on the first tap-to-mobile
                // run.
                if (isTapToMobile && properties.getInstallationId() == null) {
                    properties.setInstallationId(UUID.randomUUID().toString());
                    properties.save();
                }

                if (isPaymentDevice) {
                    String deviceName = properties.getPinPadName();

                    // A USB pin pad is only connected here. It skips the information check, the
                    // serial number checks and storeDeviceStatus that other connection types go
                    // through.
                    if ("USB_CONNECTION_TYPE".equalsIgnoreCase(properties.getConnectionType())) {
                        if (!tryConnectPinPad(deviceName)) {
                            return;
                        }
                    } else {
                        // An existing, ready pin pad is reused, and one is created only when none
                        // exists yet.
                        if (!isPinPadReady()) {
                            try {
                                if (pinPad == null) {
                                    pinPad = PinPad.create(properties, context, null);
                                }

                                notifyConfigurationUpdateStatus("CONNECTING");

                                if ("BLUETOOTH_LE_CONNECTION_TYPE".equalsIgnoreCase(properties.getConnectionType())) {
                                    pinPad.connectBluetoothLe(bluetoothManager, connectTimeout, properties.getPinPadAddress());
                                } else {
                                    pinPad.connect(properties.getPinPadAddress());
                                }

                            } catch (PaymentDeviceException exception) {
                                notifyConnectFailed(exception.getErrorCode());
                                return;
                            } catch (ChipDnaMobileException exception) {
                                notifyConnectFailed(exception.getChipDnaMobileErrorCode());
                                return;
                            }
                        }

                        // The status is changed under ChipDnaMobileStatusHolder.lock, as at every
                        // other status change here.
                        synchronized (ChipDnaMobileStatusHolder.lock) {
                            ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.CheckingPinPadConfiguration);
                        }

                        try {

                            // Request the pin pad information and verify that it is a supported model
                            notifyConfigurationUpdateStatus("VERIFYING_PIN_PAD");

                            // contraint: SN is required!
                            DeviceStatusHolder pinpadStatus = pinPad.getPinPadInformation(properties);
                            // A serial number is required. Without it the device's own message is
                            // reported, or UnsupportedPaymentDevice when there is none, and the
                            // status returns to Idle.
                            if (pinpadStatus == null || !pinpadStatus.isEnabled() || pinpadStatus.getStatus() == null || pinpadStatus.getStatus().getSerialNumber() == null) {
                                Timber.w("PinPadInformationResponse error");
                                Parameters connectFailedParameters = new Parameters();
                                connectFailedParameters.addError(pinpadStatus != null && pinpadStatus.getMessage() != null ? pinpadStatus.getMessage() : ChipDnaMobileErrorCode.UnsupportedPaymentDevice.getErrorString());
                                connectFailedParameters.add("RESULT", "False");

                                synchronized (ChipDnaMobileStatusHolder.lock) {
                                    ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
                                }

                                notifyConnectAndConfigureFinished(connectFailedParameters);
                                return;
                            }

                            if(!ChipDnaMobileUtils.isSupportedModel(pinpadStatus.getStatus().getModel()))
                                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.UnsupportedPaymentDevice);

                            // A Miura device over TCP/IP must have a name matching the end of its serial number
                            if (pinPad.connectionType == PinPad.ConnectionType.TcpIp && "Miura".equalsIgnoreCase(pinpadStatus.getStatus().getMake())) {
                                String serialNumber = pinpadStatus.getStatus().getSerialNumber();
                                // Takes the last three characters of the serial number, so
                                // "12345678" must match a pin pad name of "Miura 678", compared
                                // ignoring case. A serial shorter than three characters throws
                                // here and ends in the outer catch as UnexpectedChipDnaError.
                                String deviceName3 = String.format("Miura %s", serialNumber.substring(serialNumber.length() - 3));
                                if (!properties.getPinPadName().equalsIgnoreCase(deviceName3)) {
                                    // Not the device we are trying to connect
                                    Parameters nameMismatchParams = new Parameters();
                                    nameMismatchParams.addError(ChipDnaMobileErrorCode.PinPadNameMismatch.getErrorString());
                                    nameMismatchParams.add("RESULT", "False");

                                    // The mismatched device is disconnected before reporting, so
                                    // it is not left connected.
                                    pinPad.disconnect();
                                    synchronized (ChipDnaMobileStatusHolder.lock) {
                                        ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
                                    }

                                    notifyConnectAndConfigureFinished(nameMismatchParams);
                                    return;
                                }
                            }

                            storeDeviceStatus(pinpadStatus.getStatus());
                        } catch (PaymentDeviceException exception) {
                            notifyConnectFailed(exception.getErrorCode());
                            return;
                        } catch (ChipDnaMobileException exception) {
                            notifyConnectFailed(exception.getChipDnaMobileErrorCode());
                            return;
                        }
                    }
                }

                // Tap-to-mobile-only mode applies only when no payment device is used.
                setTapToMobileOnly(isTapToMobile && !isPaymentDevice);



                // With no terminal id, or an empty one, both registrations are skipped and the
                // flow goes straight to the TMS step.
                if (properties.getTerminalId() != null && !properties.getTerminalId().isEmpty()) {
                    Timber.d("connectAndConfigure - isPaymentDevice ? %s, registerRequired ? %s, isTapToMobile ? %s, tapToMobileRegisterRequired ? %s, getRegistrationType = %s", isPaymentDevice, properties.isRegisterRequired(), isTapToMobile, properties.isTapToMobileRegisterRequired(), properties.getRegistrationType());

                    // Priority given to the Payment Device registration
                    boolean registered = false;
                    // Payment device registration goes first, and it runs again when the stored
                    // type is TapToMobile. Because a later tap-to-mobile registration stores
                    // TapToMobile, a run with both device kinds registers the payment device again
                    // next time.
                    if (isPaymentDevice && (properties.isRegisterRequired() || properties.getRegistrationType() == ChipDnaMobileProperties.RegistrationType.TapToMobile)) {
                        notifyConfigurationUpdateStatus("REGISTERING");
                        boolean isPaymentDeviceRegistered = registerWithPaymentGateway(false);
                        Timber.d("connectAndConfigure - isPaymentDeviceRegistered ? %s", isPaymentDeviceRegistered);
                        if (!isPaymentDeviceRegistered) {
                            return;
                        }
                        registered = true;
                        properties.setRegistrationType(ChipDnaMobileProperties.RegistrationType.PaymentDevice);
                        properties.save();
                    }
                    if (isTapToMobile && properties.isTapToMobileRegisterRequired()) {
                        // REGISTERING was already sent when the payment device registered, so it
                        // is not sent twice.
                        if (!registered) {
                            notifyConfigurationUpdateStatus("REGISTERING");
                        }
                        boolean isTapToMobileRegistered = registerTapToMobile();
                        Timber.d("connectAndConfigure - isTapToMobileRegistered ? %s", isTapToMobileRegistered);
                        if (!isTapToMobileRegistered) {
                            return;
                        }
                        properties.setRegistrationType(ChipDnaMobileProperties.RegistrationType.TapToMobile);
                        properties.save();
                    }
                }

                // Stays true only when a TMS update was attempted and threw nothing, even if it
                // returned False. It is passed to checkConfiguration below.
                boolean tmsUpdatePreFw = true;
                Parameters parameters = new Parameters();
                parameters.add("RESULT", "True");
                if (this.forceTmsUpdate || shouldUpdate() || ConfigurationUpdateScheduler.getInstance().isConfigUpdateDueAfterFraction(0.66)) {
                    try {
                        notifyConfigurationUpdateStatus("PERFORMING_TMS_UPDATE");

                        parameters = performTmsUpdate(this.forceTmsUpdate, this.tmsUpdateRequired);
                        if (parameters.getValue("RESULT").equals("False")) {
                            parameters = finalizeTmsResult(parameters);
                        }

                    } catch (TmsUpdateException exception) {
                        parameters.addError(exception.getErrorCode().getErrorString());
                        parameters = finalizeTmsResult(parameters);
                        tmsUpdatePreFw = false;
                    } catch (ConfigurationException exception) {
                        parameters.addError(exception.getErrorCode().getErrorString());
                        parameters = finalizeTmsResult(parameters);
                        tmsUpdatePreFw = false;
                    } catch (ChipDnaMobileException exception) {
                        parameters.addError(exception.getChipDnaMobileErrorCode().getErrorString());
                        parameters = finalizeTmsResult(parameters);
                        tmsUpdatePreFw = false;
                    }
                } else {
                    tmsUpdatePreFw = false;
                }

                if (isPaymentDevice) {
                    // A failed TMS result ends the payment device flow: disconnect, return to
                    // Idle, report.
                    if (parameters.getValue("RESULT").equals("False")) {
                        if (isPinPadReady()) {
                            pinPad.disconnect();
                        }

                        synchronized (ChipDnaMobileStatusHolder.lock) {
                            ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
                        }

                        notifyConnectAndConfigureFinished(parameters);
                        return;
                    }

                    if (!verifyPinPadSerialAllowed()) {
                        synchronized (ChipDnaMobileStatusHolder.lock) {
                            ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
                        }

                        notifyConnectFailed(ConfigurationErrorCode.DeviceNotPresentOnWhitelist);
                        return;
                    }

                    try {
                        notifyConfigurationUpdateStatus("CHECKING_PIN_PAD_CONFIGURATION");
                        Parameters p = pinPad.checkConfiguration(properties, tmsUpdatePreFw, verifyPinPadConfig);
                        // The configuration check's RESULT replaces the TMS result, so a tolerated
                        // TMS failure can still end in False here.
                        parameters.add("RESULT", p.getValue("RESULT"));
                        if (p.containsKey("ERRORS")) {
                            parameters.add("ERRORS", p.getValue("ERRORS"));
                        }

                        // Runs before the failure check below, so it sees the merged result even
                        // when that result is False.
                        if (this.reportErrors) {
                            checkFirmwareUpdate(parameters);
                        }
                        if (parameters.getValue("RESULT").equals("False")) {
                            if (isPinPadReady()) {
                                pinPad.disconnect();
                            }

                            synchronized (ChipDnaMobileStatusHolder.lock) {
                                ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
                            }

                            notifyConnectAndConfigureFinished(parameters);
                            return;
                        }
                    } catch (ConfigurationException exception) {
                        // Unlike the False branch above, this does not return. With tap-to-mobile
                        // the flow goes on, carrying RESULT False.
                        parameters.add("RESULT", "False");
                        parameters.addError(exception.getErrorCode().getErrorString());
                    }
                    // A payment-device-only run finishes here. With tap-to-mobile, these
                    // parameters are handed on to connectToTapToMobile.
                    if (!isTapToMobile) {
                        synchronized (ChipDnaMobileStatusHolder.lock) {
                            ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
                        }

                        notifyConnectAndConfigureFinished(parameters);
                        return;
                    }

                }

                if (isTapToMobile) {
                    try {
                        ChipDnaMobileManager.this.connectToTapToMobile(parameters, this.forceTmsUpdate, this.tmsUpdateRequired);
                    } catch (ChipDnaMobileException exception) {
                        // On failure both the tap-to-mobile instance and a connected pin pad are
                        // released, so the next run starts fresh.
                        if (ChipDnaMobileManager.this.tapToMobile != null) {
                            ChipDnaMobileManager.this.tapToMobile.dispose();
                            ChipDnaMobileManager.this.tapToMobile = null;
                        }
                        if (pinPad != null && pinPad.isConnected()) {
                            pinPad.disconnect();
                            pinPad = null;
                        }

                        parameters.add("RESULT", "False");
                        parameters.addError(exception.getChipDnaMobileErrorCode().getErrorString());

                        synchronized (ChipDnaMobileStatusHolder.lock) {
                            ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
                        }

                        notifyConnectAndConfigureFinished(parameters);
                    }
                }


            } catch (Exception exception) {
                // Any exception not handled above is reported as UnexpectedChipDnaError, and the
                // status returns to Idle.
                Timber.w(exception);

                Parameters parameters = new Parameters();
                parameters.add("RESULT", "False");
                parameters.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());

                synchronized (ChipDnaMobileStatusHolder.lock) {
                    ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
                }

                notifyConnectAndConfigureFinished(parameters);
            }
        }

        /**
         * Turns a failed TMS update into the reported result. RESULT stays False only when
         * checkConfigurationError reports a configuration error. Otherwise the failure is
         * tolerated with RESULT True, keeping a TmsUpdateFailed error when the update was forced
         * or required and dropping all errors when it was not.
         */
        private Parameters finalizeTmsResult(Parameters parameters) {
            parameters.add("RESULT", "False");
            // Check if a configuration error has occurred, which should be reported above errors
            if (checkConfigurationError() != null) {
                return parameters;
            }

            parameters.add("RESULT", "True");
            if (forceTmsUpdate || tmsUpdateRequired) {
                parameters.addError(ConfigurationErrorCode.TmsUpdateFailed.getErrorString());
            } else {
                parameters.remove("ERRORS");
            }

            return parameters;
        }
    }

    /**
     * The single consumer of pendingCallbacks. It takes callbacks in FIFO order under callbackLock
     * and dispatches them outside the lock, so queueing is not blocked while a listener runs.
     */
    private class CallbackDispatcher implements Runnable {
        @Override
        public void run() {
            try {

                while (ChipDnaMobileManager.this.running) {
                    ListenerCallback callback;
                    synchronized (ChipDnaMobileManager.this.callbackLock) {
                        // Interrupts are ignored. The loop only stops once running is false and
                        // the lock is notified, and callbacks still queued at that point are not
                        // dispatched.
                        while (ChipDnaMobileManager.this.running && pendingCallbacks.isEmpty()) {
                            try {
                                callbackLock.wait();
                            } catch (InterruptedException e) {
                                // Do nothing
                            }
                        }
                        if (!ChipDnaMobileManager.this.running) {
                            break;
                        }
                        callback = ChipDnaMobileManager.this.pendingCallbacks.remove(0);
                    }
                    dispatch(callback);
                }

            } catch (Exception ex) {
                Timber.wtf(ex);
                // Logs, then rethrows, which ends the dispatcher thread.
                throw ex;
            }
        }

        private void dispatch(ListenerCallback callback) {
            // Null entries in the queue are skipped.
            if (callback == null) {
                return;
            }

            switch (callback.getCallbackType()) {
                case DeviceUpdate:
                    notifyDeviceUpdate(callback.getParameters());
                    break;
                case ConfigurationUpdate:
                    notifyConfigurationUpdate(callback.getParameters());
                    break;
                case ProcessUpdate:
                    notifyTransactionUpdate(callback.getParameters());
                    break;
                case VoiceReferral:
                    notifyVoiceReferral(callback.getParameters());
                    break;
                case SignatureVerification:
                    notifySignatureVerification(callback.getParameters());
                    break;
                case IdVerification:
                    notifyVerifyId(callback.getParameters());
                    break;
                case ForcedAcceptance:
                    notifyForceAcceptance(callback.getParameters());
                    break;
                case DeferredAuthorization:
                    notifyDeferredAuthorization(callback.getParameters());
                    break;
                case PartialApproval:
                    notifyPartialApproval(callback.getParameters());
                    break;
                case TransactionResult:
                    notifyTransactionFinished(callback.getParameters());
                    break;
                case CardDetails:
                    notifyCardDetails(callback.getParameters());
                    break;
                case ApplicationSelection:
                    notifyApplicationSelection(callback.getParameters());
                    break;
                case RequestActivity:
                    // RequestActivity carries no parameters.
                    notifyRequestActivity();
                    break;
                case UserNotification:
                    notifyUserNotification(callback.getParameters());
                    break;
                case SignatureCapture:
                    notifySignatureCapture(callback.getParameters());
                    break;
                case FirmwareUpdate:
                    notifyFirmwareUpdate(callback.getParameters());
                    break;
                // Callback types without a case are dropped.
                default:
                    break;
            }
        }
    }
}
