package com.tellalix.chipdnamobile;

import com.tellalix.internal.XMLWriter;

import java.io.IOException;

/**
 * Downloads the terminal's configuration. A full download is asked for when the TMS said so or a
 * log capture is requested; otherwise only the changes since the last update are asked for.
 */
class ConfigDownloadRequest extends AbstractTmsRequest {
    private final TmsState state;
    private final boolean logCaptureRequested;

    ConfigDownloadRequest(ChipDnaMobileProperties properties, TmsState state, boolean logCaptureRequested) {
        super(properties);
        this.state = state;
        this.logCaptureRequested = logCaptureRequested;
    }

    @Override
    protected void writeRequestPayload(XMLWriter writer) throws IOException {
        boolean full = state.isFullConfigUpdateRequired() || logCaptureRequested;
        writer.writeStartElement("Config");
        writer.writeAttributeString("full", full ? "true" : "false");
        if (!full && state.getLastConfigUpdateUtc() != null)
            writer.writeElementString("LastUpdateUtc", state.getLastConfigUpdateUtc());
        writer.writeEndElement();
    }

    @Override
    protected String getRequestType() {
        return "config";
    }
}
