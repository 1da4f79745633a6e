/*
 * Wraps a connected device's PointOfInteraction with extra firmware and serial strings, copying
 * its make, model, firmware name, version and serial. The firmware version is then replaced by a
 * combined string built from shared local properties. Those properties must be set before
 * construction to appear in it.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.PointOfInteraction;

/********************************************************************************
 * Internal use only
*/
class TmsPointOfInteraction extends PointOfInteraction {
  private final String tmsFirmware;
  private final String tmsSerial;

  TmsPointOfInteraction(PointOfInteraction otherPax, String tmsFirmware, String tmsSerial) {
    super(otherPax.getMake(), otherPax.getModel(), otherPax.getFirmwareName(),
      otherPax.getFirmwareVersion(), otherPax.getSerialNumber());

    setFirmwareVersion(buildFirmwareVersion(otherPax.getFirmwareVersion()));
    this.tmsFirmware = tmsFirmware;
    this.tmsSerial = tmsSerial;
  }

  /**
   * Joins OS version, firmware and kernels hash with colons and leaves out missing parts: "os",
   * "fw" and "hash" give "os:fw:hash", and with no OS version the result is "fw:hash". A null
   * firmware returns null whatever the properties hold.
   */
  private String buildFirmwareVersion(String connectedPaxFirmware){
    StringBuilder formattedPaxFirmware = new StringBuilder();
    if (connectedPaxFirmware == null) {
      return null;
    } else {
      //First the PinPad OS version
      if (ChipDnaMobileLocalProperties.INSTANCE.getConnectedPinPadOsVersion() != null) {
        formattedPaxFirmware.append(String.format("%s:",ChipDnaMobileLocalProperties.INSTANCE.getConnectedPinPadOsVersion()));
      }
      // Then the firmware version
      formattedPaxFirmware.append(String.format("%s", connectedPaxFirmware));
      // Then the PinPad kernels hash
      if (ChipDnaMobileLocalProperties.INSTANCE.getConnectedPinPadKernelsHash() != null){
        formattedPaxFirmware.append(String.format(":%s", ChipDnaMobileLocalProperties.INSTANCE.getConnectedPinPadKernelsHash()));
      }
    }
    return formattedPaxFirmware.toString();
  }


  String getTmsFirmware() {
    return tmsFirmware;
  }

  public String getTmsSerial() {
    return tmsSerial;
  }
}
