/*
 * Stand-in for the tap-to-phone payment SDK (no registry serves it): only the members the project
 * calls. There is no NFC reader here, so a payment ends with the SDK's error for that.
 */
package com.mastercard.cpos.facade.model;

public class CposSession {
    private final MerchantSettingsData settings;
    private final SdkUpgradeResponse sdkUpgradeResponse = new SdkUpgradeResponse();

    public CposSession(MerchantSettingsData settings) {
        this.settings = settings;
    }

    public MerchantSettingsData getMerchantSettingsData() { return settings; }

    public SdkUpgradeResponse getSdkUpgradeResponse() { return sdkUpgradeResponse; }

    /** This stand-in is the only version, so no upgrade is ever due. */
    public static class SdkUpgradeResponse {
        public boolean isForceUpgrade() { return false; }
        public boolean isRecommendedUpgrade() { return false; }
    }
}
