package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.List;

/**
 * Entries are ordered only by dateTime. compareTo casts its argument, so a non-entry throws
 * ClassCastException.
 */
class OfflineQueueEntry implements Comparable {
	private long id;

	private String dateTime;

	private String lastRetry;

	private String requestXml;

	/**
	 * Starts as an empty list. addErrors appends to whatever list is held, so a list given to
	 * setErrors is changed in place.
	 */
	List<String> errors = new ArrayList<>();

	private OfflineRequestState state;

	private OfflineRequest.OfflineRequestType requestType;

	private String terminalId;

	private int retryCount;

	private long registerId;

	private String userReference;

	private String serialNumber;

	private TerminalConfigurationParser terminalConfiguration;

	/**
	 * Queue-side state. Unlike the public request state, it includes Paused.
	 */
	enum OfflineRequestState {
		Pending,
		Failed,
		Paused
	}

	@Override
	public int compareTo(Object o) {
		return compareByDateTime((OfflineQueueEntry)o);
	}

	/**
	 * @return the id
	 */
	long getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the dateTime
	 */
	String getDateTime() {
		return dateTime;
	}

	/**
	 * @param dateTime
	 *            the dateTime to set
	 */
	void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	/**
	 * @return the lastRetry
	 */
	String getLastRetry() {
		return lastRetry;
	}

	/**
	 * @param lastRetry
	 *            the lastRetry to set
	 */
	void setLastRetry(String lastRetry) {
		this.lastRetry = lastRetry;
	}

	/**
	 * @return the requestXml
	 */
	String getRequestXml() {
		return requestXml;
	}

	/**
	 * @param requestXml
	 *            the requestXml to set
	 */
	void setRequestXml(String requestXml) {
		this.requestXml = requestXml;
	}

	/**
	 * @return the errors
	 */
	List<String> getErrors() {
		return errors;
	}

	/**
	 * @param errors
	 *            the errors to set
	 */
	void setErrors(List<String> errors) {
		this.errors = errors;
	}

	/**
	 * @return the state
	 */
	OfflineRequestState getState() {
		return state;
	}

	/**
	 * @param state
	 *            the state to set
	 */
	void setState(OfflineRequestState state) {
		this.state = state;
	}

	/**
	 * @return the requestType
	 */
	OfflineRequest.OfflineRequestType getRequestType() {
		return requestType;
	}

	/**
	 * @param requestType
	 *            the requestType to set
	 */
	void setRequestType(OfflineRequest.OfflineRequestType requestType) {
		this.requestType = requestType;
	}

	/**
	 * @return the terminalId
	 */
	String getTerminalId() {
		return terminalId;
	}

	/**
	 * @param terminalId
	 *            the terminalId to set
	 */
	void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	/**
	 * @return the retryCount
	 */
	int getRetryCount() {
		return retryCount;
	}

	/**
	 * @param retryCount
	 *            the retryCount to set
	 */
	void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	/**
	 * @return the registerId
	 */
	long getRegisterId() {
		return registerId;
	}

	/**
	 * @param registerId
	 *            the registerId to set
	 */
	void setRegisterId(long registerId) {
		this.registerId = registerId;
	}

	/**
	 * @return the userReference
	 */
	String getUserReference() {
		return userReference;
	}

	/**
	 * @param userReference
	 *            the userReference to set
	 */
	void setUserReference(String userReference) {
		this.userReference = userReference;
	}

	void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	void setTerminalConfiguration(TerminalConfigurationParser terminalConfiguration) {
		this.terminalConfiguration = terminalConfiguration;
	}

	/**
	 * @return the errors joined with ", ", or an empty string when there are none
	 */
	String getErrorsAsText() {
		// Both null and empty give "".
		if (errors == null || errors.isEmpty()) {
			return "";
		}

		// Each item is followed by ", ". For ["a", "b"] this builds "a, b, ", which is trimmed
		// below to "a, b".
		StringBuilder sb = new StringBuilder();
		for (String item : errors) {
			sb.append(item).append(", ");
		}

		// Remove the trailing ',' and whitespace.
		sb.setLength(sb.length() - 2);

		return sb.toString();
	}

	/**
	 * Adds the comma separated text to the list of errors.
	 *
	 * @param value
	 */
	void addErrors(String value) {
		// Null or empty input leaves the list unchanged. Otherwise pieces are appended, never
		// replacing existing errors.
		if (value == null || value.length() == 0) {
			return;
		}

		// Pieces are not trimmed, so "a, b" adds "a" and " b".
		String[] entries = value.split(",");
		for (String entry : entries) {
			if (entry.length() > 0) {
				errors.add(entry);
			}
		}
	}

	/**
	 * Plain String comparison, so "10" sorts before "9". A null dateTime on either side throws
	 * NullPointerException.
	 */
	public int compareByDateTime(OfflineQueueEntry other) {
		return dateTime.compareTo(other.dateTime);
	}
}
