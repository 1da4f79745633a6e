/*
 * Drives a tap-to-mobile sale from request checks to a reported result, and leaves the device- and
 * provider-specific steps to subclasses through abstract methods. startTransaction validates the
 * request parameters and, when needed, renews or refreshes the in-memory JWT on an IO coroutine.
 * continueTransaction then stores the request and asks the host for an Activity through a
 * RequestActivity callback. The host must then call setActivity, which parses the amounts and user
 * reference and hands them to processTransaction, while onTransactionComplete turns a finished
 * transaction into a register entry and a TransactionResult callback and clears the stored
 * request. Every message to the host goes through ChipDnaMobile.getInstance().handleCallback and
 * is dropped when ChipDnaMobile is not initialized.
 */
package com.tellalix.chipdnamobile

import android.app.Activity
import android.content.Context
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import timber.log.Timber

/**
 * Abstract class that contains some basic internal state and provides interface that needs to be
 * implemented in order support Tap to mobile transactions.
 */
abstract class TapToMobile {
    /**
     * Set to true just before processTransaction runs. It is cleared when processTransaction
     * throws or when onTransactionComplete runs; terminateTransaction does not touch it.
     */
    var isTransactionInProgress = false
        private set
    /**
     * Guards the order of calls: continueTransaction sets it, and setActivity refuses to run
     * unless it is set. setActivity clears it only after every parameter has parsed, so a parse
     * failure leaves it set. terminateTransaction also clears it.
     */
    private var awaitingActivity = false
    /**
     * Set by configure and continueTransaction, and read by onTransactionComplete for the
     * environment, terminal ID and serial number. onTransactionComplete, terminateTransaction and
     * dispose reset it to null.
     */
    protected var properties: ChipDnaMobileProperties? = null
    /**
     * The request that setActivity reads. continueTransaction sets it, and onTransactionComplete
     * and terminateTransaction reset it to null.
     */
    protected var requestParameters: Parameters? = null
    /**
     * In-memory JWT used for configuration updates and token refreshes.
     */
    private var jwtToken: JwtToken? = null
    /**
     * Holds the last callback passed to refreshJwtToken; startTransaction passes one that either
     * continues the transaction or reports the error.
     */
    open var onRefreshTokenFinishedCallback: ((Boolean, String?) -> Unit)? = null
    /**
     * Stored by configure and cleared by dispose; this class itself never invokes it.
     */
    open var onPrepareFinishedCallback: ((Boolean, String?) -> Unit)? = null
    /**
     * Whether the last token refresh succeeded. A new transaction skips the refresh
     * when this is set and the JWT is still valid.
     */
    protected var isTokenRefreshed: Boolean = false
    /**
     * Created on first use inside updateJwt and reused for every later token request.
     */
    private var jwtClient: JwtClient? = null
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope. dispose cancels the
     * scope, and once it is cancelled the body passed to launch in startTransaction never runs.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Taken once when the object is built and used only by onTransactionComplete to insert
     * register entries.
     */
    private val transactionRegistry = ChipDnaDatabase.getInstance()
    /**
     * Indicates if update on user configuration is required.
     * @param[properties] ChipDNA Mobile properties set.
     */
    fun isUpdateRequired(properties: ChipDnaMobileProperties):Boolean {
        // Defaults to true, so a caller with no JWT in memory is always told that an update is
        // needed.
        var result = true

        if (this.jwtToken != null) {
            result = isUpdateRequired(
                    properties,
                    this.jwtToken!!.tokenString
            )
        }
        Timber.d("isUpdateRequired ? $result")

        return result
    }

    /**
     * Implemented in every TapToMobile subclass.
     *
     * @param[properties] ChipDNA Mobile properties set.
     * @param[storedJwt] token will be matched to config data.
     */
    abstract fun isUpdateRequired(properties: ChipDnaMobileProperties, storedJwt: String): Boolean

