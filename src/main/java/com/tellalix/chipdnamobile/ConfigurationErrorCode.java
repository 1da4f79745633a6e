/*
 * Defines a fixed set of configuration error values as shared static instances of one class, each
 * built from a single code string that the constructor hands to the superclass. All instances are
 * created once, in declaration order, when the class is first initialised, and the package-private
 * constructor means code outside this package can only choose among these fields rather than make
 * new ones. Apart from two fields noted below, each code string is spelled exactly like its field
 * name, so the name seen in source is normally the string the superclass receives. Nothing here
 * checks that strings are unique or that they match their field names, so a new constant has to
 * keep both by hand.
 */
package com.tellalix.chipdnamobile;

/**
 * An error code representing some problem with the terminal's current online configuration
 */
@SuppressWarnings("unused")
public class ConfigurationErrorCode extends AbstractChipDnaMobileErrorCode {

    /**
     * Fixes the serialization identifier rather than letting the runtime compute one from the
     * class's members, where the computed value would include these public static fields and would
     * shift whenever a constant is added or removed. Changing this number stops previously
     * serialized forms of the class from being read back. Whether a deserialized object is the
     * same instance as one of the constants below depends on the superclass, since this class
     * declares no readResolve of its own.
     */
    private static final long serialVersionUID = -5954427703097523738L;

    /** Failed to load pin pad software that is incompatible. */
    public static final ConfigurationErrorCode FailedLoadingIncompatiblePinPadSoftware = new ConfigurationErrorCode("FailedLoadingIncompatiblePinPadSoftware");
    /** The connection is closed. */
    public static final ConfigurationErrorCode ConnectionClosed = new ConfigurationErrorCode("ConnectionClosed");
    /** The self-check has not been completed successfully. */
    public static final ConfigurationErrorCode CheckNotComplete = new ConfigurationErrorCode("CheckNotComplete");
    /** The current OS version is incompatible with the current Application mode. */
    public static final ConfigurationErrorCode IncompatibleOSWithAppMode = new ConfigurationErrorCode("IncompatibleOSWithAppMode");
    /** An error occurred while communicating with the pin-pad. */
    public static final ConfigurationErrorCode CommunicationsFailed = new ConfigurationErrorCode("CommunicationsFailed");
    /** Required keys not loaded. */
    public static final ConfigurationErrorCode KeysNotLoaded = new ConfigurationErrorCode("KeysNotLoaded");
    /** Incompatible device configuration. */
    public static final ConfigurationErrorCode IncompatibleDeviceConfiguration = new ConfigurationErrorCode("IncompatibleDeviceConfiguration");
    /** Device is rebooting and data is not yet available. */
    public static final ConfigurationErrorCode DeviceRebooting = new ConfigurationErrorCode("DeviceRebooting");

    /**
     * These P2PE codes have no Javadoc, but they work like the documented ones: each is a distinct
     * object created once, and its string copies the field name letter for letter. Two constants
     * given the same string would still be separate objects, because nothing here merges or
     * rejects duplicates.
     */
    public static final ConfigurationErrorCode P2PEFailedToReadRKIFiles = new ConfigurationErrorCode("P2PEFailedToReadRKIFiles");
    public static final ConfigurationErrorCode P2PEFailedToGetHSMFiles = new ConfigurationErrorCode("P2PEFailedToGetHSMFiles");

    /**
     * P2PEStatus is the bare group name, and the next five add a suffix to it. They are separate
     * objects with separate strings, so nothing in this class treats P2PEStatus as matching
     * P2PEStatusRootCertificate or any other suffixed form. A caller wanting the whole group must
     * test a prefix of the string.
     */
    public static final ConfigurationErrorCode P2PEStatus = new ConfigurationErrorCode("P2PEStatus");
    public static final ConfigurationErrorCode P2PEStatusRootCertificate = new ConfigurationErrorCode("P2PEStatusRootCertificate");
    public static final ConfigurationErrorCode P2PEStatusProductCertificate = new ConfigurationErrorCode("P2PEStatusProductCertificate");
    public static final ConfigurationErrorCode P2PEStatusTerminalCertificate = new ConfigurationErrorCode("P2PEStatusTerminalCertificate");
    public static final ConfigurationErrorCode P2PEStatusKeySigningKey = new ConfigurationErrorCode("P2PEStatusKeySigningKey");
    public static final ConfigurationErrorCode P2PEStatusInternalError = new ConfigurationErrorCode("P2PEStatusInternalError");

