package com.tellalix.chipdnamobile;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;
import com.tellalix.CardEaseXMLRequestException;
import com.tellalix.Client;
import com.tellalix.ExtendedProperty;
import com.tellalix.ICCTag;
import com.tellalix.PointOfInteraction;
import com.tellalix.RequestType;
import com.tellalix.TLSSocketFactory;
import com.tellalix.TerminalCapabilities;
import com.tellalix.VoiceReferralResult;
import com.tellalix.chipdnamobile.TransactionRegisterEntry.CompletionDetailsType;
import com.tellalix.chipdnamobile.TransactionRegisterEntry.TransactionResult;
import com.tellalix.chipdnamobile.TransactionRegisterEntry.TransactionState;
import com.tellalix.chipdnamobile.TransactionRegisterEntry.TransactionType;
import com.tellalix.internal.XMLWriter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import javax.net.ssl.HttpsURLConnection;

import kotlin.Unit;

import timber.log.Timber;

/**
 * Single instance behind a static API. initialize with PASSWORD creates it. setProperties and
 * destroy share ChipDnaMobileStatusHolder's lock and Idle status so that only one operation runs
 * at a time.
 *
 * Public operations report outcome through Parameters with RESULT "True" or "False" plus error
 * strings. Exceptions are caught and turned into UnexpectedChipDnaError instead of being thrown to
 * the caller.
 *
 * Each continue method turns the app's reply to a callback into a call on the pin pad. It reports
 * the outcome as Parameters carrying RESULT "True" or "False", plus an error string on failure,
 * instead of letting exceptions escape.
 *
 * Handles linked refunds, which are refunds tied to an earlier sale. The sale is named either by
 * its card ease reference or by the user reference it was sold under (the sale reference).
 *
 * Implements ChipDnaMobileApi. Each public entry point shown logs its request and response, and
 * reports every failure inside the returned Parameters rather than throwing.
 */
class ChipDnaMobileManager implements ChipDnaMobileApi {
    private static final String logTag;
    static final Timber.DebugTree debugTree;
    // Set while another operation is running; new requests are refused meanwhile.
    static boolean enabled;
    // Lock object for enabled boolean.
    static Object lock;
    static TimberFileLogger fileLogger;
    /**
     * Shared by all instances because it is static.
     */
    private static int retryLimit;
    static LogUploadManager logUploadManager;
    private Context context;
    private ChipDnaMobileProperties properties;
    /**
     * Guarded by callbackLock. Producers add to it and the dispatcher removes from the head.
     */
    private volatile List<ListenerCallback> pendingCallbacks;
    private final Object callbackLock;
    private static ChipDnaMobileManager instance;
    private boolean active;
    private volatile boolean running;
    private static Hashtable<String, String> emvTagNames;
    private LogUploader logUploader;
    /**
     * Resolves the completion details of a processed register entry once its retried request is
     * approved.
     */
    private TransactionLockManager lockManager;
    private volatile boolean busy;
    private final Object configLock;
    /**
     * These flags are volatile because they are read and cleared on the worker threads started
     * above.
     */
    private volatile boolean forceTmsUpdate;
    private PinPad pinPad;
    private TapToMobile tapToMobile;
    private PaymentPlatformStatus paymentPlatformStatus;
    /**
     * Listener sets are HashSets, so adding the same listener twice has no effect and one null
     * entry is accepted. The notify loops skip null entries.
     */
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

    static Object staticLock = new Object();

    static {
        logTag = "NMI" + File.separator + "ChipDNA" + File.separator + "logs" + File.separator;
        debugTree = new Timber.DebugTree();
        ChipDnaMobileManager.enabled = false;
        lock = new Object();
        ChipDnaMobileManager.fileLogger = null;
        ChipDnaMobileManager.retryLimit = 5;
        ChipDnaMobileManager.logUploadManager = null;
        // EMV tag descriptions
        (ChipDnaMobileManager.emvTagNames = new Hashtable<String, String>()).put("0x9F26", "Application Cryptogram");
        ChipDnaMobileManager.emvTagNames.put("0x9F02", "Amount, Authorised(Numeric)");
        ChipDnaMobileManager.emvTagNames.put("0x9F03", "Amount, Other (Numeric)");
        ChipDnaMobileManager.emvTagNames.put("0x82", "Application Interchange Profile");
        ChipDnaMobileManager.emvTagNames.put("0x9F36", "ATC");
        ChipDnaMobileManager.emvTagNames.put("0x9F37", "Unpredictable Number");
        ChipDnaMobileManager.emvTagNames.put("0x95", "TVR");
        ChipDnaMobileManager.emvTagNames.put("0x9C", "Transaction Type");
        ChipDnaMobileManager.emvTagNames.put("0x9F10", "Issuer Application Data");
        ChipDnaMobileManager.emvTagNames.put("0x9F27", "Cryptogram Information Data");
        ChipDnaMobileManager.emvTagNames.put("0x9F34", "CVM Results");
        ChipDnaMobileManager.emvTagNames.put("0x9B", "Transaction Status Information");
        ChipDnaMobileManager.emvTagNames.put("0x9F0D", "IAC - Default");
        ChipDnaMobileManager.emvTagNames.put("0x9F0E", "IAC - Denial");
        ChipDnaMobileManager.emvTagNames.put("0x9F0F", "IAC - Online");
        ChipDnaMobileManager.emvTagNames.put("0x9A", "Transaction Date");
        ChipDnaMobileManager.emvTagNames.put("0x5F2A", "Transaction Currency Code");
        ChipDnaMobileManager.emvTagNames.put("0x9F1A", "Terminal Country Code");
        ChipDnaMobileManager.emvTagNames.put("0x8A", "Authorisation Response Code");
        ChipDnaMobileManager.emvTagNames.put("0x5A", "PAN (truncated)");
        ChipDnaMobileManager.emvTagNames.put("0x5F34", "PAN Sequence Number");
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
        this.running = true;
        // Thread.start makes every field assigned above visible to the background thread.
        new Thread(new CallbackDispatcher()).start();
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
        this.logUploader = new LogUploader();
        // logUploadManager is static and built once per process. Later configurations reuse it even
        // when properties have changed.
        if (ChipDnaMobileManager.logUploadManager == null) {
            final TmsState state = TmsState.getInstance();
            ChipDnaMobileManager.logUploadManager = new LogUploadManager(ChipDnaMobileManager.fileLogger, new LogUploader(), this.properties, state.getLogCaptureBeginUtc(), state.getLogCaptureEndUtc());
        }
        // fileLogger must be non-null here. initialize runs initLogging before unlock can reach
        // the constructor, which ensures that.
        ChipDnaMobileManager.fileLogger.setMaxFileCount(this.properties.getMaxFileCount());
        // The previous lock manager is released before it is replaced, so re-applying
        // configuration does not leave the old one holding its lock.
        if (this.lockManager != null) {
            this.lockManager.release();
        }
        this.lockManager = new TransactionLockManager(this.properties.getLockTimeout(), this.properties.getLockRetryInterval(), this.properties.getLockMaxAttempts());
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
        if (ChipDnaMobileManager.fileLogger == null || !Timber.forest().contains(ChipDnaMobileManager.fileLogger)) {
            final HashMap<String, String> meta = new HashMap<String, String>();
            meta.put("Software Name", ChipDnaMobileProperties.getSoftwareName());
            meta.put("Software Version Name", ChipDnaMobileProperties.getSoftwareVersionName());
            meta.put("Software Version", ChipDnaMobileProperties.getSoftwareVersion());
            meta.put("Platform", "Android");
            meta.put("Device Model", Build.MODEL);
            meta.put("Device OS Version", Build.VERSION.RELEASE);
            // Log files go under the app's private files directory, in NMI/ChipDNA/logs/.
            ChipDnaMobileManager.fileLogger = new TimberFileLogger(new File(ctx.getFilesDir(), ChipDnaMobileManager.logTag), meta);
            // Timber uses Android log priorities, so verbose and debug lines never reach the
            // file.
            ChipDnaMobileManager.fileLogger.setMinLevel(Log.INFO);
            Timber.plant(ChipDnaMobileManager.fileLogger);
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
                    this.pinPad.stop();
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
                            this.pinPad.stop();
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

    @Override
    public Parameters startVerification(Parameters parameters) {
        try {
            Parameters response = new Parameters();

            if (parameters == null) {
                parameters = new Parameters();
            }

            Timber.i("getAvailablePinPads: %s", parameters.describe());

            // An empty parameter set means a classic Bluetooth search only. Once any parameter is
            // given, each search type, including classic Bluetooth, runs only when its key is
            // "True", compared case-insensitively.
            boolean searchBluetooth = parameters.count() == 0 || "True".equalsIgnoreCase(parameters.getValue("SEARCH_PIN_PADS_BLUETOOTH"));
            final boolean searchBluetoothLe = "True".equalsIgnoreCase(parameters.getValue("SEARCH_PIN_PADS_BLUETOOTH_LE"));
            final boolean searchUsb = "True".equalsIgnoreCase(parameters.getValue("SEARCH_PIN_PADS_USB"));
            final boolean onlyOnlineLe = "True".equalsIgnoreCase(parameters.getValue("SEARCH_ONLY_ONLINE_BLUETOOTH_LE_PADS_PADS"));
            final String bleScanTime = parameters.getValue("BLE_SCAN_TIME");

            // The search runs on its own thread, so the response returned here carries no pads.
            // Results and errors reach the caller only through notifyAvailablePinPads.
            new Thread() {
                @Override
                public void run() {
                    try {
                        Parameters bluetoothPinPadsParams = new Parameters();
                        HashMap<String, ArrayList<String>> resultMap = new HashMap<>();

                        // With a stored serial and a pad already set, nothing is scanned. The
                        // result holds just that serial under the stored connection type.
                        if (properties.getPinPadSerial() != null && !properties.getPinPadSerial().isEmpty() && properties.isPinPadSet()) {
                            Timber.i("getAvailablePinPads: Pin PAD already set, return set Pin PAD");
                            ArrayList<String> currentPinPad = new ArrayList<>();
                            currentPinPad.add(properties.getPinPadSerial());
                            resultMap.put(properties.getConnectionType(), currentPinPad);

                        } else {

                            if (searchBluetooth) {
                                // A duplicate device name keeps only one entry, because the map is
                                // keyed by name.
                                HashMap<String, BluetoothDevice> pairedDevices = getPairedBluetoothDevices();

                                resultMap.put("BLUETOOTH_CONNECTION_TYPE", new ArrayList<String>());
                                for (String device : pairedDevices.keySet()) {
                                    resultMap.get("BLUETOOTH_CONNECTION_TYPE").add(device);
                                }
                            }
                            if (searchBluetoothLe) {

                                // The scan time is checked before the adapter is touched. An
                                // invalid value ends the search with BLEScanTimeValueInvalid even
                                // when Bluetooth is off.
                                int bleScanTimeMillis = getBleScanTimeMillis(bleScanTime);

                                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                                if (bluetoothAdapter == null) {
                                    throw new PaymentDeviceException(PaymentDeviceErrorCode.BluetoothNotSupported);
                                }
                                if (!bluetoothAdapter.isEnabled()) {
                                    throw  new PaymentDeviceException(PaymentDeviceErrorCode.BluetoothNotEnabled);
                                }
                                BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                                BleScanner bleScanner = new BleScanner(scanner,bleScanTimeMillis);
                                bleScanner.startScan();

                                Map<String, BluetoothDevice> pairedDevices = bleScanner.getScanResults();

                                // Bonded LE devices are merged into the scan results by name, so a
                                // bonded device that was also scanned appears once.
                                ArrayList<BluetoothDevice> devices = new ArrayList<>(bluetoothAdapter.getBondedDevices());
                                resultMap.put("BLUETOOTH_LE_CONNECTION_TYPE", new ArrayList<String>());
                                for (BluetoothDevice device : devices) {
                                    if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE && (DeviceModelDetector.isChbName(device.getName()) || DeviceModelDetector.isIdtechName(device.getName()))) {
                                        // A bonded pad whose name isDetector treats as Idtech is
                                        // listed only when
                                        // SEARCH_ONLY_ONLINE_BLUETOOTH_LE_PADS_PADS is not "True".
                                        // A CHB-named LE device is always added.
                                        if (DeviceModelDetector.isIdtechName(device.getName()) && device.getBondState() == BluetoothDevice.BOND_BONDED && !onlyOnlineLe) {
                                            pairedDevices.put(device.getName(), device);
                                        } else if (!DeviceModelDetector.isIdtechName(device.getName())) {
                                            pairedDevices.put(device.getName(), device);
                                        }
                                    }
                                }
                                for (String device : pairedDevices.keySet()) {
                                    resultMap.get("BLUETOOTH_LE_CONNECTION_TYPE").add(device);
                                }

                            }
                            if (searchUsb) {
                                HashMap<String, UsbDevice> usbDevices = findUsbPinPads();
                                resultMap.put("USB_CONNECTION_TYPE", new ArrayList<String>());
                                for (String devName : usbDevices.keySet()) {
                                    // Before an Idtech USB device is probed, a connected Idtech
                                    // USB pad held by the manager is disconnected, but only while
                                    // the status is Idle. In any other status the whole search
                                    // fails with IDTechPinPadSearchUnavailable.
                                    if (DeviceModelDetector.isIdtechUsbDevice(usbDevices.get(devName))
                                            && pinPad!= null && pinPad instanceof IdTechPinPad && pinPad.connectionType == PinPad.ConnectionType.Usb
                                            && pinPad.isConnected()
                                            && ChipDnaMobileStatusHolder.getStatus() == ChipDnaMobileStatusEnum.Idle) {
                                        pinPad.stop();
                                    } else if (DeviceModelDetector.isIdtechUsbDevice(usbDevices.get(devName))
                                            && pinPad!= null && pinPad instanceof IdTechPinPad && pinPad.connectionType == PinPad.ConnectionType.Usb
                                            && pinPad.isConnected()){
                                            throw new PaymentDeviceException(PaymentDeviceErrorCode.IDTechPinPadSearchUnavailable);
                                    }
                                    try {
                                        // This local pinPad hides the field. The probe opens its
                                        // own device and does not replace the manager's connected
                                        // pad.
                                        PinPad pinPad = PinPad.create(null, context, usbDevices.get(devName));
                                        pinPad.setConfigKey(properties.getPinPadKey());
                                        DeviceStatusHolder status = pinPad.requestPinPadInfo(properties);
                                        if (!status.isEnabled()) {
                                            Timber.w("Failed to get USB pinpad info [error = %s]", status.getMessage() != null ? status.getMessage() : "");
                                            Timber.w("PIN pad may not be in USB mode.");
                                        } else {
                                            pinPad.stop();
                                            if (ChipDnaMobileUtils.isSupportedModel(status.getStatus().getModel())) {
                                                String devSerialNumber = status.getStatus().getSerialNumber();
                                                String devMake = status.getStatus().getMake();
                                                // The label is the make plus the last three
                                                // characters of the serial. For example, make "X"
                                                // and serial "1234567" give "X 567".
                                                String virtualComPort = String.format("%s %s", devMake, devSerialNumber.substring(devSerialNumber.length() - 3));
                                                resultMap.get("USB_CONNECTION_TYPE").add(virtualComPort);
                                            }
                                        }
                                    } catch (PaymentDeviceException | ChipDnaMobileException e) {
                                        Timber.w(e);
                                    }
                                }
                            }
                        }

                        // Only the search types that ran appear as keys. A type that ran but found
                        // nothing maps to an empty list.
                        bluetoothPinPadsParams.add("AVAILABLE_PIN_PADS", ChipDnaMobileSerializer.serialize(resultMap));
                        notifyAvailablePinPads(bluetoothPinPadsParams);
                    } catch (ChipDnaMobileException ex) {
                        Parameters errorParameters = new Parameters();
                        errorParameters.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                        errorParameters.add("RESULT", "False");
                        Timber.w(ex);
                        notifyAvailablePinPads(errorParameters);
                    } catch (PaymentDeviceException ex) {
                        Parameters errorParameters = new Parameters();
                        errorParameters.addError(ex.getErrorCode().getErrorString());
                        errorParameters.add("RESULT", "False");
                        Timber.w(ex);
                        notifyAvailablePinPads(errorParameters);
                    } catch (Exception ex) {
                        Parameters errorParameters = new Parameters();
                        errorParameters.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
                        errorParameters.add("RESULT", "False");
                        Timber.w(ex);
                        notifyAvailablePinPads(errorParameters);
                    }
                }
            }.start();
            Timber.i("getAvailablePinPads response: %s", response.describe());
            return response;
        } catch (Exception e) {
            Parameters response = new Parameters();
            response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response.add("RESULT", "False");
            Timber.w(e, "getAvailablePinPads response: %s", response.describe());
            return response;
        }
    }

    /**
     * The value is taken as whole seconds and defaults to 5 seconds when absent. For example, "10"
     * gives 10000 ms. A value rejected by isValidDays throws instead of falling back to the
     * default.
     */
    private int getBleScanTimeMillis(String bleScanTime) throws ChipDnaMobileException {
        int bleScanTimeMillis = 5 * 1000;
        if (bleScanTime != null) {
            if (ChipDnaMobileUtils.isValidDays(bleScanTime)) {
                bleScanTimeMillis = Integer.parseInt(bleScanTime) * 1000;
            } else {
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.BLEScanTimeValueInvalid);
            }

        }
        return bleScanTimeMillis;
    }

    /**
     * This uses the default adapter, not bluetoothManager. With no adapter it returns an empty
     * map, and only bonded devices whose names DeviceModelDetector accepts are kept.
     */
    private HashMap<String, BluetoothDevice> getPairedBluetoothDevices() {
        HashMap<String, BluetoothDevice> devices = new HashMap<>();
        BluetoothAdapter mBluetooth  = BluetoothAdapter.getDefaultAdapter();
        if (mBluetooth  != null) {
            Set<BluetoothDevice> bondedDevices = mBluetooth.getBondedDevices();
            if (!bondedDevices.isEmpty()) {
                for (BluetoothDevice device : bondedDevices) {
                   String name = device.getName();
                    if (DeviceModelDetector.isMiuraName(name) || DeviceModelDetector.isDbpName(name)) {
                        devices.put(name, device);
                    }
                }
            }
        }
        return devices;
    }

