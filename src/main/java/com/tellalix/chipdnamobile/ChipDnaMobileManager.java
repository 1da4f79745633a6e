package com.tellalix.chipdnamobile;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import com.tellalix.Client;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Single instance behind a static API. initialize with PASSWORD creates it. setProperties and
 * destroy share ChipDnaMobileStatusHolder's lock and Idle status so that only one operation runs
 * at a time.
 */
class ChipDnaMobileManager implements ChipDnaMobileApi {
    private static final String logTag;
    static final Timber.DebugTree debugTree;
    static boolean enabled;
    static Object lock;
    static TimberFileLogger bleScanner;
    private static int retryLimit;
    static LogUploadManager cachedSession;
    private Context context;
    private ChipDnaMobileProperties properties;
    private volatile List<ListenerCallback> pendingCallbacks;
    private final Object callbackLock;
    private static ChipDnaMobileManager instance;
    private boolean active;
    private volatile boolean mainLoop;
    private static Hashtable<String, String> configCache;
    private LogUploader connectionManager;
    private TransactionLockManager completionHandler;
    private volatile boolean busy;
    private final Object configLock;
    private volatile boolean forceTmsUpdate;
    private PinPad pinPad;
    private TapToMobile tapToMobile;
    private PaymentPlatformStatus paymentPlatformStatus;
    private HashSet<IAvailablePinPadsListener> availablePinPadsListeners;
    private HashSet<IConnectAndConfigureFinishedListener> connectAndConfigureListeners;
    private HashSet<IConfigurationUpdateListener> configurationUpdateListeners;
    private HashSet<ITransactionUpdateListener> transactionUpdateListeners;
    private HashSet<ITransactionFinishedListener> transactionFinishedListeners;
    private HashSet<IDeferredAuthorizationListener> deferredAuthorizationListeners;
    private HashSet<ISignatureVerificationListener> signatureVerificationListeners;
    private HashSet<IVoiceReferralListener> voiceReferralListeners;
    private HashSet<IPartialApprovalListener> partialApprovalListeners;
    private HashSet<IForceAcceptanceListener> forceAcceptanceListeners;
    private HashSet<IVerifyIdListener> verifyIdListeners;
    private HashSet<ICardDetailsListener> cardDetailsListeners;
    private HashSet<ITmsUpdateListener> tmsUpdateListeners;
    private HashSet<IProcessReceiptFinishedListener> processReceiptFinishedListeners;
    private HashSet<IDeviceUpdateListener> deviceUpdateListeners;
    private HashSet<IApplicationSelectionListener> applicationSelectionListeners;
    private HashSet<IUserNotificationListener> userNotificationListeners;
    private HashSet<ISignatureCaptureListener> signatureCaptureListeners;
    private HashSet<IFirmwareUpdateListener> firmwareUpdateListeners;
    private HashSet<IRequestActivityListener> requestActivityListeners;
    private BluetoothManager bluetoothManager;

    static {
        logTag = "NMI" + File.separator + "ChipDNA" + File.separator + "logs" + File.separator;
        debugTree = new Timber.DebugTree();
        ChipDnaMobileManager.enabled = false;
        lock = new Object();
        ChipDnaMobileManager.bleScanner = null;
        ChipDnaMobileManager.retryLimit = 5;
        ChipDnaMobileManager.cachedSession = null;
        // EMV tag descriptions
        (ChipDnaMobileManager.configCache = new Hashtable<String, String>()).put("0x9F26", "Application Cryptogram");
        ChipDnaMobileManager.configCache.put("0x9F02", "Amount, Authorised(Numeric)");
        ChipDnaMobileManager.configCache.put("0x9F03", "Amount, Other (Numeric)");
        ChipDnaMobileManager.configCache.put("0x82", "Application Interchange Profile");
        ChipDnaMobileManager.configCache.put("0x9F36", "ATC");
        ChipDnaMobileManager.configCache.put("0x9F37", "Unpredictable Number");
        ChipDnaMobileManager.configCache.put("0x95", "TVR");
        ChipDnaMobileManager.configCache.put("0x9C", "Transaction Type");
        ChipDnaMobileManager.configCache.put("0x9F10", "Issuer Application Data");
        ChipDnaMobileManager.configCache.put("0x9F27", "Cryptogram Information Data");
        ChipDnaMobileManager.configCache.put("0x9F34", "CVM Results");
        ChipDnaMobileManager.configCache.put("0x9B", "Transaction Status Information");
        ChipDnaMobileManager.configCache.put("0x9F0D", "IAC - Default");
        ChipDnaMobileManager.configCache.put("0x9F0E", "IAC - Denial");
        ChipDnaMobileManager.configCache.put("0x9F0F", "IAC - Online");
        ChipDnaMobileManager.configCache.put("0x9A", "Transaction Date");
        ChipDnaMobileManager.configCache.put("0x5F2A", "Transaction Currency Code");
        ChipDnaMobileManager.configCache.put("0x9F1A", "Terminal Country Code");
        ChipDnaMobileManager.configCache.put("0x8A", "Authorisation Response Code");
        ChipDnaMobileManager.configCache.put("0x5A", "PAN (truncated)");
        ChipDnaMobileManager.configCache.put("0x5F34", "PAN Sequence Number");
    }

