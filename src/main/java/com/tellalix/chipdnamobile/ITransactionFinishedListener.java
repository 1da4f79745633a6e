package com.tellalix.chipdnamobile;

/**
 * Callback whose one method, onTransactionFinishedListener, receives a Parameters object.
 */
public interface ITransactionFinishedListener {
    void onTransactionFinishedListener(Parameters parameters);
}
