package cordova.plugin.callerid;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * Bound service that listens for the caller-id box's UDP datagrams on the given port and hands each
 * received text to the bound client; "ERROR" is handed on when the socket fails or closes.
 */
public class UDPListen extends Service {

    private final IBinder binder = new LocalBinder();
    private ServiceCallbacks callbacks;
    private DatagramSocket socket = null;

    /**
     * Returned from onBind; gives the client in this process the service itself.
     */
    public class LocalBinder extends Binder {
        UDPListen getService() {
            return UDPListen.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setCallbacks(ServiceCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    void connectCallerIdServer(final int port) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Create a UDP socket
                    DatagramSocket sock = new DatagramSocket(null);
                    UDPListen.this.socket = sock;
                    InetSocketAddress address = new InetSocketAddress("0.0.0.0", port);
                    // Bind to all local interfaces and allow broadcast packets.
                    sock.setReuseAddress(true);
                    sock.setBroadcast(true);
                    sock.bind(address);

                    byte[] message = new byte[65507]; // Buffer to hold message received from a client

                    boolean flag = true; // Keeps the receive loop running until an error occurs

                    while (flag) {
                        DatagramPacket pack = new DatagramPacket(message, 65507);
                        try {
                            sock.receive(pack);
                            String data = new String(pack.getData(), pack.getOffset(), pack.getLength());
                            // A datagram that is exactly this string carries no call.
                            if (!data.equals("^^IdX")) {
                                display(data);
                            }
                            Log.i("SOCKET", data);
                        } catch (Exception e) {
                            // A receive failure, or the socket closed by disconnectCallerId, ends the loop.
                            display("ERROR");
                            flag = false;
                        }
                    }
                } catch (Exception ex) {
                    display("ERROR");
                    System.out.print("Exception: " + ex.toString());
                }
            }
        }).start();
    }

    void disconnectCallerId() {
        if (this.socket != null) {
            this.socket.close();
            this.socket = null;
        }
    }

    private void display(String data) {
        if (this.callbacks != null) {
            this.callbacks.display(data);
        }
    }
}