    /**
     * The Initialise group uses the same layout of a base name plus suffixed variants and closes
     * with its own InternalError code. P2PEInitialiseInternalError and P2PEStatusInternalError are
     * different strings, so only the group prefix tells them apart. A test on the ending
     * "InternalError" alone would match both, plus the Import one below.
     */
    public static final ConfigurationErrorCode P2PEInitialise = new ConfigurationErrorCode("P2PEInitialise");
    public static final ConfigurationErrorCode P2PEInitialiseSystemFileOrCertificateMissing = new ConfigurationErrorCode("P2PEInitialiseSystemFileOrCertificateMissing");
    public static final ConfigurationErrorCode P2PEInitialiseFailedToGenerateRSAKey = new ConfigurationErrorCode("P2PEInitialiseFailedToGenerateRSAKey");
    public static final ConfigurationErrorCode P2PEInitialiseFailedToLoadRSAKey = new ConfigurationErrorCode("P2PEInitialiseFailedToLoadRSAKey");
    public static final ConfigurationErrorCode P2PEInitialiseFailedToCreateRSACertificate = new ConfigurationErrorCode("P2PEInitialiseFailedToCreateRSACertificate");
    public static final ConfigurationErrorCode P2PEInitialiseFailedToPrepareOutputFiles = new ConfigurationErrorCode("P2PEInitialiseFailedToPrepareOutputFiles");
    public static final ConfigurationErrorCode P2PEInitialiseInternalError = new ConfigurationErrorCode("P2PEInitialiseInternalError");

    /**
     * The Import group again ends with a group-specific InternalError.
     * P2PEImportFailedToValidateHSMcrt has a lower-case "crt", which the string copies exactly, so
     * a case-sensitive comparison written with "CRT" would not match it.
     */
    public static final ConfigurationErrorCode P2PEImport = new ConfigurationErrorCode("P2PEImport");
    public static final ConfigurationErrorCode P2PEImportHSMFileMissing = new ConfigurationErrorCode("P2PEImportHSMFileMissing");
    public static final ConfigurationErrorCode P2PEImportFailedToValidateHSMcrt = new ConfigurationErrorCode("P2PEImportFailedToValidateHSMcrt");
    public static final ConfigurationErrorCode P2PEImportFailedToLoadRSAKey = new ConfigurationErrorCode("P2PEImportFailedToLoadRSAKey");
    public static final ConfigurationErrorCode P2PEImportFailedToValidateTransportKey = new ConfigurationErrorCode("P2PEImportFailedToValidateTransportKey");
    public static final ConfigurationErrorCode P2PEImportFailedToInstallDUKPTKey = new ConfigurationErrorCode("P2PEImportFailedToInstallDUKPTKey");
    public static final ConfigurationErrorCode P2PEImportFailedToInstallDUKPTInitialKSN = new ConfigurationErrorCode("P2PEImportFailedToInstallDUKPTInitialKSN");
    public static final ConfigurationErrorCode P2PEImportInternalError = new ConfigurationErrorCode("P2PEImportInternalError");