    /**
     * Check if JWT token is expired.
     * @param[sendConfigUpdate] config update to be sent.
     */
    fun isJwtExpired(sendConfigUpdate: Boolean): Boolean {
        // With no JWT in memory the result stays true, which makes startTransaction fetch a new
        // token through updateJwt.
        var result = true

        // The configuration-update callback is optional: startTransaction passes false so that its
        // check stays silent.
        if (sendConfigUpdate) {
            sendConfigurationUpdate("CHECKING_TAP_TO_MOBILE_CONFIGURATION")
        }
        if (this.jwtToken != null) {
            result = this.jwtToken!!.isExpired()
        }
        Timber.d("isJwtExpired ? $result")

        return result
    }

    /**
     * Configure tap to mobile based on provided mobile properties.
     * @param[context] application context
     * @param[properties] ChipDNA Mobile Properties
     * @param[onPrepareFinishedCallback] is fired when process is done or it yields an error.
     */
    fun configure(context: Context, properties: ChipDnaMobileProperties, onPrepareFinishedCallback: (Boolean, String?) -> Unit) {
        Timber.d("configure")

        this.properties = properties
        this.onPrepareFinishedCallback = onPrepareFinishedCallback

        // Without a JWT this does nothing more than store the properties and callback. The
        // subclass's beginConfiguration only runs once a token exists.
        if (this.jwtToken != null) {
            sendConfigurationUpdate("UPDATING_TAP_TO_MOBILE_CONFIGURATION")
            beginConfiguration(context, jwtToken!!.tokenString, properties)
        }
    }

