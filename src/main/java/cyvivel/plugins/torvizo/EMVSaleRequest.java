/*
 * Holds the options for one card sale, copied from the JSON data of a web-layer call into private
 * fields that the rest of the package reads back through getters. The constructor assigns every
 * value once through its setter. Amounts, tip, port and identifiers stay strings exactly as sent,
 * with no parsing or range checks.
 */
package cyvivel.plugins.torvizo;

import com.getcapacitor.JSObject;

import org.json.JSONException;

public class EMVSaleRequest {
    private String operationMode;
    private String merchantId;
    private String sequenceNo;
    /**
     * The amount is kept as text, so a value such as "12.50" is passed on unchanged and this class
     * does no numeric validation.
     */
    private String amount;
    private String tip;
    private String secureDevice;
    private String ipAddress;
    private String port;
    private String packageId;
    private String invoiceNo;
    private boolean token;
    /**
     * Filled from the JSON key manual and read back through getManual, despite the field's
     * spelling.
     */
    private boolean manaul;
    private boolean debit;
    private boolean includeTip;

    /**
     * Any JSONException raised while reading the data propagates to the caller, so a request
     * object is built only when every read succeeds.
     */
    EMVSaleRequest(JSObject jsObject) throws JSONException {
        String merchantId = jsObject.getString("merchantId");
        String secureDevice = jsObject.getString("secureDevice");
        String ipAddress = jsObject.getString("ipAddress");
        String port = jsObject.getString("port");
        String sequenceNo = jsObject.getString("sequenceNo");
        String packageId = jsObject.getString("packageId");
        String operationMode = jsObject.getString("operationMode");
        String amount = jsObject.getString("amount");
        String tip = jsObject.getString("tip");
        String invoiceNo = jsObject.getString("invoiceNo");
        // manual and token have no has() guard, unlike debit and includeTip below.
        boolean manaul = jsObject.getBoolean("manual");
        boolean token = jsObject.getBoolean("token");
        // The has() guard makes debit optional. When the key is absent, the short-circuit skips
        // getBoolean and the flag is false. includeTip works the same way.
        boolean debit = jsObject.has("debit") && jsObject.getBoolean("debit");
        boolean includeTip = jsObject.has("includeTip") && jsObject.getBoolean("includeTip");


        // The setters only assign, so the order of these calls doesn't affect the result.
        setAmount(amount);
        setMerchantId(merchantId);
        setSecureDevice(secureDevice);
        setIpAddress(ipAddress);
        setPort(port);
        setSequenceNo(sequenceNo);
        setPackageId(packageId);
        setOperationMode(operationMode);
        setTip(tip);
        setIncludeTip(includeTip);
        setInvoiceNo(invoiceNo);
        setToken(token);
        setManaul(manaul);
        setDebit(debit);
    }

    public void setManaul(boolean manaul) {
        this.manaul = manaul;
    }

    public void setDebit(boolean debit) {
        this.debit = debit;
    }
    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setSecureDevice(String secureDevice) {
        this.secureDevice = secureDevice;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setToken(boolean token) {
        this.token = token;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public void setOperationMode(String operationMode) {
        this.operationMode = operationMode;
    }

    public void setSequenceNo(String sequenceNo) {
        this.sequenceNo = sequenceNo;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public void setIncludeTip(boolean includeTip) {
        this.includeTip = includeTip;
    }

    public String getMerchantId() {
        return this.merchantId;
    }


    public String getTip() {
        return this.tip;
    }

    public String getSecureDevice() {
        return this.secureDevice;
    }

    public String getSequenceNo() {
        return this.sequenceNo;
    }

    public String getAmount() {
        return this.amount;
    }

    public String getInvoiceNo() {
        return this.invoiceNo;
    }

    public String getIpAddress() {
        return this.ipAddress;
    }

    public String getPort() {
        return this.port;
    }

    public String getOperationMode() {
        return this.operationMode;
    }

    public String getPackageId() {
        return this.packageId;
    }

    public boolean getToken() {
        return this.token;
    }

    /**
     * Returns the manaul field; this is the one getter whose name differs from its field.
     */
    public boolean getManual() {
        return this.manaul;
    }

    public boolean getDebit() {
        return this.debit;
    }

    public boolean getIncludeTip() {
        return this.includeTip;
    }
}
