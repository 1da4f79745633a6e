/*
 * Defines the string constants that callers use as keys when they store and read entries in a
 * Parameters map. Parameters refers to some of them directly: it keeps a fixed list of keys whose
 * values describe() replaces by their length, and it builds a comma-joined error list under
 * Errors. Each constant is a String literal, so its text, not its Java name, is what the map holds
 * and what describe() prints. Two keys are protected instead of public, which limits direct use of
 * them to this package and subclasses.
 */
package com.tellalix.chipdnamobile;

/**
 * The class keeps no state. Every field is a static final String set from a literal, so the
 * compiler copies the text into each class that uses it, and changing a value means recompiling
 * those callers too.
 */
public class ParameterKeys {

    /**
     * Keys are matched with String.equals inside the HashMap, so case and every underscore count.
     * If two constants shared one text they would address the same entry, and the later add would
     * overwrite the earlier value.
     */
    public static final String ChipDnaStatus = "CHIPDNA_STATUS";
    public static final String Environment = "ENVIRONMENT";
    public static final String TransactionResult = "TRANSACTION_RESULT";
    /**
     * The Java name and the stored text differ here: the entry appears as ONLINE_AUTHORIZED in the
     * map and in describe() output, so a search of logged summaries must use that text.
     */
    public static final String AmountOnlineAuthorized = "ONLINE_AUTHORIZED";
    public static final String ResponseRequired = "RESPONSE_REQUIRED";
    public static final String CardSchemeId = "CARD_SCHEME_ID";
    public static final String SaleReference = "SALE_REFERENCE";
    public static final String UserReference = "USER_REFERENCE";
    /**
     * Parameters stores every value as a String; an int passed to add(String, int) is kept in
     * decimal form, so 1250 is held as "1250" and a reader has to parse it back.
     */
    public static final String Amount = "AMOUNT";
    public static final String TaxAmount = "TAX_AMOUNT";
    public static final String TipAmount = "TIP_AMOUNT";
    public static final String Currency = "CURRENCY";
    public static final String AvailableCurrencies = "AVAILABLE_CURRENCIES";
    public static final String AvailablePinPads = "AVAILABLE_PIN_PADS";
    public static final String SearchConnectionTypeUsb = "SEARCH_PIN_PADS_USB";
    public static final String SearchConnectionTypeBluetooth = "SEARCH_PIN_PADS_BLUETOOTH";
    public static final String SearchConnectionTypeBluetoothLe = "SEARCH_PIN_PADS_BLUETOOTH_LE";
    public static final String BLEScanTime = "BLE_SCAN_TIME";
    public static final String SearchOnlyOnlineBluetoothLePinPads = "SEARCH_ONLY_ONLINE_BLUETOOTH_LE_PADS_PADS";
    public static final String RegistrationUrl = "REGISTRATION_URL";
    /**
     * DeviceStatusUpdate and DeviceStatus below are separate entries with unrelated texts
     * (DEVICE_UPDATE and PAYMENT_DEVICE_STATUS), so a value stored under one is never returned for
     * the other.
     */
    public static final String DeviceStatusUpdate = "DEVICE_UPDATE";
    public static final String DeviceStatus = "PAYMENT_DEVICE_STATUS";
    public static final String TransactionUpdate = "TRANSACTION_UPDATE";
    public static final String AutoConfirm = "AUTO_CONFIRM";
    /**
     * The stored text drops the verb in the Java name: SendEmailReceipt is EMAIL_RECEIPT, and
     * SendSmsReceipt further down is SMS_RECEIPT.
     */
    public static final String SendEmailReceipt = "EMAIL_RECEIPT";
    public static final String ReceiptSourceEmail = "RECEIPT_SOURCE_EMAIL";
    public static final String ReceiptSourceName = "RECEIPT_SOURCE_NAME";
    public static final String MerchantDisplayName = "MERCHANT_DISPLAY_NAME";
    public static final String ReceiptEmailSubject = "RECEIPT_EMAIL_SUBJECT";
    public static final String MerchantName = "MERCHANT_NAME";
    public static final String POSGUID = "POS_GUID";
    public static final String EmailReceiptSupported = "EMAIL_RECEIPTING_SUPPORTED";
    public static final String SendSmsReceipt = "SMS_RECEIPT";
    public static final String PhoneNumber = "PHONE_NUMBER";
    public static final String SmsReceiptSupported = "SMS_RECEIPTING_SUPPORTED";
    public static final String PrintReceipt = "PRINT_RECEIPT";
    public static final String DigitalSignatureSupported = "DIGITAL_SIGNATURE_SUPPORTED";
    /**
     * This is one of the keys describe() masks. A non-null value is printed only as L= and its
     * length, so a 2048-character signature shows as L=2048 and its content never reaches that
     * summary.
     */
    public static final String SignatureData = "SIGNATURE_DATA";
    public static final String ApplyFirmwareUpdate = "APPLY_FIRMWARE_UPDATE";
    public static final String FirmwareUpdate = "FIRMWARE_UPDATE";
    public static final String FirmwareUpdateAvailable = "FIRMWARE_UPDATE_AVAILABLE";
    public static final String FirmwareUpdateStatus = "FIRMWARE_UPDATE_STATUS";
    public static final String FirmwareDownloadPercentage = "FIRMWARE_DOWNLOAD_PERCENTAGE";
    public static final String FirmwareFile = "FIRMWARE_FILE";
    public static final String AutomaticReboot = "AUTOMATIC_REBOOT";
    /**
     * describe() masks this key too, printing only the length of its value.
     */
    public static final String TransactionKey = "TRANSACTION_KEY";
    public static final String CloseTransaction = "CLOSE_TRANSACTION";
    public static final String Result = "RESULT";
    public static final String LinkedRefundReferences = "LINKED_REFUND_REFERENCES";
    public static final String LinkedRefundsSupported = "LINKED_REFUNDS_SUPPORTED";
    public static final String StandaloneRefundsSupported = "STANDALONE_REFUNDS_SUPPORTED";
    public static final String AvailableApplications = "AVAILABLE_APPLICATIONS";
    public static final String SelectedApplication = "SELECTED_APPLICATION";
    public static final String ApplicationIdentifier = "APPLICATION_IDENTIFIER";
    public static final String UserNotification = "USER_NOTIFICATION";
    public static final String ReceiptPrintResult = "PRINT_RECEIPT_RESULT";
    public static final String ReceiptEmailResult = "EMAIL_RECEIPT_RESULT";
    public static final String ReceiptSmsResult = "SMS_RECEIPT_RESULT";
    public static final String CashTransactionsSupported = "CASH_TRANSACTIONS_SUPPORTED";
    public static final String ChequeTransactionsSupported = "CHEQUE_TRANSACTIONS_SUPPORTED";
    public static final String CustomerVaultCommand = "CUSTOMER_VAULT_COMMAND";
    public static final String CardReference = "CARD_REFERENCE";
    public static final String AuthCode = "AUTH_CODE";
    public static final String DisplayTime = "DISPLAY_TIME";
    public static final String AcquirerResponseCode = "ACQUIRER_RESPONSE_CODE";
    public static final String MaskedTrack2 = "MASKED_TRACK2";
    public static final String Track2ClearText = "TRACK2_CLEAR_TEXT";
    public static final String VersionInformation = "VERSION_INFORMATION";
    public static final String ConfigurationUpdate = "CONFIGURATION_UPDATE";
    public static final String DeferredAuthorizationReason = "DEFERRED_AUTHORIZATION_REASON";
    public static final String OnlinePinPresent = "ONLINE_PIN_PRESENT";
    public static final String MaskedPan = "MASKED_PAN";
    public static final String TransactionDateTime = "TRANSACTION_DATE_TIME";
    public static final String DateTimeFormat = "DATE_TIME_FORMAT";
    public static final String IdleMessage = "IDLE_MESSAGE";
    public static final String CustomerVaultId = "CUSTOMER_VAULT_ID";
    public static final String CardHashCollection = "CARD_HASH_COLLECTION";
    public static final String AddressVerificationResult = "ADDRESS_VERIFICATION_RESULT";
    public static final String ZipCodeVerificationResult = "ZIP_CODE_VERIFICATION_RESULT";
    /**
     * This key is separate from Errors: addError writes only to Errors, so text stored here is
     * neither merged into nor checked against that list.
     */
    public static final String ErrorDescription = "ERROR_DESCRIPTION";
    /**
     * The twenty merchant-defined keys carry a two-digit suffix from 01 to 20, so their texts
     * sorted as strings stay in numeric order, e.g. _02 before _10.
     */
    public static final String MerchantDefinedField01 = "MERCHANT_DEFINED_FIELD_01";
    public static final String MerchantDefinedField02 = "MERCHANT_DEFINED_FIELD_02";
    public static final String MerchantDefinedField03 = "MERCHANT_DEFINED_FIELD_03";
    public static final String MerchantDefinedField04 = "MERCHANT_DEFINED_FIELD_04";
    public static final String MerchantDefinedField05 = "MERCHANT_DEFINED_FIELD_05";
    public static final String MerchantDefinedField06 = "MERCHANT_DEFINED_FIELD_06";
    public static final String MerchantDefinedField07 = "MERCHANT_DEFINED_FIELD_07";
    public static final String MerchantDefinedField08 = "MERCHANT_DEFINED_FIELD_08";
    public static final String MerchantDefinedField09 = "MERCHANT_DEFINED_FIELD_09";
    public static final String MerchantDefinedField10 = "MERCHANT_DEFINED_FIELD_10";
    public static final String MerchantDefinedField11 = "MERCHANT_DEFINED_FIELD_11";
    public static final String MerchantDefinedField12 = "MERCHANT_DEFINED_FIELD_12";
    public static final String MerchantDefinedField13 = "MERCHANT_DEFINED_FIELD_13";
    public static final String MerchantDefinedField14 = "MERCHANT_DEFINED_FIELD_14";
    public static final String MerchantDefinedField15 = "MERCHANT_DEFINED_FIELD_15";
    public static final String MerchantDefinedField16 = "MERCHANT_DEFINED_FIELD_16";
    public static final String MerchantDefinedField17 = "MERCHANT_DEFINED_FIELD_17";
    public static final String MerchantDefinedField18 = "MERCHANT_DEFINED_FIELD_18";
    public static final String MerchantDefinedField19 = "MERCHANT_DEFINED_FIELD_19";
    public static final String MerchantDefinedField20 = "MERCHANT_DEFINED_FIELD_20";
    /**
     * Stored as the shorter text PO_NUMBER, which is what describe() output shows.
     */
    public static final String PurchaseOrderNumber = "PO_NUMBER";
    public static final String ExpiryDate = "EXPIRY_DATE";
    /**
     * describe() masks this key, so a value such as "secret" appears as L=6.
     */
    public static final String Password = "PASSWORD";
    public static final String ChangePassword = "CHANGE_PASSWORD";
    /**
     * This key is protected rather than public, so code outside this package or subclass tree
     * cannot name it. It is still in the describe() mask list, so its value is shown only by
     * length.
     */
    protected static final String ClientSecret = "CLIENT_SECRET";
    public static final String AmountType = "AMOUNT_TYPE";
    public static final String CardEaseReference = "CARD_EASE_REFERENCE";
    public static final String EmailAddress = "EMAIL_ADDRESS";
    public static final String MerchantData = "MERCHANT_DATA";
    public static final String TransactionPOI = "TRANSACTION_POI";
    public static final String PaymentDevicePOI = "PAYMENT_DEVICE_POI";
    public static final String PaymentPlatformStatus = "PAYMENT_PLATFORM_STATUS";
    public static final String CscVerificationResult = "CSC_VERIFICATION_RESULT";

