package com.tellalix.chipdnamobile;

import java.util.ArrayList;

/**
 * A message received from the device, with the error found in it (null when none).
 */
class ResponseMessage {
    final ArrayList<Integer> data;
    final PaymentDeviceErrorCode error;

    ResponseMessage(ArrayList<Integer> data, PaymentDeviceErrorCode error) {
        this.data = data;
        this.error = error;
    }
}
