package com.tellalix.chipdnamobile;

import android.content.Context;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import timber.log.Timber;

/**
 * Public operations report outcome through Parameters with RESULT "True" or "False" plus error
 * strings. Exceptions are caught and turned into UnexpectedChipDnaError instead of being thrown to
 * the caller.
 */
class ChipDnaMobileManager implements ChipDnaMobileApi {

    private static int retryLimit = 5;

    static Object lock = new Object();
    private static final String logTag;

    private PinPad pinPad;
    private ChipDnaMobileProperties properties;
    private boolean active;
    private Context context;
    private PaymentPlatformStatus paymentPlatformStatus = null;
    private HashSet<IForceAcceptanceListener> forceAcceptanceListeners = new HashSet<>();
    private HashSet<ITmsUpdateListener> tmsUpdateListeners = new HashSet<>();
    private HashSet<IRequestActivityListener> requestActivityListeners = new HashSet<>();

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
                    pinPad.applyProperties(properties);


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
}
