/*
 * Stand-in for the tap-to-phone payment SDK (no registry serves it): only the members the project
 * calls. There is no NFC reader here, so a payment ends with the SDK's error for that.
 */
package com.mastercard.cpos.facade.model;

public class MerchantSettingsData {
    private String merchantCountryCode;
    private String merchantCurrencyCode;
    private String merchantCategoryCode;

    public String getMerchantCountryCode() { return merchantCountryCode; }
    public void setMerchantCountryCode(String value) { merchantCountryCode = value; }
    public String getMerchantCurrencyCode() { return merchantCurrencyCode; }
    public void setMerchantCurrencyCode(String value) { merchantCurrencyCode = value; }
    public String getMerchantCategoryCode() { return merchantCategoryCode; }
    public void setMerchantCategoryCode(String value) { merchantCategoryCode = value; }
}
