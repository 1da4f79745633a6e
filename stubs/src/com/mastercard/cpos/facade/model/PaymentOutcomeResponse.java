/*
 * Stand-in for the tap-to-phone payment SDK (no registry serves it): only the members the project
 * calls. There is no NFC reader here, so a payment ends with the SDK's error for that.
 */
package com.mastercard.cpos.facade.model;

import java.util.List;
import java.util.Map;

public class PaymentOutcomeResponse {
    private Map<String, String> partnerDataMap;
    private List<String> cvmTags;
    private String cvmAction;
    private String transactionId;
    private String transactionOutcome;
    private byte[] authorizedAmount;
    private String authorizationCode;
    private String authorizationResponseCode;
    private String cardBrandName;
    private String maskedCardNumber;
    private String externalReferenceId;
    private String message;
    private String issuer;
    private String applicationPreferredName;
    private String applicationIdentifier;
    private String applicationCryptogram;
    private String applicationTransactionCounter;
    private String applicationPANSequenceNumber;
    private String terminalVerificationResults;
    private String issuerApplicationData;
    private String uirdMessageID;

    public Map<String, String> getPartnerDataMap() { return partnerDataMap; }
    public void setPartnerDataMap(Map<String, String> value) { partnerDataMap = value; }
    public List<String> getCvmTags() { return cvmTags; }
    public void setCvmTags(List<String> value) { cvmTags = value; }
    public String getCvmAction() { return cvmAction; }
    public void setCvmAction(String value) { cvmAction = value; }
    public String getTransactionId() { return transactionId; }
    public void setTransactionId(String value) { transactionId = value; }
    public String getTransactionOutcome() { return transactionOutcome; }
    public void setTransactionOutcome(String value) { transactionOutcome = value; }
    public byte[] getAuthorizedAmount() { return authorizedAmount; }
    public void setAuthorizedAmount(byte[] value) { authorizedAmount = value; }
    public String getAuthorizationCode() { return authorizationCode; }
    public void setAuthorizationCode(String value) { authorizationCode = value; }
    public String getAuthorizationResponseCode() { return authorizationResponseCode; }
    public void setAuthorizationResponseCode(String value) { authorizationResponseCode = value; }
    public String getCardBrandName() { return cardBrandName; }
    public void setCardBrandName(String value) { cardBrandName = value; }
    public String getMaskedCardNumber() { return maskedCardNumber; }
    public void setMaskedCardNumber(String value) { maskedCardNumber = value; }
    public String getExternalReferenceId() { return externalReferenceId; }
    public void setExternalReferenceId(String value) { externalReferenceId = value; }
    public String getMessage() { return message; }
    public void setMessage(String value) { message = value; }
    public String getIssuer() { return issuer; }
    public void setIssuer(String value) { issuer = value; }
    public String getApplicationPreferredName() { return applicationPreferredName; }
    public void setApplicationPreferredName(String value) { applicationPreferredName = value; }
    public String getApplicationIdentifier() { return applicationIdentifier; }
    public void setApplicationIdentifier(String value) { applicationIdentifier = value; }
    public String getApplicationCryptogram() { return applicationCryptogram; }
    public void setApplicationCryptogram(String value) { applicationCryptogram = value; }
    public String getApplicationTransactionCounter() { return applicationTransactionCounter; }
    public void setApplicationTransactionCounter(String value) { applicationTransactionCounter = value; }
    public String getApplicationPANSequenceNumber() { return applicationPANSequenceNumber; }
    public void setApplicationPANSequenceNumber(String value) { applicationPANSequenceNumber = value; }
    public String getTerminalVerificationResults() { return terminalVerificationResults; }
    public void setTerminalVerificationResults(String value) { terminalVerificationResults = value; }
    public String getIssuerApplicationData() { return issuerApplicationData; }
    public void setIssuerApplicationData(String value) { issuerApplicationData = value; }
    public String getUirdMessageID() { return uirdMessageID; }
    public void setUirdMessageID(String value) { uirdMessageID = value; }
}
