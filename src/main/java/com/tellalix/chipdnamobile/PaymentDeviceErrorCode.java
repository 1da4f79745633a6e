package com.tellalix.chipdnamobile;

/**
 * Error codes relating to PIN pad errors.
 *
 */
public class PaymentDeviceErrorCode extends AbstractChipDnaMobileErrorCode {
    /**
     * An attempt to establish a connection was made but no connection process is underway.
     */
    public final static PaymentDeviceErrorCode DeviceNotPaired = new PaymentDeviceErrorCode("DeviceNotPaired");

    /**
     * Bluetooth is not supported by this device.
     */
    public final static PaymentDeviceErrorCode BluetoothNotSupported = new PaymentDeviceErrorCode("BluetoothNotSupported");

    /**
     * Bluetooth has been turned off.
     */
    public final static PaymentDeviceErrorCode BluetoothNotEnabled = new PaymentDeviceErrorCode("BluetoothNotEnabled");

    /**
     * A connection to the PIN pad device failed.
     */
    public final static PaymentDeviceErrorCode ConnectionFailed = new PaymentDeviceErrorCode("ConnectionFailed");

    /**
     * IDTech PIN pad search is not available because of an invalid Bluetooth address or invalid attempt.
     */
    public final static PaymentDeviceErrorCode IDTechPinPadSearchUnavailable = new PaymentDeviceErrorCode("IDTechPinPadSearchUnavailable");

    /**
     * Attempted to create a transaction where the PIN pad connection method has not been set.
     */
    public final static PaymentDeviceErrorCode NoDeviceSelected = new PaymentDeviceErrorCode("NoDeviceSelected");

    /**
     * A PIN pad operation was attempted from an invalid state.
     */
    public final static PaymentDeviceErrorCode InvalidState = new PaymentDeviceErrorCode("InvalidState");

    /**
     * An unsupported PIN pad operation was attempted.
     */
    public final static PaymentDeviceErrorCode UnsupportedCommand = new PaymentDeviceErrorCode("UnsupportedCommand");

    /**
     * The display text is too long
     */
    public final static PaymentDeviceErrorCode DisplayTextTooLong = new PaymentDeviceErrorCode("DisplayTextTooLong");

    /**
     * The display text is missing
     */
    public final static PaymentDeviceErrorCode DisplayTextMissing = new PaymentDeviceErrorCode("DisplayTextMissing");

    /**
     * The display text format is invalid
     */
    public final static PaymentDeviceErrorCode DisplayTextFormatInvalid = new PaymentDeviceErrorCode("DisplayTextFormatInvalid");

    /**
     * The display time is invalid
     */
    public final static PaymentDeviceErrorCode DisplayTimeInvalid = new PaymentDeviceErrorCode("DisplayTimeInvalid");

    /**
     * Unable to start getting the card details.
     */
    public final static PaymentDeviceErrorCode UnableToStartGetCardDetails = new PaymentDeviceErrorCode("UnableToStartGetCardDetails");

    /**
     * An unmapped error code has been returned for an error that was internally mapped to a PIN pad error code.
     */
    public final static PaymentDeviceErrorCode Unmapped = new PaymentDeviceErrorCode("Unmapped");

    /**
     * Unexplained error.
     */
    public final static PaymentDeviceErrorCode General = new PaymentDeviceErrorCode("General");

    /**
     * The requested command/mode is not recognized or supported.
     */
    public final static PaymentDeviceErrorCode InvalidCommandOrMode = new PaymentDeviceErrorCode("InvalidCommandOrMode");

    /**
     * One of the command parameters has a non-permitted value.
     */
    public final static PaymentDeviceErrorCode InvalidParameter = new PaymentDeviceErrorCode("InvalidParameter");

    /**
     * The command was sent with an invalid address.
     */
    public final static PaymentDeviceErrorCode InvalidAddress = new PaymentDeviceErrorCode("InvalidAddress");

    /**
     * One of the command parameters has an invalid data value due to the specified command.
     */
    public final static PaymentDeviceErrorCode InvalidValue = new PaymentDeviceErrorCode("InvalidValue");

    /**
     * The length of the received command is invalid.
     */
    public final static PaymentDeviceErrorCode InvalidLength = new PaymentDeviceErrorCode("InvalidLength");

    /**
     * The requested command/mode is temporarily not authorized.
     */
    public final static PaymentDeviceErrorCode UnauthorisedCommandOrMode = new PaymentDeviceErrorCode("UnauthorisedCommandOrMode");

    /**
     * Mandatory parameter absent in command.
     */
    public final static PaymentDeviceErrorCode DataMissing = new PaymentDeviceErrorCode("DataMissing");

    /**
     * A timeout has occurred
     */
    public final static PaymentDeviceErrorCode TimeOut = new PaymentDeviceErrorCode("TimeOut");

