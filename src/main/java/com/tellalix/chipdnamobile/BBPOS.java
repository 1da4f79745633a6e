/*
 * Runs a BBPOS reader for PinPad. doConnect builds a Connection around a controller whose
 * ReaderListener receives the reader's callbacks, then scans for the stored address and connects
 * to the first match. Work is spread over the SDK's callback thread, short-lived threads started
 * from ReaderListener for authorisation and for finishing a payment, and a daemon worker that
 * drains pendingActions. The volatile state, connected and infoRequested fields are shared across
 * these threads. A null transactionType selects the card-details path where the flow forks: in
 * beginTransaction, onRequestOnlineProcess and onReturnTransactionResult. Methods that talk to the
 * reader need doConnect to have created a connection first, and throw InvalidState otherwise.
 */
package com.tellalix.chipdnamobile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;
import com.tellalix.ICCTag;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import timber.log.Timber;

/**
 * Driver of the CHB readers. The reader is reached through the BBPOS SDK controller over Bluetooth
 * LE: connect, device info, and the EMV card flow (amount, final confirmation, online processing,
 * result). The online step goes to the gateway through PinPad's processOnlineAuthorisation. A card
 * read outside a payment (prepareDevice, no transaction type) reports the card details and declines
 * the reader's online request; one the reader ends without a card (terminated, cancelled) reports
 * card details with RESULT False and the termination error.
 */
abstract class BBPOS extends PinPad {

    /**
     * doConnect sets Connecting and beginTransaction sets Transaction. The state goes back to Idle
     * on connect, scan timeout, a connect-time error, or the end of a transaction or
     * configuration. onError reads it to tell a failed connection from other reader errors.
     */
    enum State {
        Idle,
        Connecting,
        Transaction,
        Firmware,
        SwitchingSDK
    }

    /**
     * Work for the worker thread. runActions handles only PinPadCheckConfiguration, which
     * configureDevice queues when no firmware needs updating.
     */
    enum ActionType {
        PinPadCheckConfiguration
    }

    static class Action {
        final ActionType type;

        Action(ActionType type) {
            this.type = type;
        }
    }

    /**
     * The regular link to the reader. close() ends it and releases its controller.
     */
    class Connection {
        final BBDeviceController controller;

        Connection(BBDeviceController controller) {
            this.controller = controller;
        }

        /**
         * Disconnects Bluetooth only when the controller still has a connected device, but
         * releases the controller in either case. So close also tears down a link that never
         * finished connecting.
         */
        void close() {
            if (controller.getConnectedBTDevice() != null) {
                controller.disconnectBT();
            }
            controller.releaseBBDeviceController();
        }
    }

    protected Connection connection;
    protected int connectionTimeout;
    /**
     * Unbounded, so adding never blocks the caller. The single worker runs actions one at a time
     * in queue order.
     */
    protected final BlockingQueue<Action> pendingActions = new LinkedBlockingQueue<>();
    private volatile State state = State.Idle;
    private volatile boolean connected;
    private volatile boolean configUpdate;
    /**
     * Set by fetchPinPadInfo so that the next device info completes that request. requestStatus
     * leaves it clear, so the info it asks for only refreshes deviceStatus.
     */
    private volatile boolean infoRequested;
    private Thread worker;

    BBPOS(String identifier, Context context) {
        super(identifier, context, ConnectionType.BluetoothLowEnergy);
        // Started in the constructor, so a configuration check queued before any connect still
        // runs.
        startWorker();
    }

