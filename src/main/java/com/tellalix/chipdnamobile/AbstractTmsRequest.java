/*
 * Builds the XML body of a TMS request. writeRequest writes three parts in order. writeRequestBody
 * opens CardEaseTms and Request and writes application, platform, device, terminal credentials and
 * a PinPad element. The subclass's writeRequestPayload then writes inside Request. Finally
 * writeResponse adds a Response element and closes Request and CardEaseTms. The subclass supplies
 * the request type and the payload, and both parts must stay balanced so that the closing tags
 * line up.
 */
package com.tellalix.chipdnamobile;

import android.os.Build;

import com.tellalix.PointOfInteraction;
import com.tellalix.internal.XMLWriter;

import java.io.IOException;

/**
 * Base functionality for all TMS requests.
 */
abstract class AbstractTmsRequest implements TmsRequest {

    /**
     * Kept for the whole life of the request because writeRequestBody reads the device friendly
     * name, PIN pad name and point of interaction from it when writing.
     */
    protected ChipDnaMobileProperties properties;

    private String terminalId;
    private String transactionKey;
    private TmsPointOfInteraction pinPad;

    /**
     * Creates a new TMS request.
     * @param properties A {@link ChipDnaMobileProperties} object.
     */
    AbstractTmsRequest(ChipDnaMobileProperties properties) {
        this.properties = properties;
        // Reports the configured point of interaction together with the revision of the PIN pad
        // currently connected, taken from the shared local properties.
        this.pinPad = new TmsPointOfInteraction(
                properties.getPointOfInteraction(),
                null,
                ChipDnaMobileLocalProperties.INSTANCE.getConnectedPinPadRevision()
        );
        // Terminal ID and transaction key are read once here, so later changes to properties are
        // not reflected in this request.
        terminalId = properties.getTerminalId();
        transactionKey = properties.getTransactionKey();
    }

    /**
     * Creates a new TMS request.
     * @param properties A {@link ChipDnaMobileProperties} object.
     * @param pinPad A {@link TmsPointOfInteraction} describing the PIN pad to report.
     */
    AbstractTmsRequest(ChipDnaMobileProperties properties, TmsPointOfInteraction pinPad) {
        this.properties = properties;
        // pinPad may be null, in which case the PinPad element is written without any attributes.
        this.pinPad = pinPad;
        terminalId = properties.getTerminalId();
        transactionKey = properties.getTransactionKey();
    }

