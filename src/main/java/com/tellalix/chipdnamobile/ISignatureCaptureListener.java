package com.tellalix.chipdnamobile;

/**
 * Callback whose one method, onSignatureCapture, receives a Parameters object.
 */
public interface ISignatureCaptureListener {
    void onSignatureCapture(Parameters parameters);
}
