/*
 * Holds the stored row form of a device's firmware-update state; times are epoch-millisecond
 * strings and files are a comma-joined list.
 */
package com.tellalix.chipdnamobile

data class FirmwareUpdateRequest (var deviceID: String,
    var updateAvailableDate: String,
    var updateRequired: Boolean,
    var updateIncomplete: Boolean,
    var updateComplete: Boolean,
    var lastAttemptedDateTime: String,
    var lastSuccessfulDateTime: String,
    var fileRequiringUpdate: String,
    var timeFrame: Int)
