package com.tellalix.chipdnamobile;

/**
 * Per-transaction marker that PinPad replaces with a fresh one at the start of each transaction.
 * Nothing in the library reads state from it yet.
 */
class TransactionTracker {
}