    /**
     * From here on most names end in FormatError, with the configuration item's name joined
     * straight to that suffix and no separator. For example, the string here is
     * "CountryCodeFormatError", which is 22 characters: 7 for Country, 4 for Code, 6 for Format
     * and 5 for Error.
     */
    public static final ConfigurationErrorCode CountryCodeFormatError = new ConfigurationErrorCode("CountryCodeFormatError");
    public static final ConfigurationErrorCode CurrencyFormatError = new ConfigurationErrorCode("CurrencyFormatError");
    public static final ConfigurationErrorCode MerchantNameAddressFormatError = new ConfigurationErrorCode("MerchantNameAddressFormatError");
    public static final ConfigurationErrorCode PinPadIdleMessageTimeoutFormatError = new ConfigurationErrorCode("PinPadIdleMessageTimeoutFormatError");
    public static final ConfigurationErrorCode ServerTimeoutFormatError = new ConfigurationErrorCode("ServerTimeoutFormatError");
    public static final ConfigurationErrorCode TerminalSerialNumberFormatError = new ConfigurationErrorCode("TerminalSerialNumberFormatError");
    public static final ConfigurationErrorCode SignatureCaptureSupportedFormatError = new ConfigurationErrorCode("SignatureCaptureSupportedFormatError");
    public static final ConfigurationErrorCode SignatureCheckRequiredFormatError = new ConfigurationErrorCode("SignatureCheckRequiredFormatError");
    public static final ConfigurationErrorCode SignatureCheckRequiredNoCvmFormatError = new ConfigurationErrorCode("SignatureCheckRequiredNoCvmFormatError");
    public static final ConfigurationErrorCode OperatorPinFormatError = new ConfigurationErrorCode("OperatorPinFormatError");
    public static final ConfigurationErrorCode LinkedRefundsSupportedFormatError = new ConfigurationErrorCode("LinkedRefundsSupportedFormatError");
    public static final ConfigurationErrorCode StandaloneRefundsSupportedFormatError = new ConfigurationErrorCode("StandaloneRefundsSupportedFormatError");
    public static final ConfigurationErrorCode MaximumDaysBetweenConfigurationUpdatesFormatError = new ConfigurationErrorCode("MaximumDaysBetweenConfigurationUpdatesFormatError");
    public static final ConfigurationErrorCode ApplicationStateFormatError = new ConfigurationErrorCode("ApplicationStateFormatError");
    public static final ConfigurationErrorCode MinimumMinutesBetweenStatusUpdatesFormatError = new ConfigurationErrorCode("MinimumMinutesBetweenStatusUpdatesFormatError");
    public static final ConfigurationErrorCode TerminalStateFormatError = new ConfigurationErrorCode("TerminalStateFormatError");
    /**
     * FileSizeTooLarge sits inside the FormatError run but does not carry that suffix. Grouping
     * codes by the ending "FormatError" would therefore leave this one out, even though it is
     * declared among them.
     */
    public static final ConfigurationErrorCode FileSizeTooLarge = new ConfigurationErrorCode("FileSizeTooLarge");
    public static final ConfigurationErrorCode ReceiptSourceEmailFormatError = new ConfigurationErrorCode("ReceiptSourceEmailFormatError");
    public static final ConfigurationErrorCode ReceiptSourceSmsFormatError = new ConfigurationErrorCode("ReceiptSourceSmsFormatError");
    /**
     * FileDecodeError ends in "Error" but not in "FormatError". A suffix test for "FormatError"
     * skips it, while a test for "Error" alone catches it together with the three P2PE
     * InternalError codes above.
     */
    public static final ConfigurationErrorCode FileDecodeError = new ConfigurationErrorCode("FileDecodeError");
    public static final ConfigurationErrorCode TerminalLanguageFormatError = new ConfigurationErrorCode("TerminalLanguageFormatError");
    public static final ConfigurationErrorCode InternationalDiallingCodeFormatError = new ConfigurationErrorCode("InternationalDiallingCodeFormatError");
    public static final ConfigurationErrorCode NoCvmRefundsSupportedFormatError = new ConfigurationErrorCode("NoCvmRefundsSupportedFormatError");
    public static final ConfigurationErrorCode RefundSignatureCheckRequiredFormatError = new ConfigurationErrorCode("RefundSignatureCheckRequiredFormatError");
    public static final ConfigurationErrorCode OperatorPinRequiredForVerificationFormatError = new ConfigurationErrorCode("OperatorPinRequiredForVerificationFormatError");
    public static final ConfigurationErrorCode OperatorPinRequiredForRefundsFormatError = new ConfigurationErrorCode("OperatorPinRequiredForRefundsFormatError");
    public static final ConfigurationErrorCode CashSupportedFormatError = new ConfigurationErrorCode("CashSupportedFormatError");
    public static final ConfigurationErrorCode ChequeSupportedFormatError = new ConfigurationErrorCode("ChequeSupportedFormatError");
    /**
     * The SOAP prefix is upper case in both of these strings, so they only match a case-sensitive
     * search for "SOAP", not for "Soap".
     */
    public static final ConfigurationErrorCode SOAPUsernameFormatError = new ConfigurationErrorCode("SOAPUsernameFormatError");
    public static final ConfigurationErrorCode SOAPPasswordFormatError = new ConfigurationErrorCode("SOAPPasswordFormatError");
    public static final ConfigurationErrorCode OfflineSupportFormatError = new ConfigurationErrorCode("OfflineSupportFormatError");
    public static final ConfigurationErrorCode FloorLimitsFormatError = new ConfigurationErrorCode("FloorLimitsFormatError");
    public static final ConfigurationErrorCode OfflineTransactionVolumeLimitsFormatError = new ConfigurationErrorCode("OfflineTransactionVolumeLimitsFormatError");
    public static final ConfigurationErrorCode OfflineRequestRetryMaximumTimeIntervalFormatError = new ConfigurationErrorCode("OfflineRequestRetryMaximumTimeIntervalFormatError");
    public static final ConfigurationErrorCode OfflineRequestRetryMinimumTimeIntervalFormatError = new ConfigurationErrorCode("OfflineRequestRetryMinimumTimeIntervalFormatError");
    public static final ConfigurationErrorCode OfflineAuthsSupportedFormatError = new ConfigurationErrorCode("OfflineAuthsSupportedFormatError");
    public static final ConfigurationErrorCode ForcedAcceptanceSupportedFormatError = new ConfigurationErrorCode("ForcedAcceptanceSupportedFormatError");
    public static final ConfigurationErrorCode MaximumAmountFormatError = new ConfigurationErrorCode("MaximumAmountFormatError");
    public static final ConfigurationErrorCode MinimumAmountFormatError = new ConfigurationErrorCode("MinimumAmountFormatError");
    public static final ConfigurationErrorCode CardDataInputCapabilityFormatError = new ConfigurationErrorCode("CardDataInputCapabilityFormatError");
    public static final ConfigurationErrorCode MagstripeAccountTypesSupportedFormatError = new ConfigurationErrorCode("MagstripeAccountTypesSupportedFormatError");
    public static final ConfigurationErrorCode PartialApprovalsSupportedFormatError = new ConfigurationErrorCode("PartialApprovalsSupportedFormatError");
    public static final ConfigurationErrorCode PartialApprovalsCompletionSupportFormatError = new ConfigurationErrorCode("PartialApprovalsCompletionSupportFormatError");
    public static final ConfigurationErrorCode BinRangeWhitelistSupportedFormatError = new ConfigurationErrorCode("BinRangeWhitelistSupportedFormatError");
    public static final ConfigurationErrorCode MerchantAccountsFormatError = new ConfigurationErrorCode("MerchantAccountsFormatError");
    public static final ConfigurationErrorCode TestReceiptSelectorOverrideFormatError = new ConfigurationErrorCode("TestReceiptSelectorOverrideFormatError");
    public static final ConfigurationErrorCode TippingSupportedFormatError = new ConfigurationErrorCode("TippingSupportedFormatError");
    public static final ConfigurationErrorCode BacklightEnabledFormatError = new ConfigurationErrorCode("BacklightEnabledFormatError");
    public static final ConfigurationErrorCode TerminalConfigurationFormatError = new ConfigurationErrorCode("TerminalConfigurationFormatError");
    public static final ConfigurationErrorCode CAPublicKeysFormatError = new ConfigurationErrorCode("CAPublicKeysFormatError");
    public static final ConfigurationErrorCode PinPadConnectionTimeoutFormatError = new ConfigurationErrorCode("PinPadConnectionTimeoutFormatError");
    public static final ConfigurationErrorCode USCommonDebitModeFormatError = new ConfigurationErrorCode("USCommonDebitModeFormatError");
    public static final ConfigurationErrorCode RefundAmountConfirmationRequiredFormatError = new ConfigurationErrorCode("RefundAmountConfirmationRequiredFormatError");
    public static final ConfigurationErrorCode SaleAmountConfirmationRequiredFormatError = new ConfigurationErrorCode("SaleAmountConfirmationRequiredFormatError");
    public static final ConfigurationErrorCode RkiKeyAvailableFormatError = new ConfigurationErrorCode("RkiKeyAvailableFormatError");
    public static final ConfigurationErrorCode DeferredAuthsSupportedFormatError = new ConfigurationErrorCode("DeferredAuthsSupportedFormatError");
    public static final ConfigurationErrorCode DeferredAuthRequestPeriodFormatError = new ConfigurationErrorCode("DeferredAuthRequestPeriodFormatError");
    public static final ConfigurationErrorCode DeferredAuthDeclineRetryPeriodFormatError = new ConfigurationErrorCode("DeferredAuthDeclineRetryPeriodFormatError");
    /**
     * FileDataNotFound is another code in the FormatError run that lacks the suffix, alongside
     * FileSizeTooLarge and FileDecodeError. Any suffix-based grouping has to list these three
     * separately.
     */
    public static final ConfigurationErrorCode FileDataNotFound = new ConfigurationErrorCode("FileDataNotFound");
    public static final ConfigurationErrorCode MobilePosFormatError = new ConfigurationErrorCode("MobilePosFormatError");
    public static final ConfigurationErrorCode RequestQueueMaximumTimeIntervalFormatError = new ConfigurationErrorCode("RequestQueueMaximumTimeIntervalFormatError");
    public static final ConfigurationErrorCode RequestQueueMinimumTimeIntervalFormatError = new ConfigurationErrorCode("RequestQueueMinimumTimeIntervalFormatError");
    public static final ConfigurationErrorCode RequestQueueRandomTimeIntervalFormatError = new ConfigurationErrorCode("RequestQueueRandomTimeIntervalFormatError");
    /**
     * These three names start with a lower-case letter, and their strings keep it.
     * "operationHeadTimeoutFormatError" is therefore not equal to a capitalised
     * "OperationHeadTimeoutFormatError" under a case-sensitive comparison.
     */
    public static final ConfigurationErrorCode operationHeadTimeoutFormatError = new ConfigurationErrorCode("operationHeadTimeoutFormatError");
    public static final ConfigurationErrorCode operationPostTimeoutFormatError = new ConfigurationErrorCode("operationPostTimeoutFormatError");
    public static final ConfigurationErrorCode operationPollTimeoutFormatError = new ConfigurationErrorCode("operationPollTimeoutFormatError");
    /**
     * These strings begin with "pci", not "P2PE". A prefix test for "P2PE" finds the Status,
     * Initialise and Import groups above but misses both of these.
     */
    public static final ConfigurationErrorCode pciP2PEConfigFormatError = new ConfigurationErrorCode("pciP2PEConfigFormatError");
    public static final ConfigurationErrorCode pciP2PESupportedFormatError = new ConfigurationErrorCode("pciP2PESupportedFormatError");
    public static final ConfigurationErrorCode PaymentPlatformStatusIntervalFormatError = new ConfigurationErrorCode("PaymentPlatformStatusIntervalFormatError");

