package com.tellalix.chipdnamobile;

/**
 * Receives the messages that a transport does not take as the answer it waits for.
 */
interface ResponseListener {
    void onResponse(ResponseMessage message);
}
