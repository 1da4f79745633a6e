package com.magtek.mobile.android.mtlib;

/**
 * Stand-in for the card reader SDK (no registry serves it): how the reader is reached.
 */
public enum MTConnectionType {
    USB,
    BLEEMV,
    BLEEMVT
}
