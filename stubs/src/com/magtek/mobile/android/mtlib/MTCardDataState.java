package com.magtek.mobile.android.mtlib;

/**
 * Stand-in for the card reader SDK (no registry serves it): the card-data states that the app's
 * code names. The reader stand-in MTSCRA reports DataReady before it hands over a swipe.
 */
public enum MTCardDataState {
    DataNotReady,
    DataReady,
    WaitingForData,
    DataCorrupted
}
