/*
 * Collects the outcome of one gateway request from the framework's Response. populateFromResponse
 * copies the reference, time, card and auth fields, and maps the ResultCode onto OnlineResult
 * through mapResultCode. It scales the approved amount by the factor AmountCalculator gives for
 * the currency's exponent and stores the result as an integer string. Error codes build up
 * separately through addErrorCode. Because the class is Serializable, every field type it holds
 * must also be serializable.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.ExtendedProperty;
import com.tellalix.Response;
import com.tellalix.ResultCode;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * A holder for results defined by the underlying framework.
 */
class RequestResponse implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable after compatible edits to the
     * class. Changing it makes streams written earlier fail to deserialize.
     */
    private static final long serialVersionUID = -2067421144549654335L;

    /**
     * Starts as Empty. If mapResultCode meets a code none of its cases match, the previous value
     * stays.
     */
    private OnlineResult onlineResult = OnlineResult.Empty;
    private String cardEaseReference;
    private String localDateTime;
    String localDateTimeFormat;
    private String utc;
    private ArrayList<AbstractChipDnaMobileErrorCode> errorCodes;
    private ArrayList<ExtendedProperty> extendedProperties;
    private String transactionId;
    private String amountOnlineApproved;
    protected String cardHash;
    protected String cardReference;
    protected String par;
    protected boolean onlinePinRequired;
    protected boolean fallbackToContact;
    protected String cardSchemeId;
    protected PpErrorCode paymentProviderErrorCode;
    protected Currency currency;
    protected String authCode;

    /**
     * Only errorCodes is created here, so addErrorCode works with or without populateFromResponse.
     * extendedProperties stays null until populateFromResponse runs.
     */
    RequestResponse() {
        errorCodes = new ArrayList<>();
    }


    /**
     * The response must be non-null. amountOnlineApproved is set only when both the amount string
     * and the currency are present; otherwise it keeps its previous value, which is null on a
     * fresh object.
     */
    void populateFromResponse(Response response, Currency currency) {

        cardEaseReference = response.getCardEaseReference();
        localDateTime = response.getLocalDateTime();
        localDateTimeFormat = response.getLocalDateTimeFormat();
        utc = response.getUTC();
        mapResultCode(response.getResultCode());
        // Copies into a new list, so later changes to the response's list do not reach this one. A
        // null list from the response throws NullPointerException here.
        extendedProperties = new ArrayList<>(response.getExtendedProperties());
        transactionId = response.getTransactionId();
        cardHash = response.getCardHash();
        cardReference = response.getCardReference();
        par = response.getPAR();
        String amountOnlineApprovedSdk = response.getAmountOnlineApproved();
        onlinePinRequired = response.getOnlinePinRequired();
        fallbackToContact = response.getFallfowardToContact();
        cardSchemeId = response.getCardSchemeId();
        authCode = response.getAuthCode();
        if (amountOnlineApprovedSdk != null && currency != null) {
            // new BigDecimal throws NumberFormatException for text that is not a number, and that
            // exception leaves this method.
            BigDecimal amountOnlineApprovedSdk2 = new BigDecimal(amountOnlineApprovedSdk);
            amountOnlineApprovedSdk2 = amountOnlineApprovedSdk2.multiply(new BigDecimal(AmountCalculator.multiplierForExponent(currency.getExponent())));
            // intValue drops any fractional part, so with a factor of 100, "12.345" becomes 1234.5
            // and then "1234". Values beyond the int range keep only their low-order 32 bits.
            amountOnlineApproved = String.valueOf(amountOnlineApprovedSdk2.intValue());
        }

        // A missing provider code becomes PpErrorCode.None; any other string goes to fromString.
        paymentProviderErrorCode = response.getPaymentProviderErrorCode() == null ? PpErrorCode.None : PpErrorCode.fromString(response.getPaymentProviderErrorCode());
        // Stored even when null, in which case the amount conversion above was skipped.
        this.currency = currency;

    }

    /**
     * A null resultCode throws NullPointerException, because switching on an enum dereferences it.
     */
    private void mapResultCode(ResultCode resultCode) {

        switch (resultCode) {

            case Empty:
                onlineResult = OnlineResult.Empty;
                break;
            case PartialApproval:
                onlineResult = OnlineResult.PartialApproval;
                break;
            case Approved:
                onlineResult = OnlineResult.Approved;
                break;
            case Declined:
                onlineResult = OnlineResult.Declined;
                break;
            case VoiceReferralRequired:
                onlineResult = OnlineResult.VoiceReferralRequired;
                break;
        }
    }

    OnlineResult getOnlineResult() {
        return onlineResult;
    }

    void setOnlineResult(OnlineResult onlineResult) {
        this.onlineResult = onlineResult;
    }

    String getCardEaseReference() {
        return cardEaseReference;
    }

    void setCardEaseReference(String cardEaseReference) {
        this.cardEaseReference = cardEaseReference;
    }

    /**
     * The gateway's reference of the transaction (its CardEaseReference).
     */
    String getGuid() {
        // Returns the same field as getCardEaseReference, so setCardEaseReference changes both.
        return cardEaseReference;
    }

    /**
     * The gateway's transaction id, which goes back with later requests on the transaction.
     */
    String getBankCode() {
        // Returns the same field as getTransactionId.
        return transactionId;
    }

    String getLocalDateTime() {
        return localDateTime;
    }

    String getLocalDateTimeFormat() {
        return localDateTimeFormat;
    }

    String getUtc() {
        return utc;
    }

    void setLocalDateTime(String localDateTime) {
        this.localDateTime = localDateTime;
    }

    String getAmountOnlineApproved() { return amountOnlineApproved; }

    /**
     * Returns the live list, so a caller's changes show up in this object.
     */
    ArrayList<AbstractChipDnaMobileErrorCode> getErrorCodes() {
        return errorCodes;
    }

    ArrayList<ExtendedProperty> getExtendedProperties() {
        return extendedProperties;
    }

    String getTransactionId() {
        return transactionId;
    }

    void addErrorCode(AbstractChipDnaMobileErrorCode code) {
        errorCodes.add(code);
    }

    String getCardReference() {
        return cardReference;
    }

    String getCardHash() {
        return cardHash;
    }

    String getCardSchemeId() {
        return cardSchemeId;
    }

    String getPar() {
        return par;
    }

    boolean isOnlinePinRequired() {
        return onlinePinRequired;
    }

    boolean isFallbackToContact() {
        return fallbackToContact;
    }

    PpErrorCode getPaymentProviderErrorCode() {
        return paymentProviderErrorCode;
    }

    Currency getCurrency() {
        return currency;
    }

    String getAuthCode() {
        return authCode;
    }
}
