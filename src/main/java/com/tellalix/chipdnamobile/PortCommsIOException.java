package com.tellalix.chipdnamobile;

import java.io.IOException;

/**
 * A read or write on a device port failed, or the port is no longer open.
 */
class PortCommsIOException extends IOException {
}
