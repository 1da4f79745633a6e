/*
 * Carries every input of one transaction request as a plain holder. A single constructor stores
 * each of its 24 arguments in the matching field, and each getter hands that field back, with no
 * checks, defaults or copying. Nothing in this class changes a field after construction, but the
 * lists and the map are shared by reference with whoever built the request.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.BillingInformation;
import com.tellalix.CredentialOnFile;
import com.tellalix.ExtendedProperty;
import com.tellalix.ICCTag;
import com.tellalix.PurchaseLevel2Data;
import com.tellalix.TerminalCapabilities;
import com.tellalix.TransactionLink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class TransactionRequest {
	private TransactionTypeEnum transactionType;
	private String amount;
	private ChipDnaMobileAmountTypeEnum amountType;
	private String currencyCode;
	private String merchantId;
	private String terminalId;
	private String operatorId;
	private String reference;
	private String description;
	private PinPad.InterfaceType interfaceType;
	/**
	 * These collections and the map below are kept as given, so a caller that later adds to its
	 * list changes what this request returns.
	 */
	private List<ICCTag> iccTags;
	private List<ExtendedProperty> extendedProperties;
	private HashMap<String, String> additionalData;
	private boolean offlineAllowed;
	private String customerReference;
	private boolean manualEntry;
	private BillingInformation billingInformation;
	private PurchaseLevel2Data purchaseLevel2Data;
	private ArrayList<TransactionLink> transactionLinks;
	private TerminalCapabilities terminalCapabilities;
	private CredentialOnFile credentialOnFile;
	private String sessionToken;
	private String languageCode;
	private List<FeatureToken> featureTokens;

	/**
	 * Arguments are positional and many of them are Strings, so swapping amount, currencyCode,
	 * merchantId, terminalId, operatorId, reference or description still compiles while filling
	 * the wrong fields. Note that terminalCapabilities comes before transactionLinks here, the
	 * reverse of the field order.
	 */
	public TransactionRequest(TransactionTypeEnum transactionType,
							  String amount,
							  ChipDnaMobileAmountTypeEnum amountType,
							  String currencyCode,
							  String merchantId,
							  String terminalId,
							  String operatorId,
							  String reference,
							  String description,
							  PinPad.InterfaceType interfaceType,
							  List<ICCTag> iccTags,
							  List<ExtendedProperty> extendedProperties,
							  HashMap<String, String> additionalData,
							  boolean offlineAllowed,
							  String customerReference,
							  boolean manualEntry,
							  BillingInformation billingInformation,
							  PurchaseLevel2Data purchaseLevel2Data,
							  TerminalCapabilities terminalCapabilities,
							  ArrayList<TransactionLink> transactionLinks,
							  CredentialOnFile credentialOnFile,
							  String sessionToken,
							  String languageCode,
							  List<FeatureToken> featureTokens) {
		// No argument is checked, so a null passed here is stored and later returned as null by
		// the matching getter.
		this.transactionType = transactionType;
		this.amount = amount;
		this.amountType = amountType;
		this.currencyCode = currencyCode;
		this.merchantId = merchantId;
		this.terminalId = terminalId;
		this.operatorId = operatorId;
		this.reference = reference;
		this.description = description;
		this.interfaceType = interfaceType;
		this.iccTags = iccTags;
		this.extendedProperties = extendedProperties;
		this.additionalData = additionalData;
		this.offlineAllowed = offlineAllowed;
		this.customerReference = customerReference;
		this.manualEntry = manualEntry;
		this.billingInformation = billingInformation;
		this.purchaseLevel2Data = purchaseLevel2Data;
		this.transactionLinks = transactionLinks;
		this.terminalCapabilities = terminalCapabilities;
		this.credentialOnFile = credentialOnFile;
		this.sessionToken = sessionToken;
		this.languageCode = languageCode;
		this.featureTokens = featureTokens;
	}

	public TransactionTypeEnum getTransactionType() {
		return transactionType;
	}

	/**
	 * The amount stays as the caller's string; nothing here parses or validates its format, and
	 * amountType is stored separately.
	 */
	public String getAmount() {
		return amount;
	}

	public ChipDnaMobileAmountTypeEnum getAmountType() {
		return amountType;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public String getTerminalId() {
		return terminalId;
	}

	public String getOperatorId() {
		return operatorId;
	}

	public String getReference() {
		return reference;
	}

	public String getDescription() {
		return description;
	}

	public PinPad.InterfaceType getInterfaceType() {
		return interfaceType;
	}

	/**
	 * Returns the stored list itself, so changes made through it show up in every later call.
	 */
	public List<ICCTag> getIccTags() {
		return iccTags;
	}

	public List<ExtendedProperty> getExtendedProperties() {
		return extendedProperties;
	}

	/**
	 * The same holds for the map, so entries put into it alter this request's additional data.
	 */
	public HashMap<String, String> getAdditionalData() {
		return additionalData;
	}

	public boolean isOfflineAllowed() {
		return offlineAllowed;
	}

	public String getCustomerReference() {
		return customerReference;
	}

	public boolean isManualEntry() {
		return manualEntry;
	}

	public BillingInformation getBillingInformation() {
		return billingInformation;
	}

	public PurchaseLevel2Data getPurchaseLevel2Data() {
		return purchaseLevel2Data;
	}

	public TerminalCapabilities getTerminalCapabilities() {
		return terminalCapabilities;
	}

	/**
	 * The declared ArrayList type matches the constructor parameter, so callers get back the same
	 * concrete list they passed in.
	 */
	public ArrayList<TransactionLink> getTransactionLinks() {
		return transactionLinks;
	}

	public CredentialOnFile getCredentialOnFile() {
		return credentialOnFile;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	/**
	 * Like the other getters, this returns null when null was passed for featureTokens.
	 */
	public List<FeatureToken> getFeatureTokens() {
		return featureTokens;
	}
}
