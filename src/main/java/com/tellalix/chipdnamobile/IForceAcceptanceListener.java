package com.tellalix.chipdnamobile;

/**
 * Callback whose one method, onForceAcceptance, receives a Parameters object.
 */
public interface IForceAcceptanceListener {
    void onForceAcceptance(Parameters parameters);
}
