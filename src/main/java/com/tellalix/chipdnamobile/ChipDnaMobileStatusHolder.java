/*
 * Keeps one process-wide status shared by all threads: writes go through setStatus, which is
 * synchronized on the class and logs the new state, while reads use the volatile field without
 * locking and so see the latest write.
 */
package com.tellalix.chipdnamobile;

import timber.log.Timber;

class ChipDnaMobileStatusHolder {
    static Object lock = new Object();
    static volatile ChipDnaMobileStatusEnum status = ChipDnaMobileStatusEnum.Idle;

    static ChipDnaMobileStatusEnum getStatus() {
        return status;
    }

    /**
     * The new value must not be null, because the log line calls getStatusName, which switches on
     * it.
     */
    static synchronized void setStatus(ChipDnaMobileStatusEnum newStatus) {
        status = newStatus;
        Timber.i("Set: %s", getStatusName());
    }

    static String getStatusName() {
        switch (status) {
            case Idle:
                return "IDLE";

            case UpdatingFromTMS:
                return "UPDATING_FROM_TMS";

            case ConnectingToPinPad:
                return "CONNECTING_TO_PIN_PAD";

            case UpdatingPinPadConfiguration:
                return "UPDATING_PIN_PAD_CONFIGURATION";

            case UpdatingPinPadFirmware:
                return "UPDATING_PIN_PAD_FIRMWARE";

            case ProcessingTransaction:
                return "PROCESSING_TRANSACTION";

            case CheckingPinPadConfiguration:
                return "CHECKING_PIN_PAD_CONFIGURATION";

            case GettingCardDetails:
                return "GETTING_CARD_DETAILS";

            case SettingProperties:
                return "SETTING_PROPERTIES";

            // Reached by any status constant not listed above.
            default:
                return "UNINITIALIZED";

        }
    }
}
