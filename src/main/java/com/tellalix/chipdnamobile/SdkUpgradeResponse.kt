/*
 * Holds two flags saying whether an SDK upgrade is forced or recommended.
 */
package com.tellalix.chipdnamobile

data class SdkUpgradeResponse(
        val isForceUpgrade: Boolean,
        val isRecommendedUpgrade: Boolean
)
