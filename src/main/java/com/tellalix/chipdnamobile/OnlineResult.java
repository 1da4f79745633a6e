/*
 * Names the outcomes of an online result, from Approved to VoiceReferralRequired.
 */
package com.tellalix.chipdnamobile;

public enum OnlineResult {
    Approved, Declined, Empty, PartialApproval, VoiceReferralRequired
}
