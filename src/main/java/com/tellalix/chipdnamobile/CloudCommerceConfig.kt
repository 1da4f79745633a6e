/*
 * Immutable holder of five strings, with equality and copy from the data class.
 */
package com.tellalix.chipdnamobile

data class CloudCommerceConfig(
    val certificateFingerprint: String,
    val token: String,
    val countryCode: String,
    val currencyCode: String,
    val categoryCode: String
)
