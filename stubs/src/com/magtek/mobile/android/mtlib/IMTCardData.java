package com.magtek.mobile.android.mtlib;

/**
 * Stand-in for the card reader SDK (no registry serves it): the card data of one swipe, as the
 * reader stand-in MTSCRA hands it to the app's Handler.
 */
public interface IMTCardData {

    String getTrack2();

    String getTrack2Masked();

    String getCardServiceCode();
}