    @Override
    public Parameters startQuery(Parameters parameters) {
        Parameters result = new Parameters();
        if (parameters == null) {
            parameters = new Parameters();
        }

        Timber.i("requestTmsUpdate: %s", parameters.describe());

        // Checking Idle and claiming UpdatingFromTMS under one lock lets only one caller start an
        // update. Every path that does not start the thread must put the status back to Idle.
        synchronized (ChipDnaMobileStatusHolder.lock) {
            if (ChipDnaMobileStatusHolder.getStatus() != ChipDnaMobileStatusEnum.Idle) {
                result.add("RESULT", "False");
                result.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());

                Timber.i("requestTmsUpdate response: %s", result.describe());
                return result;
            } else {
                ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.UpdatingFromTMS);
            }
        }

        try {
            try
            {
                if (RootDetector.isRooted(context)) {
                    result.add("RESULT", "False");
                    result.addError(ConfigurationErrorCode.DeviceRooted.getErrorString());
                    Timber.i("requestTmsUpdate response: %s", result.describe());
                    return result;
                }

                // A registration that is still pending, with a non-empty token, blocks the update
                // before the configuration checks run.
                if (properties.isRegistrationPending() && properties.getRegistrationToken() != null && properties.getRegistrationToken().length() > 0)
                {
                    result.add("RESULT", "False");
                    result.addError(TransactionErrorCode.RegistrationRequired.getErrorString());
                    Timber.i("requestTmsUpdate response: %s", result.describe());
                    return result;
                }


                String terminalId = properties.getTerminalId();
                String transactionKey = properties.getTransactionKey();

                // The checks below accumulate errors instead of stopping at the first one, so the
                // caller sees every missing setting at once.
                if (properties.getApplicationId() == null || properties.getApplicationId().length() == 0) {
                    result.addError(ConfigurationErrorCode.ApplicationIdNotConfigured.getErrorString());
                }

                if (ChipDnaMobileLocalProperties.INSTANCE.getPinPadCheckRequired() && !properties.isTapToMobileActive()) {
                    result.addError(ConfigurationErrorCode.ConnectAndConfigureRequired.getErrorString());
                }

                if ((pinPad == null || pinPad.deviceStatus.getStatus() == DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected) && !properties.isTapToMobileActive()) {
                    result.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
                }

                if (tapToMobile == null && properties.isTapToMobileActive()) {
                    result.addError(ConfigurationErrorCode.TapToMobileSessionClosed.getErrorString());
                }

                if (terminalId == null || terminalId.length() == 0) {
                    result.addError(ConfigurationErrorCode.TerminalIdNotConfigured.getErrorString());
                }

                if (transactionKey == null || transactionKey.length() == 0) {
                    result.addError(ConfigurationErrorCode.TransactionKeyNotConfigured.getErrorString());
                }


                // FULL_TMS_UPDATE defaults to false. APPLY_FIRMWARE_UPDATE defaults to true and is
                // false only when set to "False". The firmware check further down runs only when
                // that key is present at all.
                final boolean fullTmsUpdate = (parameters.containsKey("FULL_TMS_UPDATE") && "True".equalsIgnoreCase(parameters.getValue("FULL_TMS_UPDATE")));
                final boolean applyFirmwareUpdateSet = parameters.containsKey("APPLY_FIRMWARE_UPDATE");
                final boolean applyFirmwareUpdate = !applyFirmwareUpdateSet || !"False".equalsIgnoreCase(parameters.getValue("APPLY_FIRMWARE_UPDATE"));

                if (result.getValue("ERRORS") != null &&
                        !result.getValue("ERRORS").isEmpty()) {
                    result.add("RESULT", "False");
                    ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
                } else {
                    // From here on the thread owns the status and resets it to Idle in its finally
                    // block. The outer finally leaves it alone because RESULT is "True".
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Parameters params = performTmsUpdate(true, fullTmsUpdate);

                                if (!properties.isTapToMobileActive() && pinPad != null && pinPad.isConnected()) {
                                    try {
                                        // Configure the connected PIN pad, otherwise disconnect it
                                        if (verifyPinPadSerialAllowed() && (!params.getValue("RESULT").equals("False") || !shouldUpdate())) {
                                            Parameters paramsConfigure = pinPad.configure(properties, true, applyFirmwareUpdate);

                                            if ("False".equals(paramsConfigure.getValue("RESULT"))) {
                                                Timber.i("PIN pad failed to configure [error=%s]", paramsConfigure.getValue("ERRORS"));
                                                if (paramsConfigure.getValue("ERRORS").contains(ConfigurationErrorCode.FirmwareUpdateRequired.getErrorString())) {
                                                    params.addError(ConfigurationErrorCode.FirmwareUpdateRequired.getErrorString());
                                                } else {
                                                    params.addError(ConfigurationErrorCode.PinPadNotConfigured.getErrorString());
                                                }
                                            }

                                            if (applyFirmwareUpdateSet) {
                                                checkFirmwareUpdate(params);
                                            }
                                        } else {
                                            pinPad.stop();
                                        }
                                    } catch (ConfigurationException e) {
                                        Timber.w(e);
                                        pinPad.stop();
                                    }
                                }

                                if (tapToMobile != null) {
                                    try {
                                        tapToMobile.updateJwt(properties);

                                        // With a tap-to-mobile session, the update is reported
                                        // from this callback, after configuration, rather than
                                        // directly.
                                        configureTapToMobile((result, errMessage) -> {
                                            if (!result) {
                                                params.addError(errMessage);
                                            }

                                            notifyTmsUpdate(params);
                                        });
                                    } catch (ChipDnaMobileException ex) {
                                        notifyTmsUpdateFailed(ex.getChipDnaMobileErrorCode());
                                    }
                                } else {
                                   notifyTmsUpdate(params);
                                }

                            } catch (TmsUpdateException ex) {
                                notifyTmsUpdateFailed(ex.getErrorCode());
                            } catch (ConfigurationException ex) {
                                notifyTmsUpdateFailed(ex.getErrorCode());
                            } catch (ChipDnaMobileException ex) {
                                notifyTmsUpdateFailed(ex.getChipDnaMobileErrorCode());
                            } catch (Exception ex) {
                                Timber.w(ex);
                                notifyTmsUpdateFailed(ChipDnaMobileErrorCode.UnexpectedChipDnaError);
                            } finally {
                                synchronized (ChipDnaMobileStatusHolder.lock) {
                                    ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
                                }
                            }
                        }
                    }.start();

                    // "True" means only that the update was started. The outcome arrives through
                    // notifyTmsUpdate or notifyTmsUpdateFailed.
                    result.add("RESULT", "True");
                }

                Timber.i("requestTmsUpdate response: %s", result.describe());
            } catch (Exception e) {
                result = new Parameters();
                result.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
                result.add("RESULT", "False");
                Timber.w(e, "responseTmsUpdate response: %s", result.describe());
            }
        } finally
        {
            // This also covers the early returns and the exception path above, all of which leave
            // RESULT missing or "False".
            if (!result.containsKey("RESULT") || !"True".equalsIgnoreCase(result.getValue("RESULT") )) {
                synchronized (ChipDnaMobileStatusHolder.lock) {
                    ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
                }
            }
        }

        return result;
    }

    /**
     * FIRMWARE_UPDATE_AVAILABLE is always set. The status and the event are added only when an
     * update exists, and the given params object is modified and returned.
     */
    private Parameters checkFirmwareUpdate(Parameters params) {
        FirmwareUpdateProperty property = new FirmwareUpdateProperty(properties.getPinPadSerial());
        params.add("FIRMWARE_UPDATE_AVAILABLE", property.isFirmwareUpdateAvailable() ? "True" : "False");

        if (property.isFirmwareUpdateAvailable()) {
            String firmwareUpdateStatus = ChipDnaMobileSerializer.serialize(property.getFirmwareUpdateStatus());
            params.add("FIRMWARE_UPDATE_STATUS", firmwareUpdateStatus);
            sendFirmwareUpdateEvent(firmwareUpdateStatus);
        }

        return params;
    }

    private void sendFirmwareUpdateEvent(String firmwareUpdateStatus) {
        Parameters parameters = new Parameters();
        parameters.add("FIRMWARE_UPDATE_AVAILABLE", "True");
        parameters.add("FIRMWARE_UPDATE_STATUS", firmwareUpdateStatus);
        notifyFirmwareUpdate(parameters);
    }

    /**
     * startQuery always passes forceTmsUpdate as true, so both the status fetch and the config
     * download run on that path.
     */
    private Parameters performTmsUpdate(boolean forceTmsUpdate, boolean fullTmsUpdate) throws TmsUpdateException, ConfigurationException, ChipDnaMobileException {
        TmsState state = TmsState.getInstance();
        Parameters parameters = new Parameters();

        Date tmsUpdateUtc = null;

        if (state.isStatusUpdateDue() || forceTmsUpdate || !state.isTerminalState())
        {
            // The attempt is saved before the network call, so a fetch that throws still leaves a
            // recorded attempt without a recorded success.
            state.markStatusAttempted();
            state.save();

            tmsUpdateUtc = logUploader.fetchConfigUpdate(properties, state);

            state.markStatusUpdated();
            state.save();

            applyTmsUpdateDates(state, properties);
        }

        if (!state.isTerminalState())
        {
            parameters.add("RESULT", "False");
            parameters.addError(ConfigurationErrorCode.TerminalDisabled.getErrorString());

            return parameters;
        }

        // A forced download is requested either through the argument or through the forceTmsUpdate
        // field. The field is cleared only after a download succeeds.
        if (state.isTerminalState() && (state.isConfigUpdateDue() || forceTmsUpdate || this.forceTmsUpdate))
        {
            // Delete old TMS file from cache
            File cacheDir = context.getCacheDir();

            // Cached response XML files are removed before the download. If any file cannot be
            // deleted, the update is aborted with TmsUpdateFailed.
            File[] files = cacheDir.listFiles((dir, name) -> name.contains("response") && name.contains(".xml"));
            for (File file : files)
            {
                if (!file.delete())
                {
                    throw new ConfigurationException(ConfigurationErrorCode.TmsUpdateFailed);
                }
            }

            tmsUpdateUtc = logUploader.downloadConfigUpdate(properties, state, context, fullTmsUpdate);

            this.forceTmsUpdate = false;
            state.setTerminalState(true);
            properties.commit();
            properties.setTmsUpdated(true);
            state.resetAfterConfigUpdate();
            state.save();

            if (isInitialised())
            {
                applyConfiguration();
            }
        }

        parameters.add("RESULT", "True");

        if (tmsUpdateUtc != null)
        {
            parameters.add("DATE_TIME_FORMAT", "yyyyMMddHHmmss");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            parameters.add("TMS_UPDATE_UTC", sdf.format(tmsUpdateUtc));

            Date now = new Date();
            // 30 * 60000 ms is 30 minutes. A larger clock difference is only logged and does not
            // change the result.
            if (Math.abs(tmsUpdateUtc.getTime() - now.getTime()) > 30 * 60000) {
                Timber.w("Warning: mismatch between client time and TMS time, this might " +
                        "cause unexpected behaviour. TMS time: %s Client time: %s",
                        sdf.format(tmsUpdateUtc), sdf.format(now));
            }
        }

        return parameters;
    }

    private void applyTmsUpdateDates(TmsState state, ChipDnaMobileProperties properties)
    {
        // When the state gives no capture window at all, the session's capture dates are cleared.
        if (state.getLogCaptureBeginUtc() == null && state.getLogCaptureEndUtc() == null)
        {
            logUploadManager.setCaptureDates(null, null, properties);
            return;
        }

        Date now = new Date();
        // A missing bound defaults to now. For example, with only an end date given, the window
        // runs from now to that end.
        Date logCaptureBegin = state.getLogCaptureBeginUtc() != null ? state.getLogCaptureBeginUtc() : now;
        Date logCaptureEnd = state.getLogCaptureEndUtc() != null ? state.getLogCaptureEndUtc() : now;

        // Rolling happens only when isOutOfRange reports a change, before the new dates are
        // stored.
        if (ChipDnaMobileUtils.isOutOfRange(now, logCaptureBegin, logCaptureEnd, logUploadManager.getCaptureBegin(), logUploadManager.getCaptureEnd())) {
            fileLogger.forceRoll();
        }

        logUploadManager.setCaptureDates(logCaptureBegin, logCaptureEnd, properties);
    }

    /**
     * Returns the stored information of the transaction identified by USER_REFERENCE.
     * @param params is a set of key / value pairs
     * @return the API response as a chipDNA Mobile Parameters collection
     */
    @Override
    public synchronized Parameters startDiagnostics(Parameters params) {
        // Synchronized on this manager, so concurrent calls to this method run one at a time;
        // getStatus does not take this lock. A null request is treated as empty and so fails the
        // USER_REFERENCE check. Log lines here are tagged getTransactionInformation.
        Parameters response = new Parameters();
        try{
            if(params==null) params = new Parameters();
            Timber.i("getTransactionInformation: %s", params.describe());

            // The application identifier is checked before the request, so a missing identifier is
            // reported even when USER_REFERENCE is also absent.
            if (this.properties.getApplicationIdentifier() == null || this.properties.getApplicationIdentifier().length() < 1)
            {
                response.add("RESULT", "False");
                response.addError(ChipDnaMobileErrorCode.ApplicationIdentifierInvalid.getErrorString());
                return response;
            }

            // Required Fields
            String UserReference = params.getValue("USER_REFERENCE");
            if (UserReference == null || UserReference.length() == 0)
            {
                response.add("RESULT", "False");
                response.addError(TransactionErrorCode.UserReferenceMissing.getErrorString());

                Timber.i("getTransactionInformation response: %s", response.describe());
                return response;
            }

            ChipDnaDatabase db = ChipDnaDatabase.getInstance();
            TransactionRegisterEntry entry = null;
            try
            {
                entry = db.getTransactionByUserReference(UserReference);
            }
            catch (ChipDnaMobileException e)
            {
                // Lookup failures report the database's own error code. TransactionNotFound is
                // kept for a lookup that returns no entry.
                response.add("RESULT", "False");
                response.addError(e.getChipDnaMobileErrorCode().getErrorString());

                Timber.i("getTransactionInformation response: %s", response.describe());
                return response;
            }

            if (entry == null)
            {
                response.add("RESULT", "False");

                response.addError(TransactionErrorCode.TransactionNotFound.getErrorString());

                Timber.i("getTransactionInformation response: %s", response.describe());

                return response;
            }

            // User Reference
            response.add("USER_REFERENCE", entry.getUserReference());

            //Transaction Amount
            if( (entry.getTransactionType() != TransactionRegisterEntry.TransactionType.AccountVerification) )
            {
                if (entry.getCurrency() != null)
                {
                    response.add("CURRENCY", entry.getCurrency().getCharCode());
                }
                if(entry.getTransactionDetails()!=null){
                    if (!entry.getTransactionDetails().isAmountHidden()) {
                        response.add("AMOUNT", entry.getAmount());
                        if (entry.getTransactionType() != TransactionRegisterEntry.TransactionType.Refund) {
                            response.add("TIP_AMOUNT", entry.getGratuity());
                        }
                    }
                }else{
                    response.add("AMOUNT", entry.getAmount());
                    if (entry.getTransactionType() != TransactionRegisterEntry.TransactionType.Refund) {
                        response.add("TIP_AMOUNT", entry.getGratuity());
                    }
                }
            }

            // Environment
            response.add("ENVIRONMENT", entry.getEnvironment());

            // PAR
            if (entry.getTransactionDetails() != null && entry.getTransactionDetails().getPar() != null)
            {
                response.add("PAR", entry.getTransactionDetails().getPar());
            }

            // Transaction State
            switch (entry.getTransactionState())
            {
                case Authorised:
                    response.add("TRANSACTION_STATE", "UNCOMMITTED");
                    break;
                case PartiallyConfirmed:
                    response.add("TRANSACTION_STATE", "PARTIALLY_COMMITTED");
                    break;
                case Confirmed:
                    response.add("TRANSACTION_STATE", "COMMITTED");
                    break;
                case Voided:
                    response.add("TRANSACTION_STATE", "VOIDED");
                    break;
                case Delayed:
                    response.add("TRANSACTION_STATE", "DELAYED");
                    break;
            }

            // Transaction Type
            if (entry.getTransactionType() == TransactionRegisterEntry.TransactionType.Sale)
            {
                response.add("TRANSACTION_TYPE", "SALE");
            }
            else if (entry.getTransactionType() == TransactionRegisterEntry.TransactionType.Refund)
            {
                response.add("TRANSACTION_TYPE", "REFUND");
            }

            // Transaction Result
            switch (entry.getResult())
            {
                case Approved:
                    response.add("TRANSACTION_RESULT", "APPROVED");
                    break;
                case Declined:
                    response.add("TRANSACTION_RESULT", "DECLINED");
                    break;
                case PartialApproval:
                    response.add("TRANSACTION_RESULT", "PARTIALLY_APPROVED");
                    break;
                case Voided:
                    response.add("TRANSACTION_RESULT", "VOIDED");
                    break;
            }

            // Offline Status
            if (entry.getOfflineEntry() != null)
            {
                // Any offline state other than Failed is reported as OFFLINE_PENDING.
                response.add("OFFLINE_STATUS", (entry.getOfflineEntry().getState() == OfflineQueueEntry.OfflineRequestState.Failed ? "OFFLINE_FAILED" : "OFFLINE_PENDING"));

                // Offline request errors
                if (entry.getOfflineEntry().getErrors() != null && !entry.getOfflineEntry().getErrors().isEmpty()) {
                    response.add("OFFLINE_REQUEST_ERRORS", entry.getOfflineEntry().getErrorsAsText());
                }
            }

            // Linked Refund Transactions
            if (entry.getLinkedRefunds() != null && !entry.getLinkedRefunds().isEmpty()) {
                response.add("LINKED_REFUND_REFERENCES", entry.joinLinkedRefunds());
            }

            // Fields from transaction details
            if (entry.getTransactionDetails() != null)
            {
                // Card Hashes
                if (entry.getTransactionDetails().getCardHashes() != null && !entry.getTransactionDetails().getCardHashes().isEmpty()) {
                    response.add("CARD_HASH_COLLECTION", ChipDnaMobileSerializer.serializeCardHashes(entry.getTransactionDetails().getCardHashes()));
                }
                // Card Reference
                if (entry.getTransactionDetails().getCardReference() != null && entry.getTransactionDetails().getCardReference().length() > 0)
                {
                    response.add("CARD_REFERENCE", entry.getTransactionDetails().getCardReference());
                }
                // Transaction Id
                if (entry.getTransactionDetails().getTransactionId() != null)
                {
                    response.add("TRANSACTION_ID", entry.getTransactionDetails().getTransactionId());
                }
                // Customer Vault Id
                if (entry.getTransactionDetails().getCustomerVaultId() != null)
                {
                    response.add("CUSTOMER_VAULT_ID", entry.getTransactionDetails().getCustomerVaultId());
                }
                // Transaction Date Time
                if (entry.getTransactionDetails().getTransactionDateTime() != null)
                {
                    response.add("TRANSACTION_DATE_TIME", entry.getTransactionDetails().getTransactionDateTime());
                    response.add("TRANSACTION_DATE_TIME_UTC", DateUtil.toUtcSlash(entry.getTransactionDetails().getTransactionDateTime()));
                    // DATE_TIME_FORMAT is only present alongside the two date fields.
                    response.add("DATE_TIME_FORMAT", "dd/MM/yyyy HH:mm:ss");
                }
                //  CardEase Reference
                if (entry.getTransactionDetails().getCardEaseReference() != null)
                {
                    response.add("CARD_EASE_REFERENCE", entry.getTransactionDetails().getCardEaseReference());
                }

                // Merchant defined fields
                if (entry.getTransactionDetails().getMerchantDefinedFields() != null)
                {
                    for (Map.Entry<String,String> field : entry.getTransactionDetails().getMerchantDefinedFields().entrySet())
                    {
                        if (field.getKey() != null && field.getValue() != null)
                        {

                            // The key only has to contain MERCHANT_DEFINED_FIELD_, not start with
                            // it. Other keys are logged and dropped, and entries with a null key
                            // or value are skipped without a log line.
                            if (field.getKey().contains("MERCHANT_DEFINED_FIELD_"))
                            {
                                response.add(field.getKey(), field.getValue());
                            }
                            else {
                                Timber.i("Unexpected key in getMerchantDefinedFields: %s", field.getKey());
                            }
                        }
                    }
                }
            }

            // Completion State
            if (entry.getCompletionState() != null)
            {
                // Completion states other than these two add nothing.
                switch (entry.getCompletionState())
                {
                    case RequestProcessed:
                        response.add("OFFLINE_COMPLETION_STATE", "PROCESSED");
                        break;
                    case RequestDeleted:
                        response.add("OFFLINE_COMPLETION_STATE", "DELETED");
                        break;
                }
            }
            // Completion Date Time
            if (entry.getCompletionStateDateTime() != null)
            {
                response.add("OFFLINE_COMPLETION_DATETIME", DateUtil.hyphenToSlash(entry.getCompletionStateDateTime()));
            }

            Timber.i("getTransactionInformation response: %s", response.describe());

            return response;

        }catch(Exception exc){
            // The partly built response is discarded, so a failure never returns part of the
            // transaction fields.
            response = new Parameters();
            response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response.add("RESULT", "False");

            Timber.w(exc, "getTransactionInformation response: %s", response.describe());

            return response;
        }
    }

    /**
     * These names decide which request keys count as filters. A field added to getStatus must also
     * be listed here, otherwise asking for it with "True" neither turns filtering on nor lets it
     * through once filtering is on. PAYMENT_PLATFORM_TEST is not listed, so it never turns
     * filtering on.
     */
    private String[] getStatusFieldNames()
    {
        return new String[] {
                "CHIPDNA_STATUS",
                "PIN_PAD_NAME",
                "PIN_PAD_CONNECTION_TYPE",
                "PIN_PAD_IP_ADDRESS",
                "PIN_PAD_IP_PORT",
                "MERCHANT_DISPLAY_NAME",
                "VERSION_INFORMATION",
                "ENVIRONMENT",
                "PAYMENT_DEVICE_STATUS",
                "REQUEST_QUEUE_STATUS",
                "TMS_STATUS",
                "TERMINAL_STATUS",
                "APPLICATION_IDENTIFIER",
                "LINKED_REFUNDS_SUPPORTED",
                "STANDALONE_REFUNDS_SUPPORTED",
                "CASH_TRANSACTIONS_SUPPORTED",
                "CHEQUE_TRANSACTIONS_SUPPORTED",
                "TRANSACTION_HISTORY_SUPPORTED",
                "REFUND_OPERATOR_PIN_SUPPORTED",
                "EMAIL_RECEIPTING_SUPPORTED",
                "SMS_RECEIPTING_SUPPORTED",
                "TIPPING_SUPPORTED",
                "FIRMWARE_UPDATE_STATUS",
                "FIRMWARE_UPDATE_AVAILABLE",
                "OFFLINE_PROCESSING_SUPPORTED",
                "CLIENT_ID",
                "CLIENT_SECRET",
                "POS_GUID",
                "TAP_TO_MOBILE_POI_IDENTIFIER" };
    }

    /**
     * Filtering turns on only when some key from getStatusFieldNames carries "True", in any letter
     * case. Keys outside that list, or known keys with any other value, leave the full status in
     * place.
     */
    private boolean hasFilteredStatusRequest(Parameters params)
    {
        List<String> validTags = Arrays.asList(getStatusFieldNames());

        for (Parameter param : params.toList())
        {
            if ("True".equalsIgnoreCase(param.getValue()) && validTags.contains(param.getKey()))
            {
                Timber.i("getStatus is filtering");
                return true;
            }
        }
        return false;
    }

    /**
     * With no filter every field passes. With a filter, a field passes only when the request holds
     * it as "True" and it is a known status name. Callers still apply their own availability
     * checks, so a requested field can be absent.
     */
    protected boolean shouldIncludeStatusField(boolean hasFilter, Parameters params, String fieldName)
    {
        if (!hasFilter) return true;

        List<String> validTags = Arrays.asList(getStatusFieldNames());

        if ("True".equalsIgnoreCase(params.getValue(fieldName)) && validTags.contains(fieldName))
        {
            Timber.i("getStatus is filtering for: %s", fieldName);
            return true;
        }
        return false;
    }

    // A status request goes to a connected payment device only.
    private boolean shouldRefreshPaymentDeviceStatus()
    {
        return pinPad != null && pinPad.isConnected();
    }

    /**
     * Returns the status of the chipDNA Mobile Service. When any known status field is requested
     * with "True", only the requested fields are returned.
     * @param params is a set of key / value pairs
     * @return the API response as a chipDNA Mobile Parameters collection
     */
    @Override
    public Parameters getStatus(Parameters params)
    {
        Parameters response = new Parameters();
        boolean hasFilter = true;
        try
        {
            if(params==null) params = new Parameters();
            Timber.i("getStatus: %s", params.describe());

            response.add("RESULT", "True");

            // An empty request skips the scan and returns every available field.
            if (params.toList().isEmpty() || !hasFilteredStatusRequest(params))
            {
                hasFilter = false;
            }

            if (shouldIncludeStatusField(hasFilter, params, "CHIPDNA_STATUS"))
            {
                response.add("CHIPDNA_STATUS", ChipDnaMobileStatusHolder.getStatusName());
            }
            if (shouldIncludeStatusField(hasFilter, params, "VERSION_INFORMATION"))
            {
                response.add("VERSION_INFORMATION", ChipDnaMobileSerializer.serialize(getVersionInformation()));
            }
            if (shouldIncludeStatusField(hasFilter, params, "ENVIRONMENT"))
            {
                // The development setting takes precedence over the live flag. Anything neither
                // development nor live is reported as STAGING.
                if (properties.isDevelopmentEnvironment())
                {
                    response.add("ENVIRONMENT", "DEV");
                }
                else
                {
                    response.add("ENVIRONMENT", properties.isLiveEnvironment() ? "LIVE" : "STAGING");
                }
            }
            if (shouldIncludeStatusField(hasFilter, params, "PIN_PAD_NAME") && properties.getPinPadName() != null && !properties.getPinPadName().isEmpty())
            {
                response.add("PIN_PAD_NAME", properties.getPinPadName());
            }
            if (properties.getPinPadConnectionType() != null && !properties.getPinPadConnectionType().isEmpty())
            {
                if (shouldIncludeStatusField(hasFilter, params, "PIN_PAD_CONNECTION_TYPE"))
                {
                    response.add("PIN_PAD_CONNECTION_TYPE", properties.getPinPadConnectionType());
                }
                // The address and port are reported only for a TCP/IP connection, matched ignoring
                // case, and only when a connection type is set, whether or not
                // PIN_PAD_CONNECTION_TYPE itself was requested.
                if ("TCPIP_CONNECTION_TYPE".equalsIgnoreCase(properties.getPinPadConnectionType()))
                {
                    if (shouldIncludeStatusField(hasFilter, params, "PIN_PAD_IP_ADDRESS"))
                    {
                        response.add("PIN_PAD_IP_ADDRESS", properties.getPinPadIpAddress());
                    }
                    if (shouldIncludeStatusField(hasFilter, params, "PIN_PAD_IP_PORT"))
                    {
                        response.add("PIN_PAD_IP_PORT", properties.getPinPadIpPort());
                    }
                }
            }
            if (shouldIncludeStatusField(hasFilter, params, "APPLICATION_IDENTIFIER") && properties.getApplicationIdentifier() != null)
            {
                response.add("APPLICATION_IDENTIFIER", properties.getApplicationIdentifier());
            }
            // Each capability flag is added only when true, so a missing key means either
            // unsupported or not requested. "False" is never written for these.
            if (shouldIncludeStatusField(hasFilter, params, "LINKED_REFUNDS_SUPPORTED") && properties.isLinkedRefundsSupported())
            {
                response.add("LINKED_REFUNDS_SUPPORTED", "True");
            }
            if (shouldIncludeStatusField(hasFilter, params, "STANDALONE_REFUNDS_SUPPORTED") && properties.isStandaloneRefundsSupported())
            {
                response.add("STANDALONE_REFUNDS_SUPPORTED", "True");
            }
            if (shouldIncludeStatusField(hasFilter, params, "CASH_TRANSACTIONS_SUPPORTED") && properties.isCashTransactionsSupported())
            {
                response.add("CASH_TRANSACTIONS_SUPPORTED", "True");
            }
            if (shouldIncludeStatusField(hasFilter, params, "CHEQUE_TRANSACTIONS_SUPPORTED") && properties.isChequeTransactionsSupported())
            {
                response.add("CHEQUE_TRANSACTIONS_SUPPORTED", "True");
            }
            if (shouldIncludeStatusField(hasFilter, params, "TRANSACTION_HISTORY_SUPPORTED") && properties.isTransactionHistorySupported())
            {
                response.add("TRANSACTION_HISTORY_SUPPORTED", "True");
            }
            if (shouldIncludeStatusField(hasFilter, params, "OFFLINE_PROCESSING_SUPPORTED") && properties.isOfflineProcessingSupported())
            {
                response.add("OFFLINE_PROCESSING_SUPPORTED", "True");
            }
            if (shouldIncludeStatusField(hasFilter, params, "REFUND_OPERATOR_PIN_SUPPORTED") && properties.isRefundOperatorPinSupported())
            {
                response.add("REFUND_OPERATOR_PIN_SUPPORTED", "True");
            }
            // Only Both or Central receipt sources count as email receipting support; any other
            // source leaves the key out.
            if (shouldIncludeStatusField(hasFilter, params, "EMAIL_RECEIPTING_SUPPORTED")
                    && (properties.getEmailReceiptSource() == ReceiptSourceEnum.Both || properties.getEmailReceiptSource() == ReceiptSourceEnum.Central))
            {
                response.add("EMAIL_RECEIPTING_SUPPORTED", "True");
            }
            if (shouldIncludeStatusField(hasFilter, params, "SMS_RECEIPTING_SUPPORTED")
                    && (properties.getSmsReceiptSource() == ReceiptSourceEnum.Both || properties.getSmsReceiptSource() == ReceiptSourceEnum.Central))
            {
                response.add("SMS_RECEIPTING_SUPPORTED", "True");
            }
            if (shouldIncludeStatusField(hasFilter, params, "TIPPING_SUPPORTED"))
            {
                // Tipping types other than the three listed add nothing. A null tipping type makes
                // the switch throw NullPointerException, which the outer catch turns into
                // UnexpectedChipDnaError for the whole call.
                switch (properties.getTippingType())
                {
                    case OnDevice:
                        response.add("TIPPING_SUPPORTED", "ON_DEVICE_TIPPING");
                        break;
                    case EndOfDay:
                        response.add("TIPPING_SUPPORTED", "END_OF_DAY");
                        break;
                    case Both:
                        response.add("TIPPING_SUPPORTED", "BOTH");
                        break;
                }
            }
            if (shouldIncludeStatusField(hasFilter, params, "MERCHANT_DISPLAY_NAME") && properties.getMerchantDisplayName() != null)
            {
                response.add("MERCHANT_DISPLAY_NAME", properties.getMerchantDisplayName());
            }
            if (shouldIncludeStatusField(hasFilter, params, "PAYMENT_DEVICE_STATUS") && pinPad != null)
            {
                // Refresh the device status while idle
                if (ChipDnaMobileStatusHolder.getStatus() == ChipDnaMobileStatusEnum.Idle && shouldRefreshPaymentDeviceStatus())
                {
                    pinPad.requestStatus();
                }
                response.add("PAYMENT_DEVICE_STATUS", ChipDnaMobileSerializer.serializeDeviceStatus(pinPad.getDeviceStatus()));
            }

            // Firmware update
            PinPad pad = pinPad;
            // Both firmware fields are omitted when there is no pin pad or its device name is
            // empty. FIRMWARE_UPDATE_STATUS is added only when an update is available, while
            // FIRMWARE_UPDATE_AVAILABLE is always "True" or "False" here.
            if (pad != null && !pad.getDeviceStatus().getName().isEmpty())
            {
                FirmwareUpdateProperty firmwareUpdate = new FirmwareUpdateProperty(pinPad.getDeviceStatus().getName());
                if (shouldIncludeStatusField(hasFilter, params, "FIRMWARE_UPDATE_STATUS") && firmwareUpdate.isFirmwareUpdateAvailable())
                {
                    response.add("FIRMWARE_UPDATE_STATUS", ChipDnaMobileSerializer.serialize(firmwareUpdate.getFirmwareUpdateStatus()));
                }
                if (shouldIncludeStatusField(hasFilter, params, "FIRMWARE_UPDATE_AVAILABLE"))
                {
                    response.add("FIRMWARE_UPDATE_AVAILABLE", firmwareUpdate.isFirmwareUpdateAvailable() ? "True" : "False");
                }
            }

            if (shouldIncludeStatusField(hasFilter, params, "REQUEST_QUEUE_STATUS"))
            {
                try
                {
                    response.add("REQUEST_QUEUE_STATUS", ChipDnaMobileSerializer.serialize(lockManager.getRequestQueueStatus()));
                }
                catch (ChipDnaMobileException e)
                {
                    // A queue-status failure only adds an error. RESULT stays "True" and the
                    // fields already added are kept.
                    response.addError(e.getChipDnaMobileErrorCode().getErrorString());
                }
            }
            if (shouldIncludeStatusField(hasFilter, params, "TMS_STATUS"))
            {
                response.add("TMS_STATUS", ChipDnaMobileSerializer.serialize(TmsState.getInstance().toTmsStatus()));
            }
            // This check ignores hasFilter. The platform status is added whenever
            // PAYMENT_PLATFORM_TEST is "True", filtered or not, and it is never part of a default
            // response.
            if (params.containsKey("PAYMENT_PLATFORM_TEST") && "True".equalsIgnoreCase(params.getValue("PAYMENT_PLATFORM_TEST")))
            {
                response.add("PAYMENT_PLATFORM_STATUS", ChipDnaMobileSerializer.serialize(checkPaymentPlatformStatus()));
            }
            if (shouldIncludeStatusField(hasFilter, params, "TERMINAL_STATUS"))
            {
                response.add("TERMINAL_STATUS", ChipDnaMobileSerializer.serialize(buildTerminalStatus()));
            }
            if (shouldIncludeStatusField(hasFilter, params, "CLIENT_ID") && properties.getClientId() != null && !properties.getClientId().isEmpty())
            {
                response.add("CLIENT_ID", properties.getClientId());
            }
            if (shouldIncludeStatusField(hasFilter, params, "CLIENT_SECRET") && properties.getClientSecret() != null && !properties.getClientSecret().isEmpty())
            {
                response.add("CLIENT_SECRET", properties.getClientSecret());
            }
            if (shouldIncludeStatusField(hasFilter, params, "POS_GUID") && properties.getPosGuid() != null)
            {
                response.add("POS_GUID", properties.getPosGuid());
            }
            if (shouldIncludeStatusField(hasFilter, params, "TAP_TO_MOBILE_POI_IDENTIFIER") && properties.getTapToMobilePoiIdentifier() != null)
            {
                response.add("TAP_TO_MOBILE_POI_IDENTIFIER", properties.getTapToMobilePoiIdentifier());
            }

            // The log copy masks CLIENT_SECRET and TERMINAL_STATUS; the returned response still
            // holds their real values.
            Timber.i("getStatus response: %s", describeStatusForLog(response));

            return response;
        }
        catch(Exception exc){
            // Any other exception discards everything gathered so far, so the caller gets only the
            // error and RESULT "False".
            response = new Parameters();
            response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response.add("RESULT", "False");

            Timber.w(exc, "getStatus response: %s", response.describe());

            return response;
        }
    }

    /**
     * Builds a separate Parameters for logging, so the response passed in is left unchanged.
     * Matching is by exact key, so a field added under any other name is logged in full.
     */
    private String describeStatusForLog(Parameters response)
    {
        Parameters logged = new Parameters();
        for (Parameter param : response.toList())
        {
            if ("CLIENT_SECRET".equals(param.getKey()) || "TERMINAL_STATUS".equals(param.getKey()))
            {
                logged.add(param.getKey(), "****");
            }
            else
            {
                logged.add(param.getKey(), param.getValue());
            }
        }
        return logged.describe();
    }

    /**
     * Reports the configured merchant accounts; log lines here are tagged getMerchantData. A
     * registration-required terminal is refused only when it also has a non-empty API key; without
     * one the call goes on to ensureConfigured.
     */
    @Override
    public Parameters startPrint(Parameters params)
    {
        Parameters response = new Parameters();
        try
        {
            if(params==null) params = new Parameters();
            Timber.i("getMerchantData: %s", params.describe());

            if (properties.isRegistrationRequired() && properties.getApiKey() != null && properties.getApiKey().length() > 0)
            {
                response.add("RESULT", "False");
                response.addError(TransactionErrorCode.RegistrationRequired.getErrorString());

                Timber.i("getMerchantData response: %s", response.describe());

                return response;
            }

            // Configuration problems surface as ConfigurationException and are reported with their
            // own error code by the first handler below.
            ensureConfigured();

            // Get the current list of merchant accounts
            response.add("MERCHANT_DATA", ChipDnaMobileSerializer.serialize(buildMerchantData()));
            response.add("RESULT", "True");

            Timber.i("getMerchantData response: %s", response.describe());

            return response;

        } catch (ConfigurationException e)
        {
            // This handler is listed before the general one so configuration failures keep their
            // own error code instead of UnexpectedChipDnaError.
            response = new Parameters();
            response.addError(e.getErrorCode().getErrorString());
            response.add("RESULT", "False");

            Timber.i("getMerchantData response: %s", response.describe());

            return response;
        }
        catch(Exception exc){
            response = new Parameters();
            response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response.add("RESULT", "False");

            Timber.w(exc, "getMerchantData response: %s", response.describe());

            return response;
        }
    }

    /**
     * Converts every configured merchant account into the Merchant form, in the order the accounts
     * are listed.
     */
    private MerchantData buildMerchantData()
    {
        // Get the current list of merchant accounts
        MerchantAccountList accounts = properties.getMerchantAccounts();
        ArrayList<Merchant> merchants = new ArrayList<Merchant>();

        for (MerchantAccount account : accounts.merchantAccounts)
        {
            Merchant merchant = new Merchant();
            merchant.setNumber(account.getMerchantDetails().getNumber());
            merchant.setName(account.getMerchantDetails().getContent());
            merchant.setCurrencies(account.currencies);

            ArrayList<TransactionTypeID> transactionTypes = new ArrayList<TransactionTypeID>();
            for (MerchantTransactionType mtt : account.transactionTypes)
            {
                // Transaction type codes that fromCode cannot map are dropped rather than added as
                // null.
                if (TransactionTypeID.fromCode(mtt.getTransactionTypeId()) != null)
                {
                    transactionTypes.add(TransactionTypeID.fromCode(mtt.getTransactionTypeId()));
                }
            }
            merchant.setTransactionTypes(transactionTypes);

            ArrayList<CardSchemeID> cardSchemes = new ArrayList<CardSchemeID>();
            for (MerchantCardScheme mcs : account.cardSchemes)
            {
                cardSchemes.add(mcs.getCardSchemeId());
            }
            merchant.setCardSchemes(cardSchemes);
            // The category code is passed to padLeft with '0' and width 4.
            merchant.setCategoryCode(ChipDnaMobileUtils.padLeft(account.getMerchantDetails().getCategoryCodeValue(), '0', 4));

            merchants.add(merchant);
        }

        return new MerchantData(merchants);
    }

    /**
     * Gathers terminal identity and credentials from properties; getStatus masks this object in
     * its log line.
     */
    private TerminalStatus buildTerminalStatus()
    {
        TerminalStatus terminalStatus = new TerminalStatus();
        // Use the TID
        terminalStatus.setTerminalId(this.properties.getTerminalId());
        terminalStatus.setSerialNumber(this.properties.getSerialNumber());
        terminalStatus.setTransactionKey(this.properties.getTransactionKey());
        terminalStatus.setApiKey(this.properties.getApiKey());
        terminalStatus.setWebMisUserName(this.properties.getWebMisUserName());
        terminalStatus.setWebMisPassword(this.properties.getWebMisPassword());

        return terminalStatus;
    }

    private PaymentPlatformStatus checkPaymentPlatformStatus() {
        if (paymentPlatformStatus != null) {
            Random rand = new Random();
            // The cache lifetime is the configured expiry plus a random 1 to 30 seconds, so cached
            // checks do not all expire at the same moment. For example, 300 configured gives 301
            // to 330 seconds.
            int paymentPlatformStatusExpirySeconds = properties.getPaymentPlatformStatusExpirySeconds() + rand.nextInt(30) + 1;
            DateFormat dateFormat = new SimpleDateFormat(paymentPlatformStatus.getPaymentPlatformStatusCheckDateTimeFormat(), Locale.US);
            try {
                Date lastCheckDateTime = dateFormat.parse(paymentPlatformStatus.getPaymentPlatformStatusCheckDateTime());
                // The cached status is reused only while its age in milliseconds is below the
                // lifetime. For example, 330 seconds allows up to 329999 ms since the last check.
                if ((paymentPlatformStatusExpirySeconds * 1000) > (new Date().getTime() - lastCheckDateTime.getTime())) {
                    return paymentPlatformStatus;
                }
            } catch (ParseException ex) {
                // An unparsable check time is logged, and a fresh online check follows as if
                // nothing were cached.
                Timber.w(ex);
            }
        }

        // This local shadows the cached field until the final assignment replaces the field.
        PaymentPlatformStatus paymentPlatformStatus = new PaymentPlatformStatus();
        RequestResponse requestResponse = new OnlineRequestClient(properties).send();
        if (requestResponse.getOnlineResult() == OnlineResult.Approved) {
            paymentPlatformStatus.setState(PaymentPlatformStatus.PaymentPlatformState.Available);
        } else {
            paymentPlatformStatus.setState(PaymentPlatformStatus.PaymentPlatformState.Unavailable);
            // Errors are attached only when the response carries some, so an Unavailable status
            // may have no error list.
            if (!requestResponse.getErrorCodes().isEmpty()) {
                List<String> errorsList = new ArrayList<>();
                for (AbstractChipDnaMobileErrorCode error : requestResponse.getErrorCodes()) {
                    errorsList.add(error.getErrorString());
                }
                paymentPlatformStatus.setErrors(errorsList);
            }
        }
        paymentPlatformStatus.setLocalDateTime(requestResponse.getLocalDateTime());
        paymentPlatformStatus.setLocalDateTimeFormat(requestResponse.getLocalDateTimeFormat());

        String checkDateTime = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date().getTime());
        String checkDateTimeFormat = "yyyy-MM-dd-HH-mm-ss";
        paymentPlatformStatus.setPaymentPlatformStatusCheckDateTime(checkDateTime);
        paymentPlatformStatus.setPaymentPlatformStatusCheckDateTimeFormat(checkDateTimeFormat);

        // The new status becomes the cache used by the next call.
        return this.paymentPlatformStatus = paymentPlatformStatus;
    }


    private VersionInformation getVersionInformation() {
        return new VersionInformation(ChipDnaMobileProperties.getSoftwareName(),
                ChipDnaMobileProperties.getSoftwareVersion(),
                ChipDnaMobileProperties.getSoftwareVersionName());
    }

    @Override
    public synchronized Parameters startAuthorize(Parameters requestParams) {
        Parameters authoriseResult = new Parameters();
        try {
            // A null request is logged as an empty Parameters. The request is not otherwise read
            // here.
            Timber.i("getAvailableCurrencies: %s", (requestParams == null ? new Parameters() : requestParams).describe());
            try {
                // A configuration failure returns its own error code instead of the generic
                // unexpected error.
                ensureConfigured();
            } catch (ConfigurationException e) {
                authoriseResult.add("RESULT", "False");
                authoriseResult.addError(e.getErrorCode().getErrorString());
                return authoriseResult;
            }

            authoriseResult.add("AVAILABLE_CURRENCIES", ChipDnaMobileSerializer.serialize(properties.getAvailableCurrencies()));
            authoriseResult.add("RESULT", "True");
            Timber.i("getAvailableCurrencies response: %s", authoriseResult.describe());
            return authoriseResult;
        } catch (Exception ex) {
            Parameters failedResponse = new Parameters();
            failedResponse.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            failedResponse.add("RESULT", "False");
            Timber.w(ex, "getAvailableCurrencies response: %s", failedResponse.describe());
            return failedResponse;
        }
    }

    @Override
    public synchronized Parameters startReversal(Parameters requestParams) {

        Parameters reversalParams = new Parameters();
        try {
            // Use a default set of parameters, if none set
            Parameters request = (requestParams == null) ? new Parameters() : requestParams;
            // The payment device point of interaction is on when the key is absent. Any value
            // other than "True" (case-insensitive) turns it off. Tap to mobile is the reverse: off
            // unless "True".
            boolean enablePaymentDevicePoi = !request.containsKey("PAYMENT_DEVICE_POI") || "True".equalsIgnoreCase(request.getValue("PAYMENT_DEVICE_POI"));
            boolean enableTapToMobilePoi = request.containsKey("TAP_TO_MOBILE_POI") && "True".equalsIgnoreCase(request.getValue("TAP_TO_MOBILE_POI"));

            // At least one point of interaction must be enabled.
            if (!enablePaymentDevicePoi && !enableTapToMobilePoi) {
                reversalParams.add("RESULT", "False");
                reversalParams.addError(ChipDnaMobileErrorCode.NoPoiSelected.getErrorString());
                Timber.i("connectAndConfigure response: %s", reversalParams.describe());
                return reversalParams;
            }

            if (request.containsKey("FORCE_TMS_UPDATE") && request.getValue("FORCE_TMS_UPDATE").equals("True") && properties.isTmsUpdateRestricted()) {
                Timber.i("connectAndConfigure: Removing Force TMS Update = True from request");
                request.remove("FORCE_TMS_UPDATE");
            }
            Timber.i("connectAndConfigure: %s", request.describe());
            int requestedBluetoothScanTimeoutInMillis = 0;
            if (request.containsKey("BLE_SCAN_TIME")) {
                if (!ChipDnaMobileUtils.isValidDays(request.getValue("BLE_SCAN_TIME"))) {
                    reversalParams.add("RESULT", "False");
                    reversalParams.addError(ChipDnaMobileErrorCode.BLEScanTimeValueInvalid.getErrorString());
                    Timber.i("connectAndConfigure response: %s", reversalParams.describe());
                    return reversalParams;
                }

                // The value is in seconds and is converted to milliseconds. For example, "10"
                // becomes 10000. When the key is absent, 0 is passed.
                requestedBluetoothScanTimeoutInMillis = Integer.parseInt(request.getValue("BLE_SCAN_TIME")) * 1000;
            }

            if (properties.getApplicationIdentifier() == null || properties.getApplicationIdentifier().isEmpty()) {
                reversalParams.add("RESULT", "False");
                reversalParams.addError(ChipDnaMobileErrorCode.ApplicationIdentifierInvalid.getErrorString());
                Timber.i("connectAndConfigure response: %s", reversalParams.describe());
                return reversalParams;
            }
            // Without an API key, both the terminal id and the transaction key must be set.
            if (properties.getApiKey() == null || properties.getApiKey().isEmpty()) {
                if (properties.getCardEaseTerminalId() == null || properties.getCardEaseTerminalId().isEmpty()) {
                    reversalParams.add("RESULT", "False");
                    reversalParams.addError(ChipDnaMobileErrorCode.CardEaseTerminalId.getErrorString());
                    Timber.i("connectAndConfigure response: %s", reversalParams.describe());
                    return reversalParams;
                }
                if (properties.getTransactionKey() == null || properties.getTransactionKey().isEmpty()) {
                    reversalParams.add("RESULT", "False");
                    reversalParams.addError(ChipDnaMobileErrorCode.TransactionKey.getErrorString());
                    Timber.i("connectAndConfigure response: %s", reversalParams.describe());
                    return reversalParams;
                }
            }

            if (enablePaymentDevicePoi && (properties.getPinPadName() == null || properties.getPinPadName().isEmpty())) {
                reversalParams.add("RESULT", "False");
                reversalParams.addError(ChipDnaMobileErrorCode.PinPadNameInvalid.getErrorString());
                Timber.i("connectAndConfigure response: %s", reversalParams.describe());
                return reversalParams;
            }

            if (enableTapToMobilePoi) {
                if (!(context instanceof ChipDnaApplication)) {
                    reversalParams.add("RESULT", "False");
                    reversalParams.addError(ChipDnaMobileErrorCode.InvalidApplicationInstance.getErrorString());
                    Timber.i("connectAndConfigure response: %s", reversalParams.describe());
                    return reversalParams;
                }
                if (!((ChipDnaApplication)context).isTtmInitializedWithSuccess()) {
                    reversalParams.add("RESULT", "False");
                    reversalParams.addError(ChipDnaMobileErrorCode.FailedToInitializeTapToMobile.getErrorString());
                    Timber.i("connectAndConfigure response: %s", reversalParams.describe());
                    return reversalParams;
                }
                if (LocationUtils.isLocationPermissionNotGranted(context) || LocationUtils.isLocationServiceNotEnabled(context)) {
                    reversalParams.add("RESULT", "False");
                    // When both location problems apply, only the permission error is reported.
                    if(LocationUtils.isLocationPermissionNotGranted(context))
                        reversalParams.addError(ChipDnaMobileErrorCode.LocationPermissionsNotGranted.getErrorString());
                    else
                        reversalParams.addError(ChipDnaMobileErrorCode.LocationServiceNotEnabled.getErrorString());
                    Timber.i("connectAndConfigure response: %s", reversalParams.describe());
                    return reversalParams;
                }
                // Tap to mobile needs an API key even when the terminal id and transaction key
                // passed the check above.
                if (properties.getApiKey() == null || properties.getApiKey().isEmpty()) {
                    reversalParams.add("RESULT", "False");
                    reversalParams.addError(ChipDnaMobileErrorCode.ApiKeyMissing.getErrorString());
                    Timber.i("connectAndConfigure response: %s", reversalParams.describe());
                    return reversalParams;
                }

                // Tap to mobile requires a certificate fingerprint
                if (properties.getCertificateFingerprint() == null || properties.getCertificateFingerprint().isEmpty()) {
                    reversalParams.add("RESULT", "False");
                    reversalParams.addError(ChipDnaMobileErrorCode.CertificateFingerprintMissing.getErrorString());
                    Timber.i("connectAndConfigure response: %s", reversalParams.describe());
                    return reversalParams;
                }
            }

            boolean forceTMSUpdate = request.containsKey("FORCE_TMS_UPDATE") && "True".equalsIgnoreCase(request.getValue("FORCE_TMS_UPDATE"));
            boolean fullTMSUpdate = request.containsKey("FULL_TMS_UPDATE") && "True".equalsIgnoreCase(request.getValue("FULL_TMS_UPDATE"));
            // A firmware update is applied unless the caller explicitly passes "False". The next
            // flag records whether the key was passed at all.
            boolean applyFirmwareUpdate = !request.containsKey("APPLY_FIRMWARE_UPDATE") || !"False".equalsIgnoreCase(request.getValue("APPLY_FIRMWARE_UPDATE"));
            boolean applyFirmwareUpdateIsPassed = request.containsKey("APPLY_FIRMWARE_UPDATE");
            // Checking Idle and claiming the status under one lock ensures only one caller can
            // leave Idle. Any other caller gets AnotherOperationBeingProcessed.
            synchronized (ChipDnaMobileStatusHolder.lock) {
                if (ChipDnaMobileStatusHolder.getStatus() != ChipDnaMobileStatusEnum.Idle) {
                    reversalParams.add("RESULT", "False");
                    reversalParams.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                    Timber.i("connectAndConfigure response: %s", reversalParams.describe());
                    return reversalParams;
                } else {
                    ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.ConnectingToPinPad);
                }
            }

            // The work runs on a new thread. RESULT "True" below means it was started, not that it
            // finished, and the status stays ConnectingToPinPad on return from here.
            new Thread(new ConnectAndConfigureTask(forceTMSUpdate, fullTMSUpdate, requestedBluetoothScanTimeoutInMillis,
                    applyFirmwareUpdate, applyFirmwareUpdateIsPassed, enablePaymentDevicePoi, enableTapToMobilePoi)).start();

            reversalParams.add("RESULT", "True");
            Timber.i("connectAndConfigure response: %s", reversalParams.describe());
            return reversalParams;

        }
        catch (Exception ex) {
            Parameters failedResponse = new Parameters();
            failedResponse.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            failedResponse.add("RESULT", "False");
            Timber.w(ex, "connectAndConfigure response: %s", failedResponse.describe());
            return failedResponse;
        }
    }

    /**
     * This method is used to get card details using a Pin Pad device
     */
    @Override
    public Parameters startCardRead(Parameters requestParams) {
        Parameters result = new Parameters();
        // Use a default set of parameters, if none set
        Parameters request = (requestParams == null) ? new Parameters() : requestParams;
        Timber.i("getCardDetails: %s", request.describe());

        // The status is claimed before any checks, so the finally block must release it on every
        // failure.
        synchronized (ChipDnaMobileStatusHolder.lock) {
            if (ChipDnaMobileStatusHolder.getStatus() != ChipDnaMobileStatusEnum.Idle) {
                result.add("RESULT", "False");
                result.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                Timber.i("getCardDetails response: %s", result.describe());
                return result;
            } else {
                ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.GettingCardDetails);
            }
        }

        try {
            try {
                // Return a useful error if we aren't given a pin pad
                if (pinPad == null || pinPad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected) {
                    result.add("RESULT", "False");
                    if (pinPad != null && pinPad.deviceStatus.getStatus() == DeviceStatus.DeviceStatusEnum.DeviceStatusConnectedUnconfigured) {
                        result.addError(ConfigurationErrorCode.PinPadNotConfigured.getErrorString());

                        FirmwareUpdateProperty firmwareUpdateProperty = new FirmwareUpdateProperty(properties.getPinPadName());
                        if (firmwareUpdateProperty.isFirmwareUpdateAvailable() && firmwareUpdateProperty.isFirmwareUpdateCritical()) {
                            result.addError(ConfigurationErrorCode.FirmwareUpdateRequired.getErrorString());
                        }
                    } else {
                        result.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
                    }
                    Timber.i("getCardDetails response: %s", result.describe());
                    return result;
                }

                // Ensure software client has been registered, if required
                if (properties.isRegistrationRequired() && properties.getApiKey() != null && properties.getApiKey().length() > 0) {
                    result.add("RESULT", "False");
                    result.addError(TransactionErrorCode.RegistrationRequired.getErrorString());
                    Timber.i("getCardDetails response: %s", result.describe());
                    return result;
                }

                try {
                    // Apply any currency which is specified
                    String currency = request.getValue("CURRENCY");
                    // Without a requested currency, the active currency's code is used. The value
                    // can still be null when none is active, and it goes to validation as is.
                    if (currency == null || currency.isEmpty()) {
                        Currency activeCurrency = properties.getCurrency();
                        if (activeCurrency != null) {
                            currency = activeCurrency.getCharCode();
                        }
                    }
                    validateCurrency(PaymentMethod.Card, currency);
                    setCurrency(currency, PaymentMethod.Card);

                    // Properties are reloaded after setCurrency, so ensureConfigured,
                    // checkFirmwareUpdate and applyProperties work on freshly loaded values.
                    properties = ChipDnaMobileProperties.load();
                    ensureConfigured();
                    checkFirmwareUpdate();
                    pinPad.prepareDevice(properties);
                    pinPad.beginTransaction();


                    result.add("RESULT", "True");
                    Timber.i("getCardDetails response: %s", result.describe());
                } catch (ConfigurationException e) {
                    result.add("RESULT", "False");
                    result.addError(e.getErrorCode().getErrorString());
                    Timber.i("getCardDetails response: %s", result.describe());
                } catch (ChipDnaMobileException e) {
                    result.add("RESULT", "False");
                    result.addError(e.getChipDnaMobileErrorCode().getErrorString());
                    Timber.i("getCardDetails response: %s", result.describe());
                } catch (PaymentDeviceException e) {
                    result.add("RESULT", "False");
                    result.addError(e.getErrorCode().getErrorString());
                    Timber.i("getCardDetails response: %s", result.describe());
                }
            } catch (Exception ex) {
                // The result is replaced, so entries added before the failure are dropped.
                result = new Parameters();
                result.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
                result.add("RESULT", "False");
                Timber.w(ex, "getCardDetails response: %s", result.describe());
            }
        } finally {
            // This runs on every path after the status was claimed, including the early returns.
            // Any result other than "True" releases the status back to Idle, while success leaves
            // GettingCardDetails set.
            if (!result.containsKey("RESULT") || !"True".equalsIgnoreCase(result.getValue("RESULT"))) {
                synchronized (ChipDnaMobileStatusHolder.lock) {
                    ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
                }
            }
        }
        return result;
    }

    /**
     * Runs a card, cash or cheque transaction. Validation failures come back as RESULT False with
     * ERRORS and never throw. Only one operation runs at a time: the synchronized method guards
     * this instance, and the status holder's lock guards the shared status.
     */
    @Override
    public synchronized Parameters startTransaction(Parameters parameters) {
        // This is created before the status check so the finally block can always read RESULT from
        // it.
        Parameters receipt = new Parameters();
        PaymentMethod paymentMethod;
        TransactionTypeEnum type;
        Currency currency;
        String userReference;
        String saleAmount;
        String currencyString;
        String value;

        // A null argument is treated as an empty set, so validation reports the missing fields.
        if (parameters == null) {
            parameters = new Parameters();
        }

        Timber.i("startTransaction: %s", parameters.describe());
        // Checking and setting the status under one lock means two callers cannot both see Idle
        // and start together.
        synchronized (ChipDnaMobileStatusHolder.lock) {
            if (ChipDnaMobileStatusHolder.getStatus() != ChipDnaMobileStatusEnum.Idle) {
                receipt.add("RESULT", "False");
                receipt.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                Timber.i("startTransaction response: %s", receipt.describe());
                return receipt;
            } else {
                // From here on, the finally block returns the status to Idle unless RESULT ends up
                // True.
                ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.ProcessingTransaction);
            }
        }
        try {
            try {
                currency = null;
                // This first pass sets the method only so the currency check can use it. Unknown
                // values stay Card here and are rejected by the second pass further down.
                paymentMethod = PaymentMethod.Card;

                if (parameters.containsKey("PAYMENT_METHOD")) {
                    value = parameters.getValue("PAYMENT_METHOD");
                    if ("CASH".equalsIgnoreCase(value)) {
                        paymentMethod = PaymentMethod.Cash;
                    } else if ("CHEQUE".equalsIgnoreCase(value)) {
                        paymentMethod = PaymentMethod.Cheque;
                    }
                }

                saleAmount = parameters.getValue("AMOUNT");
                userReference = parameters.getValue("USER_REFERENCE");

                try {
                    properties = ChipDnaMobileProperties.getInstance();

                    // Do not run a transaction while a registration is still pending
                    if (properties.isRegistrationPending() && properties.getRegistrationKey() != null && properties.getRegistrationKey().length() > 0) {
                        receipt.add("RESULT", "False");
                        receipt.addError(TransactionErrorCode.RegistrationRequired.getErrorString());
                        Timber.i("startTransaction response: %s", receipt.describe());
                        return receipt;
                    }

                    ensureConfigured();
                    checkFirmwareUpdate();

                    currencyString = parameters.getValue("CURRENCY");
                    // With no CURRENCY given, the default currency is used. If there is no default
                    // either, the null or empty string goes to validateCurrency as it is.
                    if (currencyString == null || currencyString.isEmpty()) {
                        currency = properties.getDefaultCurrency();
                        if (currency != null) {
                            currencyString = currency.getCharCode();
                        }
                    }
                    validateCurrency(paymentMethod, currencyString);
                    setCurrency(currencyString, paymentMethod);

                    ChipDnaMobileUtils.validateUserReference(userReference);

                    // Missing-listener errors are collected together and returned in one receipt.
                    for (String missingListener : findMissingListeners(parameters)) {
                        receipt.addError(missingListener);
                    }
                    // This early return does not log a response, unlike the other failure paths.
                    if (receipt.getValue("ERRORS") != null && receipt.getValue("ERRORS").length() > 0) {
                        receipt.add("RESULT", "False");
                        return receipt;
                    }

                    if (parameters.containsKey("PAYMENT_METHOD")) {
                        value = parameters.getValue("PAYMENT_METHOD");
                        if ("CARD".equalsIgnoreCase(value)) {
                            paymentMethod = PaymentMethod.Card;
                        } else if ("CASH".equalsIgnoreCase(value)) {
                            if (!properties.isCashSupported()) {
                                throw new ConfigurationException(ConfigurationErrorCode.CashTransactionsNotSupported);
                            }
                            paymentMethod = PaymentMethod.Cash;
                        } else if ("CHEQUE".equalsIgnoreCase(value)) {
                            if (!properties.isChequeSupported()) {
                                throw new ConfigurationException(ConfigurationErrorCode.ChequeTransactionsNotSupported);
                            }
                            paymentMethod = PaymentMethod.Cheque;
                        } else {
                            throw new TransactionException(TransactionErrorCode.PaymentMethodInvalid);
                        }
                    } else {
                        // Writes into the caller's Parameters so later checks can read
                        // PAYMENT_METHOD without a null check.
                        parameters.add("PAYMENT_METHOD", "CARD");
                    }

                    if (parameters.containsKey("PAN_KEY_ENTRY")) {

                        // Only the exact string "True" turns on key entry.
                        boolean PANKeyEntry = parameters.getValue("PAN_KEY_ENTRY").equals("True");

                        if (PANKeyEntry && !properties.isPanKeyEntrySupported()) {
                            throw new ConfigurationException(ConfigurationErrorCode.PANKeyEntryTransactionsNotSupported);
                        }
                        if (PANKeyEntry && parameters.getValue("TIPPING_TYPE") != null) {
                            throw new ConfigurationException(ConfigurationErrorCode.PANKeyEntryTippingNotAllowed);
                        }
                        // This is a case-sensitive match, so only the upper-case "CARD" passes,
                        // including the value added above.
                        if (PANKeyEntry && !parameters.getValue("PAYMENT_METHOD").equals("CARD")) {
                            throw new ConfigurationException(ConfigurationErrorCode.PANKeyEntryWithoutCardNotAllowed);
                        }
                        if (PANKeyEntry && "True".equals(parameters.getValue("DELAY_ONLINE_PROCESSING"))) {
                            throw new TransactionException(TransactionErrorCode.DelayPanKeyEntryNotAllowed);
                        }
                    }

                    if (!parameters.containsKey("TRANSACTION_TYPE")) {
                        throw new TransactionException(TransactionErrorCode.TransactionTypeMissing);
                    }
                    value = parameters.getValue("TRANSACTION_TYPE");
                    if ("ACCOUNT_VERIFICATION".equalsIgnoreCase(value)) {
                        type = TransactionTypeEnum.ACCOUNT_VERIFICATION;
                    } else if ("SALE".equalsIgnoreCase(value)) {
                        type = TransactionTypeEnum.SALE;
                    } else if ("REFUND".equalsIgnoreCase(value)) {
                        // Standalone refunds are checked against the configuration for card only.
                        // Cash and cheque refunds skip this check.
                        if (paymentMethod == PaymentMethod.Card && !properties.isStandaloneRefundSupported()) {
                            throw new ConfigurationException(ConfigurationErrorCode.StandaloneRefundNotSupported);
                        }
                        type = TransactionTypeEnum.REFUND;
                    } else {
                        throw new TransactionException(TransactionErrorCode.TransactionTypeInvalid);
                    }

                    if (type == TransactionTypeEnum.ACCOUNT_VERIFICATION && "True".equals(parameters.getValue("DELAY_ONLINE_PROCESSING"))) {
                        throw new TransactionException(TransactionErrorCode.DelayAccountVerificationNotAllowed);
                    }
                    if ("True".equals(parameters.getValue("DELAY_ONLINE_PROCESSING")) && !properties.isDelayOnlineProcessingSupported()) {
                        throw new TransactionException(TransactionErrorCode.DelayOnlineProcessingNotSupported);
                    }
                    if ("True".equals(parameters.getValue("AUTO_CONFIRM")) && !properties.isAutoConfirmSupported()) {
                        throw new TransactionException(TransactionErrorCode.AutoConfirmNotSupported);
                    }
                    ChipDnaMobileTippingEnum tippingType = ChipDnaMobileTippingEnum.None;

                    if (parameters.containsKey("TIPPING_TYPE")) {
                        // Tipping is allowed only on card sales. Because of this, a tipping type
                        // other than None can only reach the delayed-processing check below for a
                        // card sale.
                        if (paymentMethod != PaymentMethod.Card || type != TransactionTypeEnum.SALE) {
                            throw new TransactionException(TransactionErrorCode.TippingTypeInvalid);
                        }
                        value = parameters.getValue("TIPPING_TYPE");
                        if ("ON_DEVICE_TIPPING".equalsIgnoreCase(value)) {
                            tippingType = ChipDnaMobileTippingEnum.OnDevice;
                        } else if ("END_OF_DAY".equalsIgnoreCase(value) && !"True".equals(parameters.getValue("AUTO_CONFIRM"))) {
                            tippingType = ChipDnaMobileTippingEnum.EndOfDay;
                        } else if ("BOTH".equalsIgnoreCase(value)) {
                            tippingType = ChipDnaMobileTippingEnum.Both;
                        } else {
                            throw new TransactionException(TransactionErrorCode.TippingTypeInvalid);
                        }
                    }
                    // BOTH also conflicts with AUTO_CONFIRM, because it includes end-of-day
                    // tipping.
                    if ((tippingType == ChipDnaMobileTippingEnum.EndOfDay || tippingType == ChipDnaMobileTippingEnum.Both) && "True".equals(parameters.getValue("AUTO_CONFIRM"))) {
                        throw new TransactionException(TransactionErrorCode.TippingTypeInvalid);
                    }
                    // Account verification and delayed online processing take no AMOUNT, card only
                    // and no tipping. Every other transaction must pass amount validation.
                    if (type == TransactionTypeEnum.ACCOUNT_VERIFICATION || "True".equals(parameters.getValue("DELAY_ONLINE_PROCESSING"))) {
                        if (saleAmount != null) {
                            throw new TransactionException(TransactionErrorCode.AmountInvalid);
                        }
                        if (paymentMethod == PaymentMethod.Cheque || paymentMethod == PaymentMethod.Cash) {
                            throw new TransactionException(TransactionErrorCode.PaymentMethodInvalid);
                        }
                        if (tippingType == ChipDnaMobileTippingEnum.OnDevice || tippingType == ChipDnaMobileTippingEnum.EndOfDay || tippingType == ChipDnaMobileTippingEnum.Both) {
                            throw new TransactionException(TransactionErrorCode.TippingTypeInvalid);
                        }
                    } else {
                        ChipDnaMobileUtils.validateAmount(saleAmount);
                    }

                    validateTipping(tippingType);

                    if (parameters.getValue("CUSTOMER_VAULT_ID") != null) {
                        // The limit is 199 characters, so a 200-character ID is rejected.
                        if (parameters.getValue("CUSTOMER_VAULT_ID").length() > 199) {
                            throw new TransactionException(TransactionErrorCode.CustomerVaultIdInvalid);
                        }
                    }

                    if (parameters.getValue("CUSTOMER_VAULT_COMMAND") != null) {
                        if (parameters.getValue("CUSTOMER_VAULT_COMMAND").length() > 199) {
                            throw new TransactionException(TransactionErrorCode.CustomerVaultCommandInvalid);
                        }
                    }

                    // Merchant field errors are returned before billing fields are checked. A
                    // caller only sees billing errors once the merchant fields are valid.
                    for (String billingErrors : ChipDnaMobileUtils.collectMerchantFieldErrors(parameters)) {
                        receipt.addError(billingErrors);
                    }
                    if (receipt.getValue("ERRORS") != null && receipt.getValue("ERRORS").length() > 0) {
                        receipt.add("RESULT", "False");
                        return receipt;
                    }


                    for (String billingErrors : ChipDnaMobileUtils
                            .collectBillingErrors(parameters)) {
                        receipt.addError(billingErrors);
                    }
                    if (receipt.getValue("ERRORS") != null && receipt.getValue("ERRORS").length() > 0) {
                        receipt.add("RESULT", "False");
                        return receipt;
                    }

                    try {
                        // PO number and tax amount stop at the first invalid field, and only that
                        // one error is reported.
                        if (parameters.containsKey("PO_NUMBER")) {
                            ChipDnaMobileUtils.validatePoNumber(parameters.getValue("PO_NUMBER"));
                        }
                        if (parameters.containsKey("TAX_AMOUNT")) {
                            ChipDnaMobileUtils.validateTaxAmount(parameters.getValue("TAX_AMOUNT"));
                        }
                    } catch (TransactionException e) {
                        receipt.add("RESULT", "False");
                        receipt.addError(e.getErrorCode().getErrorString());
                        Timber.i("startTransaction response: %s", receipt.describe());
                        return receipt;
                    }

                    // routeTransaction sets RESULT itself. If RESULT is False, the finally block
                    // resets the status.
                    if (paymentMethod == PaymentMethod.Card) {
                        routeTransaction(parameters, receipt);
                        Timber.i("startTransaction response: %s", receipt.describe());
                        return receipt;
                    }

                    // Cash and cheque go online directly with no payment device.
                    if (paymentMethod == PaymentMethod.Cash) {
                        runOnlineTransaction(saleAmount, userReference, ProcessTypeEnum.CASH, type);
                    }

                    if (paymentMethod == PaymentMethod.Cheque) {
                        runOnlineTransaction(saleAmount, userReference, ProcessTypeEnum.CHEQUE, type);
                    }

                    // we send the receipt back to the application with the "transaction started" information
                    receipt.add("RESULT", "True");
                    Timber.i("startTransaction response: %s", receipt.describe());

                } catch (ConfigurationException e) {
                    receipt.add("RESULT", "False");
                    receipt.addError(e.getErrorCode().getErrorString());
                    Timber.i("startTransaction response: %s", receipt.describe());
                } catch (TransactionException e) {
                    receipt.add("RESULT", "False");
                    receipt.addError(e.getErrorCode().getErrorString());
                    Timber.i("startTransaction response: %s", receipt.describe());
                } catch (ChipDnaMobileException e) {
                    receipt.add("RESULT", "False");
                    receipt.addError(e.getChipDnaMobileErrorCode().getErrorString());
                    Timber.i("startTransaction response: %s", receipt.describe());
                }

            } catch (Exception e) {
                // Any unexpected exception replaces the receipt, so errors collected earlier are
                // dropped and only the generic error is reported.
                receipt = new Parameters();
                receipt.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
                receipt.add("RESULT", "False");
                Timber.w(e, "startTransaction response: %s", receipt.describe());
            }
        } finally {
            // This also covers the early validation returns, because none of them set RESULT True.
            if (!receipt.containsKey("RESULT") || !"True".equalsIgnoreCase(receipt.getValue("RESULT"))) {
                synchronized (ChipDnaMobileStatusHolder.lock) {
                    ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
                }
            }
        }

        return receipt;
    }

    /**
     * Picks the payment device or tap to mobile and starts the transaction. It writes RESULT, plus
     * an error on failure, into the receipt and returns without throwing for a missing or unusable
     * point of interaction.
     */
    protected void routeTransaction(Parameters parameters, Parameters receipt)
            throws ConfigurationException, TransactionException, ChipDnaMobileException {
        PaymentType paymentType = PaymentType.PAYMENT_DEVICE;

        // See if we have been explicitly told to use payment device or TTM
        if (parameters.getValue("TRANSACTION_POI") != null) {
            String paymentTypeString = parameters.getValue("TRANSACTION_POI");

            // Only these two exact, case-sensitive values are accepted.
            if (!"PAYMENT_DEVICE".equals(paymentTypeString) && !"TAP_TO_MOBILE".equals(paymentTypeString)) {
                receipt.add("RESULT", "False");
                receipt.addError(ConfigurationErrorCode.TransactionPOIInvalid.getErrorString());
                return;
            }

            if ("TAP_TO_MOBILE".equals(paymentTypeString)) {
                if (tapToMobile == null) {
                    receipt.add("RESULT", "False");
                    receipt.addError(ConfigurationErrorCode.TransactionPOINotConnected.getErrorString());
                    return;
                }

                paymentType = PaymentType.TAP_TO_MOBILE;
            }

            if ("PAYMENT_DEVICE".equals(paymentTypeString)) {
                if (pinPad == null || (pinPad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected)) {
                    receipt.add("RESULT", "False");
                    receipt.addError(ConfigurationErrorCode.TransactionPOINotConnected.getErrorString());
                    return;
                }
            }
        } else {
            // Without TTM, a connected PP is required
            if (tapToMobile == null && (pinPad == null || pinPad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected)) {
                receipt.add("RESULT", "False");
                receipt.addError(ConfigurationErrorCode.TransactionPOINotConnected.getErrorString());
                return;
            }

            // If we have a PP but no TTM and the PP is not connected then there is a problem
            if (pinPad != null && tapToMobile == null && pinPad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected) {
                receipt.add("RESULT", "False");
                if (pinPad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnectedUnconfigured) {
                    receipt.addError(ConfigurationErrorCode.PinPadNotConfigured.getErrorString());
                } else {
                    receipt.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
                }
                return;
            }

            // If we only have a TTM and no connected PP
            if (tapToMobile != null && (pinPad == null || pinPad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected)) {
                paymentType = PaymentType.TAP_TO_MOBILE;
            }

            // Otherwise the connected PP is used
        }

        if (PaymentType.TAP_TO_MOBILE == paymentType) {
            try {
                // tapToMobile is non-null here: each path that selects tap to mobile first checks
                // it.
                tapToMobile.startTransaction(parameters, properties);
                receipt.add("RESULT", "True");
            } catch (TransactionException e) {
                receipt.add("RESULT", "False");
                receipt.addError(e.getErrorCode().getErrorString());
            } catch (ConfigurationException e) {
                receipt.add("RESULT", "False");
                receipt.addError(e.getErrorCode().getErrorString());
            }
        } else {
            // A tip amount is accepted only on the tap to mobile path.
            if (parameters.getValue("TIP_AMOUNT") != null) {
                receipt.add("RESULT", "False");
                receipt.addError(TransactionErrorCode.TipAmountNotAllowed.getErrorString());
                return;
            }
            // pinPad is non-null and connected here. An explicit PAYMENT_DEVICE request checks
            // this directly. The default path keeps the payment device only when a connected one
            // exists.
            pinPad.prepareTransaction(parameters, properties);
            try {
                pinPad.beginTransaction();
            } catch (PaymentDeviceException e) {
                receipt.add("RESULT", "False");
                receipt.addError(e.getErrorCode().getErrorString());
                return;
            }
            receipt.add("RESULT", "True");
        }
    }

    /**
     * Requires tapToMobile to be set. The callback always receives a non-null error when the
     * configuration fails.
     */
    protected void configureTapToMobile(BiConsumer<Boolean, String> configCallback) {
        tapToMobile
          .configure(context, properties, (withSuccess, error) -> {

              Timber.i("TapToMobile configure - withSuccess ? %1s, error = %2s", withSuccess, error);

              // Must have an error message if not successful
              if (!withSuccess && error == null) {
                  error = "Unknown error during TTM configure";
              }

              configCallback.accept(withSuccess, error);
              // The callback is a Kotlin function that returns Unit, so the lambda must return
              // Unit.INSTANCE.
              return Unit.INSTANCE;
          });
    }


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
                if(DeviceModelDetector.isChbName(properties.getDeviceName())) {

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
                    pinPad.completeSignatureVerification(success, operatorPin);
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
                    pinPad.completeVoiceReferral(success, authCode.toUpperCase(Locale.US), operatorPin);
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
                    pinPad.confirmPartialApproval(success, operatorPin);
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
                    pinPad.completeIdVerification(success, operatorPin);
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
                    pinPad.selectApplication(success ? applicationName : null, -1);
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
                    if (pinPad.completeSignature(new Signature(parameters.getValue("SIGNATURE_DATA")))) {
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

    // Linked refunds
    @Override
    public Parameters startReturn(Parameters parameters)
    {
        // Null parameters are treated as an empty set, so the mandatory-parameter checks below
        // decline instead of throwing.
        Parameters result = new Parameters();
        if (parameters == null) {
            parameters = new Parameters();
        }

        Timber.i("linkedRefundTransaction: %s", parameters.describe());

        try
        {
            // The status is checked and set under one lock, so two callers cannot both see Idle
            // and start processing at once.
            synchronized(ChipDnaMobileStatusHolder.lock)
            {
                if (ChipDnaMobileStatusHolder.getStatus() != ChipDnaMobileStatusEnum.Idle)
                {
                    result.add("TRANSACTION_RESULT", "DECLINED");
                    result.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());

                    Timber.i("linkedRefundTransaction response: %s", result.describe());

                    return result;
                }

                ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.ProcessingTransaction);
            }

            if (properties.isRegistrationRequired() &&
                    properties.getRegistrationCode() != null &&
                    properties.getRegistrationCode().length() > 0)
            {
                result.add("TRANSACTION_RESULT", "DECLINED");
                result.addError(TransactionErrorCode.RegistrationRequired.getErrorString());

                Timber.i("linkedRefundTransaction response: %s", result.describe());

                return result;
            }

            try {
                ensureConfigured();
            }
            catch(ConfigurationException e)
            {
                result.add("TRANSACTION_RESULT", "DECLINED");
                result.addError(e.getErrorCode().getErrorString());

                Timber.i("linkedRefundTransaction response: %s", result.describe());

                return result;
            }

            if (!properties.isCashAllowed() && "CASH".equalsIgnoreCase(parameters.getValue("PAYMENT_METHOD")))
            {
                result.add("TRANSACTION_RESULT", "DECLINED");
                result.addError(ConfigurationErrorCode.CashTransactionsNotSupported.getErrorString());

                Timber.i("linkedRefundTransaction response: %s", result.describe());

                return result;
            }

            if (!properties.isChequeAllowed() && "CHEQUE".equalsIgnoreCase(parameters.getValue("PAYMENT_METHOD")))
            {
                result.add("TRANSACTION_RESULT", "DECLINED");
                result.addError(ConfigurationErrorCode.ChequeTransactionsNotSupported.getErrorString());

                Timber.i("linkedRefundTransaction response: %s", result.describe());

                return result;
            }

            // Check if refunds allowed
            if (!properties.isLinkedRefundAllowed())
            {
                result.add("TRANSACTION_RESULT", "DECLINED");
                result.addError(ConfigurationErrorCode.LinkedRefundNotSupported.getErrorString());

                Timber.i("linkedRefundTransaction response: %s", result.describe());

                return result;
            }

            if (properties.getApplicationId() == null || properties.getApplicationId().length() == 0)
            {
                result.add("TRANSACTION_RESULT", "DECLINED");
                result.addError(ConfigurationErrorCode.ApplicationIdNotConfigured.getErrorString());

                Timber.i("linkedRefundTransaction response: %s", result.describe());

                return result;
            }

            // Mandatory parameters
            if (!(parameters.containsKey("USER_REFERENCE") && parameters.getValue("USER_REFERENCE") != null && parameters.getValue("USER_REFERENCE").length() >= 1))
            {
                result.add("TRANSACTION_RESULT", "DECLINED");
                result.addError(TransactionErrorCode.UserReferenceMissing.getErrorString());

                Timber.i("linkedRefundTransaction response: %s", result.describe());

                return result;
            }

            if (!(parameters.containsKey("AMOUNT") && parameters.getValue("AMOUNT") != null && parameters.getValue("AMOUNT").length() >= 1))
            {
                result.add("TRANSACTION_RESULT", "DECLINED");
                result.addError(TransactionErrorCode.AmountMissing.getErrorString());

                Timber.i("linkedRefundTransaction response: %s", result.describe());

                return result;
            }

            // Validate
            try {
                ChipDnaMobileUtils.validateAmountWithDefaults(parameters.getValue("AMOUNT"), false, false);
                ChipDnaMobileUtils.validateUserReference(parameters.getValue("USER_REFERENCE"));
            }
            catch(TransactionException e)
            {
                result.add("TRANSACTION_RESULT", "DECLINED");
                result.addError(e.getErrorCode().getErrorString());

                Timber.i("linkedRefundTransaction response: %s", result.describe());

                return result;
            }
            catch(ChipDnaMobileException e)
            {
                result.add("TRANSACTION_RESULT", "DECLINED");
                result.addError(e.getChipDnaMobileErrorCode().getErrorString());

                Timber.i("linkedRefundTransaction response: %s", result.describe());

                return result;
            }

            String cardEaseRef = parameters.getValue("CARD_EASE_REFERENCE");
            String userRef = parameters.getValue("USER_REFERENCE");
            String saleRef = parameters.getValue("SALE_REFERENCE");
            String amount = parameters.getValue("AMOUNT");

            PaymentMethod paymentMethod = PaymentMethod.Card;
            if (parameters.containsKey("PAYMENT_METHOD"))
            {
                String paymentMethodParameter = parameters.getValue("PAYMENT_METHOD");
                if ("CASH".equalsIgnoreCase(paymentMethodParameter))
                {
                    if (!properties.isCashAllowed()) {
                        throw new ConfigurationException(ConfigurationErrorCode.CashTransactionsNotSupported);
                    }
                    else {
                        paymentMethod = PaymentMethod.Cash;
                    }
                }
                else if ("CHEQUE".equalsIgnoreCase(paymentMethodParameter))
                {
                    if (!properties.isChequeAllowed())
                    {
                        throw new ConfigurationException(ConfigurationErrorCode.ChequeTransactionsNotSupported);
                    }
                    else
                    {
                        paymentMethod = PaymentMethod.Cheque;
                    }
                }
                else if (!"CARD".equalsIgnoreCase(paymentMethodParameter))
                {
                    // This is thrown inside the outer try, so the caller gets the generic
                    // unexpected-error result with RESULT False, not PaymentMethodInvalid. The
                    // same holds for the two configuration exceptions above.
                    throw new TransactionException(TransactionErrorCode.PaymentMethodInvalid);
                }
            }

            // CardEaseReference
            if (cardEaseRef != null && cardEaseRef.length() > 0)
            {
                if (saleRef != null && saleRef.length() > 0)
                {
                    result.add("TRANSACTION_RESULT", "DECLINED");
                    result.addError(TransactionErrorCode.AmbiguousReference.getErrorString());

                    Timber.i("linkedRefundTransaction response: %s", result.describe());

                    return result;
                }
            }

            TransactionRegisterEntry originalTransaction = null;

            ChipDnaDatabase database = ChipDnaDatabase.getInstance();

            // With no card ease reference, the sale reference is required. It is looked up first
            // as a user reference in the local database and then, if no local record exists,
            // online.
            if (cardEaseRef == null || cardEaseRef.length() == 0)
            {
                // CardEaseReference is required

                // we can do a lookup if the sale reference is a previous sale we processed here

                if (saleRef == null || saleRef.length() < 1)
                {
                    result.add("TRANSACTION_RESULT", "DECLINED");
                    result.addError(TransactionErrorCode.SaleReferenceMissing.getErrorString());

                    Timber.i("linkedRefundTransaction response: %s", result.describe());

                    return result;
                }

                try
                {
                    originalTransaction = database.getTransactionByUserReference(saleRef);
                }
                catch(ChipDnaMobileException e)
                {
                    result.add("TRANSACTION_RESULT", "DECLINED");
                    result.addError(e.getChipDnaMobileErrorCode().getErrorString());

                    Timber.i("linkedRefundTransaction response: %s", result.describe());

                    return result;
                }

                if (originalTransaction == null)
                {
                    // we know nothing about this sale reference

                    OnlineRequestClient client = new OnlineRequestClient(properties);
                    cardEaseRef = client.lookupCardEaseReference(saleRef, null);
                    // A null from the online lookup means the sale is unknown, so the refund is
                    // declined. On success, originalTransaction stays null and the refund proceeds
                    // on the looked-up reference alone.
                    if (cardEaseRef == null)
                    {
                        result.add("TRANSACTION_RESULT", "DECLINED");
                        result.addError(TransactionErrorCode.TransactionNotFound.getErrorString());

                        Timber.i("linkedRefundTransaction response: %s", result.describe());

                        return result;
                    }
                }
                else 
                {
                    // we know about this sale reference
                    if (originalTransaction.getTransactionDetails() == null)
                    {
                        result.add("TRANSACTION_RESULT", "DECLINED");
                        result.addError(TransactionErrorCode.TransactionDetailsNotFound.getErrorString());

                        Timber.i("linkedRefundTransaction response: %s", result.describe());

                        return result;
                    }

                    if (originalTransaction.getTransactionDetails().getTransactionType() == TransactionTypeEnum.ACCOUNT_VERIFICATION)
                    {
                        result.add("TRANSACTION_RESULT", "DECLINED");
                        result.addError(TransactionErrorCode.RefundAccountVerificationNotAllowed.getErrorString());

                        Timber.i("linkedRefundTransaction response: %s", result.describe());

                        return result;
                    }

                    if (originalTransaction.getTransactionDetails().isOfflineApproved())
                    {
                        result.add("TRANSACTION_RESULT", "DECLINED");
                        result.addError(TransactionErrorCode.RefundDelayOnlineProcessingNotAllowed.getErrorString());

                        Timber.i("linkedRefundTransaction response: %s", result.describe());

                        return result;
                    }

                    if (originalTransaction.getTransactionDetails().getTransactionType() != TransactionTypeEnum.SALE)
                    {
                        // only pure sales can be refunded
                        result.add("TRANSACTION_RESULT", "DECLINED");
                        result.addError(TransactionErrorCode.TransactionNotSale.getErrorString());

                        Timber.i("linkedRefundTransaction response: %s", result.describe());

                        return result;
                    }

                    // The sale's stored card ease reference is needed here. processLinkedRefund
                    // passes it to the authorization, so a sale without it cannot be refunded.
                    if (originalTransaction.getTransactionDetails().getCardEaseReference() == null ||
                            originalTransaction.getTransactionDetails().getCardEaseReference().length() == 0)
                    {
                        result.add("TRANSACTION_RESULT", "DECLINED");
                        result.addError(TransactionErrorCode.CardEaseReferenceMissing.getErrorString());

                        Timber.i("linkedRefundTransaction response: %s", result.describe());

                        return result;
                    }

                    if (originalTransaction.getTransactionDetails().getResult() == TransactionResultEnum.Declined)
                    {
                        result.add("TRANSACTION_RESULT", "DECLINED");
                        result.addError(TransactionErrorCode.TransactionOriginallyDeclined.getErrorString());

                        Timber.i("linkedRefundTransaction response: %s", result.describe());

                        return result;
                    }

                    if (originalTransaction.getTransactionDetails().getState() != TransactionStateEnum.Committed)
                    {
                        result.add("TRANSACTION_RESULT", "DECLINED");
                        result.addError(TransactionErrorCode.TransactionNotCommitted.getErrorString());

                        Timber.i("linkedRefundTransaction response: %s", result.describe());

                        return result;
                    }
                }
            }
            else
            {
                // with a card ease reference no local lookup is done; only its length is checked

                if (cardEaseRef.length() != 36)
                {
                    // Unlike the other rejections, this one sets RESULT to False and adds no
                    // TRANSACTION_RESULT.
                    result.addError(TransactionErrorCode.CardEaseReferenceInvalid.getErrorString());
                    result.add("RESULT", "False");

                    Timber.i("linkedRefundTransaction response: %s", result.describe());

                    return result;
                }

            }

            try
            {
                // all checks done

                Timber.i("[LinkedRefund] Pre-Acquire lock for [" + userRef + "]");

                // Acquire lock on the user reference; it is held until the refund has been processed

                this.lockManager.acquire(userRef);

                Timber.i("[LinkedRefund] Post-Acquire lock for [" + userRef + "]");

                // originalTransaction is null here whenever the sale was given by card ease
                // reference or was found only online.
                return this.processLinkedRefund(originalTransaction, database, userRef, amount, cardEaseRef, paymentMethod);
            }
            finally
            {
                Timber.i("[LinkedRefund] Pre-Release lock for [" + userRef + "]");

                this.lockManager.release(userRef);

                Timber.i("[LinkedRefund] Post-Release lock for [" + userRef + "]");
            }
        }
        catch(Exception e)
        {
            Parameters catchAllResult = new Parameters();
            catchAllResult.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            catchAllResult.add("RESULT", "False");
            
            Timber.w(e, "linkedRefundTransaction response: %s", catchAllResult.describe());
            
            return catchAllResult;
        }
        finally {
            
            // Returns the status to Idle on every return path and after any exception, so a
            // decline does not leave the manager stuck in ProcessingTransaction.
            synchronized(ChipDnaMobileStatusHolder.lock)
            {
                ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
            }
        }
    }

    private Parameters authorizeRefund(OnlineRequestClient client, Currency currency, String cardEaseRef, String userRef, String amount, String merchantCategory, String paymentAccountReference, ChipDnaDatabase database, PaymentMethod paymentMethod, TransactionRegisterEntry originalSale)
    {
        Parameters result = new Parameters();

        // Error codes from the server are collected into the result before the outcome is
        // examined, so they accompany both approvals and declines.
        AuthResponse authResponse = client.authorize(cardEaseRef, amount, userRef, merchantCategory, paymentMethod, getPaymentType(originalSale));

        if (authResponse.getErrorCodes() != null && !authResponse.getErrorCodes().isEmpty())
        {
            for(AbstractChipDnaMobileErrorCode code : authResponse.getErrorCodes())
            {
                result.addError(code.getErrorString());
            }

            result = ChipDnaMobileUtils.addErrorDescription(result, authResponse.getErrorCodes());
        }

        // An empty online result declines at once. Nothing is written to the database, and
        // currency, user reference, amount and UTC time are not added.
        if (authResponse.getOnlineResult() == OnlineResult.Empty)
        {
            result.add("TRANSACTION_RESULT", "DECLINED");
            return result;
        }

        TransactionRegisterEntry transactionEntry;

        // Build object with details

        Currency updatedCurrency = currency;
        // A currency returned by the server overrides the one taken from the sale or the defaults.
        if (authResponse.getCurrency() != null) {
            updatedCurrency = authResponse.getCurrency();
        }

        transactionEntry = new TransactionRegisterEntry();
        transactionEntry.setAmount(amount);
        transactionEntry.setUserReference(userRef);

        // The terminal id records which environment the refund ran in, with staging as the
        // fallback.
        if (properties.isLiveEnvironment())
        {
            transactionEntry.setEnvironment("LIVE");
        }
        else if (properties.isDevEnvironment())
        {
            transactionEntry.setEnvironment("DEV");
        }
        else
        {
            transactionEntry.setEnvironment("STAGING");
        }

        transactionEntry.setCurrency(updatedCurrency);
        transactionEntry.setTransactionTypeFromEnum(TransactionTypeEnum.REFUND);
        transactionEntry.setTerminalId(properties.getMerchantName());
        transactionEntry.setSerialNumber(properties.getSerialNumber());
        transactionEntry.setDateTime(DateUtil.formatHyphenDate(new Date()));

        // Full details and receipt fields are built only for an Approved or Declined result that
        // carries a card ease reference. Anything else is stored as Unknown/Declined.
        if ((authResponse.getOnlineResult() == OnlineResult.Approved || authResponse.getOnlineResult() == OnlineResult.Declined) &&
                authResponse.getCardEaseReference() != null)
        {
            if (authResponse.getOnlineResult() == OnlineResult.Approved)
            {
                transactionEntry.setTransactionState(TransactionRegisterEntry.TransactionState.Confirmed);
                transactionEntry.setResult(TransactionRegisterEntry.TransactionResult.Approved);
                result.add("TRANSACTION_RESULT", "APPROVED");
            }
            else
            {
                transactionEntry.setTransactionState(TransactionRegisterEntry.TransactionState.Unknown);
                transactionEntry.setResult(TransactionRegisterEntry.TransactionResult.Declined);
                result.add("TRANSACTION_RESULT", "DECLINED");
            }

            String maskedPan = AmountCalculator.resolveMaskedPan(authResponse, paymentAccountReference);

            ProcessTypeEnum calculatedProcessType = null;

            // The process type is copied from the original sale when one is known. Otherwise cash
            // and cheque are set explicitly, and a card refund leaves it null.
            if (originalSale != null &&
                    originalSale.getTransactionDetails() != null)
            {
                calculatedProcessType = originalSale.getTransactionDetails().getProcessType();
            }
            else
            {
                // if its a cash sale, then we know its cash
                if (paymentMethod == PaymentMethod.Cash)
                {
                    calculatedProcessType = ProcessTypeEnum.CASH;
                }
                else if (paymentMethod == PaymentMethod.Cheque)
                {
                    calculatedProcessType = ProcessTypeEnum.CHEQUE;
                }
            }

            TransactionDetails transactionDetails = new TransactionDetails(
                    amount,
                    0,
                    updatedCurrency,
                    authResponse.getAuthCode(),
                    authResponse.getCardEaseReference(),
                    authResponse.getPan(),
                    authResponse.getPaymentAccountReference(),
                    maskedPan,
                    AmountCalculator.getLocalDateTime(authResponse, null),
                    authResponse.getOnlineResult() == OnlineResult.Approved ? TransactionResultEnum.Approved : TransactionResultEnum.Declined,
                    authResponse.getOnlineResult() == OnlineResult.Approved ? TransactionStateEnum.Committed : TransactionStateEnum.UnCommitted,
                    calculatedProcessType,
                    TransactionTypeEnum.REFUND,
                    null);

            transactionDetails.setTerminalId(properties.getMerchantName());
            // paymentAccountReference here is the masked PAN end of the original sale, as passed
            // in by processLinkedRefund. It is used only when the server returns no PAN.
            transactionDetails.setTrack2Unused(authResponse.getPan() != null ? authResponse.getPan() : paymentAccountReference);
            transactionDetails.setMerchantCategory(authResponse.getTransactionId());
            transactionDetails.setPaymentType(this.getPaymentType(originalSale));

            if (authResponse.getCardHash() != null)
            {
                transactionDetails.setCardHashes(Arrays.asList(new CardHash(authResponse.getCardHash(), CardHash.Scope.Platform, CardHash.Source.Platform)));
            }

            if (authResponse.cardReference != null)
            {
                transactionDetails.setMerchantCode(authResponse.cardReference);
            }

            transactionEntry.setTransactionDetails(transactionDetails);

            if (authResponse.getOnlineResult() == OnlineResult.Approved)
            {
                // TRANSACTION_ID is reported only for approvals with a non-empty id.
                if (authResponse.getTransactionId() != null && authResponse.getTransactionId().length() != 0)
                {
                    result.add("TRANSACTION_ID", authResponse.getTransactionId());
                }
            }

            ReceiptBuilder rb = new ReceiptBuilder(transactionDetails, true);

            result.add("RECEIPT_DATA", ChipDnaMobileSerializer.serializeReceiptData(rb.getFields()));
            result.add("PREFORMATTED_MERCHANT_RECEIPT", rb.getText(true));
            result.add("PREFORMATTED_CUSTOMER_RECEIPT", rb.getText(false));

            if (transactionDetails.getAuthCode() != null)
            {
                result.add("AUTH_CODE", transactionDetails.getAuthCode());
            }

            if (transactionDetails.getCardHashes() != null && !transactionDetails.getCardHashes().isEmpty())
            {
                result.add("CARD_HASH_COLLECTION", ChipDnaMobileSerializer.serializeCardHashes(transactionDetails.getCardHashes()));
            }

            // The card scheme is derived from the masked PAN and is reported only when it can be
            // recognised.
            CardSchemeID schemeID = CardSchemeID.fromCardNumber(transactionDetails.getMaskedPanEnd());
            if (schemeID != null) {
                final CardSchemeIdEnum schemeIdEnum = CardSchemeIdEnum.fromInt(schemeID.getCardSchemeID());
                final String cardSchemeId = String.valueOf(schemeIdEnum);

                if (cardSchemeId != null)
                {
                    result.add("CARD_SCHEME_ID", cardSchemeId);
                }
            }

            if (transactionDetails.getMerchantCode() != null)
            {
                result.add("CARD_REFERENCE", transactionDetails.getMerchantCode());
            }

            if (transactionDetails.getCardEaseReference() != null)
            {
                result.add("CARD_EASE_REFERENCE", transactionDetails.getCardEaseReference());
            }

            if (transactionDetails.getMaskedPanEnd() != null)
            {
                result.add("MASKED_PAN", transactionDetails.getMaskedPanEnd());
            }

            if (transactionDetails.getTransactionDateTime().length() > 0)
            {
                result.add("TRANSACTION_DATE_TIME", transactionDetails.getTransactionDateTime());
                // This format string describes TRANSACTION_DATE_TIME, so the two keys are always
                // added together.
                result.add("DATE_TIME_FORMAT", "dd/MM/yyyy HH:mm:ss");
            }

            if (authResponse.getPaymentAccountReference() != null)
            {
                result.add("PAR", authResponse.getPaymentAccountReference());
            }
        }
        else
        {
            transactionEntry.setTransactionState(TransactionRegisterEntry.TransactionState.Unknown);
            transactionEntry.setResult(TransactionRegisterEntry.TransactionResult.Declined);
            result.add("TRANSACTION_RESULT", "DECLINED");
        }

        if (updatedCurrency != null)
        {
            result.add("CURRENCY", updatedCurrency.getCharCode());
        }

        if (userRef != null)
        {
            result.add("USER_REFERENCE", userRef);
        }

        result.add("TRANSACTION_TYPE", "REFUND");

        if (amount != null)
        {
            result.add("AMOUNT", amount);
        }

        // The UTC time is added for every non-empty outcome, including declines, whenever it can
        // be derived from the response.
        String longFormatDateTime = AmountCalculator.getUtcDateTime(authResponse);
        if (longFormatDateTime != null) {
            result.add("TRANSACTION_DATE_TIME_UTC", longFormatDateTime);
        }

        try
        {
            // Every non-empty outcome is stored. A failed insert only appends an error and does
            // not change TRANSACTION_RESULT, so an approved refund still reports APPROVED.
            database.insertTransaction(transactionEntry);
        }
        catch (ChipDnaMobileException e)
        {
            result.addError(e.getChipDnaMobileErrorCode().getErrorString());
        }

        return result;
    }

    private Parameters processLinkedRefund(TransactionRegisterEntry originalTransaction, ChipDnaDatabase database, String userRef, String amount, String cardEaseRef, PaymentMethod paymentMethod)
    {
        Parameters result = new Parameters();

        OnlineRequestClient client = new OnlineRequestClient(properties);

        // this means we have this sale in our local DB
        if (originalTransaction != null &&
                originalTransaction.getLinkedRefunds() != null &&
                !originalTransaction.getLinkedRefunds().isEmpty()) {

            // Each linked refund is the user reference of an earlier approved refund, added
            // further below. Pending recovery voids for those refunds must be resolved before
            // another refund goes out.
            for(String tag : originalTransaction.getLinkedRefunds())
            {
                try {
                    this.voidPendingRecoveries(tag, client, database);
                }
                catch (TransactionException e)
                {
                    result.add("TRANSACTION_RESULT", "DECLINED");
                    result.addError(e.getErrorCode().getErrorString());

                    // The first failing tag aborts the refund before any authorization is sent.
                    return result;
                }
                catch (ChipDnaMobileException e)
                {
                    result.add("TRANSACTION_RESULT", "DECLINED");
                    result.addError(e.getChipDnaMobileErrorCode().getErrorString());

                    return result;
                }
            }
        }

        Currency currency = null;
        String cardEaseReference = null;
        String merchantCategory = null;
        String maskedPan = null;

        if (originalTransaction != null)
        {
            currency = originalTransaction.getCurrency();
            // getTransactionDetails() cannot be null here, because startReturn declines a known
            // sale without details.
            cardEaseReference = originalTransaction.getTransactionDetails().getCardEaseReference();
            merchantCategory = originalTransaction.getTransactionDetails().getMerchantCategory();
            maskedPan = originalTransaction.getTransactionDetails().getMaskedPanEnd();
        }
        else
        {
            // With no local sale, the card ease reference (supplied or looked up online) takes the
            // place of the stored one.
            cardEaseReference = cardEaseRef;
        }

        if (currency == null)
        {
            // The default currency applies only when the sale gave none, and the server's currency
            // can still override it.
            currency = properties.getDefaultCurrency();
        }

        result = authorizeRefund(client, currency, cardEaseReference, userRef, amount, merchantCategory, maskedPan, database, paymentMethod, originalTransaction);

        if (originalTransaction != null) {
            List<String> tags;
            if (originalTransaction.getLinkedRefunds() != null) {
                tags = originalTransaction.getLinkedRefunds();
            } else {
                tags = new ArrayList<>();
            }

            // authorizeRefund always sets TRANSACTION_RESULT on every path, so getValue cannot
            // return null here.
            if (result.getValue("TRANSACTION_RESULT").equals("APPROVED"))
            {
                // Only an approved refund is linked to the sale. This is what makes the next
                // refund of the same sale check its recovery voids.
                tags.add(userRef);
                originalTransaction.setLinkedRefunds(tags);
            }

            try
            {
                // The sale is written back whether or not the refund was approved. A failed update
                // only appends an error to an otherwise complete result.
                database.updateTransaction(originalTransaction);
            }
            catch (ChipDnaMobileException e) {

                result.addError(e.getChipDnaMobileErrorCode().getErrorString());
                Timber.i("LinkedRefundTransaction response: %s", result.describe());
            }
        }

        Timber.i("linkedRefundTransaction response: %s", result.describe());

        return result;
    }

    /**
     * Resolves pending recovery-void entries queued under the given user reference by asking the
     * server for each entry's status.
     */
    private void voidPendingRecoveries(String userRef, OnlineRequestClient client, ChipDnaDatabase database) throws ChipDnaMobileException, TransactionException
    {
        List<OfflineQueueEntry> entries = database.getOfflineEntriesByStateTypeAndReference(OfflineQueueEntry.OfflineRequestState.Pending, OfflineRequest.OfflineRequestType.RecoveryVoid, userRef);

        if (entries != null && !entries.isEmpty())
        {
            for (OfflineQueueEntry entry : entries)
            {
                RequestResponse requestResponse = client.queryStatus(entry.getRequestXml());
                // An approved status means the void reached the server, so the queued entry is no
                // longer needed.
                if (requestResponse.getOnlineResult() == OnlineResult.Approved)
                {
                    // this one is good - we can delete
                    try
                    {
                        database.deleteOfflineEntry(entry);
                    }
                    catch (ChipDnaMobileException ex)
                    {
                        // a failed delete is only logged
                        Timber.i(ex, "Delete of request failed %s", entry.getUserReference());
                    }
                }
                else if (requestResponse.getOnlineResult() == OnlineResult.Empty)
                {
                    // An empty status means the server could not be asked. The whole refund is
                    // stopped rather than risk one alongside an unresolved void.
                    throw new TransactionException(TransactionErrorCode.ServerCommunicationError);
                }
            }
        }
    }

    @Override
    public Parameters confirmTransaction(Parameters parameters) {
        Parameters response = new Parameters();
        // A null argument is treated as empty, which then declines with UserReferenceMissing
        // unless a registration is pending.
        if (parameters == null)
            parameters = new Parameters();

        Timber.i("confirmTransaction: %s", parameters.describe());

        // Check and set happen under the same lock, so two concurrent calls cannot both see Idle
        // and proceed. This early return sits before the try, so the finally below does not reset
        // a status this call never set.
        synchronized (ChipDnaMobileStatusHolder.lock) {
            if (ChipDnaMobileStatusHolder.getStatus() != ChipDnaMobileStatusEnum.Idle) {
                // There was another operation being processed
                response.add("TRANSACTION_RESULT", "DECLINED");
                response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());

                Timber.i("confirmTransaction response: %s", response.describe());
                return response;
            }
            // Update status
            ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.ProcessingTransaction);
        }
        try {
            // Confirmation is refused only while a registration is pending with a non-empty id. A
            // pending flag with a null or empty id does not block it.
            if (!properties.isRegistrationPending() || properties.getPendingRegistrationId() == null || properties.getPendingRegistrationId().length() <= 0) {
                if (!parameters.containsKey("USER_REFERENCE") || parameters.getValue("USER_REFERENCE") == null || parameters.getValue("USER_REFERENCE").length() < 1) {
                    response.add("TRANSACTION_RESULT", "DECLINED");
                    response.addError(TransactionErrorCode.UserReferenceMissing.getErrorString());

                    Timber.i("confirmTransaction response: %s", response.describe());
                    return response;
                }
                String userReference = parameters.getValue("USER_REFERENCE");
                TransactionRegisterEntry registerEntry = null;

                ChipDnaDatabase dbInstance = ChipDnaDatabase.getInstance();
                // Find the specific transaction
                try {
                    registerEntry = dbInstance.getNonDeclinedTransaction(userReference);
                } catch (ChipDnaMobileException cdme) {
                    response.add("TRANSACTION_RESULT", "DECLINED");
                    response.addError(cdme.getChipDnaMobileErrorCode().getErrorString());

                    Timber.i("confirmTransaction response: %s", response.describe());
                    return response;
                }

                if (registerEntry == null) {
                    // Fall back to any transaction with this reference to report the right error
                    try {
                        registerEntry = dbInstance.getTransactionByUserReference(userReference);
                    } catch (ChipDnaMobileException cdme) {
                        response.add("TRANSACTION_RESULT", "DECLINED");
                        response.addError(cdme.getChipDnaMobileErrorCode().getErrorString());

                        Timber.i("confirmTransaction response: %s", response.describe());
                        return response;
                    }

                    if (registerEntry == null) {
                        response.add("TRANSACTION_RESULT", "DECLINED");
                        response.addError(TransactionErrorCode.TransactionNotFound.getErrorString());

                        Timber.i("confirmTransaction response: %s", response.describe());
                        return response;
                    }
                }

                // Check if it is an account verification request
                if (registerEntry.getTransactionType() == TransactionType.AccountVerification) {
                    response.add("TRANSACTION_RESULT", "DECLINED");
                    response.addError(TransactionErrorCode.ConfirmAccountVerificationNotAllowed.getErrorString());

                    Timber.i("confirmTransaction response: %s", response.describe());
                    return response;
                }

                // Check if it is a transaction associated with delayed online processing
                if (registerEntry.getTransactionDetails() != null && registerEntry.getTransactionDetails().isDelayedOnlineProcessing()) {
                    response.add("TRANSACTION_RESULT", "DECLINED");
                    response.addError(TransactionErrorCode.ConfirmDelayOnlineProcessingNotAllowed.getErrorString());

                    Timber.i("confirmTransaction response: %s", response.describe());
                    return response;
                }

                // Check to see if the transaction was already completed
                if (registerEntry.getTransactionState() == TransactionState.Confirmed) {
                    response.add("TRANSACTION_RESULT", "DECLINED");
                    response.addError(TransactionErrorCode.TransactionAlreadyConfirmed.getErrorString());

                    Timber.i("confirmTransaction response: %s", response.describe());
                    return response;
                }

                // Reject transactions that were declined or voided
                if (registerEntry.getResult() == TransactionResult.Declined) {
                    response.add("TRANSACTION_RESULT", "DECLINED");

                    // Within a Declined result, the Voided state decides which of the two errors
                    // is reported.
                    if (registerEntry.getTransactionState() == TransactionState.Voided) {
                        response.addError(TransactionErrorCode.TransactionAlreadyVoided.getErrorString());
                    } else {
                        response.addError(TransactionErrorCode.TransactionOriginallyDeclined.getErrorString());
                    }

                    Timber.i("confirmTransaction response: %s", response.describe());
                    return response;
                }

                // The tipping and amount checks below read the completion details, so an entry
                // without them is rejected first.
                if (registerEntry.getCompletionDetails() == null) {
                    response.add("TRANSACTION_RESULT", "DECLINED");
                    response.addError(TransactionErrorCode.CardDetailsNotFound.getErrorString());

                    Timber.i("confirmTransaction response: %s", response.describe());
                    return response;
                }

                // Leaving the transaction open needs end of day tipping
                boolean closeTransaction = true;
                // Only "False", in any letter case, leaves the transaction open. A missing value
                // or any other value closes it.
                if (parameters.containsKey("CLOSE_TRANSACTION") && "False".equalsIgnoreCase(parameters.getValue("CLOSE_TRANSACTION"))) {
                    closeTransaction = false;
                }
                // && binds tighter than ||, so this reads as !closeTransaction && ((a Sale without
                // EndOfDay or Both tipping) || a VoiceReferral completion). A non-sale entry left
                // open passes this check.
                if (!closeTransaction && (registerEntry.getTransactionDetails().getTipping() != ChipDnaMobileTippingEnum.EndOfDay && registerEntry.getTransactionDetails().getTipping() != ChipDnaMobileTippingEnum.Both && registerEntry.getTransactionType() == TransactionType.Sale
                        || registerEntry.getCompletionDetails().getType() == CompletionDetailsType.VoiceReferral)) {
                    response.add("TRANSACTION_RESULT", "DECLINED");
                    response.addError(TransactionErrorCode.EndOfDayTippingNotEnabled.getErrorString());

                    Timber.i("confirmTransaction response: %s", response.describe());
                    return response;
                }

                String newAmount = parameters.getValue("AMOUNT");
                String tipAmount = parameters.getValue("TIP_AMOUNT");

                // Both amounts are validated before the register entry is modified, so a bad value
                // declines without changing the entry.
                try {
                    if (newAmount != null && newAmount.length() > 0) {
                        ChipDnaMobileUtils.validateAmount(newAmount);
                    }
                    if (tipAmount != null && tipAmount.length() > 0) {
                        ChipDnaMobileUtils.validateAmountWithDefaults(tipAmount, false, true);
                    }
                } catch (TransactionException e1) {
                    response.add("TRANSACTION_RESULT", "DECLINED");
                    response.addError(e1.getErrorCode().getErrorString());

                    Timber.i("confirmTransaction response: %s", response.describe());
                    return response;
                }

                // A partially confirmed entry may still be closed, but it cannot be left open a
                // second time.
                if (registerEntry.getTransactionState() == TransactionState.PartiallyConfirmed && !closeTransaction) {
                    // Previously processed
                    response.add("TRANSACTION_RESULT", "DECLINED");
                    response.addError(TransactionErrorCode.TransactionAlreadyConfirmed.getErrorString());

                    Timber.i("confirmTransaction response: %s", response.describe());
                    return response;
                }

                if (tipAmount != null && tipAmount.length() > 0) {
                    // Check to see if tipping is allowed
                    if (registerEntry.getTransactionType() != TransactionType.Sale || (registerEntry.getTransactionDetails().getTipping() != ChipDnaMobileTippingEnum.EndOfDay && registerEntry.getTransactionDetails().getTipping() != ChipDnaMobileTippingEnum.Both)) {
                        response.add("TRANSACTION_RESULT", "DECLINED");
                        response.addError(TransactionErrorCode.TippingNotAllowed.getErrorString());

                        Timber.i("confirmTransaction response: %s", response.describe());
                        return response;
                    }

                    registerEntry.setGratuity(tipAmount);
                    // The tip is stored twice, as the string on the entry and as a long on the
                    // details. The parse runs only after the validation above has passed.
                    registerEntry.getTransactionDetails().setAmount(Long.parseLong(tipAmount));
                }

                // This is a textual comparison, ignoring case, so "1000" against "1000" is not an
                // update, but "01000" against "1000" counts as one.
                if (newAmount != null && newAmount.length() > 0 && !registerEntry.getTransactionDetails().getAmountValue().equalsIgnoreCase(newAmount)) {
                    boolean isEvsSupported = registerEntry.getCompletionDetails() != null && (registerEntry.getCompletionDetails().getType() == CompletionDetailsType.Offline || registerEntry.getCompletionDetails().getType() == CompletionDetailsType.VoiceReferral);
                    // The amount may only change on sales not completed offline or by voice referral
                    if (registerEntry.getTransactionType() != TransactionType.Sale || isEvsSupported) {
                        response.add("TRANSACTION_RESULT", "DECLINED");
                        response.addError(TransactionErrorCode.AmountModificationNotAllowed.getErrorString());
                        return response;
                    }

                    registerEntry.setAmount(newAmount);
                    registerEntry.getTransactionDetails().setAmountValue(newAmount);
                }

                try {
                    // Lock the transaction
                    Timber.i("[Confirm] Pre-Acquire lock for [" + userReference + "]");
                    // The lock is keyed by user reference and covers only the completion step. The
                    // finally releases it even if completion throws, and it is released before the
                    // status is reset.
                    lockManager.acquire(userReference);
                    Timber.i("[Confirm] Post-Acquire lock for [" + userReference + "]");

                    // On this path the result comes from completeTransaction, and the local
                    // response is not used.
                    return completeTransaction(dbInstance, registerEntry, closeTransaction);
                } finally {
                    Timber.i("[Confirm] Pre-Release lock for [" + userReference + "]");
                    lockManager.release(userReference);
                    Timber.i("[Confirm] Post-Release lock for [" + userReference + "]");
                }
            } else {
                response.add("TRANSACTION_RESULT", "DECLINED");
                response.addError(TransactionErrorCode.RegistrationRequired.getErrorString());

                Timber.i("confirmTransaction response: %s", response.describe());
                return response;
            }
        } catch (Exception e) {
            Parameters errorResponse = new Parameters();
            errorResponse.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            errorResponse.add("RESULT", "False");
            Timber.w(e, "confirmTransaction response: %s", errorResponse.describe());

            return errorResponse;
        } finally {
            synchronized (ChipDnaMobileStatusHolder.lock) {
                // Update status
                ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
            }
        }
    }


    /**
     * Builds the follow-up request for a stored transaction from its completion type, then sends
     * it, queues it offline or only updates local state. The record is changed and saved through
     * database along the way. The result is returned under TRANSACTION_RESULT, with receipt fields
     * added when it is APPROVED.
     */
    private Parameters completeTransaction(ChipDnaDatabase database,TransactionRegisterEntry originalTransaction, boolean online) {

        Parameters outcome = new Parameters();

        String currentRequest = null;
        String currentResponse = null;

        OnlineRequestClient onlineRequestClient = new OnlineRequestClient(properties);

        // Every type other than Sale is sent as REFUND.
        TransactionTypeEnum transactionType = (originalTransaction.getTransactionType() == TransactionRegisterEntry.TransactionType.Sale) ? TransactionTypeEnum.SALE : TransactionTypeEnum.REFUND;

        try {
            switch (originalTransaction.getCompletionDetails().getType()) {
                case Conf:

                    // The amount (as confirmTransaction may have changed it) with the tip it stored
                    // (end-of-day tipping), for a partial approval as for any other.
                    String amountText = originalTransaction.getTransactionDetails().getFormattedAmount();

                    currentRequest = onlineRequestClient.buildConfirmationRequest
                            (
                                    originalTransaction.getTransactionDetails().getCardEaseReference(),
                                    originalTransaction.getTransactionDetails().getMerchantCategory(),
                                    amountText,
                                    AmountCalculator.toCurrency(originalTransaction.getTransactionDetails().getCurrency().getCharCode()),
                                    originalTransaction.getCompletionDetails().getAuthCode(),
                                    originalTransaction.getCompletionDetails().getCompletionText(),
                                    originalTransaction.getCompletionDetails().getCompletionAmount(),
                                    !online,
                                    transactionType
                            );

                    break;
                case Void:

                    currentRequest = onlineRequestClient.buildVoidRequest
                            (
                                    originalTransaction.getTransactionDetails().getCardEaseReference(),
                                    originalTransaction.getTransactionDetails().getMerchantCategory(),
                                    originalTransaction.getCompletionDetails().getIccTags(),
                                    originalTransaction.getCompletionDetails().getExtendedProperties(),
                                    originalTransaction.getCompletionDetails().getPosReference()
                            );
                    break;

                case VoiceReferral:
                case Offline:
                case DeferredAuth:

                    // Tip entry stays open only for an authorised sale completed offline with end-of-day tipping
                    boolean skipTipEntry = !((originalTransaction.getTransactionDetails().getTipping() == ChipDnaMobileTippingEnum.EndOfDay || originalTransaction.getTransactionDetails().getTipping() == ChipDnaMobileTippingEnum.Both) && originalTransaction.getTransactionType() == TransactionRegisterEntry.TransactionType.Sale && originalTransaction.getTransactionState() == TransactionRegisterEntry.TransactionState.Authorised && !online);

                    // Refund takes precedence over DeferredAuth, and an Offline completion keeps
                    // Offline. The voice referral builder below never reads this value.
                    RequestType requestType = RequestType.Offline;

                    if (originalTransaction.getTransactionType() == TransactionRegisterEntry.TransactionType.Refund) {
                        requestType = RequestType.Refund;
                    } else if (originalTransaction.getCompletionDetails().getType() == TransactionRegisterEntry.CompletionDetailsType.DeferredAuth) {
                        requestType = RequestType.DeferredAuth;
                    }

                    if(originalTransaction.getCompletionDetails().getType() == TransactionRegisterEntry.CompletionDetailsType.VoiceReferral)
                    {
                        currentRequest = onlineRequestClient.buildVoiceReferralRequest(
                                originalTransaction.getUserReference(),
                                originalTransaction.getTransactionDetails().getCardEaseReference(),
                                originalTransaction.getTransactionDetails().getCardReference(),
                                (originalTransaction.getResult() == TransactionRegisterEntry.TransactionResult.Approved) ? VoiceReferralResult.Approved : VoiceReferralResult.Declined,
                                originalTransaction.getCompletionDetails().getExtendedProperties(),
                                skipTipEntry
                        );
                    } else {

                        TerminalCapabilities terminalCapabilities = new TerminalCapabilitiesManager().build(properties, originalTransaction.getCompletionDetails().getTerminalProperties());

                        currentRequest = onlineRequestClient.buildOfflineRequest
                                (
                                        requestType,
                                        originalTransaction.getTransactionDetails().getAmountValue(),
                                        originalTransaction.getTransactionDetails().getTransactionDateTime(),
                                        AmountCalculator.toCurrency(originalTransaction.getTransactionDetails().getCurrency().getCharCode()),
                                        originalTransaction.getUserReference(),
                                        originalTransaction.getCompletionDetails().getCompletionAmount(),
                                        originalTransaction.getTransactionDetails().getApplicationPreferredName(),
                                        originalTransaction.getTransactionDetails().getProcessType(),
                                        originalTransaction.getCompletionDetails().getAuthCode(),
                                        originalTransaction.getCompletionDetails().getCompletionText(),
                                        originalTransaction.getTransactionDetails().getPosReference(),
                                        skipTipEntry,
                                        originalTransaction.getTransactionDetails().isSignatureRequired(),
                                        originalTransaction.getCurrency(),
                                        DateUtil.parseSlashDate(originalTransaction.getTransactionDetails().getTransactionDateTime()),
                                        originalTransaction.getCompletionDetails().getCompletionDate(),
                                        terminalCapabilities,
                                        originalTransaction.getTransactionDetails().getAdditionalData(),
                                        originalTransaction.getTransactionDetails().getAdditionalData()
                                );
                    }
                    break;
                default:
                    break;
            }

        } catch (CardEaseXMLRequestException e) {
            e.printStackTrace();
            currentRequest = null;
        }

        // A null request ends the call only when nothing was stored before. A PartiallyConfirmed
        // transaction or one with a queued offline entry carries on to the branches below, which
        // finish it from stored state without sending. An unknown completion type also leaves the
        // request null.
        if (currentRequest == null && originalTransaction.getTransactionState() != TransactionRegisterEntry.TransactionState.PartiallyConfirmed && originalTransaction.getOfflineEntry() == null) {
            outcome.add("TRANSACTION_RESULT", "DECLINED");
            outcome.addError(TransactionErrorCode.ServerRequestError.getErrorString());
            return outcome;
        }

        // Authorised refunds are confirmed locally and never go through parseResponse in this
        // method. An Offline refund completion also gets a refund request queued as Pending for
        // later sending.
        if (originalTransaction.getTransactionType() == TransactionRegisterEntry.TransactionType.Refund && originalTransaction.getTransactionState() == TransactionRegisterEntry.TransactionState.Authorised) {

            originalTransaction.setTransactionState(TransactionRegisterEntry.TransactionState.Confirmed);
            originalTransaction.getTransactionDetails().setState(TransactionStateEnum.Committed);

            if(originalTransaction.getCompletionDetails() != null && originalTransaction.getCompletionDetails().getType() == TransactionRegisterEntry.CompletionDetailsType.Offline)
            {
                CompletionDetails originalCompletionDetails = originalTransaction.getCompletionDetails();
                try {

                    // The built refund text is kept in currentResponse and becomes the request XML
                    // of the queued entry.
                    currentResponse = onlineRequestClient.buildRefundRequest(
                            RequestType.Refund,
                            originalTransaction.getAmount(),
                            originalTransaction.getTransactionDetails().getTransactionDateTime(),
                            originalTransaction.getGratuity(),
                            originalTransaction.getUserReference(),
                            originalCompletionDetails.getCompletionAmount(),
                            originalTransaction.getTransactionDetails().getBaseAmount(),
                            originalTransaction.getTransactionDetails().getApplicationPreferredName(),
                            originalTransaction.getTransactionDetails().getPosReference(),
                            originalCompletionDetails.getAuthCode(),
                            originalCompletionDetails.getCompletionText(),
                            originalTransaction.getTransactionDetails().getProcessType(),
                            originalCompletionDetails.getCompletionDate(),
                            originalTransaction.getTransactionDetails().getAdditionalData()
                    );

                } catch (CardEaseXMLRequestException e) {
                    e.printStackTrace();
                    currentResponse = null;
                }

                if (currentRequest == null) {
                    outcome.add("TRANSACTION_RESULT", "DECLINED");
                    outcome.addError(TransactionErrorCode.ServerRequestError.getErrorString());
                    return outcome;
                }
                try {
                    if (!DateUtil.isOfflineAllowed(originalTransaction.getTransactionDetails().getAmountValue())) {
                        outcome.add("TRANSACTION_RESULT", "DECLINED");
                        outcome.addError(TransactionErrorCode.ExceededOfflineStorageLimits.getErrorString());
                        return outcome;
                    }
                } catch (ChipDnaMobileException e) {
                    outcome.add("TRANSACTION_RESULT", "DECLINED");
                    outcome.addError(e.getChipDnaMobileErrorCode().getErrorString());
                    return outcome;
                }
                OfflineQueueEntry offlineQueueEntry = new OfflineQueueEntry();
                offlineQueueEntry.setRequestXml(currentResponse);
                offlineQueueEntry.setRegisterId(originalTransaction.getId());
                offlineQueueEntry.setUserReference(originalTransaction.getUserReference());
                offlineQueueEntry.setState(OfflineQueueEntry.OfflineRequestState.Pending);
                offlineQueueEntry.setRequestType(OfflineRequest.OfflineRequestType.Refund);
                offlineQueueEntry.setTerminalId(properties.getTerminalId());
                offlineQueueEntry.setSerialNumber(properties.getSerialNumber());
                // The date-time is the transaction's own date, turned from slash form into hyphen
                // form. This keeps the queued refund in order of when it was taken.
                offlineQueueEntry.setDateTime(DateUtil.slashToHyphen(originalTransaction.getTransactionDetails().getTransactionDateTime()));
                originalTransaction.setOfflineEntry(offlineQueueEntry);
            }

            // A failed save here only adds an error, and the default at the end still reports
            // APPROVED.
            try {
                database.updateTransaction(originalTransaction);
            } catch (ChipDnaMobileException e) {
                e.printStackTrace();
                outcome.addError(e.getChipDnaMobileErrorCode().getErrorString());
            }

        } else {

            AuthResponse authResponse = new AuthResponse();
            // Empty means no online answer. The value stays Empty whenever the request is not sent
            // below.
            authResponse.setOnlineResult(OnlineResult.Empty);

            // The request is sent now only for a Conf, Void or VoiceReferral completion that is
            // not PartiallyConfirmed and not yet queued. Offline and DeferredAuth completions, and
            // anything already queued, are sent only when offline mode is disabled.
            if ((originalTransaction.getCompletionDetails().getType() != TransactionRegisterEntry.CompletionDetailsType.Offline
                    && originalTransaction.getCompletionDetails().getType() != TransactionRegisterEntry.CompletionDetailsType.DeferredAuth
                    && originalTransaction.getTransactionState() != TransactionRegisterEntry.TransactionState.PartiallyConfirmed
                    && originalTransaction.getOfflineEntry() == null)
                    || !properties.isOfflineEnabled()) {

                authResponse = onlineRequestClient.sendRequest(currentRequest);
            }

            if (authResponse.getOnlineResult() != OnlineResult.Empty) {
                outcome = ChipDnaMobileUtils.addErrorDescription(outcome, authResponse.getErrorCodes());
            }

            // A PartiallyConfirmed transaction with a queued entry is finished locally once the
            // amount passes isBelowLimit. It is marked processed and Confirmed, and its completion
            // details are dropped.
            if (authResponse.getOnlineResult() == OnlineResult.Empty && originalTransaction.getTransactionState() == TransactionRegisterEntry.TransactionState.PartiallyConfirmed && originalTransaction.getOfflineEntry() != null) {
                try {
                    if (!DateUtil.isBelowLimit(originalTransaction.getTransactionDetails().getAmountValue())) {
                        outcome.add("TRANSACTION_RESULT", "DECLINED");
                        outcome.addError(TransactionErrorCode.ExceededOfflineStorageLimits.getErrorString());
                        return outcome;
                    }
                } catch (ChipDnaMobileException e) {
                    outcome.add("TRANSACTION_RESULT", "DECLINED");
                    outcome.addError(TransactionErrorCode.ServerCommunicationError.getErrorString());
                    return outcome;
                }
                originalTransaction.setProcessed(true);
                originalTransaction.setTransactionState(TransactionRegisterEntry.TransactionState.Confirmed);
                originalTransaction.getTransactionDetails().setState(TransactionStateEnum.Committed);
                originalTransaction.setCompletionDetails(null);

                try {
                    database.updateTransaction(originalTransaction);
                } catch (ChipDnaMobileException e) {
                    outcome.add("TRANSACTION_RESULT", "DECLINED");
                    outcome.addError(e.getChipDnaMobileErrorCode().getErrorString());
                    return outcome;
                }

            }
            else if ((authResponse.getOnlineResult() == OnlineResult.Empty) && (properties.isOfflineEnabled())) {
                try {
                    if (!DateUtil.isOfflineAllowed(originalTransaction.getTransactionDetails().getAmountValue())) {
                        outcome.add("TRANSACTION_RESULT", "DECLINED");
                        outcome.addError(TransactionErrorCode.ExceededOfflineStorageLimits.getErrorString());
                        return outcome;
                    }
                } catch (ChipDnaMobileException e) {
                    outcome.add("TRANSACTION_RESULT", "DECLINED");
                    outcome.addError(TransactionErrorCode.ServerCommunicationError.getErrorString());
                    return outcome;
                }
                OfflineQueueEntry offlineEntry = new OfflineQueueEntry();
                // The date-time starts as today's date. If the entry turns out to be expired, it is
                // replaced by the transaction's own date.
                offlineEntry.setDateTime(DateUtil.formatHyphenDate(new Date()));
                offlineEntry.setTerminalId(properties.getTerminalId());
                offlineEntry.setSerialNumber(properties.getSerialNumber());
                offlineEntry.setRequestXml(currentRequest);
                offlineEntry.setUserReference(originalTransaction.getUserReference());
                switch (originalTransaction.getCompletionDetails().getType()) {
                    case Conf:

                        offlineEntry.setRequestType(OfflineRequest.OfflineRequestType.Conf);
                        break;

                    case Void:

                        offlineEntry.setRequestType(OfflineRequest.OfflineRequestType.Void);
                        break;

                    case Offline:

                        offlineEntry.setRequestType(OfflineRequest.OfflineRequestType.Offline);
                        break;

                    case DeferredAuth:

                        offlineEntry.setRequestType(OfflineRequest.OfflineRequestType.DeferredAuth);
                        break;

                    case VoiceReferral:

                        offlineEntry.setRequestType(OfflineRequest.OfflineRequestType.VoiceReferral);
                        break;

                    default:

                        offlineEntry.setRequestType(OfflineRequest.OfflineRequestType.Unknown);
                        break;
                }
                offlineEntry.setState(OfflineQueueEntry.OfflineRequestState.Pending);

                // An expired entry is rebuilt for its own request type, while Void and
                // VoiceReferral entries keep the original text. It is then marked Failed and
                // reported as OfflineRequestTooOld. Setting online to true makes the transaction
                // Confirmed instead of PartiallyConfirmed.
                if (DateUtil.isExpired(offlineEntry)) {
                    try {
                        if (offlineEntry.getRequestType().equals(OfflineRequest.OfflineRequestType.Offline)) {
                            offlineEntry.setRequestXml(OnlineRequestClient.buildRequest(currentRequest, RequestType.Offline));
                        } else if (offlineEntry.getRequestType().equals(OfflineRequest.OfflineRequestType.DeferredAuth)) {
                            offlineEntry.setRequestXml(OnlineRequestClient.buildRequest(currentRequest, RequestType.DeferredAuth));
                        } else if (offlineEntry.getRequestType().equals(OfflineRequest.OfflineRequestType.Conf)) {
                            offlineEntry.setRequestXml(OnlineRequestClient.buildRequest(currentRequest, RequestType.Conf));
                        }
                    } catch (TransactionException e) {
                        e.printStackTrace();
                    }
                    offlineEntry.setDateTime(DateUtil.slashToHyphen(originalTransaction.getTransactionDetails().getTransactionDateTime()));
                    offlineEntry.setState(OfflineQueueEntry.OfflineRequestState.Failed);
                    outcome.addError(TransactionErrorCode.OfflineRequestTooOld.getErrorString());
                    online = true;
                }
                originalTransaction.setOfflineEntry(offlineEntry);
                originalTransaction.getTransactionDetails().setState(TransactionStateEnum.Committed);
                // On the online path, or when the entry has expired, the completion details are
                // cleared. Otherwise they are kept and retyped as Conf, so a later pass sends a
                // confirmation for the queued request.
                if (online) {
                    originalTransaction.setTransactionState(TransactionRegisterEntry.TransactionState.Confirmed);
                    originalTransaction.setCompletionDetails(null);
                } else {
                    originalTransaction.setTransactionState(TransactionRegisterEntry.TransactionState.PartiallyConfirmed);
                    originalTransaction.getCompletionDetails().setCompletionDetailsType(TransactionRegisterEntry.CompletionDetailsType.Conf);
                }

                try {
                    database.updateTransaction(originalTransaction);
                } catch (ChipDnaMobileException e) {
                    outcome.add("TRANSACTION_RESULT", "DECLINED");
                    outcome.addError(e.getChipDnaMobileErrorCode().getErrorString());
                    return outcome;
                }
            } else {
                // Reached only with offline mode off. No answer is reported as RETRY_REQUEST
                // together with any errors from the attempt, and nothing is saved.
                if (authResponse.getOnlineResult() == OnlineResult.Empty) {
                    outcome.add("TRANSACTION_RESULT", "RETRY_REQUEST");

                    if(authResponse.getErrorCodes() != null && authResponse.getErrorCodes().isEmpty() == false){
                        for(AbstractChipDnaMobileErrorCode error : authResponse.getErrorCodes()){
                            outcome.addError(error.getErrorString());
                        }
                    }

                    return outcome;
                }

                // A response whose errors include NotAllowed is counted as an approval from here
                // on.
                if(authResponse.getErrorCodes() != null && !authResponse.getErrorCodes().isEmpty() && ChipDnaMobileUtils.getErrorsString(authResponse.getErrorCodes()).contains(TransactionErrorCode.NotAllowed.getErrorString()))
                {
                    authResponse.setOnlineResult(OnlineResult.Approved);
                }

                // The CSC result is copied for an Offline completion only when it was approved.
                // For a VoiceReferral it is copied whatever the result, even when null.
                if(authResponse.getOnlineResult() == OnlineResult.Approved && authResponse.getCscResult() != null && originalTransaction.getCompletionDetails() != null && originalTransaction.getCompletionDetails().getType() == TransactionRegisterEntry.CompletionDetailsType.Offline){
                    originalTransaction.getTransactionDetails().setCscResult(authResponse.getCscResult());
                }

                if(originalTransaction.getCompletionDetails().getType() == TransactionRegisterEntry.CompletionDetailsType.VoiceReferral)
                {
                    originalTransaction.getTransactionDetails().setCscResult(authResponse.getCscResult());
                }

                // An approval while offline only moves the transaction to PartiallyConfirmed and
                // keeps its completion details. A decline leaves the state as it was.
                if (online && authResponse.getOnlineResult() == OnlineResult.Approved) {
                    originalTransaction.setTransactionState(TransactionRegisterEntry.TransactionState.Confirmed);
                    originalTransaction.getTransactionDetails().setState(TransactionStateEnum.Committed);
                    originalTransaction.setCompletionDetails(null);
                } else if (!online && authResponse.getOnlineResult() == OnlineResult.Approved) {
                    originalTransaction.setTransactionState(TransactionRegisterEntry.TransactionState.PartiallyConfirmed);
                }

                // A failed save is logged and reported, but it does not change the result given
                // back.
                try {
                    database.updateTransaction(originalTransaction);
                } catch (ChipDnaMobileException e) {
                    Timber.w(e);
                    outcome.addError(e.getChipDnaMobileErrorCode().getErrorString());
                }
                outcome.add("TRANSACTION_RESULT", authResponse.getOnlineResult() == OnlineResult.Approved ? "APPROVED" : "DECLINED");

                if(authResponse.getOnlineResult() == OnlineResult.Declined){
                    // This is set after the save above, so only the in-memory record carries the
                    // Declined result type.
                    originalTransaction.getTransactionDetails().setResult(TransactionResultEnum.Declined);
                    if(authResponse.getErrorCodes() != null && authResponse.getErrorCodes().isEmpty() == false){
                        for(AbstractChipDnaMobileErrorCode error : authResponse.getErrorCodes()){
                            outcome.addError(error.getErrorString());
                        }
                    }
                }
            }
        }

        // Paths that finish without setting a result count as APPROVED. These are the authorised
        // refund, the local completion of a queued transaction and a newly queued entry, even when
        // an error was added.
        if(outcome.containsKey("TRANSACTION_RESULT") == false){
            outcome.add("TRANSACTION_RESULT", "APPROVED");
        }

        // Receipt fields are added only for an APPROVED result, compared case-insensitively.
        if(outcome.containsKey("TRANSACTION_RESULT") && "APPROVED".equalsIgnoreCase(outcome.getValue("TRANSACTION_RESULT"))) {
            ReceiptBuilder receiptBuilder = ReceiptBuilder.create(originalTransaction.getTransactionDetails());
            outcome.add("RECEIPT_DATA", ChipDnaMobileSerializer.serializeReceiptData(receiptBuilder.getFields()));
            outcome.add("PREFORMATTED_MERCHANT_RECEIPT", receiptBuilder.getText(true));
            outcome.add("PREFORMATTED_CUSTOMER_RECEIPT", receiptBuilder.getText(false));
        }

        return outcome;
    }

    /**
     * Looks up a stored transaction by USER_REFERENCE, checks that it may be voided and passes it
     * to voidTransaction. Only one operation runs at a time, guarded by ChipDnaMobileStatusHolder.
     */
    @Override
    public Parameters startSale(Parameters parameters){
        Parameters outcome = new Parameters();

        // A null argument is treated as empty, so it fails the USER_REFERENCE check below.
        if (parameters == null) {
            parameters = new Parameters();
        }

        Timber.i("voidTransaction: %s", parameters.describe());

        // The status check and the switch to ProcessingTransaction happen under one lock, so two
        // callers cannot both start.
        synchronized (ChipDnaMobileStatusHolder.lock) {
            // This return comes before the try, so the status of the operation already running is
            // left untouched.
            if (ChipDnaMobileStatusHolder.getStatus() != ChipDnaMobileStatusEnum.Idle) {
                outcome.add("TRANSACTION_RESULT", "DECLINED");
                outcome.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                Timber.i("voidTransaction response: %s", outcome.describe());
                return outcome;
            } else {
                ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.ProcessingTransaction);
            }
        }

        try {
            if(properties.isRegistrationRequired() && properties.getRegistrationId() != null && properties.getRegistrationId().length() > 0){
                outcome.add("TRANSACTION_RESULT", "DECLINED");
                outcome.addError(TransactionErrorCode.RegistrationRequired.getErrorString());
                Timber.i("voidTransaction response: %s", outcome.describe());
                return outcome;
            }

            try {
                ensureConfigured();
            } catch (ConfigurationException e) {
                outcome.add("TRANSACTION_RESULT", "DECLINED");
                outcome.addError(e.getErrorCode().getErrorString());
                Timber.i("voidTransaction response: %s", outcome.describe());
                return outcome;
            }

            if (this.properties.getApplicationId() == null || this.properties.getApplicationId().length() == 0) {
                outcome.add("TRANSACTION_RESULT", "DECLINED");
                outcome.addError(ConfigurationErrorCode.ApplicationIdNotConfigured.getErrorString());
                Timber.i("voidTransaction response: %s", outcome.describe());
                return outcome;
            }

            // Check mandatory parameters are set
            if (!parameters.containsKey("USER_REFERENCE") || parameters.getValue("USER_REFERENCE") == null || parameters.getValue("USER_REFERENCE").length() < 1) {
                outcome.add("TRANSACTION_RESULT", "DECLINED");
                outcome.addError(TransactionErrorCode.UserReferenceMissing.getErrorString());
                Timber.i("voidTransaction response: %s", outcome.describe());
                return outcome;
            }

            // The same reference is used both for the lookup and as the key of the per-transaction
            // lock.
            String userReference = parameters.getValue("USER_REFERENCE");

            ChipDnaDatabase database = ChipDnaDatabase.getInstance();

            TransactionRegisterEntry originalTransaction;

            try {
                originalTransaction = database.getTransactionByUserReference(userReference);
            } catch (ChipDnaMobileException e) {
                outcome.add("TRANSACTION_RESULT", "DECLINED");
                outcome.addError(e.getChipDnaMobileErrorCode().getErrorString());
                Timber.i("voidTransaction response: %s", outcome.describe());
                return outcome;
            }

            if (originalTransaction == null) {
                outcome.add("TRANSACTION_RESULT", "DECLINED");
                outcome.addError(TransactionErrorCode.TransactionNotFound.getErrorString());
                Timber.i("voidTransaction response: %s", outcome.describe());
                return outcome;
            }

            if (originalTransaction.getTransactionType() == TransactionRegisterEntry.TransactionType.AccountVerification) {
                outcome.add("TRANSACTION_RESULT", "DECLINED");
                outcome.addError(TransactionErrorCode.VoidAccountVerificationNotAllowed.getErrorString());
                Timber.i("voidTransaction response: %s", outcome.describe());
                return outcome;
            }


            // This prevents a void
            if (originalTransaction.getTransactionDetails() != null && originalTransaction.getTransactionDetails().isDelayedOnlineProcessing()) {
                outcome.add("TRANSACTION_RESULT", "DECLINED");
                outcome.addError(TransactionErrorCode.VoidDelayOnlineProcessingNotAllowed.getErrorString());
                Timber.i("voidTransaction response: %s", outcome.describe());
                return outcome;
            }


            if (originalTransaction.getTransactionState() == TransactionRegisterEntry.TransactionState.Voided) {
                outcome.add("TRANSACTION_RESULT", "DECLINED");
                outcome.addError(TransactionErrorCode.TransactionAlreadyVoided.getErrorString());
                Timber.i("voidTransaction response: %s", outcome.describe());
                return outcome;
            }

            // Any tag on the transaction blocks the void and is reported as already refunded.
            if (originalTransaction.getLinkedRefunds().isEmpty() == false) {
                outcome.add("TRANSACTION_RESULT", "DECLINED");
                outcome.addError(TransactionErrorCode.TransactionAlreadyRefunded.getErrorString());
                Timber.i("voidTransaction response: %s", outcome.describe());
                return outcome;
            }

            // The per-reference lock is held only around voidTransaction, and the finally releases
            // it when that call throws.
            try {
                Timber.i("[Void] Pre-Acquire lock for [" + userReference + "]");
                this.lockManager.acquire(userReference);
                Timber.i("[Void] Post-Acquire lock for [" + userReference + "]");
                outcome = voidTransaction(originalTransaction, database);
            } finally {
                Timber.i("[Void] Pre-Release lock for [" + userReference + "]");
                this.lockManager.release(userReference);
                Timber.i("[Void] Post-Release lock for [" + userReference + "]");
            }

            return outcome;

        } catch (Exception exception) {

            Parameters errorOutcome = new Parameters();
            errorOutcome.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            errorOutcome.add("RESULT", "False");
            Timber.w(exception, "voidTransaction response: %s", errorOutcome.describe());
            return errorOutcome;
        } finally {
            // Resets the status to Idle on every exit after it was claimed, including exceptions
            // and early returns.
            synchronized (ChipDnaMobileStatusHolder.lock) {
                ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
            }
        }
    }

    @Override
    public Parameters startBalanceInquiry(Parameters parameters) {
        Parameters result = new Parameters();
        try {
            Timber.i("terminateTransaction: %s", (parameters == null ? new Parameters() : parameters).describe());
            // If tap-to-mobile exists but has no transaction running, a usable pin pad is
            // required. Otherwise InvalidState is reported instead of PinPadNotConnected.
            if (tapToMobile != null) {
                if (tapToMobile.isTransactionInProgress()) {
                    try {
                        tapToMobile.terminateTransaction();
                        result.add("RESULT", "True");
                        Timber.i("terminateTransaction response: %s", result.describe());
                        return result;
                    } catch (PaymentDeviceException ex) {
                        result.add("RESULT", "False");
                        result.addError(ex.getErrorCode().getErrorString());
                        Timber.i("terminateTransaction response: %s", result.describe());
                        return result;
                    }
                }
                if (pinPad == null || !pinPad.isConnected()) {
                    result.add("RESULT", "False");
                    result.addError(PaymentDeviceErrorCode.InvalidState.getErrorString());
                    Timber.i("terminateTransaction response: %s", result.describe());
                    return result;
                }
            }
            // Connected but unconfigured is checked first, so the caller learns that configuration
            // is missing rather than getting a plain not-connected error.
            if (pinPad != null && pinPad.deviceStatus.getStatus() == DeviceStatus.DeviceStatusEnum.DeviceStatusConnectedUnconfigured) {
                result.add("RESULT", "False");
                result.addError(ConfigurationErrorCode.PinPadNotConfigured.getErrorString());
                Timber.i("terminateTransaction response: %s", result.describe());
                return result;
            }
            if (pinPad != null && pinPad.deviceStatus.getStatus() == DeviceStatus.DeviceStatusEnum.DeviceStatusConnected) {
                try {
                    pinPad.abort();
                    result.add("RESULT", "True");
                    Timber.i("terminateTransaction response: %s", result.describe());
                    return result;
                } catch (PaymentDeviceException ce) {
                    result.add("RESULT", "False");
                    result.addError(ce.getErrorCode().getErrorString());
                    Timber.i("terminateTransaction response: %s", result.describe());
                    return result;
                }
            }
            // Reached when there is no pin pad, or it is in any state other than the two handled
            // above.
            result.add("RESULT", "False");
            result.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
            Timber.i("terminateTransaction response: %s", result.describe());
            return result;
        } catch (Exception ex) {
            Parameters errorResult = new Parameters();
            errorResult.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            errorResult.add("RESULT", "False");
            Timber.w(ex, "terminateTransaction response: %s", errorResult.describe());
            return errorResult;
        }
    }

    @Override
    public synchronized Parameters startEcho(Parameters parameters) {
        Parameters result = new Parameters();
        if (parameters == null)
            parameters = new Parameters();
        Timber.i("retryFailedOfflineRequest: %s", parameters.describe());
        // Both the status holder and the shared enabled flag must show that nothing is running.
        // Refusals here return before the status is claimed, so they leave the status untouched.
        if (ChipDnaMobileStatusHolder.getStatus() != ChipDnaMobileStatusEnum.Idle) {
            result.add("TRANSACTION_RESULT", "False");
            result.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
            Timber.i("retryFailedOfflineRequest response: %s", result.describe());
            return result;
        }
        // The enabled check and the claim of ProcessingTransaction happen under one lock, so two
        // callers cannot both get past this point.
        synchronized (lock) {
            if (enabled) {
                result.add("TRANSACTION_RESULT", "False");
                result.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                Timber.i("retryFailedOfflineRequest response: %s", result.describe());
                return result;
            }
            ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.ProcessingTransaction);
        }
        // From here on, the finally block resets the status to Idle on every path, including the
        // early returns.
        try {
            try {
                ensureConfigured();
            } catch (ConfigurationException ce) {
                result.add("TRANSACTION_RESULT", "DECLINED");
                result.addError(ce.getErrorCode().getErrorString());
                Timber.i("retryFailedOfflineRequest response: %s", result.describe());
                return result;
            }
            if (properties.getApplicationId() == null || properties.getApplicationId().length() == 0) {
                result.add("TRANSACTION_RESULT", "DECLINED");
                result.addError(ConfigurationErrorCode.ApplicationIdNotConfigured.getErrorString());
                Timber.i("retryFailedOfflineRequest response: %s", result.describe());
                return result;
            }
            // USER_REFERENCE must be present, non-null and at least one character long.
            if (!parameters.containsKey("USER_REFERENCE") || parameters.getValue("USER_REFERENCE") == null || parameters.getValue("USER_REFERENCE").length() < 1) {
                result.add("TRANSACTION_RESULT", "DECLINED");
                result.addError(TransactionErrorCode.UserReferenceMissing.getErrorString());
                Timber.i("retryFailedOfflineRequest response: %s", result.describe());
                return result;
            }
            String userReference = parameters.getValue("USER_REFERENCE");
            ChipDnaDatabase db = ChipDnaDatabase.getInstance();
            TransactionRegisterEntry entry;
            try {
                entry = db.getTransactionByUserReference(userReference);
            } catch (ChipDnaMobileException e1) {
                result.add("TRANSACTION_RESULT", "DECLINED");
                result.addError(e1.getChipDnaMobileErrorCode().getErrorString());
                Timber.i("retryFailedOfflineRequest response: %s", result.describe());
                return result;
            }
            // Only an entry whose queued request is in Failed state can be retried. A missing
            // entry, no queued request, or any other state all report TransactionNotFound.
            if (entry == null || entry.getOfflineEntry() == null
                    || entry.getOfflineEntry().getState() != OfflineQueueEntry.OfflineRequestState.Failed) {
                result.add("TRANSACTION_RESULT", "DECLINED");
                result.addError(TransactionErrorCode.TransactionNotFound.getErrorString());
                Timber.i("retryFailedOfflineRequest response: %s", result.describe());
                return result;
            }
            result.add("USER_REFERENCE", userReference);
            OfflineQueueEntry offlineEntry = entry.getOfflineEntry();
            OnlineRequestClient requestClient = new OnlineRequestClient(properties);
            // Resends the request text stored on the queued entry.
            RequestResponse response = requestClient.sendRequest(offlineEntry.getRequestXml());
            // A voice referral is treated as a decline here, the same as no response at all.
            if (response.getOnlineResult() == OnlineResult.Empty || response.getOnlineResult() == OnlineResult.Declined
                    || response.getOnlineResult() == OnlineResult.VoiceReferralRequired) {
                result.add("TRANSACTION_RESULT", "DECLINED");
                if (response.getErrorCodes() != null && !response.getErrorCodes().isEmpty()) {
                    for (AbstractChipDnaMobileErrorCode ec : response.getErrorCodes()) {
                        // A RegistrationRequired error sets the flag and persists it. A save
                        // failure is only logged, so the decline still reaches the caller.
                        if (ec.getErrorString().equalsIgnoreCase(TransactionErrorCode.RegistrationRequired.getErrorString())) {
                            properties.setRegistrationRequired(true);
                            try {
                                properties.save();
                            } catch (ChipDnaMobileException ce) {
                                Timber.w(ce, "Failed to save properties to database");
                            }
                        }
                        result.addError(ec.getErrorString());
                    }
                }
                // The queued request keeps this attempt's error strings and a fresh timestamp, and
                // stays queued for a later retry or delete.
                ArrayList<String> items = new ArrayList<String>();
                for (AbstractChipDnaMobileErrorCode ec : response.getErrorCodes()) {
                    items.add(ec.getErrorString());
                }
                offlineEntry.setErrors(items);
                offlineEntry.setLastRetry(DateUtil.formatHyphenDate(new Date()));
                try {
                    db.updateOfflineEntry(offlineEntry);
                } catch (ChipDnaMobileException ce) {
                    // A failed update only adds an error; TRANSACTION_RESULT stays DECLINED.
                    result.addError(ce.getChipDnaMobileErrorCode().getErrorString());
                }
            } else if (response.getOnlineResult() == OnlineResult.Approved || response.getOnlineResult() == OnlineResult.PartialApproval) {
                try {
                    // A failed delete is reported as an error, but processing continues. The
                    // result can therefore still be APPROVED with an error attached.
                    db.deleteOfflineEntry(offlineEntry);
                } catch (ChipDnaMobileException ce) {
                    result.addError(ce.getChipDnaMobileErrorCode().getErrorString());
                }
                // Only Offline and DeferredAuth requests take the new CardEase reference. It is
                // stored on the transaction details when they exist; otherwise it is returned
                // directly to the caller.
                if (offlineEntry.getRequestType() == OfflineRequest.OfflineRequestType.Offline
                        || offlineEntry.getRequestType() == OfflineRequest.OfflineRequestType.DeferredAuth) {
                    if (entry.getTransactionDetails() != null) {
                        entry.getTransactionDetails().setCardEaseReference(response.getCardEaseReference());
                    } else {
                        result.add("CARD_EASE_REFERENCE", response.getCardEaseReference());
                    }
                }
                // A processed entry gets completion details resolved from the response. An
                // unprocessed one drops its queued request and is marked RequestProcessed.
                if (entry.isProcessed()) {
                    CompletionDetails completionDetails = lockManager.resolveCompletion(entry, offlineEntry, response);
                    entry.setCompletionDetails(completionDetails);
                } else {
                    entry.setOfflineEntry(null);
                    entry.setCompletionState(TransactionRegisterEntry.CompletionState.RequestProcessed);
                    entry.setCompletionStateDateTime(DateUtil.formatHyphenDate(new Date()));
                }
                try {
                    // A failed save is only printed and does not change the result.
                    db.updateTransaction(entry);
                } catch (ChipDnaMobileException ce) {
                    ce.printStackTrace();
                }

                // A receipt is built only when the entry has transaction details.
                if (entry.getTransactionDetails() != null) {
                    ReceiptBuilder builder = ReceiptBuilder.create(entry.getTransactionDetails());
                    result.add("RECEIPT_DATA", ChipDnaMobileSerializer.serializeReceiptData(builder.getFields()));
                    result.add("PREFORMATTED_MERCHANT_RECEIPT", builder.getText(true));
                    result.add("PREFORMATTED_CUSTOMER_RECEIPT", builder.getText(false));
                }
                result.add("TRANSACTION_RESULT", "APPROVED");
            }
            Timber.i("retryFailedOfflineRequest response: %s", result.describe());
            return result;
        } catch (Exception ex) {
            Parameters errorResult = new Parameters();
            errorResult.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            errorResult.add("RESULT", "False");
            Timber.w(ex, "retryFailedOfflineRequest response: %s", errorResult.describe());
            return errorResult;
        } finally {
            ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
        }
    }

    @Override
    public synchronized Parameters startBatchClose(Parameters parameters) {
        Parameters result = new Parameters();
        if (parameters == null)
            parameters = new Parameters();
        Timber.i("deleteFailedOfflineRequest: %s", parameters.describe());
        if (ChipDnaMobileStatusHolder.getStatus() != ChipDnaMobileStatusEnum.Idle) {
            result.add("RESULT", "False");
            result.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
            Timber.i("deleteFailedOfflineRequest response: %s", result.describe());
            return result;
        }
        synchronized (lock) {
            if (enabled) {
                result.add("TRANSACTION_RESULT", "False");
                result.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                Timber.i("deleteFailedOfflineRequest response: %s", result.describe());
                return result;
            }
            ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.ProcessingTransaction);
        }
        try {
            try {
                ensureConfigured();
            } catch (ConfigurationException ce) {
                result.add("RESULT", "False");
                result.addError(ce.getErrorCode().getErrorString());
                Timber.i("deleteFailedOfflineRequest response: %s", result.describe());
                return result;
            }
            if (properties.getApplicationId() == null || properties.getApplicationId().length() == 0) {
                result.add("RESULT", "False");
                result.addError(ConfigurationErrorCode.ApplicationIdNotConfigured.getErrorString());
                Timber.i("deleteFailedOfflineRequest response: %s", result.describe());
                return result;
            }
            if (!parameters.containsKey("USER_REFERENCE") || parameters.getValue("USER_REFERENCE") == null || parameters.getValue("USER_REFERENCE").length() < 1) {
                result.add("RESULT", "False");
                result.addError(TransactionErrorCode.UserReferenceMissing.getErrorString());
                Timber.i("deleteFailedOfflineRequest response: %s", result.describe());
                return result;
            }
            String userReference = parameters.getValue("USER_REFERENCE");
            ChipDnaDatabase db = ChipDnaDatabase.getInstance();
            TransactionRegisterEntry entry;
            try {
                entry = db.getTransactionByUserReference(userReference);
            } catch (ChipDnaMobileException e1) {
                result.add("RESULT", "False");
                result.addError(e1.getChipDnaMobileErrorCode().getErrorString());
                Timber.i("deleteFailedOfflineRequest response: %s", result.describe());
                return result;
            }
            if (entry == null || entry.getOfflineEntry() == null
                    || entry.getOfflineEntry().getState() != OfflineQueueEntry.OfflineRequestState.Failed) {
                result.add("RESULT", "False");
                result.addError(TransactionErrorCode.TransactionNotFound.getErrorString());
                Timber.i("deleteFailedOfflineRequest response: %s", result.describe());
                return result;
            }

            try {
                // The queued request is deleted first. If that fails, the register entry is left
                // unchanged.
                db.deleteOfflineEntry(entry.getOfflineEntry());
                result.add("RESULT", "True");
            } catch (ChipDnaMobileException e) {
                e.printStackTrace();
                result.add("RESULT", "False");
                result.addError(e.getChipDnaMobileErrorCode().getErrorString());
                Timber.i("deleteFailedOfflineRequest response: %s", result.describe());
                return result;
            }

            // If the register update fails, RESULT stays True because the queued request is
            // already gone. The error is appended to the result.
            try {
                entry.setOfflineEntry(null);
                entry.setCompletionState(TransactionRegisterEntry.CompletionState.RequestDeleted);
                entry.setCompletionStateDateTime(DateUtil.formatHyphenDate(new Date()));
                db.updateTransaction(entry);
            } catch (ChipDnaMobileException ce) {
                ce.printStackTrace();
                result.addError(ce.getChipDnaMobileErrorCode().getErrorString());
                Timber.i("deleteFailedOfflineRequest response: %s", result.describe());
                return result;
            }
            Timber.i("deleteFailedOfflineRequest response: %s", result.describe());
            return result;
        } catch (Exception ex) {
            Parameters errorResult = new Parameters();
            errorResult.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            errorResult.add("RESULT", "False");
            Timber.w(ex, "deleteFailedOfflineRequest response: %s", errorResult.describe());
            return errorResult;
        } finally {
            ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
        }
    }

    /**
     * Voids a register entry. With a CardEase reference, a request goes to the server; without
     * one, only a queued offline request is removed locally. Returns APPROVED, DECLINED or
     * RETRY_REQUEST. Early returns leave the entry unsaved.
     */
    private Parameters voidTransaction(TransactionRegisterEntry entry, ChipDnaDatabase database) {
        Parameters result = new Parameters();
        if (entry.getTransactionDetails() != null && entry.getTransactionDetails().getCardEaseReference() != null
                && entry.getTransactionDetails().getCardEaseReference().length() > 0) {
            OnlineRequestClient requestClient = new OnlineRequestClient(properties);
            // An originally declined transaction cannot be voided, unless its details are in the
            // UnCommittedVoid state.
            if (entry.getResult() == TransactionRegisterEntry.TransactionResult.Declined
                    && entry.getTransactionDetails().getState() != TransactionStateEnum.UnCommittedVoid) {
                result.add("TRANSACTION_RESULT", "DECLINED");
                result.addError(TransactionErrorCode.TransactionOriginallyDeclined.getErrorString());
                Timber.i("doVoidTransaction response: %s", result.describe());
                return result;
            }

            List<ICCTag> tags = null;
            List<ExtendedProperty> extendedProperties = null;
            String description = null;
            if (entry.getCompletionDetails() != null) {
                tags = entry.getCompletionDetails().getIccTags();
                extendedProperties = entry.getCompletionDetails().getExtendedProperties();
                description = entry.getCompletionDetails().getCompletionText();
            }
            String request;
            try {
                // A Confirmed entry is voided without ICC tags, extended properties or a label. An
                // unconfirmed voice-referral completion is answered with a declined voice
                // referral. Other entries send their stored completion data with the void.
                if (entry.getTransactionState() == TransactionRegisterEntry.TransactionState.Confirmed)
                    request = requestClient.buildVoidRequest(entry.getTransactionDetails().getCardEaseReference(),
                            entry.getTransactionDetails().getCardHashes(),
                            null,
                            null,
                            null,
                            getPaymentType(entry));
                else if (entry.getCompletionDetails().getType() == TransactionRegisterEntry.CompletionDetailsType.VoiceReferral)
                    request = requestClient.buildVoiceReferralRequest(entry.getUserReference(),
                            entry.getTransactionDetails().getCardEaseReference(),
                            entry.getTransactionDetails().getCardReference(),
                            VoiceReferralResult.Declined,
                            entry.getCompletionDetails().getExtendedProperties(),
                            true);
                else
                    request = requestClient.buildVoidRequest(entry.getTransactionDetails().getCardEaseReference(),
                            entry.getTransactionDetails().getCardHashes(),
                            tags,
                            extendedProperties,
                            description,
                            getPaymentType(entry));
            } catch (CardEaseXMLRequestException cer) {
                cer.printStackTrace();
                request = null;
            }
            // A request that could not be built is reported as ServerRequestError, and the
            // register is not touched.
            if (request == null) {
                result.add("TRANSACTION_RESULT", "DECLINED");
                result.addError(TransactionErrorCode.ServerRequestError.getErrorString());
                return result;
            }
            AuthResponse response = requestClient.sendRequest(request, getPaymentType(entry));
            // For any result other than Empty, error descriptions from the response are merged
            // into the result.
            if (response.getOnlineResult() != OnlineResult.Empty)
                result = ChipDnaMobileUtils.addErrorDescription(result, response.getErrorCodes());
            if (response.getOnlineResult() == OnlineResult.Declined) {
                result.add("TRANSACTION_RESULT", "DECLINED");
                if (response.getErrorCodes() != null && !response.getErrorCodes().isEmpty()) {
                    for (AbstractChipDnaMobileErrorCode ec : response.getErrorCodes())
                        result.addError(ec.getErrorString());
                }
            } else if (response.getOnlineResult() == OnlineResult.Empty) {
                // With no response, an unconfirmed entry is queued as an offline Void when offline
                // mode is on, and the result falls through to APPROVED. Otherwise the caller gets
                // RETRY_REQUEST.
                if (properties.isOfflineEnabled() && entry.getTransactionState() != TransactionRegisterEntry.TransactionState.Confirmed) {
                    OfflineQueueEntry offlineEntry = new OfflineQueueEntry();
                    offlineEntry.setDateTime(DateUtil.formatHyphenDate(new Date()));
                    offlineEntry.setRequestXml(request);
                    offlineEntry.setState(OfflineQueueEntry.OfflineRequestState.Pending);
                    offlineEntry.setTerminalId(properties.getTerminalId());
                    offlineEntry.setDateTime(properties.getSortKey());
                    offlineEntry.setRegisterId(entry.getId());
                    offlineEntry.setUserReference(entry.getUserReference());
                    offlineEntry.setRequestType(OfflineRequest.OfflineRequestType.Void);
                    try {
                        // The row returned by the insert replaces the local object, so the entry
                        // links to the stored queue item.
                        offlineEntry = database.insertOfflineEntry(offlineEntry);
                        entry.setOfflineEntry(offlineEntry);
                    } catch (ChipDnaMobileException ce) {
                        ce.printStackTrace();
                        result.add("TRANSACTION_RESULT", "DECLINED");
                        result.addError(ce.getChipDnaMobileErrorCode().getErrorString());
                        return result;
                    }
                } else {
                    result.add("TRANSACTION_RESULT", "RETRY_REQUEST");
                    if (response.getErrorCodes() != null && !response.getErrorCodes().isEmpty()) {
                        for (AbstractChipDnaMobileErrorCode ec : response.getErrorCodes())
                            result.addError(ec.getErrorString());
                    }
                }
            } else if (response.getOnlineResult() == OnlineResult.Approved) {
                // On approval, any queued request for the entry is dropped. A failed delete is
                // only logged, and the link is cleared regardless.
                if (entry.getOfflineEntry() != null) {
                    try {
                        database.deleteOfflineEntry(entry.getOfflineEntry());
                    } catch (ChipDnaMobileException cde) {
                        Timber.w(cde, "Failed to remove confirm request from the offline queue. Error: %s", cde.getChipDnaMobileErrorCode().getErrorString());
                    }
                    entry.setOfflineEntry(null);
                }
            }
        } else if (entry.getOfflineEntry() != null) {
            try {
                // The offline auto-confirm request of the voided entry is removed from the queue.
                database.deleteOfflineEntry(entry.getOfflineEntry());
            } catch (ChipDnaMobileException e) {
                // If this fails, the entry is neither voided nor saved.
                Timber.w(e, "Failed to removed offline auto confirmed transaction from queue");
                result.add("TRANSACTION_RESULT", "DECLINED");
                result.addError(e.getChipDnaMobileErrorCode().getErrorString());
                return result;
            }
            entry.setOfflineEntry(null);
        }
        // Any path that set no result counts as approved. This includes Approved, a queued offline
        // void, a local-only void, and online results not handled above.
        if (!result.containsKey("TRANSACTION_RESULT"))
            result.add("TRANSACTION_RESULT", "APPROVED");
        if ("APPROVED".equalsIgnoreCase(result.getValue("TRANSACTION_RESULT"))) {
            entry.getTransactionDetails().setState(TransactionStateEnum.Void);
            entry.getTransactionDetails().setResult(TransactionResultEnum.Declined);
            entry.setTransactionState(TransactionRegisterEntry.TransactionState.Voided);
            entry.setResult(TransactionRegisterEntry.TransactionResult.Declined);
            entry.setCompletionDetails(null);
            ReceiptBuilder builder = ReceiptBuilder.create(entry.getTransactionDetails());
            result.add("RECEIPT_DATA", ChipDnaMobileSerializer.serializeReceiptData(builder.getFields()));
            result.add("PREFORMATTED_MERCHANT_RECEIPT", builder.getText(true));
            result.add("PREFORMATTED_CUSTOMER_RECEIPT", builder.getText(false));
        }

        // The entry is saved whatever the outcome, so queue links and the voided state persist. A
        // failed save adds an error but keeps the result.
        try {
            database.updateTransaction(entry);
        } catch (ChipDnaMobileException e1) {
            e1.printStackTrace();
            result.addError(e1.getChipDnaMobileErrorCode().getErrorString());
            return result;
        }
        Timber.i("voidTransaction response: %s", result.describe());
        return result;
    }

    @Override
    public Parameters setIdleMessage(Parameters request) {
        Parameters response = new Parameters();

        try {
            if (request == null)
                request = new Parameters();

            Timber.i("setIdleMessage: %s", request.describe());

            if (ChipDnaMobileStatusHolder.getStatus() != ChipDnaMobileStatusEnum.Idle) {
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());

                Timber.i("setIdleMessage response: %s", response.describe());
                return response;
            }

            // Reads the field once so the null check and the isConnected check see the same
            // object.
            PinPad pad = pinPad;

            if (pad == null || !pad.isConnected()) {
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());

                Timber.i("setIdleMessage response: %s", response.describe());
                return response;
            }

            // Only presence is required here. An empty IDLE_MESSAGE is accepted and sent to the
            // device.
            if (!request.containsKey("IDLE_MESSAGE") || request.getValue("IDLE_MESSAGE") == null) {
                response.add("RESULT", "False");
                response.addError(PaymentDeviceErrorCode.DisplayTextMissing.getErrorString());

                Timber.i("setIdleMessage response: %s", response.describe());
                return response;
            }

            String idleMessage = request.getValue("IDLE_MESSAGE");
            int displayTime;

            // DISPLAY_TIME is optional. A value that does not parse as an int is rejected, and an
            // absent one becomes -1.
            if (request.containsKey("DISPLAY_TIME")) {
                try {
                    displayTime = Integer.parseInt(request.getValue("DISPLAY_TIME"));
                } catch (NumberFormatException ex) {
                    response.add("RESULT", "False");
                    response.addError(PaymentDeviceErrorCode.DisplayTimeInvalid.getErrorString());

                    Timber.i("setIdleMessage response: %s", response.describe());
                    return response;
                }
            } else {
                displayTime = -1;
            }

            // Integer.MAX_VALUE / 1000
            if (displayTime > 2147483) {
                response.add("RESULT", "False");
                response.addError(PaymentDeviceErrorCode.DisplayTimeInvalid.getErrorString());

                Timber.i("setIdleMessage response: %s", response.describe());
                return response;
            }

            try {
                // "CLEAR_MESSAGE" in any letter case clears the idle message instead of displaying
                // it, and the display time is then ignored.
                if ("CLEAR_MESSAGE".equalsIgnoreCase(idleMessage)) {
                    pinPad.clearIdleMessage();
                } else {
                    pinPad.setIdleMessage(idleMessage, displayTime);
                }

                response.add("RESULT", "True");

                Timber.i("setIdleMessage response: %s", response.describe());
                return response;
            } catch (PaymentDeviceException ex) {
                response.add("RESULT", "False");
                response.addError(ex.getErrorCode().getErrorString());

                Timber.i("setIdleMessage response: %s", response.describe());
                return response;
            }
        } catch (Exception ex) {
            Parameters response2 = new Parameters();
            response2.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response2.add("RESULT", "False");

            Timber.w(ex, "setIdleMessage response: %s", response2.describe());
            return response2;
        }
    }

    @Override
    public synchronized Parameters startAuthorization(Parameters request) {
        Parameters response = new Parameters();

        try {
            if (request == null)
                request = new Parameters();

            Timber.i("processReceipt: %s", request.describe());

            if (properties.getApplicationId() == null || properties.getApplicationId().length() == 0) {
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.ApplicationIdNotConfigured.getErrorString());

                Timber.i("processReceipt response: %s", response.describe());
                return response;
            }

            ReceiptSourceEnum properReceiptSource = properties.getReceiptSource();

            // The SMS support check runs before clearReceiptState and the email support check runs
            // after it. A rejected SMS request therefore leaves receipt state untouched, while a
            // rejected email request does not.
            if (properReceiptSource == ReceiptSourceEnum.Neither 
                    || properReceiptSource == ReceiptSourceEnum.Device) {

                // Only "True" in any letter case turns a receipt type on. A missing key or any
                // other value means that receipt is not requested.
                if ("True".equalsIgnoreCase(request.getValue("SMS_RECEIPT"))) {
                    response.add("RESULT", "False");
                    response.addError(ChipDnaMobileErrorCode.ReceiptSourceSMSNotSupported.getErrorString());

                    Timber.i("processReceipt response: %s", response.describe());
                    return response;
                }
            }

            properties.clearReceiptState();

            if (properReceiptSource == ReceiptSourceEnum.Neither 
                    || properReceiptSource == ReceiptSourceEnum.Device) {

                if ("True".equalsIgnoreCase(request.getValue("EMAIL_RECEIPT"))) {
                    response.add("RESULT", "False");
                    response.addError(ChipDnaMobileErrorCode.ReceiptSourceEmailNotSupported.getErrorString());

                    Timber.i("processReceipt response: %s", response.describe());
                    return response;
                }
            }

            if (!request.containsKey("RECEIPT_SOURCE_NAME") || request.getValue("RECEIPT_SOURCE_NAME") == null || request.getValue("RECEIPT_SOURCE_NAME").length() == 0) {
                response.add("RESULT", "False");
                response.addError(TransactionErrorCode.SourceNameMissing.getErrorString());

                Timber.i("processReceipt response: %s", response.describe());
                return response;
            }

            if (!request.containsKey("RECEIPT_TEXT") || request.getValue("RECEIPT_TEXT") == null || request.getValue("RECEIPT_TEXT").length() == 0) {
                response.add("RESULT", "False");
                response.addError(TransactionErrorCode.ReceiptTextMissing.getErrorString());

                Timber.i("processReceipt response: %s", response.describe());
                return response;
            }

            if (!request.containsKey("USER_REFERENCE") || request.getValue("USER_REFERENCE") == null || request.getValue("USER_REFERENCE").length() == 0) {
                response.add("RESULT", "False");
                response.addError(TransactionErrorCode.UserReferenceMissing.getErrorString());

                Timber.i("processReceipt response: %s", response.describe());
                return response;
            }

            if ("True".equalsIgnoreCase(request.getValue("EMAIL_RECEIPT"))) {
                if (!request.containsKey("EMAIL_ADDRESS") || request.getValue("EMAIL_ADDRESS") == null || request.getValue("EMAIL_ADDRESS").length() == 0) {
                    response.add("RESULT", "False");
                    response.addError(TransactionErrorCode.EmailAddressMissing.getErrorString());

                    Timber.i("processReceipt response: %s", response.describe());
                    return response;
                }

                if (!ChipDnaMobileUtils.isValidEmailAddress(request.getValue("EMAIL_ADDRESS"))) {
                    response.add("RESULT", "False");
                    response.addError(TransactionErrorCode.InvalidEmailAddress.getErrorString());

                    Timber.i("processReceipt response: %s", response.describe());
                    return response;
                }

                if (!request.containsKey("RECEIPT_SOURCE_EMAIL") || request.getValue("RECEIPT_SOURCE_EMAIL") == null || request.getValue("RECEIPT_SOURCE_EMAIL").length() == 0) {
                    response.add("RESULT", "False");
                    response.addError(TransactionErrorCode.SourceEmailMissing.getErrorString());

                    Timber.i("processReceipt response: %s", response.describe());
                    return response;
                }

                if (!request.containsKey("RECEIPT_EMAIL_SUBJECT") || request.getValue("RECEIPT_EMAIL_SUBJECT") == null || request.getValue("RECEIPT_EMAIL_SUBJECT").length() == 0) {
                    response.add("RESULT", "False");
                    response.addError(TransactionErrorCode.ReceiptSubjectMissing.getErrorString());

                    Timber.i("processReceipt response: %s", response.describe());
                    return response;
                }
            }

            if ("True".equalsIgnoreCase(request.getValue("SMS_RECEIPT"))) {
                if (!request.containsKey("PHONE_NUMBER") || request.getValue("PHONE_NUMBER") == null || request.getValue("PHONE_NUMBER").length() == 0) {
                    response.add("RESULT", "False");
                    response.addError(TransactionErrorCode.PhoneNumberMissing.getErrorString());

                    Timber.i("processReceipt response: %s", response.describe());
                    return response;
                }

                if (!ChipDnaMobileUtils.isValidPhoneNumber(request.getValue("PHONE_NUMBER"))) {
                    response.add("RESULT", "False");
                    response.addError(TransactionErrorCode.InvalidPhoneNumber.getErrorString());

                    Timber.i("processReceipt response: %s", response.describe());
                    return response;
                }
            }

            // Printing needs a connected pin pad at request time. The print thread checks the Idle
            // status again when it runs.
            if ("True".equalsIgnoreCase(request.getValue("PRINT_RECEIPT"))) {
                if (pinPad == null || pinPad.getDeviceStatus().getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected) {
                    response.add("RESULT", "False");
                    response.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());

                    Timber.i("processReceipt response: %s", response.describe());
                    return response;
                }
            }

            ChipDnaDatabase database = ChipDnaDatabase.getInstance();
            TransactionRegisterEntry entry;

            try {
                // Database errors are reported with their own error code. A missing entry is
                // reported as TransactionNotFound.
                entry = database.getTransactionByUserReference(request.getValue("USER_REFERENCE"));
            } catch (ChipDnaMobileException ex) {
                response.add("RESULT", "False");
                response.addError(ex.getChipDnaMobileErrorCode().getErrorString());

                Timber.i("processReceipt response: %s", response.describe());
                return response;
            }

            if (entry == null) {
                response.add("RESULT", "False");
                response.addError(TransactionErrorCode.TransactionNotFound.getErrorString());

                Timber.i("processReceipt response: %s", response.describe());
                return response;
            }

            String receiptText = request.getValue("RECEIPT_TEXT");
            String phoneNumber = request.getValue("PHONE_NUMBER");
            String sourceName = request.getValue("RECEIPT_SOURCE_NAME");
            // The currency code comes from the stored transaction, not from the request.
            String currencyCode = entry.getTransactionDetails().getCurrency().getCharCode();

            // Each requested receipt runs on its own thread and reports separately through
            // notifyProcessReceiptFinished. RESULT "True" below means the sends were started, not
            // that they succeeded, so up to three completion notifications can follow.
            if ("True".equalsIgnoreCase(request.getValue("SMS_RECEIPT"))) {
                sendSmsReceipt(receiptText, phoneNumber, sourceName, currencyCode);
            }

            if ("True".equalsIgnoreCase(request.getValue("EMAIL_RECEIPT"))) {
                String emailAddress = request.getValue("EMAIL_ADDRESS");
                String emailSubject = request.getValue("RECEIPT_EMAIL_SUBJECT");
                String sourceEmail = request.getValue("RECEIPT_SOURCE_EMAIL");
                sendEmailReceipt(emailSubject, receiptText, emailAddress, sourceEmail, sourceName, currencyCode);
            }

            if ("True".equalsIgnoreCase(request.getValue("PRINT_RECEIPT"))) {
                printReceipt(receiptText);
            }

            response.add("RESULT", "True");

            Timber.i("processReceipt response: %s", response.describe());
            return response;
        } catch (Exception ex) {
            Parameters response2 = new Parameters();
            response2.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response2.add("RESULT", "False");

            Timber.w(ex, "processReceipt response: %s", response2.describe());
            return response2;
        }
    }

    /**
     * Sends the email receipt request on a new thread. The finally block guarantees exactly one
     * notifyProcessReceiptFinished call, including on the early returns.
     */
    private void sendEmailReceipt(final String emailSubject, final String receiptText, final String emailAddress, final String emailSource, final String sourceName, final String currencyCode) {
        Thread sendThread = new Thread() {
            public void run() {
                Parameters response = new Parameters();

                try {
                    HttpsURLConnection connection;

                    try {
                        connection = openTmsConnection();
                    } catch (ChipDnaMobileException ex) {
                        response.add("EMAIL_RECEIPT_RESULT", "False");
                        response.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                        return;
                    }

                    OutputStream outputStream = connection.getOutputStream();
                    XMLWriter writer = new XMLWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                    // The request body is written before getResponseCode, which completes the
                    // request and waits for the server reply.
                    writeEmailRequest(writer, properties.getServerUrl(), properties.getMerchantId(), properties.getApplicationId(), emailAddress, emailSubject, receiptText, emailSource, sourceName, currencyCode);

                    if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                        response.add("EMAIL_RECEIPT_RESULT", "False");
                        response.addError(ChipDnaMobileErrorCode.UnsuccessfulHttpRequest.getErrorString());
                        return;
                    }

                    response.add("EMAIL_RECEIPT_RESULT", "True");
                } catch (MalformedURLException ex) {
                    response.add("EMAIL_RECEIPT_RESULT", "False");
                    response.addError(ChipDnaMobileErrorCode.SpecifiedUrlMalformed.getErrorString());
                } catch (IOException ex) {
                    response.add("EMAIL_RECEIPT_RESULT", "False");
                    response.addError(ChipDnaMobileErrorCode.UnableToReadResponseXml.getErrorString());
                } catch (Exception ex) {
                    Timber.w(ex);
                    response.add("EMAIL_RECEIPT_RESULT", "False");
                    response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
                } finally {
                    notifyProcessReceiptFinished(response);
                }
            }
        };

        sendThread.start();
    }

    /**
     * Same flow as the email receipt: one background request, one notification in finally, and the
     * same exception ordering.
     */
    private void sendSmsReceipt(final String receiptText, final String phoneNumber, final String sourceName, final String currencyCode) {
        Thread sendThread = new Thread() {
            public void run() {
                Parameters response = new Parameters();

                try {
                    HttpsURLConnection connection;

                    try {
                        connection = openTmsConnection();
                    } catch (ChipDnaMobileException ex) {
                        response.add("SMS_RECEIPT_RESULT", "False");
                        response.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                        return;
                    }

                    OutputStream outputStream = connection.getOutputStream();
                    XMLWriter writer = new XMLWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                    writeSmsRequest(writer, properties.getServerUrl(), properties.getMerchantId(), properties.getApplicationId(), phoneNumber, receiptText, sourceName, currencyCode);

                    if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                        response.add("SMS_RECEIPT_RESULT", "False");
                        response.addError(ChipDnaMobileErrorCode.UnsuccessfulHttpRequest.getErrorString());
                        return;
                    }

                    response.add("SMS_RECEIPT_RESULT", "True");
                } catch (MalformedURLException ex) {
                    response.add("SMS_RECEIPT_RESULT", "False");
                    response.addError(ChipDnaMobileErrorCode.SpecifiedUrlMalformed.getErrorString());
                } catch (IOException ex) {
                    response.add("SMS_RECEIPT_RESULT", "False");
                    response.addError(ChipDnaMobileErrorCode.UnableToReadResponseXml.getErrorString());
                } catch (Exception ex) {
                    Timber.w(ex);
                    response.add("SMS_RECEIPT_RESULT", "False");
                    response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
                } finally {
                    notifyProcessReceiptFinished(response);
                }
            }
        };

        sendThread.start();
    }

    /**
     * The Idle check and the status change happen when the thread runs, not when the receipt was
     * requested. If another operation has started in between, printing is refused.
     */
    private void printReceipt(final String receiptText) {
        Thread printThread = new Thread() {
            public void run() {
                Parameters response = new Parameters();

                try {
                    try {
                        if (ChipDnaMobileStatusHolder.getStatus() != ChipDnaMobileStatusEnum.Idle) {
                            response.add("PRINT_RECEIPT_RESULT", "False");
                            response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                        } else {
                            ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.PrintingReceipt);

                            try {
                                // On success the device's response replaces the local one
                                // entirely.
                                response = pinPad.printReceipt(receiptText);
                            } catch (PaymentDeviceException ex) {
                                response.add("PRINT_RECEIPT_RESULT", "False");
                                response.addError(ex.getErrorCode().getErrorString());
                            } catch (ConfigurationException ex) {
                                response.add("PRINT_RECEIPT_RESULT", "False");
                                response.addError(ex.getErrorCode().getErrorString());
                            } finally {
                                synchronized (ChipDnaMobileStatusHolder.lock) {
                                    ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Timber.w(ex);
                        response = new Parameters();
                        response.add("PRINT_RECEIPT_RESULT", "False");
                        response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
                    }
                } finally {
                    notifyProcessReceiptFinished(response);
                }
            }
        };

        printThread.start();
    }

    /**
     * Connection failures are mapped to specific ChipDnaMobileException codes. No request is sent
     * here; the caller writes the body.
     */
    private synchronized HttpsURLConnection openTmsConnection() throws ChipDnaMobileException {
        HttpsURLConnection connection;
        try {
            // Production takes precedence over the development flag. Otherwise the test host is
            // used.
            if (properties.isProduction()) {
                connection = (HttpsURLConnection)new URL("https://tms.payments.example").openConnection();
            } else if (properties.isDevEnvironment()) {
                connection = (HttpsURLConnection)new URL("https://dev.payments.example:22443").openConnection();
            } else {
                connection = (HttpsURLConnection)new URL("https://testtms.payments.example").openConnection();
            }
        } catch (IOException ex) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.UnableToOpenURL);
        }

        try {
            connection.setSSLSocketFactory(new TLSSocketFactory());
        } catch (Exception ex) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.UnableToCreateTLSSockets);
        }

        try {
            // These are 10 seconds to connect and 45 seconds to wait for data.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(45000);
            // doOutput must be set before getOutputStream is called, or the caller cannot write
            // the XML body.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("CONTENT-TYPE", "text/xml; charset=utf-8");
        } catch (ProtocolException ex) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.UnableToSpecifyCommunicationProtocol);
        }

        return connection;
    }

    /**
     * Selects the currency for a payment method and persists it. If it is already selected
     * (case-insensitive match), nothing is saved.
     */
    private void setCurrency(String currencyChar3Code, PaymentMethod paymentMethod) throws ConfigurationException, ChipDnaMobileException {
        ArrayList<Currency> currencies;
        Currency properCurrency = properties.getCurrency();
        
        if (properCurrency != null) {
            if (properCurrency.getCharCode().equalsIgnoreCase(currencyChar3Code))
                return;
        }

        currencies = properties.getCurrencyMap().get(paymentMethod);
        Currency selectedCurrency = ChipDnaMobileUtils.findCurrencyByCode(currencyChar3Code, currencies);

        // A code not listed for this payment method is rejected and the current selection is kept.
        if (selectedCurrency == null)
            throw new ConfigurationException(ConfigurationErrorCode.CurrencyNotFound);

        properties.setCurrency(selectedCurrency);
        // Saves and then reloads, so the properties field holds the persisted state rather than
        // the edited object.
        properties.save();
        properties = ChipDnaMobileProperties.load();
    }

    @Override
    public Parameters startCompletion(Parameters request) {
        Parameters response = new Parameters();

        // The null request is replaced before the try, so describe() below never sees null.
        if (request == null)
            request = new Parameters();

        try {
            Timber.i("disconnect: %s", request.describe());

            if (ChipDnaMobileStatusHolder.getStatus() != ChipDnaMobileStatusEnum.Idle) {
                response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());

                response.add("RESULT", "False");
                Timber.i("disconnect response: %s", response.describe());
                return response;
            }

            // Disconnects only when a pin pad exists and reports connected. Every other state
            // yields PinPadNotConnected.
            if (pinPad != null) {
                if (pinPad.deviceStatus.getStatus() == DeviceStatus.DeviceStatusEnum.DeviceStatusConnected) {
                    pinPad.stop();
                    // Clearing the field makes later operations see no pin pad until a new one is
                    // assigned.
                    pinPad = null;

                    response.add("RESULT", "True");
                    Timber.i("disconnect response: %s", response.describe());

                    return response;
                }
            }

            response.add("RESULT", "False");
            response.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());

            Timber.i("disconnect response: %s", response.describe());

            return response;
        } catch (Exception ex) {
            Parameters response2 = new Parameters();

            response2.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response2.add("RESULT", "False");

            Timber.w(ex, "disconnect response: %s", response2.describe());

            return response2;
        }

    }

    @Override
    public void addListener(IAvailablePinPadsListener listener)
    {
        availablePinPadsListeners.add(listener);
    }


		@Override
		public void removeListener(IAvailablePinPadsListener listener) {
			availablePinPadsListeners.remove(listener);
		}

		@Override
		public void clearAvailablePinPadsListeners() {
			availablePinPadsListeners.clear();
		}

    private void notifyAvailablePinPads(final Parameters parameters) {
            // With null parameters, an empty string is logged, and listeners still receive null.
            Timber.i("availablePinPads notification: %s",  parameters == null ? "" : parameters.describe());

			for (IAvailablePinPadsListener listener : availablePinPadsListeners) {
				if (listener != null) {
					listener.onAvailablePinPads(parameters);
				}
			}
		}

		
		@Override
		public void addListener(IConnectAndConfigureFinishedListener listener) {
			connectAndConfigureListeners.add(listener);
		}

		
		@Override
		public void removeListener(IConnectAndConfigureFinishedListener listener) {
			connectAndConfigureListeners.remove(listener);
		}

		@Override
		public void clearConnectAndConfigureFinishedListeners() {
			connectAndConfigureListeners.clear();
		}

			
		private void notifyConnectAndConfigureFinished(final Parameters parameters) {
            Timber.i("connectionAndConfigureFinished notification: %s", parameters == null ? "" : parameters.describe());

            for (IConnectAndConfigureFinishedListener listener : connectAndConfigureListeners) {
                if (listener != null) {
                    listener.onConnectAndConfigureFinished(parameters);
                }
			}
		}

	/**
	 * The order is disconnect, then Idle, then notify. Listeners of a failed connect therefore see
	 * a disconnected pin pad and an Idle status.
	 */
	private void notifyConnectFailed(final AbstractChipDnaMobileErrorCode chipDnaMobileErrorCode) {
		Parameters parameters = new Parameters();
		parameters.addError(chipDnaMobileErrorCode.getErrorString());
		parameters.add("RESULT", "False");
		if (isPinPadReady()) {
			pinPad.stop();
		}
		synchronized (ChipDnaMobileStatusHolder.lock) {
			ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
		}
		notifyConnectAndConfigureFinished(parameters);
	}

	
	@Override
	public void addListener(IDeviceUpdateListener listener) {
		deviceUpdateListeners.add(listener);
	}

	
	@Override
	public void removeListener(IDeviceUpdateListener listener) {
		deviceUpdateListeners.remove(listener);
	}

	@Override
	public void clearDeviceUpdateListeners() {
		deviceUpdateListeners.clear();
	}

		
	void notifyDeviceUpdate(final Parameters parameters) {
        Timber.i("deviceUpdate notification: %s", parameters == null ? "" : parameters.describe());

        for (IDeviceUpdateListener listener : deviceUpdateListeners) {
            if (listener != null) {
                listener.onDeviceUpdate(parameters);
            }
        }
	}

	
	@Override
	public void addListener(IConfigurationUpdateListener listener) {
        configurationUpdateListeners.add(listener);
	}

	
	@Override
	public void removeListener(IConfigurationUpdateListener listener) {
        configurationUpdateListeners.remove(listener);
	}

	@Override
	public void clearConfigurationUpdateListeners() {
        configurationUpdateListeners.clear();
	}

	
	private void notifyConfigurationUpdate(final Parameters parameters) {
        Timber.i("configurationUpdate notification: %s", parameters == null ? "" : parameters.describe());

        if (parameters != null && parameters.containsKey("CONFIGURATION_UPDATE")) {
            String value = parameters.getValue("CONFIGURATION_UPDATE");
            // The status is moved only while an operation is in progress. Configuration notices
            // that arrive while Idle leave it unchanged. Security configuration maps to the same
            // status as pin pad configuration.
            if (ChipDnaMobileStatusHolder.status != ChipDnaMobileStatusEnum.Idle) {
                if (value.equals("UPDATING_PIN_PAD_CONFIGURATION") || value.equals("UPDATING_SECURITY_CONFIGURATION")) {
                    ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.UpdatingPinPadConfiguration);
                } else if (value.equalsIgnoreCase("UPDATING_PIN_PAD_FIRMWARE")) {
                    ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.UpdatingPinPadFirmware);
                }
            }
        }

        for (IConfigurationUpdateListener listener : configurationUpdateListeners) {
            if (listener != null) {
                listener.onConfigurationUpdateListener(parameters);
            }
        }
	}

	
	/**
	 * Wraps a single status string so it passes through the same status mapping as device-reported
	 * updates.
	 */
	private void notifyConfigurationUpdateStatus(String status){
		Parameters parameters = new Parameters();
		parameters.add("CONFIGURATION_UPDATE", status);
		notifyConfigurationUpdate(parameters);
	}

	
	@Override
	public void addListener(ITransactionUpdateListener listener) {
        transactionUpdateListeners.add(listener);
	}

	
	@Override
	public void removeListener(ITransactionUpdateListener listener) {
		transactionUpdateListeners.remove(listener);
	}

	@Override
	public void clearTransactionUpdateListeners() {
		transactionUpdateListeners.clear();
	}

	
	private void notifyTransactionUpdate(final Parameters parameters) {
        Timber.i("transactionUpdate notification: %s", parameters == null ? "" : parameters.describe());

        for (ITransactionUpdateListener listener : transactionUpdateListeners) {
            if (listener != null) {
                listener.onTransactionUpdateListener(parameters);
            }
        }
	}

	
	@Override
	public void addListener(ITransactionFinishedListener listener) {
		transactionFinishedListeners.add(listener);
	}

	
	@Override
	public void removeListener(ITransactionFinishedListener listener) {
		transactionFinishedListeners.remove(listener);
	}

	@Override
	public void clearTransactionFinishedListeners() {
		transactionFinishedListeners.clear();
	}

		
	private void notifyTransactionFinished(final Parameters parameters) {
        Timber.i("transactionFinished notification: %s",  parameters == null ? "" : parameters.describe());
        // The status goes back to Idle before any listener runs, so a listener that starts the
        // next operation from this callback already sees Idle.
        ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);

        // Listeners are called on a copy of the set, so a listener may add or remove finished
        // listeners inside its callback without the HashSet iterator throwing
        // ConcurrentModificationException.
        HashSet<ITransactionFinishedListener> listeners = new HashSet<>(transactionFinishedListeners);
        for (ITransactionFinishedListener listener : listeners) {
            if (listener != null) {
                listener.onTransactionFinishedListener(parameters);
            }
        }
	}

    @Override
    public void addListener(IDeferredAuthorizationListener listener) {
		deferredAuthorizationListeners.add(listener);
	}

	
	@Override
	public void removeListener(IDeferredAuthorizationListener listener) {
        deferredAuthorizationListeners.remove(listener);
	}

	@Override
	public void clearDeferredAuthorizationListeners() {
        deferredAuthorizationListeners.clear();
	}

	private void notifyDeferredAuthorization(final Parameters parameters) {
        Timber.i("deferredAuthorization notification: %s",  parameters == null ? "" : parameters.describe());

        for (IDeferredAuthorizationListener listener : deferredAuthorizationListeners) {
            if (listener != null) {
                listener.onDeferredAuthorizationListener(parameters);
            }
        }
	}

	
	@Override
	public void addListener(ISignatureVerificationListener listener) {
        signatureVerificationListeners.add(listener);
	}

	
	@Override
	public void removeListener(ISignatureVerificationListener listener) {
        signatureVerificationListeners.remove(listener);
	}

	@Override
	public void clearSignatureVerificationListeners() {
        signatureVerificationListeners.clear();
	}

	private void notifySignatureVerification(final Parameters parameters) {
        Timber.i("signatureVerification notification: %s", parameters == null ? "" : parameters.describe());

        for (ISignatureVerificationListener listener : signatureVerificationListeners) {
            if (listener != null) {
                listener.onSignatureVerification(parameters);
            }
        }
	}

	@Override
	public void addListener(ISignatureCaptureListener listener) {
		signatureCaptureListeners.add(listener);
	}

	
	@Override
	public void removeListener(ISignatureCaptureListener listener) {
		signatureCaptureListeners.remove(listener);
	}

	@Override
	public void clearSignatureCaptureListeners() {
		signatureCaptureListeners.clear();
	}

	private void notifySignatureCapture(final Parameters parameters) {
        Timber.i("signatureCapture notification: %s", parameters == null ? "" : parameters.describe());

        for (ISignatureCaptureListener listener : signatureCaptureListeners) {
            if (listener != null) {
                listener.onSignatureCapture(parameters);
            }
        }
	}

	
	@Override
	public void addListener(IFirmwareUpdateListener listener) {
		firmwareUpdateListeners.add(listener);
	}

	
	@Override
	public void removeListener(IFirmwareUpdateListener listener) {
		firmwareUpdateListeners.remove(listener);
	}

	@Override
	public void clearFirmwareUpdateListeners() {
		firmwareUpdateListeners.clear();
	}

	private void notifyFirmwareUpdate(final Parameters parameters) {
        Timber.i("firmwareUpdate notification: %s", parameters == null ? "" : parameters.describe());

        for (IFirmwareUpdateListener listener : firmwareUpdateListeners) {
            if (listener != null) {
                listener.onFirmwareUpdate(parameters);
            }
        }
	}

	@Override
	public void addListener(IVoiceReferralListener listener) {
		voiceReferralListeners.add(listener);
	}

	
	@Override
	public void removeListener(IVoiceReferralListener listener) {
		voiceReferralListeners.remove(listener);
	}

	@Override
	public void clearVoiceReferralListeners() {
		voiceReferralListeners.clear();
	}

	private void notifyVoiceReferral(final Parameters parameters) {
        Timber.i("voiceReferral notification: %s", parameters == null ? "" : parameters.describe());

        for (IVoiceReferralListener listener : voiceReferralListeners) {
            if (listener != null) {
                listener.onVoiceReferral(parameters);
            }
        }
	}

	
	@Override
	public void addListener(IPartialApprovalListener listener) {
		partialApprovalListeners.add(listener);
	}

	
	@Override
	public void removeListener(IPartialApprovalListener listener) {
		partialApprovalListeners.remove(listener);
	}

	@Override
	public void clearPartialApprovalListeners() {
		partialApprovalListeners.clear();
	}

	private void notifyPartialApproval(final Parameters parameters) {
        Timber.i("partialApproval notification: %s", parameters == null ? "" : parameters.describe());

        for (IPartialApprovalListener listener : partialApprovalListeners) {
            if (listener != null) {
                listener.onPartialApproval(parameters);
            }
        }
	}

	@Override
	public void addListener(IForceAcceptanceListener listener) {
		forceAcceptanceListeners.add(listener);
	}

	
	@Override
	public void removeListener(IForceAcceptanceListener listener) {
		forceAcceptanceListeners.remove(listener);
	}

	@Override
	public void clearForceAcceptanceListeners() {
		forceAcceptanceListeners.clear();
	}

	private void notifyForceAcceptance(final Parameters parameters) {
        Timber.i("forcedAccpetance notification: %s", parameters == null ? "" : parameters.describe());

        for (IForceAcceptanceListener listener : forceAcceptanceListeners) {
            if (listener != null) {
                listener.onForceAcceptance(parameters);
            }
        }
	}

	@Override
	public void addListener(IVerifyIdListener listener) {
		verifyIdListeners.add(listener);
	}

	
	@Override
	public void removeListener(IVerifyIdListener listener) {
		verifyIdListeners.remove(listener);
	}

	@Override
	public void clearVerifyIdListeners() {
		verifyIdListeners.clear();
	}

	private void notifyVerifyId(final Parameters parameters) {
        Timber.i("verifyId notification: %s", parameters.describe());

        for (IVerifyIdListener listener : verifyIdListeners) {
            if (listener != null) {
                listener.onVerifyId(parameters);
            }
        }
	}

	
	@Override
	public void addListener(ICardDetailsListener listener) {
		cardDetailsListeners.add(listener);
	}

	
	@Override
	public void removeListener(ICardDetailsListener listener) {
		cardDetailsListeners.remove(listener);
	}

	@Override
	public void clearCardDetailsListeners() {
		cardDetailsListeners.clear();
	}

	private void notifyCardDetails(final Parameters parameters) {
        Timber.i("cardDetail notification: %s", parameters == null ? "" : parameters.describe());
		
		// A card read that is part of a transaction keeps the ProcessingTransaction status. Any
		// other card read returns the status to Idle.
		synchronized (ChipDnaMobileStatusHolder.lock) {
			if (ChipDnaMobileStatusHolder.getStatus() != ChipDnaMobileStatusEnum.ProcessingTransaction) {
				ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
			}
		}

        for (ICardDetailsListener listener : cardDetailsListeners) {
            if (listener != null) {
                listener.onCardDetails(parameters);
            }
        }
	}

	
	@Override
	public void addListener(ITmsUpdateListener listener) {
        tmsUpdateListeners.add(listener);
	}

	
	@Override
	public void removeListener(ITmsUpdateListener listener) {
        tmsUpdateListeners.remove(listener);
	}

	@Override
	public void clearTmsUpdateListeners() {
        tmsUpdateListeners.clear();
	}

	private void notifyTmsUpdate(final Parameters parameters) {
        Timber.i("tmsUpdate notification: %s", parameters == null ? "" : parameters.describe());

        for (ITmsUpdateListener listener : tmsUpdateListeners) {
            if (listener != null) {
                listener.onTmsUpdate(parameters);
            }
        }
	}

    /**
     * Unlike a failed connect, this leaves the pin pad connection and the status as they are. It
     * only reports the error with RESULT False.
     */
    private void notifyTmsUpdateFailed(final AbstractChipDnaMobileErrorCode chipDnaMobileErrorCode) {
        Parameters parameters = new Parameters();
        parameters.addError(chipDnaMobileErrorCode.getErrorString());
        parameters.add("RESULT", "False");
        notifyTmsUpdate(parameters);
    }

	
	@Override
	public void addListener(IProcessReceiptFinishedListener listener) {
        processReceiptFinishedListeners.add(listener);
	}

	
	@Override
	public void removeListener(IProcessReceiptFinishedListener listener) {
        processReceiptFinishedListeners.remove(listener);
	}

	@Override
	public void clearProcessReceiptFinishedListeners() {
        processReceiptFinishedListeners.clear();
	}

	private void notifyProcessReceiptFinished(final Parameters parameters) {
        Timber.i("processReceiptFinished notification: %s", parameters == null ? "" : parameters.describe());

        for (IProcessReceiptFinishedListener listener : processReceiptFinishedListeners) {
            if (listener != null) {
                listener.onProcessReceiptFinishedListener(parameters);
            }
        }
	}

    @Override
    public void addListener(IApplicationSelectionListener listener) {
		applicationSelectionListeners.add(listener);
	}

	
	@Override
	public void removeListener(IApplicationSelectionListener listener) {
		applicationSelectionListeners.remove(listener);
	}

	@Override
	public void clearApplicationSelectionListeners() {
		applicationSelectionListeners.clear();
	}

	private void notifyApplicationSelection(final Parameters parameters) {
        Timber.i("applicationSelection notification: %s", parameters == null ? "" : parameters.describe());

        for (IApplicationSelectionListener listener : applicationSelectionListeners) {
            if (listener != null) {
                listener.onApplicationSelection(parameters);
            }
        }
	}

	
    @Override
    public void addListener(IUserNotificationListener listener) {
		userNotificationListeners.add(listener);
	}

	
	@Override
	public void removeListener(IUserNotificationListener listener) {
		userNotificationListeners.remove(listener);
	}

	@Override
	public void clearUserNotificationListeners() {
		userNotificationListeners.clear();
	}

	@Override
    public void addListener(IRequestActivityListener listener) {
        requestActivityListeners.add(listener);
    }

	@Override
    public void removeListener(IRequestActivityListener listener) {
        requestActivityListeners.remove(listener);
    }

	@Override
    public void clearRequestActivityListeners() {
        requestActivityListeners.clear();
    }

    private void notifyRequestActivity() {
        Timber.i("RequestActivityListener notification: notify %s registered listeners", requestActivityListeners.size());

        for (IRequestActivityListener listener : requestActivityListeners) {
            if (listener != null) {
                listener.onRequestActivity();
            }
        }
    }

	
	private void notifyUserNotification(final Parameters parameters) {
        Timber.i("userNotification notification: %s", parameters == null ? "" : parameters.describe());

        for (IUserNotificationListener listener : userNotificationListeners) {
            if (listener != null) {
                listener.onUserNotification(parameters);
            }
        }
	}

	/**
	 * Records the connected device as the known POI and clears both check flags, so the same
	 * device is not checked again. Revision, OS version and kernels hash are kept locally.
	 */
	private void storeDeviceStatus(DeviceStatus deviceStatus) throws ChipDnaMobileException {
		//set poinfo
		PointOfInteraction newKnownPointOfInteraction = new PointOfInteraction();
		newKnownPointOfInteraction.setMake(deviceStatus.getMake());
		newKnownPointOfInteraction.setModel(deviceStatus.getModel());
		newKnownPointOfInteraction.setSerialNumber(deviceStatus.getSerialNumber());
		newKnownPointOfInteraction.setFirmwareName(deviceStatus.getFirmwareName());
		newKnownPointOfInteraction.setFirmwareVersion(deviceStatus.getFirmwareVersion());
		properties.setPointOfInteraction(newKnownPointOfInteraction);
		properties.setPoiCheckRequired(false);
		ChipDnaMobileLocalProperties.INSTANCE.setPinPadCheckRequired(false);
		ChipDnaMobileLocalProperties.INSTANCE.setConnectedPinPadRevision(deviceStatus.getRevision());
		ChipDnaMobileLocalProperties.INSTANCE.setConnectedPinPadOsVersion(deviceStatus.getOsVersion());
		ChipDnaMobileLocalProperties.INSTANCE.setConnectedPinPadKernelsHash(deviceStatus.getKernelsHash());
	}

	/**
	 * The make and model are fixed. The firmware version is the Android release string, and the
	 * serial number is this device's own.
	 */
	private void setTapToMobilePoiInformation() {
		Timber.d("setTapToMobilePoiInformation");

		PointOfInteraction poi = new PointOfInteraction();
		poi.setMake("chipdna");
		poi.setModel("cots-android");
		poi.setFirmwareName("Android");
		poi.setFirmwareVersion(Build.VERSION.RELEASE);
		poi.setSerialNumber(properties.getDeviceSerialNumber());

		properties.setPointOfInteraction(poi);
	}

	private void setTapToMobileOnly(boolean tapToMobileOnly) throws ChipDnaMobileException {
		Timber.d("setTapToMobileOnly ? %s", tapToMobileOnly);

		// Choosing tap-to-mobile-only disconnects and drops the pin pad. Turning it off leaves any
		// pin pad as it is. The setting is saved in both cases.
		if (tapToMobileOnly) {
			if (pinPad != null && pinPad.isConnected()) {
				pinPad.stop();
			}
			pinPad = null;
			properties.setTapToMobileOnlyEnabled(true);
		} else {
			properties.setTapToMobileOnlyEnabled(false);
		}

		properties.save();
	}

	private void connectToTapToMobile(final Parameters parameters, boolean checkJwtExpiry, boolean fullCfgUpdate) throws ChipDnaMobileException {
		Timber.d("connectToTapToMobile forceTmsUpdate ? %s, fullTmsUpdate ? %s", checkJwtExpiry, fullCfgUpdate);

		// An unsupported device fails here, before any TapToMobile instance is created.
		if (!properties.isTapToMobileSupported()) {
			throw new ChipDnaMobileException(ChipDnaMobileErrorCode.TapToMobileNotSupported);
		}

		// The instance is created lazily and reused. It is cleared only when configuration fails.
		if (tapToMobile == null) {
			tapToMobile = TapToMobile.getNewTapToMobile(context);
		}

		// The JWT is refreshed when it has expired, or when either flag asks for it, even if it is
		// still valid.
		if (tapToMobile.isJwtExpired(true) || checkJwtExpiry || fullCfgUpdate) {
			tapToMobile.updateJwt(properties);
		}

		if (tapToMobile.isUpdateRequired(properties)) {
			// On failure, the callback adds RESULT False and the message to the caller's
			// parameters. It then drops both the tap-to-mobile instance and a connected pin pad.
			// Success and failure both end with Idle and one connect-finished notice.
			configureTapToMobile((status, message) -> {
                if (!status) {
                    parameters.add("RESULT", "False");
                    parameters.addError(message);
                    if (tapToMobile != null) {
                        tapToMobile.dispose();
                        tapToMobile = null;
                    }
                    if (pinPad != null && pinPad.isConnected()) {
                        pinPad.stop();
                        pinPad = null;
                    }
                }

                synchronized (ChipDnaMobileStatusHolder.lock) {
                    ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
                }

                notifyConnectAndConfigureFinished(parameters);
            });

		} else {
			synchronized (ChipDnaMobileStatusHolder.lock) {
				ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
			}

			notifyConnectAndConfigureFinished(parameters);
		}
	}

	private boolean registerTapToMobile() throws ChipDnaMobileException {
		Timber.d("registerTapToMobile");

		// For a PaymentDevice registration, the device POI is saved here and put back in the
		// finally block, even if registration throws. For other registration types, the
		// tap-to-mobile POI stays in place afterwards.
		PointOfInteraction poiSetForRegistration = null;
		boolean registered;

		if (properties.getRegistrationType() == ChipDnaMobileProperties.RegistrationType.PaymentDevice) {
			Timber.d("registerTapToMobile - save PaymentDevice POI");

			poiSetForRegistration = properties.getPointOfInteraction();
		}

		setTapToMobilePoiInformation();

		try {
			registered = registerWithPaymentGateway(true);

			Timber.d("registerTapToMobile - register with success ? %s", registered);

		} finally {
			if (poiSetForRegistration != null) {
				Timber.d("registerTapToMobile - reset PaymentDevice POI");

				properties.setPointOfInteraction(poiSetForRegistration);
			}
		}

		if (!registered) {
			return false;
		}

		// The tap-to-mobile registration flag is cleared and saved only after a successful
		// registration. A failed attempt leaves it set, so registration runs again next time.
		properties.setTapToMobileRegistrationRequired(false);
		properties.save();

		return true;
	}

	private boolean registerWithPaymentGateway(boolean tapToMobile) {
		Timber.d("registerWithPaymentGateway - tapToMobileSpecific ? %s", tapToMobile);

		OnlineRequestClient onlineRequestClient = new OnlineRequestClient(properties);
		RequestResponse requestResponse = onlineRequestClient.register(tapToMobile);

		// Any error code counts as failure, even if the online result is Approved. On this path,
		// listeners are notified first and the status is set to Idle afterwards.
		if (requestResponse.getErrorCodes() != null && !requestResponse.getErrorCodes().isEmpty()) {
			Parameters parameters = new Parameters();
			// The RegistrationRequired error is added only while properties still mark
			// registration as required.
			if (properties.isRegistrationRequired()) {
				requestResponse.addErrorCode(TransactionErrorCode.RegistrationRequired);
			}
			for (int i = 0; i < requestResponse.getErrorCodes().size(); i++) {
				parameters.addError(requestResponse.getErrorCodes().get(i).getErrorString());
			}
			notifyConnectAndConfigureFinished(parameters);
			synchronized (ChipDnaMobileStatusHolder.lock) {
				ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
			}
		} else {
			try {
				// Only Approved counts as success, and registration is marked done only after its
				// credentials are processed. A refusal or a processing error goes through
				// notifyConnectFailed, which also disconnects a connected pin pad.
				if (requestResponse.getOnlineResult() == OnlineResult.Approved) {
					processSuccessfulRegistration(requestResponse, tapToMobile);
					properties.setRegistrationRequired(false);
					properties.save();
					return true;
				} else {
					notifyConnectFailed(ChipDnaMobileErrorCode.RegistrationFailed);
				}
			} catch (ChipDnaMobileException e) {
				notifyConnectFailed(e.getChipDnaMobileErrorCode());
			}
		}

		return false;
	}

    private void processSuccessfulRegistration(final RequestResponse requestResponse, boolean tapToMobile) throws ChipDnaMobileException {
        Timber.d("processSuccessfulRegistration - tapToMobileSpecific ? %s", tapToMobile);

        String terminalId = null;
        String transactionKey = null;

        // A null or empty property list fails with RegistrationFailed before any credential is
        // read or stored.
        if (requestResponse.getExtendedProperties() != null && !requestResponse.getExtendedProperties().isEmpty()) {
            Iterator<ExtendedProperty> iterator = requestResponse.getExtendedProperties().iterator();

            while (iterator.hasNext()) {
                ExtendedProperty extendedProperty = iterator.next();

                // Names are matched ignoring case. If a name repeats, the last value wins. The
                // tms-update entry sets forceTmsUpdate whatever its value, and stays set even if a
                // later check below throws.
                if (extendedProperty.getName().equalsIgnoreCase("terminalid")) {
                    terminalId = extendedProperty.getValue();
                } else if (extendedProperty.getName().equalsIgnoreCase("transactionkey")) {
                    transactionKey = extendedProperty.getValue();
                } else if (extendedProperty.getName().equalsIgnoreCase("tms-update")) {
                    forceTmsUpdate = true;
                }
            }
        } else {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.RegistrationFailed);
        }

        // Both credentials are checked before either is written, so a response missing one of them
        // never leaves half a pair stored.
        if (terminalId == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.RegistrationFailedToRetrieveTerminalId);
        }

        if (transactionKey == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.RegistrationFailedToRetrieveTransactionKey);
        }

        if (tapToMobile) {
            Timber.d("processSuccessfulRegistration - set TapToMobile TerminalId & TransactionKey");

            properties.setTapToMobileTerminalId(terminalId);
            properties.setTapToMobileTransactionKey(transactionKey);
        }

		// A PaymentDevice registration leaves the main terminal ID and transaction key unchanged.
		// With tapToMobile true, it stores only the tap-to-mobile pair.
		if (properties.getRegistrationType() != ChipDnaMobileProperties.RegistrationType.PaymentDevice) {
			Timber.d("processSuccessfulRegistration - set CardEase TerminalId & TransactionKey");

			properties.setTerminalId(terminalId);
			properties.setTransactionKey(transactionKey);
		}
    }

	/**
	 * The check passes when serial checking is off, when there is no whitelist for this make and
	 * model, when the whitelist is empty, or when the POI has no serial number.
	 */
	private boolean verifyPinPadSerialAllowed() {
		if (properties.isPinPadSerialCheckEnabled()) {
			String allowedPinPadSerial = properties.getPointOfInteraction().getSerialNumber();

            ArrayList<String> whitelistSerialNumbers = properties.getPinPadSettings().getWhitelistedSerialNumbers(properties.getPointOfInteraction().getMake(), properties.getPointOfInteraction().getModel());

            if (whitelistSerialNumbers != null &&
                    !whitelistSerialNumbers.isEmpty() &&
                    allowedPinPadSerial != null &&
                    !whitelistSerialNumbers.contains(allowedPinPadSerial)) {
                // A rejected serial number is recorded and a TMS configuration update is flagged.
                // If saving that flag fails, the error is only printed, and the serial is still
                // rejected.
                PinPadSerialStore.getInstance().setRejectedSerialNumber(allowedPinPadSerial);
                TmsState tmsState = TmsState.getInstance();
                tmsState.setConfigUpdateRequired("True");
                try {
                    tmsState.save();
                } catch (ChipDnaMobileException e) {
                    e.printStackTrace();
                }
				return false;
			}
		}

		return true;
	}

    /**
     * Callers must initialise first; otherwise this throws rather than returning null.
     */
    public static synchronized ChipDnaMobileManager getInstance() {
        if (!isInitialised()) {
            throw new ChipDnaMobileInitialisationException("ChipDnaMobile hasn't been initialised");
        }

        return instance;
    }

    public static synchronized boolean isInitialised() {
        return instance != null;
    }

    public static synchronized Parameters dispose(final Parameters parameters) {
        try {
            // Null parameters are accepted here and logged as an empty string.
            Timber.i("dispose: %s", parameters == null ? "" : parameters.describe());

            // Disposal is refused unless the library is Idle, so a running operation is never torn
            // down.
            if (ChipDnaMobileStatusHolder.getStatus() != ChipDnaMobileStatusEnum.Idle) {
                Parameters response = new Parameters();
                response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                response.add("RESULT", "False");

                return response;
            }

            // Disposing when not initialised is allowed and still returns RESULT True.
            if (ChipDnaMobileManager.isInitialised()) {

                if (instance.tapToMobile != null) {
                    instance.tapToMobile.dispose();
                }

                if (instance.pinPad != null) {
                    instance.pinPad.stop();
                }

                if (instance.lockManager != null) {
                    instance.lockManager.release();
                }

                instance.stopCallbackWorker();

                ChipDnaMobileProperties.releaseInstance();

                TmsState.clearInstance();
                FirmwareUpdateProperty.dispose();

                SOAPTransactionHistory.dispose();

                ChipDnaDatabase.releaseInstance();

                // The file logger is uprooted before closing, so Timber never writes to a closed
                // logger.
                if (fileLogger != null && Timber.forest().contains(fileLogger)) {
                    Timber.uproot(fileLogger);
                    fileLogger.close();
                    fileLogger = null;
                }

                if (Timber.forest().contains(debugTree)) {
                    Timber.uproot(debugTree);
                }

                // The instance is cleared only after every release step succeeds. If any step
                // throws, the catch returns RESULT False and isInitialised stays true.
                instance = null;
                // The static retry limit goes back to 5 for the next initialisation.
                retryLimit = 5;
            }

            Parameters response = new Parameters();
            response.add("RESULT", "True");

            Timber.i("dispose response: %s", response.describe());

            return response;
        } catch (Exception e) {
            Parameters response = new Parameters();
            response.add("RESULT", "False");
            response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());

            Timber.w(e, "dispose response: %s", response.describe());

            return response;
        }
    }

    private boolean tryConnectPinPad(String address)
    {
        // With a connected pin pad the USB scan is skipped entirely.
        if (isPinPadReady()) {
            return pinPad != null;
        } else {
            AbstractChipDnaMobileErrorCode lastErrorCode = null;
            HashMap<String, UsbDevice> usbDevices = findUsbPinPads();

            try {
                // HashMap order is unspecified, so devices are tried in no fixed order. With no
                // known USB devices nothing is notified and the result rests on the existing
                // pinPad field.
                for (String usbDevice : usbDevices.keySet()) {
                    PinPad pinPadnew = null;
                    try {
                        pinPadnew = PinPad.create(properties, context, usbDevices.get(usbDevice));
                        ChipDnaMobileManager.this.notifyConfigurationUpdateStatus("CONNECTING");

                        pinPadnew.connect(0);

                        // Status changes are made under the status holder's lock.
                        synchronized (ChipDnaMobileStatusHolder.lock) {
                            ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.CheckingPinPadConfiguration);
                        }

                        DeviceStatusHolder deviceStatusHolder = pinPadnew.requestPinPadInfo(properties);

                        ChipDnaMobileManager.this.notifyConfigurationUpdateStatus("VERIFYING_PIN_PAD");

                        // Bad pin pad information ends the whole scan at once.
                        // Connect-and-configure listeners get RESULT False, status goes back to
                        // Idle, the inner finally disconnects this candidate, and the outer
                        // finally still reports any error recorded from earlier devices.
                        if (deviceStatusHolder == null || !deviceStatusHolder.isEnabled() || deviceStatusHolder.getStatus() == null || deviceStatusHolder.getStatus().getSerialNumber() == null) {
                            Timber.w(usbDevice + " - PinPadInformationResponse error");
                            Parameters errorResponse = new Parameters();
                            if (deviceStatusHolder != null && deviceStatusHolder.getMessage() != null) {
                                errorResponse.addError(deviceStatusHolder.getMessage());
                            }
                            errorResponse.add("RESULT", "False");

                            synchronized (ChipDnaMobileStatusHolder.lock) {
                                ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
                            }
                            notifyConnectAndConfigureFinished(errorResponse);
                            return false;
                        }

                        String identifier = deviceStatusHolder.getStatus().getSerialNumber();
                        // The identifier is the make, a space, then the last three characters of
                        // the serial number; make "AB" with serial "1234567" gives "AB 567". The
                        // serial must hold at least three characters.
                        identifier = String.format("%s %s", deviceStatusHolder.getStatus().getMake(), identifier.substring(identifier.length() - 3, identifier.length()));
                        // The address is matched against this short form case-insensitively, so
                        // "ab 567" also selects the pin pad above.
                        if (address.equalsIgnoreCase(identifier)) {
                            storeDeviceStatus(deviceStatusHolder.getStatus());

                            pinPad = pinPadnew;
                            // The matching pin pad stays connected; the remaining devices are still checked
                            pinPadnew = null;
                            // This clears an error from an earlier device. A later device that
                            // fails still sets it again, which makes the call return false and
                            // report a connect failure even though a pin pad was kept.
                            lastErrorCode = null;
                        }
                    } catch (PaymentDeviceException e) {
                        Timber.w(e, usbDevice);
                        lastErrorCode = e.getErrorCode();
                    } catch (ChipDnaMobileException e) {
                        Timber.w(e, usbDevice);
                        lastErrorCode = e.getChipDnaMobileErrorCode();
                    } finally {
                        // Every candidate that was not adopted is disconnected, including after an
                        // exception or early return.
                        if (pinPadnew != null) {
                            pinPadnew.stop();
                        }
                    }
                }
            } finally {
                // Only the last recorded error is reported, once, after every device has been
                // tried.
                if (lastErrorCode != null) {
                    notifyConnectFailed(lastErrorCode);
                }
            }

            // Success needs a matched pin pad and no error from any later device.
            return pinPad != null && lastErrorCode == null;
        }
    }

    private boolean shouldUpdate() {
        TmsState tmsState = TmsState.getInstance();
        // Any terminal-state status is updated when a status or config update is due. A
        // non-terminal state or a forced update always triggers one.
        return tmsState.isStatusUpdateDue() ||
                (tmsState.isTerminalState() && tmsState.isConfigUpdateDue()) ||
                !tmsState.isTerminalState() ||
                 forceTmsUpdate;
    }

    private void writeEmailRequest(XMLWriter xml, String terminalId, String transactionKey, String configVersion, String toEmailAddress, String subject, String body, String fromEmailAddress, String fromName, String cardEaseReference)
            throws IOException {
        xml.writeStartDocument();
        // CardEaseTms
        xml.writeStartElement("CardEaseTms");
        xml.writeAttributeString("version", "1.0.0");

        // Request
        xml.writeStartElement("Request");
        xml.writeAttributeString("type", "email");

        // Application
        xml.writeStartElement("Application");
        xml.writeAttributeString("version", ChipDnaMobileProperties.getApplicationVersion());
        xml.writeAttributeString("revision", configVersion);
        xml.writeString(ChipDnaMobileProperties.getApplicationName());
        xml.writeEndElement(); // Application

        // Platform
        xml.writeStartElement("Platform");
        xml.writeAttributeString("version", Build.VERSION.RELEASE);
        xml.writeString("Android");
        xml.writeEndElement(); // Platform

        // Manufacturer
        xml.writeElementString("Manufacturer", Build.MANUFACTURER);

        // Device
        xml.writeStartElement("Device");
        xml.writeString(Build.MODEL);
        xml.writeEndElement(); // Device

        // Terminal
        xml.writeStartElement("Terminal");
        xml.writeAttributeString("format", "cardease");
        xml.writeElementString("TerminalId", terminalId);
        xml.writeElementString("TransactionKey", transactionKey);
        xml.writeEndElement(); // Terminal

        // PinPad
        xml.writeStartElement("PinPad");
        // The version attribute is always written, empty when the pin pad version is null or
        // empty.
        if (properties.getPinPadVersion() != null && properties.getPinPadVersion().length() > 0) {
            xml.writeAttributeString("version", properties.getPinPadVersion());
        } else {
            xml.writeAttributeString("version", "");
        }

        // Models recognised by isDbpName are sent under a composed name; model "M1" on a
        // contactless device gives "Datecs-BluePad-50-Ctls-M1". Other models send the pin pad name
        // unchanged.
        if (DeviceModelDetector.isDbpName(properties.getPinPadModel())) {
            if (ChipDnaMobileLocalProperties.INSTANCE.isContactlessDevice()) {
                xml.writeString("Datecs-BluePad-50-Ctls-" + properties.getPinPadModel());
            } else {
                xml.writeString("Datecs-BluePad-50-" + properties.getPinPadModel());
            }
        } else {
            xml.writeString(properties.getPinPadName());
        }
        xml.writeEndElement(); // PinPad

        // Response
        xml.writeStartElement("Response");
        xml.writeAttributeString("type", "application/x-deflate");
        xml.writeEndElement(); // Response

        // CardEaseReference
        if (cardEaseReference != null) {
            xml.writeStartElement("CardEaseReference");
            xml.writeString(cardEaseReference);
            xml.writeEndElement(); // CardEaseReference
        }

        // Email
        xml.writeStartElement("Email");

        // Body
        xml.writeStartElement("Body");
        xml.writeAttributeString("format", "text/plain,text/html,application/pdf");
        xml.writeString(body);
        xml.writeEndElement(); // Body

        // From
        xml.writeStartElement("From");

        // Name
        xml.writeStartElement("Name");
        xml.writeString(fromName);
        xml.writeEndElement(); // Name

        // From Address
        xml.writeStartElement("Address");
        xml.writeString(fromEmailAddress);
        xml.writeEndElement(); // Address

        xml.writeEndElement(); // From

        // Subject
        xml.writeStartElement("Subject");
        xml.writeString(subject);
        xml.writeEndElement(); // Subject

        // Tos
        xml.writeStartElement("Tos");

        // To
        xml.writeStartElement("To");
        xml.writeString(toEmailAddress);
        xml.writeEndElement(); // To

        xml.writeEndElement(); // Tos

        Vector<String> bccEmailAddresses = properties.getBccEmailAddresses();
        // The BCCs element appears only when there is at least one address.
        if (bccEmailAddresses != null && !bccEmailAddresses.isEmpty()) {
            // BCCs
            xml.writeStartElement("BCCs");

            // BCC
            for (String bcc : bccEmailAddresses) {
                xml.writeStartElement("BCC");
                xml.writeString(bcc);
                xml.writeEndElement(); // BCC
            }

            xml.writeEndElement(); // BCCs
        }

        xml.writeEndElement(); // Email

        xml.writeEndElement(); // Request

        xml.writeEndElement(); // CardEaseTms

        // The writer is closed here, so each XMLWriter serves one request.
        xml.close();
    }

    private void writeSmsRequest(XMLWriter xml, String terminalId, String transactionKey, String configVersion, String phoneNumber, String body, String from, String cardEaseReference)
            throws IOException {
        xml.writeStartDocument();
        // CardEaseTms
        xml.writeStartElement("CardEaseTms");
        xml.writeAttributeString("version", "1.0.0");

        // Request
        xml.writeStartElement("Request");
        xml.writeAttributeString("type", "sms");

        // Application
        xml.writeStartElement("Application");
        xml.writeAttributeString("version", ChipDnaMobileProperties.getApplicationVersion());
        xml.writeAttributeString("revision", configVersion);
        xml.writeString(ChipDnaMobileProperties.getApplicationName());
        xml.writeEndElement(); // Application

        // Platform
        xml.writeStartElement("Platform");
        xml.writeAttributeString("version", Build.VERSION.RELEASE);
        xml.writeString("Android");
        xml.writeEndElement(); // Platform

        // Manufacturer
        xml.writeElementString("Manufacturer", Build.MANUFACTURER);

        // Device
        xml.writeStartElement("Device");
        xml.writeString(Build.MODEL);
        xml.writeEndElement(); // Device

        // Terminal
        xml.writeStartElement("Terminal");
        xml.writeAttributeString("format", "cardease");
        xml.writeElementString("TerminalId", terminalId);
        xml.writeElementString("TransactionKey", transactionKey);
        xml.writeEndElement(); // Terminal

        // PinPad
        xml.writeStartElement("PinPad");
        if (properties.getPinPadVersion() != null && properties.getPinPadVersion().length() > 0) {
            xml.writeAttributeString("version", properties.getPinPadVersion());
        } else {
            xml.writeAttributeString("version", "");
        }

        if (DeviceModelDetector.isDbpName(properties.getPinPadModel())) {
            if (ChipDnaMobileLocalProperties.INSTANCE.isContactlessDevice()) {
                xml.writeString("Datecs-BluePad-50-Ctls-" + properties.getPinPadModel());
            } else {
                xml.writeString("Datecs-BluePad-50-" + properties.getPinPadModel());
            }
        } else {
            xml.writeString(properties.getPinPadName());
        }
        xml.writeEndElement(); // PinPad

        // Response
        xml.writeStartElement("Response");
        xml.writeAttributeString("type", "application/x-deflate");
        xml.writeEndElement(); // Response

        // CardEaseReference
        if (cardEaseReference != null) {
            xml.writeStartElement("CardEaseReference");
            xml.writeString(cardEaseReference);
            xml.writeEndElement(); // CardEaseReference
        }

        // Sms
        xml.writeStartElement("Sms");

        // Body
        xml.writeStartElement("Body");
        xml.writeString(body);
        xml.writeEndElement(); // Body

        // From
        xml.writeStartElement("From");
        xml.writeString(from);
        xml.writeEndElement(); // From

        // PhoneNumbers
        xml.writeStartElement("PhoneNumbers");

        // PhoneNumber
        xml.writeStartElement("PhoneNumber");

        // Numbers already starting with "+" are sent as given.
        if (!phoneNumber.startsWith("+")) {
            if (phoneNumber.startsWith("00")) {
                // A "00" international prefix is swapped for "+", so "0044123" becomes "+44123".
                phoneNumber = "+" + phoneNumber.substring(2);
            } else {
                // Without the national prefix the number is taken as already international;
                // "44123" becomes "+44123".
                if (!phoneNumber.startsWith(properties.getNationalPrefix()) && properties.getNationalPrefix().length() != 0) {
                    phoneNumber = "+" + phoneNumber;
                } else {
                    // A national number gets the country code in place of the prefix; with prefix
                    // "0" and code "44", "0123456" becomes "+44123456". An empty prefix always
                    // lands here, adding the country code in front of the whole number.
                    phoneNumber = "+" + properties.getCountryCode() + phoneNumber.substring(properties.getNationalPrefix().length());
                }
            }
        }

        xml.writeString(phoneNumber);
        xml.writeEndElement(); // PhoneNumber

        xml.writeEndElement(); // PhoneNumbers

        xml.writeEndElement(); // Sms

        xml.writeEndElement(); // Request

        xml.writeEndElement(); // CardEaseTms

        xml.close();
    }

    private HashMap<String, UsbDevice> findUsbPinPads() {
        HashMap<String, UsbDevice> dbpUsbDevices = new HashMap<>();

        // A null UsbManager yields an empty map, so no USB pin pad is tried.
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                if (DeviceModelDetector.isKnownUsbDevice(device)) {

                    // Devices are keyed by device name, and only those isKnownUsbDevice accepts
                    // are kept.
                    dbpUsbDevices.put(device.getDeviceName(), device);

                }
            }
        }

        return dbpUsbDevices;
    }

    private boolean isPinPadReady() {
        // Calling this while active is set throws instead of reporting a state.
        if (active) {
            throw new InvalidInstanceException();
        }

        return pinPad != null ? pinPad.isConnected() : false;
    }

    /**
     * Runs on its own thread. Every outcome, including request-building failures, is reported
     * through exactly one notifyTransactionFinished call.
     */
    private void runOnlineTransaction(final String amount, final String userReference, final ProcessTypeEnum processType, final TransactionTypeEnum transactionType) {
        new Thread() {
            @Override
            public void run() {
                // Default result, used on the request-building failure path and the store-failure
                // path.
                String sTransactionResult = "DECLINED";

                // Any process type other than CASH is reported as CHEQUE.
                String sPaymentProvider = (processType == ProcessTypeEnum.CASH) ? "CASH" : "CHEQUE";
                String sMerchantName = null;

                // The merchant name comes from the card account for the configured currency. It
                // stays null when there is no account or no merchant data.
                MerchantAccount merchantAccount = properties.getMerchantAccounts().findAccountByMethod(PaymentMethod.Card, properties.getCurrency());
                if(merchantAccount != null && merchantAccount.getMerchantDetails() != null) {
                    sMerchantName = merchantAccount.getMerchantDetails().getContent();
                }

                try {
                    // Clears details left by an earlier transaction before this one starts. A
                    // failure here is ignored.
                    properties.setCurrentTransactionDetails((TransactionDetails)null);
                } catch (ChipDnaMobileException e) {
                }

                OnlineRequestClient onlineRequestClient = new OnlineRequestClient(properties);

                String onlineRequest = null;
                try {
                    onlineRequest = onlineRequestClient.createRequest(amount, userReference, processType, transactionType);
                } catch (CardEaseXMLRequestException e) {
                    Parameters returnParams = new Parameters();

                    returnParams.addError(TransactionErrorCode.ServerRequestError.getErrorString());

                    returnParams.add("TRANSACTION_RESULT", sTransactionResult);

                    returnParams.add("PAYMENT_METHOD", sPaymentProvider);

                    returnParams.add("USER_REFERENCE", userReference);

                    returnParams.add("MERCHANT_NAME", sMerchantName);

                    notifyTransactionFinished(
                            returnParams
                    );

                    return;
                }

                RequestResponse requestResponse = onlineRequestClient.sendRequest(onlineRequest);

                OnlineResult onlineResult = requestResponse.getOnlineResult();

                boolean sendDecline = false;

                // the request was sent but no reply came back and offline processing is allowed,
                // so check whether the transaction may be accepted offline
                if((onlineRequest != null && onlineRequest.length() > 0) && onlineResult == OnlineResult.Empty && properties.isOfflineAllowed()) {

                    try {
                        sendDecline = DateUtil.isOfflineAllowed(amount);
                    } catch (ChipDnaMobileException e) {
                        sendDecline = false;
                    }
                }

                // From here on, the else branch runs only for an online approval, or for an empty
                // reply that was accepted offline. Anything else reports failure without storing a
                // register entry.
                if(onlineResult != OnlineResult.Approved && !sendDecline) {
                    // A declined outcome carries the reference and timestamps but no receipt.
                    if(onlineResult == OnlineResult.Declined) {

                        TransactionOutcome outcome = new TransactionOutcome(TransactionResultEnum.Declined,
                                null, null, null, null, null, properties.getCurrency());
                        outcome.setCardEaseReference(requestResponse.getCardEaseReference());
                        outcome.setAmount(amount);
                        outcome.setDateTime(AmountCalculator.getLocalDateTime(requestResponse, new Date()));
                        outcome.setDateTimeUtc(AmountCalculator.getUtcDateTime(requestResponse));

                        Parameters returnParams = buildResultParameters(outcome);

                        if (requestResponse.getErrorCodes() != null) {
                            if (!requestResponse.getErrorCodes().isEmpty()) {
                                for (AbstractChipDnaMobileErrorCode errorCode : requestResponse
                                        .getErrorCodes()) {
                                    returnParams.addError(errorCode.getErrorString());
                                }
                            }
                        }

                        returnParams.add("PAYMENT_METHOD", sPaymentProvider);

                        returnParams.add("USER_REFERENCE", userReference);

                        returnParams.add("MERCHANT_NAME", sMerchantName);

                        notifyTransactionFinished(returnParams);
                    } else {

                        Parameters returnParams = new Parameters();

                        if (requestResponse.getErrorCodes() != null) {
                            if (!requestResponse.getErrorCodes().isEmpty()) {
                                for (AbstractChipDnaMobileErrorCode errorCode : requestResponse
                                        .getErrorCodes()) {
                                    returnParams.addError(errorCode.getErrorString());
                                }
                            }
                        }

                        returnParams.add("PAYMENT_METHOD", sPaymentProvider);

                        returnParams.add("USER_REFERENCE", userReference);

                        returnParams.add("MERCHANT_NAME", sMerchantName);

                        notifyTransactionFinished(returnParams);
                    }
                } else {
                    // Prefer the server's timestamp. Fall back to the device clock when it is
                    // missing or cannot be parsed.
                    String iwTime = requestResponse.getLocalDateTime();
                    String dateTime = AmountCalculator.parseDateTime(iwTime);

                    if (dateTime == null) {
                        dateTime = DateUtil.formatSlashDate(new Date());
                    }

                    // No gratuity applies to these transactions, so it is recorded as zero.
                    TransactionDetails transactionDetails = new TransactionDetails(amount, 0L, properties.getCurrency(), null, requestResponse.getCardEaseReference(), null, null, null, dateTime, TransactionResultEnum.Approved, TransactionStateEnum.Committed, processType, transactionType, null);
                    transactionDetails.setAdditionalData(properties.getAdditionalData());

                    try {
                        properties.setCurrentTransactionDetails(transactionDetails);
                    } catch (ChipDnaMobileException e) {
                    }

                    ReceiptBuilder receiptBuilder = new ReceiptBuilder(transactionDetails, false);

                    TransactionRegisterEntry transactionRegisterEntry = new TransactionRegisterEntry();
                    transactionRegisterEntry.setUserReference(userReference);
                    transactionRegisterEntry.setAmount(amount);
                    transactionRegisterEntry.setGratuity("0");
                    transactionRegisterEntry.setDateTime(DateUtil.formatHyphenDate(new Date()));
                    transactionRegisterEntry.setCurrency(properties.getCurrency());
                    transactionRegisterEntry.setTransactionState(TransactionRegisterEntry.TransactionState.Confirmed);
                    transactionRegisterEntry.setTransactionTypeFromEnum(transactionType);
                    transactionRegisterEntry.setTransactionDetails(transactionDetails);

                    if (properties.isLive()){
                        transactionRegisterEntry.setEnvironment("LIVE");}
                    else if (properties.isDev()){
                        transactionRegisterEntry.setEnvironment("DEV");}
                    else transactionRegisterEntry.setEnvironment("STAGING");

                    // In this branch the result is either Approved, or Empty with offline
                    // acceptance. Both are registered as Approved.
                    if(onlineResult == OnlineResult.Approved || onlineResult == OnlineResult.Empty) {
                        transactionRegisterEntry.setResult(TransactionRegisterEntry.TransactionResult.Approved);
                    } else {
                        transactionRegisterEntry.setResult(TransactionRegisterEntry.TransactionResult.Declined);
                    }

                    // With no server reply, the original request is queued as Pending so it can be
                    // sent later. Sales are queued as Offline, and every other transaction type as
                    // Refund.
                    if(onlineResult == OnlineResult.Empty) {
                        OfflineQueueEntry offlineQueueEntry = new OfflineQueueEntry();
                        offlineQueueEntry.setRequestXml(onlineRequest);
                        offlineQueueEntry.setUserReference(userReference);
                        offlineQueueEntry.setDateTime(DateUtil.formatHyphenDate(new Date()));
                        offlineQueueEntry.setState(OfflineQueueEntry.OfflineRequestState.Pending);
                        offlineQueueEntry.setRequestType(transactionType == TransactionTypeEnum.SALE ? OfflineRequest.OfflineRequestType.Offline : OfflineRequest.OfflineRequestType.Refund);
                        offlineQueueEntry.setTerminalId(properties.getTerminalId());
                        offlineQueueEntry.setTerminalConfiguration(properties.getTerminalConfiguration());
                        transactionRegisterEntry.setOfflineEntry(offlineQueueEntry);
                    }

                    AbstractChipDnaMobileErrorCode errorCode = null;

                    try {
                        ChipDnaDatabase.getInstance().insertTransaction(transactionRegisterEntry);
                    } catch (ChipDnaMobileException e) {
                        errorCode = e.getChipDnaMobileErrorCode();
                    }

                    if (errorCode != null) {
                        Parameters returnParams = new Parameters();

                        if (requestResponse.getErrorCodes() != null) {
                            if (!requestResponse.getErrorCodes().isEmpty()) {
                                for (AbstractChipDnaMobileErrorCode error : requestResponse
                                        .getErrorCodes()) {
                                    returnParams.addError(error.getErrorString());
                                }
                            }
                        }

                        // An offline-accepted transaction never reached the server, so there is no
                        // approval to void and it is reported as uncommitted.
                        if(sendDecline) {
                            returnParams.add("TRANSACTION_STATE", "UNCOMMITTED");
                        } else {
                            // the transaction could not be stored, so try to void it
                            String credentialOnFile = null;
                            try {
                                credentialOnFile = onlineRequestClient.buildVoidRequest(requestResponse.getCardEaseReference(), requestResponse.getBankCode(), null, null, null);
                            } catch (CardEaseXMLRequestException e) {
                                e.printStackTrace();
                            }
                            RequestResponse response = onlineRequestClient.sendRequest(credentialOnFile);

                            // A successful void is reported as VOIDED. Whatever the void outcome,
                            // this path still reports TRANSACTION_RESULT as DECLINED.
                            if (response.getOnlineResult() == OnlineResult.Approved) {
                                returnParams.add("TRANSACTION_STATE", "VOIDED");
                            } else {
                                // The void got no reply, so it is queued for later sending and the
                                // entry is stored as Voided. If storing fails again, or offline is
                                // not allowed, the approval may remain at the server, and this is
                                // reported as UNCOMMITTED_VOID.
                                if((credentialOnFile != null && credentialOnFile.length() > 0) && response.getOnlineResult() == OnlineResult.Empty && properties.isOfflineAllowed()) {
                                    OfflineQueueEntry offlineQueueEntry = new OfflineQueueEntry();
                                    offlineQueueEntry.setRequestXml(credentialOnFile);
                                    offlineQueueEntry.setUserReference(userReference);
                                    offlineQueueEntry.setDateTime(DateUtil.formatHyphenDate(new Date()));
                                    offlineQueueEntry.setState(OfflineQueueEntry.OfflineRequestState.Pending);
                                    offlineQueueEntry.setRequestType(transactionType == TransactionTypeEnum.SALE ? OfflineRequest.OfflineRequestType.Offline : OfflineRequest.OfflineRequestType.Refund);
                                    offlineQueueEntry.setTerminalId(properties.getTerminalId());
                                    offlineQueueEntry.setTerminalConfiguration(properties.getTerminalConfiguration());
                                    transactionRegisterEntry.setOfflineEntry(offlineQueueEntry);

                                    transactionRegisterEntry.setResult(TransactionRegisterEntry.TransactionResult.Voided);

                                    AbstractChipDnaMobileErrorCode qeErrorCode = null;

                                    try {
                                        ChipDnaDatabase.getInstance().insertTransaction(transactionRegisterEntry);
                                    } catch (ChipDnaMobileException e) {
                                        qeErrorCode = e.getChipDnaMobileErrorCode();
                                    }

                                    // When the queued void was stored, no TRANSACTION_STATE is
                                    // added.
                                    if(qeErrorCode != null) {
                                        returnParams.add("TRANSACTION_STATE", "UNCOMMITTED_VOID");
                                    }
                                } else {
                                    returnParams.add("TRANSACTION_STATE", "UNCOMMITTED_VOID");
                                }
                            }
                        }

                        returnParams.add("TRANSACTION_RESULT", sTransactionResult);

                        returnParams.add("PAYMENT_METHOD", sPaymentProvider);

                        returnParams.add("USER_REFERENCE", userReference);

                        returnParams.add("MERCHANT_NAME", sMerchantName);

                        notifyTransactionFinished(returnParams);
                    } else {
                        TransactionOutcome transactionOutcome = new TransactionOutcome(TransactionResultEnum.Approved, null, null, null, null, receiptBuilder, properties.getCurrency());
                        transactionOutcome.setCardEaseReference(requestResponse.getCardEaseReference());
                        transactionOutcome.setAmount(amount);
                        transactionOutcome.setDateTime(AmountCalculator.getLocalDateTime(requestResponse, new Date()));
                        transactionOutcome.setDateTimeUtc(AmountCalculator.getUtcDateTime(requestResponse));
                        Parameters returnParams = buildResultParameters(transactionOutcome);

                        returnParams.add("PAYMENT_METHOD", sPaymentProvider);

                        returnParams.add("USER_REFERENCE", userReference);

                        returnParams.add("MERCHANT_NAME", sMerchantName);

                        notifyTransactionFinished(returnParams);
                    }
                }
            }
        }.start();
    }

    /**
     * A null outcome yields an empty Parameters. A result outside the three handled cases adds no
     * TRANSACTION_RESULT.
     */
    private Parameters buildResultParameters(TransactionOutcome outcome) {
        Parameters returnParams = new Parameters();

        if (outcome != null) {
            switch (outcome.getResult()) {
                case Approved:
                    returnParams.add("TRANSACTION_RESULT", "APPROVED");
                    break;
                case PartialApproval:
                    returnParams.add("TRANSACTION_RESULT", "PARTIALLY_APPROVED");
                    break;
                case Declined:
                    returnParams.add("TRANSACTION_RESULT", "DECLINED");
                    break;
            }

            returnParams.add("AMOUNT", outcome.getAmount());

            if (outcome.getCardEaseReference() != null && outcome.getCardEaseReference().length() > 0) {
                returnParams.add("CARD_EASE_REFERENCE", outcome.getCardEaseReference());
            }
            // DATE_TIME_FORMAT is added at most once and describes both the local and the UTC
            // timestamp.
            if (outcome.getDateTime() != null && outcome.getDateTime().length() > 0) {
                returnParams.add("DATE_TIME_FORMAT", "dd/MM/yyyy HH:mm:ss");
                returnParams.add("TRANSACTION_DATE_TIME", outcome.getDateTime());
            }
            if (outcome.getDateTimeUtc() != null && outcome.getDateTimeUtc().length() > 0) {
                if (!returnParams.containsKey("DATE_TIME_FORMAT")) {
                    returnParams.add("DATE_TIME_FORMAT", "dd/MM/yyyy HH:mm:ss");
                }
                returnParams.add("TRANSACTION_DATE_TIME_UTC", outcome.getDateTimeUtc());
            }
            if (outcome.getReceipt() != null) {
                // Receipt fields are added only when the receipt has data. The customer and
                // merchant versions are formatted separately.
                if (outcome.getReceipt().getFields().size() > 0) {
                    returnParams.add("RECEIPT_DATA", ChipDnaMobileSerializer.serializeReceiptData(outcome
                            .getReceipt().getFields()));
                    returnParams.add("PREFORMATTED_CUSTOMER_RECEIPT", outcome
                            .getReceipt().getText(false));
                    returnParams.add("PREFORMATTED_MERCHANT_RECEIPT", outcome
                            .getReceipt().getText(true));
                }
            }
            if (outcome.getCurrency() != null) {
                returnParams.add("CURRENCY", outcome.getCurrency().getCharCode());
            }
            if (outcome.getCardSchemeId() != null) {
                returnParams.add("CARD_SCHEME_ID",
                        outcome.getCardSchemeId().toString());
            }
            if (outcome.getAcquirerResponseCode() != null && outcome.getAcquirerResponseCode().length() > 0) {
                returnParams.add("ACQUIRER_RESPONSE_CODE", outcome.getAcquirerResponseCode());
            }
        }

        return returnParams;
    }

    /**
     * Checks in priority order: application update, then TMS update, then disabled terminal. Null
     * means none applies.
     */
    private ConfigurationErrorCode checkConfigurationError() {
        ConfigurationErrorCode configurationError = null;

        TmsState tmsState = TmsState.getInstance();
        if (tmsState.isApplicationUpdateRequired()) {
            configurationError = ConfigurationErrorCode.ApplicationUpdateRequired;
        } else if (tmsState.isFullConfigUpdateRequired() || tmsState.isConfigUpdateOverdue()) {
            configurationError = ConfigurationErrorCode.TMSUpdateRequired;
        } else if (!tmsState.isTerminalState()) {
            configurationError = ConfigurationErrorCode.TerminalDisabled;
        }

        return configurationError;
    }

    /**
     * Throws for the first blocking condition found by checkConfigurationError.
     */
    private void ensureConfigured() throws ConfigurationException {
        ConfigurationErrorCode configurationError = checkConfigurationError();
        if (configurationError != null) {
            throw new ConfigurationException(configurationError);
        }
    }

    /**
     * A null currency is reported as CurrencyNotSet. Otherwise the currency must be among the
     * supported currencies for the given payment method.
     */
    private void validateCurrency(PaymentMethod paymentMethod, String currency)
            throws ConfigurationException {

        if(currency == null) {
            throw new ConfigurationException(ConfigurationErrorCode.CurrencyNotSet);
        }

        if (ChipDnaMobileUtils.findCurrencyForMethod(currency, properties.getSupportedCurrencies(), paymentMethod) == null) {
            throw new ConfigurationException(
                    ConfigurationErrorCode.CurrencyNotSupportedForPaymentMethod);
        }
    }

    /**
     * An available firmware update blocks only when it is also marked critical.
     */
    private void checkFirmwareUpdate() throws ConfigurationException {
        FirmwareUpdateProperty firmwareUpdateProperty = new FirmwareUpdateProperty(properties.getFirmwareUpdateData());
        if (firmwareUpdateProperty.isFirmwareUpdateAvailable() &&
                firmwareUpdateProperty.isFirmwareUpdateCritical()) {
            throw new ConfigurationException(ConfigurationErrorCode.FirmwareUpdateRequired);
        }
    }

    /**
     * Null listeners are ignored. The notify call wakes a worker waiting on callbackLock so it
     * picks up the new callback.
     */
    @Override
    public void addListener(ListenerCallback listener) {
        if(listener == null) return;

        synchronized (callbackLock) {
            pendingCallbacks.add(listener);
            callbackLock.notify();
        }
    }

    /**
     * Clears the flag under the lock and notifies, so a worker waiting on callbackLock wakes and
     * sees running as false.
     */
    private void stopCallbackWorker() {
        synchronized (callbackLock) {
            running = false;
            callbackLock.notify();
        }
    }

    /**
     * Validates the requested tipping mode against the TMS tipping mode.
     * @param tippingEnum the requested tipping mode
     * @throws ConfigurationException if the tipping mode is not supported
     */
    private void validateTipping(ChipDnaMobileTippingEnum tippingEnum) throws ConfigurationException {
        // Tipping cannot be changed while the instance is active.
        if(active) {
            throw new InvalidInstanceException();
        }

        /*
         * If the local tipping mode is not supported by the TMS tipping mode, throw an error.
         */
        ChipDnaMobileTippingEnum tmsTippingEnum = properties.getTmsTipping();
        // The requested mode is accepted when it matches the TMS mode, when it is None, or when
        // the TMS allows Both. Only an accepted mode is stored. For example, requesting OnDevice
        // while the TMS mode is EndOfDay throws OnDeviceTippingNotSupported. Requesting Both while
        // the TMS mode is OnDevice throws GratuityNotSupported.
        if(tippingEnum != tmsTippingEnum
                && tippingEnum != ChipDnaMobileTippingEnum.None
                    && tmsTippingEnum != ChipDnaMobileTippingEnum.Both) {
            switch(tippingEnum){
                case OnDevice:
                    throw new ConfigurationException(ConfigurationErrorCode.OnDeviceTippingNotSupported);
                case EndOfDay:
                    throw new ConfigurationException(ConfigurationErrorCode.EndOfDayTippingNotSupported);
                case Both:
                    throw new ConfigurationException(ConfigurationErrorCode.GratuityNotSupported);
                case None:
                    break;
            }
        }else {
            ChipDnaMobileLocalProperties.INSTANCE.setTippingEnabled(tippingEnum);
        }

    }

    /**
     * Does nothing unless a cleanup config is present and enabled. The two deletions are
     * independent, so a failure in the first does not stop the second.
     */
    private void cleanUpRegister(ChipDnaMobileProperties properties) {
        if (properties.getRegisterCleanupConfig() != null && properties.getRegisterCleanupConfig().isEnabled()) {
            Timber.i("Register maintenance");
            RegisterCleanupConfig registerCleanupConfig = properties.getRegisterCleanupConfig();
            ChipDnaDatabase database = ChipDnaDatabase.getInstance();
            Calendar calendar = Calendar.getInstance();
            // The cutoff is the current time minus the configured seconds. For example, 86400
            // removes completed entries dated more than a day ago.
            calendar.add(Calendar.SECOND, -registerCleanupConfig.getCompletedExpirySeconds());
            try {
                String eod = DateUtil.formatHyphenDate(calendar.getTime());
                Timber.i("Delete Completed Register Entries - Expiry Date [" + eod + "]");
                long deletedCount = database.deleteOrphanedTransactions(eod);
                Timber.i("Delete Completed Register Entries - Count = [" + deletedCount + "]");
            } catch (ChipDnaMobileException e) {
                e.printStackTrace();
            }
            // A fresh Calendar is needed because add mutates it. Reusing the old one would
            // subtract the second expiry from the first cutoff instead of from now.
            calendar = Calendar.getInstance();
            calendar.add(Calendar.SECOND, -registerCleanupConfig.getExpirySeconds());
            try {
                String eod = DateUtil.formatHyphenDate(calendar.getTime());
                Timber.i("Delete All Expired Register Entries - Expiry Date [" + eod + "]");
                long deletedCount = database.deleteTransactionsBefore(eod);
                Timber.i("Delete All Expired Register Entries - Count = [" + deletedCount + "]");
            } catch (ChipDnaMobileException ex){
                Timber.w(ex);
            }
        }
    }

    /**
     * Falls back to PAYMENT_DEVICE when the entry, its payment details or the payment type is
     * missing.
     */
    private PaymentType getPaymentType(TransactionRegisterEntry entry){
        if(entry != null
                && entry.getTransactionDetails() != null
                    && entry.getTransactionDetails().getPaymentType() != null) {

            return entry.getTransactionDetails().getPaymentType();
        }

        return PaymentType.PAYMENT_DEVICE;
    }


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
                                    pinPad.connect(bluetoothManager, 0, connectTimeout);
                                } else {
                                    pinPad.connect(0);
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
                            DeviceStatusHolder pinpadStatus = pinPad.requestPinPadInfo(properties);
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
                                    pinPad.stop();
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
                if (this.forceTmsUpdate || shouldUpdate() || TmsState.getInstance().isConfigUpdateDueAfterFraction(0.66)) {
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
                            pinPad.stop();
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
                        Parameters p = pinPad.configure(properties, tmsUpdatePreFw, verifyPinPadConfig);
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
                                pinPad.stop();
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
                            pinPad.stop();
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
