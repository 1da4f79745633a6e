/*
 * Holds an offline transaction's amount, gratuity, reference, request type, scope, auth type and
 * linked reference on top of what TransactionResult keeps. The request XML, time, server URL,
 * timeout and state are passed up to that superclass.
 */
package com.tellalix.chipdnamobile;

/**
 * A representation of an offline record.
 */
class OfflineTransactionRecord extends TransactionResult {
	private CCInternalOfflineRequestType requestType;
	private String linkedCardEaseRef;
	private String amount;
	private String gratuity;
	private String reference;
	private Scope scope;
	private AuthType authType;
	/**
	 * Assigned only through setGuid, since no constructor sets it, so it stays 0 until then.
	 */
	private int guid;
	/**
	 * Neither this field nor liveMode is set by the public constructor, so they start as null and
	 * false until their setters run.
	 */
	private String lastRetryDateAndTime;
	private boolean liveMode;

	/**
	 * Only this class can create a record without arguments, and doing so leaves this class's
	 * fields null, zero or false.
	 */
	private OfflineTransactionRecord() {}

	OfflineTransactionRecord(String dateAndTime,
							 String amount,
							 String gratuity,
							 String reference,
							 String serverUrl,
							 int serverTimeout,
							 CCInternalOfflineRequestType requestType,
							 OfflineRequest.CEMOfflineRequestState state,
							 String requestXml,
							 AuthType authType,
							 Scope scope,
							 String linkedCardEaseRef){
		// The superclass takes requestXml, dateAndTime, serverUrl, serverTimeout and state in that
		// order, which differs from this constructor's parameter order.
		super(requestXml,dateAndTime,serverUrl,serverTimeout,state);
		this.amount = amount;
		this.gratuity = gratuity;
		this.reference = reference;
		this.requestType = requestType;
		// Neither authType nor scope is checked, so a null passed here is stored and returned as
		// null by its getter.
		this.authType = authType;
		this.scope = scope;
		this.linkedCardEaseRef = linkedCardEaseRef;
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

	String getAmount(){
		return amount;
	}
	String getGratuity(){
		return gratuity;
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
	String getLinkedCardEaseRef(){
		return linkedCardEaseRef;
	}

	/**
	 * The row id of the old offline record.
	 */
	void setGuid(int guid){
		this.guid = guid;
	}
	String getLastRetryDateAndTime(){
		return lastRetryDateAndTime;
	}
	void setLastRetryDateAndTime(String lastRetryDateAndTime){
		this.lastRetryDateAndTime = lastRetryDateAndTime;
	}
	boolean isLiveMode(){
		return liveMode;
	}
	void setLiveMode(boolean liveMode){
		this.liveMode = liveMode;
	}
}
