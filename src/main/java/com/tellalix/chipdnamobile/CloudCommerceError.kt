/*
 * Models a closed set of failures as exception types that each carry a string code, so callers can
 * throw one and later branch on its concrete type. Every subclass is a data class with the single
 * errorCode field, which it also hands to Exception as the message. The type is therefore the only
 * thing that tells two failures apart when their codes match.
 */
package com.tellalix.chipdnamobile

/**
 * Being sealed, a when over CloudCommerceError can list the subclasses without an else branch.
 * Adding a subclass makes such exhaustive when expressions fail to compile until they handle it.
 * The constructor passes errorCode to Exception, so message returns the same string.
 */
sealed class CloudCommerceError(open val errorCode : String) : Exception(errorCode) {
    /**
     * As a data class it gets equals, hashCode and toString from errorCode. Two ShowTouchesEnabled
     * built with "E1" compare equal, while a CameraUsed with "E1" does not, and toString prints
     * ShowTouchesEnabled(errorCode=E1) instead of the usual exception text.
     */
    data class ShowTouchesEnabled(override val errorCode: String) : CloudCommerceError(errorCode)
    data class CameraUsed(override val errorCode: String) : CloudCommerceError(errorCode)
    data class UseOtherCard(override val errorCode: String) : CloudCommerceError(errorCode)
    data class MicrophoneUsed(override val errorCode: String) : CloudCommerceError(errorCode)

    data class BadGateway(override val errorCode: String) : CloudCommerceError(errorCode)

    data class TryAgain(override val errorCode: String) : CloudCommerceError(errorCode)

    data class NoGpsSignal(override val errorCode: String) : CloudCommerceError(errorCode)
    data class USBCableConnectedOrBluetoothEnabled(override val errorCode: String) :
        CloudCommerceError(errorCode)
    data class DeveloperOptionsEnabled(override val errorCode: String) :
        CloudCommerceError(errorCode)

    data class DeviceAttestationFailed(override val errorCode: String) :
        CloudCommerceError(errorCode)
    data class LocationPermissionNotGranted(override val errorCode: String) :
        CloudCommerceError(errorCode)
    data class TransactionCanceled(override val errorCode: String) :
        CloudCommerceError(errorCode)

    data class ServiceUnavailable(override val errorCode: String) : CloudCommerceError(errorCode)

    data class GatewayTimeout(override val errorCode: String) : CloudCommerceError(errorCode)

    data class InternalServerError(override val errorCode: String) : CloudCommerceError(errorCode)

    data class AuthenticationError(override val errorCode: String) : CloudCommerceError(errorCode)

    /**
     * This is a separate type from DeveloperOptionsEnabled and
     * USBCableConnectedOrBluetoothEnabled, so a handler matching either of those does not catch
     * this one.
     */
    data class DeveloperModeOrUSBDebuggingEnabled(override val errorCode: String) :
        CloudCommerceError(errorCode)


    data class NfcDisabled(override val errorCode: String) : CloudCommerceError(errorCode)

    data class GpsDisabled(override val errorCode: String) : CloudCommerceError(errorCode)

    data class CustomROMDetected(override val errorCode: String) : CloudCommerceError(errorCode)


    data class RootedDeviceFound(override val errorCode: String) : CloudCommerceError(errorCode)
    data class EmulatorDetected(override val errorCode: String) : CloudCommerceError(errorCode)

    data class NoInternetConnection(override val errorCode: String) : CloudCommerceError(errorCode)

    data class NoPatternOrPinSet(override val errorCode: String) : CloudCommerceError(errorCode)

    data class CountryNotAllowed(override val errorCode: String) : CloudCommerceError(errorCode)

    data class AppAttestationFailed(override val errorCode: String) : CloudCommerceError(errorCode)

    data class NotCurrentDate(override val errorCode: String) : CloudCommerceError(errorCode)

    data class InvalidPin(override val errorCode: String) : CloudCommerceError(errorCode)

    data class BadRequest(override val errorCode: String) : CloudCommerceError(errorCode)
    data class AccessDenied(override val errorCode: String) : CloudCommerceError(errorCode)
    data class GenericError(override val errorCode: String) : CloudCommerceError(errorCode)
}
