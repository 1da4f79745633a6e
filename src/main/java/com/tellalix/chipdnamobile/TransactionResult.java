/*
 * Holds one stored offline request (its XML, creation and last-retry date-times, target server and
 * timeout, database row id, state, error codes and a retry flag) and orders requests by their
 * date-time string. Error codes round-trip through text: errorCodesAsString writes them
 * comma-separated and parseErrorCodes reads that text back into a list.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the details of an offline request, ordered by its date-time.
 */
class TransactionResult implements Comparable {
	protected String requestXml;
	protected String dateTime;
	protected String serverUrl;
	protected int serverTimeout;
	protected int rowId;
	protected OfflineRequest.CEMOfflineRequestState state;
	protected List<ChipDnaMobileErrorCode> errorCodes; 
	protected String lastRetryDateTime;
	/**
	 * No constructor sets this, so it stays false until setRetryable is called.
	 */
	private boolean retryable;

	protected TransactionResult() {
	}

	TransactionResult(String requestXml, String dateTime, String serverUrl, int serverTimeout,
			OfflineRequest.CEMOfflineRequestState state) {
		this.serverUrl = serverUrl;
		this.serverTimeout = serverTimeout;
		this.state = state;
		this.requestXml = requestXml;
		this.dateTime = dateTime;
	}

	int getRowId() {
		return this.rowId;
	}
	
	void setRowId(int rowId) {
		this.rowId = rowId;
	}

	String getServerUrl() {
		return this.serverUrl;
	}

	int getServerTimeout() {
		return this.serverTimeout;
	}

	OfflineRequest.CEMOfflineRequestState getState() {
		return this.state;
	}

	String getRequestXml() {
		return this.requestXml;
	}

	String getDateTime() {
		return this.dateTime;
	}

	String getLastRetryDateTime() {
		return this.lastRetryDateTime;
	}
	
	List<ChipDnaMobileErrorCode> getErrorCodes() {
		return this.errorCodes;
	}
	
	void setErrorCodes(List<ChipDnaMobileErrorCode> errorCodes) {
		this.errorCodes = errorCodes;
	}
	
	void setLastRetryDateTime(String lastRetryDateTime) {
		this.lastRetryDateTime = lastRetryDateTime;
	}
	
	String errorCodesAsString() {
		// A null or empty list gives "", which parseErrorCodes turns back into an empty list, not
		// null.
		if (this.errorCodes != null && !this.errorCodes.isEmpty()) {
			StringBuilder errorCodesString = new StringBuilder();
			for(ChipDnaMobileErrorCode errorEntry : this.errorCodes) {
				errorCodesString.append(errorEntry.getErrorString());
				// Every code, the last included, gets a trailing comma, for example "E1,E2,".
				errorCodesString.append(",");
			}
			
			return errorCodesString.toString();
		}
		
		return "";
	}
	
	void parseErrorCodes(String errorCodes) {
		
		// errorCodes is null after construction; this branch makes sure it ends up as a non-null
		// empty list.
		if (errorCodes == null || errorCodes.length() == 0) {
			this.errorCodes = new ArrayList<ChipDnaMobileErrorCode>();
			return;
		}
		
		List<ChipDnaMobileErrorCode> errorCodesList = new ArrayList<ChipDnaMobileErrorCode>();
		
		// split drops trailing empty strings, so "E1,E2," yields two entries; the length check
		// below skips empty pieces elsewhere, such as in ",E1,,E2".
		String[] codes = errorCodes.split(",");
		
		for (String codeString : codes) {
			if (codeString.length() > 0) {
				errorCodesList.add(new ChipDnaMobileErrorCode(codeString));
			}
		}
		
		this.errorCodes = errorCodesList;
	}

	@Override
    public int compareTo(Object another) {
        // The cast throws ClassCastException when given anything other than a TransactionResult.
        return this.compareToEntry((TransactionResult)another);
    }
	
    public int compareToEntry(TransactionResult another) {
    	// Plain string order, so "10" sorts before "9". Both date-times must be non-null.
    	return dateTime.compareTo(another.getDateTime());
    }

	void setRetryable(boolean isRetryable) {
		this.retryable = isRetryable;
	}
	
	boolean isRetryable() {
		return this.retryable;
	}
}