    public static final ConfigurationErrorCode RegisterMaintenanceSettingsFormatError = new ConfigurationErrorCode("RegisterMaintenanceSettingsFormatError");
    /**
     * ManualCardDataInputCapabilityFormatError ends with the whole of
     * CardDataInputCapabilityFormatError. An endsWith test on the shorter string matches both
     * codes, so comparisons should use the whole string.
     */
    public static final ConfigurationErrorCode ManualCardDataInputCapabilityFormatError = new ConfigurationErrorCode("ManualCardDataInputCapabilityFormatError");

    /**
     * This string spells "Pan" in mixed case, while the later PANKeyEntry codes use "PAN". A
     * case-sensitive prefix search for "PANKeyEntry" finds those later codes but not this one.
     */
    public static final ConfigurationErrorCode PanKeyEntrySupportedFormatError = new ConfigurationErrorCode("PanKeyEntrySupportedFormatError");
    public static final ConfigurationErrorCode AutoConfirmSupportedFormatError = new ConfigurationErrorCode("AutoConfirmSupportedFormatError");

    /**
     * These three share the AccountVerification prefix with AccountVerificationAmountFormatError,
     * which is declared much further down. A prefix search therefore reaches all four, even though
     * they are not next to each other in source.
     */
    public static final ConfigurationErrorCode AccountVerificationCvmRequiredFormatError = new ConfigurationErrorCode("AccountVerificationCvmRequiredFormatError");
    public static final ConfigurationErrorCode AccountVerificationSignatureCheckRequiredFormatError = new ConfigurationErrorCode("AccountVerificationSignatureCheckRequiredFormatError");
    public static final ConfigurationErrorCode AccountVerificationSupportedFormatError = new ConfigurationErrorCode("AccountVerificationSupportedFormatError");

