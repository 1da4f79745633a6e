package com.torvizo.android;

import java.util.concurrent.CountDownLatch;

/**
 * Holds the state and result of a pending transaction. A caller starts a transaction,
 * then waits on the latch until {@link #completeTransaction(String)} stores the result.
 */
public final class TransactionState {

    /** Holds the transaction result JSON once available. */
    private static volatile String resultJson;

    /** Latch counted down when the result arrives. */
    private static volatile CountDownLatch latch;

    /** Whether a transaction is currently in progress. */
    private static volatile boolean active;

    /**
     * Starts a new transaction and sets up the latch so the caller can await it.
     */
    public static void startTransaction() {
        // Clearing the old result before creating the latch means a waiter released by this latch
        // never sees a previous transaction's result.
        active = true;
        resultJson = null;
        // Each start replaces the latch, so a waiter must fetch it with getPendingLatch after
        // startTransaction, or it waits on an old one.
        latch = new CountDownLatch(1);
    }

    /**
     * Stores the result and releases the latch.
     *
     * @param resultJsonData the JSON payload of the transaction result
     */
    public static void completeTransaction(String resultJsonData) {
        // The result is stored before the countdown, so a released waiter always finds it.
        resultJson = resultJsonData;
        // Reading into a local keeps a concurrent reset from nulling the latch between the check
        // and the countdown.
        CountDownLatch l = latch;
        if (l != null) {
            l.countDown();
        }
        active = false;
    }

    /**
     * Returns true if a transaction is currently in progress.
     */
    public static boolean isTransactionActive() {
        return active;
    }

    /**
     * Gets the result JSON from the completed transaction, or null if not yet available.
     */
    public static String getPendingResultJson() {
        return resultJson;
    }

    /**
     * Gets the latch that will be counted down when the result arrives.
     */
    public static CountDownLatch getPendingLatch() {
        return latch;
    }

    /**
     * Resets all state. Safe to call regardless of current state.
     */
    public static void reset() {
        active = false;
        resultJson = null;
        latch = null;
    }
}
