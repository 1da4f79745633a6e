package com.tellalix.chipdnamobile;

/**
 * Callback whose one method, onVoiceReferral, receives a Parameters object.
 */
public interface IVoiceReferralListener {
    void onVoiceReferral(Parameters parameters);
}
