/*
 * Turns a Throwable into a CloudCommerceError value. Three imported exception types supply an
 * error code string, and a private lookup sorts that code into an error category. Everything else
 * becomes a generic error. The public extension handles dispatch on the exception type, and the
 * private one holds the code table, so new codes only need to be added in the table.
 */
package com.tellalix.chipdnamobile

import com.mastercard.cpos.facade.exception.PaymentException
import com.mastercard.cpos.facade.exception.PosException
import com.mastercard.cpos.facade.exception.TransactionException

/**
 * The `when` branches are tested top to bottom, and the first type that matches supplies
 * errorCode. Any other Throwable, including plain runtime exceptions, becomes
 * GenericError("UNKNOWN"), and its message is dropped.
 */
fun Throwable.toCloudCommerceError(): CloudCommerceError {
    return when (this) {
        is PaymentException -> this.errorCode.fromErrorCode()
        is TransactionException -> this.errorCode.fromErrorCode()
        is PosException -> this.errorCode.fromErrorCode()

        else -> CloudCommerceError.GenericError("UNKNOWN")
    }
}


/**
 * Matching on the code is exact and case-sensitive. Every result carries the original code, so
 * callers can still log or show it after categorisation. For example, "EC_503" gives
 * ServiceUnavailable("EC_503"), but "ec_503" matches nothing and gives GenericError("ec_503").
 */
private fun String.fromErrorCode(): CloudCommerceError {
    // Several unrelated codes map to one category, such as the device-attestation group. Any code
    // not listed here falls through to GenericError, which keeps the code. To support a new code,
    // add it to the matching branch here.
    return when (this) {
        "DATA002", "DATA003", "DEC_03" -> CloudCommerceError.BadRequest(this)

        "EC_500", "EC_02", "LIC500", "SEC002", "SEC003", "SEC004", "SEC005", "SEC006", "LIC003" ->
            CloudCommerceError.InternalServerError(this)

        "AIDL001", "CVMRTC001", "CVMRTC002", "CVMRTC003", "CVMRTC100", "DEV001", "ATT001", "ATT005",
        "ATT006", "GPS006", "CRYPT001"
        -> CloudCommerceError.DeviceAttestationFailed(this)

        "CVMRTC004", "CVMRTC005", "CVMRTC007", "ATT007", "ATT010", "ATT011", "ATT012", "Error005", "Error004",
        "CVM002", "CVM001"
        -> CloudCommerceError.AppAttestationFailed(this)

        "CVMRTC008", "ATT017"
        -> CloudCommerceError.USBCableConnectedOrBluetoothEnabled(this)

        "LIC004", "LIC001", "DATA005", "LIC005"
        -> CloudCommerceError.AccessDenied(this)

        "LIC006", "LIC007", "EC_01", "Error500"
        -> CloudCommerceError.NoInternetConnection(this)

        "GPS004", "GPS005"
        -> CloudCommerceError.CountryNotAllowed(this)

        "Error003", "ATT013"
        -> CloudCommerceError.DeveloperOptionsEnabled(this)

        "SEC001", "SEC007"
        -> CloudCommerceError.AuthenticationError(this)

        "TRY_AGAIN"
        -> CloudCommerceError.TryAgain(this)

        "CVMRTC006"
        -> CloudCommerceError.DeveloperModeOrUSBDebuggingEnabled(this)

        "CVMRTC009"
        -> CloudCommerceError.ShowTouchesEnabled(this)

        "ERROR_OTHER_CARD"
        -> CloudCommerceError.UseOtherCard(this)

        "Error019"
        -> CloudCommerceError.MicrophoneUsed(this)

        "DEC_02"
        -> CloudCommerceError.NfcDisabled(this)

        "EC_502"
        -> CloudCommerceError.BadGateway(this)

        "EC_503"
        -> CloudCommerceError.ServiceUnavailable(this)

        "EC_504"
        -> CloudCommerceError.GatewayTimeout(this)

        "GPS001"
        -> CloudCommerceError.GpsDisabled(this)

        "GPS002"
        -> CloudCommerceError.LocationPermissionNotGranted(this)

        "GPS003"
        -> CloudCommerceError.NoGpsSignal(this)

        "LIC008"
        -> CloudCommerceError.NotCurrentDate(this)

        "PIN001"
        -> CloudCommerceError.InvalidPin(this)

        "PIN002"
        -> CloudCommerceError.TransactionCanceled(this)

        "Error002"
        -> CloudCommerceError.CameraUsed(this)

        "ATT002"
        -> CloudCommerceError.CustomROMDetected(this)

        "ATT003"
        -> CloudCommerceError.RootedDeviceFound(this)

        "ATT004"
        -> CloudCommerceError.EmulatorDetected(this)

        "ATT008"
        -> CloudCommerceError.NoPatternOrPinSet(this)
        else -> CloudCommerceError.GenericError(this)
    }
}
