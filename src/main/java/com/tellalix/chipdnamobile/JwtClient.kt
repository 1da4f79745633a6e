/*
 * Obtains a JWT access token by POSTing form-encoded credentials over HTTPS and wraps it in a
 * JwtToken. sendFormURLEncodedRequest holds a semaphore permit for the whole exchange. It builds
 * the URL and body from the caller's map, sends them with postForm, and takes the access_token
 * string out of the JSON reply with parseAccessToken. Each failure is logged and turned into a
 * ChipDnaMobileException whose error code names the stage that failed. The public key constants
 * are the map keys JwtUtils uses to build that map.
 */
package com.tellalix.chipdnamobile

import com.tellalix.TLSSocketFactory
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Semaphore
import javax.net.ssl.HttpsURLConnection

/**
 * With the default single permit, only one token request runs at a time; passing one Semaphore to
 * several clients serializes requests across all of them.
 */
internal class JwtClient(private val requestSemaphore: Semaphore = Semaphore(1)) {
    /**
     * buffer becomes the JwtToken's bufferInSeconds, so the returned token counts as expired that
     * many seconds before its exp claim.
     */
    fun sendFormURLEncodedRequest(bodyMap: Map<String, String>, buffer: Int): JwtToken {
        return try {
            requestSemaphore.acquire()
            val (url, requestBody) = createAuthRequest(bodyMap)
            postForm(url, requestBody)
                .parseAccessToken()
                .also { Timber.d("sendFormURLEncodedRequest retrieved new access token with success.") }
                .let { JwtToken(it, buffer) }
        } catch (e: ChipDnaMobileException) {
            // Only ChipDnaMobileException is caught; it is logged and rethrown unchanged so the
            // caller still sees the stage-specific code.
            Timber.d("sendFormURLEncodedRequest failed with ${e.chipDnaMobileErrorCode.errorString}.")
            throw e
        } finally {
            // Runs on success and on failure so the permit is returned and later requests are not
            // blocked.
            requestSemaphore.release()
        }
    }

    private fun createAuthRequest(bodyMap: Map<String, String>): Pair<URL, String> {
        // The URL is parsed before the body is checked, so a malformed auth_url is reported before
        // any missing credential.
        val url = JwtUtils.createURL(bodyMap[AUTH_URL])
        val body = bodyMap.encodeBody()
        return Pair(url, body)
    }

    private fun Map<String, String>.encodeBody(): String {
        // Only the presence of api_key, client_id, client_secret and device_serial is checked, so
        // empty values still pass.
        if (isEmpty() || !hasRequiredCredentials()) {
            throw ChipDnaMobileException(ChipDnaMobileErrorCode.UnexpectedChipDnaError)
        }
        // Every entry, auth_url included, goes into the body; keys and values are encoded
        // separately so '=' or '&' inside them cannot split pairs, e.g. "a b" to "x&y" becomes
        // "a+b=x%26y".
        return entries.joinToString("&") { entry ->
            "${entry.key.urlEncode()}=${entry.value.urlEncode()}"
        }
    }