    public static final ConfigurationErrorCode LogFileStoreCountLimitFormatError = new ConfigurationErrorCode("LogFileStoreCountLimitFormatError");
    public static final ConfigurationErrorCode XmlEncryptionCertificateFormatError = new ConfigurationErrorCode("XmlEncryptionCertificateFormatError");
    public static final ConfigurationErrorCode DelayOnlineProcessingSupportedFormatError = new ConfigurationErrorCode("DelayOnlineProcessingSupportedFormatError");

    /** An application update is required. */
    public static final ConfigurationErrorCode ApplicationUpdateRequired = new ConfigurationErrorCode("ApplicationUpdateRequired");
    /** Terminal has been disabled. */
    public static final ConfigurationErrorCode TerminalDisabled = new ConfigurationErrorCode("TerminalDisabled");

    /**
     * None of the names from here up to the next FormatError block end in that suffix. A grouping
     * by "FormatError" therefore places this whole run outside it.
     */
    public static final ConfigurationErrorCode AnotherOperationBeingProcessed = new ConfigurationErrorCode("AnotherOperationBeingProcessed");
    public static final ConfigurationErrorCode PinPadNotConnected = new ConfigurationErrorCode("PinPadNotConnected");
    public static final ConfigurationErrorCode PinPadNotConfigured = new ConfigurationErrorCode("PinPadNotConfigured");
    /**
     * "TMSUpdateRequired" is all capitals, while the later "TmsUpdateFailed" is mixed case. A
     * case-sensitive search for either prefix finds only one of the two.
     */
    public static final ConfigurationErrorCode TMSUpdateRequired = new ConfigurationErrorCode("TMSUpdateRequired");
    public static final ConfigurationErrorCode StandaloneRefundNotSupported = new ConfigurationErrorCode("StandaloneRefundNotSupported");
    public static final ConfigurationErrorCode LinkedRefundNotSupported = new ConfigurationErrorCode("LinkedRefundNotSupported");
    public static final ConfigurationErrorCode CashTransactionsNotSupported = new ConfigurationErrorCode("CashTransactionsNotSupported");
    public static final ConfigurationErrorCode ChequeTransactionsNotSupported = new ConfigurationErrorCode("ChequeTransactionsNotSupported");
    /**
     * The three PANKeyEntry strings share that exact prefix. Together with
     * PanKeyEntrySupportedFormatError above, they show that the same words appear in two casings
     * across this class.
     */
    public static final ConfigurationErrorCode PANKeyEntryTransactionsNotSupported = new ConfigurationErrorCode("PANKeyEntryTransactionsNotSupported");
    public static final ConfigurationErrorCode PANKeyEntryTippingNotAllowed = new ConfigurationErrorCode("PANKeyEntryTippingNotAllowed");
    public static final ConfigurationErrorCode PANKeyEntryWithoutCardNotAllowed = new ConfigurationErrorCode("PANKeyEntryWithoutCardNotAllowed");
    public static final ConfigurationErrorCode GratuityNotSupported = new ConfigurationErrorCode("GratuityNotSupported");
    /**
     * CurrencyNotFound, CurrencyNotSet and CurrencyNotSupportedForPaymentMethod are three distinct
     * strings. All three begin "CurrencyNot", and CurrencyFormatError above does not, so a prefix
     * test for "CurrencyNot" selects exactly these three.
     */
    public static final ConfigurationErrorCode CurrencyNotFound = new ConfigurationErrorCode("CurrencyNotFound");
    public static final ConfigurationErrorCode CurrencyNotSet = new ConfigurationErrorCode("CurrencyNotSet");
    public static final ConfigurationErrorCode CurrencyNotSupportedForPaymentMethod = new ConfigurationErrorCode("CurrencyNotSupportedForPaymentMethod");
    /**
     * These three tipping codes each end in "TippingNotSupported". PANKeyEntryTippingNotAllowed
     * ends differently, so a suffix test for "TippingNotSupported" does not match it.
     */
    public static final ConfigurationErrorCode EndOfDayTippingNotSupported = new ConfigurationErrorCode("EndOfDayTippingNotSupported");
    public static final ConfigurationErrorCode OnDeviceTippingNotSupported = new ConfigurationErrorCode("OnDeviceTippingNotSupported");
    public static final ConfigurationErrorCode MerchantTippingNotSupported = new ConfigurationErrorCode("MerchantTippingNotSupported");
    public static final ConfigurationErrorCode ConnectAndConfigureRequired = new ConfigurationErrorCode("ConnectAndConfigureRequired");
    public static final ConfigurationErrorCode SREDKeyRequired = new ConfigurationErrorCode("SREDKeyRequired");
    public static final ConfigurationErrorCode DeviceNotPresentOnWhitelist = new ConfigurationErrorCode("DeviceNotPresentOnWhitelist");

