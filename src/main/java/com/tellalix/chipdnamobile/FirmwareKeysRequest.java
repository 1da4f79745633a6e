package com.tellalix.chipdnamobile;

import com.tellalix.internal.XMLWriter;

/**
 * Asks the TMS for the keys that decrypt firmware for the given device; the device is described
 * in the request body's PinPad element.
 */
class FirmwareKeysRequest extends AbstractTmsRequest {

    FirmwareKeysRequest(ChipDnaMobileProperties properties, TmsPointOfInteraction pointOfInteraction) {
        super(properties, pointOfInteraction);
    }

    @Override
    protected void writeRequestPayload(XMLWriter writer) {
    }

    @Override
    protected String getRequestType() {
        return "firmware-keys";
    }
}
