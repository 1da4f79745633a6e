package com.tellalix.chipdnamobile;

/**
 * Callback whose one method, onTmsUpdate, receives a Parameters object.
 */
public interface ITmsUpdateListener {
    void onTmsUpdate(Parameters parameters);
}
