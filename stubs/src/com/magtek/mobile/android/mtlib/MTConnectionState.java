package com.magtek.mobile.android.mtlib;

/**
 * Stand-in for the card reader SDK (no registry serves it): the connection states that the
 * reader stand-in MTSCRA reports.
 */
public enum MTConnectionState {
    Connecting,
    Connected,
    Disconnected,
    Error
}
