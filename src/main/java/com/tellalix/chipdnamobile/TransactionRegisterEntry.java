package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.List;

/**
 * One transaction's register record. Every field starts unset (null, 0 or false) until a setter
 * fills it; tags may stay null.
 */
class TransactionRegisterEntry {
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
    
	private TransactionType transactionType;
	private long timeStamp;
	private String amount;
	private String serialNumber;
	private String terminalId;
	private String reference;
	private String pan;
	private String cardholderName;
	private Currency currency;
	private String authCode;
	private String sourceId;
	private TransactionDetails transactionDetails;
	private OfflineQueueEntry offlineEntry;
	private TransactionState transactionState;
	private TransactionResult result;
	private boolean processed;
	private CompletionState completionState;
	private CompletionDetails completionDetails;
	List<String> tags;
	
	public CompletionState getCompletionState() {
		return completionState;
	}


	public void setCompletionState(CompletionState completionState) {
		this.completionState = completionState;
	}


	public String getReference() {
		return reference;
	}


	public void setReference(String reference) {
		this.reference = reference;
	}


	String getPan() {
		return pan;
	}
	
	
	void setPan(String pan) {
		this.pan = pan;
	}


	long getTimeStamp() {
		return timeStamp;
	}
	
	
	void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
	
	
	String getAuthCode() {
		return authCode;
	}
	
	
	void setAuthCode(String authCode) {
		this.authCode = authCode;
	}
	
	
	String getSourceId() {
		return sourceId;
	}
	
	
	void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}
	
	
	String getAmount() {
		return amount;
	}
	

	void setAmount(String amount) {
		this.amount = amount;
	}	
	
	
	String getTerminalId() {
		return terminalId;
	}
	
	
	void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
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
	 * Only SALE, REFUND and ACCOUNT_VERIFICATION are mapped. Any other value, null included,
	 * leaves transactionType as it was rather than setting Unknown.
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


	String getCardholderName() {
		return cardholderName;
	}


	void setCardholderName(String cardholderName) {
		this.cardholderName = cardholderName;
	}


	String getSerialNumber() {
		return serialNumber;
	}


	void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}


	List<String> getTags() {
		return tags;
	}


	void setTags(List<String> tags) {
		this.tags = tags;
	}

	
	/**
	 * Joins tags with commas and no trailing comma, e.g. ["a","b","c"] gives "a,b,c". A null or
	 * empty list gives "". A tag that itself holds a comma would come back as two tags through
	 * setTagsFromString.
	 */
	String joinTags() {
		String tagList = "";

		if (tags == null || tags.isEmpty())
		{
			return tagList;
		}

		int tagCount = tags.size();

		for (int i = 0; i < tagCount; i++)
		{
			if (i == tagCount - 1)
			{
				tagList += tags.get(i);
			}
			else
			{
				tagList += tags.get(i) + ",";
			}
		}

		return tagList;
	}
	
	
	/**
	 * Null or empty input replaces the list with a new empty one. Any other input appends to the
	 * current list, so calling this twice with "a" leaves ["a","a"]. Empty pieces are skipped,
	 * e.g. "a,,b," gives ["a","b"].
	 */
	void setTagsFromString(String tags) {
		
		if (tags == null || tags.length() == 0)
		{
			this.tags = new ArrayList<String>();
			return;
		}

		// The list is created only when absent, so tags already held are kept.
		if (this.tags == null)
		{
			this.tags = new ArrayList<String>();
		}

		String[] words = tags.split(",");

		for (String s : words)
		{
			if (s.length() > 0)
			{
				this.tags.add(s);
			}
		}
	}
}
