/*
 * Callbacks through which a port reports dropped connections and connection results.
 */
package com.tellalix.chipdnamobile;

interface CommsSettings {
    void onDisconnected();

    void onConnectionChanged(boolean isConnected);
}