    /**
     * Performs one HTTPS POST and returns the response text; only an HTTP 200 reply is read, and
     * the connection is disconnected in every outcome.
     */
    private fun postForm(url: URL, body: String): String {
        return (try {
            url.openConnection() as HttpsURLConnection
        } catch (e: IOException) {
            Timber.w("makeRequest opening the connection failed with IOException - $e.")
            throw ChipDnaMobileException(ChipDnaMobileErrorCode.UnableToOpenURL)
        }).let { connection ->
            try {
                connection.apply {
                    try {
                        sslSocketFactory = TLSSocketFactory()
                    } catch (e: IllegalArgumentException) {
                        Timber.w("makeRequest setting the ssl socket factory failed with IllegalArgumentException - $e.")
                        throw ChipDnaMobileException(ChipDnaMobileErrorCode.UnableToCreateTLSSockets)
                    } catch (e: SecurityException) {
                        Timber.w("makeRequest setting the ssl socket factory failed with SecurityException - $e.")
                        throw ChipDnaMobileException(ChipDnaMobileErrorCode.UnableToCreateTLSSockets)
                    }

                    try {
                        // Timeouts are in milliseconds: 10 seconds to connect and 45 seconds to
                        // wait for data.
                        connectTimeout = 10000
                        readTimeout = 45000
                        // These settings must be applied before the output stream is requested
                        // below, because that request opens the connection.
                        doOutput = true
                        requestMethod = HTTP_METHOD_POST
                        setRequestProperty(CONTENT_TYPE_HEADER, FORM_URLENCODED_CONTENT_TYPE)
                    } catch (e: IllegalArgumentException) {
                        Timber.w("makeRequest applying connection configurations failed with IllegalArgumentException - $e.")
                        throw ChipDnaMobileException(ChipDnaMobileErrorCode.UnableToSpecifyCommunicationProtocol)
                    } catch (e: IllegalStateException) {
                        Timber.w("makeRequest applying connection configurations failed with IllegalStateException - $e.")
                        throw ChipDnaMobileException(ChipDnaMobileErrorCode.UnableToSpecifyCommunicationProtocol)
                    } catch (e: ProtocolException) {
                        Timber.w("makeRequest applying connection configurations failed with ProtocolException - $e.")
                        throw ChipDnaMobileException(ChipDnaMobileErrorCode.UnableToSpecifyCommunicationProtocol)
                    } catch (e: SecurityException) {
                        Timber.w("makeRequest applying connection configurations failed with SecurityException - $e.")
                        throw ChipDnaMobileException(ChipDnaMobileErrorCode.UnableToSpecifyCommunicationProtocol)
                    }
                }.run {
                    try {
                        val outputStream = this.outputStream
                        val output = OutputStreamWriter(outputStream)
                        output.write(body)
                        output.flush()
                        // Closing the streams completes the request body so the reply can be read
                        // next.
                        output.close()
                        outputStream.close()
                    } catch (e: IOException) {
                        Timber.w("makeRequest output stream failed with IOException - $e.")
                        throw ChipDnaMobileException(ChipDnaMobileErrorCode.UnableToSendRequest)
                    }

                    try {
                        // Reading responseCode waits for the status line; any other status,
                        // including other 2xx codes, raises UnsuccessfulHttpRequest.
                        if (this.responseCode != HttpURLConnection.HTTP_OK) {
                            throw ChipDnaMobileException(ChipDnaMobileErrorCode.UnsuccessfulHttpRequest)
                        }
                    } catch (e: IOException) {
                        Timber.w("makeRequest getting the response code failed with IOException - $e.")
                        throw ChipDnaMobileException(ChipDnaMobileErrorCode.UnableToGetHttpResponseCode)
                    }

                    try {
                        // The whole reply is read as UTF-8 text, and that text is postForm's
                        // result.
                        BufferedReader(InputStreamReader(this.inputStream, Charsets.UTF_8)).run {
                            readText().also { close() }
                        }
                    } catch (e: IOException) {
                        Timber.w("makeRequest input stream failed with IOException - $e.")
                        throw ChipDnaMobileException(ChipDnaMobileErrorCode.UnableToReadResponse)
                    }
                }
            } finally {
                // Releases the connection whether the request succeeded or threw.
                connection.disconnect()
            }
        }
    }

    /**
     * Returns access_token only when it is a string: {"access_token":"abc"} gives "abc", a missing
     * key or {"access_token":5} raises UnexpectedChipDnaError, and non-JSON text raises
     * UnableToReadResponse.
     */
    private fun String.parseAccessToken(): String {
        val json = try {
            JSONObject(this)
        } catch (e: JSONException) {
            Timber.w("getAccessTokenFromResponse creating new JSONObject failed with JSONException - $e.")
            throw ChipDnaMobileException(ChipDnaMobileErrorCode.UnableToReadResponse)
        }
        return if (json.has(ACCESS_TOKEN_KEY) && json.get(ACCESS_TOKEN_KEY) is String) {
            json.get(ACCESS_TOKEN_KEY) as String
        } else {
            throw ChipDnaMobileException(ChipDnaMobileErrorCode.UnexpectedChipDnaError)
        }
    }

    private fun Map<String, String>.hasRequiredCredentials() =
        containsKey(API_KEY) && containsKey(CLIENT_ID) && containsKey(CLIENT_SECRET) && containsKey(DEVICE_SERIAL)

    /**
     * Form encoding: spaces become '+' and other reserved characters become %XX escapes of their
     * UTF-8 bytes.
     */
    private fun String.urlEncode() = URLEncoder.encode(this, "UTF-8")

    companion object {
        private const val HTTP_METHOD_POST = "POST"
        private const val FORM_URLENCODED_CONTENT_TYPE = "application/x-www-form-urlencoded"
        private const val CONTENT_TYPE_HEADER = "Content-Type"
        private const val ACCESS_TOKEN_KEY = "access_token"
        const val CLIENT_ID = "client_id"
        const val CLIENT_SECRET = "client_secret"
        const val DEVICE_SERIAL = "device_serial"
        const val AUTH_URL = "auth_url"
        const val API_KEY = "api_key"
    }
}
