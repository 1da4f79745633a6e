/*
 * Holds one transaction's register record as plain mutable fields with getters and setters. No
 * setter checks its input, so any value, null included, is stored as given. The transaction type
 * can be set directly or mapped from TransactionTypeEnum. Linked refund references can be handled
 * as a list or as one comma-separated string, and joinLinkedRefunds and setLinkedRefundsFromString
 * convert between the two forms.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.List;

/**
 * One transaction's register record. Every field starts unset (null, 0 or false) until a setter
 * fills it; linkedRefunds may stay null.
 */
class TransactionRegisterEntry {
	/**
	 * Register-side types, kept separate from TransactionTypeEnum; setTransactionTypeFromEnum maps
	 * only three enum values, into Sale, Refund and AccountVerification, and never produces
	 * Unknown.
	 */
	enum TransactionType {
    	Unknown,
    	Sale,
    	Refund,
    	AccountVerification
    }
    
    enum TransactionState {
    	Unknown,
    	Authorised,
    	PartiallyConfirmed,
    	Confirmed,
    	Voided,
    	Delayed
    }
    
    enum TransactionResult {
    	Unknown,
    	Approved,
    	Declined,
    	PartialApproval,
    	Voided
    }
    
    enum CompletionState {
    	Unknown,
    	RequestDeleted,
    	RequestProcessed
    }

    enum CompletionDetailsType {
    	Unknown,
    	Offline,
    	DeferredAuth,
    	Void,
    	Conf,
    	VoiceReferral,
    	DelayOnline
    }
    
	/**
	 * Amount, gratuity and the date-times are kept as the strings given and never parsed here; id
	 * stays 0 until setId is called.
	 */
	private TransactionType transactionType;
	private long id;
	private String gratuity;
	private String serialNumber;
	private String environment;
	private String completionStateDateTime;
	private String dateTime;
	private String terminalId;
	private Currency currency;
	private String userReference;
	private String amount;
	private TransactionDetails transactionDetails;
	private OfflineQueueEntry offlineEntry;
	private TransactionState transactionState;
	private TransactionResult result;
	private boolean processed;
	private CompletionState completionState;
	private CompletionDetails completionDetails;
	/**
	 * Package-private, unlike the other fields, so code in this package can reach the list without
	 * the accessors; the getter and setter hand over the same list object rather than a copy.
	 */
	List<String> linkedRefunds;
	
	public CompletionState getCompletionState() {
		return completionState;
	}


	public void setCompletionState(CompletionState completionState) {
		this.completionState = completionState;
	}


	public String getCompletionStateDateTime() {
		return completionStateDateTime;
	}


	public void setCompletionStateDateTime(String completionStateDateTime) {
		this.completionStateDateTime = completionStateDateTime;
	}


	String getDateTime() {
		return dateTime;
	}
	
	
	void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}


	long getId() {
		return id;
	}
	
	
	void setId(long id) {
		this.id = id;
	}
	
	
	String getUserReference() {
		return userReference;
	}
	
	
	void setUserReference(String userReference) {
		this.userReference = userReference;
	}
	
	
	String getAmount() {
		return amount;
	}
	
	
	void setAmount(String amount) {
		this.amount = amount;
	}
	
	
	String getGratuity() {
		return gratuity;
	}
	

	void setGratuity(String gratuity) {
		this.gratuity = gratuity;
	}	
	
	
	String getEnvironment() {
		return environment;
	}
	
	
	void setEnvironment(String environment) {
		this.environment = environment;
	}
	
	
	Currency getCurrency() {
		return currency;
	}


	void setCurrency(Currency currency) {
		this.currency = currency;
	}


	TransactionState getTransactionState() {
		return transactionState;
	}
	
	
	void setTransactionState(TransactionState transactionState) {
		this.transactionState = transactionState;
	}
	
	
	TransactionType getTransactionType() {
		return transactionType;
	}
	
	/**
	 * Each check is a separate if, and at most one can match; a value other than SALE, REFUND or
	 * ACCOUNT_VERIFICATION, or null, leaves transactionType as it was rather than resetting it to
	 * Unknown.
	 */
	void setTransactionTypeFromEnum(TransactionTypeEnum type) {
		
		if (type == TransactionTypeEnum.SALE)
		{
			transactionType = TransactionType.Sale;
		}
		if (type == TransactionTypeEnum.REFUND)
		{
			transactionType = TransactionType.Refund;
		}
		if (type == TransactionTypeEnum.ACCOUNT_VERIFICATION)
		{
			transactionType = TransactionType.AccountVerification;
		}
	}

	
	void setTransactionType(TransactionType transactionType) {
		this.transactionType = transactionType;
	}


	TransactionDetails getTransactionDetails() {
		return transactionDetails;
	}


	void setTransactionDetails(TransactionDetails transactionDetails) {
		this.transactionDetails = transactionDetails;
	}


	CompletionDetails getCompletionDetails() {
		return completionDetails;
	}


	void setCompletionDetails(CompletionDetails completionDetails) {
		this.completionDetails = completionDetails;
	}


	OfflineQueueEntry getOfflineEntry() {
		return offlineEntry;
	}


	void setOfflineEntry(OfflineQueueEntry offlineBeanEntry) {
		this.offlineEntry = offlineBeanEntry;
	}


	TransactionResult getResult() {
		return result;
	}


	void setResult(TransactionResult result) {
		this.result = result;
	}


	boolean isProcessed() {
		return processed;
	}


	void setProcessed(boolean processed) {
		this.processed = processed;
	}


	String getTerminalId() {
		return terminalId;
	}


	void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}


	String getSerialNumber() {
		return serialNumber;
	}


	void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}


	List<String> getLinkedRefunds() {
		return linkedRefunds;
	}


	void setLinkedRefunds(List<String> linkedRefunds) {
		this.linkedRefunds = linkedRefunds;
	}

	
	/**
	 * Joins linkedRefunds with commas and no trailing comma, e.g. ["a","b","c"] gives "a,b,c". A null or
	 * empty list gives "". A reference that itself holds a comma would come back as two through
	 * setLinkedRefundsFromString.
	 */
	String joinLinkedRefunds() {
		String tagList = "";

		if (linkedRefunds == null || linkedRefunds.isEmpty())
		{
			return tagList;
		}

		int tagCount = linkedRefunds.size();

		for (int i = 0; i < tagCount; i++)
		{
			if (i == tagCount - 1)
			{
				tagList += linkedRefunds.get(i);
			}
			else
			{
				tagList += linkedRefunds.get(i) + ",";
			}
		}

		return tagList;
	}
	
	
	/**
	 * Null or empty input replaces any current list with a new empty one, while other input
	 * appends to the current list, so non-empty calls add up across calls. String.split drops
	 * trailing empty pieces and the length check drops the rest, e.g. ",a,,b," adds "a" then "b";
	 * duplicates are not checked, so "a,a" adds "a" twice.
	 */
	void setLinkedRefundsFromString(String linkedRefunds) {
		
		if (linkedRefunds == null || linkedRefunds.length() == 0)
		{
			this.linkedRefunds = new ArrayList<String>();
			return;
		}

		// The list is created only when absent, so references already held are kept.
		if (this.linkedRefunds == null)
		{
			this.linkedRefunds = new ArrayList<String>();
		}

		String[] words = linkedRefunds.split(",");

		for (String s : words)
		{
			if (s.length() > 0)
			{
				this.linkedRefunds.add(s);
			}
		}
	}
}
