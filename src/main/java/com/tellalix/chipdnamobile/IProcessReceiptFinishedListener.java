package com.tellalix.chipdnamobile;

/**
 * Callback whose one method, onProcessReceiptFinishedListener, receives Parameters.
 */
public interface IProcessReceiptFinishedListener {
    void onProcessReceiptFinishedListener(Parameters parameters);
}
