package com.tellalix.chipdnamobile;

/**
 * Callback whose one method, onSignatureVerification, receives a Parameters object.
 */
public interface ISignatureVerificationListener {
    void onSignatureVerification(Parameters parameters);
}
