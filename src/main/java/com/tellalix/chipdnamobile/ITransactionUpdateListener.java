package com.tellalix.chipdnamobile;

/**
 * Callback whose one method, onTransactionUpdateListener, receives a Parameters object.
 */
public interface ITransactionUpdateListener {
    void onTransactionUpdateListener(Parameters parameters);
}
