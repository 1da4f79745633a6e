/*
 * Describes the card-taking device by make, model, serial number, and firmware name and version.
 * It can be built empty and filled through setters, or filled at once through the five-argument
 * constructor, and getters return the values unchanged.
 */
package com.tellalix;

import java.io.Serializable;

/**
 * The device that took the card.
 */
public class PointOfInteraction implements Serializable {
    private String m_make;
    private String m_model;
    private String m_serialNumber;
    private String m_firmwareName;
    private String m_firmwareVersion;

    /**
     * Every field stays null until its setter is called.
     */
    public PointOfInteraction() {
    }

    /**
     * The serial number comes last, after the firmware name and version, unlike the field order;
     * because all five are strings, swapped arguments still compile.
     */
    public PointOfInteraction(String make, String model, String firmwareName, String firmwareVersion, String serialNumber) {
        m_make = make;
        m_model = model;
        m_firmwareName = firmwareName;
        m_firmwareVersion = firmwareVersion;
        m_serialNumber = serialNumber;
    }

    public void setMake(String make) {
        m_make = make;
    }

    public void setModel(String model) {
        m_model = model;
    }

    public void setSerialNumber(String serialNumber) {
        m_serialNumber = serialNumber;
    }

    public void setFirmwareName(String firmwareName) {
        m_firmwareName = firmwareName;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        m_firmwareVersion = firmwareVersion;
    }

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