    private void startWorker() {
        worker = new Thread(this::runActions, "BBPOS actions");
        // A daemon thread does not keep the process alive. stop ends it by interrupt.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Blocks on take until an action arrives. An interrupt, as sent by stop, ends the loop. Any
     * other exception from an action is logged, and the loop goes on to the next action.
     */
    private void runActions() {
        while (true) {
            try {
                Action action = pendingActions.take();
                if (action.type == ActionType.PinPadCheckConfiguration) {
                    finishConfigurationCheck();
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                Timber.e(e);
            }
        }
    }

    DeviceStatus getDevice() {
        return deviceStatus;
    }

    void setState(State state) {
        this.state = state;
    }

    void setConfigUpdate(boolean configUpdate) {
        this.configUpdate = configUpdate;
    }

    void setRebooting(boolean automatic) {
        notifyRebooting(automatic);
    }

    /**
     * Marks the reader gone and runs PinPad's disconnect handling, without closing the connection
     * or calling onDisconnect as disconnect does.
     */
    void onRebootDisconnected() {
        connected = false;
        handleDisconnect();
    }

    /**
     * Ends a firmware or configuration update with its outcome.
     */
    void completeUpdate(boolean success, AbstractChipDnaMobileErrorCode errorCode) {
        // State is reset before finishConfiguration reports, so the driver is already idle when
        // the outcome goes out.
        state = State.Idle;
        finishConfiguration(success, errorCode);
    }

    /**
     * The device info comes back later in ReaderListener.onReturnDeviceInfo, not as a return
     * value.
     */
    void updatePinPadInfo() throws PaymentDeviceException {
        if (connection == null)
            throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState);
        connection.controller.getDeviceInfo();
    }

    @Override
    protected void doConnect(BluetoothManager btManager, int resetSetting, int connectDuration) throws PaymentDeviceException {
        // Connecting lets onError turn a reader error into a failed connection, until
        // onBTConnected or onBTScanTimeout resets it.
        state = State.Connecting;
        // stop clears worker, so a reconnect after stop starts a new one.
        if (worker == null)
            startWorker();
        connectionTimeout = connectDuration;
        deviceStatus.setName(address);
        connection = new Connection(BBDeviceController.getInstance(context, new ReaderListener()));
        // The scan is limited to this one address. onBTReturnScanResults connects to the first
        // device reported, and onBTScanTimeout reports failure if none is found within
        // connectDuration.
        connection.controller.startBTScan(new String[]{address}, connectDuration);
    }

    @Override
    boolean isConnected() {
        return connected;
    }

    protected void disconnect() {
        // Cleared before close, so an onBTDisconnected arriving afterwards finds it false and does
        // not run the teardown a second time.
        connected = false;
        if (connection != null) {
            connection.close();
            connection = null;
        }
        onDisconnect();
        handleDisconnect();
    }

    abstract void onDisconnect();

    @Override
    protected void stop() {
        disconnect();
        // Disconnects first, then interrupts the worker, whose blocked take ends with
        // InterruptedException.
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    @Override
    void requestStatus() throws PaymentDeviceException {
        updatePinPadInfo();
    }

    @Override
    protected void fetchPinPadInfo() throws PaymentDeviceException {
        // Set before the request, so the device info that answers it calls finishPinPadInfo.
        infoRequested = true;
        updatePinPadInfo();
    }

    /**
     * Firmware files stored for the reader whose version differs from the reader's are updated
     * over the air; otherwise the configuration check finishes at once.
     */
    @Override
    protected void configureDevice(boolean force, boolean init) throws ConfigurationException {
        ArrayList<String> fileIds = new ArrayList<>();
        HashMap<String, String> files = properties.getFileStatuses(ChipDnaMobileProperties.FileCategory.Software);
        if (files != null) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                // Collects each stored file whose recorded version is set and differs from the
                // reader's firmware. With firmware 1.2 and files a=1.2, b=1.3 and c=null, only b
                // is collected.
                if (file.getValue() != null && !file.getValue().equals(deviceStatus.getFirmwareVersion()))
                    fileIds.add(file.getKey());
            }
        }
        if (fileIds.isEmpty()) {
            // Nothing to update, so the check is finished on the worker thread instead of the
            // caller's.
            pendingActions.add(new Action(ActionType.PinPadCheckConfiguration));
        } else {
            notifyFirmwareConfig(false);
            // In this class startFirmwareUpdate ends the update at once as failed with
            // UnsupportedCommand, through completeUpdate.
            startFirmwareUpdate(fileIds, false);
        }
    }

    private void finishConfigurationCheck() {
        state = State.Idle;
        finishConfiguration(true, null);
    }

    protected void startFirmwareUpdate(ArrayList<String> fileIds, boolean isConfigUpdate) {
        completeUpdate(false, PaymentDeviceErrorCode.UnsupportedCommand);
    }

    protected abstract Boolean isValidFirmwareFile(ConfigBundle resourceFile);

    @Override
    void prepareSignatureCapture() throws PaymentDeviceException {
    }

