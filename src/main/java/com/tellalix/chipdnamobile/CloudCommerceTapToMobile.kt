/*
 * Adapts a cloud tap-to-phone payment SDK, reached through CloudCommerceWrapper, to the
 * TapToMobile contract. Merchant properties and a server token become a CloudCommerceConfig, which
 * is passed to the SDK's prepare step and is stored only when that step succeeds without a forced
 * upgrade. Later transactions read their currency and country codes from that stored config, so
 * beginConfiguration must finish first. SDK listener callbacks are relayed as progress updates,
 * notifications or completion. A finished response is turned into TransactionDetails and a
 * TransactionRecord, and SDK errors are mapped onto the library's error codes.
 */
package com.tellalix.chipdnamobile

import android.app.Activity
import android.content.Context
import com.tellalix.ICCTag
import com.tellalix.PurchaseLevel2Data
import timber.log.Timber
import java.util.Date
import java.util.Vector

/**
 * The wrapper is a constructor parameter with a default, so another CloudCommerceWrapper instance
 * can be supplied in its place.
 */
internal class CloudCommerceTapToMobile(
    private val wrapper: CloudCommerceWrapper = CloudCommerceWrapper()
): TapToMobile() {

    /**
     * Holds the config that the SDK last prepared successfully. It is null before preparation and
     * after clearSession, and in that state isUpdateRequired returns true and processTransaction
     * throws.
     */
    private var config: CloudCommerceConfig? = null
    /**
     * Gates abortTransaction. It is true only from a CardEntryPrompted update until CardTapped, an
     * abort, or the start of the next transaction.
     */
    private var canTerminateTransaction = false

    fun initWithEnvironment(activity: Context) {
        wrapper.initializeSDK(activity)
    }

    /**
     * A new config is built and compared with the stored one using CloudCommerceConfig's equals,
     * so a changed token or merchant setting reports that an update is needed. createConfig can
     * throw a ConfigurationException here.
     */
    override fun isUpdateRequired(properties: ChipDnaMobileProperties, tokenFromServer: String): Boolean {
        if (config == null) return true

        val newConfig = createConfig(properties, tokenFromServer)
        return config != newConfig
    }

    override fun beginConfiguration(context: Context, tokenFromServer: String, properties: ChipDnaMobileProperties) {
        // This local shadows the field, which is why the success callback assigns it through
        // this@CloudCommerceTapToMobile.
        val config = createConfig(properties, tokenFromServer)
        wrapper.prepareSDK(context, config.certificateFingerprint, config.token, config.countryCode,
            config.currencyCode, config.categoryCode, object: ICloudCommercePrepareListener {
                override fun onPrepareFinished(sdkUpgradeResponse: SdkUpgradeResponse) {
                    Timber.d("onPrepareFinished - $sdkUpgradeResponse")
                    // A forced upgrade fails preparation with ApplicationUpdateRequired and leaves
                    // the previously stored config unchanged.
                    if (sdkUpgradeResponse.isForceUpgrade) {
                        onPrepareFinishedCallback?.invoke(false, ConfigurationErrorCode.ApplicationUpdateRequired.errorString)
                    } else {
                        isTokenRefreshed = true
                        this@CloudCommerceTapToMobile.config = config
                        onPrepareFinishedCallback?.invoke(true, null)
                    }
                }

                override fun onPrepareFailed(error: CloudCommerceError) {
                    val errorCode = error.toErrorCode().errorString
                    Timber.w("onPrepareFailed - CloudCommerceError = $error, AbstractChipDnaMobileError = $errorCode")
                    onPrepareFinishedCallback?.invoke(false, errorCode)
                }
            })
    }

    override fun refreshToken(token: String) {
        wrapper.refreshToken(token, object: ICloudCommerceRefreshTokenListener {
            override fun onRefreshSuccess() {
                Timber.d("onRefreshTokenSuccess")
                onRefreshTokenFinishedCallback?.invoke(true, null)
            }

            override fun onRefreshFailed(error: CloudCommerceError) {
                val errorCode = error.toErrorCode().errorString
                Timber.w("onRefreshTokenFailed - CloudCommerceError = $error, AbstractChipDnaMobileError = $errorCode")
                onRefreshTokenFinishedCallback?.invoke(false, errorCode)
            }
        })
    }

    override fun processTransaction(amount: Long, tipAmount: Long, userReference: String, activity: Activity) {
        // Reset before the SDK is called, so an abort is refused until this transaction reaches
        // card entry.
        canTerminateTransaction = false
        updateTransactionProgress(TransactionUpdate.StartingTransaction)

        // Arguments are evaluated left to right after StartingTransaction has already been
        // reported. With no stored config, the currency check throws TransactionException before
        // performTransaction is ever called.
        wrapper.performTransaction(activity, amount, tipAmount, config?.currencyCode ?: throw TransactionException(
            TransactionErrorCode.TerminalConfigurationError
        ), config?.countryCode ?: throw TransactionException(
            TransactionErrorCode.TerminalConfigurationError
        ), userReference, object: ICloudCommerceTransactionListener {
            override fun onTransactionUpdate(transactionUpdate: TransactionUpdate) {
                // Updates other than these two leave the abort flag as it is.
                if (transactionUpdate == TransactionUpdate.CardEntryPrompted) {
                    canTerminateTransaction = true
                } else if (transactionUpdate == TransactionUpdate.CardTapped) {
                    canTerminateTransaction = false
                }

                updateTransactionProgress(transactionUpdate)
            }

            override fun onUserNotification(userNotification: UserNotification) {
                sendUserNotification(userNotification)
            }

            override fun onTransactionError(error: CloudCommerceError) {
                onTransactionComplete(null, null, mutableSetOf(error.toErrorCode()))
            }

            override fun onTransactionFinished(transactionResponse: TransactionResponse) {
                completeTransaction(transactionResponse)
            }
        })
    }

    override fun abortTransaction() {
        Timber.d("abortTransaction - canTerminateTransaction ? $canTerminateTransaction")
        // Aborting outside the card-entry window throws InvalidState and leaves the SDK untouched.
        if (!canTerminateTransaction) {
            throw PaymentDeviceException(PaymentDeviceErrorCode.InvalidState)
        }

        wrapper.abortTransaction()
        canTerminateTransaction = false
        // Completion is reported here directly with MerchantTerminatedTransaction, without waiting
        // for any SDK callback.
        onTransactionComplete(null, null, mutableSetOf<AbstractChipDnaMobileErrorCode>(TransactionErrorCode.MerchantTerminatedTransaction))
    }

    override fun clearSession() {
        Timber.d("clearSession")
        config = null
        wrapper.clearSession()
    }

    private fun completeTransaction(response: TransactionResponse) {
        // One timestamp is shared, so the details and the record carry the same date.
        val now = Date()
        val details = buildTransactionDetails(response, now)
        val record = buildTransactionRecord(details, now, response)
        onTransactionComplete(record, details)
    }

    private fun buildTransactionDetails(response: TransactionResponse, date: Date): TransactionDetails {
        // Only the exact string "APPROVED" counts as approved. Any other outcome, including null,
        // is treated as Declined and yields the UnCommitted state.
        val transactionResult = if (response.transactionOutcome == "APPROVED") TransactionResultEnum.Approved else TransactionResultEnum.Declined
        val amount = requestParameters?.getValue("AMOUNT")
        val details = TransactionDetails(
            amount,
            requestParameters?.getValue("TIP_AMOUNT")?.toLongOrNull() ?: 0L,
            properties?.getCurrency(),
            AmountCalculator.formatAuthCode(response.authorizationCode),
            response.externalReferenceId,
            response.maskedCardNumber,
            response.primaryAccountReference,
            response.applicationPreferredName,
            AmountCalculator.formatDate(date),
            transactionResult,
            if (transactionResult == TransactionResultEnum.Approved) TransactionStateEnum.Committed else TransactionStateEnum.UnCommitted,
            ProcessTypeEnum.CONTACTLESS,
            TransactionTypeEnum.SALE,
            amount
        )

        details.merchantCategory = response.transactionId
        details.level2Data = null
        details.paymentType = PaymentType.TAP_TO_MOBILE
        details.merchantCode = response.cardReference
        details.aid = response.applicationIdentifier
        details.customerReference = response.cardSchemeAccountType
        details.posReference = requestParameters?.getValue("USER_REFERENCE")
        details.panSequenceNumber = response.issueNumber

        // Each of the four tags is added only when its response field is non-null, so the vector
        // may hold anywhere from zero to four entries.
        val tags = Vector<ICCTag>()
        response.terminalVerificationResults?.let { tags.add(ICCTag("0x95", it)) }
        response.issuerApplicationData?.let { tags.add(ICCTag("0x9F10", it)) }
        response.applicationCryptogram?.let { tags.add(ICCTag("0x9F26", it)) }
        response.applicationTransactionCounter?.let { tags.add(ICCTag("0x9F36", it)) }

        details.addIccTags(tags)

        // CDCVM and ONLINE_PIN are mutually exclusive values. Any other cvmAction marks neither
        // verification.
        if (response.cvmAction == "CDCVM") {
            details.markConsumerDeviceVerified()
        }

        if (response.cvmAction == "ONLINE_PIN") {
            details.markPinVerified()
        }

        return details
    }

    private fun buildTransactionRecord(details: TransactionDetails, date: Date, response: TransactionResponse): TransactionRecord {
        val receipt = ReceiptBuilder.create(details)
        // No CardHash is created when the response has no card hash.
        val cardHash = response.cardHash?.let { CardHash(response.cardHash, CardHash.Scope.Platform, CardHash.Source.Platform) }

        val record = TransactionRecord(details.result, details.state, details.authCode, details.transactionType, details.cardEaseReference,
            details.maskedPanEnd, details.cardNumber, details.formattedAmount, details.formattedAmount, AmountCalculator.formatDate(date),
            AmountCalculator.formatTime(date), receipt, cardHash, response.cardReference, details.currency, null)

        record.authCode = requestParameters?.getValue("USER_REFERENCE")

        // A cardSchemeId that does not parse as an integer leaves the field null, and so does a
        // missing one. Otherwise the parsed integer is passed to CardSchemeIdEnum.fromInt.
        record.cardSchemeId = response.cardSchemeId?.toIntOrNull()?.let {
            CardSchemeIdEnum.fromInt(it)
        }

        record.acquirerResponseCode = response.authorizationResponseCode
        return record
    }

    /**
     * Each required value is checked in argument order, and the first null throws its
     * ConfigurationException, so only one error is reported per call.
     */
    private fun createConfig(properties: ChipDnaMobileProperties, tokenFromServer: String) : CloudCommerceConfig {
        return CloudCommerceConfig(
            buildTokenRequestBody(properties) ?: throw ConfigurationException(ConfigurationErrorCode.CertificateFingerprintFormatError),
            tokenFromServer,
            getCountryCode(properties) ?: throw ConfigurationException(ConfigurationErrorCode.CountryCodeFormatError),
            getCurrencyCode(properties) ?: throw ConfigurationException(ConfigurationErrorCode.CurrencyFormatError),
            getCategoryCode(properties) ?: throw ConfigurationException(ConfigurationErrorCode.CurrencyFormatError)
        )
    }

    private fun buildTokenRequestBody(properties: ChipDnaMobileProperties): String? {
        return properties.getCertificateFingerprint()
    }

    private fun getCurrencyCode(properties: ChipDnaMobileProperties): String? {
        // The numeric code is normalised to four characters. For example, "12" is padded to
        // "0012", a four-character code is kept as is, and an empty code or one longer than four
        // characters yields null.
        return properties.getCurrency()?.numericCode?.let {
            when {
                it.isNullOrEmpty() -> null
                it.length == 4 -> it
                it.length < 4 -> it.padStart(4, '0')
                else -> null
            }
        }
    }

    private fun getCategoryCode(properties: ChipDnaMobileProperties): String? {
        // A null account list or an empty one gives null. Otherwise only the first account's
        // category code is used.
        properties.getMerchantAccountList()?.let {
            if (it.merchantAccounts.isEmpty()) {
                return null
            }

            // A category code of "0000" is replaced with "5399"
            return it.merchantAccounts[0]?.merchantDetails?.categoryCodeValue?.let { categoryCode ->
                if (categoryCode == "0000") "5399" else categoryCode
            }
        }

        return null
    }

    private fun getCountryCode(properties: ChipDnaMobileProperties): String? {
        // An explicit country code is preferred. Otherwise the numeric country is converted to an
        // alpha-2 code.
        return properties.getCountryCode() ?: ChipDnaMobileUtils.numericToAlpha2(properties.getCountry())
    }
    
    /**
     * Because this when is used as an expression with no else branch, it must cover every
     * CloudCommerceError subtype. A new subtype therefore fails compilation until it is mapped
     * here.
     */
    private fun CloudCommerceError.toErrorCode() : AbstractChipDnaMobileErrorCode {
        return when(this) {
            is CloudCommerceError.GpsDisabled -> ChipDnaMobileErrorCode.LocationServiceNotEnabled
            is CloudCommerceError.LocationPermissionNotGranted -> ChipDnaMobileErrorCode.LocationPermissionsNotGranted
            is CloudCommerceError.NoGpsSignal -> ChipDnaMobileErrorCode.NoLocationFound
            is CloudCommerceError.CountryNotAllowed -> ChipDnaMobileErrorCode.CurrentCountryNotAllowed

            is CloudCommerceError.AppAttestationFailed -> ConfigurationErrorCode.AttestationFailed
            is CloudCommerceError.DeviceAttestationFailed -> ConfigurationErrorCode.DeviceAttestationFailed
            is CloudCommerceError.DeveloperOptionsEnabled -> ConfigurationErrorCode.DeveloperOptionsEnabled
            is CloudCommerceError.DeveloperModeOrUSBDebuggingEnabled -> ConfigurationErrorCode.DeveloperModeOrUSBDebuggingEnabled
            is CloudCommerceError.CustomROMDetected -> ConfigurationErrorCode.CustomROMDetected
            is CloudCommerceError.RootedDeviceFound -> ConfigurationErrorCode.DeviceRooted
            is CloudCommerceError.EmulatorDetected -> ConfigurationErrorCode.EmulatorDetected
            is CloudCommerceError.NoPatternOrPinSet -> ConfigurationErrorCode.NoPatternOrPinSet
            is CloudCommerceError.USBCableConnectedOrBluetoothEnabled -> ConfigurationErrorCode.USBCableConnectedOrBluetoothEnabled
            is CloudCommerceError.ShowTouchesEnabled -> ConfigurationErrorCode.ShowTouchesEnabled
            is CloudCommerceError.NfcDisabled -> ConfigurationErrorCode.NfcDisabled
            is CloudCommerceError.CameraUsed -> ConfigurationErrorCode.CameraUsed
            is CloudCommerceError.MicrophoneUsed -> ConfigurationErrorCode.MicrophoneUsed
            is CloudCommerceError.NotCurrentDate -> ConfigurationErrorCode.NotCurrentDate

            is CloudCommerceError.AuthenticationError,
            is CloudCommerceError.NoInternetConnection,
            is CloudCommerceError.ServiceUnavailable,
            is CloudCommerceError.GatewayTimeout -> TransactionErrorCode.ServerCommunicationError

            is CloudCommerceError.InternalServerError -> ChipDnaMobileErrorCode.ServerError
            is CloudCommerceError.BadGateway -> ChipDnaMobileErrorCode.GatewayGeneralError

            is CloudCommerceError.BadRequest -> ChipDnaMobileErrorCode.UnsuccessfulHttpRequest
            is CloudCommerceError.InvalidPin -> TransactionErrorCode.PINError
            is CloudCommerceError.TransactionCanceled -> TransactionErrorCode.MerchantTerminatedTransaction

            is CloudCommerceError.TryAgain -> TransactionErrorCode.ChipReadFailure
            is CloudCommerceError.UseOtherCard -> TransactionErrorCode.InvalidCardResponseError
            is CloudCommerceError.AccessDenied -> ChipDnaMobileErrorCode.AccessDenied
            is CloudCommerceError.GenericError -> ChipDnaMobileErrorCode.GeneralError
        }
    }
}
