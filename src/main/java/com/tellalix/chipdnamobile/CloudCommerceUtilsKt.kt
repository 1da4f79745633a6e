package com.tellalix.chipdnamobile

import java.util.Locale

fun Long.toAmountAuthorizedNumeric(): String {
    // Zero-pads to 12 characters, e.g. 1234 gives "000000001234". Longer values are not cut, and
    // the digits are always ASCII.
    return String.format(Locale.ROOT, "%012d", this)
}

/**
 * Strips every dot without fixing the decimal places, e.g. "12.34" gives "1234" but "12.5" gives
 * "125".
 */
fun String.fromAmountAuthorizedNumeric(): String {
    return this.replace(".", "")
}
