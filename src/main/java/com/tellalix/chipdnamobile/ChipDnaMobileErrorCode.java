/*
 * Defines a fixed set of named error codes as public constants, each a ChipDnaMobileErrorCode
 * built once when the class is loaded and holding the code string passed to its constructor. The
 * constructor is package-private, so outside code can only use these predefined instances and
 * cannot add new codes. Whatever the code string is used for, such as storage or comparison, is
 * handled by AbstractChipDnaMobileErrorCode, which receives it through the super call.
 */
package com.tellalix.chipdnamobile;

public class ChipDnaMobileErrorCode extends AbstractChipDnaMobileErrorCode {
    /**
     * If instances are serialized, this fixed ID lets data written by one build be read back by
     * another. Changing the value makes previously serialized codes fail to deserialize.
     */
    private static final long serialVersionUID = 263503478006617356L;

    /**
     * The package-private constructor is the only way to create a code, so the constants below
     * make up the whole set available to callers outside this package. Each call creates a new
     * object, even when it is given a string that a constant already uses.
     */
    ChipDnaMobileErrorCode(String code) {
        super(code);
    }

    /**
     * Codes named for SOAP, time-zone offset, log-on and login-platform failures; the code string
     * is the only state each instance is given here.
     */
    public static final ChipDnaMobileErrorCode SOAPError = new ChipDnaMobileErrorCode("SOAPError");
    public static final ChipDnaMobileErrorCode InvalidTimeZoneOffset = new ChipDnaMobileErrorCode("InvalidTimeZoneOffset");
    public static final ChipDnaMobileErrorCode LogOnDenied = new ChipDnaMobileErrorCode("LogOnDenied");
    public static final ChipDnaMobileErrorCode LogOnManuallyDisabled = new ChipDnaMobileErrorCode("LogOnManuallyDisabled");
    public static final ChipDnaMobileErrorCode LogOnAutomaticallyDisabled = new ChipDnaMobileErrorCode("LogOnAutomaticallyDisabled");
    public static final ChipDnaMobileErrorCode LogOnLocked = new ChipDnaMobileErrorCode("LogOnLocked");
    public static final ChipDnaMobileErrorCode InvalidLoginPlatform = new ChipDnaMobileErrorCode("InvalidLoginPlatform");
    /**
     * Codes named for data availability and for opening, reading, writing or migrating.
     */
    public static final ChipDnaMobileErrorCode DataNotAvailable = new ChipDnaMobileErrorCode("DataNotAvailable");
    public static final ChipDnaMobileErrorCode FailedToOpen = new ChipDnaMobileErrorCode("FailedToOpen");
    public static final ChipDnaMobileErrorCode FailedToRead = new ChipDnaMobileErrorCode("FailedToRead");
    public static final ChipDnaMobileErrorCode FailedToWrite = new ChipDnaMobileErrorCode("FailedToWrite");
    public static final ChipDnaMobileErrorCode FailedToMigrate = new ChipDnaMobileErrorCode("FailedToMigrate");
    /**
     * Codes named after individual configuration credentials and identifiers, such as the terminal
     * ID, transaction key, WebMIS user name and password, API key and registration URL.
     */
    public static final ChipDnaMobileErrorCode CardEaseTerminalId = new ChipDnaMobileErrorCode("CardEaseTerminalId");
    public static final ChipDnaMobileErrorCode TransactionKey = new ChipDnaMobileErrorCode("TransactionKey");
    public static final ChipDnaMobileErrorCode WebMISUsername = new ChipDnaMobileErrorCode("WebMISUsername");
    public static final ChipDnaMobileErrorCode WebMISPassword = new ChipDnaMobileErrorCode("WebMISPassword");
    public static final ChipDnaMobileErrorCode ApiKey = new ChipDnaMobileErrorCode("ApiKey");
    public static final ChipDnaMobileErrorCode AmbiguousIdentifier = new ChipDnaMobileErrorCode("AmbiguousIdentifier");
    public static final ChipDnaMobileErrorCode RegistrationUrl = new ChipDnaMobileErrorCode("RegistrationUrl");
    /**
     * Registration codes; a maintainer matching on code strings should use the string literal
     * passed in each constructor, because the field name and its string are separate values.
     */
    public static final ChipDnaMobileErrorCode RegistrationFailed = new ChipDnaMobileErrorCode("RegistrationFailed");
    public static final ChipDnaMobileErrorCode RegistrationFailedToRetrieveTerminalId = new ChipDnaMobileErrorCode("RegistrationFailedToRetrieveTerminalId");
    public static final ChipDnaMobileErrorCode RegistrationFailedToRetrieveTransactionKey = new ChipDnaMobileErrorCode("RegistrationFailedToRetrieveTransactionId");
    /**
     * Codes named for merchant configuration and for request field problems (missing, invalid,
     * unexpected, wrong data type, parse errors), plus server and gateway errors.
     */
    public static final ChipDnaMobileErrorCode MerchantConfigurationError = new ChipDnaMobileErrorCode("MerchantConfigurationError");
    public static final ChipDnaMobileErrorCode MissingField = new ChipDnaMobileErrorCode("MissingField");
    public static final ChipDnaMobileErrorCode InvalidField = new ChipDnaMobileErrorCode("InvalidField");
    public static final ChipDnaMobileErrorCode InvalidHTTPMethod = new ChipDnaMobileErrorCode("InvalidHTTPMethod");
    public static final ChipDnaMobileErrorCode AccessDenied = new ChipDnaMobileErrorCode("AccessDenied");
    public static final ChipDnaMobileErrorCode DeviceConfiguration = new ChipDnaMobileErrorCode("DeviceConfiguration");
    public static final ChipDnaMobileErrorCode UnexpectedField = new ChipDnaMobileErrorCode("UnexpectedField");
    public static final ChipDnaMobileErrorCode DataTypeError = new ChipDnaMobileErrorCode("DataTypeError");
    public static final ChipDnaMobileErrorCode ParseError = new ChipDnaMobileErrorCode("ParseError");
    public static final ChipDnaMobileErrorCode ServerError = new ChipDnaMobileErrorCode("ServerError");
    public static final ChipDnaMobileErrorCode GeneralError = new ChipDnaMobileErrorCode("GeneralError");
    public static final ChipDnaMobileErrorCode GatewayGeneralError = new ChipDnaMobileErrorCode("GatewayGeneralError");
    public static final ChipDnaMobileErrorCode GatewayProcessError = new ChipDnaMobileErrorCode("GatewayProcessError");
    /**
     * Codes named for invalid setup values: environment, application identifier, PIN pad
     * connection type, name, IP address and port, BLE scan time, and unsupported receipt sources
     * or payment devices.
     */
    public static final ChipDnaMobileErrorCode EnvironmentValueInvalid = new ChipDnaMobileErrorCode("EnvironmentValueInvalid");
    public static final ChipDnaMobileErrorCode ApplicationIdentifierInvalid = new ChipDnaMobileErrorCode("ApplicationIdentifierInvalid");
    public static final ChipDnaMobileErrorCode PinPadConnectionTypeInvalid = new ChipDnaMobileErrorCode("PinPadConnectionTypeInvalid");
    public static final ChipDnaMobileErrorCode PinPadNameMismatch = new ChipDnaMobileErrorCode("PinPadNameMismatch");
    public static final ChipDnaMobileErrorCode PinPadNameInvalid = new ChipDnaMobileErrorCode("PinPadNameInvalid");
    public static final ChipDnaMobileErrorCode UnsupportedPaymentDevice = new ChipDnaMobileErrorCode("UnsupportedPaymentDevice");
    public static final ChipDnaMobileErrorCode PinPadIpAddressInvalid = new ChipDnaMobileErrorCode("PinPadIpAddressInvalid");
    public static final ChipDnaMobileErrorCode PinPadPortInvalid = new ChipDnaMobileErrorCode("PinPadPortInvalid");
    public static final ChipDnaMobileErrorCode BLEScanTimeValueInvalid = new ChipDnaMobileErrorCode("BLEScanTimeValueInvalid");
    public static final ChipDnaMobileErrorCode ReceiptSourceSMSNotSupported = new ChipDnaMobileErrorCode("ReceiptSourceSMSNotSupported");
    public static final ChipDnaMobileErrorCode ReceiptSourceEmailNotSupported = new ChipDnaMobileErrorCode("ReceiptSourceEmailNotSupported");
    /**
     * Codes named for problems with a supplied signature image: an unsupported or invalid format,
     * white space only, or a size that is too small before or after cropping or resizing.
     */
    public static final ChipDnaMobileErrorCode ProvidedSignatureUnsupportedFormat = new ChipDnaMobileErrorCode("ProvidedSignatureUnsupportedFormat");
    public static final ChipDnaMobileErrorCode ProvidedSignatureInvalidFormat = new ChipDnaMobileErrorCode("ProvidedSignatureInvalidFormat");
    public static final ChipDnaMobileErrorCode ProvidedSignatureOnlyContainsWhiteSpace = new ChipDnaMobileErrorCode("ProvidedSignatureOnlyContainsWhiteSpace");
    public static final ChipDnaMobileErrorCode ProvidedSignatureTooSmall = new ChipDnaMobileErrorCode("ProvidedSignatureTooSmall");
    public static final ChipDnaMobileErrorCode CroppedSignatureTooSmall = new ChipDnaMobileErrorCode("CroppedSignatureTooSmall");
    public static final ChipDnaMobileErrorCode ResizedSignatureTooSmall = new ChipDnaMobileErrorCode("ResizedSignatureTooSmall");
    /**
     * Codes named for network and XML failures: opening the URL, choosing the protocol, sending
     * the request, reading the HTTP status and response, and writing, reading or parsing the XML.
     */
    public static final ChipDnaMobileErrorCode UnableToOpenURL = new ChipDnaMobileErrorCode("UnableToOpenURL");
    public static final ChipDnaMobileErrorCode UnableToSpecifyCommunicationProtocol = new ChipDnaMobileErrorCode("UnableToSpecifyCommunicationProtocol");
    public static final ChipDnaMobileErrorCode UnableToSendRequest = new ChipDnaMobileErrorCode("UnableToSendRequest");
    public static final ChipDnaMobileErrorCode UnableToGetHttpResponseCode = new ChipDnaMobileErrorCode("UnableToGetHttpResponseCode");
    public static final ChipDnaMobileErrorCode UnsuccessfulHttpRequest = new ChipDnaMobileErrorCode("UnsuccessfulHttpRequest");
    public static final ChipDnaMobileErrorCode UnableToReadResponse = new ChipDnaMobileErrorCode("UnableToReadResponse");
    public static final ChipDnaMobileErrorCode UnableToRetrieveResponse = new ChipDnaMobileErrorCode("UnableToRetrieveResponse");
    public static final ChipDnaMobileErrorCode UnableToWriteRequestXml = new ChipDnaMobileErrorCode("UnableToWriteRequestXml");
    public static final ChipDnaMobileErrorCode UnableToParseResponseXml = new ChipDnaMobileErrorCode("UnableToParseResponseXml");
    public static final ChipDnaMobileErrorCode UnableToReadResponseXml = new ChipDnaMobileErrorCode("UnableToReadResponseXml");
    public static final ChipDnaMobileErrorCode ErrorParsingResponseXml = new ChipDnaMobileErrorCode("ErrorParsingResponseXml");
    public static final ChipDnaMobileErrorCode ResponseXmlNotFound = new ChipDnaMobileErrorCode("ResponseXmlNotFound");
    public static final ChipDnaMobileErrorCode EmptyElementSet = new ChipDnaMobileErrorCode("EmptyElementSet");
    public static final ChipDnaMobileErrorCode ErrorParsingPropertiesXML = new ChipDnaMobileErrorCode("ErrorParsingPropertiesXML");
    /**
     * Codes named for an unconfigured PIN pad, a malformed URL, a value that cannot be decoded,
     * TLS socket creation failure, unexpected ChipDna errors, logging setup failure and no POI
     * being selected.
     */
    public static final ChipDnaMobileErrorCode PinpadNotConfigured = new ChipDnaMobileErrorCode("PinpadNotConfigured");
    public static final ChipDnaMobileErrorCode SpecifiedUrlMalformed = new ChipDnaMobileErrorCode("SpecifiedUrlMalformed");
    public static final ChipDnaMobileErrorCode UnableToDecodeElementValue = new ChipDnaMobileErrorCode("UnableToDecodeElementValue");
    public static final ChipDnaMobileErrorCode UnableToCreateTLSSockets = new ChipDnaMobileErrorCode("UnableToCreateTLSSockets");
    public static final ChipDnaMobileErrorCode UnexpectedChipDnaError = new ChipDnaMobileErrorCode("UnexpectedChipDnaError");
    public static final ChipDnaMobileErrorCode FailedToInitializeLogging = new ChipDnaMobileErrorCode("FailedToInitializeLogging");
    public static final ChipDnaMobileErrorCode NoPoiSelected = new ChipDnaMobileErrorCode("NoPoiSelected");
    /**
     * Codes named for location permission and service state, missing API key, certificate
     * fingerprint, client ID or client secret, Tap to Mobile support and startup, an invalid
     * application instance, and country or location checks.
     */
    public static final ChipDnaMobileErrorCode LocationPermissionsNotGranted = new ChipDnaMobileErrorCode("LocationPermissionsNotGranted");
    public static final ChipDnaMobileErrorCode LocationServiceNotEnabled = new ChipDnaMobileErrorCode("LocationServiceNotEnabled");
    public static final ChipDnaMobileErrorCode ApiKeyMissing = new ChipDnaMobileErrorCode("ApiKeyMissing");
    public static final ChipDnaMobileErrorCode TapToMobileNotSupported = new ChipDnaMobileErrorCode("TapToMobileNotSupported");
    public static final ChipDnaMobileErrorCode CertificateFingerprintMissing = new ChipDnaMobileErrorCode("CertificateFingerprintMissing");
    public static final ChipDnaMobileErrorCode ClientIdMissing = new ChipDnaMobileErrorCode("ClientIdMissing");
    public static final ChipDnaMobileErrorCode ClientSecretMissing = new ChipDnaMobileErrorCode("ClientSecretMissing");
    public static final ChipDnaMobileErrorCode InvalidApplicationInstance = new ChipDnaMobileErrorCode("InvalidApplicationInstance");
    public static final ChipDnaMobileErrorCode FailedToInitializeTapToMobile = new ChipDnaMobileErrorCode("FailedToInitializeTapToMobile");
    public static final ChipDnaMobileErrorCode CurrentCountryNotAllowed = new ChipDnaMobileErrorCode("CurrentCountryNotAllowed");
    public static final ChipDnaMobileErrorCode NoLocationFound = new ChipDnaMobileErrorCode("NoLocationFound");
}
