/*
 * Builds the credential map that JwtClient sends, parses the auth URL, and supplies the clock in
 * seconds that JwtToken compares with its exp claim.
 */
package com.tellalix.chipdnamobile

import java.net.MalformedURLException
import java.net.URL

internal object JwtUtils {
    @JvmStatic
    fun createRequestBodyMap(authenticationUrl: String, apiKey: String, clientId: String, clientSecret: String, deviceSerial: String, expirationTime: Int): Map<String, String> =
        mutableMapOf(
            JwtClient.AUTH_URL to authenticationUrl,
            JwtClient.CLIENT_ID to clientId,
            JwtClient.CLIENT_SECRET to clientSecret,
            JwtClient.API_KEY to apiKey,
            JwtClient.DEVICE_SERIAL to deviceSerial,
            SCOPE_KEY to SCOPE_VALUE,
            GRANT_TYPE_KEY to "api_key"
        ).apply {
            // A zero or negative expirationTime leaves expiration_seconds out, e.g. 3600 adds
            // "3600" while 0 adds nothing.
            if (expirationTime > 0) {
                put(EXPIRATION_SECONDS_KEY, expirationTime.toString())
            }
        }

    fun createURL(authenticationUrl: String?): URL {
        return try {
            // A malformed URL string is reported as UnexpectedChipDnaError rather than under a
            // separate code.
            URL(authenticationUrl)
        } catch (e: MalformedURLException) {
            throw ChipDnaMobileException(ChipDnaMobileErrorCode.UnexpectedChipDnaError)
        }
    }

    /**
     * Integer division truncates, so 1999 ms gives 1 second.
     */
    fun getCurrentTimeInSeconds() = System.currentTimeMillis() / 1000

    private const val GRANT_TYPE_KEY = "grant_type"
    private const val SCOPE_KEY = "scope"
    private const val EXPIRATION_SECONDS_KEY = "expiration_seconds"
    private const val SCOPE_VALUE =
        "transaction.process.all transaction.query.email_receipt transaction.query.all"
}
