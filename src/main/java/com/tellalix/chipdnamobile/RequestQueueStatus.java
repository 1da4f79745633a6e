package com.tellalix.chipdnamobile;

import java.util.HashMap;
import java.util.List;

/**
 * Snapshot of the offline request queue. Only package code can fill it, through the
 * package-private setters, and public callers can only read. No setter checks its argument, so
 * negative counts or totals are stored as given.
 */
public class RequestQueueStatus {

    private String dateTimeFormat;
    private long totalNumberOfPendingRequests;
    private long totalNumberOfFailedRequests;
    /**
     * Limits sit beside the matching totals: the storage limit pairs with
     * totalNumberOfPendingRequests and the value limit with totalPendingValueStored. Nothing here
     * compares a total with its limit.
     */
    private long pendingRequestsStorageLimit;
    private long pendingRequestsValueLimit;
    private long totalPendingValueStored;
    private long totalFailedValueStored;
    /**
     * Free-form string read according to dateTimeFormat. The two are set by separate setters, so a
     * caller must set both for the pair to be consistent.
     */
    private String dateTimeOfOldestStoredRequest;

    private HashMap<OfflineRequest.CEMOfflineRequestType, Long> pendingRequestVolumesByRequestType;
    private HashMap<OfflineRequest.CEMOfflineRequestType, Long> pendingRequestTotalsByRequestType;
    private HashMap<OfflineRequest.CEMOfflineRequestType, Long> failedRequestVolumesByRequestType;
    private HashMap<OfflineRequest.CEMOfflineRequestType, Long> failedRequestTotalsByRequestType;

    private List<String> failedOfflineRequests;

    /**
     * Counts start at 0 and strings, maps and the list start at null. A getter whose setter was
     * never called returns 0 or null, not an empty collection.
     */
    RequestQueueStatus() {
    }

    /**
     * Get the format of the date and time used in the field dateTimeOfOldestStoredRequest
     * @return the format of the date used in the field dateTimeOfOldestStoredRequest {@link #getDateTimeOfOldestStoredRequest()}
     */
    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    /**
     * Get the total number of pending offline requests
     * @return the total number of pending offline requests
     */
    public long getTotalNumberOfPendingRequests() {
        return totalNumberOfPendingRequests;
    }

    /**
     * Get the total number of failed offline requests
     * @return the total number of failed offline requests
     */
    public long getTotalNumberOfFailedRequests() {
        return totalNumberOfFailedRequests;
    }

    /**
     * The storage limit for pending requests
     * @return the storage limit for pending requests
     */
    public long getPendingRequestsStorageLimit() {
        return pendingRequestsStorageLimit;
    }

    /**
     * The value limit for pending requests
     * @return the value limit for pending requests
     */
    public long getPendingRequestsValueLimit() {
        return pendingRequestsValueLimit;
    }

    /**
     * Get the total value of pending offline requests
     * @return the total value of pending offline requests
     */
    public long getTotalPendingValueStored() {
        return totalPendingValueStored;
    }

    /**
     * Get the total value of failed offline requests
     * @return total value of failed offline requests
     */
    public long getTotalFailedValueStored() {
        return totalFailedValueStored;
    }

    /**
     * Get the date and time of the oldest stored request<br />
     * The format of the time can be obtained from the field dateTimeFormat {@link #getDateTimeFormat()}
     * @return date and time of the oldest stored request
     */
    public String getDateTimeOfOldestStoredRequest() { return this.dateTimeOfOldestStoredRequest; }

    /**
     * Get the volumes (number of requests) of each request type pending.
     * @return The volumes of pending requests by request type.
     */
    public HashMap<OfflineRequest.CEMOfflineRequestType, Long> getPendingRequestVolumesByRequestType() {
        // Returns the held map instance itself, so a caller's changes to it alter this status. The
        // same holds for the other map getters.
        return pendingRequestVolumesByRequestType;
    }

    /**
     * Get the total value of each request type pending.
     * @return The total value for each CEMOfflineRequestType of pending request.
     */
    public HashMap<OfflineRequest.CEMOfflineRequestType, Long> getPendingRequestTotalsByRequestType() {
        return pendingRequestTotalsByRequestType;
    }

    /**
     * Get the volumes (number of failed requests) of each request type failed.
     * @return The volumes of failed requests by request type.
     */
    public HashMap<OfflineRequest.CEMOfflineRequestType, Long> getFailedRequestVolumesByRequestType() {
        return failedRequestVolumesByRequestType;
    }

    /**
     * Get the total value of each request type failed.
     * @return The total value for each CEMOfflineRequestType of failed request.
     */
    public HashMap<OfflineRequest.CEMOfflineRequestType, Long> getFailedRequestTotalsByRequestType() {
        return failedRequestTotalsByRequestType;
    }

    /**
     * Get the list of failed requests.
     * @return The failed offline requests
     */
    public List<String> getFailedOfflineRequests() {
        // Returns the held list instance, which is null when setFailedOfflineRequests was never
        // called.
        return failedOfflineRequests;
    }

    void setTotalNumberOfPendingRequests(long totalNumberOfPendingRequests) { this.totalNumberOfPendingRequests = totalNumberOfPendingRequests; }

    void setTotalNumberOfFailedRequests(long totalNumberOfFailedRequests) { this.totalNumberOfFailedRequests = totalNumberOfFailedRequests; }

    void setPendingRequestsStorageLimit(long pendingRequestsStorageLimit) {this.pendingRequestsStorageLimit = pendingRequestsStorageLimit; }

    void setTotalPendingValueStored(long totalPendingValueStored) {this.totalPendingValueStored = totalPendingValueStored; }

    void setTotalFailedValueStored(long totalFailedValueStored) {this.totalFailedValueStored = totalFailedValueStored; }

    void setPendingRequestsValueLimit(long pendingRequestsValueLimit) {this.pendingRequestsValueLimit = pendingRequestsValueLimit; }

    void setDateTimeOfOldestStoredRequest(String dateTimeOfOldestStoredRequest) {this.dateTimeOfOldestStoredRequest = dateTimeOfOldestStoredRequest; }

    /**
     * Keeps the reference passed in without copying. Later changes by the caller show through the
     * getter.
     */
    void setPendingRequestVolumesByRequestType(HashMap<OfflineRequest.CEMOfflineRequestType, Long> pendingRequestVolumesByRequestType) {this.pendingRequestVolumesByRequestType = pendingRequestVolumesByRequestType; }

    void  setPendingRequestTotalsByRequestType(HashMap<OfflineRequest.CEMOfflineRequestType, Long> pendingRequestTotalsByRequestType) {this.pendingRequestTotalsByRequestType = pendingRequestTotalsByRequestType; }

    void setFailedRequestVolumesByRequestType(HashMap<OfflineRequest.CEMOfflineRequestType, Long> failedRequestVolumesByRequestType) {this.failedRequestVolumesByRequestType = failedRequestVolumesByRequestType; }

    void setFailedRequestTotalsByRequestType(HashMap<OfflineRequest.CEMOfflineRequestType, Long> failedRequestTotalsByRequestType) {this.failedRequestTotalsByRequestType = failedRequestTotalsByRequestType; }

    void setFailedOfflineRequests(List<String> failedOfflineRequests) {this.failedOfflineRequests = failedOfflineRequests; }

    void setDateTimeFormat(String dateTimeFormat) { this.dateTimeFormat = dateTimeFormat; }
}