    public static final String RequestQueueStatus = "REQUEST_QUEUE_STATUS";
    public static final String OfflineProcessingSupported = "OFFLINE_PROCESSING_SUPPORTED";
    public static final String OfflineCompletionState = "OFFLINE_COMPLETION_STATE";
    /**
     * The text writes DATETIME as one word, while TRANSACTION_DATE_TIME above has an underscore
     * between DATE and TIME. Copying the pattern of one into the other would give a key that
     * matches no entry.
     */
    public static final String OfflineCompletionDateTime = "OFFLINE_COMPLETION_DATETIME";

    public static final String BillingPostalCode = "BILLING_POSTAL_CODE";
    /**
     * The postal-code and zip-code keys are distinct entries; a value added under one is not
     * visible through getValue on the other.
     */
    public static final String BillingZipCode = "BILLING_ZIP_CODE";
    public static final String BillingAddress1 = "BILLING_ADDRESS_1";
    public static final String BillingAddress2 = "BILLING_ADDRESS_2";
    public static final String BillingCity = "BILLING_CITY";
    public static final String BillingState = "BILLING_STATE";
    public static final String BillingCountry = "BILLING_COUNTRY";
    public static final String BillingPhoneNumber = "BILLING_PHONE_NUMBER";
    public static final String BillingEmailAddress = "BILLING_EMAIL_ADDRESS";