    private ChipDnaMobileManager(final Context ctx) {
        this.paymentPlatformStatus = null;
        this.availablePinPadsListeners = new HashSet<IAvailablePinPadsListener>();
        this.connectAndConfigureListeners = new HashSet<IConnectAndConfigureFinishedListener>();
        this.configurationUpdateListeners = new HashSet<IConfigurationUpdateListener>();
        this.transactionUpdateListeners = new HashSet<ITransactionUpdateListener>();
        this.transactionFinishedListeners = new HashSet<ITransactionFinishedListener>();
        this.deferredAuthorizationListeners = new HashSet<IDeferredAuthorizationListener>();
        this.signatureVerificationListeners = new HashSet<ISignatureVerificationListener>();
        this.voiceReferralListeners = new HashSet<IVoiceReferralListener>();
        this.partialApprovalListeners = new HashSet<IPartialApprovalListener>();
        this.forceAcceptanceListeners = new HashSet<IForceAcceptanceListener>();
        this.verifyIdListeners = new HashSet<IVerifyIdListener>();
        this.cardDetailsListeners = new HashSet<ICardDetailsListener>();
        this.tmsUpdateListeners = new HashSet<ITmsUpdateListener>();
        this.processReceiptFinishedListeners = new HashSet<IProcessReceiptFinishedListener>();
        this.deviceUpdateListeners = new HashSet<IDeviceUpdateListener>();
        this.applicationSelectionListeners = new HashSet<IApplicationSelectionListener>();
        this.userNotificationListeners = new HashSet<IUserNotificationListener>();
        this.signatureCaptureListeners = new HashSet<ISignatureCaptureListener>();
        this.firmwareUpdateListeners = new HashSet<IFirmwareUpdateListener>();
        this.requestActivityListeners = new HashSet<IRequestActivityListener>();
        this.configLock = new Object();
        this.context = ctx;
        AudioUtils.setContext(this.context);
        this.bluetoothManager = (BluetoothManager)this.context.getSystemService("bluetooth");
        this.pendingCallbacks = new ArrayList<ListenerCallback>();
        this.callbackLock = new Object();
        this.mainLoop = true;
        // Thread.start makes every field assigned above visible to the background thread.
        new Thread(new BackgroundTask()).start();
        // Configuration is applied last, after the listener sets, the lock objects and the
        // background thread exist.
        this.applyConfiguration();
    }

    public static String getSoftwareName() {
        return ChipDnaMobileProperties.getSoftwareName();
    }

    public static String getSoftwareVersion() {
        return ChipDnaMobileProperties.getSoftwareVersion();
    }

    public static String getSoftwareVersionName() {
        return ChipDnaMobileProperties.getSoftwareVersionName();
    }

