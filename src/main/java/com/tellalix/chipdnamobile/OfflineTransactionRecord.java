package com.tellalix.chipdnamobile;

/**
 * A representation of an offline record.
 */
class OfflineTransactionRecord extends TransactionResult {
	private CCInternalOfflineRequestType requestType;
	private String payload;
	private String transactionId;
	private String receiptText;
	private String reference;
	private Scope scope;
	private AuthType authType;

	/**
	 * Only reachable inside this class.
	 */
	private OfflineTransactionRecord() {}

	OfflineTransactionRecord(String terminalId,
							 String transactionId,
							 String receiptText,
							 String reference,
							 String id,
							 int retryCount,
							 CCInternalOfflineRequestType requestType,
							 OfflineRequest.CEMOfflineRequestState state,
							 String timeStamp,
							 AuthType authType,
							 Scope scope,
							 String payload){
		// The superclass takes timeStamp, terminalId, id, retryCount and state in that order,
		// which differs from this constructor's parameter order.
		super(timeStamp,terminalId,id,retryCount,state);
		this.transactionId = transactionId;
		this.receiptText = receiptText;
		this.reference = reference;
		this.requestType = requestType;
		this.authType = authType;
		this.scope = scope;
		this.payload = payload;
	}

	enum Scope {
		PUBLIC,
		PRIVATE
	}

	enum AuthType {
		EMPTY,
		OFFLINE,
		VOICE_REFERRAL,
		DEFERRED_AUTH
	}

	String getTransactionId(){
		return transactionId;
	}
	String getReceiptText(){
		return receiptText;
	}
	String getReference(){
		return reference;
	}
	CCInternalOfflineRequestType getRequestType(){
		return requestType;
	}
	Scope getScope(){
		return scope;
	}
	AuthType getAuthType(){
		return authType;
	}
	String getPayload(){
		return payload;
	}
}