    public static final String PinPadIpAddress = "PIN_PAD_IP_ADDRESS";
    /**
     * The stored text is PIN_PAD_IP_PORT, with IP included although the Java name omits it.
     */
    public static final String PinPadPort = "PIN_PAD_IP_PORT";
    public static final String PinPadName = "PIN_PAD_NAME";
    /**
     * describe() masks this key's value by length.
     */
    public static final String ApiKey = "API_KEY";
    public static final String PinPadConnectionType = "PIN_PAD_CONNECTION_TYPE";
    public static final String CertificateFingerprint = "CERTIFICATE_FINGERPRINT";

    public static final String CardTokens = "CARD_TOKENS";
    public static final String Par = "PAR";

    public static final String EncodedRequest = "ENCODED_REQUEST";

    public static final String ReceiptData = "RECEIPT_DATA";
    public static final String ReceiptText = "RECEIPT_TEXT";
    public static final String PreformattedMerchantReceipt = "PREFORMATTED_MERCHANT_RECEIPT";
    public static final String PreformattedCustomerReceipt = "PREFORMATTED_CUSTOMER_RECEIPT";
    public static final String TransactionId = "TRANSACTION_ID";
    /**
     * addError builds this value as a comma-separated list without repeats, e.g. "A,B", and
     * hasError splits it on commas to check for a match.
     */
    public static final String Errors = "ERRORS";
    public static final String Destroy = "DESTROY";
    public static final String OfflineStatus = "OFFLINE_STATUS";
    public static final String TransactionState = "TRANSACTION_STATE";
    public static final String PaymentMethod = "PAYMENT_METHOD";
    public static final String OfflineRequestErrors = "OFFLINE_REQUEST_ERRORS";
    public static final String ForceTmsUpdate = "FORCE_TMS_UPDATE";
    public static final String FullTmsUpdate = "FULL_TMS_UPDATE";
    public static final String TmsUpdateUtc = "TMS_UPDATE_UTC";
    public static final String TmsStatus = "TMS_STATUS";
    /**
     * Listed among the keys whose values describe() shows only by length.
     */
    public static final String TerminalStatus = "TERMINAL_STATUS";
    public static final String TerminalId = "TERMINAL_ID";
    public static final String DynamicTippingHeader = "DYNAMIC_TIPPING_HEADER";
    public static final String DynamicTippingAmounts = "DYNAMIC_TIPPING_AMOUNTS";
    public static final String DynamicTippingPercentages = "DYNAMIC_TIPPING_PERCENTAGES";
    public static final String RemainingAttempts = "REMAINING_ATTEMPTS";
    public static final String OnDeviceTippingPrompt = "ON_DEVICE_TIPPING_PROMPT";
    public static final String TippingType = "TIPPING_TYPE";
    public static final String TippingSupported = "TIPPING_SUPPORTED";
    public static final String ReferralNumber = "REFERRAL_NUMBER";

