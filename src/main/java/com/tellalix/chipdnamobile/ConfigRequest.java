package com.tellalix.chipdnamobile;

import com.tellalix.internal.XMLWriter;

/**
 * Asks the TMS for the terminal's state: whether the application or the configuration needs an
 * update, the server time and the log capture window. The request body alone says who asks.
 */
class ConfigRequest extends AbstractTmsRequest {

    ConfigRequest(ChipDnaMobileProperties properties) {
        super(properties);
    }

    @Override
    protected void writeRequestPayload(XMLWriter writer) {
    }

    @Override
    protected String getRequestType() {
        return "status";
    }
}
