/*
 * Opens a TCP connection to a host name or literal address and a port. The address is resolved in
 * the constructor, so an unknown host fails early with InvalidAddress. open() connects with
 * keep-alive and starts the inherited streams once connected.
 */
package com.tellalix.chipdnamobile;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * TCP socket implementation of {@link SocketComms}
 */
class SocketPort extends SocketComms {
    // endpoint details
    private InetAddress address;
    private int port;

    SocketPort(String deviceName, int port, CommsSettings settings) throws PaymentDeviceException {
        super(settings);
        this.port = port;

        try {
            address = InetAddress.getByName(deviceName);
        } catch (UnknownHostException e) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidAddress);
        }
    }

    /*
     * Open the TCP socket to the address provided to the constructor
     */
    @Override
    void open() throws PaymentDeviceException {
        try {
            // The Socket constructor connects and blocks until it succeeds or throws; any
            // IOException becomes ConnectionFailed.
            socket = new Socket(address, port);
            socket.setKeepAlive(true);

            if (socket.isConnected()) {
                startStreams();
            } else {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);
        }
    }
}
