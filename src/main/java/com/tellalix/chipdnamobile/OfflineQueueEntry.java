package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.List;

/**
 * Entries are ordered only by sortKey. compareTo casts its argument, so a non-entry throws
 * ClassCastException.
 */
class OfflineQueueEntry implements Comparable {
	private long queuedAt;

	private String sortKey;

	private String reference;

	private String description;

	/**
	 * Starts as an empty list. addItems appends to whatever list is held, so a list given to
	 * setItems is changed in place.
	 */
	List<String> items = new ArrayList<>();

	private OfflineRequestState state;

	private OfflineRequest.OfflineRequestType requestType;

	private String terminalId;

	private int retryCount;

	private long sentAt;

	private String detail;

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
		return compareBySortKey((OfflineQueueEntry)o);
	}

	/**
	 * @return the queuedAt
	 */
	long getQueuedAt() {
		return queuedAt;
	}

	/**
	 * @param queuedAt
	 *            the queuedAt to set
	 */
	void setQueuedAt(long queuedAt) {
		this.queuedAt = queuedAt;
	}

	/**
	 * @return the sortKey
	 */
	String getSortKey() {
		return sortKey;
	}

	/**
	 * @param sortKey
	 *            the sortKey to set
	 */
	void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	/**
	 * @return the reference
	 */
	String getReference() {
		return reference;
	}

	/**
	 * @param reference
	 *            the reference to set
	 */
	void setReference(String reference) {
		this.reference = reference;
	}

	/**
	 * @return the description
	 */
	String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the items
	 */
	List<String> getItems() {
		return items;
	}

	/**
	 * @param items
	 *            the items to set
	 */
	void setItems(List<String> items) {
		this.items = items;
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
	 * @return the sentAt
	 */
	long getSentAt() {
		return sentAt;
	}

	/**
	 * @param sentAt
	 *            the sentAt to set
	 */
	void setSentAt(long sentAt) {
		this.sentAt = sentAt;
	}

	/**
	 * @return the detail
	 */
	String getDetail() {
		return detail;
	}

	/**
	 * @param detail
	 *            the detail to set
	 */
	void setDetail(String detail) {
		this.detail = detail;
	}

	void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	void setTerminalConfiguration(TerminalConfigurationParser terminalConfiguration) {
		this.terminalConfiguration = terminalConfiguration;
	}

	/**
	 * @return the items joined with ", ", or an empty string when there are none
	 */
	String getItemsAsText() {
		// Both null and empty give "".
		if (items == null || items.isEmpty()) {
			return "";
		}

		// Each item is followed by ", ". For ["a", "b"] this builds "a, b, ", which is trimmed
		// below to "a, b".
		StringBuilder sb = new StringBuilder();
		for (String item : items) {
			sb.append(item).append(", ");
		}

		// Remove the trailing ',' and whitespace.
		sb.setLength(sb.length() - 2);

		return sb.toString();
	}

	/**
	 * Adds the comma separated text to the list of items.
	 *
	 * @param value
	 */
	void addItems(String value) {
		// Null or empty input leaves the list unchanged. Otherwise pieces are appended, never
		// replacing existing items.
		if (value == null || value.length() == 0) {
			return;
		}

		// Pieces are not trimmed, so "a, b" adds "a" and " b".
		String[] entries = value.split(",");
		for (String entry : entries) {
			if (entry.length() > 0) {
				items.add(entry);
			}
		}
	}

	/**
	 * Plain String comparison, so "10" sorts before "9". A null sortKey on either side throws
	 * NullPointerException.
	 */
	public int compareBySortKey(OfflineQueueEntry other) {
		return sortKey.compareTo(other.sortKey);
	}
}
