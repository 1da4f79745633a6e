package com.tellalix.chipdnamobile;

/**
 * Callback whose one method, onFirmwareUpdate, receives a Parameters object.
 */
public interface IFirmwareUpdateListener {
    void onFirmwareUpdate(Parameters parameters);
}
