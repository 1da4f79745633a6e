package com.tellalix.chipdnamobile;

/**
 * Callback whose one method, onDeviceUpdate, receives a Parameters object.
 */
public interface IDeviceUpdateListener {
    void onDeviceUpdate(Parameters parameters);
}
