package com.tellalix.chipdnamobile;

/**
 * A bit mask setting: flags as stored, interfaceFlags one bit per card interface (contact EMV
 * 0x01, contact magstripe 0x02, contactless EMV 0x04, contactless magstripe 0x08, PAN key entry
 * 0x10).
 */
class SignatureFlags {
    int flags;
    int interfaceFlags;
}