    /**
     * AlreadyInitialized and InitializationRequired use a "z", while the P2PE Initialise group
     * uses an "s". A search for "Initialise" finds only the P2PE codes, and a search for
     * "Initializ" finds only these two.
     */
    public static final ConfigurationErrorCode AlreadyInitialized = new ConfigurationErrorCode("AlreadyInitialized");
    public static final ConfigurationErrorCode InitializationRequired = new ConfigurationErrorCode("InitializationRequired");
    public static final ConfigurationErrorCode ParameterMissing = new ConfigurationErrorCode("ParameterMissing");
    public static final ConfigurationErrorCode IncorrectPassword = new ConfigurationErrorCode("IncorrectPassword");
    public static final ConfigurationErrorCode FailedToChangePassword = new ConfigurationErrorCode("FailedToChangePassword");
    public static final ConfigurationErrorCode DeviceRooted = new ConfigurationErrorCode("DeviceRooted");
    public static final ConfigurationErrorCode ApplicationIdNotConfigured = new ConfigurationErrorCode("ApplicationIdNotConfigured");
    public static final ConfigurationErrorCode TerminalIdNotConfigured = new ConfigurationErrorCode("TerminalIdNotConfigured");
    public static final ConfigurationErrorCode TransactionKeyNotConfigured = new ConfigurationErrorCode("TransactionKeyNotConfigured");

    /**
     * DeviceBusy and AnotherOperationBeingProcessed are separate strings with no shared part.
     * Nothing in this class relates one to the other, so a check for one does not catch the other.
     */
    public static final ConfigurationErrorCode DeviceBusy = new ConfigurationErrorCode("DeviceBusy");
    public static final ConfigurationErrorCode TmsUpdateFailed = new ConfigurationErrorCode("TmsUpdateFailed");
    public static final ConfigurationErrorCode DeviceRegistrationFailed = new ConfigurationErrorCode("DeviceRegistrationFailed");
    public static final ConfigurationErrorCode ConfigFileGenerationFailed = new ConfigurationErrorCode("ConfigFileGenerationFailed");

    /**
     * These firmware codes share the "Firmware" prefix with FirmwareUpdateConfigurationFormatError
     * and FirmwareUpdateRequired further down. FailedToRetrieveFirmwareUpdateSessionKeys starts
     * with "Failed" instead, so a prefix test misses it.
     */
    public static final ConfigurationErrorCode FirmwareFileIncompatible = new ConfigurationErrorCode("FirmwareFileIncompatible");
    public static final ConfigurationErrorCode FirmwareFileParsingFailed = new ConfigurationErrorCode("FirmwareFileParsingFailed");
    public static final ConfigurationErrorCode FirmwareFileDataMissing = new ConfigurationErrorCode("FirmwareFileDataMissing");
    public static final ConfigurationErrorCode FailedToRetrieveFirmwareUpdateSessionKeys = new ConfigurationErrorCode("FailedToRetrieveFirmwareUpdateSessionKeys");
    public static final ConfigurationErrorCode FirmwareUpdateSessionKeyInvalid = new ConfigurationErrorCode("FirmwareUpdateSessionKeyInvalid");

