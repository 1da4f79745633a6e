package com.tellalix.chipdnamobile;

/**
 * Told once when the device has finished printing a receipt; a failure carries its error code.
 */
interface PrintReceiptCallback {
    void onResult(boolean result, AbstractChipDnaMobileErrorCode errorCode);
}
