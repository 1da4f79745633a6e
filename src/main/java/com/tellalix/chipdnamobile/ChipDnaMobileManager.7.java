package com.tellalix.chipdnamobile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import timber.log.Timber;

/**
 * Handles linked refunds, which are refunds tied to an earlier sale. The sale is named either by
 * its card ease reference or by the user reference it was sold under (the sale reference).
 */
class ChipDnaMobileManager implements ChipDnaMobileApi {

    static Object lock = new Object();
    private TransactionLockManager completionHandler;
    private ChipDnaMobileProperties properties;
    private HashSet<ITmsUpdateListener> tmsUpdateListeners = new HashSet<>();
    private HashSet<IRequestActivityListener> requestActivityListeners = new HashSet<>();
    private volatile boolean forceTmsUpdate;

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

                    // The stored merchant name is what serves as the sale's card ease reference
                    // here. processLinkedRefund passes it to the authorization, so a sale without
                    // it cannot be refunded.
                    if (originalTransaction.getTransactionDetails().getMerchantName() == null ||
                            originalTransaction.getTransactionDetails().getMerchantName().length() == 0)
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

                this.completionHandler.acquire(userRef);

                Timber.i("[LinkedRefund] Post-Acquire lock for [" + userRef + "]");

                // originalTransaction is null here whenever the sale was given by card ease
                // reference or was found only online.
                return this.processLinkedRefund(originalTransaction, database, userRef, amount, cardEaseRef, paymentMethod);
            }
            finally
            {
                Timber.i("[LinkedRefund] Pre-Release lock for [" + userRef + "]");

                this.completionHandler.release(userRef);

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
        transactionEntry.setSourceId(amount);
        transactionEntry.setAuthCode(userRef);

        // The terminal id records which environment the refund ran in, with staging as the
        // fallback.
        if (properties.isLiveEnvironment())
        {
            transactionEntry.setTerminalId("LIVE");
        }
        else if (properties.isDevEnvironment())
        {
            transactionEntry.setTerminalId("DEV");
        }
        else
        {
            transactionEntry.setTerminalId("STAGING");
        }

        transactionEntry.setCurrency(updatedCurrency);
        transactionEntry.setTransactionTypeFromEnum(TransactionTypeEnum.REFUND);
        transactionEntry.setCardholderName(properties.getMerchantName());
        transactionEntry.setSerialNumber(properties.getSerialNumber());
        transactionEntry.setPan(DateUtil.formatHyphenDate(new Date()));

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
                    AmountCalculator.formatLocalDateTime(authResponse.getLocalDateTime()),
                    authResponse.getOnlineResult() == OnlineResult.Approved ? TransactionResultEnum.Approved : TransactionResultEnum.Declined,
                    authResponse.getOnlineResult() == OnlineResult.Approved ? TransactionStateEnum.Committed : TransactionStateEnum.UnCommitted,
                    calculatedProcessType,
                    TransactionTypeEnum.REFUND,
                    null);

            transactionDetails.setResponseCode(properties.getMerchantName());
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

            result.add("RECEIPT_DATA", ChipDnaMobileSerializer.serializeFields(rb.getFields()));
            result.add("PREFORMATTED_MERCHANT_RECEIPT", rb.getText(true));
            result.add("PREFORMATTED_CUSTOMER_RECEIPT", rb.getText(false));

            if (transactionDetails.getDescription() != null)
            {
                result.add("AUTH_CODE", transactionDetails.getDescription());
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

            if (transactionDetails.getMerchantName() != null)
            {
                result.add("CARD_EASE_REFERENCE", transactionDetails.getMerchantName());
            }

            if (transactionDetails.getMaskedPanEnd() != null)
            {
                result.add("MASKED_PAN", transactionDetails.getMaskedPanEnd());
            }

            if (transactionDetails.getReference().length() > 0)
            {
                result.add("TRANSACTION_DATE_TIME", transactionDetails.getReference());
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
        String longFormatDateTime = AmountCalculator.toUtcDateTime(authResponse);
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
                originalTransaction.getTags() != null &&
                !originalTransaction.getTags().isEmpty()) {

            // Each tag on a sale is the user reference of an earlier approved refund, added
            // further below. Pending recovery voids for those refunds must be resolved before
            // another refund goes out.
            for(String tag : originalTransaction.getTags())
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
        String merchantName = null;
        String merchantCategory = null;
        String maskedPan = null;

        if (originalTransaction != null)
        {
            currency = originalTransaction.getCurrency();
            // getTransactionDetails() cannot be null here, because startReturn declines a known
            // sale without details.
            merchantName = originalTransaction.getTransactionDetails().getMerchantName();
            merchantCategory = originalTransaction.getTransactionDetails().getMerchantCategory();
            maskedPan = originalTransaction.getTransactionDetails().getMaskedPanEnd();
        }
        else
        {
            // With no local sale, the card ease reference (supplied or looked up online) takes the
            // place of the stored one.
            merchantName = cardEaseRef;
        }

        if (currency == null)
        {
            // The default currency applies only when the sale gave none, and the server's currency
            // can still override it.
            currency = properties.getDefaultCurrency();
        }

        result = authorizeRefund(client, currency, merchantName, userRef, amount, merchantCategory, maskedPan, database, paymentMethod, originalTransaction);

        if (originalTransaction != null) {
            List<String> tags;
            if (originalTransaction.getTags() != null) {
                tags = originalTransaction.getTags();
            } else {
                tags = new ArrayList<>();
            }

            // authorizeRefund always sets TRANSACTION_RESULT on every path, so getValue cannot
            // return null here.
            if (result.getValue("TRANSACTION_RESULT").equals("APPROVED"))
            {
                // Only an approved refund is tagged onto the sale. This is what makes the next
                // refund of the same sale check its recovery voids.
                tags.add(userRef);
                originalTransaction.setTags(tags);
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
                RequestResponse requestResponse = client.queryStatus(entry.getDescription());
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
                        Timber.i(ex, "Delete of request failed %s", entry.getDetail());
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
}
