package com.magtek.mobile.android.mtlib;

/**
 * Stand-in for the card reader SDK (no registry serves it): the reader commands the app sends by
 * name. A command is hex text: command byte, data length, data.
 */
public class MTDeviceConstants {

    public static final String SCRA_DEVICE_COMMAND_STRING_SET_LED_ON = "4D0101";
    public static final String SCRA_DEVICE_COMMAND_STRING_SET_LED_OFF = "4D0100";
}
