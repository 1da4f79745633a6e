package com.tellalix.chipdnamobile;

import com.tellalix.CardEaseXMLRequestException;
import com.tellalix.ExtendedProperty;
import com.tellalix.ICCTag;
import com.tellalix.VoiceReferralResult;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import timber.log.Timber;

/**
 * Implements ChipDnaMobileApi. Each public entry point shown logs its request and response, and
 * reports every failure inside the returned Parameters rather than throwing.
 */
class ChipDnaMobileManager implements ChipDnaMobileApi {

    // Set while another operation is running; new requests are refused meanwhile.
    static boolean enabled;

    // Lock object for enabled boolean.
    static Object lock = new Object();
    private static Hashtable<String, String> stringTable;
    private PinPad pinPad;
    /**
     * Resolves the completion details of a processed register entry once its retried request is
     * approved.
     */
    private TransactionLockManager completionHandler;
    private ChipDnaMobileProperties properties;
    private TapToMobile tapToMobile;
    /**
     * Listeners for various asynchronous results
     */
    private HashSet<IAvailablePinPadsListener> availablePinPadsListeners = new HashSet<>();
    private HashSet<IConnectAndConfigureFinishedListener> connectAndConfigureListeners = new HashSet<>();
    private HashSet<ITmsUpdateListener> tmsUpdateListeners = new HashSet<ITmsUpdateListener>();
    private HashSet<IRequestActivityListener> requestActivityListeners = new HashSet<IRequestActivityListener>();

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
                if (pinPad == null || !pinPad.isAvailable()) {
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
                    pinPad.terminateTransaction();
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
            RequestResponse response = requestClient.sendRetry(offlineEntry.getDescription());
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
                offlineEntry.setItems(items);
                offlineEntry.setReference(DateUtil.formatHyphenDate(new Date()));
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
                    CompletionDetails completionDetails = completionHandler.resolveCompletion(entry, offlineEntry, response);
                    entry.setCompletionDetails(completionDetails);
                } else {
                    entry.setOfflineEntry(null);
                    entry.setCompletionState(TransactionRegisterEntry.CompletionState.RequestProcessed);
                    entry.setReference(DateUtil.formatHyphenDate(new Date()));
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
                    result.add("RECEIPT_DATA", ChipDnaMobileSerializer.serialize(builder.getFields()));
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
                entry.setReference(DateUtil.formatHyphenDate(new Date()));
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
                    && entry.getTransactionDetails().getTransactionState() != TransactionStateEnum.UnCommittedVoid) {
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
                description = entry.getCompletionDetails().getLabel();
            }
            String request;
            try {
                // A Confirmed entry is voided without ICC tags, extended properties or a label. An
                // unconfirmed voice-referral completion is answered with a declined voice
                // referral. Other entries send their stored completion data with the void.
                if (entry.getTransactionState() == TransactionRegisterEntry.TransactionState.Confirmed)
                    request = requestClient.sendVoidRequest(entry.getTransactionDetails().getCardEaseReference(),
                            entry.getTransactionDetails().getCardHash(),
                            null,
                            null,
                            null,
                            getPaymentType(entry));
                else if (entry.getCompletionDetails().getType() == TransactionRegisterEntry.CompletionDetailsType.VoiceReferral)
                    request = requestClient.sendVoiceReferral(entry.getAuthCode(),
                            entry.getTransactionDetails().getCardEaseReference(),
                            entry.getTransactionDetails().getCardReference(),
                            VoiceReferralResult.Declined,
                            entry.getCompletionDetails().getExtendedProperties(),
                            true);
                else
                    request = requestClient.sendVoidRequest(entry.getTransactionDetails().getCardEaseReference(),
                            entry.getTransactionDetails().getCardHash(),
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
            AuthResponse response = requestClient.parseResponse(request, getPaymentType(entry));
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
                    offlineEntry.setSortKey(DateUtil.formatHyphenDate(new Date()));
                    offlineEntry.setDescription(request);
                    offlineEntry.setState(OfflineQueueEntry.OfflineRequestState.Pending);
                    offlineEntry.setTerminalId(properties.getTerminalId());
                    offlineEntry.setSortKey(properties.getSortKey());
                    offlineEntry.setReference(entry.getTimeStamp());
                    offlineEntry.setDetail(entry.getAuthCode());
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
            entry.getTransactionDetails().setTransactionState(TransactionStateEnum.Void);
            entry.getTransactionDetails().setTransactionResult(TransactionResultEnum.Declined);
            entry.setTransactionState(TransactionRegisterEntry.TransactionState.Voided);
            entry.setResult(TransactionRegisterEntry.TransactionResult.Declined);
            entry.setCompletionDetails(null);
            ReceiptBuilder builder = ReceiptBuilder.create(entry.getTransactionDetails());
            result.add("RECEIPT_DATA", ChipDnaMobileSerializer.serialize(builder.getFields()));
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

}
