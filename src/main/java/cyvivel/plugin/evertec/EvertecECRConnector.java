/*
 * Sends a UTF-8 payload to a device over a raw TCP socket and passes each chunk it reads back to
 * the JavaScript side. One shared instance holds the open socket, its streams and the call that
 * owns the current exchange. Each send runs on a new background thread that connects, writes, then
 * reads until the device closes the stream, the read times out or an error occurs.
 * disconnectEvertec releases the owning call and closes the socket from the caller's thread, which
 * also ends a read still blocked on that socket.
 */
package cyvivel.plugin.evertec;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

public class EvertecECRConnector {

    private Socket socket;
    private DataOutputStream outputStream;
    private DataInputStream dataInputStream;

    /**
     * Every call replaces the static bridge, even when the instance already exists;
     * releaseCallback uses that bridge to hand the owning call back.
     */
    public static EvertecECRConnector getInstance(Bridge bridge) {
        EvertecECRConnector.bridge = bridge;
        if (instance == null) {
            instance = new EvertecECRConnector();
        }
        return instance;
    }

    byte[] getRequestBytesFromString(String string) {
        return string.getBytes(StandardCharsets.UTF_8);
    }

    void initializeConnection(
        String ipAddress,
        int port,
        String requestData,
        PluginCall call
    ) {
        this.sendDataToECR(
            ipAddress,
            port,
            getRequestBytesFromString(requestData),
            call
        );
    }

    private void sendDataToECR(
        String ipAddress,
        int port,
        byte[] requestData,
        PluginCall call
    ) {
        Thread thread;

        thread =
            new Thread(() ->{
                Socket ecrSocket = null;
                try {
                    // Recording this call as the owner lets a newer transaction or a disconnect
                    // take over, because chunks are reported only while mainCall is still this
                    // call.
                    mainCall = call;
                    ecrSocket = new Socket(ipAddress, port); // connecting to ecr.
                    socket = ecrSocket;
                    // A read that waits longer than this raises SocketTimeoutException, which is
                    // reported below as a connection timeout.
                    socket.setSoTimeout(60 * 600); // 36 seconds.
                    outputStream =
                        new DataOutputStream(socket.getOutputStream());

                    // transferring payload.
                    ByteArrayOutputStream byteArrayOutputStream =
                        new ByteArrayOutputStream();
                    if (requestData != null) {
                        byteArrayOutputStream.write(requestData);
                        // writeTo copies the whole buffered payload to the socket in one write.
                        byteArrayOutputStream.writeTo(outputStream);
                    }

                    // reading response from the ecr.
                    dataInputStream =
                        new DataInputStream(socket.getInputStream());
                    byte[] buffer = new byte[1024 * 10];
                    int read;
                    // read blocks until data arrives and returns -1 once the device closes its
                    // side, which ends the loop. Each chunk of up to 10240 bytes is turned into
                    // its own string and its own result.
                    while ((read = dataInputStream.read(buffer)) > 0) {
                        String response =
                            new String(buffer, 0, read, StandardCharsets.UTF_8);
                        JSObject result = new JSObject();
                        result.put("response", response);
                        // The check compares references, so a later send that stores a different
                        // PluginCall stops this older thread from resolving.
                        if (mainCall == call) {
                            sendSuccess(call, result);
                        }
                    }
                } catch (SocketTimeoutException e) {
                    sendError(call, "CONNECTION TIMEOUT: NO RESPONSE FROM THE DEVICE.");
                } catch (UnknownHostException e) {
                    sendError(call, "DEVICE UNREACHABLE.");
                } catch (IOException e) {
                    sendError(call, e.getMessage());
                } finally {
                    // Only this thread's own socket is closed here, so a newer connection stored
                    // in the shared field stays open.
                    if (ecrSocket != null) {
                        try {
                            ecrSocket.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            });
        thread.start();
    }

    void disconnectEvertec(PluginCall call) {
        try {
            // Releasing first clears mainCall, so the reader thread stops resolving before its
            // socket is closed.
            releaseCallback();
            if (socket != null && !socket.isClosed()) {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
                // Closing the streams may already have closed the socket, so its state is checked
                // again.
                if (socket != null && !socket.isClosed()) {
                    socket.close();
                }
                sendSuccess(call, new JSObject());
            } else {
                // Reached when no transaction has run yet or the reader thread has already closed
                // its socket.
                sendError(call, "socket already closed");
            }

        } catch (IOException e) {
            call.reject(e.getMessage());
        }
    }

    /**
     * This helper and sendError do nothing when the call is null.
     */
    private void sendSuccess(PluginCall call, JSObject result) {
        if (call != null) {
            call.resolve(result);
        }
    }

    private void sendError(PluginCall call, String message) {
        if (call != null) {
            call.reject(message);
        }
    }

    /**
     * Hands the call back to the bridge and clears the field, so a second disconnect has nothing
     * left to release.
     */
    private void releaseCallback() {
        if (mainCall != null) {
            mainCall.release(bridge);
            mainCall = null;
        }
    }

    private static EvertecECRConnector instance;
    private PluginCall mainCall;
    private static Bridge bridge;
}
