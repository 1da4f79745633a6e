package com.tellalix.chipdnamobile;

/**
 * Callback whose one method, onRequestActivity, takes no arguments at all.
 */
public interface IRequestActivityListener {
    void onRequestActivity();
}
