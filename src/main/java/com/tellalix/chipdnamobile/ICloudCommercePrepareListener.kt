package com.tellalix.chipdnamobile

/**
 * Callbacks reporting device preparation, either upgrade details on success or an error.
 */
interface ICloudCommercePrepareListener {
    /**
     * Called when device preparation finishes.
     *
     * @param sdkUpgradeResponse Contains the upgrade details.
     */
    fun onPrepareFinished(sdkUpgradeResponse: SdkUpgradeResponse)

    /**
     * Called when device preparation failed.
     *
     * @param error Details of the error.
     */
    fun onPrepareFailed(error:CloudCommerceError)
}