    /**
     * Validates the transaction request, refreshes the JWT token when needed
     * and then requests an activity for the transaction.
     * @param[newRequestParameters] transaction parameters set
     * @param[properties] ChipDNA Mobile properties
     */
    @Throws(TransactionException::class, ConfigurationException::class)
    fun startTransaction(newRequestParameters: Parameters?, properties: ChipDnaMobileProperties?) {
        // Checks run in a fixed order, and the first one that fails decides the exception. For
        // example, a request missing both AMOUNT and a currency gets AmountMissing, not
        // CurrencyNotFound.
        if(newRequestParameters == null || properties == null){
            throw TransactionException(TransactionErrorCode.InvalidData)
        }

        // Only the exact string "False" is rejected; a missing value or any other value passes.
        if (newRequestParameters.getValue("AUTO_CONFIRM") == "False") {
            Timber.i("Auto Confirm is ignored, this is always set to true for Tap to mobile transactions")
            throw TransactionException(TransactionErrorCode.AutoConfirmRequired)
        }

        // A missing TRANSACTION_TYPE also fails here, because null is not equal to "SALE".
        if (newRequestParameters.getValue("TRANSACTION_TYPE") != "SALE") {
            Timber.i("Only sale transaction type is supported")
            throw TransactionException(TransactionErrorCode.TransactionTypeNotSupported)
        }

        if (newRequestParameters.getValue("AMOUNT") == null) {
            throw TransactionException(TransactionErrorCode.AmountMissing)
        }else if (properties.getCurrency() == null) {
            throw ConfigurationException(ConfigurationErrorCode.CurrencyNotFound)
        }

        // These three tipping values each map to their own configuration error.
        when(newRequestParameters.getValue("TIPPING_TYPE")){
            "ON_DEVICE_TIPPING" -> throw ConfigurationException(ConfigurationErrorCode.OnDeviceTippingNotSupported)
            "END_OF_DAY" -> throw ConfigurationException(ConfigurationErrorCode.EndOfDayTippingNotSupported)
            "BOTH" -> throw ConfigurationException(ConfigurationErrorCode.GratuityNotSupported)
        }

        // Any other non-null TIPPING_TYPE is rejected, so the only value that gets past this point
        // is an absent one.
        if ((newRequestParameters.getValue("TIPPING_TYPE") != null)) {
            throw TransactionException(TransactionErrorCode.TippingTypeInvalid)

        }

        // Only the exact string "True" triggers the error, and the same holds for
        // DELAY_ONLINE_PROCESSING below.
        if(newRequestParameters.getValue("PAN_KEY_ENTRY") == "True") {
            throw ConfigurationException(ConfigurationErrorCode.PANKeyEntryTransactionsNotSupported)
        }

        if(newRequestParameters.getValue("DELAY_ONLINE_PROCESSING") == "True") {
            throw TransactionException(TransactionErrorCode.DelayOnlineProcessingNotSupported)
        }

        if(newRequestParameters.getValue("DYNAMIC_TIPPING_AMOUNTS") != null ||
            newRequestParameters.getValue("DYNAMIC_TIPPING_PERCENTAGES") != null)
        {
            throw TransactionException(TransactionErrorCode.DynamicTippingNotSupported)
        }

        // The amount must be a whole number of minor units: "1050" passes, while "10.50" or
        // "1,050" gives AmountInvalid. The parsed value is discarded; setActivity parses it again.
        newRequestParameters.getValue("AMOUNT")
            ?.toLongOrNull() ?: throw TransactionException(TransactionErrorCode.AmountInvalid)

        val tipStr = newRequestParameters.getValue("TIP_AMOUNT")
        // A null or empty tip skips both checks. Otherwise merchant tipping must be enabled before
        // the value is parsed, so "abc" with tipping disabled gives MerchantTippingNotSupported
        // rather than TipAmountInvalid.
        if(!tipStr.isNullOrEmpty()){
            if(!properties.isTippingEnabled()){
                throw ConfigurationException(ConfigurationErrorCode.MerchantTippingNotSupported)
            }
            tipStr.toLongOrNull() ?: throw TransactionException(TransactionErrorCode.TipAmountInvalid)
        }

        // The initialization check comes last, so a badly formed request is rejected even when
        // ChipDnaMobile is not initialized.
        if(!ChipDnaMobile.isInitialized()) {
            throw ConfigurationException(ConfigurationErrorCode.InitializationRequired)

        }

        // Passing false keeps the configuration-update callback from being sent during this check.
        val shouldRefreshToken = isJwtExpired(false)
        // A refresh runs either when the token has expired or when the last refresh did not
        // succeed. Only when both are fine does the transaction continue on the calling thread.
        if(shouldRefreshToken || !(isTokenRefreshed)) {
            // From this point the method returns before the refresh finishes, and the caller
            // learns the outcome only through the RequestActivity or TransactionResult callbacks.
            coroutineScope.launch(Dispatchers.IO) {
                try {
                    // updateJwt blocks this IO thread until the token request returns. An
                    // exception it raises (for example, a missing client ID) lands in the catch
                    // below and is reported as a transaction error.
                    if(shouldRefreshToken) {
                        // Renew the JWT token:
                        updateJwt(properties)
                    }
                    // If jwtToken is still null here, refreshToken is never called and nothing in
                    // this class invokes this callback.
                    refreshJwtToken { success, errorData ->
                        if (success) {
                            isTokenRefreshed = true
                            continueTransaction(properties, newRequestParameters)
                        }
                        else {
                            // Report the refresh failure as a transaction result:
                            isTokenRefreshed = false
                            if(ChipDnaMobile.isInitialized()) {
                                val errorResponseParams = Parameters()
                                errorResponseParams.addError(errorData)
                                ChipDnaMobile.getInstance().handleCallback(
                                        ListenerCallback(
                                                ListenerCallback.CallbackType.TransactionResult,
                                                errorResponseParams
                                        )
                                )
                            }
                        }
                    }
                } catch (e: ChipDnaMobileException) {
                    // The flag is reset so that the next startTransaction tries the refresh again.
                    isTokenRefreshed = false
                    if(ChipDnaMobile.isInitialized()) {
                        val errorResponseParams = Parameters()
                        errorResponseParams.addError(e.chipDnaMobileErrorCode.errorString)
                        ChipDnaMobile.getInstance().handleCallback(
                                ListenerCallback(
                                        ListenerCallback.CallbackType.TransactionResult,
                                        errorResponseParams
                                )
                        )
                    }
                }
            }
        }
        else {
            continueTransaction(properties, newRequestParameters)
        }
    }

    /**
     * Hands control back to the host: after storing the request it sends RequestActivity with no
     * parameters and waits for setActivity. If ChipDnaMobile is not initialized, the flag and
     * request are still stored but no request goes out.
     */
    private fun continueTransaction(newProperties: ChipDnaMobileProperties, newRequestParameters: Parameters) {
        awaitingActivity = true
        properties = newProperties
        requestParameters = newRequestParameters
        if(ChipDnaMobile.isInitialized()) {
            ChipDnaMobile.getInstance().handleCallback(ListenerCallback(ListenerCallback.CallbackType.RequestActivity, null))
        }
    }

