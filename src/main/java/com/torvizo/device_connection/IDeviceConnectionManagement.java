/*
 * Common contract for the reader transports the factory hands out: link discovery, status checks,
 * a timed sendCommand/read byte exchange, canned XML connection strings and a cancel flag.
 */
package com.torvizo.device_connection;

public interface IDeviceConnectionManagement {

    String connectionStatus();

    boolean isInterfaceEnabled();

    boolean discoverUSBDevice(int productId, int venderId);

    boolean discoverDevice(String DeviceName, String SerialDeviceNumber);

    void disconnect();

    boolean sendCommand(byte[] xmlBytes, int timeout);

    byte[] read(long timeout);

    String getConnectionRequest(String deviceName);

    String getConnectionResponse(String deviceName, String code);

    boolean isConnected();

    void setCancelFlag(boolean flag);

    boolean getCancelFlag();
}
