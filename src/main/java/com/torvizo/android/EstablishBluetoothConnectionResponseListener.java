package com.torvizo.android;

/**
 * Hears the response of each EstablishBluetoothConnection.
 */
public interface EstablishBluetoothConnectionResponseListener {
    void OnEstablishBluetoothConnectionResponseChanged(String response);
}