    /**
     * Implemented in every TapToMobile subclass.
     *
     * Abort transaction if any in progress.
     */
    @Throws(PaymentDeviceException::class)
    internal abstract fun abortTransaction()

    /**
     * Implemented in every TapToMobile subclass.
     *
     * Configuration refresh.
     * @param[applicationContext] application context
     * @param[storedJwt] stored JWT token string
     * @param[properties] mobile properties to be used in order to refresh / check if refresh is needed
     */
    abstract fun beginConfiguration(applicationContext: Context, storedJwt: String, properties: ChipDnaMobileProperties)

    /**
     * Implemented in every TapToMobile subclass.
     */
    abstract fun refreshToken(storedJwt: String)

    /**
     * Implemented in every TapToMobile subclass.
     *
     * Trigger tap to mobile transaction.
     * @param[amount] total amount (in minor units) with the tip amount included.
     * @param[tipAmount] tip amount
     * @param[userReference] our sale user reference
     */
    @Throws(TransactionException::class)
    abstract fun processTransaction(amount: Long, tipAmount: Long, userReference: String, activity: Activity)

    /**
     * Activity is needed in order to trigger Payment activity for TTM.
     * @param[activity] is used for communication with Payment wallet/application.
     */
    @Throws(ConfigurationException::class, PaymentDeviceException::class)
    fun setActivity(activity: Activity?) {
        // The three checks below throw straight to the caller. Failures inside the try block are
        // instead reported as a TransactionResult error callback and are not rethrown.
        Timber.d("setActivity")

        if (!awaitingActivity) {
            throw PaymentDeviceException(PaymentDeviceErrorCode.InvalidState)
        }

        if(!ChipDnaMobile.isInitialized()) {
            throw ConfigurationException(ConfigurationErrorCode.InitializationRequired)
        }

        if (activity === null || activity.isFinishing || activity.isDestroyed) {
            throw ConfigurationException(ConfigurationErrorCode.InvalidActivity)
        }

        var amount = 0L
        var tipAmount = 0L
        var userReference = ""
        var amountValue = ""

        try{
            // If no request is stored, the trailing elvis throws InvalidData, which is then
            // reported through the callback.
            requestParameters?.let { parameters ->
                parameters.getValue("AMOUNT")
                    ?.let { value ->
                        amountValue = value
                        value.toLongOrNull()?.let { n ->
                            amount = n
                        } ?: throw TransactionException(TransactionErrorCode.AmountInvalid)
                    } ?: throw TransactionException(TransactionErrorCode.AmountMissing)

                // A missing tip leaves tipAmount at 0; a tip that is present but does not parse
                // gives TipAmountInvalid.
                parameters.getValue("TIP_AMOUNT")
                    ?.let { value ->
                        value.toLongOrNull()?.let { n ->
                            tipAmount = n
                        } ?: throw TransactionException(TransactionErrorCode.TipAmountInvalid)
                    }

                var totalAmount = amount
                // The raw amount string and the parsed tip go to AmountCalculator, and its string
                // result must parse as a Long, otherwise the transaction fails with AmountInvalid.
                val totalAmountStr = AmountCalculator.calculateTotalAmount(amountValue, tipAmount)
                totalAmountStr.toLongOrNull()?.let { totalAmt ->
                    totalAmount = totalAmt
                } ?: throw TransactionException(TransactionErrorCode.AmountInvalid)

                // USER_REFERENCE is required at this stage even though startTransaction never
                // checks it.
                parameters.getValue("USER_REFERENCE")
                        ?.let { value -> userReference = value }
                        ?: throw TransactionException(TransactionErrorCode.UserReferenceMissing)
                // This is cleared only after all parsing has succeeded, so a second setActivity
                // call is rejected with InvalidState only once processing has actually begun.
                awaitingActivity = false

                isTransactionInProgress = true
                try {
                    // The flag is reset before rethrowing so that a failed start does not leave a
                    // transaction marked as in progress.
                    processTransaction(totalAmount, tipAmount, userReference, activity)
                } catch (e: Exception) {
                    isTransactionInProgress = false
                    throw e
                }
            } ?: throw TransactionException(TransactionErrorCode.InvalidData)
        } catch (e: TransactionException) {
            sendTransactionError(e)
        } catch (e: Exception) {
            // Any non-TransactionException, including one from processTransaction, is reported to
            // the host as TransactionAbortedError.
            sendTransactionError(TransactionException(TransactionErrorCode.TransactionAbortedError))
        }
    }

