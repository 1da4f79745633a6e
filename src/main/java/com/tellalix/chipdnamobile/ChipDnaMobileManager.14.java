package com.tellalix.chipdnamobile;

import com.tellalix.CardEaseXMLRequestException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import timber.log.Timber;

class ChipDnaMobileManager implements ChipDnaMobileApi {

    static boolean enabled;
    static Object lock = new Object();
    final static Timber.DebugTree debugTree = new Timber.DebugTree();
    static TimberFileLogger bleScanner = null;
    static LogUploadManager cachedSession = null;

    private static final String logTag;
    private static ChipDnaMobileManager instance;

    private PinPad pinPad;


    private ChipDnaMobileProperties properties;
    private TapToMobile tapToMobile;
    private boolean active;

    /**
     * HashSet keeps each listener once, even if it is registered repeatedly.
     */
    private HashSet<IAvailablePinPadsListener> availablePinPadsListeners = new HashSet<>();
    private HashSet<IConnectAndConfigureFinishedListener> connectAndConfigureListeners = new HashSet<>();
    private HashSet<IConfigurationUpdateListener> configurationUpdateListeners = new HashSet<>();
    private HashSet<ISignatureVerificationListener> signatureVerificationListeners = new HashSet<>();
    private HashSet<ITmsUpdateListener> tmsUpdateListeners = new HashSet<>();
    private HashSet<IProcessReceiptFinishedListener> processReceiptFinishedListeners = new HashSet<>();
    private HashSet<IApplicationSelectionListener> applicationSelectionListeners = new HashSet<>();
    private HashSet<ISignatureCaptureListener> signatureCaptureListeners = new HashSet<>();
    private HashSet<IFirmwareUpdateListener> firmwareUpdateListeners = new HashSet<>();
    private HashSet<IRequestActivityListener> requestActivityListeners = new HashSet<>();

    private volatile List<ListenerCallback> pendingCallbacks;
    private final Object callbackLock;
    private volatile boolean running;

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
                MerchantAccount merchantAccount = properties.getMerchantAccounts().findAccount(PaymentMethod.Card, properties.getCurrency());
                if(merchantAccount != null && merchantAccount.getMerchantData() != null) {
                    sMerchantName = merchantAccount.getMerchantData().getName();
                }