    private void applyConfiguration() {
        this.properties = ChipDnaMobileProperties.getInstance();
        final Integer transferMode = 1;
        Client.setConfigOption("TransferMode", transferMode);
        Client.setConfigOption("ReliabilityMode", transferMode);
        Client.setConfigOption("OperationHeadTimeout", this.properties.getOperationHeadTimeout());
        Client.setConfigOption("OperationPostTimeout", this.properties.getOperationPostTimeout());
        Client.setConfigOption("TransferModePullIntervalTimeout", this.properties.getTransferModePullIntervalTimeout());
        this.connectionManager = new LogUploader();
        // cachedSession is static and built once per process. Later configurations reuse it even
        // when properties have changed.
        if (ChipDnaMobileManager.cachedSession == null) {
            final TmsState state = TmsState.getInstance();
            ChipDnaMobileManager.cachedSession = new LogUploadManager(ChipDnaMobileManager.bleScanner, new LogUploader(), this.properties, state.getLogCaptureBeginUtc(), state.getLogCaptureEndUtc());
        }
        // bleScanner must be non-null here. initialize runs initLogging before unlock can reach
        // the constructor, which ensures that.
        ChipDnaMobileManager.bleScanner.setMaxFileCount(this.properties.getMaxFileCount());
        // The previous lock manager is released before it is replaced, so re-applying
        // configuration does not leave the old one holding its lock.
        if (this.completionHandler != null) {
            this.completionHandler.release();
        }
        this.completionHandler = new TransactionLockManager(this.properties.getLockTimeout(), this.properties.getLockRetryInterval(), this.properties.getLockMaxAttempts());
        // The busy flag is read and set under configLock, so at most one cleanUpRegister thread
        // runs at a time. The finally block clears it even when the cleanup throws.
        if (!this.shouldUpdate()) {
            synchronized (this.configLock) {
                if (!this.busy) {
                    this.busy = true;
                    new Thread(() -> {
                        try {
                            cleanUpRegister(this.properties);
                        }
                        catch (Exception e) {
                            Timber.wtf(e);
                            // The rethrow happens on the worker thread. The exception goes to that
                            // thread's uncaught-exception handler, not to the caller of
                            // applyConfiguration.
                            throw e;
                        }
                        finally {
                            synchronized (this.configLock) {
                                this.busy = false;
                            }
                        }
                    }).start();
                }
            }
        }
        // The serial store is configured only when it is enabled in the properties.
        if (this.properties.isSerialStoreEnabled()) {
            PinPadSerialStore.configure(this.properties);
        }
    }