    /**
     * Each of these strings ends in "ListenerRequired". RequestActivityListenerRequired, declared
     * later, has the same ending, so a suffix test reaches ten codes spread across two places in
     * the class.
     */
    public static final ConfigurationErrorCode TransactionFinishedListenerRequired = new ConfigurationErrorCode("TransactionFinishedListenerRequired");
    public static final ConfigurationErrorCode SignatureVerificationListenerRequired = new ConfigurationErrorCode("SignatureVerificationListenerRequired");
    public static final ConfigurationErrorCode VoiceReferralListenerRequired = new ConfigurationErrorCode("VoiceReferralListenerRequired");
    public static final ConfigurationErrorCode UserNotificationListenerRequired = new ConfigurationErrorCode("UserNotificationListenerRequired");
    public static final ConfigurationErrorCode ApplicationSelectionListenerRequired = new ConfigurationErrorCode("ApplicationSelectionListenerRequired");
    public static final ConfigurationErrorCode DeferredAuthorizationListenerRequired = new ConfigurationErrorCode("DeferredAuthorizationListenerRequired");
    public static final ConfigurationErrorCode ForcedAcceptanceListenerRequired = new ConfigurationErrorCode("ForcedAcceptanceListenerRequired");
    public static final ConfigurationErrorCode SignatureCaptureListenerRequired = new ConfigurationErrorCode("SignatureCaptureListenerRequired");
    public static final ConfigurationErrorCode PartialApprovalListenerRequired = new ConfigurationErrorCode("PartialApprovalListenerRequired");

    /**
     * The FormatError naming resumes here. BbposTmsConfigurationFormatError uses yet another
     * casing, "Tms", which does not match the earlier all-capitals "TMS".
     */
    public static final ConfigurationErrorCode DeviceTippingAmountConfirmationEnabledFormatError = new ConfigurationErrorCode("DeviceTippingAmountConfirmationEnabledFormatError");
    public static final ConfigurationErrorCode CertificationIdentifierFormatError = new ConfigurationErrorCode("CertificationIdentifierFormatError");
    public static final ConfigurationErrorCode BbposTmsConfigurationFormatError = new ConfigurationErrorCode("BbposTmsConfigurationFormatError");
    public static final ConfigurationErrorCode CardRemovalNotificationFormatError = new ConfigurationErrorCode("CardRemovalNotificationFormatError");

    /**
     * DefaultAmountsFormatError and LowPowerModeEnabledFormatError follow the same pattern of an
     * item name joined directly to the FormatError suffix.
     */
    public static final ConfigurationErrorCode DefaultAmountsFormatError = new ConfigurationErrorCode("DefaultAmountsFormatError");
    public static final ConfigurationErrorCode LowPowerModeEnabledFormatError = new ConfigurationErrorCode("LowPowerModeEnabledFormatError");
    /**
     * SpeedOptimisationFeaturesSupportedFormatError is spelled with an "s", and its string copies
     * that spelling exactly.
     */
    public static ConfigurationErrorCode SpeedOptimisationFeaturesSupportedFormatError = new ConfigurationErrorCode("SpeedOptimisationFeaturesSupportedFormatError");
    public static ConfigurationErrorCode CollisionDetectionRateFormatError = new ConfigurationErrorCode("CollisionDetectionRateFormatError");

    /**
     * FirmwareUpdateConfigurationFormatError starts with the same "FirmwareUpdate" text as
     * FirmwareUpdateRequired, but the two are separate objects with unrelated endings.
     */
    public static final ConfigurationErrorCode FirmwareUpdateConfigurationFormatError = new ConfigurationErrorCode("FirmwareUpdateConfigurationFormatError");
    public static final ConfigurationErrorCode FirmwareUpdateRequired = new ConfigurationErrorCode("FirmwareUpdateRequired");
    /**
     * This is the fourth code with the AccountVerification prefix, declared apart from the other
     * three above.
     */
    public static ConfigurationErrorCode AccountVerificationAmountFormatError = new ConfigurationErrorCode("AccountVerificationAmountFormatError");
    /**
     * TapToMobileSupportedFormatError, TapToMobileServerUrlFormatError and the later
     * TapToMobileSessionClosed all begin "TapToMobile". Only the first two end in FormatError.
     */
    public static ConfigurationErrorCode TapToMobileSupportedFormatError = new ConfigurationErrorCode("TapToMobileSupportedFormatError");
    public static ConfigurationErrorCode TapToMobileServerUrlFormatError = new ConfigurationErrorCode("TapToMobileServerUrlFormatError");
    /**
     * The three Jwt codes are not next to each other, because TerminalCountryAlphaCodesFormatError
     * sits between them. A prefix test for "Jwt" still finds all three.
     */
    public static ConfigurationErrorCode JwtAuthenticationUrlFormatError = new ConfigurationErrorCode("JwtAuthenticationUrlFormatError");
    public static ConfigurationErrorCode JwtExpiryPaddingFormatError = new ConfigurationErrorCode("JwtExpiryPaddingFormatError");
    public static ConfigurationErrorCode TerminalCountryAlphaCodesFormatError = new ConfigurationErrorCode("TerminalCountryAlphaCodesFormatError");
    public static ConfigurationErrorCode JwtExpiryTimeFormatError = new ConfigurationErrorCode("JwtExpiryTimeFormatError");
    public static ConfigurationErrorCode CertificateFingerprintFormatError = new ConfigurationErrorCode("CertificateFingerprintFormatError");
    /**
     * RequestActivityListenerRequired joins the ListenerRequired set above. InvalidActivity shares
     * the word "Activity" but neither its prefix nor its suffix.
     */
    public static ConfigurationErrorCode RequestActivityListenerRequired = new ConfigurationErrorCode("RequestActivityListenerRequired");
    public static ConfigurationErrorCode InvalidActivity = new ConfigurationErrorCode("InvalidActivity");