    /**
     * The key ID specified in the command is not enabled.
     */
    public final static PaymentDeviceErrorCode InvalidKeyID = new PaymentDeviceErrorCode("InvalidKeyID");

    /**
     * The function the key has been loaded for, or the key data maintenance methods, do not match the key attributes.
     */
    public final static PaymentDeviceErrorCode InvalidKeyAttribute = new PaymentDeviceErrorCode("InvalidKeyAttribute");

    /**
     * The PIN pad is not licensed to load keys.
     */
    public final static PaymentDeviceErrorCode InvalidDevice = new PaymentDeviceErrorCode("InvalidDevice");

    /**
     * The PIN pad firmware version is not compatible with the firmware.
     */
    public final static PaymentDeviceErrorCode UnsupportedFirmwareVersion = new PaymentDeviceErrorCode("UnsupportedFirmwareVersion");

    /**
     * The maximum number of pins that can be stored in the terminal has been reached.</br>
     * Delete some pins to save new ones.
     */
    public final static PaymentDeviceErrorCode PinLimit = new PaymentDeviceErrorCode("PinLimit");

    /**
     * Error during a flash write or erase.
     */
    public final static PaymentDeviceErrorCode FlashError = new PaymentDeviceErrorCode("FlashError");

    /**
     * Internal hardware error
     */
    public final static PaymentDeviceErrorCode HardwareError = new PaymentDeviceErrorCode("HardwareError");

    /**
     * Checksum is invalid or missing.
     */
    public final static PaymentDeviceErrorCode InvalidChecksum = new PaymentDeviceErrorCode("InvalidChecksum");

    /**
     * An action has been cancelled by the cardholder
     */
    public final static PaymentDeviceErrorCode ActionCancelled = new PaymentDeviceErrorCode("ActionCancelled");

    /**
     * Signature of the update command is invalid.
     */
    public final static PaymentDeviceErrorCode InvalidSignature = new PaymentDeviceErrorCode("InvalidSignature");

    /**
     * Header of the downloaded update is invalid.
     */
    public final static PaymentDeviceErrorCode InvalidHeader = new PaymentDeviceErrorCode("InvalidHeader");

    /**
     * The password on the downloaded update is invalid.
     */
    public final static PaymentDeviceErrorCode InvalidPassword = new PaymentDeviceErrorCode("InvalidPassword");

    /**
     * The key format is invalid.
     */
    public final static PaymentDeviceErrorCode InvalidKeyFormat = new PaymentDeviceErrorCode("InvalidKeyFormat");

    /**
     * The smart card reader is not responding.
     */
    public final static PaymentDeviceErrorCode SCRHardwareError = new PaymentDeviceErrorCode("SCRHardwareError");

    /**
     * An error in the pin pad, such as the display, is preventing the operation.
     */
    public final static PaymentDeviceErrorCode HALHardwareError = new PaymentDeviceErrorCode("HALHardwareError");

    /**
     * A downloaded key contains invalid data.
     */
    public final static PaymentDeviceErrorCode InvalidKeyData = new PaymentDeviceErrorCode("InvalidKeyData");

    /**
     * A downloaded PIN contains invalid data.
     */
    public final static PaymentDeviceErrorCode InvalidPinData = new PaymentDeviceErrorCode("InvalidPinData");

    /**
     * A downloaded reminder contains invalid data.
     */
    public final static PaymentDeviceErrorCode InvalidReminderData = new PaymentDeviceErrorCode("InvalidReminderData");

    /**
     * Initialisation error in file management code.
     */
    public final static PaymentDeviceErrorCode InitError = new PaymentDeviceErrorCode("InitError");

    /**
     * Limit error in file management code. No space left for key storage.
     */
    public final static PaymentDeviceErrorCode LimitError = new PaymentDeviceErrorCode("LimitError");

    /**
     * A required input command is missing or in the wrong order.
     */
    public final static PaymentDeviceErrorCode InvalidCommandSequence = new PaymentDeviceErrorCode("InvalidCommandSequence");

    /**
     * This action has not been permitted because of the pin pad's configuration or credentials.
     */
    public final static PaymentDeviceErrorCode ActionNotPermitted = new PaymentDeviceErrorCode("ActionNotPermitted");

    /**
     * Master key has not been loaded.
     */
    public final static PaymentDeviceErrorCode TMKNotLoaded = new PaymentDeviceErrorCode("TMKNotLoaded");

    /**
     * KEK is invalid.
     */
    public final static PaymentDeviceErrorCode InvalidKEK = new PaymentDeviceErrorCode("InvalidKEK");

    /**
     * Duplicated key
     */
    public final static PaymentDeviceErrorCode DuplicatedKey = new PaymentDeviceErrorCode("DuplicatedKey");

    /**
     * Unspecified keyboard error.
     */
    public final static PaymentDeviceErrorCode GeneralKeyboardError = new PaymentDeviceErrorCode("GeneralKeyboardError");

