/*
 * A serializable bag of completion values. Package-private setters fill it, and getters read it
 * back for the requests built from it. The type starts as Unknown until it is set. Masked PAN end,
 * merchant name and category have setters only. The card hashes are transient, so they never
 * survive a round trip through serialization.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.ExtendedProperty;
import com.tellalix.ICCTag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What is still needed to complete an authorised transaction (confirmation, void, voice referral,
 * offline or deferred authorisation): the kind of completion and the values its request carries.
 * Stored serialized in the transaction register.
 */
class CompletionDetails implements Serializable {
    /**
     * Fixed version id, so entries stored earlier still deserialize after compatible edits to the
     * class; changing it makes those stored entries unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Defaulted so a fresh object never reports a null type before setCompletionDetailsType runs.
     */
    private TransactionRegisterEntry.CompletionDetailsType type = TransactionRegisterEntry.CompletionDetailsType.Unknown;
    private String authCode;
    private String completionAmount;
    private String completionDate;
    private String completionText;
    /**
     * Serialized with this object, so every element type must be serializable too; the getter
     * hands out this same list, so a caller's edits change this object.
     */
    private ArrayList<ExtendedProperty> extendedProperties;
    private ArrayList<ICCTag> iccTags;
    private String offlineData;
    private String posReference;
    /**
     * Non-transient, so it is written with the object and its class must be serializable, or
     * serialization fails.
     */
    private PinPad.PinPadTerminalProperties terminalProperties;
    private String maskedPanEnd;
    private String merchantName;
    private String merchantCategory;
    /**
     * Transient: not written when the object is serialized, so it reads back as null from the
     * stored register.
     */
    private transient ArrayList<CardHash> cardHashes;

    CompletionDetails() {
    }

    TransactionRegisterEntry.CompletionDetailsType getType() {
        return type;
    }

    void setCompletionDetailsType(TransactionRegisterEntry.CompletionDetailsType type) {
        this.type = type;
    }

    String getAuthCode() {
        return authCode;
    }

    void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    String getCompletionAmount() {
        return completionAmount;
    }

    void setCompletionAmount(String completionAmount) {
        this.completionAmount = completionAmount;
    }

    String getCompletionDate() {
        return completionDate;
    }

    void setCompletionDate(String completionDate) {
        this.completionDate = completionDate;
    }

    String getCompletionText() {
        return completionText;
    }

    void setCompletionText(String completionText) {
        this.completionText = completionText;
    }

    ArrayList<ExtendedProperty> getExtendedProperties() {
        return extendedProperties;
    }

    void setExtendedProperties(ArrayList<ExtendedProperty> extendedProperties) {
        this.extendedProperties = extendedProperties;
    }

    ArrayList<ICCTag> getIccTags() {
        return iccTags;
    }

    void setIccTags(ArrayList<ICCTag> iccTags) {
        this.iccTags = iccTags;
    }

    String getOfflineData() {
        return offlineData;
    }

    void setOfflineData(String offlineData) {
        this.offlineData = offlineData;
    }

    String getPosReference() {
        return posReference;
    }

    void setPosReference(String posReference) {
        this.posReference = posReference;
    }

    PinPad.PinPadTerminalProperties getTerminalProperties() {
        return terminalProperties;
    }

    void setPinPadTerminalProperties(PinPad.PinPadTerminalProperties terminalProperties) {
        this.terminalProperties = terminalProperties;
    }

    void setMaskedPanEnd(String maskedPanEnd) {
        this.maskedPanEnd = maskedPanEnd;
    }

    void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    void setMerchantCategory(String merchantCategory) {
        this.merchantCategory = merchantCategory;
    }

    /**
     * Copies the list, so later changes to the caller's list do not show here; null stays null,
     * and the cast checks no element.
     */
    @SuppressWarnings("unchecked")
    void setCardHashes(List<?> cardHashes) {
        this.cardHashes = cardHashes == null ? null : new ArrayList<>((List<CardHash>) cardHashes);
    }
}