    /**
     * Both strings begin "TransactionPOI" in capitals, and the mixed-case "Poi" would not match
     * them.
     */
    public static ConfigurationErrorCode TransactionPOIInvalid = new ConfigurationErrorCode("TransactionPOIInvalid");
    public static ConfigurationErrorCode TransactionPOINotConnected = new ConfigurationErrorCode("TransactionPOINotConnected");
    public static ConfigurationErrorCode TapToMobileSessionClosed = new ConfigurationErrorCode("TapToMobileSessionClosed");
    /**
     * A suffix test for "AttestationFailed" matches both AttestationFailed and
     * DeviceAttestationFailed, so telling them apart needs the whole string.
     */
    public static ConfigurationErrorCode AttestationFailed = new ConfigurationErrorCode("AttestationFailed");
    public static ConfigurationErrorCode DeviceAttestationFailed = new ConfigurationErrorCode("DeviceAttestationFailed");

    /**
     * These two codes both begin "Developer" and end "Enabled", but their middles differ. A test
     * on either end alone matches both.
     */
    public static ConfigurationErrorCode DeveloperOptionsEnabled = new ConfigurationErrorCode("DeveloperOptionsEnabled");
    public static ConfigurationErrorCode DeveloperModeOrUSBDebuggingEnabled = new ConfigurationErrorCode("DeveloperModeOrUSBDebuggingEnabled");
    /**
     * The string here is "CustomROMFound", not the field name CustomROMDetected. Anything that
     * compares code strings with field names will see these two differ.
     */
    public static ConfigurationErrorCode CustomROMDetected = new ConfigurationErrorCode("CustomROMFound");
    /**
     * As with the field above, the string "EmulatorFound" differs from the field name
     * EmulatorDetected. These two are the only constants in the class whose strings and field
     * names do not match.
     */
    public static ConfigurationErrorCode EmulatorDetected = new ConfigurationErrorCode("EmulatorFound");

    /**
     * From here to the end, each string again copies its field name exactly. This holds for all of
     * them, including the last two, whose declarations have an extra space before the equals sign.
     */
    public static ConfigurationErrorCode NoPatternOrPinSet = new ConfigurationErrorCode("NoPatternOrPinSet");
    public static ConfigurationErrorCode USBCableConnectedOrBluetoothEnabled = new ConfigurationErrorCode("USBCableConnectedOrBluetoothEnabled");
    public static ConfigurationErrorCode ShowTouchesEnabled = new ConfigurationErrorCode("ShowTouchesEnabled");
    public static ConfigurationErrorCode NfcDisabled = new ConfigurationErrorCode("NfcDisabled");
    public static ConfigurationErrorCode CameraUsed = new ConfigurationErrorCode("CameraUsed");
    public static ConfigurationErrorCode MicrophoneUsed  = new ConfigurationErrorCode("MicrophoneUsed");
    /**
     * NotCurrentDate is the last constant, so it is created last during class initialisation. That
     * order only matters to code that reads these fields while the class is still being
     * initialised.
     */
    public static ConfigurationErrorCode NotCurrentDate  = new ConfigurationErrorCode("NotCurrentDate");

    /**
     * This constructor is package-private, so only classes in com.tellalix.chipdnamobile can
     * create codes, and callers elsewhere must use the constants declared here. The code string
     * goes to the superclass unchanged, with no null or empty check at this level.
     */
    ConfigurationErrorCode(String code) {
        // The call to super must come first in the constructor. Because this class declares no
        // instance fields, each constant is described entirely by what the superclass keeps from
        // this string.
        super(code);
    }

}
