package com.tellalix.chipdnamobile;

/**
 * Callback whose one method, onCardDetails, receives a Parameters object.
 */
public interface ICardDetailsListener {
    void onCardDetails(Parameters parameters);
}
