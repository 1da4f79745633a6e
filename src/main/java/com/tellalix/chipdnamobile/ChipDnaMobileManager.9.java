package com.tellalix.chipdnamobile;

import com.tellalix.CardEaseXMLRequestException;
import com.tellalix.RequestType;
import com.tellalix.TerminalCapabilities;
import com.tellalix.VoiceReferralResult;
import java.util.Date;
import java.util.HashSet;

import timber.log.Timber;

class ChipDnaMobileManager implements ChipDnaMobileApi {

    static Object lock = new Object();

    private TransactionLockManager transactionLockManager;
    private ChipDnaMobileProperties properties;
    private PaymentPlatformStatus paymentPlatformStatus = null;
    private HashSet<ITmsUpdateListener> tmsUpdateListeners = new HashSet<>();
    private HashSet<IRequestActivityListener> requestActivityListeners = new HashSet<>();


    /**
     * Builds the follow-up request for a stored transaction from its completion type, then sends
     * it, queues it offline or only updates local state. The record is changed and saved through
     * database along the way. The result is returned under TRANSACTION_RESULT, with receipt fields
     * added when it is APPROVED.
     */
    private Parameters completeTransaction(ChipDnaDatabase database,TransactionRegisterEntry originalTransaction, boolean online, boolean usePartialAmizount) {

        Parameters outcome = new Parameters();

        String currentRequest = null;
        String currentResponse = null;

        OnlineRequestClient onlineRequestClient = new OnlineRequestClient(properties);

        // Every type other than Sale is sent as REFUND.
        TransactionTypeEnum transactionType = (originalTransaction.getTransactionType() == TransactionRegisterEntry.TransactionType.Sale) ? TransactionTypeEnum.SALE : TransactionTypeEnum.REFUND;

        try {
            switch (originalTransaction.getCompletionDetails().getType()) {
                case Conf:

                    String amountText;

                    // When usePartialAmizount is false and the original result was a partial
                    // approval, the confirmation carries the partial-approval text instead of the
                    // full amount text.
                    if (usePartialAmizount == false && originalTransaction.getTransactionDetails().getResultType() == TransactionResultEnum.PartialApproval) {
                        amountText = originalTransaction.getTransactionDetails().getPartialApprovalText();
                    } else {
                        amountText = originalTransaction.getTransactionDetails().getAmountText();
                    }

                    currentRequest = onlineRequestClient.buildConfRequest
                            (
                                    originalTransaction.getTransactionDetails().getMerchantNumber(),
                                    originalTransaction.getTransactionDetails().getTerminalId(),
                                    amountText,
                                    AmountCalculator.toCurrency(originalTransaction.getTransactionDetails().getCurrencyCode()),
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
                                    originalTransaction.getTransactionDetails().getMerchantNumber(),
                                    originalTransaction.getTransactionDetails().getTerminalId(),
                                    originalTransaction.getCompletionDetails().getAuthCode(),
                                    originalTransaction.getCompletionDetails().getCompletionText(),
                                    originalTransaction.getCompletionDetails().getCompletionAmount()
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
                                originalTransaction.getAuthCode(),
                                originalTransaction.getTransactionDetails().getMerchantNumber(),
                                originalTransaction.getTransactionDetails().getCardType(),
                                (originalTransaction.getResult() == TransactionRegisterEntry.TransactionResult.Approved) ? VoiceReferralResult.Approved : VoiceReferralResult.Declined,
                                originalTransaction.getCompletionDetails().getCompletionText(),
                                skipTipEntry
                        );
                    } else {

                        TerminalCapabilities terminalCapabilities = new TerminalCapabilitiesManager().build(properties, originalTransaction.getCompletionDetails().getTerminalProperties());

                        currentRequest = onlineRequestClient.buildOfflineRequest
                                (
                                        requestType,
                                        originalTransaction.getTransactionDetails().getAmountText(),
                                        originalTransaction.getTransactionDetails().getDateTime(),
                                        AmountCalculator.toCurrency(originalTransaction.getTransactionDetails().getCurrencyCode()),
                                        originalTransaction.getAuthCode(),
                                        originalTransaction.getCompletionDetails().getCompletionAmount(),
                                        originalTransaction.getTransactionDetails().getCardType(),
                                        originalTransaction.getTransactionDetails().getCardEntryMode(),
                                        originalTransaction.getCompletionDetails().getAuthCode(),
                                        originalTransaction.getCompletionDetails().getCompletionText(),
                                        originalTransaction.getTransactionDetails().getMerchantReference(),
                                        skipTipEntry,
                                        originalTransaction.getTransactionDetails().getSignatureRequired(),
                                        originalTransaction.getCurrency(),
                                        DateUtil.parseSlashDate(originalTransaction.getTransactionDetails().getDateString()),
                                        originalTransaction.getCompletionDetails().getCompletionDate(),
                                        terminalCapabilities,
                                        originalTransaction.getTransactionDetails().getAdditionalData(),
                                        originalTransaction.getTransactionDetails().getExtraData()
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
            originalTransaction.getTransactionDetails().setStatus(TransactionStateEnum.Committed);

            if(originalTransaction.getCompletionDetails() != null && originalTransaction.getCompletionDetails().getType() == TransactionRegisterEntry.CompletionDetailsType.Offline)
            {
                CompletionDetails originalCompletionDetails = originalTransaction.getCompletionDetails();
                try {

                    // The built refund text is kept in currentResponse and becomes the description
                    // of the queued entry.
                    currentResponse = onlineRequestClient.buildRefundRequest(
                            RequestType.Refund,
                            originalTransaction.getSourceId(),
                            originalTransaction.getTransactionDetails().getDateTime(),
                            originalTransaction.getAmount(),
                            originalTransaction.getAuthCode(),
                            originalCompletionDetails.getCompletionAmount(),
                            originalTransaction.getTransactionDetails().getOriginalAmount(),
                            originalTransaction.getTransactionDetails().getCardType(),
                            originalTransaction.getTransactionDetails().getMerchantReference(),
                            originalCompletionDetails.getAuthCode(),
                            originalCompletionDetails.getCompletionText(),
                            originalTransaction.getTransactionDetails().getCardEntryMode(),
                            originalCompletionDetails.getCompletionDate(),
                            originalTransaction.getTransactionDetails().getExtraData()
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
                    if (!DateUtil.isOfflineAllowed(originalTransaction.getTransactionDetails().getAmountText())) {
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
                offlineQueueEntry.setDescription(currentResponse);
                offlineQueueEntry.setSentAt(originalTransaction.getTimeStamp());
                offlineQueueEntry.setDetail(originalTransaction.getAuthCode());
                offlineQueueEntry.setState(OfflineQueueEntry.OfflineRequestState.Pending);
                offlineQueueEntry.setRequestType(OfflineRequest.OfflineRequestType.Refund);
                offlineQueueEntry.setTerminalId(properties.getTerminalId());
                offlineQueueEntry.setSerialNumber(properties.getSerialNumber());
                // The sort key is the transaction's own date, turned from slash form into hyphen
                // form. This keeps the queued refund in order of when it was taken.
                offlineQueueEntry.setSortKey(DateUtil.slashToHyphen(originalTransaction.getTransactionDetails().getDateString()));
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

                authResponse = onlineRequestClient.parseResponse(currentRequest);
            }

            if (authResponse.getResult() != OnlineResult.Empty) {
                outcome = ChipDnaMobileUtils.addErrorDescription(outcome, authResponse.getErrors());
            }

            // A PartiallyConfirmed transaction with a queued entry is finished locally once the
            // amount passes isBelowLimit. It is marked processed and Confirmed, and its completion
            // details are dropped.
            if (authResponse.getResult() == OnlineResult.Empty && originalTransaction.getTransactionState() == TransactionRegisterEntry.TransactionState.PartiallyConfirmed && originalTransaction.getOfflineEntry() != null) {
                try {
                    if (!DateUtil.isBelowLimit(originalTransaction.getTransactionDetails().getAmountText())) {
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
                originalTransaction.getTransactionDetails().setStatus(TransactionStateEnum.Committed);
                originalTransaction.setCompletionDetails(null);

                try {
                    database.updateTransaction(originalTransaction);
                } catch (ChipDnaMobileException e) {
                    outcome.add("TRANSACTION_RESULT", "DECLINED");
                    outcome.addError(e.getChipDnaMobileErrorCode().getErrorString());
                    return outcome;
                }

            }
            else if ((authResponse.getResult() == OnlineResult.Empty) && (properties.isOfflineEnabled())) {
                try {
                    if (!DateUtil.isOfflineAllowed(originalTransaction.getTransactionDetails().getAmountText())) {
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
                // The sort key starts as today's date. If the entry turns out to be expired, it is
                // replaced by the transaction's own date.
                offlineEntry.setSortKey(DateUtil.formatHyphenDate(new Date()));
                offlineEntry.setTerminalId(properties.getTerminalId());
                offlineEntry.setSerialNumber(properties.getSerialNumber());
                offlineEntry.setDescription(currentRequest);
                offlineEntry.setDetail(originalTransaction.getAuthCode());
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
                            offlineEntry.setDescription(OnlineRequestClient.buildRequest(currentRequest, RequestType.Offline));
                        } else if (offlineEntry.getRequestType().equals(OfflineRequest.OfflineRequestType.DeferredAuth)) {
                            offlineEntry.setDescription(OnlineRequestClient.buildRequest(currentRequest, RequestType.DeferredAuth));
                        } else if (offlineEntry.getRequestType().equals(OfflineRequest.OfflineRequestType.Conf)) {
                            offlineEntry.setDescription(OnlineRequestClient.buildRequest(currentRequest, RequestType.Conf));
                        }
                    } catch (TransactionException e) {
                        e.printStackTrace();
                    }
                    offlineEntry.setSortKey(DateUtil.slashToHyphen(originalTransaction.getTransactionDetails().getDateString()));
                    offlineEntry.setState(OfflineQueueEntry.OfflineRequestState.Failed);
                    outcome.addError(TransactionErrorCode.OfflineRequestTooOld.getErrorString());
                    online = true;
                }
                originalTransaction.setOfflineEntry(offlineEntry);
                originalTransaction.getTransactionDetails().setStatus(TransactionStateEnum.Committed);
                // On the online path, or when the entry has expired, the completion details are
                // cleared. Otherwise they are kept and retyped as Conf, so a later pass sends a
                // confirmation for the queued request.
                if (online) {
                    originalTransaction.setTransactionState(TransactionRegisterEntry.TransactionState.Confirmed);
                    originalTransaction.setCompletionDetails(null);
                } else {
                    originalTransaction.setTransactionState(TransactionRegisterEntry.TransactionState.PartiallyConfirmed);
                    originalTransaction.getCompletionDetails().setType(TransactionRegisterEntry.CompletionDetailsType.Conf);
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
                if (authResponse.getResult() == OnlineResult.Empty) {
                    outcome.add("TRANSACTION_RESULT", "RETRY_REQUEST");

                    if(authResponse.getErrors() != null && authResponse.getErrors().isEmpty() == false){
                        for(AbstractChipDnaMobileErrorCode error : authResponse.getErrors()){
                            outcome.addError(error.getErrorString());
                        }
                    }

                    return outcome;
                }

                // A response whose errors include NotAllowed is counted as an approval from here
                // on.
                if(authResponse.getErrors() != null && !authResponse.getErrors().isEmpty() && ChipDnaMobileUtils.getErrorsString(authResponse.getErrors()).contains(TransactionErrorCode.NotAllowed.getErrorString()))
                {
                    authResponse.setOnlineResult(OnlineResult.Approved);
                }

                // The CSC result is copied for an Offline completion only when it was approved.
                // For a VoiceReferral it is copied whatever the result, even when null.
                if(authResponse.getResult() == OnlineResult.Approved && authResponse.getCscResultCode() != null && originalTransaction.getCompletionDetails() != null && originalTransaction.getCompletionDetails().getType() == TransactionRegisterEntry.CompletionDetailsType.Offline){
                    originalTransaction.getTransactionDetails().setCscResult(authResponse.getCscResultCode());
                }

                if(originalTransaction.getCompletionDetails().getType() == TransactionRegisterEntry.CompletionDetailsType.VoiceReferral)
                {
                    originalTransaction.getTransactionDetails().setCscResult(authResponse.getCscResultCode());
                }

                // An approval while offline only moves the transaction to PartiallyConfirmed and
                // keeps its completion details. A decline leaves the state as it was.
                if (online && authResponse.getResult() == OnlineResult.Approved) {
                    originalTransaction.setTransactionState(TransactionRegisterEntry.TransactionState.Confirmed);
                    originalTransaction.getTransactionDetails().setStatus(TransactionStateEnum.Committed);
                    originalTransaction.setCompletionDetails(null);
                } else if (!online && authResponse.getResult() == OnlineResult.Approved) {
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
                outcome.add("TRANSACTION_RESULT", authResponse.getResult() == OnlineResult.Approved ? "APPROVED" : "DECLINED");

                if(authResponse.getResult() == OnlineResult.Declined){
                    // This is set after the save above, so only the in-memory record carries the
                    // Declined result type.
                    originalTransaction.getTransactionDetails().setResultType(TransactionResultEnum.Declined);
                    if(authResponse.getErrors() != null && authResponse.getErrors().isEmpty() == false){
                        for(AbstractChipDnaMobileErrorCode error : authResponse.getErrors()){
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
            outcome.add("RECEIPT_DATA", ChipDnaMobileSerializer.serialize(receiptBuilder.getFields()));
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
            String sourceId = parameters.getValue("USER_REFERENCE");

            ChipDnaDatabase database = ChipDnaDatabase.getInstance();

            TransactionRegisterEntry originalTransaction;

            try {
                originalTransaction = database.getTransactionByUserReference(sourceId);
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
            if (originalTransaction.getTags().isEmpty() == false) {
                outcome.add("TRANSACTION_RESULT", "DECLINED");
                outcome.addError(TransactionErrorCode.TransactionAlreadyRefunded.getErrorString());
                Timber.i("voidTransaction response: %s", outcome.describe());
                return outcome;
            }

            // The per-reference lock is held only around voidTransaction, and the finally releases
            // it when that call throws.
            try {
                Timber.i("[Void] Pre-Acquire lock for [" + sourceId + "]");
                this.transactionLockManager.lock(sourceId);
                Timber.i("[Void] Post-Acquire lock for [" + sourceId + "]");
                outcome = voidTransaction(originalTransaction, database);
            } finally {
                Timber.i("[Void] Pre-Release lock for [" + sourceId + "]");
                this.transactionLockManager.unlock(sourceId);
                Timber.i("[Void] Post-Release lock for [" + sourceId + "]");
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

}