    public static final String WebMisUsername = "WEBMIS_USERNAME";
    public static final String WebMisPassword = "WEBMIS_PASSWORD";

    public static final String TransactionType = "TRANSACTION_TYPE";

    /**
     * Both card holder name keys are masked by describe(), so a first name "Ann" appears there as
     * L=3.
     */
    public static final String CardHolderFirstName = "CARD_HOLDER_FIRST_NAME";
    public static final String CardHolderLastName = "CARD_HOLDER_LAST_NAME";
    public static final String TransactionHistorySupported = "TRANSACTION_HISTORY_SUPPORTED";
    public static final String TransactionDateTimeUtc = "TRANSACTION_DATE_TIME_UTC";
    public static final String TapToMobilePOIIdentifier = "TAP_TO_MOBILE_POI_IDENTIFIER";

    public static final String PaymentPlatformTest = "PAYMENT_PLATFORM_TEST";
    public static final String OperatorPinRequired = "OPERATOR_PIN_REQUIRED";

    public static final String PANKeyEntry = "PAN_KEY_ENTRY";

    public static final String RefundOperatorPinSupported = "REFUND_OPERATOR_PIN_SUPPORTED";
    /**
     * describe() masks the operator PIN by length. RefundOperatorPinSupported above is not in the
     * mask list.
     */
    public static final String OperatorPin = "OPERATOR_PIN";

    public static final String TapToMobilePOI = "TAP_TO_MOBILE_POI";

    public static final String CredentialOnFileFirstStore = "CREDENTIAL_ON_FILE_FIRST_STORE";
    public static final String CredentialOnFileReason = "CREDENTIAL_ON_FILE_REASON";
    public static final String DelayOnlineProcessing = "DELAY_ONLINE_PROCESSING";
    public static final String FeatureTokens = "FEATURE_TOKENS";

    // < Internal constants
    protected static final String ClientId = "CLIENT_ID";
    // Internal constants >

}
