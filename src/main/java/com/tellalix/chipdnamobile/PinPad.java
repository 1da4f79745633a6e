/*
 * Shared base for card-reader drivers. It holds one transaction's state and turns the caller's
 * instructions into that state. It builds and sends online authorisation and completion requests,
 * keeps completions the host did not answer in an offline queue, and reports prompts and results
 * to the listener through ChipDnaMobile callbacks. Subclasses supply the device protocol through
 * the abstract methods, and their reports (finishConfiguration, finishPinPadInfo,
 * notifyDeviceUpdate, handleDisconnect and the complete, continue and confirm methods) wake
 * threads blocked in connect, configure, requestPinPadInfo, printReceipt or a waitFor loop, each
 * on its own lock object. prepareTransaction, processOnlineAuthorisation, completeTransaction and
 * populateTransactionRecord each read fields the earlier ones set, and the last one's
 * notifyTransactionResult clears those fields through resetTransactionState.
 */
package com.tellalix.chipdnamobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import com.tellalix.BillingInformation;
import com.tellalix.CardEaseXMLRequestException;
import com.tellalix.CredentialOnFile;
import com.tellalix.ExtendedProperty;
import com.tellalix.ICCTag;
import com.tellalix.PurchaseLevel2Data;
import com.tellalix.RequestType;
import com.tellalix.TerminalCapabilities;
import com.tellalix.TransactionLink;
import com.tellalix.TransactionLinkType;
import com.tellalix.VoiceReferralResult;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

abstract class PinPad {

    /**
     * Broadcast actions for the idle-screen alarms. isIdleMessagePending and isExpectedIdleIntent
     * rebuild an Intent with the same action to test whether a matching PendingIntent still
     * exists.
     */
    protected static final String IDLE_MESSAGE_ACTION = "com.tellalix.chipdnamobile.gui.idleMessage";
    protected static final String IDLE_CLOSE_ACTION = "com.tellalix.chipdnamobile.gui.idleClose";

    /**
     * Fixed at construction. The two-argument constructor sets Bluetooth, and create passes Usb or
     * BluetoothLowEnergy explicitly for IdTech devices.
     */
    protected final ConnectionType connectionType;
    protected String address;
    protected Context context;
    protected boolean cardAccepted;
    protected DeviceStatus deviceStatus;
    protected ChipDnaDatabase database;
    /**
     * Each pending flag keeps its waitFor loop blocked until the matching complete, continue or
     * confirm method, or clearPendingFlags, sets it false. The flags are volatile so the looping
     * thread sees a write made on the caller's thread once it wakes. idVerificationRequested has
     * no waitFor loop and is only cleared by clearPendingFlags.
     */
    protected volatile boolean deferredAuthPending;
    protected volatile boolean signaturePendingFlag;
    protected volatile boolean forceAcceptancePending;
    protected volatile boolean idVerificationPending;
    protected volatile boolean voiceReferralPending;
    protected volatile boolean partialApprovalPending;
    protected volatile boolean idVerificationRequested;
    Signature signature;
    /**
     * Separate from signaturePendingFlag. This flag pairs with completeSignature and
     * waitForSignatureCapture, while signaturePendingFlag pairs with completeSignatureVerification
     * and waitForSignature.
     */
    protected volatile boolean signaturePending;
    protected BitFlags bitFlags = new BitFlags();
    protected PendingIntent idleMessageIntent;
    protected PendingIntent idleCloseIntent;
    protected AlarmManager alarmManager;
    protected ChipDnaMobileProperties properties;
    protected OnlineRequestClient requestBuilder;
    protected PinPadTerminalProperties terminalProperties = new PinPadTerminalProperties();
    protected volatile boolean signatureVerified;
    protected DeviceCapabilities deviceCapabilities;
    /**
     * Counts wrong operator PINs for the current prompt. Every notify method that raises an
     * operator-PIN prompt sets it back to 0, and resetTransactionState does not touch it.
     */
    protected volatile int operatorPinAttempts;
    protected Date transactionDate;
    protected String userReference;
    /**
     * Kept beside the string amountValue. Both go into AmountCalculator.getTotalAmount, and
     * completeTransaction splits both when the host gives a partial approval.
     */
    protected long baseAmount;
    /**
     * Held as a string so completeTransaction can run Long.parseLong on it. prepareTransaction
     * sets it from AMOUNT or a verification amount, and prepareDevice sets it to "1" or "0".
     */
    protected String amountValue;
    protected ChipDnaMobileAmountTypeEnum amountType;
    protected String cardNumber;
    protected String customerVaultId;
    protected String customerVaultCommand;
    protected PurchaseLevel2Data level2Data;
    protected HashMap<String, String> merchantDefinedFields;
    /**
     * Filled by archiveIccTags before a retry, so the earlier attempt's tags and interface are
     * kept while iccTags starts empty.
     */
    protected ArrayList<ICCTag> previousIccTags;
    protected InterfaceType previousInterface;
    protected ProcessType processType = ProcessType.Unknown;
    protected AuthResponse authResponse;
    protected RequestResponse lastRequestResponse;
    protected InterfaceType interfaceType = InterfaceType.Unknown;
    /**
     * resetTransactionState replaces this with a new TransactionCheckList instead of clearing it.
     * A reference kept across transactions therefore still shows the old flags.
     */
    protected TransactionCheckList checkList = new TransactionCheckList();
    protected TransactionStateEnum transactionState;
    protected String fallbackReference;
    protected TransactionResultEnum transactionResult;
    protected TransactionTypeEnum transactionType;
    protected String transactionReference;
    protected String transactionLabel;
    protected ArrayList<ICCTag> iccTags;
    protected boolean panKeyEntry;
    protected OfflineQueueEntry offlineEntry;
    protected boolean fallbackUsed;
    protected String maskedTrack2;
    protected String port;
    protected String sessionData;
    protected ContactlessSCARequired contactlessScaRequired;
    protected int retryCount;
    protected String applicationLabel;
    protected String pinPadReference;
    protected String deviceReference;
    protected String issuerReference;
    protected TransactionTracker transactionTracker = new TransactionTracker();
    /**
     * configure waits on this lock until finishConfiguration or handleDisconnect stores
     * configResult and notifies.
     */
    private final Object configLock = new Object();
    private final Object deviceLock = new Object(); // lock over enabling and disabling device
    /**
     * requestPinPadInfo waits on this lock until finishPinPadInfo or handleDisconnect fills
     * statusHolder and notifies.
     */
    private final Object statusLock = new Object();
    /**
     * printReceipt waits on this lock until the print callback or handleDisconnect adds a
     * PRINT_RECEIPT_RESULT to the pending Parameters.
     */
    private final Object printLock = new Object();
    /**
     * Names the blocking operation in progress. configure, printReceipt and requestPinPadInfo
     * start only when it is Idle, and handleDisconnect reads it to decide which waiter to release
     * with a failure. It is volatile because it is read and written outside any shared lock,
     * including from the notify methods.
     */
    private volatile ProcessState processState = ProcessState.Idle;
    /**
     * Result slot for requestPinPadInfo. It is written before statusLock is notified, and the
     * waiter reads it after waking.
     */
    DeviceStatusHolder statusHolder = null;
    /**
     * Result slot for configure. finishConfiguration and handleDisconnect assign it before
     * notifying configLock.
     */
    private volatile Parameters configResult = null;
    /**
     * The Parameters object the current printReceipt is waiting on. It is kept here so
     * handleDisconnect can fill that same object with a failure.
     */
    private volatile Parameters printParameters = null;
    /**
     * When set, buildTransactionDetails reads the 0x9f34 value from this tag instead of from the
     * card's own tag.
     */
    protected ICCTag overrideTag = null;
    protected CompletionDetails completionDetails;
    /**
     * Shared by every waitFor loop and by the methods that clear their flags. Each notify on it
     * wakes a single waiting thread.
     */
    protected final Object monitor = new Object();
    /**
     * Error codes gathered during a transaction and reported by notifyTransactionResult.
     * resetTransactionState swaps in a new set.
     */
    protected Set<AbstractChipDnaMobileErrorCode> errors = new HashSet<>();

    protected String onlinePinBlock;
    protected String dukptKsn;
    protected String onlinePinKsn;
    protected String encodedRequest;
    protected String extraData;
    protected String onDeviceTippingPrompt;
    protected String dynamicTippingHeader;
    protected CredentialOnFile credentialOnFile;
    protected int[] tippingAmounts;
    protected int[] tippingPercentages;
    protected BillingInformation billingInformation;
    protected List<FeatureToken> featureTokens;
    protected ArrayList<TransactionLink> transactionLinks;
    protected String merchantCode;
    protected String merchantReference;
    protected String configKey;
    /**
     * Lower-case tag IDs that formatTags always prints. The lookup lowercases each tag ID before
     * testing, so entries must stay lower case to match.
     */
    protected static final Set<String> knownTags = new HashSet<>(Arrays.asList("0x9f40", "0x81", "0x9f02", "0x9f04",
            "0x9f03", "0x9f3a", "0x9f42", "0x9f44", "0x9f05", "0x94", "0x82", "0x50", "0x9f12", "0x87", "0x9f3b", "0x9f43",
            "0x61", "0x9f36", "0x9f07", "0x9f08", "0x9f09", "0x9f34", "0x83", "0x84", "0x9d", "0x73", "0x70", "0xbf0c",
            "0xa5", "0x6f", "0x9f4c", "0x9f1e", "0x9f0d", "0x9f0e", "0x9f0f", "0x9f10", "0x9f11", "0x5f28",
            "0x5f55", "0x5f56", "0x42", "0x5f50", "0x5f2d", "0x9f13", "0x9f4d", "0x9f4f", "0x9f14", "0x9f15",
            "0x9f4e", "0x9f17", "0x9f39", "0x9f38", "0x80", "0x77", "0x5f30", "0x88", "0x9f4b", "0x93", "0x9f33",
            "0x9f1a", "0x9f1b", "0x9f1c", "0x9f1d", "0x9f35", "0x95", "0x98", "0x97", "0x5f2a", "0x5f36", "0x9a",
            "0x9f3c", "0x9f3d", "0x9f41", "0x9b", "0x9f21", "0x9c", "0x9f23"));

    /**
     * Joins the tags whose lower-cased ID is in knownTags or in the caller's set as "id: value"
     * pairs separated by ", ", in list order and with the ID's own case. For example, tags
     * 0x9F02=0001 and 0xDF01=AA with the set {"0xdf01"} give "0x9F02: 0001, 0xDF01: AA", and with
     * an empty set give "0x9F02: 0001". An empty tag list gives "". The caller's set must hold
     * lower-case IDs.
     */
    protected String formatTags(Set<String> set, ArrayList<ICCTag> tags)
    {
        StringBuilder output = new StringBuilder();
        String separator = "";
        for (ICCTag tag : tags)
        {
            if (knownTags.contains(tag.getID().toLowerCase()) || set.contains(tag.getID().toLowerCase()))
            {
                output.append(separator);
                output.append(String.format("%s: %s", tag.getID(), tag.getValue()));
                separator = ", ";
            }
        }
        return output.toString();
    }

    static PinPad create(ChipDnaMobileProperties properties, Context ctx, UsbDevice device) throws PaymentDeviceException, ChipDnaMobileException {
        // Without properties, the USB device's own identifiers choose the driver: IdTech if
        // DeviceModelDetector recognises it as an IdTech USB device, Miura otherwise.
        if (properties == null && device != null) {
            //No properties so detect type from device info
            if (DeviceModelDetector.isIdtechUsbDevice(device))
                return new IdTechPinPad(null, ctx, ConnectionType.Usb, device.getProductId());
            return new MiuraPinPad(device, null, ctx);
        }
        else if (properties != null) {
            // With properties, the configured name picks the device family and the connection-type
            // string, compared ignoring case, picks the constructor. A family given a connection
            // type it does not support throws PinPadConnectionTypeInvalid.
            String pinPadName = properties.getPinPadName();
            String pinPadInterface = properties.getPinPadConnectionType();

            if (DeviceModelDetector.isMiuraName(pinPadName)) {
                if ("BLUETOOTH_CONNECTION_TYPE".equalsIgnoreCase(pinPadInterface))
                    return new MiuraPinPad(pinPadName, ctx);
                else if ("USB_CONNECTION_TYPE".equalsIgnoreCase(pinPadInterface))
                    return new MiuraPinPad(device, pinPadName, ctx);
                else if ("TCPIP_CONNECTION_TYPE".equalsIgnoreCase(pinPadInterface))
                    return new MiuraPinPad(pinPadName, properties.getPinPadIpAddress(), properties.getPinPadPort(), ctx);
                else throw new ChipDnaMobileException(ChipDnaMobileErrorCode.PinPadConnectionTypeInvalid);
            }
            else if (DeviceModelDetector.isIdtechName(pinPadName)) {
                // IdTech over USB also needs the UsbDevice for its product ID. When device is
                // null, this case falls through to the invalid-connection-type error.
                if ("USB_CONNECTION_TYPE".equalsIgnoreCase(pinPadInterface) && device != null)
                    return new IdTechPinPad(pinPadName, ctx, ConnectionType.Usb, device.getProductId());
                else if ("BLUETOOTH_LE_CONNECTION_TYPE".equalsIgnoreCase(pinPadInterface))
                    return new IdTechPinPad(pinPadName, ctx, ConnectionType.BluetoothLowEnergy, 0);
                else throw new ChipDnaMobileException(ChipDnaMobileErrorCode.PinPadConnectionTypeInvalid);
            }
            else if (DeviceModelDetector.isDbpName(pinPadName)) {
                // Names matched by isDbpName accept only the classic Bluetooth connection type.
                if ("BLUETOOTH_CONNECTION_TYPE".equalsIgnoreCase(pinPadInterface))
                    return new Bluepad50(pinPadName, ctx);
                else throw new ChipDnaMobileException(ChipDnaMobileErrorCode.PinPadConnectionTypeInvalid);
            }
            else if (DeviceModelDetector.isChbName(pinPadName)) {
                // Only BLE is accepted here. Names that isChb30Name matches get a
                // PaymentDeviceUpdater, and the rest get a BbposDevice.
                if ("BLUETOOTH_LE_CONNECTION_TYPE".equalsIgnoreCase(pinPadInterface))
                    if (DeviceModelDetector.isChb30Name(pinPadName))
                        return new PaymentDeviceUpdater(pinPadName, ctx);
                    else
                        return new BbposDevice(pinPadName, ctx);
                else throw new ChipDnaMobileException(ChipDnaMobileErrorCode.PinPadConnectionTypeInvalid);
            }
        }

        // Reached when properties and device are both null, or when the configured name matches
        // none of the four families.
        throw new PaymentDeviceException(PaymentDeviceErrorCode.NoDeviceSelected);
    }

    PinPad(String port, Context ctx) {
        // Defaults the connection type to Bluetooth for drivers that pass only an address.
        this(port, ctx, ConnectionType.Bluetooth);
    }

    /**
     * Every driver starts in DeviceStatusDisconnected. In this class the status then changes
     * through notifyDeviceUpdate, finishConfiguration and handleDisconnect.
     */
    PinPad(String port, Context ctx, ConnectionType type) {
        connectionType = type;
        database = ChipDnaDatabase.getInstance();
        address = port;
        context = ctx;

        deviceStatus = new DeviceStatus();
        deviceStatus.setStatus(DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected);
    }

    /**
     * Holds deviceLock across doConnect and the wait. A notifyDeviceUpdate thread blocks on that
     * lock until waitForConnection releases it by waiting, so a connection reported quickly on
     * another thread cannot notify before anyone waits.
     */
    void connect(int resetSetting) throws PaymentDeviceException {
        synchronized (deviceLock) {
            doConnect(resetSetting);
            waitForConnection();
        }
    }

    /**
     * Refuses to start when the Bluetooth adapter is off, throwing BluetoothNotEnabled before any
     * driver code runs.
     */
    void connect(BluetoothManager btManager, int resetSetting, int connectDuration) throws PaymentDeviceException {
        synchronized (deviceLock) {
            //check bluetooth is turned on
            if (!btManager.getAdapter().isEnabled()) {
                throw new PaymentDeviceException(PaymentDeviceErrorCode.BluetoothNotEnabled);
            } else {
                doConnect(btManager, resetSetting, connectDuration);
                waitForConnection();
            }
        }
    }

    /**
     * Must run while holding deviceLock, as both connect overloads do. It waits once rather than
     * in a loop. Afterwards it throws only if the status is still not connected and an error code
     * was recorded, so a disconnected status with no error code returns normally.
     */
    private void waitForConnection() throws PaymentDeviceException {
        if (!(deviceStatus.getStatus() == DeviceStatus.DeviceStatusEnum.DeviceStatusConnected ||
                deviceStatus.getStatus() == DeviceStatus.DeviceStatusEnum.DeviceStatusConnectedUnconfigured)) {
            try {
                deviceLock.wait();
            } catch (InterruptedException e) {
                // An interrupt is only printed, and the status check below still runs.
                e.printStackTrace();
            }
        }
        if (!(deviceStatus.getStatus() == DeviceStatus.DeviceStatusEnum.DeviceStatusConnected ||
                deviceStatus.getStatus() == DeviceStatus.DeviceStatusEnum.DeviceStatusConnectedUnconfigured)) {
            if (deviceStatus.getErrorCode() != null) {
                throw new PaymentDeviceException(deviceStatus.getErrorCode());
            }
        }
    }

    /**
     * These defaults fail for drivers that do not offer that kind of connection. A subclass
     * overrides only the overload it supports.
     */
    protected void doConnect(int resetSetting) throws PaymentDeviceException {
        throw new PaymentDeviceException(new PaymentDeviceErrorCode("Method must be overridden"));
    }
    protected void doConnect(BluetoothManager btManager, int resetSetting, int connectDuration) throws PaymentDeviceException {
        throw new PaymentDeviceException(new PaymentDeviceErrorCode("Method must be overridden"));
    }

