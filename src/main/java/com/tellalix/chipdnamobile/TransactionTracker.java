package com.tellalix.chipdnamobile;

/**
 * Per-transaction tracker of a pin pad; a new one is made for each transaction.
 */
class TransactionTracker {
}
