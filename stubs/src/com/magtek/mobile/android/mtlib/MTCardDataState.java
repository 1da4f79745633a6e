package com.magtek.mobile.android.mtlib;

/**
 * Stand-in for the card reader SDK (no registry serves it): the card-data state that the reader
 * stand-in MTSCRA reports before it hands over a swipe.
 */
public enum MTCardDataState {
    DataReady
}