    void setConfigKey(String key) {
        configKey = key;
    }

    DeviceStatus getDeviceStatus() {
        return deviceStatus;
    }

    abstract boolean isConnected();

    /**
     * Synchronized on the instance, so it also cannot overlap configure. When another operation is
     * active, it returns at once a disabled holder with the DeviceBusy message and the current
     * status instead of throwing.
     */
    synchronized DeviceStatusHolder requestPinPadInfo(ChipDnaMobileProperties props) throws PaymentDeviceException {
        properties = props;

        if (processState != ProcessState.Idle) {
            DeviceStatusHolder statusHolder = new DeviceStatusHolder();

            statusHolder.setEnabled(false);
            statusHolder.setMessage(ConfigurationErrorCode.DeviceBusy.getErrorString());
            statusHolder.setStatus(deviceStatus);
            return statusHolder;
        }
        else {
            processState = ProcessState.PinPadInfo;

            // fetchPinPadInfo is called while holding statusLock. A reply delivered on another
            // thread therefore blocks in finishPinPadInfo's synchronized block until this wait
            // releases the lock, and its notify is not lost.
            synchronized (statusLock) {
                try {
                    fetchPinPadInfo();
                }
                catch (PaymentDeviceException ex) {
                    // A failed request puts the state back to Idle before rethrowing. Otherwise
                    // every later configure, print or info call would report busy.
                    processState = ProcessState.Idle;

                    throw ex;
                }
                try {
                    statusLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            processState = ProcessState.Idle;

            // Returns the field filled by finishPinPadInfo or handleDisconnect, not the local
            // holder declared in the busy branch above.
            return statusHolder;
        }
    }

    /**
     * Requires a connected, idle device and rebuilds requestBuilder from the given properties
     * before handing over to configureDevice. The caller then blocks on configLock until
     * finishConfiguration (on its own thread) or handleDisconnect stores configResult and
     * notifies. It returns that Parameters object, whose RESULT is "True" or "False".
     */
    synchronized Parameters configure(ChipDnaMobileProperties properties, boolean force, boolean init) throws ConfigurationException {

        if (!isConnected())
            throw new ConfigurationException(ConfigurationErrorCode.PinPadNotConnected);

        if (processState != ProcessState.Idle)
            throw new ConfigurationException(ConfigurationErrorCode.DeviceBusy);

        this.properties = properties;
        this.requestBuilder = new OnlineRequestClient(this.properties);

        // configureDevice runs inside configLock for the same reason fetchPinPadInfo runs inside
        // statusLock. A result posted from another thread must wait until this thread's wait
        // releases the lock, so its notifyAll cannot come too early.
        synchronized (configLock) {
            try{
                processState = ProcessState.Configuration;
                configureDevice(force, init);
            }
            catch (Exception ex) {
                processState = ProcessState.Idle;

                throw ex;
            }
            try {
                configLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The state returns to Idle only here, after the wake-up. Meanwhile
        // notifyConfigurationUpdating, notifyFirmwareConfig or notifyRebooting may have moved it
        // to Configuration, Firmware or Rebooting, which handleDisconnect relies on.
        processState = ProcessState.Idle;

        return configResult;
    }

    /**
     * Empties errors only when the host approved online and the check list is also marked
     * approved. Any other outcome keeps the errors for the result callback.
     */
    final void clearErrorsIfApproved() {
        if (authResponse != null && authResponse.getOnlineResult() == OnlineResult.Approved &&
                checkList != null && checkList.approved && errors != null && !errors.isEmpty()) {
            errors.clear();
        }
    }

    /**
     * Hands the text to doPrint and blocks until the callback or handleDisconnect puts a
     * PRINT_RECEIPT_RESULT into parameters. The default doPrint throws DevicePrinterNotSupported,
     * which passes through unchanged, and the finally block returns processState to Idle on every
     * exit, thrown or not.
     */
    final Parameters printReceipt(final String receiptText) throws ConfigurationException, PaymentDeviceException {
        if (!isConnected())
            throw new ConfigurationException(ConfigurationErrorCode.PinPadNotConnected);

        if (processState != ProcessState.Idle)
            throw new ConfigurationException(ConfigurationErrorCode.DeviceBusy);

        processState = ProcessState.Printing;

        final Parameters parameters = new Parameters();
        // Published so handleDisconnect can fill this same object with "False" and
        // ConnectionClosed if the link drops during the print.
        printParameters = parameters;

        PrintReceiptCallback callback = new PrintReceiptCallback() {
            @Override
            public void onResult(boolean result, AbstractChipDnaMobileErrorCode errorCode) {
                synchronized (printLock) {
                    if (result)
                        parameters.add("PRINT_RECEIPT_RESULT", "True");
                    else {
                        parameters.add("PRINT_RECEIPT_RESULT", "False");
                        parameters.addError(errorCode.getErrorString());
                    }
                    printLock.notify();
                }
            }
        };

        try {
            // doPrint is called outside printLock, so the callback may already have run before the
            // wait. The loop then finds parameters non-empty and never waits.
            doPrint(receiptText, callback);

            synchronized (printLock) {
                // Looping on isEmpty also absorbs spurious wake-ups and any notifyAll that arrives
                // before a result is stored.
                while (parameters.isEmpty()) {
                    printLock.wait();
                }
            }
        }
        catch (PaymentDeviceException e) {
            throw e;
        } catch (InterruptedException e) {
            // An interrupt during the wait is reported as a General device error.
            throw new PaymentDeviceException(PaymentDeviceErrorCode.General);
        }
        finally {
            processState = ProcessState.Idle;
        }

        return parameters;
    }

    protected abstract void stop();

    abstract void requestStatus() throws PaymentDeviceException;

    /**
     * Clears the previous transaction, then validates the caller's instructions and copies them
     * into fields, throwing a TransactionException or ConfigurationException at the first rule
     * broken. The order matters. transactionType must be set before the amount-type, refund,
     * amount and tipping checks. checkList.delayOnlineProcessing must be set before amountValue is
     * chosen. An unrecognised TRANSACTION_TYPE leaves transactionType null, so none of the
     * type-specific rules apply.
     */
    void prepareTransaction(Parameters instructions, ChipDnaMobileProperties props) throws ConfigurationException, TransactionException {

        // Runs first so state from the last transaction cannot leak into the checks below. It also
        // creates the empty merchantDefinedFields map that the loop below fills.
        resetTransactionState();

        userReference = instructions.getValue("USER_REFERENCE");
        this.properties = props;
        this.requestBuilder = new OnlineRequestClient(props);

        String transactionTypeValue = instructions.getValue("TRANSACTION_TYPE");
        if ("SALE".equalsIgnoreCase(transactionTypeValue))
            this.transactionType = TransactionTypeEnum.SALE;
        else if ("REFUND".equalsIgnoreCase(transactionTypeValue))
            this.transactionType = TransactionTypeEnum.REFUND;
        else if ("ACCOUNT_VERIFICATION".equalsIgnoreCase(transactionTypeValue)) {
            this.transactionType = TransactionTypeEnum.ACCOUNT_VERIFICATION;
            // Account verification needs both the device capability and the property. If either is
            // missing it throws AccountVerificationNotSupported, after transactionType has already
            // been set.
            if (!getDeviceCapabilities().accountVerification || !props.isAccountVerificationEnabled())
                throw new TransactionException(TransactionErrorCode.AccountVerificationNotSupported);
        }

        // Actual is the default. Only a SALE with AMOUNT_TYPE present and end-of-day tipping
        // enabled may switch to Estimate, and then any value other than ESTIMATED_AMOUNT or
        // ACTUAL_AMOUNT (ignoring case) throws AmountTypeInvalid. If any of those conditions is
        // missing, AMOUNT_TYPE is ignored.
        amountType = ChipDnaMobileAmountTypeEnum.Actual;

        if (instructions.containsKey("AMOUNT_TYPE") && transactionType == TransactionTypeEnum.SALE
                && ChipDnaMobileLocalProperties.INSTANCE.getEndOfDayTippingEnabled()) {
            String amountType = instructions.getValue("AMOUNT_TYPE");
            if ("ESTIMATED_AMOUNT".equalsIgnoreCase(amountType))
                this.amountType = ChipDnaMobileAmountTypeEnum.Estimate;
            else if (!"ACTUAL_AMOUNT".equalsIgnoreCase(amountType))
                throw new TransactionException(TransactionErrorCode.AmountTypeInvalid);
        }

        // A refund needs standalone refunds enabled. When an operator PIN is required, the
        // OPERATOR_PIN instruction must be present and equal the configured PIN exactly.
        if (transactionType == TransactionTypeEnum.REFUND) {
            if (!props.isStandaloneRefundEnabled())
                throw new ConfigurationException(ConfigurationErrorCode.StandaloneRefundNotSupported);

            if (props.isRefundOperatorPinRequired() && (!instructions.containsKey("OPERATOR_PIN") ||
                    !props.getOperatorPin().equals(instructions.getValue("OPERATOR_PIN"))))
                throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
        }

        // Keeps MERCHANT_DEFINED_FIELD_n entries with n from 1 to 20. The index is the fourth
        // underscore-separated part, so MERCHANT_DEFINED_FIELD_7 splits into MERCHANT, DEFINED,
        // FIELD, 7 and is kept. MERCHANT_DEFINED_FIELD_21 fails the range check. A key with a
        // non-numeric fourth part fails parsing and is skipped by the catch, and null values are
        // never stored.
        for (Parameter item : instructions.toList()) {
            if (item.getValue() != null && item.getKey().contains("MERCHANT_DEFINED_FIELD_")) {
                try {
                    Integer index = Integer.parseInt(item.getKey().split("_")[3]);

                    if (index <= 20 && index > 0) {
                        merchantDefinedFields.put(item.getKey(), item.getValue());
                    }
                } catch (Exception e) {
                    continue;
                }
            }
        }

        if (instructions.getValue("CUSTOMER_VAULT_ID") != null)
            customerVaultId = instructions.getValue("CUSTOMER_VAULT_ID");

        if (instructions.getValue("CUSTOMER_VAULT_COMMAND") != null)
            customerVaultCommand = instructions.getValue("CUSTOMER_VAULT_COMMAND");

        // PAN_KEY_ENTRY counts as true only for the exact string "True". Any other value that is
        // present sets it false.
        if (instructions.containsKey("PAN_KEY_ENTRY"))
            panKeyEntry = instructions.getValue("PAN_KEY_ENTRY").equals("True");

        if ("True".equals(instructions.getValue("AUTO_CONFIRM")))
            this.checkList.autoConfirm = true;

        String zipCode = null;
        // When both codes are given, BILLING_POSTAL_CODE wins over BILLING_ZIP_CODE.
        if (instructions.containsKey("BILLING_ZIP_CODE") || instructions.containsKey("BILLING_POSTAL_CODE")) {
            zipCode = instructions.containsKey("BILLING_POSTAL_CODE") ?
                    instructions.getValue("BILLING_POSTAL_CODE") :
                    instructions.getValue("BILLING_ZIP_CODE");
        }
        // BillingInformation is built when any one billing field is present, with nulls for the
        // rest. Otherwise the field is set to null so an earlier transaction's billing data is not
        // sent.
        if (instructions.getValue("BILLING_ADDRESS_1") != null || instructions.getValue("BILLING_ADDRESS_2") != null ||
                instructions.getValue("BILLING_CITY") != null || instructions.getValue("BILLING_STATE") != null ||
                zipCode != null || instructions.getValue("BILLING_COUNTRY") != null ||
                instructions.getValue("BILLING_EMAIL_ADDRESS") != null || instructions.getValue("BILLING_PHONE_NUMBER") != null) {
            billingInformation = new BillingInformation(instructions.getValue("BILLING_ADDRESS_1"), instructions.getValue("BILLING_ADDRESS_2"),
                    instructions.getValue("BILLING_CITY"), instructions.getValue("BILLING_STATE"), zipCode,
                    instructions.getValue("BILLING_COUNTRY"), instructions.getValue("BILLING_EMAIL_ADDRESS"), instructions.getValue("BILLING_PHONE_NUMBER"));
        }
        else {
            billingInformation = null;
        }

        // Level 2 data likewise exists only when a PO number or a tax amount is given, and is
        // cleared otherwise.
        if (instructions.getValue("PO_NUMBER") != null || instructions.getValue("TAX_AMOUNT") != null)
            level2Data = new PurchaseLevel2Data(instructions.getValue("PO_NUMBER"), instructions.getValue("TAX_AMOUNT"));
        else level2Data = null;

        // DELAY_ONLINE_PROCESSING="True" requires the delayedOnline capability. The flag it sets
        // later replaces the amount with the verification amount, skips the host in
        // processOnlineAuthorisation and turns off amount confirmation.
        if ("True".equals(instructions.getValue("DELAY_ONLINE_PROCESSING"))) {
            if (getDeviceCapabilities().delayedOnline)
                this.checkList.delayOnlineProcessing = true;
            else throw new TransactionException(TransactionErrorCode.DelayOnlineProcessingNotSupported);
        }

        // Account verification and delayed online processing ignore AMOUNT and use the
        // verification amount for the currency's exponent, cast to long before it becomes a
        // string. All other cases take AMOUNT as given, which may be null.
        if (transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION || this.checkList.delayOnlineProcessing) {
            this.amountValue = String.valueOf((long) AmountCalculator.getVerificationAmount(props.getCurrency().getExponent()));
        }
        else this.amountValue = instructions.getValue("AMOUNT");

        // Credential-on-file data is created only for a SALE that asks for a first store. Other
        // transaction types ignore the flag.
        if (transactionType == TransactionTypeEnum.SALE && "True".equals(instructions.getValue("CREDENTIAL_ON_FILE_FIRST_STORE")))
            this.credentialOnFile = AmountCalculator.createCredentialOnFile(instructions.getValue("CREDENTIAL_ON_FILE_REASON"));

        // An on-device tipping prompt is accepted only if four checks pass in this order, and the
        // first to fail sets the error. The terminal model must match M020 or M021 in any case,
        // on-device tipping must be enabled locally, the prompt must pass isValidTippingPrompt,
        // and amount confirmation must be enabled.
        if (instructions.containsKey("ON_DEVICE_TIPPING_PROMPT")) {
            if (!this.terminalProperties.getModel().matches("(?i)M02[01]") ||
                    !ChipDnaMobileLocalProperties.INSTANCE.getOnDeviceTippingEnabled())
                throw new TransactionException(TransactionErrorCode.OnDeviceTippingPromptNotSupported);
            else if (!AmountCalculator.isValidTippingPrompt(instructions.getValue("ON_DEVICE_TIPPING_PROMPT")))
                throw new TransactionException(TransactionErrorCode.OnDeviceTippingPromptInvalid);
            else if (!props.isAmountConfirmationEnabled())
                throw new TransactionException(TransactionErrorCode.CustomTippingPromptWithoutAmountConfirmationNotAllowed);
            else this.onDeviceTippingPrompt = instructions.getValue("ON_DEVICE_TIPPING_PROMPT");
        }

        // Dynamic tipping has the same model and local-setting checks, and amounts and percentages
        // cannot be given together. The second argument to parseTippingValues says whether the
        // values are percentages.
        if (instructions.containsKey("DYNAMIC_TIPPING_AMOUNTS") ||
                instructions.containsKey("DYNAMIC_TIPPING_PERCENTAGES")) {
            if (!this.terminalProperties.getModel().matches("(?i)M02[01]") ||
                    !ChipDnaMobileLocalProperties.INSTANCE.getOnDeviceTippingEnabled())
                throw new TransactionException(TransactionErrorCode.DynamicTippingNotSupported);
            else if (instructions.containsKey("DYNAMIC_TIPPING_AMOUNTS") && instructions.containsKey("DYNAMIC_TIPPING_PERCENTAGES"))
                throw new TransactionException(TransactionErrorCode.DynamicTippingAmountsAndPercentagesNotSupported);
            else if (instructions.containsKey("DYNAMIC_TIPPING_AMOUNTS"))
                tippingAmounts = AmountCalculator.parseTippingValues(instructions.getValue("DYNAMIC_TIPPING_AMOUNTS"), false);
            else  if (instructions.containsKey("DYNAMIC_TIPPING_PERCENTAGES"))
                tippingPercentages = AmountCalculator.parseTippingValues(instructions.getValue("DYNAMIC_TIPPING_PERCENTAGES"), true);
        }

        // The header is only read once tipping values were parsed. Without them,
        // DYNAMIC_TIPPING_HEADER is ignored.
        if ((tippingAmounts != null || tippingPercentages != null) && instructions.containsKey("DYNAMIC_TIPPING_HEADER")) {
            if (!AmountCalculator.isValidTippingHeader(instructions.getValue("DYNAMIC_TIPPING_HEADER")))
                throw new TransactionException(TransactionErrorCode.DynamicTippingHeaderInvalid);
            else dynamicTippingHeader = instructions.getValue("DYNAMIC_TIPPING_HEADER");
        }

        // Any failure while deserialising FEATURE_TOKENS, whatever its type, is logged as a
        // warning and raised as FeatureTokensInvalid.
        if (instructions.containsKey("FEATURE_TOKENS")) {
            String serializedTokens = instructions.getValue("FEATURE_TOKENS");
            try {
                featureTokens = ChipDnaMobileSerializer.deserializeFeatureTokens(serializedTokens);
            } catch (Exception e) {
                Timber.w(e, "Failed to deserialize feature tokens");
                throw new TransactionException(TransactionErrorCode.FeatureTokensInvalid);
            }
        }
        // Called last, once every instruction value above is in place on the fields and check
        // list.
        resetCheckListForRetry();
    }

    /**
     * Readies the state for a read with no transaction type. The amount is "1" or "0" depending on
     * useNonZeroCardDetailsAmount and the user reference is empty, before the driver's
     * signature-capture setup runs.
     */
    void prepareDevice(ChipDnaMobileProperties props) throws PaymentDeviceException {
        resetTransactionState();

        this.properties = props;

        if (props.useNonZeroCardDetailsAmount())
            amountValue = "1";
        else amountValue = "0";

        userReference = "";

        prepareSignatureCapture();
    }

    abstract void prepareSignatureCapture() throws PaymentDeviceException;

    abstract void abort() throws PaymentDeviceException;

    abstract void cancel();

    abstract void beginTransaction() throws PaymentDeviceException;

    abstract void selectApplication(String application, int index) throws PaymentDeviceException;

    /**
     * Returns false and ignores the signature when no capture is pending. Otherwise it stores the
     * signature, clears signaturePending and wakes one thread in waitForSignatureCapture, all
     * under monitor so the waiter cannot recheck the flag partway through.
     */
    boolean completeSignature(Signature signature) {
        boolean result = false;
        synchronized (monitor) {
            if (signaturePending) {
                this.signature = signature;
                signaturePending = false;
                result = true;
                monitor.notify();
            }
        }
        return result;
    }

    Signature getSignature() { return signature; }

    /**
     * Answers a signature-verification prompt, and does nothing when none is pending. An approval
     * that needs an operator PIN, with the PIN not bypassed, must carry the configured PIN. A
     * wrong PIN below the attempt limit waits 3 seconds and throws OperatorPinIncorrect with the
     * prompt still pending, so the caller can try again. The wrong PIN that reaches the limit adds
     * OperatorPinIncorrect to errors and ends the prompt as a rejection. With a limit of 3, wrong
     * PINs one and two throw, and the third completes as failed.
     */
    void completeSignatureVerification(boolean success, String operatorPin) throws TransactionException {

        if (!signaturePendingFlag)
            return;

        boolean signSuccess = success;
        if (success && this.properties.isOperatorPinRequired() && !this.checkList.pinBypassed) {
            ChipDnaMobileUtils.validatePinFormat(operatorPin, "signatureVerification");
            if (!operatorPin.equals(this.properties.getOperatorPin())) {
                this.operatorPinAttempts++;

                if (this.operatorPinAttempts >= this.properties.getMaxOperatorPinAttempts()) {
                    this.errors.add(TransactionErrorCode.OperatorPinIncorrect);
                    signSuccess = false;
                } else {
                    try {
                        TimeUnit.SECONDS.sleep(3);
                    } catch (InterruptedException e) {
                    }
                    throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
                }
            }
        }

        // A bypassed PIN makes the outcome false whatever the caller answered. The flag is cleared
        // before the notify, so the woken waitForSignature loop sees it false and exits.
        signatureVerified = signSuccess && !checkList.pinBypassed;
        signaturePendingFlag = false;
        checkList.pinEntryDone = true;
        synchronized (monitor) {
            monitor.notify();
        }
    }

    /**
     * Uses the same operator-PIN rules as completeSignatureVerification.
     */
    void completeVoiceReferral(boolean success, String authCode, String operatorPin) throws TransactionException {

        if (!voiceReferralPending)
            return;

        boolean voiceSuccess = success;
        if (success && this.properties.isOperatorPinRequired() && !this.checkList.pinBypassed) {
            ChipDnaMobileUtils.validatePinFormat(operatorPin, "voiceReferral");
            if (!operatorPin.equals(this.properties.getOperatorPin())) {

                this.operatorPinAttempts++;

                if (this.operatorPinAttempts >= this.properties.getMaxOperatorPinAttempts()) {
                    this.errors.add(TransactionErrorCode.OperatorPinIncorrect);
                    voiceSuccess = false;
                } else {
                    try {
                        TimeUnit.SECONDS.sleep(3);
                    } catch (InterruptedException e) {
                    }
                    throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
                }
            }
        }

        // The auth code is validated and written into authResponse only for an accepted referral
        // without a bypassed PIN, so authResponse must exist in that case. voiceReferralApproved
        // then decides which referral result completeTransaction sends.
        if (voiceSuccess && !this.checkList.pinBypassed) {
            ChipDnaMobileUtils.validateAuthCode(authCode);
            authResponse.setAuthCode(authCode);
        }

        this.checkList.voiceReferralApproved = voiceSuccess && !this.checkList.pinBypassed;
        voiceReferralPending = false;
        synchronized (monitor) {
            monitor.notify();
        }
    }

    /**
     * Same pattern as the other prompt answers. The outcome goes to checkList.idVerified, is
     * forced false when the PIN was bypassed, and waitForIdVerification is then released.
     */
    void completeIdVerification(boolean success, String operatorPin) throws TransactionException {

        if (!idVerificationPending)
            return;

        boolean idSuccess = success;
        if (success && this.properties.isOperatorPinRequired() && !this.checkList.pinBypassed) {
            ChipDnaMobileUtils.validatePinFormat(operatorPin, "idVerified");
            if (!operatorPin.equals(this.properties.getOperatorPin())) {
                this.operatorPinAttempts++;

                if (this.operatorPinAttempts >= this.properties.getMaxOperatorPinAttempts()) {
                    this.errors.add(TransactionErrorCode.OperatorPinIncorrect);
                    idSuccess = false;
                } else {
                    try {
                        TimeUnit.SECONDS.sleep(3);
                    } catch (InterruptedException e) {
                    }
                    throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
                }
            }
        }

        this.checkList.idVerified = idSuccess && !this.checkList.pinBypassed;
        idVerificationPending = false;
        synchronized (monitor) {
            monitor.notify();
        }
    }

    /**
     * Records checkList.forceAccepted, which buildOnlineData turns into a force-accept extended
     * property on Offline data. Operator-PIN rules are as in completeSignatureVerification.
     */
    void continueForceAcceptance(boolean success, String operatorPin) throws TransactionException {

        if (!forceAcceptancePending)
            return;

        boolean forceSuccess = success;
        if (success && this.properties.isOperatorPinRequired() && !this.checkList.pinBypassed) {
            ChipDnaMobileUtils.validatePinFormat(operatorPin, "forceAcceptance");
            if (!operatorPin.equals(this.properties.getOperatorPin())) {
                this.operatorPinAttempts++;

                if (this.operatorPinAttempts >= this.properties.getMaxOperatorPinAttempts()) {
                    this.errors.add(TransactionErrorCode.OperatorPinIncorrect);
                    forceSuccess = false;
                } else {
                    try {
                        TimeUnit.SECONDS.sleep(3);
                    } catch (InterruptedException e) {
                    }
                    throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
                }
            }
        }

        this.checkList.forceAccepted = forceSuccess && !this.checkList.pinBypassed;
        forceAcceptancePending = false;
        synchronized (monitor) {
            monitor.notify();
        }
    }

    /**
     * Records checkList.deferredAuthorized and releases waitForDeferredAuth. Operator-PIN rules
     * are as in completeSignatureVerification.
     */
    void continueDeferredAuthorization(boolean success, String operatorPin) throws TransactionException {

        if (!deferredAuthPending)
            return;

        boolean authSuccess = success;
        if (success && this.properties.isOperatorPinRequired() && !this.checkList.pinBypassed) {
            ChipDnaMobileUtils.validatePinFormat(operatorPin, "continueDeferredAuthorization");
            if (!operatorPin.equals(this.properties.getOperatorPin())) {
                this.operatorPinAttempts++;

                if (this.operatorPinAttempts >= this.properties.getMaxOperatorPinAttempts()) {
                    this.errors.add(TransactionErrorCode.OperatorPinIncorrect);
                    authSuccess = false;
                } else {
                    try {
                        TimeUnit.SECONDS.sleep(3);
                    } catch (InterruptedException e) {
                    }
                    throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
                }
            }
        }

        this.checkList.deferredAuthorized = authSuccess && !this.checkList.pinBypassed;
        deferredAuthPending = false;
        synchronized (monitor) {
            monitor.notify();
        }
    }

    /**
     * Records checkList.partialApproved and releases whichever of waitForPartialApproval or
     * waitForPartialApprovalConfirm is blocked, because both loop on partialApprovalPending.
     */
    void confirmPartialApproval(boolean success, String operatorPin) throws TransactionException {

        if (!partialApprovalPending)
            return;

        boolean partialSuccess = success;
        if (success && this.properties.isOperatorPinRequired() && !this.checkList.pinBypassed) {
            ChipDnaMobileUtils.validatePinFormat(operatorPin, "confirmPartialApproval");
            if (!operatorPin.equals(this.properties.getOperatorPin())) {
                this.operatorPinAttempts++;

                if (this.operatorPinAttempts >= this.properties.getMaxOperatorPinAttempts()) {
                    this.errors.add(TransactionErrorCode.OperatorPinIncorrect);
                    partialSuccess = false;
                } else {
                    try {
                        TimeUnit.SECONDS.sleep(3);
                    } catch (InterruptedException e) {
                    }
                    throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
                }
            }
        }

        this.checkList.partialApproved = partialSuccess && !this.checkList.pinBypassed;
        partialApprovalPending = false;
        synchronized (monitor) {
            monitor.notify();
        }
    }

    /**
     * Checks the expiry taken from maskedTrack2 with checkExpiryDate, so a failed check also
     * leaves its error code in errors.
     */
    protected boolean isMaskedTrackValid() {
        String expiryDate = ChipDnaMobileUtils.extractExpiry(maskedTrack2);
        return checkExpiryDate(expiryDate);
    }

    /**
     * A null or empty date is invalid and adds ExpiryDateMissing. Otherwise validateCardDates
     * decides, and any TransactionException it throws becomes false plus that exception's code.
     */
    protected boolean checkExpiryDate(String expiryDate) {

        boolean valid = true;

        if (expiryDate != null && expiryDate.length() != 0) {

            try {
                ChipDnaMobileUtils.validateCardDates(expiryDate, null);
            } catch (TransactionException e) {

                valid = false;

                errors.add(e.getErrorCode());
            }
        } else {

            valid = false;

            errors.add(TransactionErrorCode.ExpiryDateMissing);
        }

        return valid;
    }

    abstract void handleVerification(boolean result, String operatorPin) throws TransactionException;

    protected abstract void configureDevice(boolean force, boolean init) throws ConfigurationException;

    protected abstract void fetchPinPadInfo() throws PaymentDeviceException;

    protected abstract void resetCheckListForRetry();

    protected void doPrint(String receiptText, PrintReceiptCallback callback) throws PaymentDeviceException {
        // Drivers without a printer keep this default, which printReceipt passes straight to its
        // caller.
        throw new PaymentDeviceException(PaymentDeviceErrorCode.DevicePrinterNotSupported);
    }

    protected abstract void resetPinPad();

    /**
     * Drivers without an idle screen keep these defaults, as with doPrint.
     */
    void setIdleMessage(String message, int displayTime) throws PaymentDeviceException {
        throw new PaymentDeviceException(PaymentDeviceErrorCode.UnsupportedCommand);
    }

    void clearIdleMessage() throws PaymentDeviceException {
        throw new PaymentDeviceException(PaymentDeviceErrorCode.UnsupportedCommand);
    }

    /**
     * Saves a register entry for the finished transaction, attaches a receipt to the record and
     * then reports the result. With a null record nothing is saved and only the result callback
     * runs. notifyTransactionResult ends with resetTransactionState, so this must be the last step
     * that reads the transaction's fields.
     */
    protected void populateTransactionRecord(TransactionRecord transactionRecord, TransactionDetails details, Set<AbstractChipDnaMobileErrorCode> errors) {
        if (transactionRecord != null) {
            TransactionRegisterEntry entry = new TransactionRegisterEntry();
            entry.setUserReference(transactionRecord.getAuthCode());

            // Account verifications carry no amount or gratuity in the register entry.
            if (transactionType != TransactionTypeEnum.ACCOUNT_VERIFICATION) {
                entry.setAmount(details.getFormattedAmount());
                entry.setGratuity(String.valueOf(details.getAmount()));
            }

            // Live wins over dev when both flags are set, and anything else is recorded as
            // STAGING.
            if (properties.isLiveEnvironment())
                entry.setEnvironment("LIVE");
            else if (properties.isDevEnvironment())
                entry.setEnvironment("DEV");
            else
                entry.setEnvironment("STAGING");

            entry.setCurrency(details.getCurrency());
            entry.setTerminalId(properties.getTerminalId());
            entry.setSerialNumber(properties.getDeviceIdentifier());
            entry.setTransactionDetails(details);
            entry.setDateTime(DateUtil.formatHyphenDate(new Date()));
            entry.setTransactionTypeFromEnum(details.getTransactionType());

            switch (details.getResult()) {
                case Approved:
                    entry.setResult(TransactionRegisterEntry.TransactionResult.Approved);
                    entry.setCompletionDetails(completionDetails);
                    break;
                // For a partial approval, applyPartialApproval returns the entry to use from here
                // on. The record takes that entry's amount, so the result callback reports the
                // adjusted figure.
                case PartialApproval:
                    entry.setResult(TransactionRegisterEntry.TransactionResult.PartialApproval);
                    entry.setTransactionDetails(details);
                    entry.setCompletionDetails(completionDetails);
                    entry = AmountCalculator.applyPartialApproval(entry);

                    transactionRecord.setAmount(entry.getAmount());
                    break;
                case Declined:
                    entry.setResult(TransactionRegisterEntry.TransactionResult.Declined);
                    break;
                default:
                    break;
            }

            // Both uncommitted states map to Authorised in the register. States not listed leave
            // the entry's state as it was.
            switch (details.getState()) {
                case Void:
                    entry.setTransactionState(TransactionRegisterEntry.TransactionState.Voided);
                    break;
                case Committed:
                    entry.setTransactionState(TransactionRegisterEntry.TransactionState.Confirmed);
                    break;
                case UnCommitted:
                    entry.setTransactionState(TransactionRegisterEntry.TransactionState.Authorised);
                    break;
                case UnCommittedVoid:
                    entry.setTransactionState(TransactionRegisterEntry.TransactionState.Authorised);
                    break;
                case DelayedAuth:
                    entry.setTransactionState(TransactionRegisterEntry.TransactionState.Delayed);
                    break;
                default:
                    break;
            }
            // A completion stored by completeTransaction's offline path is linked to the register
            // entry and moves from Paused to Pending.
            if (offlineEntry != null) {
                //entry is pending
                offlineEntry.setState(OfflineQueueEntry.OfflineRequestState.Pending);
                entry.setOfflineEntry(offlineEntry);
            }

            entry.getTransactionDetails().setSigned(this.checkList.autoConfirm);
            entry.getTransactionDetails().setOfflineApproved(checkList.delayOnlineProcessing);
            // A failed insert is printed and its code added to errors, but the receipt and result
            // callback still follow.
            try {
                database.insertTransaction(entry);
            } catch (ChipDnaMobileException e) {
                e.printStackTrace();
                errors.add(e.getChipDnaMobileErrorCode());
            }

            // The receipt is built from the entry's details, after any partial-approval adjustment
            // above.
            ReceiptBuilder builder = ReceiptBuilder.create(entry.getTransactionDetails());
            transactionRecord.setReceipt(builder);
            transactionRecord.setTransactionDate(details.getTransactionDateTime());
        }
        notifyTransactionResult(transactionRecord, errors);
    }

    /**
     * Like every notify method here, the callback is dropped silently when ChipDnaMobile is not
     * initialised.
     */
    protected void notifyTransactionUpdate(TransactionUpdate update) {
        Parameters parameters = new Parameters();
        parameters.add("TRANSACTION_UPDATE", update.getValue());
        if (ChipDnaMobile.isInitialized())
            ChipDnaMobile.getInstance().handleCallback(new ListenerCallback(ListenerCallback.CallbackType.ProcessUpdate, parameters));
    }

    /**
     * Sends the receipt as serialised fields and as merchant and customer text, plus any captured
     * signature. It resets operatorPinAttempts so the new prompt starts with the full allowance of
     * wrong PINs.
     */
    protected void notifySignatureVerification(boolean response, boolean operatorPinRequired, ReceiptBuilder receipt) {
        Parameters parameters = new Parameters();
        parameters.add("RESPONSE_REQUIRED", response ? "True" : "False");
        parameters.add("OPERATOR_PIN_REQUIRED", operatorPinRequired ? "True" : "False");
        parameters.add("DIGITAL_SIGNATURE_SUPPORTED", !this.properties.isDigitalSignatureSupported() ? "False" : "True");
        parameters.add("RECEIPT_DATA", ChipDnaMobileSerializer.serializeReceiptData(receipt.getFields()));
        parameters.add("PREFORMATTED_MERCHANT_RECEIPT", receipt.getTextWithTotal(true));
        parameters.add("PREFORMATTED_CUSTOMER_RECEIPT", receipt.getTextWithTotal(false));

        if (signature != null)
            parameters.add("SIGNATURE_DATA", signature.encodeToString());

        this.operatorPinAttempts = 0;

        if (ChipDnaMobile.isInitialized())
            ChipDnaMobile.getInstance().handleCallback(new ListenerCallback(ListenerCallback.CallbackType.SignatureVerification, parameters));
    }

    /**
     * The referral number is passed through as given. The PIN counter restarts for this prompt as
     * in the other prompt notifications.
     */
    protected void notifyVoiceReferral(boolean response, String referralNumber, boolean operatorPinRequired) {
        Parameters parameters = new Parameters();
        parameters.add("RESPONSE_REQUIRED", response ? "True" : "False");
        parameters.add("OPERATOR_PIN_REQUIRED", operatorPinRequired ? "True" : "False");
        parameters.add("REFERRAL_NUMBER", referralNumber);

        this.operatorPinAttempts = 0;

        if (ChipDnaMobile.isInitialized())
            ChipDnaMobile.getInstance().handleCallback(new ListenerCallback(ListenerCallback.CallbackType.VoiceReferral, parameters));
    }

    protected void notifyIdVerification() {
        Parameters parameters = new Parameters();
        parameters.add("RESPONSE_REQUIRED", "True");
        parameters.add("OPERATOR_PIN_REQUIRED", properties.isOperatorPinRequired() ? "True" : "False");

        this.operatorPinAttempts = 0;

        if (ChipDnaMobile.isInitialized())
            ChipDnaMobile.getInstance().handleCallback(new ListenerCallback(ListenerCallback.CallbackType.IdVerification, parameters));
    }

    protected void notifyForcedAcceptance() {
        Parameters parameters = new Parameters();
        parameters.add("RESPONSE_REQUIRED", "True");
        parameters.add("OPERATOR_PIN_REQUIRED", properties.isOperatorPinRequired() ? "True" : "False");

        this.operatorPinAttempts = 0;

        if (ChipDnaMobile.isInitialized())
            ChipDnaMobile.getInstance().handleCallback(new ListenerCallback(ListenerCallback.CallbackType.ForcedAcceptance, parameters));
    }

    /**
     * The reason defaults to ConnectionFailed only when there is no authResponse. With one, its
     * own reason is sent, and reason.name() needs that reason to be non-null.
     */
    protected void notifyDeferredAuthorization() {
        DeferredAuthorizationReason reason = DeferredAuthorizationReason.ConnectionFailed;
        if (authResponse != null)
            reason = authResponse.getDeferredAuthorizationReason();

        Parameters parameters = new Parameters();
        parameters.add("RESPONSE_REQUIRED", "True");
        parameters.add("OPERATOR_PIN_REQUIRED", properties.isOperatorPinRequired() ? "True" : "False");
        parameters.add("ONLINE_PIN_PRESENT", !checkList.onlinePinPresent ? "False" : "True");
        parameters.add("DEFERRED_AUTHORIZATION_REASON", reason.name());

        this.operatorPinAttempts = 0;

        if (ChipDnaMobile.isInitialized())
            ChipDnaMobile.getInstance().handleCallback(new ListenerCallback(ListenerCallback.CallbackType.DeferredAuthorization, parameters));
    }

    /**
     * The amount is passed through as ONLINE_AUTHORIZED without formatting.
     */
    protected void notifyPartialApproval(String amount) {
        Parameters parameters = new Parameters();
        parameters.add("RESPONSE_REQUIRED", "True");
        parameters.add("OPERATOR_PIN_REQUIRED", properties.isOperatorPinRequired() ? "True" : "False");
        parameters.add("ONLINE_AUTHORIZED", amount);

        this.operatorPinAttempts = 0;

        if (ChipDnaMobile.isInitialized())
            ChipDnaMobile.getInstance().handleCallback(new ListenerCallback(ListenerCallback.CallbackType.PartialApproval, parameters));
    }

    protected void notifyApplicationSelection(ArrayList<Application> applications) {

        Parameters parameters = new Parameters();
        parameters.add("RESPONSE_REQUIRED", "True");
        parameters.add("AVAILABLE_APPLICATIONS", ChipDnaMobileSerializer.serializeApplications(applications));

        if (ChipDnaMobile.isInitialized())
            ChipDnaMobile.getInstance().handleCallback(new ListenerCallback(ListenerCallback.CallbackType.ApplicationSelection, parameters));
    }

    /**
     * RESPONSE_REQUIRED is "False", so the listener is told but no waitFor loop expects an answer.
     */
    protected void notifyUserNotification(UserNotification notification) {
        Parameters parameters = new Parameters();
        parameters.add("RESPONSE_REQUIRED", "False");
        parameters.add("USER_NOTIFICATION", notification.getValue());

        if (ChipDnaMobile.isInitialized())
            ChipDnaMobile.getInstance().handleCallback(new ListenerCallback(ListenerCallback.CallbackType.UserNotification, parameters));
    }

    /**
     * RESPONSE_REQUIRED is "True". completeSignature is the method in this class that takes the
     * signature back.
     */
    protected void notifySignatureCapture(ReceiptBuilder receipt) {
        Parameters parameters = new Parameters();
        parameters.add("RESPONSE_REQUIRED", "True");
        parameters.add("RECEIPT_DATA", ChipDnaMobileSerializer.serializeReceiptData(receipt.getFields()));

        if (ChipDnaMobile.isInitialized())
            ChipDnaMobile.getInstance().handleCallback(new ListenerCallback(ListenerCallback.CallbackType.SignatureCapture, parameters));
    }

    /**
     * Builds the TransactionResult callback from the record, the last responses and errors, then
     * clears the transaction. A null record, as passed by notifyErrors and notifyError, gives only
     * PAYMENT_METHOD, any encoded request, authResponse data and the errors. After the callback it
     * may post SmartcardRemovePrompted, and then resetTransactionState runs, so no transaction
     * field is readable once this returns.
     */
    protected void notifyTransactionResult(TransactionRecord transactionRecord, Set<AbstractChipDnaMobileErrorCode> errors) {
        Parameters parameters = new Parameters();

        parameters.add("PAYMENT_METHOD", "CARD");

        if (transactionRecord != null) {

            // States and types with no case here add no key.
            switch (transactionRecord.getTransactionState()) {
                case Void:
                    parameters.add("TRANSACTION_STATE", "VOIDED");
                    break;
                case Committed:
                    parameters.add("TRANSACTION_STATE", "COMMITTED");
                    break;
                case UnCommitted:
                    parameters.add("TRANSACTION_STATE", "UNCOMMITTED");
                    break;
                case UnCommittedVoid:
                    parameters.add("TRANSACTION_STATE", "UNCOMMITTED_VOID");
                    break;
                case DelayedAuth:
                    parameters.add("TRANSACTION_STATE", "DELAYED");
                    break;
                default:
                    break;
            }

            switch (transactionRecord.getTransactionType()) {
                case SALE:
                    parameters.add("TRANSACTION_TYPE", "SALE");
                    break;
                case REFUND:
                    parameters.add("TRANSACTION_TYPE", "REFUND");
                    break;
                case ACCOUNT_VERIFICATION:
                    parameters.add("TRANSACTION_TYPE", "ACCOUNT_VERIFICATION");
                    break;
                default:
                    break;
            }

            if (transactionRecord.getReceiptText() != null && transactionRecord.getReceiptText().length() > 0)
                parameters.add("TRANSACTION_ID", transactionRecord.getReceiptText());
            if (transactionRecord.getAuthCode() != null && transactionRecord.getAuthCode().length() > 0)
                parameters.add("USER_REFERENCE", transactionRecord.getAuthCode());
            if (transactionRecord.getMaskedPan() != null && transactionRecord.getMaskedPan().length() > 0)
                parameters.add("MASKED_PAN", transactionRecord.getMaskedPan());

            if (transactionRecord.getTransactionTime() != null && transactionRecord.getTransactionTime().length() > 0)
                parameters.add("PAR", transactionRecord.getTransactionTime());
            if (transactionRecord.getMerchantId() != null && transactionRecord.getMerchantId().length() > 0)
                parameters.add("CARD_HOLDER_FIRST_NAME", transactionRecord.getMerchantId());
            if (transactionRecord.getTerminalId() != null && transactionRecord.getTerminalId().length() > 0)
                parameters.add("CARD_HOLDER_LAST_NAME", transactionRecord.getTerminalId());
            if (transactionRecord.getTransactionGuid() != null && transactionRecord.getTransactionGuid().length() > 0)
                parameters.add("AUTH_CODE", transactionRecord.getTransactionGuid());
            if (transactionRecord.getCardHash() != null && transactionRecord.getCardHash().getHash().length() > 0)
                parameters.add("CARD_HASH_COLLECTION", ChipDnaMobileSerializer.serializeCardHashes(Arrays.asList(transactionRecord.getCardHash())));
            if (transactionRecord.getTransactionId() != null && transactionRecord.getTransactionId().length() > 0)
                parameters.add("CARD_REFERENCE", transactionRecord.getTransactionId());

            switch (transactionRecord.getResult()) {
                case Approved:
                    parameters.add("TRANSACTION_RESULT", "APPROVED");
                    break;
                case PartialApproval:
                    parameters.add("TRANSACTION_RESULT", "PARTIALLY_APPROVED");
                    break;
                case Declined:
                    parameters.add("TRANSACTION_RESULT", "DECLINED");
                    break;
                default:
                    break;
            }

            // AMOUNT is left out for account verification and delayed online processing, both of
            // which replaced the caller's amount with the verification amount.
            if (this.transactionType != TransactionTypeEnum.ACCOUNT_VERIFICATION && !checkList.delayOnlineProcessing)
                parameters.add("AMOUNT", transactionRecord.getAmount());

            if (transactionRecord.getCardEaseReference() != null && transactionRecord.getCardEaseReference().length() > 0)
                parameters.add("CARD_EASE_REFERENCE", transactionRecord.getCardEaseReference());

            // Both date keys share one DATE_TIME_FORMAT entry, which is added at most once.
            if (transactionRecord.getTransactionDate() != null && transactionRecord.getTransactionDate().length() > 0) {
                parameters.add("DATE_TIME_FORMAT", "dd/MM/yyyy HH:mm:ss");
                parameters.add("TRANSACTION_DATE_TIME", transactionRecord.getTransactionDate());
            }
            if (transactionRecord.getDateTimeUtc() != null && transactionRecord.getDateTimeUtc().length() > 0) {
                if (!parameters.containsKey("DATE_TIME_FORMAT"))
                    parameters.add("DATE_TIME_FORMAT", "dd/MM/yyyy HH:mm:ss");
                parameters.add("TRANSACTION_DATE_TIME_UTC", transactionRecord.getDateTimeUtc());
            }
            if (transactionRecord.getReceipt() != null && transactionRecord.getReceipt().getFields().size() > 0) {
                parameters.add("RECEIPT_DATA", ChipDnaMobileSerializer.serializeReceiptData(transactionRecord.getReceipt().getFields()));
                parameters.add("PREFORMATTED_CUSTOMER_RECEIPT", transactionRecord.getReceipt().getText(false));
                parameters.add("PREFORMATTED_MERCHANT_RECEIPT", transactionRecord.getReceipt().getText(true));
            }
            if (transactionRecord.getCurrency() != null &&
                transactionRecord.getTransactionType() != TransactionTypeEnum.ACCOUNT_VERIFICATION)
                parameters.add("CURRENCY", transactionRecord.getCurrency().getCharCode());
            if (transactionRecord.getCardSchemeId() != null)
                parameters.add("CARD_SCHEME_ID", transactionRecord.getCardSchemeId().toString());
            if (transactionRecord.getAcquirerResponseCode() != null && transactionRecord.getAcquirerResponseCode().length() > 0)
                parameters.add("ACQUIRER_RESPONSE_CODE", transactionRecord.getAcquirerResponseCode());
            if (transactionRecord.getCardToken() != null)
                parameters.add("EXPIRY_DATE", transactionRecord.getCardToken());
        }

        if (encodedRequest != null)
            parameters.add("ENCODED_REQUEST", encodedRequest);

        // The gateway returns the customer vault ID as an extended property named
        // gw-customer-vault-id. findCustomerVaultId reads the same property.
        if (this.authResponse != null && this.authResponse.getExtendedProperties() != null) {
            for (ExtendedProperty property : this.authResponse.getExtendedProperties()) {
                if (property.getName().equals("gw-customer-vault-id")) {
                    parameters.add("CUSTOMER_VAULT_ID", property.getValue());

                }
            }
        }

        if (this.authResponse != null) {
            if (this.authResponse.getAddressResult() != null)
                parameters.add("ADDRESS_VERIFICATION_RESULT", this.authResponse.getAddressResult());
            if (this.authResponse.getZipCodeResult() != null)
                parameters.add("ZIP_CODE_VERIFICATION_RESULT", this.authResponse.getZipCodeResult());
            if (this.authResponse.getCscResult() != null)
                parameters.add("CSC_VERIFICATION_RESULT", this.authResponse.getCscResult());
            if (this.authResponse.getCardTokens() != null && !this.authResponse.getCardTokens().isEmpty())
                parameters.add("CARD_TOKENS", ChipDnaMobileSerializer.serializeCardTokens(this.authResponse.getCardTokens()));
        }

        if (errors != null && !errors.isEmpty()) {
            for (AbstractChipDnaMobileErrorCode error : errors) {
                parameters.addError(error.getErrorString());
            }

            // addErrorDescription returns the parameters to use from here on, so the result is
            // reassigned.
            parameters = ChipDnaMobileUtils.addErrorDescription(parameters, errors);

            // A RegistrationRequired error in the ERRORS value marks the properties as needing
            // registration and flags a TMS configuration update. Each save failure is only logged,
            // so the result callback still goes out.
            if (parameters.getValue("ERRORS") != null && parameters.getValue("ERRORS").contains(TransactionErrorCode.RegistrationRequired.getErrorString())) {

                properties.setRegistrationRequired(true);

                try {
                    this.properties.save();
                } catch (ChipDnaMobileException e) {
                    Timber.w(e, "Failed to save properties to database");
                }

                TmsState tmsState = TmsState.getInstance();

                tmsState.setConfigUpdateRequired("true");

                try {
                    tmsState.save();
                } catch (ChipDnaMobileException e) {
                    Timber.w(e, "Failed to set flag for TMS update");
                }
            }
        }

        if (ChipDnaMobile.isInitialized())
            ChipDnaMobile.getInstance().handleCallback(new ListenerCallback(ListenerCallback.CallbackType.TransactionResult, parameters));

        // Read before resetTransactionState replaces checkList. The update is posted after the
        // result callback.
        if (checkList.smartcardRemovePrompt)
            notifyTransactionUpdate(TransactionUpdate.SmartcardRemovePrompted);

        // Clears the transaction only after the callback, so the listener's data is built before
        // the fields reset.
        resetTransactionState();
    }

    protected void notifyErrors(Set<AbstractChipDnaMobileErrorCode> errors) {
        notifyTransactionResult(null, errors);
    }

    protected void notifyError(TransactionErrorCode error) {
        Set<AbstractChipDnaMobileErrorCode> errorCodes = new HashSet<>();
        errorCodes.add(error);
        notifyTransactionResult(null, errorCodes);
    }

    /**
     * Reports a card-details read. Errors are added one by one without addErrorDescription, and
     * the transaction is not reset here.
     */
    protected void notifyCardDetails(String panMask, String maskedTrack2, String expiryDate, boolean result, Set<AbstractChipDnaMobileErrorCode> errors) {

        Parameters parameters = new Parameters();

        parameters.add("RESULT", result ? "True" : "False");

        if (panMask != null && panMask.length() > 0) {
            parameters.add("MASKED_PAN", panMask);
        }

        if (maskedTrack2 != null && maskedTrack2.length() > 0) {
            parameters.add("MASKED_TRACK2", AmountCalculator.formatTrack2(maskedTrack2));
        }

        if (expiryDate != null && expiryDate.length() > 0) {
            parameters.add("EXPIRY_DATE", expiryDate);
        }

        if (errors != null && !errors.isEmpty()){
            for (AbstractChipDnaMobileErrorCode error : errors) {
                parameters.addError(error.getErrorString());
            }
        }

        if (ChipDnaMobile.isInitialized())
            ChipDnaMobile.getInstance().handleCallback(new ListenerCallback(ListenerCallback.CallbackType.CardDetails, parameters));
    }

    protected void notifyFirmwareUpdate(String result) {
        Parameters parameters = new Parameters();
        parameters.add("FIRMWARE_UPDATE", result);

        if (ChipDnaMobile.isInitialized())
            ChipDnaMobile.getInstance().handleCallback(new ListenerCallback(ListenerCallback.CallbackType.FirmwareUpdate, parameters));
    }

    /**
     * Also uses the CardDetails callback type but carries only TRACK2_CLEAR_TEXT. An empty or null
     * track2 sends an empty Parameters.
     */
    protected void notifyTrack2(String track2) {
        Parameters parameters = new Parameters();

        if (track2 != null && track2.length() > 0) {
            parameters.add("TRACK2_CLEAR_TEXT", AmountCalculator.formatTrack2(track2));
        }

        if (ChipDnaMobile.isInitialized())
            ChipDnaMobile.getInstance().handleCallback(new ListenerCallback(ListenerCallback.CallbackType.CardDetails, parameters));
    }

    /**
     * Runs on a new thread that blocks on deviceLock until connect has released it by waiting. It
     * then updates deviceStatus, posts a DeviceUpdate and wakes waitForConnection with notifyAll.
     * A disconnect report needs a non-null errorCode, whose string and code are stored in the
     * status.
     */
    protected void notifyDeviceUpdate(final boolean isConnected, final PaymentDeviceErrorCode errorCode) {
        new Thread() {
            @Override
            public void run() {
                synchronized (deviceLock) {
                    if (isConnected) {
                        // A new connection is reported as connected but unconfigured. In this
                        // class, finishConfiguration is what sets DeviceStatusConnected.
                        deviceStatus.setStatus(DeviceStatus.DeviceStatusEnum.DeviceStatusConnectedUnconfigured);
                        deviceStatus.setAvailabilityError((String) null);
                        deviceStatus.setErrorCode((PaymentDeviceErrorCode) null);
                    } else {
                        deviceStatus.setStatus(DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected);
                        deviceStatus.setAvailabilityError(errorCode.getErrorString());
                        deviceStatus.setErrorCode(errorCode);
                    }

                    Parameters parameters = new Parameters();
                    parameters.add("DEVICE_UPDATE", ChipDnaMobileSerializer.serializeDeviceStatus(deviceStatus));

                    if (ChipDnaMobile.isInitialized())
                        ChipDnaMobile.getInstance().handleCallback(new ListenerCallback(ListenerCallback.CallbackType.DeviceUpdate, parameters));

                    deviceLock.notifyAll();
                }
            }
        }.start();
    }

    /**
     * Sets the state to Configuration on the caller's thread, so a disconnect that follows fails
     * configure's wait. The listener callback is posted from a new thread.
     */
    protected void notifyConfigurationUpdating() {
        processState = ProcessState.Configuration;

        new Thread() {
            @Override
            public void run() {
                Parameters parameters = new Parameters();
                parameters.add("CONFIGURATION_UPDATE", "UPDATING_PIN_PAD_CONFIGURATION");

                if (ChipDnaMobile.isInitialized())
                    ChipDnaMobile.getInstance().handleCallback(new ListenerCallback(ListenerCallback.CallbackType.ConfigurationUpdate, parameters));
            }
        }.start();
    }

    protected void notifyFirmwareConfig(final boolean updatingConfig) {
        // Firmware is one of the two states in which handleDisconnect answers configure with
        // ConnectionClosed.
        processState = ProcessState.Firmware;

        new Thread(new Runnable() {
            @Override
            public void run() {
                Parameters parameters = new Parameters();
                if (updatingConfig)
                    parameters.add("CONFIGURATION_UPDATE", "UPDATING_PIN_PAD_FIRMWARE_CONFIG");
                else parameters.add("CONFIGURATION_UPDATE", "UPDATING_PIN_PAD_FIRMWARE");

                if (ChipDnaMobile.isInitialized())
                    ChipDnaMobile.getInstance().handleCallback(new ListenerCallback(ListenerCallback.CallbackType.ConfigurationUpdate, parameters));
            }
        }).start();
    }

    /**
     * Posts a DeviceUpdate only when the status actually changes, then stores configResult and
     * wakes configure. A success may still carry FirmwareFileIncompatible as an error next to
     * RESULT "True". A failure needs a non-null errorCode. configResult is written before
     * notifyAll, and configure reads it after waking.
     */
    protected void finishConfiguration(final boolean success, final AbstractChipDnaMobileErrorCode errorCode) {
        new Thread() {
            @Override
            public void run() {
                DeviceStatus.DeviceStatusEnum previousStatus = deviceStatus.getStatus();

                if (success) {
                    deviceStatus.setStatus(DeviceStatus.DeviceStatusEnum.DeviceStatusConnected);
                    deviceStatus.setAvailabilityError((String) null);
                }
                else {
                    deviceStatus.setStatus(DeviceStatus.DeviceStatusEnum.DeviceStatusConnectedUnconfigured);
                    deviceStatus.setAvailabilityError(errorCode.getErrorString());
                }

                if (previousStatus != deviceStatus.getStatus()) {
                    Parameters parameters = new Parameters();
                    parameters.add("DEVICE_UPDATE", ChipDnaMobileSerializer.serializeDeviceStatus(deviceStatus));

                    if (ChipDnaMobile.isInitialized())
                        ChipDnaMobile.getInstance().handleCallback(new ListenerCallback(ListenerCallback.CallbackType.DeviceUpdate, parameters));
                }

                Parameters parameters = new Parameters();
                if (success) {
                    parameters.add("RESULT", "True");
                    if (errorCode == ConfigurationErrorCode.FirmwareFileIncompatible)
                        parameters.addError(ConfigurationErrorCode.FirmwareFileIncompatible.getErrorString());

                } else {
                    parameters.addError(errorCode.getErrorString());
                    parameters.add("RESULT", "False");
                }

                configResult = parameters;

                synchronized (configLock) {
                    configLock.notifyAll();
                }
            }
        }.start();
    }

    protected void notifyRebooting(final boolean automatic) {
        // While the state is Rebooting, a disconnect ends configure with DeviceRebooting instead
        // of ConnectionClosed.
        processState = ProcessState.Rebooting;

        new Thread() {
            @Override
            public void run() {
                Parameters parameters = new Parameters();
                parameters.add("CONFIGURATION_UPDATE", "REBOOTING_PIN_PAD");
                parameters.add("AUTOMATIC_REBOOT", automatic ? "True" : "False");

                if (ChipDnaMobile.isInitialized())
                    ChipDnaMobile.getInstance().handleCallback(new ListenerCallback(ListenerCallback.CallbackType.ConfigurationUpdate, parameters));
            }
        }.start();
    }

    /**
     * Marks the device disconnected and releases every prompt waiter through clearPendingFlags. It
     * then fails whichever blocking call processState names: configure gets ConnectionClosed
     * (DeviceRebooting while rebooting), requestPinPadInfo a disabled holder, and printReceipt a
     * "False" result. processState itself is left for those callers to reset.
     */
    protected void handleDisconnect() {
        final DeviceStatus.DeviceStatusEnum previousStatus = deviceStatus.getStatus();

        deviceStatus.setStatus(DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected);
        clearPendingFlags();

        if (processState == ProcessState.Configuration || processState == ProcessState.Firmware) {
            synchronized (configLock) {
                configResult = new Parameters();
                configResult.add("RESULT", "False");
                configResult.addError(ConfigurationErrorCode.ConnectionClosed.getErrorString());

                configLock.notifyAll();
            }
        }
        else if (processState == ProcessState.Rebooting) {
            synchronized (configLock) {
                configResult = new Parameters();
                configResult.add("RESULT", "False");
                configResult.addError(ConfigurationErrorCode.DeviceRebooting.getErrorString());

                configLock.notifyAll();
            }
        }
        else if (processState == ProcessState.PinPadInfo) {
            synchronized (statusLock) {
                statusHolder = new DeviceStatusHolder();

                statusHolder.setEnabled(false);
                statusHolder.setMessage(ConfigurationErrorCode.ConnectionClosed.getErrorString());
                statusHolder.setStatus(deviceStatus);

                statusLock.notifyAll();
            }
        }
        else if (processState == ProcessState.Printing) {
            synchronized (printLock) {
                Parameters pending = printParameters;
                // The print callback may already have stored its result, and only an empty result
                // is replaced with the failure.
                if (pending != null && pending.isEmpty()) {
                    pending.add("PRINT_RECEIPT_RESULT", "False");
                    pending.addError(ConfigurationErrorCode.ConnectionClosed.getErrorString());
                }

                printLock.notifyAll();
            }
        }

        new Thread() {
            @Override
            public void run() {
                // A disconnect reported again posts no further DeviceUpdate, because the status
                // captured on entry was already disconnected.
                if (previousStatus != DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected) {
                    Parameters parameters = new Parameters();
                    parameters.add("DEVICE_UPDATE", ChipDnaMobileSerializer.serializeDeviceStatus(deviceStatus));
                    if (ChipDnaMobile.isInitialized())
                        ChipDnaMobile.getInstance().handleCallback(new ListenerCallback(ListenerCallback.CallbackType.DeviceUpdate, parameters));
                }
            }
        }.start();
    }

    /**
     * statusHolder is assigned before statusLock is taken, and requestPinPadInfo reads it only
     * after its wait ends. A disabled result needs a non-null reason and carries no status.
     */
    protected void finishPinPadInfo(boolean enabled, PaymentDeviceErrorCode reason) {
        statusHolder = new DeviceStatusHolder();
        statusHolder.setEnabled(enabled);

        if (enabled)
            statusHolder.setStatus(deviceStatus);
        else statusHolder.setMessage(reason.getErrorString());

        synchronized (statusLock) {
            statusLock.notifyAll();
        }
    }

    /**
     * Sets every prompt flag false, then notifies monitor once. notify wakes a single waiter,
     * whose loop exits because its flag is now false.
     */
    protected void clearPendingFlags() {
        if (deferredAuthPending)
            deferredAuthPending = false;
        if (signaturePendingFlag)
            signaturePendingFlag = false;
        if (forceAcceptancePending)
            forceAcceptancePending = false;
        if (idVerificationPending)
            idVerificationPending = false;
        if (voiceReferralPending)
            voiceReferralPending = false;
        if (partialApprovalPending)
            partialApprovalPending = false;
        if (idVerificationRequested)
            idVerificationRequested = false;
        if (signaturePending)
            signaturePending = false;

        synchronized (monitor) {
            monitor.notify();
        }
    }

    /**
     * Every waitFor method must be called while holding monitor, as Object.wait requires. The
     * while loop rechecks the flag after each wake-up, so spurious wake-ups and notifies meant for
     * another prompt send the thread back to waiting. An interrupt is printed and waiting
     * continues.
     */
    protected void waitForDeferredAuth() {
        while (deferredAuthPending) {
            try {
                monitor.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends when completeSignatureVerification or clearPendingFlags clears signaturePendingFlag.
     */
    protected void waitForSignature() {
        while (signaturePendingFlag) {
            try {
                monitor.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    protected void waitForForceAcceptance() {
        while (forceAcceptancePending) {
            try {
                monitor.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    protected void waitForIdVerification() {
        while (idVerificationPending) {
            try {
                monitor.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    protected void waitForVoiceReferral() {
        while (voiceReferralPending) {
            try {
                monitor.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loops on signaturePending, which completeSignature clears, not on signaturePendingFlag.
     */
    protected void waitForSignatureCapture() {
        while (signaturePending) {
            try {
                monitor.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    protected void waitForPartialApproval() {
        while (partialApprovalPending) {
            try {
                monitor.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loops on the same flag as waitForPartialApproval, so a single confirmation releases either
     * one.
     */
    protected void waitForPartialApprovalConfirm() {
        while (partialApprovalPending) {
            try {
                monitor.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With FLAG_NO_CREATE, PendingIntent.getBroadcast returns an existing matching PendingIntent
     * or null and never creates one. This is therefore true only while the field is set and an
     * intent with request code 0 and IDLE_CLOSE_ACTION still exists.
     */
    protected boolean isExpectedIdleIntent() {
        return idleCloseIntent != null && PendingIntent.getBroadcast(this.context, 0,
                new Intent(IDLE_CLOSE_ACTION),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null;
    }

    /**
     * Same lookup for the idle-message alarm, using IDLE_MESSAGE_ACTION.
     */
    protected boolean isIdleMessagePending() {
        return idleMessageIntent != null && PendingIntent.getBroadcast(this.context, 0,
                new Intent(IDLE_MESSAGE_ACTION),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null;
    }

    protected abstract DeviceCapabilities getDeviceCapabilities();

    protected abstract HashMap<String, String> getDataMapping();

    protected abstract HashMap<String, Boolean> getBooleanMapping();

    protected abstract boolean supportsOnlinePin();

    protected abstract String getOnlinePinType();

    protected abstract String getDukptProduct();

    protected abstract String getOnlinePinProduct();

    /**
     * Prefers the authorisation response's card hash and falls back to the last completion
     * response. Either hash is tagged with Platform scope and source.
     */
    protected CardHash buildCardHash() {
        if (this.authResponse != null && this.authResponse.getCardHash() != null) {
            return new CardHash(this.authResponse.getCardHash(), CardHash.Scope.Platform, CardHash.Source.Platform);
        }
        else if (this.lastRequestResponse != null && this.lastRequestResponse.getCardHash() != null) {
            return new CardHash(this.lastRequestResponse.getCardHash(), CardHash.Scope.Platform, CardHash.Source.Platform);
        }
        else {
            return null;
        }
    }

    /**
     * Falls back to lastRequestResponse only when there is no authResponse at all, even if
     * authResponse holds a null card reference. getCardEaseReference and getTransactionId follow
     * the same rule.
     */
    protected String getCardReference() {
        if (this.authResponse != null)
            return this.authResponse.getCardReference();
        else if (this.lastRequestResponse != null)
            return this.lastRequestResponse.getCardReference();
        else return null;
    }

    /**
     * Passing the tipping condition to isAmountConfirmationRequired forces confirmation on every
     * card interface for a SALE with on-device tipping enabled. Keyed entry still depends only on
     * its own bit.
     */
    protected boolean isOnDeviceTippingAvailable() {
        return this.isAmountConfirmationRequired(
                ChipDnaMobileLocalProperties.INSTANCE.getOnDeviceTippingEnabled() &&
                transactionType == TransactionTypeEnum.SALE);
    }

    /**
     * Never asks for confirmation once the check list is completed, for account verification or
     * for delayed online processing. Otherwise the SALE or REFUND settings decide. Any other
     * transaction type, including null, throws IllegalStateException, and so does an Unknown
     * interface.
     */
    protected boolean isAmountConfirmationRequired(boolean tipping) {
        SignatureFlags flags;

        if (this.checkList.completed || this.transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION ||
            this.checkList.delayOnlineProcessing)
            return false;
        else if (this.transactionType == TransactionTypeEnum.SALE)
            flags = this.properties.getSaleAmountConfirmation();
        else if (this.transactionType == TransactionTypeEnum.REFUND)
            flags = this.properties.getRefundAmountConfirmation();
        else throw new IllegalStateException("AmountConfirmationRequired - Unknown transaction type");

        // each interface has its own bit in the configured mask
        switch (this.interfaceType) {
            // With interfaceFlags 0x05, ContactEMV (0x01) and ContactlessEMV (0x04) require
            // confirmation, while ContactMag and ContactlessMag do so only when tipping is true.
            // PanKeyEntry ignores tipping and reads 0x10 alone.
            case ContactEMV: return (flags.interfaceFlags & 0x01) == 0x01 || tipping;
            case ContactMag: return (flags.interfaceFlags & 0x02) == 0x02 || tipping;
            case ContactlessEMV: return (flags.interfaceFlags & 0x04) == 0x04 || tipping;
            case ContactlessMag: return (flags.interfaceFlags & 0x08) == 0x08 || tipping;
            case PanKeyEntry: return (flags.interfaceFlags & 0x10) == 0x10;
            default:
                throw new IllegalStateException("AmountConfirmationRequired - Unknown transaction interface");
        }
    }

    /**
     * True only for a SALE with on-device tipping enabled locally, unless the driver has set
     * tippingDisabled in the check list.
     */
    protected boolean isTippingAllowed() {
        return ChipDnaMobileLocalProperties.INSTANCE.getOnDeviceTippingEnabled() &&
                this.transactionType == TransactionTypeEnum.SALE &&
                !this.checkList.tippingDisabled;
    }

    /**
     * The masked card number, its first 6 digits (the BIN) kept, from the PAN or from track 2.
     * Only if neither is held is the host's masked PAN used.
     */
    protected String getMaskedPan() {
        if (this.cardNumber != null)
            return AmountCalculator.getBinFromPan(this.cardNumber, 6);
        else if (this.maskedTrack2 != null)
            return AmountCalculator.getBinFromTrack2(this.maskedTrack2, 6);
        else if (this.authResponse != null)
            return this.authResponse.getPan();
        else return null;
    }

    protected String getExpiryDate() {
        if (this.authResponse != null)
            return this.authResponse.getExpiryDate();
        else return null;
    }

    /**
     * Uses the host's numeric scheme ID from authResponse, then from lastRequestResponse, skipping
     * any value that is not all digits. Without one, it looks the scheme up from the masked PAN
     * after replacing each 'c' with '0', so 476173cccccc0010 becomes 4761730000000010. It falls
     * back to OTHER when the lookup finds nothing or no PAN is known.
     */
    protected CardSchemeIdEnum getCardSchemeId() {

        CardSchemeIdEnum cardSchemeId;
        if (this.authResponse != null && authResponse.getCardSchemeId() != null && ChipDnaMobileUtils.isDigitsOnly(authResponse.cardSchemeId)) {
            cardSchemeId = CardSchemeIdEnum.fromInt(Integer.parseInt(authResponse.getCardSchemeId()));
        }
        else if (this.lastRequestResponse != null && lastRequestResponse.getCardSchemeId() != null && ChipDnaMobileUtils.isDigitsOnly(lastRequestResponse.cardSchemeId)) {
            cardSchemeId = CardSchemeIdEnum.fromInt(Integer.parseInt(lastRequestResponse.cardSchemeId));
        }
        else {
            cardSchemeId = CardSchemeIdEnum.OTHER;
            String bin = getMaskedPan();
            if (bin != null) {
                CardSchemeID csi = CardSchemeID.fromCardNumber(bin.replace("c", "0"));
                if (csi != null) {
                    cardSchemeId = CardSchemeIdEnum.fromInt(csi.getCardSchemeID());
                }
            }
        }

        return cardSchemeId;
    }

    protected String getCardSchemeName() {
        return this.getCardSchemeId().toString();
    }

    /**
     * Uses the host's auth code when present, otherwise fallbackReference, which may be null.
     */
    protected String getAuthCodeOrDefault() {
        if (this.authResponse != null && this.authResponse.getAuthCode() != null)
            return this.authResponse.getAuthCode();
        else return this.fallbackReference;
    }

    protected String getAmountOnlineApproved() {
        if (this.authResponse != null)
            return this.authResponse.getAmountOnlineApproved();
        return null;
    }

    /**
     * Returns a new tag with ID and value upper-cased in the US locale, keeping a 0x prefix lower
     * case, so 0x9f02 becomes 0x9F02 and 9f02 becomes 9F02. The passed tag is not changed. A null
     * tag, or a tag with no ID, is returned as it is.
     */
    protected ICCTag toUpperTag(ICCTag tag) {
        if (tag != null && tag.getID() != null) {
            String id = tag.getID();

            if (id.contains("0x"))
                id = String.format("0x%s", id.replace("0x", "").toUpperCase(Locale.US));
            else id = id.toUpperCase(Locale.US);

            String value = tag.getValue();
            if (value != null)
                value = value.toUpperCase(Locale.US);

            tag = new ICCTag(id, value);
        }
        return tag;
    }

    /**
     * Returns true only when all of these hold. The card scheme, found from the RID in the ICC
     * tags or else the card number, must be enabled for this interface. Deferred authorisation
     * must be enabled for a SALE already sent online, and the offline queue enabled. The host must
     * have returned no online result, with deferred authorisation on failure enabled. Finally the
     * interface must qualify as below.
     */
    protected boolean isDigitalSignatureAvailable() {

        CardSchemeID csi = CardSchemeID.fromRid(AmountCalculator.getRid(this.iccTags));

        if (csi == null)
            csi = CardSchemeID.fromCardNumber(this.cardNumber);

        if (csi != null && this.interfaceType != InterfaceType.Unknown) {
            String interfaceType = this.interfaceType.name();

            boolean isDASupportedForCardScheme = this.properties.getTerminalConfiguration().isApplicationEnabled(csi, interfaceType);

            Timber.d("isDASupportedForCardScheme = %s", isDASupportedForCardScheme);

            if (!isDASupportedForCardScheme)
                return false;

            if (!this.properties.isDeferredAuthorizationEnabled() ||
                !this.checkList.onlineProcessed || this.transactionType != TransactionTypeEnum.SALE)
                return false;

            if (!this.properties.isOfflineQueueEnabled())
                return false;

            // no online result means the authorisation did not reach the host
            OnlineResult result = this.authResponse != null ? this.authResponse.getOnlineResult() : OnlineResult.Empty;

            if (result == OnlineResult.Empty && this.properties.isDeferredAuthorizationOnFailureEnabled()) {

                // Contact EMV and contactless also need the driver's support for that interface. A
                // magnetic-stripe read qualifies only while the card has not been removed.
                return (this.interfaceType == InterfaceType.ContactEMV && this.isContactEmvSupported()) ||
                        (this.interfaceType.isContactless() && this.isContactlessSupported()) ||
                        (this.interfaceType == InterfaceType.ContactMag && !this.checkList.cardRemoved);
            }
        }
        return false;
    }

    /**
     * Prepares a retry. The current tags and interface move to the previous-attempt fields,
     * iccTags starts empty, and onlineProcessed is cleared so checks on it treat the retry as not
     * yet sent.
     */
    protected void archiveIccTags() {
        checkList.retryFlag = true;
        checkList.onlineProcessed = false;
        previousIccTags = iccTags;
        previousInterface = interfaceType;
        iccTags = new ArrayList<>();
    }

    /**
     * Returns every per-transaction field to its starting value, creating new collections and a
     * new check list instead of clearing the old ones. Device-level state such as deviceStatus,
     * processState, operatorPinAttempts and retryCount is left alone, and prepareTransaction sets
     * level2Data and billingInformation afresh. The current transaction details in properties are
     * cleared last, and a failure there is ignored.
     */
    protected void resetTransactionState() {
        authResponse = null;
        lastRequestResponse = null;
        interfaceType = InterfaceType.Unknown;
        checkList = new TransactionCheckList();
        transactionType = null;
        transactionState = TransactionStateEnum.UnCommitted;
        transactionResult = null;
        errors = new HashSet<>();
        amountValue = null;
        baseAmount = 0L;
        amountType = null;
        // The date is taken at reset. It is passed to offline requests and to
        // AmountCalculator.getTransactionDateTime for the details.
        transactionDate = new Date();
        userReference = null;
        maskedTrack2 = null;
        cardNumber = null;
        previousIccTags = new ArrayList<>();
        previousInterface = InterfaceType.Unknown;
        fallbackReference = null;
        pinPadReference = null;
        transactionReference = null;
        transactionLabel = null;
        iccTags = new ArrayList<>();
        customerVaultId = null;
        customerVaultCommand = null;
        merchantDefinedFields = new HashMap<>();
        signatureVerified = false;
        deviceReference = null;
        issuerReference = null;
        applicationLabel = null;
        merchantReference = null;
        dukptKsn = null;
        onlinePinBlock = null;
        onlinePinKsn = null;
        contactlessScaRequired = ContactlessSCARequired.ContactlessSCARequiredUnknown;
        offlineEntry = null;
        completionDetails = null;
        signature = null;
        processType = ProcessType.Unknown;
        encodedRequest = null;
        credentialOnFile = null;
        onDeviceTippingPrompt = null;
        dynamicTippingHeader = null;
        tippingAmounts = null;
        tippingPercentages = null;
        featureTokens = null;
        transactionTracker = new TransactionTracker();
        extraData = null;
        sessionData = null;
        merchantCode = null;
        panKeyEntry = false;
        overrideTag = null;
        transactionLinks = null;
        fallbackUsed = false;
        try {
            properties.setCurrentTransactionDetails((TransactionDetails) null);
        } catch (ChipDnaMobileException e) {
        }
    }

    protected ProcessState getProcessState() {
        return processState;
    }

    /**
     * Finishes an authorised transaction. It picks a completion request from the CompletionDetails
     * type, sends it or queues it offline, and updates transactionState. A declined transaction
     * returns at once with an empty response and no state change. Account verifications, and cases
     * that need no request, get an Approved result without any request. The response is also kept
     * in lastRequestResponse, which the offline-queue test and updateTransactionState read.
     */
    protected RequestResponse completeTransaction(CompletionDetails completion) {
        Timber.i("Completing transaction [reference=%s, type=%s, auto-confirm=%s]", userReference,
                completion.getType().toString(), Boolean.toString(checkList.autoConfirm));

        // && binds before ||, so this reads: the host declined, or the check list says declined
        // and not approved.
        if (authResponse != null && authResponse.getOnlineResult() == OnlineResult.Declined
                || checkList.declined && !checkList.approved) {
            Timber.i("Transaction was declined [reference=%s]", userReference);
            checkList.approved = false;
            return new RequestResponse();
        }

        lastRequestResponse = new RequestResponse();
        lastRequestResponse.setOnlineResult(OnlineResult.Empty);

        // The last clause groups as VoiceReferral && !voiceReferralApproved. An accepted referral
        // with neither auto-confirm nor delayed processing therefore takes the no-request Approved
        // path.
        if (transactionType != TransactionTypeEnum.ACCOUNT_VERIFICATION && (checkList.delayOnlineProcessing
                || checkList.autoConfirm
                || completion.getType() == TransactionRegisterEntry.CompletionDetailsType.Void
                || completion.getType() == TransactionRegisterEntry.CompletionDetailsType.VoiceReferral
                && !checkList.voiceReferralApproved)) {
            String request = null;
            try {
                if (completion.getType() == TransactionRegisterEntry.CompletionDetailsType.Conf) {
                    String amount = amountValue;
                    long base = baseAmount;
                    // a partial approval splits the authorised amount before confirming
                    if (authResponse != null && authResponse.getOnlineResult() == OnlineResult.PartialApproval) {
                        AmountCalculator.AmountSplit split = AmountCalculator.splitPartialApproval(
                                new AmountCalculator.AmountSplit(Long.parseLong(amountValue), baseAmount,
                                        Long.parseLong(authResponse.getAmountOnlineApproved())));
                        amount = String.valueOf(split.getAmount());
                        base = split.getBaseAmount();
                    }
                    // The confirmation carries the total from getTotalAmount and the formatted
                    // base amount separately, using the split values when a partial approval
                    // changed them.
                    request = requestBuilder.buildConfirmationRequest(getCardEaseReference(), getTransactionId(),
                            AmountCalculator.getTotalAmount(amount, base), AmountCalculator.formatAmount(base),
                            completion.getIccTags(), completion.getExtendedProperties(), completion.getPosReference(),
                            false, transactionType);
                } else if (completion.getType() == TransactionRegisterEntry.CompletionDetailsType.VoiceReferral) {
                    request = requestBuilder.buildVoiceReferralRequest(authResponse,
                            checkList.voiceReferralApproved ? VoiceReferralResult.Approved : VoiceReferralResult.Declined,
                            completion.getExtendedProperties());
                } else if (completion.getType() == TransactionRegisterEntry.CompletionDetailsType.Void) {
                    // A void uses the authorisation's GUID and bank code, so authResponse must
                    // exist for this completion type.
                    request = requestBuilder.buildVoidRequest(authResponse.getGuid(), authResponse.getBankCode(),
                            completion.getIccTags(), completion.getExtendedProperties(), completion.getPosReference());
                } else if (completion.getType() == TransactionRegisterEntry.CompletionDetailsType.DelayOnline) {
                    // Delayed online keeps the encoded authorisation request for the result
                    // callback instead of sending anything. request stays null, so the offline
                    // queue below never takes this type.
                    encodedRequest = requestBuilder.encodeRequest(buildAuthRequest());
                    request = null;
                } else {
                    // Offline is the default request type. An Offline completion of a REFUND
                    // becomes a Refund request, and DeferredAuth gets its own type. The request
                    // carries the full amount, card and terminal data, the removal flag and the
                    // auth code or fallback reference.
                    RequestType type = RequestType.Offline;
                    if (completion.getType() == TransactionRegisterEntry.CompletionDetailsType.Offline
                            && transactionType == TransactionTypeEnum.REFUND) {
                        type = RequestType.Refund;
                    } else if (completion.getType() == TransactionRegisterEntry.CompletionDetailsType.DeferredAuth) {
                        type = RequestType.DeferredAuth;
                    }
                    TerminalCapabilities capabilities = new TerminalCapabilitiesManager().build(properties,
                            completion.getTerminalProperties());
                    request = requestBuilder.buildOfflineRequest(type, AmountCalculator.getTotalAmount(amountValue, baseAmount),
                            amountType, AmountCalculator.formatAmount(baseAmount), userReference,
                            completion.getPosReference(), getAuthCodeOrDefault(), interfaceType, completion.getIccTags(),
                            completion.getExtendedProperties(), checkList.cardRemoved, true, level2Data,
                            properties.getCurrency(), transactionDate, completion.getOfflineData(), capabilities,
                            credentialOnFile, merchantDefinedFields);
                }

                // No request goes out for delayed processing or for refunds other than voids. An
                // Offline refund keeps the Empty result so it is queued below, while other refund
                // completions count as Approved.
                if (checkList.delayOnlineProcessing) {
                    lastRequestResponse = new RequestResponse();
                } else if (transactionType == TransactionTypeEnum.REFUND
                        && completion.getType() != TransactionRegisterEntry.CompletionDetailsType.Void) {
                    if (transactionType == TransactionTypeEnum.REFUND
                            && completion.getType() != TransactionRegisterEntry.CompletionDetailsType.Offline) {
                        lastRequestResponse.setOnlineResult(OnlineResult.Approved);
                    }
                } else {
                    Timber.i("Performing completion request [reference=%s]", userReference);
                    RequestResponse response = lastRequestResponse = requestBuilder.sendRequest(request);
                    Timber.i("Completion request performed [reference=%s, result=%s]", userReference,
                            response.getOnlineResult().toString());
                }
            } catch (CardEaseXMLRequestException e) {
                Timber.w(e, "Failed to generate request XML [reference=%s]", userReference);
                lastRequestResponse.setOnlineResult(OnlineResult.Declined);
                errors.add(TransactionErrorCode.ServerRequestError);
            } catch (CertificateException e) {
                Timber.w(e, "Certificate exception when generating request [reference=%s]", userReference);
                lastRequestResponse.setOnlineResult(OnlineResult.Declined);
                errors.add(TransactionErrorCode.RequestEncryptionFailed);
            } catch (UnsupportedEncodingException e) {
                Timber.w(e, "Encoding error when generating request [reference=%s]", userReference);
                lastRequestResponse.setOnlineResult(OnlineResult.Declined);
                errors.add(TransactionErrorCode.RequestEncodingFailed);
            } catch (IOException e) {
                Timber.w(e, "IO error when generating request [reference=%s]", userReference);
                lastRequestResponse.setOnlineResult(OnlineResult.Declined);
                errors.add(TransactionErrorCode.RequestEncryptionFailed);
            }

            // no response from the host: keep the request in the offline queue
            if (lastRequestResponse.getOnlineResult() == OnlineResult.Empty
                    && (properties.isOfflineQueueEnabled() || transactionType == TransactionTypeEnum.REFUND)
                    && request != null && request.length() > 0
                    && (completion.getType() != TransactionRegisterEntry.CompletionDetailsType.Void || !checkList.autoConfirm)) {
                // Queueing needs an Empty result, the offline queue enabled or a refund, a
                // non-empty request, and not an auto-confirmed void. For example, an Offline
                // refund reaches here even with the queue disabled, because its result stayed
                // Empty and its type is REFUND.
                Timber.i("Attempting to save completion request offline [reference=%s]", userReference);
                try {
                    // Anything other than a void must first pass DateUtil.isOfflineAllowed for the
                    // total. A refusal, or a ChipDnaMobileException from the check, declines the
                    // completion with ServerCommunicationError and returns after updating the
                    // state.
                    if (completion.getType() != TransactionRegisterEntry.CompletionDetailsType.Void
                            && !DateUtil.isOfflineAllowed(AmountCalculator.getTotalAmount(amountValue, baseAmount))) {
                        lastRequestResponse.setOnlineResult(OnlineResult.Declined);
                        errors.add(TransactionErrorCode.ServerCommunicationError);
                        updateTransactionState(completion);
                        Timber.i("Failed to save completion request offline [reference=%s, reason=%s]", userReference,
                                "Offline queue full");
                        return lastRequestResponse;
                    }
                } catch (ChipDnaMobileException e) {
                    Timber.w(e, "Failed to save completion request offline [reference=%s, error=%s]", userReference,
                            e.getChipDnaMobileErrorCode().getErrorString());
                    lastRequestResponse.setOnlineResult(OnlineResult.Declined);
                    errors.add(TransactionErrorCode.ServerCommunicationError);
                    updateTransactionState(completion);
                    return lastRequestResponse;
                }

                // Entries start Paused. populateTransactionRecord moves this one to Pending when
                // it records the transaction.
                OfflineQueueEntry entry = new OfflineQueueEntry();
                entry.setUserReference(userReference);
                entry.setDateTime(DateUtil.formatHyphenDate(new Date()));
                entry.setRequestXml(request);
                entry.setState(OfflineQueueEntry.OfflineRequestState.Paused);
                // An Offline completion is queued as Refund for refunds and as Offline otherwise.
                // Types not listed become Unknown.
                switch (completion.getType()) {
                    case Conf:
                        entry.setRequestType(OfflineRequest.OfflineRequestType.Conf);
                        break;
                    case Offline:
                        if (transactionType == TransactionTypeEnum.REFUND) {
                            entry.setRequestType(OfflineRequest.OfflineRequestType.Refund);
                            break;
                        }
                        entry.setRequestType(OfflineRequest.OfflineRequestType.Offline);
                        break;
                    case DeferredAuth:
                        entry.setRequestType(OfflineRequest.OfflineRequestType.DeferredAuth);
                        break;
                    case Void:
                        entry.setRequestType(OfflineRequest.OfflineRequestType.Void);
                        break;
                    case VoiceReferral:
                        entry.setRequestType(OfflineRequest.OfflineRequestType.VoiceReferral);
                        break;
                    default:
                        entry.setRequestType(OfflineRequest.OfflineRequestType.Unknown);
                        break;
                }
                entry.setTerminalId(properties.getTerminalId());
                entry.setSerialNumber(properties.getSerialNumber());
                try {
                    // storedOffline is what lets updateTransactionState commit a completion, or
                    // treat a void as done, when the host gave no reply.
                    offlineEntry = database.insertOfflineEntry(entry);
                    checkList.storedOffline = true;
                    Timber.i("Stored completion request offline [reference=%s]", userReference);
                } catch (ChipDnaMobileException e) {
                    Timber.w(e, "Failed to store completion request offline [reference=%s, error=%s]", userReference,
                            e.getChipDnaMobileErrorCode().getErrorString());
                    errors.add(e.getChipDnaMobileErrorCode());
                    checkList.storedOffline = false;
                }
            }

            // Host error codes are merged before updateTransactionState runs, and that method
            // clears errors for a committed or stored result.
            if (lastRequestResponse.getErrorCodes() != null && !lastRequestResponse.getErrorCodes().isEmpty()) {
                errors.addAll(lastRequestResponse.getErrorCodes());
            }
        } else {
            lastRequestResponse.setOnlineResult(OnlineResult.Approved);
        }

        updateTransactionState(completion);

        // completionDetails is kept only for an approved transaction, not an account verification
        // or a delayed one, that is still uncommitted after the update. populateTransactionRecord
        // attaches it to Approved and PartialApproval entries.
        if (checkList.approved && (transactionState == TransactionStateEnum.UnCommitted
                || transactionState == TransactionStateEnum.UnCommittedVoid)
                && transactionType != TransactionTypeEnum.ACCOUNT_VERIFICATION && !checkList.delayOnlineProcessing) {
            this.completionDetails = completion;
        }

        Timber.i("Complete transaction complete [reference=%s, result=%s, state=%s, errors=%s]", userReference,
                lastRequestResponse.getOnlineResult().toString(), transactionState.toString(),
                ChipDnaMobileUtils.getErrorsString(new ArrayList<>(errors)));
        return lastRequestResponse;
    }

    /**
     * Sets transactionState from the completion type, lastRequestResponse and the auto-confirm and
     * stored-offline flags. For some types it also changes transactionResult, errors or
     * checkList.approved. Account verification always stays UnCommitted.
     */
    private void updateTransactionState(CompletionDetails completion) {
        if (transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION) {
            transactionState = TransactionStateEnum.UnCommitted;
        } else if (completion.getType() == TransactionRegisterEntry.CompletionDetailsType.DelayOnline) {
            // Delayed online counts as approved when the response is not Declined and an encoded
            // request exists. Otherwise the transaction is declined and approved is cleared.
            if (lastRequestResponse.getOnlineResult() != OnlineResult.Declined && encodedRequest != null) {
                transactionState = TransactionStateEnum.DelayedAuth;
                transactionResult = TransactionResultEnum.Approved;
            } else {
                checkList.approved = false;
                transactionState = TransactionStateEnum.UnCommitted;
                transactionResult = TransactionResultEnum.Declined;
            }
        } else if (completion.getType() == TransactionRegisterEntry.CompletionDetailsType.Void) {
            // A void succeeds if the host approved it or if, with no reply, it was stored offline,
            // in which case earlier errors are cleared. Otherwise it becomes UnCommittedVoid, and
            // VoidRequestFailed is added only under auto-confirm.
            if (lastRequestResponse.getOnlineResult() == OnlineResult.Approved) {
                transactionState = TransactionStateEnum.Void;
            } else if (lastRequestResponse.getOnlineResult() == OnlineResult.Empty && checkList.storedOffline) {
                transactionState = TransactionStateEnum.Void;
                errors.clear();
            } else {
                if (checkList.autoConfirm) {
                    errors.add(TransactionErrorCode.VoidRequestFailed);
                }
                transactionState = TransactionStateEnum.UnCommittedVoid;
            }
        } else if (completion.getType() == TransactionRegisterEntry.CompletionDetailsType.VoiceReferral) {
            // && binds before ||. An auto-confirmed, accepted referral commits if it was stored
            // offline or the host approved it, and copies any returned CardEase reference into
            // authResponse.
            if (checkList.autoConfirm && (checkList.storedOffline && checkList.voiceReferralApproved
                    || checkList.voiceReferralApproved && lastRequestResponse.getOnlineResult() == OnlineResult.Approved)) {
                errors.clear();
                transactionState = TransactionStateEnum.Committed;
                if (lastRequestResponse.getCardEaseReference() != null && lastRequestResponse.getCardEaseReference().length() > 0) {
                    authResponse.setCardEaseReference(lastRequestResponse.getCardEaseReference());
                }
            } else {
                if (checkList.autoConfirm) {
                    checkList.approved = false;
                }
                transactionState = TransactionStateEnum.UnCommitted;
            }
        } else if (completion.getType() == TransactionRegisterEntry.CompletionDetailsType.Conf) {
            // Auto-confirm commits on host approval or offline storage. A failed auto-confirm adds
            // ConfirmRequestFailed, and without auto-confirm the state simply stays UnCommitted.
            if (checkList.autoConfirm && (lastRequestResponse.getOnlineResult() == OnlineResult.Approved
                    || checkList.storedOffline)) {
                errors.clear();
                transactionState = TransactionStateEnum.Committed;
            } else {
                if (checkList.autoConfirm) {
                    errors.add(TransactionErrorCode.ConfirmRequestFailed);
                }
                transactionState = TransactionStateEnum.UnCommitted;
            }
        } else if (completion.getType() == TransactionRegisterEntry.CompletionDetailsType.Offline
                || completion.getType() == TransactionRegisterEntry.CompletionDetailsType.DeferredAuth) {
            // For offline and deferred completions, a failed auto-confirm withdraws approval.
            // Without auto-confirm the errors are cleared and the state stays UnCommitted.
            if (checkList.autoConfirm && (lastRequestResponse.getOnlineResult() == OnlineResult.Approved
                    || checkList.storedOffline)) {
                errors.clear();
                transactionState = TransactionStateEnum.Committed;
            } else {
                if (checkList.autoConfirm) {
                    checkList.approved = false;
                } else {
                    errors.clear();
                }
                transactionState = TransactionStateEnum.UnCommitted;
            }
        }
    }

    /**
     * Requires a signature for a magnetic-stripe read when the sale, refund or
     * account-verification setting asks for one, unless checkList.magRequired is set. It only ever
     * sets the flag and never clears it.
     */
    protected void checkMagStripeSignature() {
        if (interfaceType == InterfaceType.ContactMag && !checkList.magRequired
                && (transactionType == TransactionTypeEnum.SALE && properties.isSaleMagSignatureRequired()
                || transactionType == TransactionTypeEnum.REFUND && properties.isRefundMagSignatureRequired()
                || transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION && isAccountVerificationSignatureRequired())) {
            checkList.signatureRequired = true;
        }
    }

    protected void checkCvmResults(Hashtable<String, ArrayList<Integer>> hashtable) {
        if (hashtable.containsKey("9f34")) {
            // lower six bits of the first CVM result byte hold the method performed
            int cvm = hashtable.get("9f34").get(0).intValue() & 0x3f;
            // For example, a first byte of 0x5E masks to 30 and 0x43 masks to 3, and both require
            // a signature. 0x42 masks to 2 and leaves the flag as it was.
            if (cvm == 30 || cvm == 5 || cvm == 3) {
                checkList.signatureRequired = true;
            }
        }
        // Refund settings then override the CVM result. The contactless or contact requirement
        // forces a signature, and failing that the refund-disabled setting removes it. For account
        // verification, the per-interface setting forces a signature, and otherwise one is kept
        // only if enabled and already required.
        if (transactionType == TransactionTypeEnum.REFUND) {
            if (interfaceType.isContactless()) {
                if (properties.isContactlessRefundSignatureRequired()) {
                    checkList.signatureRequired = true;
                } else if (properties.isRefundSignatureDisabled()) {
                    checkList.signatureRequired = false;
                }
            } else if (properties.isContactRefundSignatureRequired()) {
                checkList.signatureRequired = true;
            } else if (properties.isRefundSignatureDisabled()) {
                checkList.signatureRequired = false;
            }
        } else if (transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION) {
            checkList.signatureRequired = isAccountVerificationSignatureRequired()
                    || properties.isAccountVerificationSignatureEnabled() && checkList.signatureRequired;
        }
    }

    /**
     * Reads one bit per interface from the account-verification signature settings, in the same
     * layout as isAmountConfirmationRequired. Keyed and unknown interfaces return false.
     */
    private boolean isAccountVerificationSignatureRequired() {
        switch (interfaceType) {
            case ContactEMV:
                return (properties.getAccountVerificationSignatureSettings().interfaceFlags & 0x01) == 0x01;
            case ContactMag:
                return (properties.getAccountVerificationSignatureSettings().interfaceFlags & 0x02) == 0x02;
            case ContactlessEMV:
                return (properties.getAccountVerificationSignatureSettings().interfaceFlags & 0x04) == 0x04;
            case ContactlessMag:
                return (properties.getAccountVerificationSignatureSettings().interfaceFlags & 0x08) == 0x08;
            default:
                return false;
        }
    }

    /**
     * True for a refund with refund signatures disabled, or for an account verification with its
     * signature setting off.
     */
    protected boolean isSignatureDisabled() {
        return transactionType == TransactionTypeEnum.REFUND && properties.isRefundSignatureDisabled()
                || transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION
                && !properties.isAccountVerificationSignatureEnabled();
    }

    protected String getCardEaseReference() {
        if (authResponse != null)
            return authResponse.getCardEaseReference();
        else if (lastRequestResponse != null)
            return lastRequestResponse.getCardEaseReference();
        else return null;
    }

    protected String getTransactionId() {
        if (authResponse != null)
            return authResponse.getTransactionId();
        else if (lastRequestResponse != null)
            return lastRequestResponse.getTransactionId();
        else return null;
    }

    /**
     * Returns the first gw-customer-vault-id value among the authorisation's extended properties,
     * or null.
     */
    protected String findCustomerVaultId() {
        if (authResponse == null)
            return null;

        if (authResponse.getExtendedProperties() != null && !authResponse.getExtendedProperties().isEmpty()) {
            for (ExtendedProperty property : authResponse.getExtendedProperties()) {
                if (property.getName().equals("gw-customer-vault-id")) {
                    return property.getValue();
                }
            }
        }
        return null;
    }

    protected abstract boolean isContactlessSupported();

    protected abstract boolean isContactEmvSupported();

    /**
     * True only for MasterCard or Maestro read by contact EMV or contactless when the card data
     * has no 0x9f53 tag. addMissingTags then adds the configured default.
     */
    boolean isTransactionCategoryRequired() {
        CardSchemeID csi = AmountCalculator.getCardScheme(iccTags, (String) null);
        // The || joins two tests, and either one returns false: a scheme other than MasterCard or
        // Maestro, or an interface other than contactless or contact EMV.
        if (csi != CardSchemeID.MasterCard && csi != CardSchemeID.Maestro
                || !interfaceType.isContactless() && interfaceType != InterfaceType.ContactEMV) {
            return false;
        }
        for (ICCTag tag : iccTags) {
            if (tag.getID().equalsIgnoreCase("0x9f53")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends an authorisation built from the current fields and marks onlineProcessed. With delayed
     * processing it only installs an empty AuthResponse, so onlineProcessed stays false and later
     * code sees a response with no host data.
     */
    void processOnlineAuthorisation() {
        if (!this.checkList.delayOnlineProcessing) {
            notifyTransactionUpdate(TransactionUpdate.OnlineAuthorisation);
            TransactionRequest authRequest = buildAuthRequest();
            this.authResponse = requestBuilder.authorize(authRequest);
            this.checkList.onlineProcessed = true;
        }
        else {
            Timber.i("Delaying online processing");
            this.authResponse = new AuthResponse();
        }
    }

    /**
     * Splits the card's ICC tags into the ICC list and the extended properties a request needs.
     * The driver's data mapping moves key, PIN and masked track 2 data out of the ICC list, and
     * its boolean mapping drops tags entirely. Renamed tags are the same objects held in iccTags,
     * so the new IDs stay there and buildTransactionDetails later sees EncryptedCardDetails. Each
     * kept tag is sent upper-cased through toUpperTag.
     */
    protected OnlineData buildOnlineData(OnlineDataType dataType) {

        ArrayList<ICCTag> icc = new ArrayList<>();
        ArrayList<ExtendedProperty> extended = new ArrayList<>();

        HashMap<String, ICCTag> iccDictionary = new HashMap<>();

        if (this.iccTags != null && !this.iccTags.isEmpty()) {
            for (ICCTag tag : this.iccTags) {
                // The mapping is keyed by lower-case ID. A mapped tag whose name matches none of
                // the branches falls through and is sent as an ICC tag, and so is an online PIN
                // block when the driver lacks online PIN support.
                if (this.getDataMapping().containsKey(tag.getID().toLowerCase(Locale.US))) {
                    if (this.getDataMapping().get(tag.getID().toLowerCase(Locale.US)).equals("ENCRYPTEDCARDDETAILS")) {
                        tag.setID("EncryptedCardDetails");
                    } else if (this.getDataMapping().get(tag.getID().toLowerCase(Locale.US)).equals("dukptksn")) {

                        if (this.getDukptProduct() != null)
                            extended.add(new ExtendedProperty("dukptproduct", this.getDukptProduct()));
                        extended.add(new ExtendedProperty("dukptksn", tag.getValue().toUpperCase(Locale.US)));

                        continue;
                    } else if (this.getDataMapping().get(tag.getID().toLowerCase(Locale.US)).equals("onlinepin-block") && this.supportsOnlinePin()) {
                        this.checkList.onlinePinPresent = true;

                        if (this.getOnlinePinType() != null)
                            extended.add(new ExtendedProperty("onlinepin-type", this.getOnlinePinType()));
                        if (this.getOnlinePinProduct() != null)
                            extended.add(new ExtendedProperty("onlinepin-product", this.getOnlinePinProduct()));
                        extended.add(new ExtendedProperty("onlinepin-block", tag.getValue().toUpperCase(Locale.US)));

                        continue;
                    } else if (this.getDataMapping().get(tag.getID().toLowerCase(Locale.US)).equals("onlinepin-dukptksn")) {

                        extended.add(new ExtendedProperty("onlinepin-dukptksn", tag.getValue().toUpperCase(Locale.US)));

                        continue;
                    } else if (this.getDataMapping().get(tag.getID().toLowerCase(Locale.US)).equals("icc-masked-track2")) {
                        // Both masked track 2 forms set maskedTrack2, which getMaskedPan,
                        // isMaskedTrackValid and the authorisation request later read. The tag
                        // itself is not sent.
                        maskedTrack2 = tag.getValue().toUpperCase(Locale.US);

                        continue;
                    } else if (this.getDataMapping().get(tag.getID().toLowerCase(Locale.US)).equals("msd-masked-track2")) {

                        maskedTrack2 = tag.getValue().toUpperCase(Locale.US);

                        continue;
                    }
                } else if (tag.getID().equalsIgnoreCase("0x9f5b") && this.authResponse != null && this.authResponse.hasIssuerScriptData()) {
                    tag.setID("ISSUERSCRIPTRESULTS");
                } else if (this.getBooleanMapping().containsKey(tag.getID().toLowerCase(Locale.US))) {
                    continue;
                }

                // iccDictionary records which lower-cased IDs are present, so addMissingTags adds
                // defaults only for absent tags.
                iccDictionary.put(tag.getID().toLowerCase(Locale.getDefault()), tag);
                ICCTag tagToSend = this.toUpperTag(tag);
                icc.add(tagToSend);
            }

            // Defaults and dynamic capabilities are added only for non-stripe reads, and only when
            // there were tags to start with.
            if (this.interfaceType != InterfaceType.ContactMag) {
                icc = this.addMissingTags(iccDictionary, icc);
                this.addDynamicCapabilities(icc, this.properties);
            }
        }

        if (dataType == OnlineDataType.Offline && this.checkList.forceAccepted) {
            extended.add(new ExtendedProperty("force-accept", "true"));
        }

        // For magnetic stripe and keyed entry, the key serial number and online PIN come from the
        // driver-set fields rather than from tags, and voice-referral data carries neither. The
        // online PIN is added only when checkList.onlinePinPresent is already true.
        if (this.interfaceType == InterfaceType.ContactMag || this.interfaceType == InterfaceType.PanKeyEntry) {
            if (dataType != OnlineDataType.VoiceReferral) {
                if (this.dukptKsn != null && this.dukptKsn.length() > 0) {
                    extended.add(new ExtendedProperty("dukptproduct", this.getDukptProduct()));
                    extended.add(new ExtendedProperty("dukptksn", this.dukptKsn.toUpperCase(Locale.US)));
                }

                if (this.onlinePinBlock != null && this.onlinePinBlock.length() > 0 && this.checkList.onlinePinPresent) {
                    extended.add(new ExtendedProperty("onlinepin-block", this.onlinePinBlock.toUpperCase(Locale.US)));
                    extended.add(new ExtendedProperty("onlinepin-dukptksn", this.onlinePinKsn.toUpperCase(Locale.US)));

                    if (this.getOnlinePinType() != null)
                        extended.add(new ExtendedProperty("onlinepin-type", this.getOnlinePinType()));
                    if (this.getOnlinePinProduct() != null)
                        extended.add(new ExtendedProperty("onlinepin-product", this.getOnlinePinProduct()));
                }
            }
        }

        // A captured signature is sent with an image/png media type on every kind of online data.
        if (this.signature != null) {
            extended.add(new ExtendedProperty("signature-image", this.signature.encodeToString()));
            extended.add(new ExtendedProperty("signature-image-media-type", "image/png"));
        }

        if (this.customerVaultId != null)
            extended.add(new ExtendedProperty("gw-customer-vault-id", this.customerVaultId));
        if (this.customerVaultCommand != null)
            extended.add(new ExtendedProperty("gw-customer-vault", customerVaultCommand));

        return new OnlineData(icc, extended);
    }

    /**
     * Appends defaults for tags missing from the card data: 0x95 as ten zero digits, 0x9F03 as
     * twelve, 0x9F34 as six for contactless reads, and 0x9F53 from the terminal configuration when
     * isTransactionCategoryRequired says so. The presence check uses lower-case keys, so a tag
     * sent as 0x9F03 still counts as present. The same list is returned.
     */
    private ArrayList<ICCTag> addMissingTags(HashMap<String, ICCTag> iccDictionary, ArrayList<ICCTag> icc) {
        if (!iccDictionary.containsKey("0x95"))
            icc.add(new ICCTag("0x95", "0000000000"));

        if (!iccDictionary.containsKey("0x9f03"))
            icc.add(new ICCTag("0x9F03", "000000000000"));

        if (this.isTransactionCategoryRequired()) {
            String transactionCategoryCode = this.properties.getTerminalConfiguration().getDefaultValue("9f53");
            if (transactionCategoryCode != null && transactionCategoryCode.length() > 0) {
                Timber.i("Adding missing TransactionCategoryCode (9F53) to ICCTags from terminal configuration");
                icc.add(new ICCTag("0x9F53", transactionCategoryCode.toUpperCase(Locale.US)));
            } else
                Timber.w("TerminalCategoryCode (9F53) is not available in terminal configuration");
        }

        if (this.interfaceType.isContactless() && !iccDictionary.containsKey("0x9f34"))
            icc.add(new ICCTag("0x9F34", "000000"));
        return icc;
    }

    /**
     * Puts a 9f33 value into the tags. The value comes from the terminal configuration for this
     * AID, interface and transaction type, where any type but SALE uses the REFUND settings, or
     * else from AmountCalculator.getTerminalCapabilities. An existing 0x9F33 is overwritten and
     * its old value kept as DynamicTerminalCapabilities, unless that tag already exists. With no
     * 0x9F33 the tag is appended, and with no value from either source nothing changes.
     */
    private void addDynamicCapabilities(ArrayList<ICCTag> tags, ChipDnaMobileProperties props) {

        String tagValue = this.properties.getTerminalConfiguration().getValueForTransaction(AmountCalculator.getAid(this.iccTags),
                "9f33", AmountCalculator.toConfigurationInterface(this.interfaceType),
                this.transactionType == TransactionTypeEnum.SALE ?
                        TerminalConfigurationApplication.TransactionType.SALE :
                        TerminalConfigurationApplication.TransactionType.REFUND);

        if (tagValue == null) {
            tagValue = AmountCalculator.getTerminalCapabilities(tags, props);
        }
        if (tagValue != null) {
            boolean tag9F33Found = false;
            boolean tagDynamicTerminalCapabilitiesFound = false;
            String previousCapabilities = null;
            for (int i = 0; i < tags.size(); i++) {
                if (tags.get(i).getID().equalsIgnoreCase("0x9F33")) {
                    tag9F33Found = true;
                    previousCapabilities = tags.get(i).getValue();
                    tags.get(i).setValue(tagValue.toUpperCase());
                } else if (tags.get(i).getID().equalsIgnoreCase("DynamicTerminalCapabilities")) {
                    tagDynamicTerminalCapabilitiesFound = true;
                }
            }
            if (!tagDynamicTerminalCapabilitiesFound && tag9F33Found) {
                tags.add(new ICCTag("DynamicTerminalCapabilities", previousCapabilities.toUpperCase(Locale.US)));
            }
            if (!tag9F33Found) {
                tags.add(new ICCTag("0x9F33", tagValue.toUpperCase(Locale.US)));
            }
        }
    }

    /**
     * buildOnlineData runs before the request is assembled because it may set maskedTrack2 and
     * checkList.onlinePinPresent, and maskedTrack2 is passed into the request below.
     */
    private TransactionRequest buildAuthRequest() {
        OnlineData onlineData = buildOnlineData(OnlineDataType.Auth);

        String amount = AmountCalculator.getTotalAmount(amountValue, baseAmount);
        String baseAmountValue = AmountCalculator.formatAmount(baseAmount);

        TerminalCapabilities capabilities = new TerminalCapabilitiesManager().build(properties, terminalProperties);

        return new TransactionRequest(transactionType, amount, amountType, baseAmountValue, userReference, null, transactionReference,
                maskedTrack2, null, interfaceType, onlineData.getIccTags(), onlineData.getExtendedProperties(), merchantDefinedFields,
                checkList.cardRemoved, extraData, checkList.autoConfirm, billingInformation, level2Data,
                capabilities, transactionLinks, credentialOnFile, sessionData, merchantCode, featureTokens);
    }

    /**
     * After an online-PIN or fall-forward-to-contact outcome, links the next request to this
     * authorisation's CardEase reference with the matching initiator type, replacing any earlier
     * links. authResponse must exist in those two cases. Other outcomes leave transactionLinks as
     * it is.
     */
    protected void addTransactionLink() {
        TransactionLink link = new TransactionLink();
        if (contactlessScaRequired == ContactlessSCARequired.ContactlessSCARequiredOnlinePIN ||
                contactlessScaRequired == ContactlessSCARequired.ContactlessSCARequiredFallforwardToContact) {
            link.setGuid(authResponse.getCardEaseReference());
            if (contactlessScaRequired == ContactlessSCARequired.ContactlessSCARequiredOnlinePIN)
                link.setTransactionLinkType(TransactionLinkType.OnlinePinRequiredInitiator);
            else link.setTransactionLinkType(TransactionLinkType.FallForwardToContactInitiator);

            transactionLinks = new ArrayList<>();
            transactionLinks.add(link);
        }
    }

    /**
     * Collects the receipt and register fields for the current transaction. For EMV it walks
     * iccTags once to read the application label, preferred name and code table index, set the PAN
     * sequence number, and mark PIN or consumer-device verification from 0x9f34. Every tag except
     * 0x5f20 and EncryptedCardDetails is added, and the helper may hold tags back. Stripe and
     * keyed reads set only their process type and a few flags.
     */
    protected TransactionDetails buildTransactionDetails(UniqueTagProcessor helper) {
        TransactionDetails details = new TransactionDetails(amountValue, baseAmount, this.properties.getCurrency(),
                this.getAuthCodeOrDefault(), this.getCardEaseReference(), this.getMaskedPan(), this.getExpiryDate(),
                this.getCardSchemeName(), AmountCalculator.getTransactionDateTime(authResponse, transactionDate), transactionResult,
                transactionState, null, transactionType, this.getAmountOnlineApproved());

        if (authResponse != null) {
            details.setReceiptData(authResponse.getReceiptData());
            details.setManualEntry(authResponse.getOnlineResult() == OnlineResult.VoiceReferralRequired);
            if (authResponse.getCardSchemeAccountType() != null)
                details.setCustomerReference(authResponse.getCardSchemeAccountType());
        }

        details.setMerchantCategory(this.getTransactionId());
        details.setTrack2(this.findCustomerVaultId());
        details.setOfflineApproved(this.checkList.delayOnlineProcessing);
        details.setTipping(ChipDnaMobileLocalProperties.INSTANCE.getTippingSupported());
        details.setInterfaceType(this.interfaceType);
        details.setAmountType(this.amountType);
        details.setSignatureRequired(this.checkList.pinEntryDone);
        details.setPosReference(this.userReference);

        if (this.merchantDefinedFields != null) {
            details.setAdditionalData(this.merchantDefinedFields);
        }

        if (buildCardHash() != null) {
            details.setCardHashes(Collections.singletonList(buildCardHash()));
        }

        if (getCardReference() != null) {
            details.setMerchantCode(getCardReference());
        }

        if (this.credentialOnFile != null)
            details.setCredentialOnFile(this.credentialOnFile);

        if (this.signatureVerified)
            details.markSignatureVerified();

        if (this.level2Data != null)
            details.setLevel2Data(this.level2Data);

        if (this.interfaceType == InterfaceType.ContactEMV || this.interfaceType == InterfaceType.ContactlessEMV) {
            if (this.interfaceType == InterfaceType.ContactlessEMV) {
                details.setProcessType(ProcessTypeEnum.CONTACTLESS);
                // Contactless online PIN counts as verified only when the host approved or
                // partially approved.
                if (this.checkList.onlinePinPresent && this.authResponse != null &&
                        (authResponse.getOnlineResult() == OnlineResult.Approved || authResponse.getOnlineResult() == OnlineResult.PartialApproval)) {
                    details.markPinVerified();
                }
            }

            else details.setProcessType(ProcessTypeEnum.ICC);

            String applicationLabel = null;
            String applicationPreferredName = null;
            String issuerCodeTableIndex = null;
            for (ICCTag tag : this.iccTags) {
                if (tag.getID().equalsIgnoreCase("0x50")) {
                    applicationLabel = tag.getValue();
                } else if (tag.getID().equalsIgnoreCase("0x9f12")) {
                    applicationPreferredName = tag.getValue();
                } else if (tag.getID().equalsIgnoreCase("0x9f11")) {
                    issuerCodeTableIndex = tag.getValue();
                } else if (tag.getID().equalsIgnoreCase("0x5f20") || tag.getID().equalsIgnoreCase("EncryptedCardDetails")) {
                    continue;
                } else if (tag.getID().equalsIgnoreCase("0x5f34")) {
                    details.setPanSequenceNumber(tag.getValue());
                } else if (tag.getID().equalsIgnoreCase("0x9f34")) {

                    ICCTag localTag = this.overrideTag == null ? tag : this.overrideTag;

                    byte[] data = TlvCodec.hexToBytes(localTag.getValue());
                    // Only a three-byte value is read: the first byte's low six bits give the
                    // method and the third byte gives the result.
                    if (data.length == 3) {

                        byte cvm = (byte) (data[0] & 0x3f);
                        byte result = data[2];

                        // For 410302 the method is 1 and the result 2, so contact marks PIN
                        // verified and contactless marks consumer-device verified. For 430301 on
                        // contact the method is 3 and the result 1, so nothing is marked. For
                        // 420302 the method is 2, which is marked only after host approval.
                        if (this.interfaceType.isContactless()) {
                            if (cvm == 1 && result == 2)
                                details.markConsumerDeviceVerified();
                        }
                        else if ((cvm == 1 || cvm == 4) && result == 2 ||
                                (cvm == 3 || cvm == 5) && result != 1)
                            details.markPinVerified();

                        if (cvm == 2 && this.authResponse != null &&
                                (this.authResponse.getOnlineResult() == OnlineResult.Approved ||
                                        this.authResponse.getOnlineResult() == OnlineResult.PartialApproval))
                            details.markPinVerified();
                    }
                }

                // The helper returns whether to add the tag. Without a helper, every tag that
                // reaches here is added.
                if (helper == null || helper.processUniqueTags(details, tag))
                    details.addIccTag(tag);
            }

            // When 0x9f11 is "01" and 0x9f12 is non-empty, the application preferred name is
            // 0x9f12's hex decoded to a string with the platform charset. Otherwise it comes from
            // 0x50, if present.
            if (issuerCodeTableIndex != null && issuerCodeTableIndex.equalsIgnoreCase("01") &&
                    applicationPreferredName != null && applicationPreferredName.length() > 0) {
                byte[] bytes = TlvCodec.hexToBytes(applicationPreferredName);
                details.setApplicationPreferredName(new String(bytes));
            } else if (applicationLabel != null && applicationLabel.length() > 0) {
                byte[] bytes = TlvCodec.hexToBytes(applicationLabel);
                details.setApplicationPreferredName(new String(bytes));
            }

            // Only contactless EMV reads take a tip amount from the ICC tags.
            if (this.interfaceType == InterfaceType.ContactlessEMV)
                details.setTipAmount(AmountCalculator.getTipAmount(this.iccTags));

            details.setDeclined(this.checkList.declined);
        }

        else if (this.interfaceType == InterfaceType.ContactMag) {
            details.setProcessType(ProcessTypeEnum.MAG);

            // A magnetic-stripe read marks PIN verified when magRequired is set and the host
            // approved or partially approved.
            if (this.checkList.magRequired && this.authResponse != null &&
                    (this.authResponse.getOnlineResult() == OnlineResult.Approved || this.authResponse.getOnlineResult() == OnlineResult.PartialApproval)) {
                details.markPinVerified();
            }

            details.setSentToHost(this.checkList.cardRemoved);
            details.setDeclined(this.checkList.declined);
        }

        else if (this.interfaceType == InterfaceType.PanKeyEntry)
            details.setProcessType(ProcessTypeEnum.KEYED);

        // A customer reference from the host's account type wins. Otherwise AmountCalculator
        // builds one from the finished details.
        if (details.getCustomerReference() == null) {
            details.setCustomerReference(AmountCalculator.buildCustomerReference(details, this.properties));
        }

        details.setAid(AmountCalculator.getAid(this.iccTags));
        details.setTerminalId(this.properties.getTerminalId());

        return details;
    }

    /**
     * Lets a driver take over tags in buildTransactionDetails. Returning false keeps the tag out
     * of the details.
     */
    interface UniqueTagProcessor {
        boolean processUniqueTags(TransactionDetails details, ICCTag tag);
    }

    /**
     * Per-transaction flags, replaced as a whole by resetTransactionState. The volatile ones are
     * written by the answer methods on the caller's thread and read by the transaction thread.
     * retryFlag, initialised and tagsValid start true, and all others start false.
     */
    protected class TransactionCheckList {
        boolean delayOnlineProcessing;
        boolean signatureCaptured;
        boolean idRequested;
        volatile boolean forceAccepted;
        boolean cardRemoved;
        boolean magRequired;
        boolean approved;
        boolean cardInserted;
        boolean tipPromptShown;
        boolean declined;
        volatile boolean cancelled;
        boolean receiptPrinted;
        volatile boolean partialApproved;
        volatile boolean deferredAuthorized;
        boolean cardPresent;
        boolean signatureRequired;
        volatile boolean voiceReferralApproved;
        boolean amountConfirmRequired;
        boolean finished;
        boolean smartcardRemovePrompt;
        boolean completed;
        boolean reversed;
        boolean onlineProcessed;
        boolean storedOffline;
        boolean tapPending;
        boolean retried;
        boolean autoConfirm;
        boolean onlinePinPresent;
        boolean pinEntryDone;
        boolean cardAccepted;
        volatile boolean pinBypassed;
        boolean cvmRequired;
        boolean pinCleared;
        volatile boolean idVerified;
        boolean receiptSent;
        boolean tippingDisabled;
        boolean retryFlag = true;
        volatile boolean initialised = true;
        boolean tagsValid = true;
    }

    /**
     * Pair returned by buildOnlineData. It holds the lists it was given without copying them.
     */
    protected class OnlineData {
        private ArrayList<ICCTag> iccTags;
        private ArrayList<ExtendedProperty> extendedProperties;

        public OnlineData(ArrayList<ICCTag> iccTags, ArrayList<ExtendedProperty> extendedProperties) {
            this.iccTags = iccTags;
            this.extendedProperties = extendedProperties;
        }

        public ArrayList<ICCTag> getIccTags() {
            return iccTags;
        }

        public ArrayList<ExtendedProperty> getExtendedProperties() {
            return extendedProperties;
        }
    }

    /**
     * Capability flags a driver reports through getDeviceCapabilities. prepareTransaction reads
     * accountVerification and delayedOnline.
     */
    protected class DeviceCapabilities {
        boolean signature;
        boolean printer;
        boolean screen;
        boolean digitalSignature;
        boolean dukpt;
        boolean onlinePin;
        boolean pinEntry;
        boolean magStripe;
        boolean emv;
        boolean contactless;
        boolean keyed;
        boolean tipping;
        boolean offlineAuth;
        boolean cardRemoval;
        boolean accountVerification;
        boolean delayedOnline;
    }

    /**
     * Make, model and feature flags of the connected device. The model gates on-device and dynamic
     * tipping in prepareTransaction, and buildAuthRequest passes the whole object to
     * TerminalCapabilitiesManager.build.
     */
    protected static class PinPadTerminalProperties implements Serializable {

        private String make;

        private String model;

        private boolean printer;

        private boolean screen;

        private boolean digitalSignature;

        private boolean onDeviceTipping;

        public String getMake() {
            return make;
        }

        public void setMake(String make) {
            this.make = make;
        }

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public boolean getScreen() {
            return screen;
        }

        public void setScreen(boolean hasScreen) {
            this.screen = hasScreen;
        }

        public boolean getPrinter() {
            return printer;
        }

        public void setPrinter(boolean hasPrinter) {
            this.printer = hasPrinter;
        }

        public boolean getDigitalSignature() {
            return digitalSignature;
        }

        public void setDigitalSignature(boolean hasDigitalSignature) {
            this.digitalSignature = hasDigitalSignature;
        }

        public boolean getOnDeviceTipping() {
            return this.onDeviceTipping;
        }

        public void setOnDeviceTipping(boolean onDeviceTipping) {
            this.onDeviceTipping = onDeviceTipping;
        }
    }

    protected enum ProcessType {
        Unknown,
        Online,
        OfflineApproval,
        OfflineDecline
    }

    /**
     * How the card was read. isContactless groups the two contactless kinds, and several methods
     * throw or return false for Unknown.
     */
    protected enum InterfaceType {
        Unknown,
        ContactEMV,
        ContactMag,
        ContactlessEMV,
        ContactlessMag,
        PanKeyEntry;

        public boolean isContactless() {
            return this == ContactlessEMV || this == ContactlessMag;
        }
    }

    enum ConnectionType {
        Usb,
        Bluetooth,
        BluetoothLowEnergy,
        TcpIp,
        Unknown
    }

    /**
     * Selects what buildOnlineData adds: Offline may add force-accept, and VoiceReferral leaves
     * out the stripe and keyed key and PIN data.
     */
    protected enum OnlineDataType {
        Unknown,
        Auth,
        Conf,
        Void,
        Offline,
        DeferredAuth,
        VoiceReferral,
        Delayed
    }

    /**
     * Idle is the only state in which configure, printReceipt and requestPinPadInfo will start.
     */
    enum ProcessState {
        Idle,
        Configuration,
        Firmware,
        PinPadInfo,
        Rebooting,
        Printing
    }

    /**
     * Names used by the drivers' data mappings. buildOnlineData compares mapping values against
     * the same strings written inline, so any change here must be matched there.
     */
    protected static class DataMapIdentifiers {

        static final String DUKPT_PRODUCT = "dukptproduct";
        static final String ONLINE_PIN_TYPE = "onlinepin-type";
        static final String ENCRYPTED_CARD_DETAILS = "ENCRYPTEDCARDDETAILS";
        static final String ONLINE_PIN_DUKPT_KSN = "onlinepin-dukptksn";
        static final String DUKPT_KSN = "dukptksn";
        static final String ONLINE_PIN_PRODUCT = "onlinepin-product";
        static final String ONLINE_PIN_BLOCK = "onlinepin-block";
        static final String MSD_MASKED_TRACK2 = "msd-masked-track2";
        static final String MASKED_PAN = "masked-pan";
        static final String ICC_MASKED_TRACK2 = "icc-masked-track2";
    }

    /**
     * resetTransactionState installs ContactlessSCARequiredUnknown. addTransactionLink acts only
     * on OnlinePIN and FallforwardToContact.
     */
    protected enum ContactlessSCARequired {
        ContactlessSCARequiredUnknown,
        ContactlessSCARequiredNotPossible,
        ContactlessSCARequiredOnlinePIN,
        ContactlessSCARequiredFallforwardToContact,
        ContactlessSCARequiredReTapWithZeroCVMLimit,
        ContactlessSCARequiredDecline
    }
}