    /**
     * Activity is removed, this stops all operations and sets every flag to their defaults.
     */
    @Throws(PaymentDeviceException::class)
    fun terminateTransaction() {
        Timber.d("terminateTransaction")

        // abortTransaction runs first; if it throws, properties, requestParameters and
        // awaitingActivity keep their values.
        abortTransaction()
        properties = null
        requestParameters = null
        awaitingActivity = false
    }

    /**
     * Destroy all assets - once this triggered you won't be able to continue using any operation.
     *
     */
    fun dispose() {
        Timber.d("dispose")

        properties = null
        onPrepareFinishedCallback = null
        jwtToken = null
        // After cancellation, startTransaction's refresh path can no longer run, so the object
        // should not be reused.
        coroutineScope.cancel()
        // Subclass cleanup runs last, after the shared state and the JWT have already been
        // dropped.
        clearSession()
    }

    /**
     * Implemented in every TapToMobile subclass.
     */
    abstract fun clearSession()

    /**
     * Builds the token request body from the properties and blocks until JwtClient returns a new
     * token, which replaces jwtToken. ChipDnaMobileException from buildTokenRequestBody propagates
     * to the caller.
     */
    @Throws(ChipDnaMobileException::class)
    fun updateJwt(properties: ChipDnaMobileProperties) {
        // runBlocking makes the call synchronous, so callers (startTransaction's coroutine) see
        // the new token as soon as this returns.
        runBlocking(Dispatchers.IO) {
            Timber.i("TapToMobile update JWT - started")
            if (jwtClient == null) {
                jwtClient = JwtClient()
            }

            jwtClient?.let {
                jwtToken = jwtClient!!.sendFormURLEncodedRequest(buildTokenRequestBody(properties), properties.getJwtExpiryPadding())

                Timber.i("TapToMobile updated JWT token")
            }
        }
    }

    /**
     * Stores the callback and passes the current token string to the subclass's refreshToken. With
     * no token, the callback is stored but refreshToken is not called.
     */
    internal fun refreshJwtToken(onRefreshTokenFinishedCallback: (Boolean, String?) -> Unit) {
        this.onRefreshTokenFinishedCallback = onRefreshTokenFinishedCallback

        this.jwtToken?.let {
            this.refreshToken(it.tokenString)
        }
    }

    /**
     * Each override wins only when it is non-empty. For example, an override of "" with a client
     * ID of "abc" gives "abc", and when both are empty the method throws ClientIdMissing. The
     * client ID is checked before the secret.
     */
    private fun buildTokenRequestBody(properties: ChipDnaMobileProperties): Map<String, String> {
        var overRiddenClientId = properties.getClientIdOverride()

        if (overRiddenClientId.isNullOrEmpty()) {
            overRiddenClientId = properties.getClientId()
        }
        else {
            Timber.d("Will use Client ID override")
        }

        if (overRiddenClientId.isNullOrEmpty()) {
            throw ChipDnaMobileException(ChipDnaMobileErrorCode.ClientIdMissing)
        }

        var overRiddenClientSecret = properties.getClientSecretOverride()

        if (overRiddenClientSecret.isNullOrEmpty()) {
            overRiddenClientSecret = properties.getClientSecret()
        }
        else {
            Timber.d("Will use Client secret override")
        }

        if (overRiddenClientSecret.isNullOrEmpty()) {
            throw ChipDnaMobileException(ChipDnaMobileErrorCode.ClientSecretMissing)
        }
        return JwtUtils.createRequestBodyMap(properties.getTokenUrl(), properties.getApiKey(), overRiddenClientId,
                overRiddenClientSecret, properties.getSerialNumber(), properties.getJwtExpiryTime())
    }

