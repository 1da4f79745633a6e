/*
 * Records the outcome of the CposApplication SDK initialization callbacks, which this class
 * receives as its own callback, in one flag that isTtmInitializedWithSuccess reports.
 */
package com.tellalix.chipdnamobile;

import com.mastercard.cpos.facade.CposApplication;

public class ChipDnaApplication extends CposApplication<CposApplication.SDKInitializationCallback> implements CposApplication.SDKInitializationCallback {

    /**
     * Starts false, so the check reports failure until a success callback arrives; a later failure
     * callback clears it again.
     */
    private boolean sdkInitialized = false;

    public ChipDnaApplication() {}

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onSDKInitializationSuccess() {
        sdkInitialized = true;
    }

    @Override
    public void onSDKInitializationFailed(String reason) {
        sdkInitialized = false;
    }

    protected boolean isTtmInitializedWithSuccess() {
        return sdkInitialized;
    }

}
