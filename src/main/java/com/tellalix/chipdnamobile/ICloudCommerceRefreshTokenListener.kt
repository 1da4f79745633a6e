package com.tellalix.chipdnamobile

/**
 * Callbacks reporting whether a token refresh succeeded or failed.
 */
interface ICloudCommerceRefreshTokenListener {
    /**
     * Called when token refresh was successful.
     */
    fun onRefreshSuccess()

    /**
     * Called when failed to refresh token.
     *
     * @param error Details of the error.
     */
    fun onRefreshFailed(error:CloudCommerceError)
}
