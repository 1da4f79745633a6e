package com.tellalix.chipdnamobile;
import com.tellalix.chipdnamobile.TransactionRegisterEntry.CompletionDetailsType;
import com.tellalix.chipdnamobile.TransactionRegisterEntry.TransactionResult;
import com.tellalix.chipdnamobile.TransactionRegisterEntry.TransactionState;
import com.tellalix.chipdnamobile.TransactionRegisterEntry.TransactionType;

import java.util.HashSet;

import timber.log.Timber;

class ChipDnaMobileManager implements ChipDnaMobileApi {
    static Object lock = new Object();
    private TransactionLockManager completionHandler;
    private ChipDnaMobileProperties properties;
    private LogUploader connectionManager;
    /**
     * Being a set, registering the same listener twice keeps only one entry.
     */
    private HashSet<ITmsUpdateListener> tmsUpdateListeners = new HashSet<>();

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
        synchronized (Initializer.statusLock) {
            if (Initializer.getStatus() != ChipDnaMobileStatusEnum.Idle) {
                // There was another operation being processed
                response.add("TRANSACTION_RESULT", "DECLINED");
                response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());

                Timber.i("confirmTransaction response: %s", response.describe());
                return response;
            }
            // Update status
            Initializer.setStatus(ChipDnaMobileStatusEnum.ProcessingTransaction);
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

                TransactionDatabase dbInstance = TransactionDatabase.getInstance();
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
                if (!closeTransaction && (registerEntry.getTransactionDetails().getTippingType() != ChipDnaMobileTippingEnum.EndOfDay && registerEntry.getTransactionDetails().getTippingType() != ChipDnaMobileTippingEnum.Both && registerEntry.getTransactionType() == TransactionType.Sale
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
                    if (registerEntry.getTransactionType() != TransactionType.Sale || (registerEntry.getTransactionDetails().getTippingType() != ChipDnaMobileTippingEnum.EndOfDay && registerEntry.getTransactionDetails().getTippingType() != ChipDnaMobileTippingEnum.Both)) {
                        response.add("TRANSACTION_RESULT", "DECLINED");
                        response.addError(TransactionErrorCode.TippingNotAllowed.getErrorString());

                        Timber.i("confirmTransaction response: %s", response.describe());
                        return response;
                    }

                    registerEntry.setTipAmount(tipAmount);
                    // The tip is stored twice, as the string on the entry and as a long on the
                    // details. The parse runs only after the validation above has passed.
                    registerEntry.getTransactionDetails().setTipAmount(Long.parseLong(tipAmount));
                }

                boolean isAmountUpdated = false;
                // This is a textual comparison, ignoring case, so "1000" against "1000" is not an
                // update, but "01000" against "1000" counts as one.
                if (newAmount != null && newAmount.length() > 0 && !registerEntry.getTransactionDetails().getAmount().equalsIgnoreCase(newAmount)) {
                    boolean isEvsSupported = registerEntry.getCompletionDetails() != null && (registerEntry.getCompletionDetails().getType() == CompletionDetailsType.Offline || registerEntry.getCompletionDetails().getType() == CompletionDetailsType.VoiceReferral);
                    // The amount may only change on sales not completed offline or by voice referral
                    if (registerEntry.getTransactionType() != TransactionType.Sale || isEvsSupported) {
                        response.add("TRANSACTION_RESULT", "DECLINED");
                        response.addError(TransactionErrorCode.AmountModificationNotAllowed.getErrorString());
                        return response;
                    }

                    registerEntry.setAmount(newAmount);
                    registerEntry.getTransactionDetails().setAmount(newAmount);
                    isAmountUpdated = true;
                }

                try {
                    // Lock the transaction
                    Timber.i("[Confirm] Pre-Acquire lock for [" + userReference + "]");
                    // The lock is keyed by user reference and covers only the completion step. The
                    // finally releases it even if completion throws, and it is released before the
                    // status is reset.
                    completionHandler.acquireLock(userReference);
                    Timber.i("[Confirm] Post-Acquire lock for [" + userReference + "]");

                    // On this path the result comes from completeTransaction, and the local
                    // response is not used.
                    return completeTransaction(dbInstance, registerEntry, closeTransaction, isAmountUpdated);
                } finally {
                    Timber.i("[Confirm] Pre-Release lock for [" + userReference + "]");
                    completionHandler.releaseLock(userReference);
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
            synchronized (Initializer.statusLock) {
                // Update status
                Initializer.setStatus(ChipDnaMobileStatusEnum.Idle);
            }
        }
    }

}
