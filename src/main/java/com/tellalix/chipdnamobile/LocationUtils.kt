/*
 * Two Android checks for location-dependent work: whether coarse location permission is missing,
 * and whether device location is switched off.
 */
package com.tellalix.chipdnamobile

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat

object LocationUtils {
    @JvmStatic
    fun isLocationPermissionNotGranted(context: Context) =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED

    @JvmStatic
    fun isLocationServiceNotEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE)
        // Also returns true when the service lookup does not yield a LocationManager.
        return !(locationManager is LocationManager && locationManager.isLocationEnabled)
    }
}
