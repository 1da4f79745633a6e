package com.tellalix;

/**
 * The device that took the card.
 */
public class PointOfInteraction {
    private String m_make;
    private String m_model;
    private String m_serialNumber;
    private String m_firmwareName;
    private String m_firmwareVersion;

    public String getMake() {
        return m_make;
    }

    public String getModel() {
        return m_model;
    }

    public String getSerialNumber() {
        return m_serialNumber;
    }

    public String getFirmwareName() {
        return m_firmwareName;
    }

    public String getFirmwareVersion() {
        return m_firmwareVersion;
    }
}