                try {
                    // Clears details left by an earlier transaction before this one starts. A
                    // failure here is ignored.
                    properties.setTransactionDetails((TransactionDetails)null);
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

                RequestResponse requestResponse = onlineRequestClient.send(onlineRequest);

                OnlineResult onlineResult = requestResponse.getResult();

                boolean sendDecline = false;

                // the request was sent but no reply came back and offline processing is allowed,
                // so check whether the transaction may be accepted offline
                if((onlineRequest != null && onlineRequest.length() > 0) && onlineResult == OnlineResult.Empty && properties.isOfflineAllowed()) {

                    try {
                        sendDecline = DateUtil.isOfflineApprovalAllowed(amount);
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
                                requestResponse.getCardEaseReference(),
                                amount,
                                AmountCalculator.getLocalDateTime(requestResponse, new Date()),
                                AmountCalculator.getUtcDateTime(requestResponse),
                                null,
                                properties.getCurrency());

                        Parameters returnParams = buildResultParameters(outcome);

                        if (requestResponse.getErrors() != null) {
                            if (!requestResponse.getErrors().isEmpty()) {
                                for (AbstractChipDnaMobileErrorCode errorCode : requestResponse
                                        .getErrors()) {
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

                        if (requestResponse.getErrors() != null) {
                            if (!requestResponse.getErrors().isEmpty()) {
                                for (AbstractChipDnaMobileErrorCode errorCode : requestResponse
                                        .getErrors()) {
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
                    String iwTime = requestResponse.getDateTime();
                    String dateTime = AmountCalculator.parseDateTime(iwTime);

                    if (dateTime == null) {
                        dateTime = AmountCalculator.formatDateTime(new Date());
                    }

                    // No gratuity applies to these transactions, so it is recorded as zero.
                    TransactionDetails transactionDetails = new TransactionDetails(amount, 0L, properties.getCurrency(), null, requestResponse.getCardEaseReference(), null, null, null, dateTime, TransactionResultEnum.Approved, TransactionStateEnum.Committed, processType, transactionType, null);
                    transactionDetails.setAdditionalData(properties.getAdditionalData());

                    try {
                        properties.setTransactionDetails(transactionDetails);
                    } catch (ChipDnaMobileException e) {
                    }

                    ReceiptBuilder receiptBuilder = new ReceiptBuilder(transactionDetails, false);

                    TransactionRegisterEntry transactionRegisterEntry = new TransactionRegisterEntry();
                    transactionRegisterEntry.setUserReference(userReference);
                    transactionRegisterEntry.setAmount(amount);
                    transactionRegisterEntry.setGratuityAmount("0");
                    transactionRegisterEntry.setDateTime(DateUtil.formatDate(new Date()));
                    transactionRegisterEntry.setCurrency(properties.getCurrency());
                    transactionRegisterEntry.setState(TransactionRegisterEntry.TransactionState.Confirmed);
                    transactionRegisterEntry.setTransactionType(transactionType);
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
                        offlineQueueEntry.setRequest(onlineRequest);
                        offlineQueueEntry.setUserReference(userReference);
                        offlineQueueEntry.setDateTime(DateUtil.formatDate(new Date()));
                        offlineQueueEntry.setState(OfflineQueueEntry.OfflineRequestState.Pending);
                        offlineQueueEntry.setRequestType(transactionType == TransactionTypeEnum.SALE ? OfflineRequest.OfflineRequestType.Offline : OfflineRequest.OfflineRequestType.Refund);
                        offlineQueueEntry.setTerminalId(properties.getTerminalId());
                        offlineQueueEntry.setTerminalConfiguration(properties.getTerminalConfiguration());
                        transactionRegisterEntry.setOfflineQueueEntry(offlineQueueEntry);
                    }

                    ChipDnaMobileErrorCode errorCode = null;

                    try {
                        ChipDnaDatabase.getInstance().insertTransaction(transactionRegisterEntry);
                    } catch (ChipDnaMobileException e) {
                        errorCode = e.getChipDnaMobileErrorCode();
                    }

                    if (errorCode != null) {
                        Parameters returnParams = new Parameters();

                        if (requestResponse.getErrors() != null) {
                            if (!requestResponse.getErrors().isEmpty()) {
                                for (AbstractChipDnaMobileErrorCode error : requestResponse
                                        .getErrors()) {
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
                                credentialOnFile = onlineRequestClient.createVoidRequest(requestResponse.getCardEaseReference(), requestResponse.getTransactionKey(), null, null, null);
                            } catch (CardEaseXMLRequestException e) {
                                e.printStackTrace();
                            }
                            RequestResponse response = onlineRequestClient.send(credentialOnFile);

                            // A successful void is reported as VOIDED. Whatever the void outcome,
                            // this path still reports TRANSACTION_RESULT as DECLINED.
                            if (response.getResult() == OnlineResult.Approved) {
                                returnParams.add("TRANSACTION_STATE", "VOIDED");
                            } else {
                                // The void got no reply, so it is queued for later sending and the
                                // entry is stored as Voided. If storing fails again, or offline is
                                // not allowed, the approval may remain at the server, and this is
                                // reported as UNCOMMITTED_VOID.
                                if((credentialOnFile != null && credentialOnFile.length() > 0) && response.getResult() == OnlineResult.Empty && properties.isOfflineAllowed()) {
                                    OfflineQueueEntry offlineQueueEntry = new OfflineQueueEntry();
                                    offlineQueueEntry.setRequest(credentialOnFile);
                                    offlineQueueEntry.setUserReference(userReference);
                                    offlineQueueEntry.setDateTime(DateUtil.formatDate(new Date()));
                                    offlineQueueEntry.setState(OfflineQueueEntry.OfflineRequestState.Pending);
                                    offlineQueueEntry.setRequestType(transactionType == TransactionTypeEnum.SALE ? OfflineRequest.OfflineRequestType.Offline : OfflineRequest.OfflineRequestType.Refund);
                                    offlineQueueEntry.setTerminalId(properties.getTerminalId());
                                    offlineQueueEntry.setTerminalConfiguration(properties.getTerminalConfiguration());
                                    transactionRegisterEntry.setOfflineQueueEntry(offlineQueueEntry);

                                    transactionRegisterEntry.setResult(TransactionRegisterEntry.TransactionResult.Voided);

                                    ChipDnaMobileErrorCode qeErrorCode = null;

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
                        TransactionOutcome transactionOutcome = new TransactionOutcome(TransactionResultEnum.Approved, requestResponse.getCardEaseReference(), amount, AmountCalculator.getLocalDateTime(requestResponse, new Date()), AmountCalculator.getUtcDateTime(requestResponse), receiptBuilder, properties.getCurrency());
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
                if (outcome.getReceipt().getReceiptData().size() > 0) {
                    returnParams.add("RECEIPT_DATA", ChipDnaMobileSerializer.serialize(outcome
                            .getReceipt().getReceiptData()));
                    returnParams.add("PREFORMATTED_CUSTOMER_RECEIPT", outcome
                            .getReceipt().formatReceipt(false));
                    returnParams.add("PREFORMATTED_MERCHANT_RECEIPT", outcome
                            .getReceipt().formatReceipt(true));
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
        } else if (tmsState.isTmsUpdatePending() || tmsState.isTmsUpdateRequired()) {
            configurationError = ConfigurationErrorCode.TMSUpdateRequired;
        } else if (!tmsState.isTerminalEnabled()) {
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

        if (ChipDnaMobileUtils.findCurrency(currency, properties.getSupportedCurrencies(), paymentMethod) == null) {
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
                String eod = DateUtil.formatDate(calendar.getTime());
                Timber.i("Delete Completed Register Entries - Expiry Date [" + eod + "]");
                int deletedCount = database.deleteCompletedEntries(eod);
                Timber.i("Delete Completed Register Entries - Count = [" + deletedCount + "]");
            } catch (ChipDnaMobileException e) {
                e.printStackTrace();
            }
            // A fresh Calendar is needed because add mutates it. Reusing the old one would
            // subtract the second expiry from the first cutoff instead of from now.
            calendar = Calendar.getInstance();
            calendar.add(Calendar.SECOND, -registerCleanupConfig.getExpirySeconds());
            try {
                String eod = DateUtil.formatDate(calendar.getTime());
                Timber.i("Delete All Expired Register Entries - Expiry Date [" + eod + "]");
                int deletedCount = database.deleteExpiredEntries(eod);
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
                && entry.getPaymentDetails() != null
                    && entry.getPaymentDetails().getPaymentType() != null) {

            return entry.getPaymentDetails().getPaymentType();
        }

        return PaymentType.PAYMENT_DEVICE;
    }
}
