package com.tellalix.chipdnamobile;

import java.util.HashSet;
import java.util.Set;

import timber.log.Timber;

/**
 * Serialises work on one transaction: a caller holds the lock of a user reference while it
 * completes, voids or refunds that transaction, so two operations never act on the same one at
 * once. acquire tries up to maxAttempts times, waiting retryInterval ms between tries, and gives
 * up after timeout ms in all; it then throws ChipDnaMobileException(TimeOutError).
 */
class TransactionLockManager {
    private final long timeout;
    private final long retryInterval;
    private final int maxAttempts;
    private final Set<String> held = new HashSet<>();
    private boolean released;

    TransactionLockManager(long timeout, long retryInterval, int maxAttempts) {
        this.timeout = timeout;
        this.retryInterval = retryInterval;
        this.maxAttempts = maxAttempts;
    }

    void acquire(String reference) throws ChipDnaMobileException {
        long deadline = System.currentTimeMillis() + timeout;
        synchronized (held) {
            for (int attempt = 1; ; attempt++) {
                if (released)
                    throw new ChipDnaMobileException(TransactionErrorCode.TimeOutError);
                if (held.add(reference))
                    return;
                long left = deadline - System.currentTimeMillis();
                if (attempt >= maxAttempts || left <= 0) {
                    Timber.w("Lock not acquired [reference=%s, attempts=%d]", reference, attempt);
                    throw new ChipDnaMobileException(TransactionErrorCode.TimeOutError);
                }
                try {
                    held.wait(Math.max(1, Math.min(retryInterval, left)));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new ChipDnaMobileException(TransactionErrorCode.TimeOutError);
                }
            }
        }
    }

    void release(String reference) {
        synchronized (held) {
            held.remove(reference);
            held.notifyAll();
        }
    }

    /**
     * Drops every lock and refuses new ones; waiting callers give up.
     */
    void release() {
        synchronized (held) {
            released = true;
            held.clear();
            held.notifyAll();
        }
    }

    /**
     * Counts of the offline requests still waiting to be sent and of those that failed, with the
     * configured storage limit.
     */
    RequestQueueStatus getRequestQueueStatus() throws ChipDnaMobileException {
        ChipDnaDatabase database = ChipDnaDatabase.getInstance();
        RequestQueueStatus status = new RequestQueueStatus();
        status.setTotalNumberOfPendingRequests(database.countOfflineEntries(OfflineQueueEntry.OfflineRequestState.Pending));
        status.setTotalNumberOfFailedRequests(database.countOfflineEntries(OfflineQueueEntry.OfflineRequestState.Failed));
        status.setPendingRequestsStorageLimit(ChipDnaMobileProperties.getInstance().getOfflineTotalLimit());
        return status;
    }

    /**
     * Once a queued offline or deferred authorisation has been accepted by the gateway, the
     * transaction is completed by a confirmation of the new gateway reference: the register
     * entry's completion details are kept and pointed at it.
     */
    CompletionDetails resolveCompletion(TransactionRegisterEntry entry, OfflineQueueEntry offlineEntry, RequestResponse response) {
        CompletionDetails details = entry.getCompletionDetails() != null ? entry.getCompletionDetails() : new CompletionDetails();
        details.setCompletionDetailsType(TransactionRegisterEntry.CompletionDetailsType.Conf);
        details.setCompletionText(response.getCardEaseReference());
        if (response.getAuthCode() != null)
            details.setAuthCode(response.getAuthCode());
        return details;
    }
}