    /**
     * Returns quietly when ChipDnaMobile is not initialized, so configuration messages are lost
     * rather than queued.
     */
    private fun sendConfigurationUpdate(message: String) {
        if(!ChipDnaMobile.isInitialized()) {
            return
        }

        val additionalParameters = Parameters()
        additionalParameters.add("CONFIGURATION_UPDATE", message)
        ChipDnaMobile.getInstance().handleCallback(ListenerCallback(ListenerCallback.CallbackType.ConfigurationUpdate, additionalParameters))
    }

    protected fun updateTransactionProgress(transactionUpdate: TransactionUpdate) {
        if(ChipDnaMobile.isInitialized()) {
            val updateParams = Parameters()
            updateParams.add("TRANSACTION_UPDATE", transactionUpdate.value)
            ChipDnaMobile.getInstance().handleCallback(
                    ListenerCallback(
                            ListenerCallback.CallbackType.ProcessUpdate,
                            updateParams
                    )
            )
        }
    }

    /**
     * RESPONSE_REQUIRED is sent as "False", which marks the notification as informational for the
     * host.
     */
    protected fun sendUserNotification(userNotification: UserNotification) {
        if(ChipDnaMobile.isInitialized()) {
            val notificationParams = Parameters()
            notificationParams.add("RESPONSE_REQUIRED", "False")
            notificationParams.add("USER_NOTIFICATION", userNotification.value)

            val chipDna = ChipDnaMobile.getInstance()
            chipDna.handleCallback(
                    ListenerCallback(ListenerCallback.CallbackType.UserNotification, notificationParams)
            )
        }
    }

