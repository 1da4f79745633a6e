/*
 * Holds the result of a card authorisation, copied out of a parsed Response by
 * populateFromResponse after the base class has filled its shared fields. Address, ZIP code and
 * CSC results are stored as strings and reported as null when they equal VerificationResult.Empty.
 * Card tokens are converted to this package's CardToken type. Receipt data and the presence of
 * issuer script data are found by name among the extended properties and ICC tags.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.AuthorisationEntity;
import com.tellalix.ExtendedProperty;
import com.tellalix.ICCTag;
import com.tellalix.Name;
import com.tellalix.Response;
import com.tellalix.ResultCode;
import com.tellalix.VerificationResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

class AuthResponse extends RequestResponse implements Serializable {
	private static final long serialVersionUID = 1L;
	private String authCode2;
	private List<ICCTag> iccTags;
	private String cardScheme;
	private String pan;
	private Name cardHolderName;
	private String expiryDate;
	private String paymentAccountReference;
	private String issueNumber;
	private String addressResult;
	private String cscResult;
	private String zipCodeResult;
	private String acquirerResponseCode;
	private AuthorisationEntity authorisationEntity;
	private String voiceReferralTelephoneNumber;
	private String cardSchemeAccountType;
	private List<CardToken> cardTokens;
	private boolean duplicate;

	/**
	 * This is never read from the Response; it stays None unless the setter changes it.
	 */
	private DeferredAuthorizationReason deferredAuthorizationReason = DeferredAuthorizationReason.None;

	@Override
	void populateFromResponse(Response r, Currency c) {

		// The base class runs first, and then cardHash and cardReference, which it holds, are
		// overwritten from the same Response.
		super.populateFromResponse(r, c);

		authCode2 = r.getAuthCode();
		iccTags = r.getICCTags();
		cardScheme = r.getCardScheme();
		pan = r.getPAN();
		paymentAccountReference = r.getPAR();
		issueNumber = r.getIssueNumber();
		authorisationEntity = r.getAuthorisationEntity();
		cardHash = r.getCardHash();
		cardReference = r.getCardReference();
		cardHolderName = r.getCardHolderName();
		acquirerResponseCode = r.getAcquirerResponseCode();
		duplicate = r.getDuplicate();

		// The referral number is copied only when a voice referral is required; otherwise the
		// field keeps its earlier value, which is null on a new object.
		if (r.getResultCode() == ResultCode.VoiceReferralRequired) {
			voiceReferralTelephoneNumber = r.getVoiceReferralTelephoneNumber();
		}

		expiryDate = r.getExpiryDate();
		cardSchemeAccountType = r.getCardSchemeAccountType();

		// The results are stored as their string forms so that nullIfEmpty can compare them with
		// the string form of VerificationResult.Empty.
		addressResult = r.getAddressResult().toString();
		zipCodeResult = r.getZipCodeResult().toString();
		cscResult = r.getCSCResult().toString();

		List<com.tellalix.CardToken> tokens = r.getCardTokens();
		// A missing or empty token list leaves cardTokens null rather than an empty list, so
		// callers must check for null.
		if (tokens != null && !tokens.isEmpty()) {
			cardTokens = new ArrayList<CardToken>();
			for (com.tellalix.CardToken token : tokens) {
				String algorithm = token.getAlgorithm();
				String key = token.getKey();
				String value = token.getValue();
				cardTokens.add(new CardToken(algorithm, key, value));
			}
		} else {
			cardTokens = null;
		}
	}

	@Override
	String getAuthCode() {
		return authCode2;
	}

	void setAuthCode(String authCode) {
		this.authCode2 = authCode;
	}

	List<ICCTag> getIccTags() {
		return iccTags;
	}

	String getCardScheme() {
		return cardScheme;
	}

	@Override
	String getCardReference() {
		return cardReference;
	}

	@Override
	String getCardHash() {
		return cardHash;
	}

	String getPan() {
		return pan;
	}

	String getPaymentAccountReference() {
		return paymentAccountReference;
	}

	@Override
	boolean isOnlinePinRequired() {
		return onlinePinRequired;
	}

	boolean isDuplicate() {
		return duplicate;
	}

	void setIccTags(List<ICCTag> iccTags) {
		this.iccTags = iccTags;
	}

	String getIssueNumber() {
		return issueNumber;
	}

	AuthorisationEntity getAuthorisationEntity() {
		return authorisationEntity;
	}

	Name getCardHolderName() {
		return cardHolderName;
	}

	String getVoiceReferralTelephoneNumber() {
		return voiceReferralTelephoneNumber;
	}

	/**
	 * Returns the value of the first extended property named exactly receipt-data, or null if
	 * there are no properties or none has that name.
	 */
	String getReceiptData() {
		ArrayList<ExtendedProperty> extendedProperties = super.getExtendedProperties();

		if (extendedProperties != null) {
			for (ExtendedProperty extendedProperty : extendedProperties) {
				if (extendedProperty.getName().equals("receipt-data"))
					return extendedProperty.getValue();
			}
		}

		return null;
	}

	String getExpiryDate() {
		return expiryDate;
	}

	String getAcquirerResponseCode() {
		return acquirerResponseCode;
	}

	public String getCardSchemeAccountType() { return cardSchemeAccountType; }

	void setDeferredAuthorizationReason(DeferredAuthorizationReason reason) {
		deferredAuthorizationReason = reason;
	}

	DeferredAuthorizationReason getDeferredAuthorizationReason() {
		return deferredAuthorizationReason;
	}

	/**
	 * Matches tag IDs without regard to case; a null or empty tag list gives false.
	 */
	boolean hasIssuerScriptData() {
		if (iccTags != null && !iccTags.isEmpty()) {
			for (ICCTag tag : iccTags) {
				if (tag.getID().equalsIgnoreCase("issuerscriptdata"))
					return true;
			}
		}
		return false;
	}

	String getAddressResult() {
		return nullIfEmpty(addressResult);
	}

	String getZipCodeResult() {
		return nullIfEmpty(zipCodeResult);
	}

	String getCscResult() {
		return nullIfEmpty(cscResult);
	}

	private String nullIfEmpty(String s) {
		// Objects.equals accepts a null s and returns it unchanged.
		return Objects.equals(s, VerificationResult.Empty.toString()) ? null : s;
	}

	List<CardToken> getCardTokens() {
		return cardTokens;
	}
}
