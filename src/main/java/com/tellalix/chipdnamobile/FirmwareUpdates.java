/*
 * String constants naming the stages reported during a firmware update: starting, downloading to
 * the device, applying to it, and complete.
 */
package com.tellalix.chipdnamobile;

public class FirmwareUpdates {
    public static final String FirmwareUpdateStarting = "STARTING_FIRMWARE_UPDATE";
    public static final String FirmwareUpdateDownloadingFirmwareToDevice = "DOWNLOADING_FIRMWARE_TO_DEVICE";
    public static final String FirmwareUpdateApplyingFirmwareToDevice = "APPLYING_FIRMWARE_TO_DEVICE";
    public static final String FirmwareUpdateComplete = "FIRMWARE_UPDATE_COMPLETE";
}