    /**
     * Builds the TransactionResult parameters and, when a response exists, a register entry for
     * the database. errorSet gets a fresh set on each call when it is omitted, and a failed
     * database insert adds its error code to it instead of throwing.
     */
    internal fun onTransactionComplete(
            sourceResponse: TransactionRecord?,
            sourceDetails: TransactionDetails?,
            errorSet: MutableSet<AbstractChipDnaMobileErrorCode> = mutableSetOf()
    ) {
        Timber.i("~transaction complete, state: ${sourceDetails?.getState()}")

        // This is cleared first, so the flag is reset even when sourceResponse is null and only
        // errors are reported.
        isTransactionInProgress = false

        val rspParams = Parameters()
        sourceResponse?.let { response ->
            // Prepare a registry entry for the current transaction:
            val registerEntry = TransactionRegisterEntry()
            registerEntry.setUserReference(response.getAuthCode())
            registerEntry.setAmount(sourceDetails?.getFormattedAmount())
            registerEntry.setGratuity(sourceDetails?.getAmount()?.toString() ?: "0")
            registerEntry.setDateTime(DateUtil.formatHyphenDate(Date()))

            // Live takes precedence over dev, and when properties is null both checks are false,
            // which gives "STAGING".
            registerEntry.setEnvironment(
                    if (properties?.isLiveEnvironment() == true) {
                        "LIVE"
                    }
                    else if (properties?.isDevEnvironment() == true) {
                        "DEV"
                    }
                    else {
                        "STAGING"
                    }
            )

            registerEntry.setCurrency(response.getCurrency())
            registerEntry.setTransactionType(TransactionRegisterEntry.TransactionType.Sale)
            registerEntry.setCompletionDetails(buildCompletionDetails(sourceDetails))
            registerEntry.setTerminalId(properties?.getTerminalId())
            registerEntry.setSerialNumber(properties?.getSerialNumber())

            sourceDetails?.setCardHashes(response.getCardHash()?.let { listOf(it) })
            sourceDetails?.setMerchantCode(response.getReceiptText())
            registerEntry.setTransactionDetails(sourceDetails)

            // Results other than Approved or Declined send an empty TRANSACTION_RESULT and leave
            // the register entry's result unset.
            val transactionResult = when (response.getResult()) {
                TransactionResultEnum.Approved -> {
                    registerEntry.setResult(TransactionRegisterEntry.TransactionResult.Approved)
                    "APPROVED"
                }
                TransactionResultEnum.Declined -> {
                    registerEntry.setResult(TransactionRegisterEntry.TransactionResult.Declined)
                    "DECLINED"
                }
                else -> ""
            }
            rspParams.add("TRANSACTION_RESULT", transactionResult)

            // The same pattern applies to the state: unmatched states send an empty string and set
            // no register state.
            val transactionState = when (response.getTransactionState()) {
                TransactionStateEnum.Committed -> {
                    registerEntry.setTransactionState(TransactionRegisterEntry.TransactionState.Confirmed)
                    "COMMITTED"
                }
                TransactionStateEnum.UnCommitted -> {
                    registerEntry.setTransactionState(TransactionRegisterEntry.TransactionState.Authorised)
                    "UNCOMMITTED"
                }
                TransactionStateEnum.Void -> {
                    registerEntry.setTransactionState(TransactionRegisterEntry.TransactionState.Voided)
                    "VOIDED"
                }
                else -> ""
            }
            rspParams.add("TRANSACTION_STATE", transactionState)

            response.getTransactionGuid()?.let { rspVal -> if (rspVal.isNotEmpty()) rspParams.add("AUTH_CODE", rspVal) }
            rspParams.add("TRANSACTION_TYPE", "SALE")
            response.getCardEaseReference()?.let { rspVal -> if (rspVal.isNotEmpty()) rspParams.add("CARD_EASE_REFERENCE", rspVal) }
            response.getTransactionDate()?.let { rspVal -> if (rspVal.isNotEmpty()) rspParams.add("MASKED_PAN", rspVal) }
            response.getTransactionTime()?.let { rspVal -> if (rspVal.isNotEmpty()) rspParams.add("PAR", rspVal) }
            response.getMerchantId()?.let { rspVal -> if (rspVal.isNotEmpty()) rspParams.add("CARD_HOLDER_FIRST_NAME", rspVal) }
            response.getTerminalId()?.let { rspVal -> if (rspVal.isNotEmpty()) rspParams.add("CARD_HOLDER_LAST_NAME", rspVal) }
            rspParams.add("AMOUNT", response.getAmount())
            response.getDateTime()?.let { rspVal2 -> if (rspVal2.isNotEmpty()) {
                rspParams.add("DATE_TIME_FORMAT", "dd/MM/yyyy HH:mm:ss")
                rspParams.add("TRANSACTION_DATE_TIME", rspVal2)
            }
            }

            response.getDateTimeUtc()?.let { rspVal2 -> if (rspVal2.isNotEmpty()) {
                rspParams.add("DATE_TIME_FORMAT", "dd/MM/yyyy HH:mm:ss")
                rspParams.add("TRANSACTION_DATE_TIME_UTC", rspVal2)
            }
            }
            // Add entries relating to the receipt data:
            // Build a receipt builder object that will allow us to pick out the various receipt data
            // elements supported by the SDK wrapper:
            val receiptBuilder = ReceiptBuilder.create(sourceDetails)
            // Receipt style fields:
            val receiptFields = receiptBuilder.getFields()
            // The receipt keys are added only when the builder found at least one field.
            if (receiptFields.isNotEmpty()) {
                rspParams.add("RECEIPT_DATA", ChipDnaMobileSerializer.serializeReceiptData(receiptBuilder.getFields()))
                rspParams.add("PREFORMATTED_MERCHANT_RECEIPT", receiptBuilder.getText(true))
                rspParams.add("PREFORMATTED_CUSTOMER_RECEIPT", receiptBuilder.getText(false))
            }
            // Transaction identifiers:
            sourceDetails?.getMerchantCategory()?.takeIf { it.isNotEmpty() }?.let { category ->
                rspParams.add("TRANSACTION_ID", category)
            }

            response.getCardHash()?.hash?.takeIf { it.isNotEmpty() }?.let {
                rspParams.add("CARD_HASH_COLLECTION", ChipDnaMobileSerializer.serializeCardHashes(listOf(response.getCardHash())))
            }

            response.getReceiptText()?.takeIf { it.isNotEmpty() }?.let {
                rspParams.add("CARD_REFERENCE", it)
            }

            response.getAuthCode()?.takeIf { it.isNotEmpty() }?.let {
                rspParams.add("USER_REFERENCE", it)
            }

            // The currency is dropped for account-verification transactions, so CURRENCY appears
            // only for other types.
            response.getCurrency()?.let { currencyValue ->
                var currency: Currency? = currencyValue
                if (sourceResponse?.getTransactionType() === TransactionTypeEnum.ACCOUNT_VERIFICATION) {
                    currency = null
                }
                currency?.let { currencyValue -> rspParams.add("CURRENCY", currencyValue.charCode) }
            }

            response.getCardSchemeId()?.let { schemeId ->
                rspParams.add("CARD_SCHEME_ID", schemeId.toString())
            }

            response.getAcquirerResponseCode()?.takeIf { it.isNotEmpty() }?.let {
                rspParams.add("ACQUIRER_RESPONSE_CODE", it)
            }

            response.getCardToken()?.let {
                rspParams.add("EXPIRY_DATE", it)
            }

            // Write the fully populated register entry to the database:
            try {
                // A storage failure does not stop the result from being reported: its error code
                // joins errorSet and is added to the callback below.
                this.transactionRegistry.insertTransaction(registerEntry)
            }
            catch (chipDnaDbEx: ChipDnaMobileException) {
                chipDnaDbEx.printStackTrace()
                errorSet.add(chipDnaDbEx.chipDnaMobileErrorCode)
                Timber.e("Failed to store registry entry [userRef=${registerEntry.getUserReference()}, error=${chipDnaDbEx.chipDnaMobileErrorCode.errorString}]")
            }
        }
        // Add any errors that may have occurred:
        if (!errorSet.isNullOrEmpty()) {
            for (err in errorSet) {
                rspParams.addError(err.errorString)
            }
        }
        // Report the transaction result:
        if(ChipDnaMobile.isInitialized()) {
            ChipDnaMobile.getInstance().handleCallback(
                    ListenerCallback(ListenerCallback.CallbackType.TransactionResult, rspParams)
            )
        }
        requestParameters = null
        properties = null
    }

