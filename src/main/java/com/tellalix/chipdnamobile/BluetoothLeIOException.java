package com.tellalix.chipdnamobile;

/**
 * A write on a Bluetooth LE port failed, or the port is not open.
 */
class BluetoothLeIOException extends PortCommsIOException {
}
