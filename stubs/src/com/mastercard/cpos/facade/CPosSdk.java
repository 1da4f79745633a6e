/*
 * Stand-in for the tap-to-phone payment SDK (no registry serves it): only the members the project
 * calls. There is no NFC reader here, so a payment ends with the SDK's error for that.
 */
package com.mastercard.cpos.facade;

import android.app.Activity;
import android.content.Context;

import com.mastercard.cpos.facade.exception.PaymentException;
import com.mastercard.cpos.facade.exception.PosException;
import com.mastercard.cpos.facade.model.CposSession;
import com.mastercard.cpos.facade.model.InitPaymentRequest;
import com.mastercard.cpos.facade.model.MerchantSettingsData;
import com.mastercard.cpos.facade.model.PaymentOutcomeResponse;
import com.mastercard.cpos.nfc.listener.NfcEventListener;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

public class CPosSdk {
    public static final CPosSdk sINSTANCE = new CPosSdk();

    private Context context;
    private CposSession session;
    private String token;
    private final PosManager posManager = new PosManager();
    private final PaymentManager paymentManager = new PaymentManager();

    public static String version() {
        // A fixed value in this stub, not the SDK's own version.
        return "0.0.0";
    }

    public void initialize(Context context) {
        this.context = context;
    }

    public PosManager posManager() {
        return posManager;
    }

    public PaymentManager paymentManager() {
        return paymentManager;
    }

    public class PosManager {
        public Single<CposSession> prepare(Context ctx, String certificateFingerprint, String authorizationToken, MerchantSettingsData settings) {
            if (context == null) {
                return Single.error(new PosException("SDK_NOT_INITIALIZED"));
            }
            token = authorizationToken;
            session = new CposSession(settings);
            return Single.just(session);
        }

        public Single<String> refreshAuthorizationToken(String newToken) throws PosException {
            if (session == null) {
                throw new PosException("NO_SESSION");
            }
            token = newToken;
            return Single.just(newToken);
        }

        public void clearSession() throws PosException {
            session = null;
            token = null;
        }
    }

    public class PaymentManager {
        public Single<Boolean> initiatePayment(Activity activity, InitPaymentRequest request) {
            return Single.just(session != null && request != null);
        }

        public Observable<PaymentOutcomeResponse> performTransaction(Activity activity, InitPaymentRequest request, NfcEventListener listener) {
            // This stub always fails with NFC_NOT_AVAILABLE and never reads a card, whereas the
            // SDK runs the contactless transaction and emits its outcome.
            return Observable.error(new PaymentException("NFC_NOT_AVAILABLE"));
        }

        public boolean abortTransaction() throws PaymentException {
            return session != null;
        }
    }
}
