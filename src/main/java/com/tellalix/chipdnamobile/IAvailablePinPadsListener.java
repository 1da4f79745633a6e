package com.tellalix.chipdnamobile;

/**
 * Callback whose one method, onAvailablePinPads, receives a Parameters object.
 */
public interface IAvailablePinPadsListener {
    void onAvailablePinPads(Parameters parameters);
}
