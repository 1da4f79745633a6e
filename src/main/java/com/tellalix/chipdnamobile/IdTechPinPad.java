package com.tellalix.chipdnamobile;

import android.content.Context;

/**
 * Driver of the IdTech readers, over USB (by product id) or Bluetooth LE.
 */
class IdTechPinPad extends PlaceholderPinPad {
    private final int productId;

    IdTechPinPad(String name, Context ctx, ConnectionType connectionType, int productId) {
        super(name, ctx, connectionType);
        this.productId = productId;
    }
}
