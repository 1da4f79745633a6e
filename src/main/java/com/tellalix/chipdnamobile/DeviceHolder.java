package com.tellalix.chipdnamobile;

/**
 * The reader last identified (its device info) and what its updates need: stored update files and
 * the over-the-air update configuration.
 */
class DeviceHolder {
    private static volatile DeviceStatus device;

    static DeviceStatus getDevice() {
        return device;
    }

    static void setDevice(DeviceStatus status) {
        device = status;
    }

    static byte[] getFileData(String identifier, ChipDnaMobileProperties.FileCategory category, String version) {
        return ChipDnaMobileProperties.getInstance().getFileData(identifier, category, version);
    }

    /**
     * Null when no configuration was received or it does not parse.
     */
    static TmsConfig getFirmwareConfig() {
        String json = ChipDnaMobileProperties.getInstance().get("bbposTmsConfiguration");
        if (json == null)
            return null;
        try {
            return new TmsConfig(json);
        } catch (ConfigurationException e) {
            return null;
        }
    }
}
