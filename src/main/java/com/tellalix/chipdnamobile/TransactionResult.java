package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the details of an offline request, ordered by its sort key.
 */
class TransactionResult implements Comparable {
	protected String id;
	protected String sortKey;
	protected String message;
	protected int code;
	protected int priority;
	protected OfflineRequest.CEMOfflineRequestState state;
	protected List<ChipDnaMobileErrorCode> errorCodes; 
	protected String description;
	private boolean retryable;

	protected TransactionResult() {
	}

	TransactionResult(String id, String sortKey, String message, int code,
			OfflineRequest.CEMOfflineRequestState state) {
		this.message = message;
		this.code = code;
		this.state = state;
		this.id = id;
		this.sortKey = sortKey;
	}

	int getPriority() {
		return this.priority;
	}
	
	void setPriority(int priority) {
		this.priority = priority;
	}

	String getMessage() {
		return this.message;
	}

	int getCode() {
		return this.code;
	}

	OfflineRequest.CEMOfflineRequestState getState() {
		return this.state;
	}

	String getId() {
		return this.id;
	}

	String getSortKey() {
		return this.sortKey;
	}

	String getDescription() {
		return this.description;
	}
	
	List<ChipDnaMobileErrorCode> getErrorCodes() {
		return this.errorCodes;
	}
	
	void setErrorCodes(List<ChipDnaMobileErrorCode> errorCodes) {
		this.errorCodes = errorCodes;
	}
	
	void setDescription(String description) {
		this.description = description;
	}
	
	String errorCodesAsString() {
		if (this.errorCodes != null && !this.errorCodes.isEmpty()) {
			StringBuilder errorCodesString = new StringBuilder();
			for(ChipDnaMobileErrorCode errorEntry : this.errorCodes) {
				errorCodesString.append(errorEntry.getErrorString());
				// Every code, including the last, is followed by a comma, e.g. "A,B,".
				// parseErrorCodes skips the empty trailing segment, so this round-trips.
				errorCodesString.append(",");
			}
			
			return errorCodesString.toString();
		}
		
		return "";
	}
	
	void parseErrorCodes(String errorCodes) {
		
		// Never leaves errorCodes null. An absent or empty string gives an empty list.
		if (errorCodes == null || errorCodes.length() == 0) {
			this.errorCodes = new ArrayList<ChipDnaMobileErrorCode>();
			return;
		}
		
		List<ChipDnaMobileErrorCode> errorCodesList = new ArrayList<ChipDnaMobileErrorCode>();
		
		String[] codes = errorCodes.split(",");
		
		for (String codeString : codes) {
			// Segments are not trimmed, so "A, B" yields " B".
			if (codeString.length() > 0) {
				errorCodesList.add(new ChipDnaMobileErrorCode(codeString));
			}
		}
		
		this.errorCodes = errorCodesList;
	}

	@Override
    public int compareTo(Object another) {
        // Throws ClassCastException for anything that is not a TransactionResult.
        return this.compareToEntry((TransactionResult)another);
    }
	
    public int compareToEntry(TransactionResult another) {
    	// Plain string order, so "10" sorts before "9". Both sort keys must be non-null.
    	return sortKey.compareTo(another.getSortKey());
    }

	void setRetryable(boolean isRetryable) {
		this.retryable = isRetryable;
	}
	
	boolean isRetryable() {
		return this.retryable;
	}
}