    /**
     * Keyboard logical calibration is corrupted.\nRecalibrate the keyboard or reset the device.
     */
    public final static PaymentDeviceErrorCode KeyboardNotCalibrated = new PaymentDeviceErrorCode("KeyboardNotCalibrated");

    /**
     * Keyboard return an invalid matrix IC detected.<br/>
     * Fix the hardware or reinitialise the keyboard controller.
     */
    public final static PaymentDeviceErrorCode KeyboardBugDetected = new PaymentDeviceErrorCode("KeyboardBugDetected");

    /**
     * Device busy
     */
    public final static PaymentDeviceErrorCode DeviceBusy = new PaymentDeviceErrorCode("DeviceBusy");

    /**
     * Tamper event detected/Tampered mode active
     */
    public final static PaymentDeviceErrorCode TamperedModeActive = new PaymentDeviceErrorCode("TamperedModeActive");

    /**
     * There is an error with the message header.
     */
    public final static PaymentDeviceErrorCode EncryptedHeaderError = new PaymentDeviceErrorCode("EncryptedHeaderError");

    /**
     * An error occurred during the pin entry procedure.
     */
    public final static PaymentDeviceErrorCode AcceptedButtonPressed = new PaymentDeviceErrorCode("AcceptedButtonPressed");

    /**
     * The PIN pad does not have enough memory to store the data.
     */
    public final static PaymentDeviceErrorCode PINPadOutOfMemory = new PaymentDeviceErrorCode("PINPadOutOfMemory");

    /**
     * A contactless card was inserted when the command did not support contactless cards. Remove the card.
     */
    final static PaymentDeviceErrorCode ContactlessCardInserted = new PaymentDeviceErrorCode("ContactlessCardInserted");

    /**
     * A contactless card was swiped when the command did not support contactless cards. Remove the card and try again.
     */
    final static PaymentDeviceErrorCode ContactlessCardSwiped = new PaymentDeviceErrorCode("ContactlessCardSwipped");

    /**
     * Try another card.
     */
    final static PaymentDeviceErrorCode ContactlessTryAnotherCard = new PaymentDeviceErrorCode("ContactlessTryAnotherCard");

    /**
     * Try another interface.
     */
    final static PaymentDeviceErrorCode ContactlessTryAnotherInterface = new PaymentDeviceErrorCode("ContactlessTryAnotherInterface");

    /**
     * Try again.
     */
    final static PaymentDeviceErrorCode ContactlessTryAgain = new PaymentDeviceErrorCode("ContactlessTryAgain");

    /**
     * Contactless card error
     */
    final static PaymentDeviceErrorCode EMVFallback = new PaymentDeviceErrorCode("EMVFallback");

    /**
     * The connected pin pad does not support printing.
     */
    final static PaymentDeviceErrorCode DevicePrinterNotSupported = new PaymentDeviceErrorCode("DevicePrinterNotSupported");

    /**
     * The pin pad is out of printer paper.
     */
    final static PaymentDeviceErrorCode PrinterPaperEmpty = new PaymentDeviceErrorCode("PrinterPaperEmpty");

    /**
     * The pin pad printer is overheated.\nWait for it to cool, then try the command again.
     */
    final static PaymentDeviceErrorCode PrinterOverheat = new PaymentDeviceErrorCode("PrinterOverheat");

    /**
     * There is an unspecified error with the pin pad printer.
     */
    final static PaymentDeviceErrorCode PrinterError = new PaymentDeviceErrorCode("PrinterError");

    /**
     * P2PE internal module error.</br> Close the session running on the PIN pad and try again.
     */
    final static PaymentDeviceErrorCode PinPadInternalModuleError = new PaymentDeviceErrorCode("PinPadInternalModuleError");

    /**
     * An incorrect P2PE status has been received from the PIN pad.
     */
    final static PaymentDeviceErrorCode PinPadIncorrectP2PEStatus = new PaymentDeviceErrorCode("PinPadIncorrectP2PEStatus");

    /**
     * An error occurred during the PIN pad encryption process.
     */
    final static PaymentDeviceErrorCode PinPadEncryptionError = new PaymentDeviceErrorCode("PinPadEncryptionError");

    /**
     * The response from the PIN pad is invalid.
     */
    final static PaymentDeviceErrorCode PinPadResponseInvalid = new PaymentDeviceErrorCode("PinPadResponseInvalid");

    /**
     * Each constant is created once, when the class is first used, and shared by everyone who
     * reads it. The string is passed unchanged to AbstractChipDnaMobileErrorCode. The constructor
     * is package-private, so new codes can only be made inside this package. Constants from
     * ContactlessCardInserted onward have no public modifier. Code outside the package cannot name
     * them, but it can still receive them as values of this type, for example through
     * PaymentDeviceException.getErrorCode(). Renaming a public constant, or changing its string,
     * affects callers outside the package.
     */
    PaymentDeviceErrorCode(String errorString) {
        super(errorString);
    }
}
