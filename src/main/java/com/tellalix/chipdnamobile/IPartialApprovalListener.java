package com.tellalix.chipdnamobile;

/**
 * Callback whose one method, onPartialApproval, receives a Parameters object.
 */
public interface IPartialApprovalListener {
    void onPartialApproval(Parameters parameters);
}
