package com.torvizo.android;

/**
 * Hears when the reader's link goes up or down (see dsiEMVAndroid.IsConnected).
 */
public interface BluetoothConnectionListener {
    void OnBluetoothConnectionListenerChanged(boolean connected);
}
