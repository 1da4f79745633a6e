/*
 * Parses a JSON string that holds a CardDetails object into one validated DefaultAmount. It then
 * renders that amount as a string for a given currency exponent. Any JSON error, or a type or
 * value out of range, becomes a ConfigurationException with DefaultAmountsFormatError.
 */
package com.tellalix.chipdnamobile

import kotlin.math.pow
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

class DefaultAmountsConfiguration @Throws(ConfigurationException::class) constructor(jsonString: String) {
    private val amounts: Map<String, DefaultAmount>

    init {
        try {
            val jsonObject = JSONObject(jsonString).getJSONObject(CARD_DETAILS)
            val type = jsonObject.getString(TYPE_KEY)
            val value = jsonObject.getInt(VALUE_KEY)
            // Accepted only if the type is exactly "minor" or "major" and the value is from 0 to
            // 10000 inclusive. For example, value 10001 is rejected.
            if (type != MINOR && type != MAJOR || value < 0 || value > 10000) {
                Timber.w("DefaultAmounts type or value not valid, type must be minor or major and value must be between 0 - 10000")
                throw ConfigurationException(ConfigurationErrorCode.DefaultAmountsFormatError)
            }

            val defaultAmount = DefaultAmount(type, value)
            val amounts = LinkedHashMap<String, DefaultAmount>()
            amounts[CARD_DETAILS] = defaultAmount
            this.amounts = amounts
        } catch (e: JSONException) {
            Timber.w("Error parsing DefaultAmounts JSON string")
            throw ConfigurationException(ConfigurationErrorCode.DefaultAmountsFormatError)
        }
    }

    /**
     * For major, the value is scaled to minor units before formatting. With exponent 2 and value
     * 5, 10^2*5 gives 500, which goes to formatAmount. For minor, the raw value is returned, so
     * value 5 gives "5".
     */
    fun getCardDetailsAmount(exponent: Int): String {
        val amount = amounts[CARD_DETAILS] ?: return ""
        return if (amount.type == MAJOR) {
            AmountCalculator.formatAmount((10.0.pow(exponent.toDouble()) * amount.value).toLong())
        } else {
            amount.value.toString()
        }
    }

    companion object {
        const val CARD_DETAILS: String = "CardDetails"
        private const val TYPE_KEY = "type"
        const val MAJOR: String = "major"
        const val MINOR: String = "minor"
        private const val VALUE_KEY = "value"
    }
}
