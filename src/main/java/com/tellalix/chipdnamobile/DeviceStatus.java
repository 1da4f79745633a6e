/*
 * Carries a snapshot of a payment device's connection state, hardware and firmware details,
 * battery readings and error details. Almost every setter is package-private, so only code in this
 * package fills an instance in. The static helpers convert between DeviceStatusEnum and the
 * upper-case status strings, letting a status move through text form and come back as the same
 * enum value.
 */
package com.tellalix.chipdnamobile;

import java.util.HashMap;

/**
 * Represent the Status of a connection to a Pay Point device
 * 
 *
 */
public class DeviceStatus {
 
    /**
     * These texts are the string forms used by toStatusString and parseStatus, and each enum value
     * maps to exactly one of them.
     */
    private static String connectedValue = "CONNECTED";
    private static String unknownValue = "UNKNOWN";
    private static String disconnectedValue = "DISCONNECTED";
    private static String connectedUnconfiguredValue = "CONNECTED_UNCONFIGURED";
    
    private String name;
    /**
     * Both battery figures hold -1 until a setter runs, which is how callers tell a missing
     * reading from a real 0%.
     */
    private int rawBatteryChargePercentage = -1;
    /**
     * The processed percentage is kept separately from the raw reading, and the two setters are
     * independent, so one may be set without the other.
     */
    private int batteryChargePercentage = -1;
    private String batteryChargingStatusUpdateDateTime;
    private String batteryChargingStatusUpdateDateTimeFormat;
    private String make;
    private String model;
    private String firmwareName;
    private String firmwareVersion;
    private String serialNumber;
    private DeviceStatusEnum status;
    private String batteryChargingStatus;
    private String availabilityError;
    /**
     * Holds extra details that go with availabilityError, and the getter returns this same map
     * rather than a copy.
     */
    private HashMap<String, String> errorInformation;

    private String revision;
    private String osVersion;
    private String kernelsHash;

    /**
     * This field is package-private in both directions, so public callers only see the textual
     * availabilityError.
     */
    private PaymentDeviceErrorCode errorCode;


    /**
     * Returns the status of the payment device
     * @return Status Returns the current status
     * @see {@link #getAvailabilityError()}
     */
    public DeviceStatusEnum getStatus() {
        return status;
    }

    void setStatus(DeviceStatusEnum status) {
        this.status = status;
    }

    /**
     * Returns the availability error of the payment device.
     * Further details can be retrieved with {@link #getErrorInformation()}.
     *
     * @return availability error
     */
    public String getAvailabilityError() {
        return availabilityError;
    }

    void setAvailabilityError(String availabilityError) {
        this.availabilityError = availabilityError;
    }

    public HashMap<String, String> getErrorInformation() {
        return errorInformation;
    }

    void setErrorInformation(HashMap<String, String> errorInformation) {
        this.errorInformation = errorInformation;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the Raw battery charge percentage.
     * @see {@link #getBatteryChargePercentage()}
     * @return Raw value. Will return -1 if not set.
     */
    public int getRawBatteryChargePercentage() {
        return rawBatteryChargePercentage;
    }

    void setRawBatteryChargePercentage(int value) {
        this.rawBatteryChargePercentage = value;
    }
    /**
     * Returns the battery charge percentage.
     * @return Value in percentage. For raw data see {@link #getRawBatteryChargePercentage()}. Will
     * return -1 if not set.
     *
     */
    public int getBatteryChargePercentage() {
        return batteryChargePercentage;
    }

    void setBatteryChargePercentage(int value) {
        this.batteryChargePercentage = value;
    }

    public String getBatteryChargingStatus() {
        return batteryChargingStatus;
    }

    void setBatteryChargingStatus(String batteryChargingStatus) {
        this.batteryChargingStatus = batteryChargingStatus;
    }

    public String getBatteryChargingStatusUpdateDateTime() {
        return batteryChargingStatusUpdateDateTime;
    }

    void setBatteryChargingStatusUpdateDateTime(String batteryChargeDateTime) {
        this.batteryChargingStatusUpdateDateTime = batteryChargeDateTime;
    }

    public String getBatteryChargingStatusUpdateDateTimeFormat() {
        return batteryChargingStatusUpdateDateTimeFormat;
    }

    void setBatteryChargingStatusUpdateDateTimeFormat(String batteryChargeDateTimeFormat) {
        this.batteryChargingStatusUpdateDateTimeFormat = batteryChargeDateTimeFormat;
    }

    public String getMake() {
        return make;
    }

    void setMake(String make) {
        this.make = make;
    }

    public String getModel() {
        return model;
    }

    void setModel(String model) {
        this.model = model;
    }

    public String getFirmwareName() {
        return firmwareName;
    }

    void setFirmwareName(String firmwareName) {
        this.firmwareName = firmwareName;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getOsVersion() {
        return osVersion;
    }

    /**
     * Unlike most setters in this class, this one and setKernelsHash are public.
     */
    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getKernelsHash() {
        return kernelsHash;
    }

    public void setKernelsHash(String kernelsHash) {
        this.kernelsHash = kernelsHash;
    }

    /**
     * Current version of the firmware loaded
     * 
     * @return Firmware revision
     */
    public String getRevision() {
        return revision;
    }

    void setRevision(String revision) {
        this.revision = revision;
    }

    PaymentDeviceErrorCode getErrorCode() {
        return errorCode;
    }

    void setErrorCode(PaymentDeviceErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * DeviceStatusUnknown has no case of its own and falls through to the default, giving
     * "UNKNOWN".
     */
    static String toStatusString(DeviceStatusEnum deviceStatus) {
        switch (deviceStatus) {
            case DeviceStatusDisconnected:
                return disconnectedValue;
            case DeviceStatusConnected:
                return connectedValue;
            case DeviceStatusConnectedUnconfigured:
                return connectedUnconfiguredValue;
            default:
                return unknownValue;
        }
    }

    /**
     * Matching is case-insensitive and must cover the whole text, so "connected" gives
     * DeviceStatusConnected, while "CONNECTED_UNCONFIGURED" only matches the third check. A null
     * or unrecognised value makes every equalsIgnoreCase call return false and yields
     * DeviceStatusUnknown.
     */
    static DeviceStatusEnum parseStatus(String value) {
        if (disconnectedValue.equalsIgnoreCase(value)) {
            return DeviceStatusEnum.DeviceStatusDisconnected;
        }
        if (connectedValue.equalsIgnoreCase(value)) {
            return DeviceStatusEnum.DeviceStatusConnected;
        }
        if (connectedUnconfiguredValue.equalsIgnoreCase(value)) {
            return DeviceStatusEnum.DeviceStatusConnectedUnconfigured;
        }
        return DeviceStatusEnum.DeviceStatusUnknown;
    }

    /**
     * parseStatus returns DeviceStatusUnknown whenever it cannot match a string, and
     * toStatusString maps this value back to "UNKNOWN".
     */
    public enum DeviceStatusEnum {
        DeviceStatusUnknown,
        DeviceStatusDisconnected,
        DeviceStatusConnected,
        DeviceStatusConnectedUnconfigured
    }
}
