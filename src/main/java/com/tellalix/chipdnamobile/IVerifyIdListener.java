package com.tellalix.chipdnamobile;

/**
 * Callback whose one method, onVerifyId, receives a Parameters object.
 */
public interface IVerifyIdListener {
    void onVerifyId(Parameters parameters);
}
