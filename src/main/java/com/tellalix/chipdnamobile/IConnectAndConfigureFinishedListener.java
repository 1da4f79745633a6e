package com.tellalix.chipdnamobile;

/**
 * Callback whose one method, onConnectAndConfigureFinished, receives a Parameters object.
 */
public interface IConnectAndConfigureFinishedListener {
    void onConnectAndConfigureFinished(Parameters parameters);
}
