/*
 * Holds a firmware update time frame as an integer, given directly or read from a JSON "timeFrame"
 * field.
 */
package com.tellalix.chipdnamobile

import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

class FirmwareUpdateConfiguration {
    private val timeFrameKey = "timeFrame"

    /**
     * The configured firmware update time frame
     */
    var timeFrame: Int = 0
        /**
         * Stays 0 until a constructor sets it. The JSON constructor either sets it or throws.
         */
        private set

    /**
     * @param timeFrame the firmware update time frame
     */
    constructor(timeFrame: Int) {
        this.timeFrame = timeFrame
    }

    /**
     * @param jsonString which holds the JSON string data
     */
    @Throws(ConfigurationException::class)
    constructor(jsonString: String) {
        // A missing key or malformed JSON raises JSONException, which is turned into
        // FirmwareUpdateConfigurationFormatError. The ConfigurationException from parseTimeFrame
        // passes through uncaught here.
        try {
            val obj = JSONObject(jsonString)
            parseTimeFrame(obj)
        } catch (e: JSONException) {
            Timber.w(e, "Error parsing FirmwareUpdateConfiguration JSON string")
            throw ConfigurationException(ConfigurationErrorCode.FirmwareUpdateConfigurationFormatError)
        }
    }

    @Throws(ConfigurationException::class, JSONException::class)
    private fun parseTimeFrame(json: JSONObject) {
            val timeFrameObj: Any = json.get(timeFrameKey)
            // A number is truncated by toInt, so 2.9 becomes 2. A string must parse as an integer:
            // "30" becomes 30, and "abc" or "2.5" throws. Any other JSON type, such as a boolean
            // or an object, throws as well.
            if (timeFrameObj is Number) {
                timeFrame = timeFrameObj.toInt()
            } else if (timeFrameObj is String) {
                timeFrame = timeFrameObj.toIntOrNull()
                    ?: throw ConfigurationException(ConfigurationErrorCode.FirmwareUpdateConfigurationFormatError)
            } else {
                Timber.w("TimeFrame is not a number or a string")
                throw ConfigurationException(ConfigurationErrorCode.FirmwareUpdateConfigurationFormatError)
            }
    }
}
