package cordova.plugin.hello_world;

/**
 * Gson target for the "voidData" text of voidOrRefundPayment: the earlier payment to void or
 * refund. JSON keys must match these field names.
 */
public class VoidObj {
    public String paymentGateWay;
    /** The gateway's reference of the earlier payment, sent as ReferenceID (TSYS). */
    public String referenceId;
    /** The gateway's token of the earlier payment, sent as Token (other gateways). */
    public String token;
    /** The amount to void or refund, as the gateway writes amounts ("12.50"). */
    public String amount;

    public String getPaymentGateWay() {
        return paymentGateWay;
    }
}
