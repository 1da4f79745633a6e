/*
 * Stand-in for the tap-to-phone payment SDK (no registry serves it): only the members the project
 * calls. There is no NFC reader here, so a payment ends with the SDK's error for that.
 */
package com.mastercard.cpos.facade.model;

import java.util.HashMap;

public class InitPaymentRequest {
    private String amountAuthorizedNumeric;
    private String tip;
    private String orderId;
    private String transactionCurrencyCode;
    private HashMap<String, String> configData;

    public String getAmountAuthorizedNumeric() { return amountAuthorizedNumeric; }
    public void setAmountAuthorizedNumeric(String value) { amountAuthorizedNumeric = value; }
    public String getTip() { return tip; }
    public void setTip(String value) { tip = value; }
    public String getOrderId() { return orderId; }
    public void setOrderId(String value) { orderId = value; }
    public String getTransactionCurrencyCode() { return transactionCurrencyCode; }
    public void setTransactionCurrencyCode(String value) { transactionCurrencyCode = value; }
    public HashMap<String, String> getConfigData() { return configData; }
    public void setConfigData(HashMap<String, String> value) { configData = value; }
}
