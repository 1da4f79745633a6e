/*
 * Defines a fixed set of transaction error codes as static constants of one class. Each constant
 * adds itself to a shared list as it is created, so its place in that list is the order in which
 * it is declared. fromCode uses that place to turn a stored number back into the constant, and
 * toString shows the code as its error string. The list must be set up before the first constant,
 * and the constants must keep their order, or the numbers no longer match the same codes.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.List;

/**
 * An error code raised while validating or processing a transaction. Each code string equals its
 * field name. Older databases stored the codes as numbers: the position of the code in this list.
 */
@SuppressWarnings("unused")
public class TransactionErrorCode extends AbstractChipDnaMobileErrorCode {

    /**
     * Fixed at 1, so a serialised code still reads back after constants are added, as long as the
     * fields that are written stay the same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * This must stay above the constants. Static fields are set up in the order they are written,
     * so if it moved below them, the first constructor would call add on a null list and class
     * setup would fail.
     */
    private static final List<TransactionErrorCode> codes = new ArrayList<>();

    /**
     * The declaration order here sets each code's number: this one is 0,
     * AmbiguousBillingInformation is 1 and AmountInvalid is 3. Inserting, removing or reordering
     * constants shifts every later number, so fromCode would return a different code for a number
     * already stored. New codes belong after VoidRequestFailed.
     */
    public static final TransactionErrorCode AccountVerificationNotSupported = new TransactionErrorCode("AccountVerificationNotSupported");
    public static final TransactionErrorCode AmbiguousBillingInformation = new TransactionErrorCode("AmbiguousBillingInformation");
    public static final TransactionErrorCode AmbiguousReference = new TransactionErrorCode("AmbiguousReference");
    public static final TransactionErrorCode AmountInvalid = new TransactionErrorCode("AmountInvalid");
    public static final TransactionErrorCode AmountMissing = new TransactionErrorCode("AmountMissing");
    public static final TransactionErrorCode AmountModificationNotAllowed = new TransactionErrorCode("AmountModificationNotAllowed");
    public static final TransactionErrorCode AmountTooLarge = new TransactionErrorCode("AmountTooLarge");
    public static final TransactionErrorCode AmountTooSmall = new TransactionErrorCode("AmountTooSmall");
    public static final TransactionErrorCode AmountTypeInvalid = new TransactionErrorCode("AmountTypeInvalid");
    public static final TransactionErrorCode AutoConfirmNotSupported = new TransactionErrorCode("AutoConfirmNotSupported");
    public static final TransactionErrorCode AutoConfirmRequired = new TransactionErrorCode("AutoConfirmRequired");
    public static final TransactionErrorCode BillingAddress1Invalid = new TransactionErrorCode("BillingAddress1Invalid");
    public static final TransactionErrorCode BillingAddress2Invalid = new TransactionErrorCode("BillingAddress2Invalid");
    public static final TransactionErrorCode BillingCityInvalid = new TransactionErrorCode("BillingCityInvalid");
    public static final TransactionErrorCode BillingCountryInvalid = new TransactionErrorCode("BillingCountryInvalid");
    public static final TransactionErrorCode BillingEmailIAddressInvalid = new TransactionErrorCode("BillingEmailIAddressInvalid");
    public static final TransactionErrorCode BillingPhoneNumberInvalid = new TransactionErrorCode("BillingPhoneNumberInvalid");
    public static final TransactionErrorCode BillingPostalCodeInvalid = new TransactionErrorCode("BillingPostalCodeInvalid");
    public static final TransactionErrorCode BillingStateInvalid = new TransactionErrorCode("BillingStateInvalid");
    public static final TransactionErrorCode BillingZipCodeInvalid = new TransactionErrorCode("BillingZipCodeInvalid");
    public static final TransactionErrorCode CardDetailsNotFound = new TransactionErrorCode("CardDetailsNotFound");
    public static final TransactionErrorCode CardEaseReferenceInvalid = new TransactionErrorCode("CardEaseReferenceInvalid");
    public static final TransactionErrorCode CardEaseReferenceMissing = new TransactionErrorCode("CardEaseReferenceMissing");
    public static final TransactionErrorCode ChipCardBlocked = new TransactionErrorCode("ChipCardBlocked");
    public static final TransactionErrorCode ChipReadFailure = new TransactionErrorCode("ChipReadFailure");
    public static final TransactionErrorCode ConfigurationError = new TransactionErrorCode("ConfigurationError");
    public static final TransactionErrorCode ConfirmAccountVerificationNotAllowed = new TransactionErrorCode("ConfirmAccountVerificationNotAllowed");
    public static final TransactionErrorCode ConfirmDelayOnlineProcessingNotAllowed = new TransactionErrorCode("ConfirmDelayOnlineProcessingNotAllowed");
    public static final TransactionErrorCode ConfirmRequestFailed = new TransactionErrorCode("ConfirmRequestFailed");
    public static final TransactionErrorCode CustomTippingPromptWithoutAmountConfirmationNotAllowed = new TransactionErrorCode("CustomTippingPromptWithoutAmountConfirmationNotAllowed");
    public static final TransactionErrorCode CustomerVaultCommandInvalid = new TransactionErrorCode("CustomerVaultCommandInvalid");
    public static final TransactionErrorCode CustomerVaultIdInvalid = new TransactionErrorCode("CustomerVaultIdInvalid");
    public static final TransactionErrorCode DelayAccountVerificationNotAllowed = new TransactionErrorCode("DelayAccountVerificationNotAllowed");
    public static final TransactionErrorCode DelayOnlineProcessingNotSupported = new TransactionErrorCode("DelayOnlineProcessingNotSupported");
    public static final TransactionErrorCode DelayPanKeyEntryNotAllowed = new TransactionErrorCode("DelayPanKeyEntryNotAllowed");
    public static final TransactionErrorCode DynamicTippingAmountsAndPercentagesNotSupported = new TransactionErrorCode("DynamicTippingAmountsAndPercentagesNotSupported");
    public static final TransactionErrorCode DynamicTippingHeaderInvalid = new TransactionErrorCode("DynamicTippingHeaderInvalid");
    public static final TransactionErrorCode DynamicTippingNotSupported = new TransactionErrorCode("DynamicTippingNotSupported");
    public static final TransactionErrorCode EmailAddressMissing = new TransactionErrorCode("EmailAddressMissing");
    public static final TransactionErrorCode EndOfDayTippingNotEnabled = new TransactionErrorCode("EndOfDayTippingNotEnabled");
    public static final TransactionErrorCode ExceededOfflineStorageLimits = new TransactionErrorCode("ExceededOfflineStorageLimits");
    public static final TransactionErrorCode ExpiredCard = new TransactionErrorCode("ExpiredCard");
    public static final TransactionErrorCode ExpiryDateMissing = new TransactionErrorCode("ExpiryDateMissing");
    public static final TransactionErrorCode FeatureTokensInvalid = new TransactionErrorCode("FeatureTokensInvalid");
    /**
     * Position 44 in the list, so fromCode(44) returns this code.
     */
    public static final TransactionErrorCode GatewayRejectedTransaction = new TransactionErrorCode("GatewayRejectedTransaction");
    public static final TransactionErrorCode InvalidCardResponseError = new TransactionErrorCode("InvalidCardResponseError");
    public static final TransactionErrorCode InvalidData = new TransactionErrorCode("InvalidData");
    public static final TransactionErrorCode InvalidEmailAddress = new TransactionErrorCode("InvalidEmailAddress");
    public static final TransactionErrorCode InvalidPhoneNumber = new TransactionErrorCode("InvalidPhoneNumber");
    public static final TransactionErrorCode MagstripeInterfaceNotEnabledEMVFallbackNotPossible = new TransactionErrorCode("MagstripeInterfaceNotEnabledEMVFallbackNotPossible");
    public static final TransactionErrorCode MerchantDefinedField01Invalid = new TransactionErrorCode("MerchantDefinedField01Invalid");
    public static final TransactionErrorCode MerchantDefinedField02Invalid = new TransactionErrorCode("MerchantDefinedField02Invalid");
    public static final TransactionErrorCode MerchantDefinedField03Invalid = new TransactionErrorCode("MerchantDefinedField03Invalid");
    public static final TransactionErrorCode MerchantDefinedField04Invalid = new TransactionErrorCode("MerchantDefinedField04Invalid");
    public static final TransactionErrorCode MerchantDefinedField05Invalid = new TransactionErrorCode("MerchantDefinedField05Invalid");
    public static final TransactionErrorCode MerchantDefinedField06Invalid = new TransactionErrorCode("MerchantDefinedField06Invalid");
    public static final TransactionErrorCode MerchantDefinedField07Invalid = new TransactionErrorCode("MerchantDefinedField07Invalid");
    public static final TransactionErrorCode MerchantDefinedField08Invalid = new TransactionErrorCode("MerchantDefinedField08Invalid");
    public static final TransactionErrorCode MerchantDefinedField09Invalid = new TransactionErrorCode("MerchantDefinedField09Invalid");
    public static final TransactionErrorCode MerchantDefinedField10Invalid = new TransactionErrorCode("MerchantDefinedField10Invalid");
    public static final TransactionErrorCode MerchantDefinedField11Invalid = new TransactionErrorCode("MerchantDefinedField11Invalid");
    public static final TransactionErrorCode MerchantDefinedField12Invalid = new TransactionErrorCode("MerchantDefinedField12Invalid");
    public static final TransactionErrorCode MerchantDefinedField13Invalid = new TransactionErrorCode("MerchantDefinedField13Invalid");
    public static final TransactionErrorCode MerchantDefinedField14Invalid = new TransactionErrorCode("MerchantDefinedField14Invalid");
    public static final TransactionErrorCode MerchantDefinedField15Invalid = new TransactionErrorCode("MerchantDefinedField15Invalid");
    public static final TransactionErrorCode MerchantDefinedField16Invalid = new TransactionErrorCode("MerchantDefinedField16Invalid");
    public static final TransactionErrorCode MerchantDefinedField17Invalid = new TransactionErrorCode("MerchantDefinedField17Invalid");
    public static final TransactionErrorCode MerchantDefinedField18Invalid = new TransactionErrorCode("MerchantDefinedField18Invalid");
    public static final TransactionErrorCode MerchantDefinedField19Invalid = new TransactionErrorCode("MerchantDefinedField19Invalid");
    public static final TransactionErrorCode MerchantDefinedField20Invalid = new TransactionErrorCode("MerchantDefinedField20Invalid");
    /**
     * Position 70, the first code after the twenty MerchantDefinedField entries at positions 50 to
     * 69.
     */
    public static final TransactionErrorCode MerchantTerminatedTransaction = new TransactionErrorCode("MerchantTerminatedTransaction");
    public static final TransactionErrorCode NoSmartcardInSlotError = new TransactionErrorCode("NoSmartcardInSlotError");
    public static final TransactionErrorCode NotAllowed = new TransactionErrorCode("NotAllowed");
    public static final TransactionErrorCode OfflineRequestTooOld = new TransactionErrorCode("OfflineRequestTooOld");
    public static final TransactionErrorCode OnDeviceTippingPromptInvalid = new TransactionErrorCode("OnDeviceTippingPromptInvalid");
    public static final TransactionErrorCode OnDeviceTippingPromptNotSupported = new TransactionErrorCode("OnDeviceTippingPromptNotSupported");
    public static final TransactionErrorCode OperatorPinIncorrect = new TransactionErrorCode("OperatorPinIncorrect");
    public static final TransactionErrorCode PINError = new TransactionErrorCode("PINError");
    public static final TransactionErrorCode PONumberInvalid = new TransactionErrorCode("PONumberInvalid");
    public static final TransactionErrorCode PaymentMethodInvalid = new TransactionErrorCode("PaymentMethodInvalid");
    public static final TransactionErrorCode PhoneNumberMissing = new TransactionErrorCode("PhoneNumberMissing");
    public static final TransactionErrorCode PinPadTransactionTerminated = new TransactionErrorCode("PinPadTransactionTerminated");
    public static final TransactionErrorCode PreValidCard = new TransactionErrorCode("PreValidCard");
    public static final TransactionErrorCode ReceiptSubjectMissing = new TransactionErrorCode("ReceiptSubjectMissing");
    public static final TransactionErrorCode ReceiptTextMissing = new TransactionErrorCode("ReceiptTextMissing");
    public static final TransactionErrorCode RefundAccountVerificationNotAllowed = new TransactionErrorCode("RefundAccountVerificationNotAllowed");
    public static final TransactionErrorCode RefundDelayOnlineProcessingNotAllowed = new TransactionErrorCode("RefundDelayOnlineProcessingNotAllowed");
    public static final TransactionErrorCode RegistrationRequired = new TransactionErrorCode("RegistrationRequired");
    public static final TransactionErrorCode RequestEncodingFailed = new TransactionErrorCode("RequestEncodingFailed");
    public static final TransactionErrorCode RequestEncryptionFailed = new TransactionErrorCode("RequestEncryptionFailed");
    public static final TransactionErrorCode ResultInvalid = new TransactionErrorCode("ResultInvalid");
    public static final TransactionErrorCode ResultMissing = new TransactionErrorCode("ResultMissing");
    public static final TransactionErrorCode SaleReferenceMissing = new TransactionErrorCode("SaleReferenceMissing");
    public static final TransactionErrorCode ServerCommunicationError = new TransactionErrorCode("ServerCommunicationError");
    public static final TransactionErrorCode ServerRequestError = new TransactionErrorCode("ServerRequestError");
    public static final TransactionErrorCode SignatureDataMissing = new TransactionErrorCode("SignatureDataMissing");
    public static final TransactionErrorCode SourceEmailMissing = new TransactionErrorCode("SourceEmailMissing");
    public static final TransactionErrorCode SourceNameMissing = new TransactionErrorCode("SourceNameMissing");
    public static final TransactionErrorCode StartDateInvalid = new TransactionErrorCode("StartDateInvalid");
    public static final TransactionErrorCode SwipeReadFailure = new TransactionErrorCode("SwipeReadFailure");
    public static final TransactionErrorCode TaxAmountInvalid = new TransactionErrorCode("TaxAmountInvalid");
    public static final TransactionErrorCode TerminalConfigurationError = new TransactionErrorCode("TerminalConfigurationError");
    public static final TransactionErrorCode TimeOutError = new TransactionErrorCode("TimeOutError");
    public static final TransactionErrorCode TipAmountInvalid = new TransactionErrorCode("TipAmountInvalid");
    public static final TransactionErrorCode TipAmountNotAllowed = new TransactionErrorCode("TipAmountNotAllowed");
    public static final TransactionErrorCode TippingNotAllowed = new TransactionErrorCode("TippingNotAllowed");
    public static final TransactionErrorCode TippingTypeInvalid = new TransactionErrorCode("TippingTypeInvalid");
    public static final TransactionErrorCode TransactionAbortedError = new TransactionErrorCode("TransactionAbortedError");
    public static final TransactionErrorCode TransactionAlreadyConfirmed = new TransactionErrorCode("TransactionAlreadyConfirmed");
    public static final TransactionErrorCode TransactionAlreadyRefunded = new TransactionErrorCode("TransactionAlreadyRefunded");
    public static final TransactionErrorCode TransactionAlreadyVoided = new TransactionErrorCode("TransactionAlreadyVoided");
    public static final TransactionErrorCode TransactionDetailsNotFound = new TransactionErrorCode("TransactionDetailsNotFound");
    public static final TransactionErrorCode TransactionNotCommitted = new TransactionErrorCode("TransactionNotCommitted");
    public static final TransactionErrorCode TransactionNotFound = new TransactionErrorCode("TransactionNotFound");
    public static final TransactionErrorCode TransactionNotSale = new TransactionErrorCode("TransactionNotSale");
    public static final TransactionErrorCode TransactionOriginallyDeclined = new TransactionErrorCode("TransactionOriginallyDeclined");
    public static final TransactionErrorCode TransactionTypeInvalid = new TransactionErrorCode("TransactionTypeInvalid");
    public static final TransactionErrorCode TransactionTypeMissing = new TransactionErrorCode("TransactionTypeMissing");
    public static final TransactionErrorCode TransactionTypeNotSupported = new TransactionErrorCode("TransactionTypeNotSupported");
    public static final TransactionErrorCode UnexpectedRequestFromPinpad = new TransactionErrorCode("UnexpectedRequestFromPinpad");
    public static final TransactionErrorCode UserReferenceDuplicate = new TransactionErrorCode("UserReferenceDuplicate");
    public static final TransactionErrorCode UserReferenceInvalid = new TransactionErrorCode("UserReferenceInvalid");
    public static final TransactionErrorCode UserReferenceMissing = new TransactionErrorCode("UserReferenceMissing");
    public static final TransactionErrorCode VoidAccountVerificationNotAllowed = new TransactionErrorCode("VoidAccountVerificationNotAllowed");
    public static final TransactionErrorCode VoidDelayOnlineProcessingNotAllowed = new TransactionErrorCode("VoidDelayOnlineProcessingNotAllowed");
    /**
     * The last constant, at position 125, so the list holds 126 codes once the class is set up.
     * fromCode(125) returns this code and fromCode(126) returns null.
     */
    public static final TransactionErrorCode VoidRequestFailed = new TransactionErrorCode("VoidRequestFailed");

    /**
     * Private, so only the constants declared here can be made and no code can be added to the
     * list from outside. The list is filled only while the class is being set up, which the JVM
     * runs once before any use, so fromCode always sees the full list.
     */
    private TransactionErrorCode(String errorString) {
        super(errorString);
        // Adding after super keeps the list in the same order as the fields. Each constant's index
        // is how many codes were declared before it.
        codes.add(this);
    }

    /**
     * The code stored as a number by older databases, or null when the number is unknown.
     */
    static TransactionErrorCode fromCode(int code) {
        // Both ends are checked, so a negative number or one past the last code gives null and
        // never an IndexOutOfBoundsException. For example, -1 and 126 return null, while 3 returns
        // AmountInvalid. Callers must handle the null case.
        return code >= 0 && code < codes.size() ? codes.get(code) : null;
    }

    /**
     * Overridden so that logging a code or joining it into a string shows the value of
     * getErrorString, not Object's class-and-hash form.
     */
    @Override
    public String toString() {
        // Returns the same string the constructor gave to the superclass, such as "TimeOutError"
        // for TimeOutError.
        return getErrorString();
    }
}