    public static synchronized Parameters initialize(final Context ctx, Parameters request) {
        try {
            // Logging is set up before anything else. If it fails, the call returns without
            // touching the database or the attempt count.
            initLogging(ctx);
        }
        catch (IOException e) {
            Log.w("ChipDNAMobile", "Failed to initialize logging", e);
            final Parameters parameters = new Parameters();
            parameters.add("RESULT", "False");
            parameters.addError(ChipDnaMobileErrorCode.FailedToInitializeLogging.getErrorString());
            return parameters;
        }
        try {
            Parameters response = new Parameters();
            if (request == null) {
                request = new Parameters();
            }
            Timber.i("initialize: %s", request.describe());
            // Only one action runs per call, in this order: PASSWORD, then CHANGE_PASSWORD, then
            // DESTROY. A null or empty request ends with ParameterMissing.
            if (request.containsKey("PASSWORD")) {
                // A second PASSWORD call is refused before unlock, so it neither uses an attempt
                // nor rebuilds the instance.
                if (isInitialised()) {
                    response.add("RESULT", "False");
                    response.addError(ConfigurationErrorCode.AlreadyInitialized.getErrorString());
                    Timber.i("initialize response: %s", response.describe());
                    return response;
                }
                final Parameters unlockResponse = unlock(request.getValue("PASSWORD"), ctx);
                Timber.i("initialize response: %s", unlockResponse.describe());
                return unlockResponse;
            }
            else if (request.containsKey("CHANGE_PASSWORD")) {
                if (!isInitialised()) {
                    response.add("RESULT", "False");
                    response.addError(ConfigurationErrorCode.InitializationRequired.getErrorString());
                }
                else {
                    final boolean isSuccessful = ChipDnaDatabase.getInstance().changePassword(request.getValue("CHANGE_PASSWORD"));
                    if (isSuccessful) {
                        response.add("RESULT", "True");
                    }
                    else {
                        response.add("RESULT", "False");
                        response.addError(ConfigurationErrorCode.FailedToChangePassword.getErrorString());
                    }
                }
            }
            else if (request.containsKey("DESTROY") && "True".equalsIgnoreCase(request.getValue("DESTROY"))) {
                response = destroy(request, ctx);
            }
            else {
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.ParameterMissing.getErrorString());
            }
            Timber.i("initialize response: %s", response.describe());
            return response;
        }
        catch (Exception e2) {
            final Parameters response2 = new Parameters();
            response2.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response2.add("RESULT", "False");
            Timber.w(e2, "initialize response: %s", response2.describe());
            return response2;
        }
    }

    private static void initLogging(final Context ctx) throws IOException {
        Timber.forest().contains(ChipDnaMobileManager.debugTree);
        // The file logger is planted once per process. A later call reuses it, so log lines are
        // not written twice. A new one is created only if it was never made or has been uprooted.
        if (ChipDnaMobileManager.bleScanner == null || !Timber.forest().contains(ChipDnaMobileManager.bleScanner)) {
            final HashMap<String, String> meta = new HashMap<String, String>();
            meta.put("Software Name", ChipDnaMobileProperties.getSoftwareName());
            meta.put("Software Version Name", ChipDnaMobileProperties.getSoftwareVersionName());
            meta.put("Software Version", ChipDnaMobileProperties.getSoftwareVersion());
            meta.put("Platform", "Android");
            meta.put("Device Model", Build.MODEL);
            meta.put("Device OS Version", Build.VERSION.RELEASE);
            // Log files go under the app's private files directory, in NMI/ChipDNA/logs/.
            ChipDnaMobileManager.bleScanner = new TimberFileLogger(new File(ctx.getFilesDir(), ChipDnaMobileManager.logTag), meta);
            // Timber uses Android log priorities, where 4 is INFO, so verbose and debug lines
            // never reach the file.
            ChipDnaMobileManager.bleScanner.setMinLevel(4);
            Timber.plant(ChipDnaMobileManager.bleScanner);
        }
        // This is logged after planting, so it reaches the file logger too.
        Timber.i("Timber intialized");
    }

    private static synchronized Parameters unlock(final String password, final Context ctx) {
        // The native library is loaded before any ChipDnaDatabase call in this method.
        System.loadLibrary("sqlcipher");
        final Parameters parameters = new Parameters();
        // The root check comes before the password check, so a rooted device is refused without
        // using up an attempt.
        if (RootDetector.isRooted(ctx)) {
            parameters.add("RESULT", "False");
            parameters.addError(ConfigurationErrorCode.DeviceRooted.getErrorString());
            return parameters;
        }
        final boolean isUnlocked = ChipDnaDatabase.unlock(password, ctx);
        if (isUnlocked) {
            try {
                ChipDnaDatabase.initialise(password, ctx);
                ChipDnaMobileProperties.initialise();
                TmsState.initialise();
                FirmwareUpdateProperty.initialise();
                // This runs last because the constructor's applyConfiguration reads
                // ChipDnaMobileProperties.getInstance() and TmsState.getInstance(), which need the
                // initialise calls above. If any initialise throws ChipDnaMobileException, the
                // previous instance stays and the status is not set to Idle.
                ChipDnaMobileManager.instance = new ChipDnaMobileManager(ctx);
                parameters.add("RESULT", "True");
                // Idle is set only once the instance exists. setProperties and destroy refuse to
                // run in any other status.
                ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
                logSoftwareInfo();
                return parameters;
            }
            catch (ChipDnaMobileException e) {
                parameters.add("RESULT", "False");
                parameters.addError(e.getChipDnaMobileErrorCode().getErrorString());
                return parameters;
            }
        }
        // The attempt count is static and shared by every unlock call in the process, starting at
        // 5. Nothing in this class restores it, including a successful unlock. The fifth wrong
        // password reports REMAINING_ATTEMPTS 0 and deletes the current database. Every later
        // failure drops the count below zero and deletes again.
        --ChipDnaMobileManager.retryLimit;
        parameters.add("RESULT", "False");
        parameters.addError(ConfigurationErrorCode.IncorrectPassword.getErrorString());
        parameters.add("REMAINING_ATTEMPTS", ChipDnaMobileManager.retryLimit);
        if (ChipDnaMobileManager.retryLimit > 0) {
            try {
                // This delay holds the class monitor, because unlock and initialize are both
                // static synchronized. Any other initialize call waits the full 3 seconds too.
                TimeUnit.SECONDS.sleep(3L);
            }
            catch (InterruptedException ex) {}
        }
        else {
            ChipDnaDatabase.deleteCurrentDatabase(ctx);
        }
        return parameters;
    }

    static void logSoftwareInfo() {
        Timber.i("Software Name: %s", ChipDnaMobileProperties.getSoftwareName());
        Timber.i("Software Version Name: %s", ChipDnaMobileProperties.getSoftwareVersionName());
        Timber.i("Software Version: %s", ChipDnaMobileProperties.getSoftwareVersion());
        Timber.i("Platform: %s", "Android");
        Timber.i("Device Model: %s", Build.MODEL);
        Timber.i("Device OS Version: %s", Build.VERSION.RELEASE);
    }

    private static synchronized Parameters destroy(final Parameters request, final Context ctx) {
        final Parameters response = new Parameters();
        final Parameters disposeResponse;
        // The status check, dispose and database deletion all run under the status lock. No
        // operation that also takes this lock can start between them. If dispose reports False,
        // the databases are kept.
        synchronized (ChipDnaMobileStatusHolder.lock) {
            if (ChipDnaMobileStatusHolder.getStatus() != ChipDnaMobileStatusEnum.Idle) {
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                return response;
            }
            disposeResponse = dispose(null);
            if (disposeResponse.getValue("RESULT").equals("False")) {
                return disposeResponse;
            }
            ChipDnaDatabase.deleteAllDatabases(ctx);
        }
        disposeResponse.add("RESULT", "True");
        return disposeResponse;
    }

    @Override
    public Parameters setProperties(Parameters request) {
        try {
            if (request == null) {
                request = new Parameters();
            }
            Timber.i("setProperties: %s", request.describe());
            final Parameters response = new Parameters();
            // The Idle check and the switch to SettingProperties happen together under the lock,
            // so two callers cannot both get through. Every return after this point must set the
            // status back to Idle, including the catch at the end.
            synchronized (ChipDnaMobileStatusHolder.lock) {
                if (ChipDnaMobileStatusHolder.getStatus() != ChipDnaMobileStatusEnum.Idle) {
                    response.add("RESULT", "False");
                    response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                    Timber.i("setProperties response: %s", response.describe());
                    return response;
                }
                ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.SettingProperties);
            }
            final ChipDnaMobileProperties properties = ChipDnaMobileProperties.getInstance();
            // An empty request clears the stored PIN pad only when one is set. With no PIN pad, an
            // empty request falls through and saves the unchanged properties with RESULT True.
            if (request.count() == 0 && properties.hasPinPad()) {
                Timber.i("setProperties response: setProperties request is empty, clearing set Pin PAD");
                properties.clearPinPad();
                properties.setRegistrationType((ChipDnaMobileProperties.RegistrationType)null);
                if (this.pinPad != null && this.pinPad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected) {
                    this.pinPad.disconnect();
                }
                this.pinPad = null;
                try {
                    properties.save();
                    this.properties = properties;
                    response.add("RESULT", "True");
                }
                catch (ChipDnaMobileException cde) {
                    response.add("RESULT", "False");
                    response.addError(cde.getChipDnaMobileErrorCode().getErrorString());
                }
                ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
                Timber.i("setProperties response: %s", response.describe());
                return response;
            }
            // A request carrying both identifiers is rejected before any property is touched.
            if (request.containsKey("API_KEY") && request.containsKey("TERMINAL_ID")) {
                response.add("RESULT", "False");
                response.addError(ChipDnaMobileErrorCode.AmbiguousIdentifier.getErrorString());
                ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
                Timber.i("setProperties response: %s", response.describe());
                return response;
            }
            if (request.containsKey("APPLICATION_IDENTIFIER")) {
                final String valueStr = request.getValue("APPLICATION_IDENTIFIER");
                // The identifier must be 1 to 49 characters long. A 50-character value is
                // rejected.
                if (valueStr != null && !valueStr.isEmpty() && valueStr.length() < 50) {
                    properties.setApplicationIdentifier(valueStr);
                }
                else {
                    response.addError(ChipDnaMobileErrorCode.ApplicationIdentifierInvalid.getErrorString());
                }
            }
            // An empty API_KEY is ignored rather than clearing the stored key.
            if (request.getValue("API_KEY") != null && request.getValue("API_KEY").length() > 0) {
                try {
                    properties.setApiKey(request.getValue("API_KEY"));
                }
                catch (ChipDnaMobileException cde) {
                    response.addError(cde.getChipDnaMobileErrorCode().getErrorString());
                }
                // The device UUID is generated with the first API key and kept after that.
                if (properties.getDeviceUuid() == null) {
                    properties.setDeviceUuid(UUID.randomUUID().toString());
                }
            }
            if (request.getValue("TERMINAL_ID") != null && request.getValue("TERMINAL_ID").length() > 0) {
                final String terminalId = request.getValue("TERMINAL_ID");
                try {
                    properties.setTerminalId(terminalId);
                    if (this.properties.getTerminalId() != null && this.properties.getTerminalId().length() > 0) {
                        properties.setApiKey(null);
                    }
                }
                catch (ChipDnaMobileException cde) {
                    response.addError(cde.getChipDnaMobileErrorCode().getErrorString());
                }
            }
            if (request.getValue("TRANSACTION_KEY") != null && request.getValue("TRANSACTION_KEY").length() > 0) {
                final String transactionKey = request.getValue("TRANSACTION_KEY");
                try {
                    properties.setTransactionKey(transactionKey);
                }
                catch (ChipDnaMobileException cde) {
                    response.addError(cde.getChipDnaMobileErrorCode().getErrorString());
                }
            }
            // Unlike the keys above, an empty CLIENT_ID or CLIENT_SECRET is stored as given.
            if (request.getValue("CLIENT_ID") != null) {
                properties.setClientId(request.getValue("CLIENT_ID"));
            }
            if (request.getValue("CLIENT_SECRET") != null) {
                properties.setClientSecret(request.getValue("CLIENT_SECRET"));
            }
            if (request.getValue("REGISTRATION_URL") != null) {
                try {
                    // An empty REGISTRATION_URL clears the stored URL.
                    if (request.getValue("REGISTRATION_URL") == null || request.getValue("REGISTRATION_URL").equals("")) {
                        properties.setRegistrationUrl(null);
                    }
                    else {
                        properties.setRegistrationUrl(request.getValue("REGISTRATION_URL"));
                    }
                }
                catch (ChipDnaMobileException cde) {
                    response.addError(cde.getChipDnaMobileErrorCode().getErrorString());
                }
            }
            // LIVE turns dev mode off and live mode on. STAGING turns both off. DEV turns live off
            // and dev on. The value is compared without regard to case, and any other value is an
            // error.
            if (request.containsKey("ENVIRONMENT")) {
                final String environment = request.getValue("ENVIRONMENT");
                if (environment.equalsIgnoreCase("LIVE")) {
                    if (properties.isDevMode()) {
                        properties.setDevMode(false);
                    }
                    properties.setLiveMode(true);
                }
                else if (environment.equalsIgnoreCase("STAGING")) {
                    if (properties.isDevMode()) {
                        properties.setDevMode(false);
                    }
                    properties.setLiveMode(false);
                }
                else if (environment.equalsIgnoreCase("DEV")) {
                    properties.setLiveMode(false);
                    properties.setDevMode(true);
                }
                else {
                    response.addError(ChipDnaMobileErrorCode.EnvironmentValueInvalid.getErrorString());
                }
                // After an environment change, an existing tap-to-mobile instance is disposed when
                // tap-to-mobile is enabled, so it is not reused across environments.
                if (this.tapToMobile != null && this.properties.isTapToMobileEnabled()) {
                    this.tapToMobile.dispose();
                    this.tapToMobile = null;
                }
            }
            String pinPadName = null;
            if (request.containsKey("PIN_PAD_NAME")) {
                pinPadName = request.getValue("PIN_PAD_NAME");
                if (pinPadName != null) {
                    pinPadName = pinPadName.trim();
                }
            }
            String connectionType = null;
            if (request.containsKey("PIN_PAD_CONNECTION_TYPE")) {
                connectionType = request.getValue("PIN_PAD_CONNECTION_TYPE");
                boolean isMiuraConnection = false;
                // Only names longer than 5 characters that start with MIURA in any case qualify,
                // and only when a connection type is given. Over TCP/IP the prefix is rewritten,
                // e.g. "MIURA 123" becomes "Miura 123". The name "miura" alone is left unchanged.
                if (pinPadName != null && pinPadName.length() > 5 && pinPadName.toUpperCase().startsWith("MIURA")) {
                    isMiuraConnection = true;
                }
                if ("TCPIP_CONNECTION_TYPE".equalsIgnoreCase(connectionType) && isMiuraConnection) {
                    pinPadName = String.format("Miura%s", pinPadName.substring(5));
                }
            }
            String pinPadNetworkAddress = null;
            if (request.containsKey("PIN_PAD_IP_ADDRESS")) {
                pinPadNetworkAddress = request.getValue("PIN_PAD_IP_ADDRESS");
            }
            String pinPadNetworkPort = null;
            if (request.containsKey("PIN_PAD_IP_PORT")) {
                pinPadNetworkPort = request.getValue("PIN_PAD_IP_PORT");
            }
            // If any of the four PIN pad keys is present, setPinPadDetails is called, and null is
            // passed for each absent key.
            if (pinPadName != null || connectionType != null || pinPadNetworkAddress != null || pinPadNetworkPort != null) {
                try {
                    final String oldPinPadName = properties.getPinPadName();
                    properties.setPinPadDetails(pinPadName, connectionType, pinPadNetworkAddress, pinPadNetworkPort);
                    if (this.pinPad != null) {
                        if (this.pinPad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected) {
                            this.pinPad.disconnect();
                        }
                        // IDTech pads keep their PinPad object unless a different name replaces a
                        // known old name. Every other model is dropped, so a new object is built
                        // for the new details.
                        if (DeviceModelDetector.isIdtechName(pinPadName)) {
                            if (oldPinPadName != null && !oldPinPadName.equals(pinPadName) && this.pinPad != null) {
                                this.pinPad = null;
                            }
                        }
                        else {
                            this.pinPad = null;
                        }
                    }
                }
                catch (ChipDnaMobileException cde) {
                    response.addError(cde.getChipDnaMobileErrorCode().getErrorString());
                }
            }
            if (request.containsKey("WEBMIS_USERNAME")) {
                final String val = request.getValue("WEBMIS_USERNAME");
                try {
                    properties.setWebmisUsername(val);
                }
                catch (ChipDnaMobileException cde) {
                    response.addError(cde.getChipDnaMobileErrorCode().getErrorString());
                }
            }
            if (request.containsKey("WEBMIS_PASSWORD")) {
                final String val = request.getValue("WEBMIS_PASSWORD");
                try {
                    properties.setWebmisPassword(val);
                }
                catch (ChipDnaMobileException cde) {
                    response.addError(cde.getChipDnaMobileErrorCode().getErrorString());
                }
            }
            if (request.getValue("CERTIFICATE_FINGERPRINT") != null && !request.getValue("CERTIFICATE_FINGERPRINT").isEmpty()) {
                final String fingerprint = request.getValue("CERTIFICATE_FINGERPRINT");
                try {
                    properties.setCertificateFingerprint(fingerprint);
                }
                catch (ConfigurationException cde2) {
                    response.addError(cde2.getErrorCode().getErrorString());
                }
            }
            // An error from any field rejects the whole request. save() is skipped and
            // this.properties keeps its previous value.
            if (response.getValue("ERRORS") != null && response.getValue("ERRORS").length() > 0) {
                response.add("RESULT", "False");
            }
            else {
                try {
                    properties.save();
                    // this.properties is replaced only after save() succeeds.
                    this.properties = properties;
                    response.add("RESULT", "True");
                }
                catch (ChipDnaMobileException cde) {
                    response.add("RESULT", "False");
                    response.addError(cde.getChipDnaMobileErrorCode().getErrorString());
                }
            }
            ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
            Timber.i("setProperties response: %s", response.describe());
            return response;
        }
        catch (Exception e) {
            final Parameters response2 = new Parameters();
            response2.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response2.add("RESULT", "False");
            ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
            Timber.w(e, "setProperties response: %s", response2.describe());
            return response2;
        }
    }
}
