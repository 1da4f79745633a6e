package com.tellalix.chipdnamobile;

/**
 * A write on a Bluetooth serial port failed, or the port is not open.
 */
class BluetoothIOException extends PortCommsIOException {
}
