package com.tellalix.chipdnamobile;

/**
 * Callback whose one method, onApplicationSelection, receives a Parameters object.
 */
public interface IApplicationSelectionListener {
    void onApplicationSelection(Parameters parameters);
}
