package com.tellalix;

/**
 * The outcome of a voice referral; Empty when there was none.
 */
public enum VoiceReferralResult {
    Approved,
    Declined,
    Empty
}
