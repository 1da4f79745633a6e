/*
 * Wraps a payment device that is accepted only if its identifier passes a name check. It reports a
 * fixed capability set and checks that firmware bundles carry the entries it needs.
 */
package com.tellalix.chipdnamobile;

import android.content.Context;

class BbposDevice extends BBPOS {
    BbposDevice(String identifier, Context context) throws PaymentDeviceException {
        super(identifier, context);
        // The superclass constructor has already run with this identifier, so an unsuitable name
        // is rejected only after it.
        if(!DeviceModelDetector.isChbName(identifier)) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.NoDeviceSelected);
        }
        BlobAssembler.validateName(identifier);
    }

    @Override
    protected PinPad.DeviceCapabilities getDeviceCapabilities() {
        // The capabilities are built once and cached in the inherited field, so later calls return
        // that same object with all four flags set.
        if (deviceCapabilities == null) {
            deviceCapabilities = new PinPad.DeviceCapabilities();
            deviceCapabilities.emv = true;
            deviceCapabilities.printer = true;
            deviceCapabilities.pinEntry = true;
            deviceCapabilities.signature = true;
        }
        return deviceCapabilities;
    }

    /**
     * A bundle passes only if it is non-null, has non-empty second data, and holds the data type,
     * blocks and model prefix keys. The linear address key is checked only when the held device's
     * model is CHB20.
     */
    @Override
    protected Boolean isValidFirmwareFile(ConfigBundle resourceFile) {
        // CHB20 firmware files must also carry a linear address
        return resourceFile != null && resourceFile.getSecondData() != null && resourceFile.getSecondData().length != 0
                && resourceFile.getFiles().containsKey(BBPOSConsts.BBPOSFirmwareFileTLV.DataType.getValue())
                && resourceFile.getFiles().containsKey(BBPOSConsts.BBPOSFirmwareFileTLV.Blocks.getValue())
                && resourceFile.getFiles().containsKey(BBPOSConsts.BBPOSFirmwareFileTLV.ModelPrefix.getValue())
                && (!DeviceHolder.getDevice().getModel().equals(BBPOSConsts.BBPOSModel.CHB20.getValue())
                || resourceFile.getFiles().containsKey(BBPOSConsts.BBPOSFirmwareFileTLV.LinearAddress.getValue()));
    }

    @Override
    void onDisconnect() {
    }
}