    protected void writeRequestBody(XMLWriter writer) throws IOException {
        // request body
        writer.writeStartDocument();
        writer.writeStartElement("CardEaseTms");
        writer.writeAttributeString("version", "2.0.0");
        writer.writeStartElement("Request");
        writer.writeAttributeString("type", getRequestType());
        writer.writeStartElement("Application");
        writer.writeAttributeString("version", ChipDnaMobileProperties.getApplicationVersion());
        writer.writeAttributeString("revision", properties.getApplicationRevision());
        writer.writeString(ChipDnaMobileProperties.getApplicationName());
        writer.writeEndElement();
        writer.writeStartElement("Platform");
        writer.writeAttributeString("version", Build.VERSION.RELEASE);
        writer.writeString("Android");
        writer.writeEndElement();
        writer.writeElementString("Manufacturer", Build.MANUFACTURER);
        writer.writeStartElement("Device");
        writer.writeString(Build.MODEL);
        writer.writeEndElement();
        writer.writeStartElement("Terminal");
        writer.writeAttributeString("format", "cardease");
        writer.writeElementString("TerminalId", terminalId);
        writer.writeElementString("TransactionKey", transactionKey);
        writer.writeEndElement();
        writer.writeStartElement("PinPad");

        // Each attribute is written only when its value is non-null, so absent fields are omitted
        // rather than written empty. getTmsFirmware is written as uniqueIdentifier and
        // getTmsSerial as revision.
        if(pinPad != null) {
            if (pinPad.getMake() != null) {
                writer.writeAttributeString("make", pinPad.getMake());
            }

            if (pinPad.getModel() != null) {
                writer.writeAttributeString("model", pinPad.getModel());
            }

            if (pinPad.getSerialNumber() != null) {
                writer.writeAttributeString("serialNumber", pinPad.getSerialNumber());
            }

            if (pinPad.getFirmwareName() != null) {
                writer.writeAttributeString("firmwareName", pinPad.getFirmwareName());
            }

            if (pinPad.getFirmwareVersion() != null) {
                writer.writeAttributeString("firmwareVersion", pinPad.getFirmwareVersion());
            }

            if (pinPad.getTmsFirmware() != null) {
                writer.writeAttributeString("uniqueIdentifier", pinPad.getTmsFirmware());
            }

            if (pinPad.getTmsSerial() != null) {
                writer.writeAttributeString("revision", pinPad.getTmsSerial());
            }
        }

        // Chooses the PinPad element's text. The BluePad and ID-Tech tests use the friendly name,
        // while the Miura and Chipper tests use getPinPadName. For example, a BluePad friendly
        // name "X" on a contactless device gives "Datecs-BluePad-50-Ctls-X". A Chipper name
        // containing none of the four model codes writes no text. An empty name writes the fixed
        // tap-to-mobile text only when isTapToMobile is true, and otherwise no text.
        String deviceFrendlyName = properties.getDeviceFriendlyName();

        if(deviceFrendlyName != null && !deviceFrendlyName.isEmpty()) {
            if (DeviceModelDetector.isDbpName(deviceFrendlyName)) {
                    if(ChipDnaMobileLocalProperties.INSTANCE.isContactlessDevice()) {
                        writer.writeString("Datecs-BluePad-50-Ctls-" + deviceFrendlyName);
                    }
                    else {
                        writer.writeString("Datecs-BluePad-50-" + deviceFrendlyName);
                    }
            } else if(DeviceModelDetector.isIdtechName(deviceFrendlyName)) {
                writer.writeString("ID-Tech-" + properties.getPointOfInteraction().getModel());
            } else if(DeviceModelDetector.isMiuraName(properties.getPinPadName())) {
                PointOfInteraction miuraPOI = properties.getPointOfInteraction();
                writer.writeString(miuraPOI.getMake() + "-" + miuraPOI.getModel() + "-" + miuraPOI.getFirmwareName());
            } else if(DeviceModelDetector.isChbName(properties.getPinPadName())) {
                // pinPad = "BBPOS-Chipper-CHB20-BT" for example
                if(deviceFrendlyName.contains("CHB20")) {
                    writer.writeString("BBPOS-Chipper-CHB20-BT");
                } else if(deviceFrendlyName.contains("CHB22")) {
                    writer.writeString("BBPOS-Chipper-CHB22-BT");
                } else if(deviceFrendlyName.contains("CHB29")) {
                    writer.writeString("BBPOS-Chipper-CHB29-BT");
                } else if(deviceFrendlyName.contains("CHB30")) {
                    writer.writeString("BBPOS-Chipper-CHB30-BT");
                }
            }
            else {
                writer.writeString(properties.getPinPadName());
            }

        } else if(properties.isTapToMobile()) {
            writer.writeString("Cloud-Commerce-Tap-To-Mobile");
        }
        // Closes PinPad only, leaving Request and CardEaseTms open for the payload.
        writer.writeEndElement();
    }

    /**
     * Writes an empty Response element asking for a deflate-encoded reply, then closes Request and
     * then CardEaseTms.
     */
    protected void writeResponse(XMLWriter writer) throws IOException {
        writer.writeStartElement("Response");
        writer.writeAttributeString("type", "application/x-deflate");
        writer.writeEndElement();
        writer.writeEndElement();
        writer.writeEndElement();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeRequest(XMLWriter writer) throws TmsUpdateException {
        // Any IOException, from any of the three steps, becomes a TmsUpdateException with
        // UnableToWriteRequestXml, and the writer may then hold a partly written document.
        try {
            writeRequestBody(writer);
            writeRequestPayload(writer);
            writeResponse(writer);
        } catch (IOException e) {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToWriteRequestXml);
        }
    }

    /**
     * Writes the payload for the request.
     * @param writer An instance of {@link XMLWriter}.
     * @throws IOException Thrown if there is an error writing to the request body.
     */
    protected abstract void writeRequestPayload(XMLWriter writer) throws IOException;

    /**
     * Gets the request type for the TMS request.
     * @return A request type.
     */
    protected abstract String getRequestType();
}
