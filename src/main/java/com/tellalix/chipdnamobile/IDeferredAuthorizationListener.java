package com.tellalix.chipdnamobile;

/**
 * Callback whose one method, onDeferredAuthorizationListener, receives a Parameters object.
 */
public interface IDeferredAuthorizationListener {
    void onDeferredAuthorizationListener(Parameters parameters);
}
