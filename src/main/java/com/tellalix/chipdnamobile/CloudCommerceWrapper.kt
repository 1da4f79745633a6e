/*
 * Wraps CCSDKWrapper calls for merchant setup, token refresh and card payments, and turns their Rx
 * streams into callbacks on listener interfaces. Each call subscribes on the io scheduler and also
 * observes on it, so listeners are called off the main thread. A payment first runs
 * initiatePayment, then a card read. Each emission of the read can update lastTransactionResponse
 * and is passed on as transaction updates and user notifications, and completion reports the
 * stored response. Every subscription goes into one CompositeDisposable, which abortTransaction
 * and clearSession clear to stop further callbacks.
 */
package com.tellalix.chipdnamobile

import android.app.Activity
import android.content.Context
import com.mastercard.cpos.facade.exception.PaymentException
import com.mastercard.cpos.facade.exception.PosException
import com.mastercard.cpos.facade.model.CposSession
import com.mastercard.cpos.facade.model.InitPaymentRequest
import com.mastercard.cpos.facade.model.MerchantSettingsData
import com.mastercard.cpos.facade.model.PaymentOutcomeResponse
import com.mastercard.cpos.nfc.listener.NfcEventListener
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber

class CloudCommerceWrapper {
    /**
     * Result of the current payment. It is reset at the start of each performTransaction and
     * overwritten by every emission that has a non-empty transactionOutcome, so the latest one
     * wins. finishTransaction reads it when the stream completes.
     */
    private var lastTransactionResponse: TransactionResponse? = null
    /**
     * Holds every subscription made here, including retries. clear() disposes them but leaves the
     * container usable, so later transactions can still add to it.
     */
    private val disposables = CompositeDisposable()

    fun initializeSDK(context: Context) {
        Timber.i("initializing CCSDK - version ${CCSDKWrapper.getVersion()}")
        CCSDKWrapper.initialize(context)
    }

    /**
     * Copies the three codes into MerchantSettingsData and runs prepare in the background. The
     * listener gets exactly one call: onPrepareFinished with the upgrade flags, or onPrepareFailed
     * with the mapped error.
     */
    fun prepareSDK(context: Context, certFingerprint: String, token: String, countryCode: String, currencyCode: String, categoryCode: String, prepareListener: ICloudCommercePrepareListener) {
        Timber.i("prepareSDK countryCode = $countryCode, currencyCode = $currencyCode, categoryCode = $categoryCode")
        val data = MerchantSettingsData()
        data.merchantCountryCode = countryCode
        data.merchantCurrencyCode = currencyCode
        data.merchantCategoryCode = categoryCode
        disposables.add(CCSDKWrapper
            .prepare(context, certFingerprint, token, data)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(
                { cposSession -> handlePrepareSuccess(cposSession, prepareListener) },
                { throwable -> handlePrepareError(throwable, prepareListener) }
            ))
    }

    private fun handlePrepareSuccess(session: CposSession, prepareListener: ICloudCommercePrepareListener) {
        Timber.i("Prepare finished with success, isForceUpgrade = ${session.sdkUpgradeResponse.isForceUpgrade}, isRecommendedUpgrade = ${session.sdkUpgradeResponse.isRecommendedUpgrade}")
        // Only the two upgrade flags of the session are passed on; the session object itself is
        // not kept.
        prepareListener.onPrepareFinished(SdkUpgradeResponse(session.getSdkUpgradeResponse().isForceUpgrade(), session.getSdkUpgradeResponse().isRecommendedUpgrade()))
    }

    private fun handlePrepareError(e: Throwable, prepareListener: ICloudCommercePrepareListener) {
        val cloudCommerceError = e.toCloudCommerceError()
        Timber.e("Prepare finished with error, CloudCommerceError = $cloudCommerceError, Original message: ${e.message}")
        prepareListener.onPrepareFailed(cloudCommerceError)
    }

    fun refreshToken(token: String, refreshListener: ICloudCommerceRefreshTokenListener) {
        Timber.i("refreshToken")
        // The catch only covers a PosException thrown while the chain is being built and
        // subscribed. Errors emitted later go to handleRefreshError. Both paths end in
        // onRefreshFailed.
        try {
            disposables.add(
                CCSDKWrapper
                    .refreshToken(token)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(
                        { sessionId -> handleRefreshSuccess(sessionId, refreshListener) },
                        { throwable -> handleRefreshError(throwable, refreshListener) }
                    )
            )
        } catch (e: PosException) {
            val cloudCommerceError = e.toCloudCommerceError()
            Timber.e("Refresh token failed with error, CloudCommerceError = $cloudCommerceError, Original message: ${e.message}")
            refreshListener.onRefreshFailed(cloudCommerceError)
        }
    }

    private fun handleRefreshSuccess(sessionId: String, refreshListener: ICloudCommerceRefreshTokenListener) {
        Timber.d("Refresh token finished with success, sessionId = $sessionId")
        // The new sessionId is only logged; the listener is told of success without it.
        refreshListener.onRefreshSuccess()
    }

    private fun handleRefreshError(e: Throwable, refreshListener: ICloudCommerceRefreshTokenListener) {
        val cloudCommerceError = e.toCloudCommerceError()
        Timber.e("Refresh token finished with error, CloudCommerceError = $cloudCommerceError, Original message: ${e.message}")
        refreshListener.onRefreshFailed(cloudCommerceError)
    }

