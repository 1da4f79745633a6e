/*
 * Forwards payment-terminal calls to the CPosSdk singleton, reached through sINSTANCE, without
 * adding logic of its own. Session and token calls go to its posManager, and payment calls go to
 * its paymentManager. The Single and Observable streams come back unchanged, so their threading
 * and error signals are whatever the SDK provides.
 */
package com.tellalix.chipdnamobile

import android.app.Activity
import android.content.Context

import com.mastercard.cpos.facade.CPosSdk
import com.mastercard.cpos.facade.exception.PaymentException
import com.mastercard.cpos.facade.exception.PosException
import com.mastercard.cpos.facade.model.CposSession
import com.mastercard.cpos.facade.model.InitPaymentRequest
import com.mastercard.cpos.facade.model.MerchantSettingsData
import com.mastercard.cpos.facade.model.PaymentOutcomeResponse
import com.mastercard.cpos.nfc.listener.NfcEventListener

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

object CCSDKWrapper {

    fun initialize(context: Context) {
        CPosSdk.sINSTANCE.initialize(context)
    }

    fun prepare(
        context: Context,
        certFingerprint: String,
        token: String,
        merchantSettingsData: MerchantSettingsData
    ): Single<CposSession> {
        return CPosSdk.sINSTANCE.posManager().prepare(
            context,
            certFingerprint,
            token,
            merchantSettingsData
        )
    }

    @Throws(PosException::class)
    fun refreshToken(token: String): Single<String> {
        return CPosSdk.sINSTANCE.posManager().refreshAuthorizationToken(token)
    }

    fun initiatePayment(
        activity: Activity,
        initPaymentRequest: InitPaymentRequest
    ): Single<Boolean> {
        return CPosSdk.sINSTANCE.paymentManager().initiatePayment(activity, initPaymentRequest)
    }

    /**
     * Unlike initiatePayment's single Boolean, this hands back an Observable that can emit several
     * PaymentOutcomeResponse values, and the listener receives the SDK's NFC events.
     */
    fun performTransaction(
        activity: Activity,
        paymentRequest: InitPaymentRequest,
        nfcEventListener: NfcEventListener
    ): Observable<PaymentOutcomeResponse> {
        return CPosSdk.sINSTANCE.paymentManager().performTransaction(
            activity,
            paymentRequest,
            nfcEventListener
        )
    }

    /**
     * The exception is raised directly rather than carried in a stream, so callers need try/catch.
     */
    @Throws(PaymentException::class)
    fun abortTransaction(): Boolean {
        return CPosSdk.sINSTANCE.paymentManager().abortTransaction()
    }

    @Throws(PosException::class)
    fun clearSession() {
        return CPosSdk.sINSTANCE.posManager().clearSession()
    }

    /**
     * Reads the version from the CPosSdk class itself, not through sINSTANCE like the other
     * methods.
     */
    fun getVersion(): String {
        return CPosSdk.version()
    }

}