    /**
     * Builds a confirmation-type CompletionDetails that takes the masked PAN end and merchant name
     * from the details, and leaves terminal properties, card hashes and category null.
     */
    private fun buildCompletionDetails(transactionDetails: TransactionDetails?): CompletionDetails {
        val compDetails = CompletionDetails()
        compDetails.setPinPadTerminalProperties(null)
        compDetails.setMaskedPanEnd(transactionDetails?.getMaskedPanEnd())
        transactionDetails?.getCardEaseReference()?.let { mn -> compDetails.setMerchantName(mn) }
        compDetails.setCompletionDetailsType(TransactionRegisterEntry.CompletionDetailsType.Conf)
        compDetails.setCardHashes(null)
        compDetails.setMerchantCategory(null)
        return compDetails
    }

    /**
     * Turns a TransactionException into a TransactionResult error callback carrying its error
     * string. Nothing is sent when ChipDnaMobile is not initialized.
     */
    private fun sendTransactionError(exception: TransactionException) {
        if(ChipDnaMobile.isInitialized()) {
            val errorResponseParams = Parameters()
            errorResponseParams.addError(exception.getErrorCode().errorString)
            ChipDnaMobile.getInstance().handleCallback(
                ListenerCallback(
                    ListenerCallback.CallbackType.TransactionResult,
                    errorResponseParams
                )
            )
        }
    }

    companion object {
        /**
         * Get new TapToMobile instance
         * @param[context] application context
         * @return [TapToMobile] TapToMobile instance
         */
        @JvmStatic
        @Throws(ChipDnaMobileException::class)
        fun getNewTapToMobile(context: Context): TapToMobile {
            // This always builds a CloudCommerceTapToMobile and initializes it with the given
            // context before returning it; any ChipDnaMobileException from that step reaches the
            // caller.
            return CloudCommerceTapToMobile().apply { initWithEnvironment(context) }
        }
    }
}