    @Override
    void beginTransaction() throws PaymentDeviceException {
        if (connection == null)
            throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState);
        state = State.Transaction;
        transactionDate = new Date();
        Hashtable<String, Object> data = new Hashtable<>();
        // The reader accepts inserted chip cards only, in line with isContactlessSupported
        // returning false.
        data.put("checkCardMode", BBDeviceController.CheckCardMode.INSERT);
        // A null transactionType marks a card read without payment. That read later takes
        // reportCardDetails instead of authorise.
        if (transactionType == null)
            notifyTransactionUpdate(TransactionUpdate.GetCardDetailsStarted);
        else
            notifyTransactionUpdate(TransactionUpdate.StartingTransaction);
        notifyTransactionUpdate(TransactionUpdate.CardEntryPrompted);
        connection.controller.startEmv(data);
    }

    @Override
    void selectApplication(String application, int index) throws PaymentDeviceException {
        if (connection == null)
            throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState);
        // A null application cancels the selection. Otherwise index is the position that
        // onRequestSelectApplication assigned, counted from 0 in the reader's list order.
        if (application == null)
            connection.controller.cancelSelectApplication();
        else
            connection.controller.selectApplication(index);
    }

    @Override
    void abort() throws PaymentDeviceException {
        // Unlike cancel, abort fails with InvalidState when no connection exists.
        if (connection == null)
            throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState);
        cancel();
    }

    @Override
    void cancel() {
        // This flag makes onRequestFinalConfirm refuse. It also picks
        // MerchantTerminatedTransaction over PinPadTransactionTerminated when the reader then ends
        // the transaction.
        checkList.cancelled = true;
        clearPendingFlags();
        if (connection != null)
            connection.controller.cancelCheckCard();
    }

    @Override
    void handleVerification(boolean result, String operatorPin) throws TransactionException {
        completeSignatureVerification(result, operatorPin);
    }

    @Override
    protected void resetCheckListForRetry() {
        checkList.retryFlag = true;
    }

    @Override
    protected void resetPinPad() {
        if (connection != null)
            connection.controller.cancelCheckCard();
    }

    @Override
    protected DeviceCapabilities getDeviceCapabilities() {
        // Built once on the first call and reused afterwards. Only emv is set; other capabilities
        // keep their defaults.
        if (deviceCapabilities == null) {
            deviceCapabilities = new DeviceCapabilities();
            deviceCapabilities.emv = true;
        }
        return deviceCapabilities;
    }

    @Override
    protected HashMap<String, String> getDataMapping() {
        // Returns a new empty map on each call, because this reader supplies no data or boolean
        // mappings.
        return new HashMap<>();
    }

    @Override
    protected HashMap<String, Boolean> getBooleanMapping() {
        return new HashMap<>();
    }

    /**
     * No online PIN is offered, which is why the PIN type, DUKPT and PIN product getters return
     * null.
     */
    @Override
    protected boolean supportsOnlinePin() {
        return false;
    }

    @Override
    protected String getOnlinePinType() {
        return null;
    }

    @Override
    protected String getDukptProduct() {
        return null;
    }

    @Override
    protected String getOnlinePinProduct() {
        return null;
    }

    @Override
    protected boolean isContactlessSupported() {
        return false;
    }

    @Override
    protected boolean isContactEmvSupported() {
        return true;
    }

    /**
     * Tags of the reader's TLV as ICC tags ("0x" ids, hex values) and as the lowercase table
     * checkCvmResults reads.
     */
    private void readCardData(String tlv) {
        ArrayList<Integer> buffer = new ArrayList<>();
        // Masking with 0xff widens the bytes 0x80 to 0xff to 128 to 255 instead of negative
        // values.
        for (byte b : TlvCodec.hexToBytes(tlv))
            buffer.add(b & 0xff);
        // The same buffer is parsed twice: once into the ICCTag list that findTag searches, and
        // once into the table that checkCvmResults reads.
        iccTags = TlvCodec.parseTags(buffer, 0, buffer.size());
        cardNumber = findTag("0x5a"); // getMaskedPan reads the BIN (card type) and masked number from it
        checkCvmResults(TlvCodec.parseTagTable(buffer, 0, buffer.size()));
    }

    private String findTag(String id) {
        // Ids are compared ignoring case, so "0x5A" matches "0x5a". Returns null when there are no
        // tags or no match.
        if (iccTags != null) {
            for (ICCTag tag : iccTags) {
                if (tag.getID().equalsIgnoreCase(id))
                    return tag.getValue();
            }
        }
        return null;
    }

    /**
     * Card read outside a payment: the masked PAN, masked track 2 and expiry go to the card
     * details listener, the clear track 2 to the track 2 listener, and the reader is told that no
     * authorisation follows.
     */
    /** The first six and last four digits of a card number stay, the rest become '*'. */
    private static String mask(String pan) {
        // Needs at least ten characters, and callers check that first. For 1234567890123456 it
        // gives 123456******3456, with 16 - 10 = 6 stars.
        return pan.substring(0, 6) + "*".repeat(pan.length() - 10) + pan.substring(pan.length() - 4);
    }

    private void reportCardDetails() {
        String track2 = findTag("0x57");
        String pan = findTag("0x5a");
        String expiry = findTag("0x5f24");
        if (track2 != null)
            track2 = track2.toUpperCase(Locale.US).replace('D', '=').replace("F", "");
        // Masks the digits before '=' and keeps the separator and the rest. For example,
        // 1234567890123456=2512101 becomes 123456******3456=2512101.
        maskedTrack2 = track2 == null || track2.indexOf('=') < 10 ? track2 : mask(track2.substring(0, track2.indexOf('='))) + track2.substring(track2.indexOf('='));
        String panMask = pan == null || pan.length() < 10 ? pan : mask(pan);
        // Tag 5F24 holds the expiry as YYMMDD, and its first four digits are reordered to MMYY, so
        // 251231 gives 1225. A value shorter than four digits gives null.
        String expiryDate = expiry == null || expiry.length() < 4 ? null : expiry.substring(2, 4) + expiry.substring(0, 2);
        notifyCardDetails(panMask, maskedTrack2, expiryDate, true, null);
        // the clear track 2 as the reader's magstripe gives it, between its sentinels
        notifyTrack2(track2 == null ? null : ";" + track2 + "?");
        notifyTransactionUpdate(TransactionUpdate.GetCardDetailsCompleted);
        // Answers the reader's online request without going to the gateway, so that the card read
        // can finish.
        connection.controller.sendOnlineProcessResult("8A025A33");
    }

    /**
     * Goes online with the card data and hands the host's answer back to the reader: approved
     * "00", otherwise "05".
     */
    private void authorise() {
        processOnlineAuthorisation();
        // The outcome is read from authResponse after the call. A null response counts as a
        // decline, as does any result other than Approved or PartialApproval.
        boolean approved = authResponse != null && (authResponse.getOnlineResult() == OnlineResult.Approved
                || authResponse.getOnlineResult() == OnlineResult.PartialApproval);
        // finishTransaction combines this flag with the reader's own verdict.
        checkList.approved = approved;
        checkList.declined = !approved;
        // The connection may have been closed while the gateway was answering, hence the null
        // check.
        if (connection != null)
            connection.controller.sendOnlineProcessResult(approved ? "8A023030" : "8A023035");
    }

    /**
     * After the reader's result: a signature CVM asks the operator to verify the signature, then
     * an approved transaction is completed (confirmed at the gateway under auto-confirm, else left
     * uncommitted for confirmTransaction; voided at the gateway when the signature is refused or its
     * check terminated), then recorded and reported (populateTransactionRecord does both, once).
     */
    private void finishTransaction(BBDeviceController.TransactionResult result) {
        state = State.Idle;
        if (result != BBDeviceController.TransactionResult.APPROVED && result != BBDeviceController.TransactionResult.DECLINED) {
            // Ends here with an error report and no transaction record.
            errors.add(checkList.cancelled ? TransactionErrorCode.MerchantTerminatedTransaction : TransactionErrorCode.PinPadTransactionTerminated);
            notifyErrors(new HashSet<>(errors));
            return;
        }
        // Approved only when both the reader and the host approved. A reader APPROVED after a host
        // decline is recorded as Declined.
        boolean approved = result == BBDeviceController.TransactionResult.APPROVED && checkList.approved;
        transactionResult = approved ? TransactionResultEnum.Approved : TransactionResultEnum.Declined;
        transactionState = approved ? TransactionStateEnum.Committed : TransactionStateEnum.UnCommitted;
        if (approved && checkList.signatureRequired) {
            signaturePendingFlag = true;
            notifyTransactionUpdate(TransactionUpdate.SignatureVerificationStarted);
            notifySignatureVerification(true, properties.isOperatorPinRequired(), ReceiptBuilder.create(buildTransactionDetails((d, tag) -> true)));
            // Waits while holding monitor. This runs on the thread started by
            // onReturnTransactionResult, so the reader's callbacks keep arriving meanwhile.
            synchronized (monitor) {
                waitForSignature();
            }
            notifyTransactionUpdate(TransactionUpdate.SignatureVerificationCompleted);
            // A refused signature turns the approval into a decline, and the completion below then
            // becomes a Void.
            if (!signatureVerified) {
                transactionResult = TransactionResultEnum.Declined;
                transactionState = TransactionStateEnum.UnCommitted;
            }
        }
        // after the signature check, so that the receipt tells its outcome
        TransactionDetails details = buildTransactionDetails((d, tag) -> true);
        ReceiptBuilder receipt = ReceiptBuilder.create(details);
        // Only approvals from both host and reader were authorised at the gateway, so only they
        // are completed: Conf while still approved, Void after a refused signature.
        if (approved) {
            CompletionDetails completion = new CompletionDetails();
            completion.setCompletionDetailsType(transactionResult == TransactionResultEnum.Approved
                    ? TransactionRegisterEntry.CompletionDetailsType.Conf : TransactionRegisterEntry.CompletionDetailsType.Void);
            completeTransaction(completion);
            // details were built before the completion, so they take transactionState again.
            details.setState(transactionState);
        }
        TransactionRecord record = new TransactionRecord(transactionResult, transactionState, getAuthCodeOrDefault(),
                transactionType, properties.getMerchantId(), AmountCalculator.formatDate(transactionDate),
                AmountCalculator.formatTime(transactionDate), properties.getTerminalId(), getCardEaseReference(),
                properties.getMerchantName(), properties.getMerchantNameAndAddress(), receipt, buildCardHash(), null,
                properties.getCurrency(), getExpiryDate());
        if (authResponse != null)
            record.setAcquirerResponseCode(authResponse.getAcquirerResponseCode());
        record.setAmount(amountValue);
        record.setCardSchemeId(getCardSchemeId()); // the answer's card type
        record.setCardEaseReference(getCardEaseReference());
        record.setDateTimeUtc(AmountCalculator.getUtcDateTime(authResponse));
        record.setMaskedPan(getMaskedPan());
        // the cardholder's names (5F20, SURNAME/FIRST NAMES), where the result reads them from the record
        String holder = findTag("0x5f20");
        if (holder != null) {
            // The value is hex of ASCII text, split at the first '/' and trimmed. SMITH/JOHN gives
            // first names JOHN and surname SMITH; without a '/' the first names are null.
            String[] names = new String(TlvCodec.hexToBytes(holder), StandardCharsets.US_ASCII).split("/", 2);
            record.setMerchantAndTerminal(names.length > 1 ? names[1].trim() : null, names[0].trim());
        }
        record.setAuthCode(userReference); // the register and the result read the user reference from here
        // A copy, so errors added after this point do not change what is reported.
        Set<AbstractChipDnaMobileErrorCode> reported = new HashSet<>(errors);
        // records the transaction and reports its result
        populateTransactionRecord(record, details, reported);
    }

    /**
     * Callbacks of the reader. Steps that wait for the gateway or the operator run on their own
     * thread, so the SDK's thread is never held.
     */
    class ReaderListener extends BBDeviceListenerAdapter {
        @Override
        public void onBTReturnScanResults(List<BluetoothDevice> devices) {
            // A null or empty list, or a connection already torn down, is ignored. The scan is
            // stopped before connecting.
            if (devices != null && !devices.isEmpty() && connection != null) {
                connection.controller.stopBTScan();
                connection.controller.connectBT(devices.get(0));
            }
        }

        @Override
        public void onBTScanTimeout() {
            state = State.Idle;
            notifyDeviceUpdate(false, PaymentDeviceErrorCode.ConnectionFailed);
        }

        @Override
        public void onBTConnected(BluetoothDevice bluetoothDevice) {
            connected = true;
            state = State.Idle;
            notifyDeviceUpdate(true, null);
        }

        @Override
        public void onBTDisconnected() {
            // Acts only while still marked connected, so a disconnect already handled by
            // disconnect or onRebootDisconnected is not handled twice.
            if (connected) {
                connected = false;
                if (connection != null)
                    connection.close();
                connection = null;
                onDisconnect();
                handleDisconnect();
            }
        }

        @Override
        public void onReturnDeviceInfo(Hashtable<String, String> data) {
            deviceStatus.setMake("BBPOS");
            deviceStatus.setModel(data.get("modelName"));
            deviceStatus.setSerialNumber(data.get("serialNumber"));
            deviceStatus.setFirmwareVersion(data.get("firmwareVersion"));
            // batteryPercentage is optional. A non-numeric value throws NumberFormatException from
            // this callback.
            if (data.get("batteryPercentage") != null)
                deviceStatus.setBatteryChargePercentage(Integer.parseInt(data.get("batteryPercentage")));
            DeviceHolder.setDevice(deviceStatus);
            // Only an info request from fetchPinPadInfo is completed here. The flag is cleared
            // first, so a later status refresh does not complete it again.
            if (infoRequested) {
                infoRequested = false;
                finishPinPadInfo(true, null);
            }
        }

        @Override
        public void onReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult, Hashtable<String, String> message) {
            // With insert-only card checking, ICC is the expected result. Any other result is
            // reported as a card entry timeout.
            if (checkCardResult == BBDeviceController.CheckCardResult.ICC) {
                interfaceType = InterfaceType.ContactEMV;
                notifyTransactionUpdate(TransactionUpdate.SmartcardInserted);
            } else {
                notifyTransactionUpdate(TransactionUpdate.CardEntryTimedOut);
            }
        }

        @Override
        public void onRequestSetAmount() {
            Hashtable<String, String> amount = new Hashtable<>();
            // Defaults keep the table filled: amount "0" when none is set, an empty currency code
            // when no currency is configured, and GOODS for every type except REFUND, including a
            // card-details read.
            amount.put("amount", amountValue == null ? "0" : amountValue);
            amount.put("currencyCode", properties.getCurrency() == null ? "" : properties.getCurrency().getNumericCode());
            amount.put("transactionType", transactionType == TransactionTypeEnum.REFUND ? "REFUND" : "GOODS");
            connection.controller.setAmount(amount);
        }

        @Override
        public void onRequestSelectApplication(ArrayList<String> applicationList) {
            ArrayList<Application> applications = new ArrayList<>();
            // The index is the list size before adding, so entries are numbered 0, 1, 2 in the
            // reader's order. selectApplication passes this index back.
            for (String name : applicationList)
                applications.add(new Application(name, applications.size()));
            notifyApplicationSelection(applications);
        }

        @Override
        public void onRequestFinalConfirm() {
            // Confirms unless cancel has run, so a merchant cancel during card reading refuses the
            // final step.
            connection.controller.sendFinalConfirmResult(!checkList.cancelled);
        }

        @Override
        public void onRequestOnlineProcess(final String tlv) {
            // Card data is parsed on the SDK thread before the new thread starts, so iccTags and
            // cardNumber are already set when either path reads them.
            readCardData(tlv);
            new Thread(() -> {
                if (transactionType == null)
                    reportCardDetails();
                else
                    authorise();
            }).start();
        }

        @Override
        public void onReturnTransactionResult(final BBDeviceController.TransactionResult transactionResult) {
            // The card-details result was already reported by reportCardDetails. Only TERMINATED
            // or CANCELED adds an error and reports failed card details; any other result just
            // returns the driver to Idle.
            if (transactionType == null) {
                state = State.Idle;
                if (transactionResult == BBDeviceController.TransactionResult.TERMINATED || transactionResult == BBDeviceController.TransactionResult.CANCELED) {
                    errors.add(checkList.cancelled ? TransactionErrorCode.MerchantTerminatedTransaction : TransactionErrorCode.PinPadTransactionTerminated);
                    notifyCardDetails(null, null, null, false, errors);
                }
                return;
            }
            // Here transactionResult is the parameter, the reader's verdict. It shadows the PinPad
            // field that finishTransaction sets.
            new Thread(() -> finishTransaction(transactionResult)).start();
        }

        @Override
        public void onError(BBDeviceController.Error errorState, String errorMessage) {
            Timber.w("Reader error %s: %s", errorState, errorMessage);
            // Outside connecting, reader errors are only logged. During a connect they end it as a
            // failed connection.
            if (state == State.Connecting) {
                state = State.Idle;
                notifyDeviceUpdate(false, PaymentDeviceErrorCode.ConnectionFailed);
            }
        }

        /**
         * CAPK lists are received and dropped.
         */
        @Override
        public void onReturnCAPKList(List<CAPK> capkList) {
        }
    }
}
