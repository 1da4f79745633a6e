/*
 * Stand-in for the tap-to-phone payment SDK (no registry serves it): only the members the project
 * calls. There is no NFC reader here, so a payment ends with the SDK's error for that.
 */
package com.mastercard.cpos.facade;

import android.app.Application;

public class CposApplication<T extends CposApplication.SDKInitializationCallback> extends Application {

    public interface SDKInitializationCallback {
        void onSDKInitializationSuccess();

        void onSDKInitializationFailed(String reason);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate() {
        super.onCreate();
        CPosSdk.sINSTANCE.initialize(this);
        if (this instanceof SDKInitializationCallback) {
            ((SDKInitializationCallback) this).onSDKInitializationSuccess();
        }
    }
}
