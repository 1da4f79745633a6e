package cordova.plugin.hello_world;

/**
 * Gson target for the "check" object (initializeMagtek, processEMV) and the "checkData" text
 * (getSwipeRequestData, getEMVRequestDataForPostAuth): the reader to use and the sale it is for.
 * JSON keys must match these field names.
 */
public class MagtekCheck {
    /** The reader is a tDynamo (it takes swipes during an EMV sale). */
    public boolean isTdynamo;
    /** "USB" for a reader on USB; any other value means Bluetooth LE. */
    public String connectionType;
    /** The reader's address: the Bluetooth address, or the USB device name. */
    public String deviceId;
    /** The sale's total in cents, as a whole number ("1250" is 12.50). */
    public String totalSaleAmountStr;
    /** The gateway the payment service forwards to; "TSYS" refers to payments by reference id, others by token. */
    public String paymentGateWay;
    /** The kind of payment asked of the gateway, for example "SALE" or "AUTHORIZE". */
    public String processType;
}
