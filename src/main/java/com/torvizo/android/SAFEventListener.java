package com.torvizo.android;

/**
 * Listener for SAF events from the dsiEMVAndroid native layer.
 */
public interface SAFEventListener {
    /**
     * Each forwarded transaction reports its sequenceNo along with status, statusCode and message.
     */
    void onTransactionForwardResponse(int sequenceNo, int status, int statusCode, String message);
    void onIsRunning(boolean running);
}
