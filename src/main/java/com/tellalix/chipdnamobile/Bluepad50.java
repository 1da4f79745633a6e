package com.tellalix.chipdnamobile;

import android.content.Context;

/**
 * Driver of the Bluepad 50 (DBP) readers, over Bluetooth.
 */
class Bluepad50 extends PlaceholderPinPad {
    Bluepad50(String name, Context ctx) {
        super(name, ctx, ConnectionType.Bluetooth);
    }
}
