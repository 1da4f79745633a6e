package com.tellalix.chipdnamobile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * The main implementation class for {@link ChipDnaMobileApi}.
 *
 */
class ChipDnaMobileManager implements ChipDnaMobileApi
{
    private static ChipDnaMobileManager instance;

    static Object lock = new Object();

    static TimberFileLogger bleScanner = null;
    static LogUploadManager cachedSession = null;

    private PinPad pinPad;
    private TransactionLockManager completionHandler;
    private ChipDnaMobileProperties properties;

    private HashSet<ISignatureVerificationListener> signatureVerificationListeners = new HashSet<ISignatureVerificationListener>();
    private HashSet<IVoiceReferralListener> voiceReferralListeners = new HashSet<IVoiceReferralListener>();
    private HashSet<IForceAcceptanceListener> forceAcceptanceListeners = new HashSet<IForceAcceptanceListener>();
    private HashSet<ITmsUpdateListener> tmsUpdateListeners = new HashSet<ITmsUpdateListener>();
    private HashSet<ISignatureCaptureListener> signatureCaptureListeners = new HashSet<ISignatureCaptureListener>();
    private HashSet<IRequestActivityListener> requestActivityListeners = new HashSet<IRequestActivityListener>();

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
            response.add("USER_REFERENCE", entry.getAuthCode());

            //Transaction Amount
            if( (entry.getTransactionType() != TransactionRegisterEntry.TransactionType.AccountVerification) )
            {
                if (entry.getCurrency() != null)
                {
                    response.add("CURRENCY", entry.getCurrency().getCharCode());
                }
                if(entry.getTransactionDetails()!=null){
                    if (!entry.getTransactionDetails().isAmountHidden()) {
                        response.add("AMOUNT", entry.getSourceId());
                        if (entry.getTransactionType() != TransactionRegisterEntry.TransactionType.Refund) {
                            response.add("TIP_AMOUNT", entry.getAmount());
                        }
                    }
                }else{
                    response.add("AMOUNT", entry.getSourceId());
                    if (entry.getTransactionType() != TransactionRegisterEntry.TransactionType.Refund) {
                        response.add("TIP_AMOUNT", entry.getAmount());
                    }
                }
            }

            // Environment
            response.add("ENVIRONMENT", entry.getTerminalId());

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
                if (entry.getOfflineEntry().getItems() != null && !entry.getOfflineEntry().getItems().isEmpty()) {
                    response.add("OFFLINE_REQUEST_ERRORS", entry.getOfflineEntry().getItemsAsText());
                }
            }

            // Linked Refund Transactions
            if (entry.getTags() != null && !entry.getTags().isEmpty()) {
                response.add("LINKED_REFUND_REFERENCES", entry.joinTags());
            }

            // Fields from transaction details
            if (entry.getTransactionDetails() != null)
            {
                // Card Hashes
                if (entry.getTransactionDetails().getCardHashes() != null && !entry.getTransactionDetails().getCardHashes().isEmpty()) {
                    response.add("CARD_HASH_COLLECTION", ChipDnaMobileSerializer.serialize(entry.getTransactionDetails().getCardHashes()));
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
            if (entry.getReference() != null)
            {
                response.add("OFFLINE_COMPLETION_DATETIME", DateUtil.hyphenToSlash(entry.getReference()));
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
                response.add("CHIPDNA_STATUS", StatusManager.getStatusName());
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
                if (StatusManager.getStatus() == ChipDnaMobileStatusEnum.Idle && shouldRefreshPaymentDeviceStatus())
                {
                    pinPad.updateStatus(properties);
                }
                response.add("PAYMENT_DEVICE_STATUS", ChipDnaMobileSerializer.serialize(pinPad.getPaymentDeviceStatus()));
            }

            // Firmware update
            PinPad pad = pinPad;
            // Both firmware fields are omitted when there is no pin pad or its device name is
            // empty. FIRMWARE_UPDATE_STATUS is added only when an update is available, while
            // FIRMWARE_UPDATE_AVAILABLE is always "True" or "False" here.
            if (pad != null && !pad.device.getName().isEmpty())
            {
                FirmwareUpdateProperty firmwareUpdate = new FirmwareUpdateProperty(pinPad.device.getName());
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
                    response.add("REQUEST_QUEUE_STATUS", ChipDnaMobileSerializer.serialize(completionHandler.getRequestQueueStatus()));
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
                response.add("TMS_STATUS", ChipDnaMobileSerializer.serialize(TmsManager.getInstance().getTmsStatus()));
            }
            // This check ignores hasFilter. The platform status is added whenever
            // PAYMENT_PLATFORM_TEST is "True", filtered or not, and it is never part of a default
            // response.
            if (params.containsKey("PAYMENT_PLATFORM_TEST") && "True".equalsIgnoreCase(params.getValue("PAYMENT_PLATFORM_TEST")))
            {
                response.add("PAYMENT_PLATFORM_STATUS", ChipDnaMobileSerializer.serialize(getPaymentPlatformStatus()));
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
            merchant.setName(account.getMerchantDetails().getName());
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
            merchant.setCategoryCode(ChipDnaMobileUtils.padLeft(account.getMerchantDetails().getCategoryCode(), '0', 4));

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
}
