package com.tellalix.chipdnamobile;

/**
 * Callback whose one method, onConfigurationUpdateListener, receives Parameters.
 */
public interface IConfigurationUpdateListener {
    void onConfigurationUpdateListener(Parameters parameters);
}
