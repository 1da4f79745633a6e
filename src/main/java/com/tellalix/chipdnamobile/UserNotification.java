/*
 * Type-safe set of card-holder notifications. The only instances are the six constants, because
 * the constructor is private. Callers can compare notifications by identity and use getValue for
 * the name as text.
 */
package com.tellalix.chipdnamobile;

/**
 * Messages for the card holder raised during a transaction. Each value string equals its field name.
 */
public final class UserNotification {
    private final String value;
    public static final UserNotification ChipReadErrorApplicationNotSupportedPleaseRetry = new UserNotification("ChipReadErrorApplicationNotSupportedPleaseRetry");
    public static final UserNotification ICCFallforward = new UserNotification("ICCFallforward");
    public static final UserNotification MSRFallback = new UserNotification("MSRFallback");
    public static final UserNotification ReferToDevice = new UserNotification("ReferToDevice");
    public static final UserNotification TryCardAgain = new UserNotification("TryCardAgain");
    public static final UserNotification UseOtherCard = new UserNotification("UseOtherCard");

    /**
     * Private, so no other notification can be created outside this class.
     */
    private UserNotification(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
