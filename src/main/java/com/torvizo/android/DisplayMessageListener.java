package com.torvizo.android;

/**
 * Hears each message that the payment library wants shown to the customer.
 */
public interface DisplayMessageListener {
    void OnDisplayMessageChanged(String message);
}
