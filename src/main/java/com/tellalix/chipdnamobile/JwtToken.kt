package com.tellalix.chipdnamobile

import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber
import java.util.Base64

/**
 * The payload has 3 components:
 * - alg & typ: the algorithm to use and the type of token
 * - body: the claims made about the authenticated user
 * - sig: a signature of the other 2 components, used to verify them
 *
 * Only the payload (body component) is relevant to this application.
 *
 * The payload has the same structure as a JSON string encoded with Base64.
 * Decoding the payload retrieves the claims.
 *
 * For example, the expiration date is stored in the exp (expiration) claim as seconds from midnight on 1/1/1970.
 */
internal class JwtToken(accessToken: String, private val bufferInSeconds: Int) {
    val tokenString: String = accessToken

    /**
     * Every failure to read the token is reported as expired rather than thrown, so callers fetch
     * a new token instead of failing.
     */
    fun isExpired(): Boolean {
        // The token is invalid if it is missing or can't be broken into 3 components using '.' as a splitter.
        if (tokenString.isBlank()) {
            return true
        }

        val components = tokenString.split(".")
        if (components.size != 3) {
            Timber.w(InvalidJsonWebTokenException)
            return true
        }

        // The payload is the middle component. It can be invalid Base64 or unreadable as JSON.
        val payload = components[1]
        val decodedPayload = try {
            // JWT segments use the URL-safe Base64 alphabet, and this decoder accepts them without
            // padding.
            Base64.getUrlDecoder().decode(payload)
        } catch (e: IllegalArgumentException) {
            Timber.w(UnableToDecodePayloadException)
            return true
        }
        val jsonPayloadString = String(decodedPayload)

        val expirationTime = try {
            val jsonPayload = JSONObject(jsonPayloadString)
            jsonPayload.get(EXPIRATION_KEY)
        } catch (e: JSONException) {
            Timber.w(UnableToParsePayloadException)
            return true
        }

        // An exp that the JSON parser yields as anything but an Int, such as a fraction or a
        // string, is treated as expired.
        if (expirationTime !is Int) {
            return true
        }
        // The token counts as expired bufferInSeconds early. For example, with exp 1000, now 950
        // and a buffer of 60, 950 + 60 = 1010 > 1000, so it is expired.
        return JwtUtils.getCurrentTimeInSeconds() + bufferInSeconds > expirationTime
    }

    private companion object {
        // The claim key in the payload.
        const val EXPIRATION_KEY = "exp"

        // Warnings to log if it is detected that the token is expired.
        private const val InvalidJsonWebTokenException: String = "Access token doesn't contain 3 components."
        private const val UnableToDecodePayloadException: String = "The payload can't be decoded."
        private const val UnableToParsePayloadException: String = "The payload can't be parsed."
    }
}
