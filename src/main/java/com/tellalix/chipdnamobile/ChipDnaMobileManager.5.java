package com.tellalix.chipdnamobile;
import android.content.Context;
import java.util.HashSet;
import java.util.function.BiConsumer;

import kotlin.Unit;

import timber.log.Timber;

/* This implementation of the IChipDnaMobile API is a facade object that delegates most of the work to other classes. */
class ChipDnaMobileManager implements ChipDnaMobileApi {

    static Object staticLock = new Object();
    private static final String TAG;
    private PinPad pinPad;
    private DeviceHandler deviceHandler;
    private ChipDnaMobileProperties properties;
    private TapToMobile tapToMobile;
    private HashSet<ITmsUpdateListener> tmsUpdateListeners = new HashSet<>();
    private HashSet<IRequestActivityListener> requestActivityListeners = new HashSet<>();
    private Context context;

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
            pinPad.startTransaction(parameters, properties);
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
}