    fun performTransaction(activity: Activity,
                           amount: Long,
                           tipAmount: Long,
                           currencyCode: String,
                           countryCode: String,
                           orderId: String,
                           listener: ICloudCommerceTransactionListener
    ) {
        // Reset so that a response from an earlier transaction cannot be reported as this one's
        // result.
        lastTransactionResponse = null
        val request = InitPaymentRequest()
        request.amountAuthorizedNumeric = amount.toAmountAuthorizedNumeric()
        request.tip = tipAmount.toAmountAuthorizedNumeric()
        request.orderId = orderId
        request.transactionCurrencyCode = currencyCode
        // The country travels in configData under the key "country", alongside the currency field.
        request.configData = hashMapOf(Pair("country", countryCode))
        Timber.i("initiatePayment - amountAuthorizedNumeric = ${request.amountAuthorizedNumeric}, tip = ${request.tip}, orderId = $orderId, transactionCurrencyCode = ${request.transactionCurrencyCode}, configData = ${request.configData}")
        val payment = CCSDKWrapper
            .initiatePayment(activity, request)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .flatMapObservable { initiated ->
                if (initiated) {
                    // Initiation returned true, so the card read starts. A false result becomes an
                    // error that subscribeToPayment's error branch maps and reports.
                    performPayment(activity, request, listener)
                } else {
                    Observable.error<PaymentOutcomeResponse>(Exception("Payment initiation failed"))
                }
            }
        // Kept in disposables so that abortTransaction or clearSession can cancel the whole chain.
        disposables.add(subscribeToPayment(payment, activity, request, listener))
    }

    private fun performPayment(activity: Activity, request: InitPaymentRequest, listener: ICloudCommerceTransactionListener): Observable<PaymentOutcomeResponse> {
        Timber.i("performTransaction - amountAuthorizedNumeric = ${request.amountAuthorizedNumeric}, tip = ${request.tip}, transactionCurrencyCode = ${request.getTransactionCurrencyCode()}, configData = ${request.configData}")
        val update = TransactionUpdate.CardEntryPrompted
        // Sent on every call, including each retry after a card error, so the card prompt is shown
        // again before each new read.
        listener.onTransactionUpdate(update)
        return CCSDKWrapper.performTransaction(
            activity,
            request,
            object: NfcEventListener {
                override fun onTagDiscovered() {
                    Timber.d("onTagDiscovered")
                }

                override fun onTagLost() {
                    Timber.d("onTagLost")
                }
            }
        )
    }

    /**
     * Runs one card-read stream. Each emission can update the stored result and is forwarded.
     * TryAgain and UseOtherCard errors start a new read with the same request and listener. Any
     * other error goes to onTransactionError. Completion calls finishTransaction. In Rx, error and
     * completion are exclusive, so a failed read never also reports onTransactionFinished.
     */
    private fun subscribeToPayment(payment: Observable<PaymentOutcomeResponse>, activity: Activity, request: InitPaymentRequest, listener: ICloudCommerceTransactionListener): Disposable {
        return payment
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(
                { response ->
                    Timber.d("Transaction update paymentOutcomeResponse message: ${response.message}, uirdMessageID: ${response.uirdMessageID}")
                    // Emissions without an outcome are progress messages. They leave any earlier
                    // stored response in place.
                    if (!response.transactionOutcome.isNullOrEmpty()) {
                        lastTransactionResponse = response.toTransactionResponse()
                        Timber.d("Transaction update paymentOutcomeResponse message: $lastTransactionResponse")
                    }
                    // A mapping that returns null is dropped, so one emission can produce an
                    // update, a notification, both, or neither.
                    response.mapToTransactionUpdate()?.let { listener.onTransactionUpdate(it) }
                    response.mapToUserNotification()?.let { listener.onUserNotification(it) }
                },
                { throwable ->
                    val error = throwable.toCloudCommerceError()
                    Timber.e("Failed to perform transaction: ${error.errorCode} - Original message: ${throwable.message}")
                    when (error) {
                        // Recoverable card errors start a new card read
                        is CloudCommerceError.TryAgain -> {
                            // The failed stream has already ended, so a fresh subscription is
                            // needed. It joins the same composite so that an abort still cancels
                            // it.
                            disposables.add(subscribeToPayment(performPayment(activity, request, listener), activity, request, listener))
                            listener.onUserNotification(UserNotification.TryCardAgain)
                        }
                        is CloudCommerceError.UseOtherCard -> {
                            disposables.add(subscribeToPayment(performPayment(activity, request, listener), activity, request, listener))
                            listener.onUserNotification(UserNotification.UseOtherCard)
                        }
                        else -> listener.onTransactionError(error)
                    }
                },
                { finishTransaction(listener) }
            )
    }

    private fun finishTransaction(listener: ICloudCommerceTransactionListener) {
        Timber.d("Transaction finished")
        // If the stream completes without any emission that carried an outcome, the listener gets
        // a GenericError instead of onTransactionFinished.
        lastTransactionResponse?.let {
            listener.onTransactionFinished(it)
        } ?: run {
            listener.onTransactionError(CloudCommerceError.GenericError("No transaction response available"))
        }
    }

    fun abortTransaction() {
        try {
            // Disposed before the abort call so that errors or emissions caused by the abort do
            // not reach the listener.
            disposables.clear()
            CCSDKWrapper.abortTransaction()
        } catch (e: PaymentException) {
            // Only PaymentException is caught and logged. Subscriptions are cleared before the
            // abort call either way.
            Timber.w("terminateTransaction failed with ${e.toCloudCommerceError()}")
        }
    }

    fun clearSession() {
        // Done outside the try so subscriptions are dropped even if clearSession throws.
        disposables.clear()
        try {
            CCSDKWrapper.clearSession()
        } catch (e: PosException) {
            Timber.w("clearSession failed with ${e.toCloudCommerceError()}")
        }
    }
}
