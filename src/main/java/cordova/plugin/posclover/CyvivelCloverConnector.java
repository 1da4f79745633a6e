/*
 * Each getPaymentConnector call builds a new PaymentConnector from the given context, account,
 * listener and app id, stores it in the static field in place of any earlier one, and returns it.
 */
package cordova.plugin.posclover;

import android.accounts.Account;
import android.content.Context;

import com.clover.connector.sdk.v3.PaymentConnector;
import com.clover.sdk.v3.connector.IPaymentConnectorListener;

/**
 * Creates and keeps the Clover payment connector.
 */

public class CyvivelCloverConnector {

    private static PaymentConnector paymentConnector;

    public static PaymentConnector getPaymentConnector(Context context, Account cloverAccount, IPaymentConnectorListener paymentConnectorListener, String remoteAppId) {
        paymentConnector = new PaymentConnector(context, cloverAccount, paymentConnectorListener, remoteAppId);
        return paymentConnector;
    }

}
