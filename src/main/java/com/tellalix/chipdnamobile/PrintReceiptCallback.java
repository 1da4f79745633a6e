package com.tellalix.chipdnamobile;

/**
 * Outcome of a receipt print on the reader; errorCode is set when result is false.
 */
interface PrintReceiptCallback {
    void onResult(boolean result, AbstractChipDnaMobileErrorCode errorCode);
}
