/*
 * Keeps one TCP session to a payment terminal in a process-wide singleton. sendDataToECR closes
 * any previous socket, opens a new one on a background thread, writes the request bytes and
 * forwards every chunk of the reply to the JavaScript callback as a kept-open OK result. The
 * socket, streams and current callback are shared fields, so a newer request replaces the older
 * one and disconnectEvertec closes whatever is current. Disconnect first ends the pending callback
 * with a final NO_RESULT.
 */
package cordova.plugin.lingaevertec;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

public class EvertecECREngine {
    private Socket socket;
    private CallbackContext statusCallback;
    private DataOutputStream outputStream;
    private DataInputStream dataInputStream;
    private  CallbackContext mainCallback;

    /**
     * Created on the first getInstance call and never cleared here, so every caller shares the
     * same socket state.
     */
    private static EvertecECREngine instance;

    public static EvertecECREngine getInstance() {
        if(instance == null){
            instance = new EvertecECREngine();
        }
        return  instance;
    }

    /**
     * Returns at once; connect, write and reads run on a new thread, and outcomes reach the caller
     * only through callbackContext.
     */
    public void  sendDataToECR(String ip, int port, byte[] requestBytes, CallbackContext callbackContext , Context context){

        (new Thread(() -> {
            try{
                // Closing the old socket makes a read still blocked in an earlier thread fail with
                // an IOException, ending that thread through its own error branch.
                if (socket != null) {
                    try { socket.close(); } catch (IOException ignored) { }
                }
                // Set before connecting so the read loop can tell whether this call is still the
                // current one.
                mainCallback = callbackContext;
                socket = new Socket(ip, port);
                // A read that waits 36000 ms (36 s) without data throws SocketTimeoutException and
                // reports the timeout message.
                socket.setSoTimeout(36000);
                outputStream = new DataOutputStream(socket.getOutputStream());

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // With null request bytes nothing is written, but the socket is still opened and
                // read.
                if (requestBytes != null) {
                    byteArrayOutputStream.write(requestBytes);
                    byteArrayOutputStream.writeTo(outputStream);
                }

                dataInputStream = new DataInputStream(socket.getInputStream());
                // At most 10240 bytes are read per pass, so a longer reply reaches JavaScript as
                // several OK results.
                byte[] readBytes = new byte[10240];
                String readMessage;
                int readCount;
                // Each chunk read from the terminal is forwarded to the JS side, keeping the callback open
                while((readCount = dataInputStream.read(readBytes)) > 0) {
                    readMessage = new String(readBytes, 0, readCount, StandardCharsets.UTF_8);
                    PluginResult res;

                    // After a newer request or disconnectEvertec replaces or clears mainCallback,
                    // later chunks for this call are dropped.
                    if(callbackContext != null && mainCallback == callbackContext){
                        res = new PluginResult(PluginResult.Status.OK, readMessage);
                        res.setKeepCallback(true);
                        callbackContext.sendPluginResult(res);
                    }
                }

            }

            catch (SocketTimeoutException e){
                callbackContext.error("CONNECTION TIMEOUT: NO RESPONSE FROM THE DEVICE.");
            }
            catch (UnknownHostException e){
                callbackContext.error("DEVICE UNREACHABLE.");
            }
            catch (IOException  e){
                callbackContext.error(e.getMessage());
            }

        })).start();

    }

    void getPaymentStatus(CallbackContext statusCallback){
        this.statusCallback = statusCallback;
    }

    void disconnectEvertec(CallbackContext callbackContext) {
        try {

            // Releasing first ends the JavaScript listener even when the socket turns out already
            // closed.
            releaseCallback();
            if (socket != null && !socket.isClosed()) {

                if (outputStream != null) outputStream.close();
                if (dataInputStream != null) dataInputStream.close();
                if (socket != null && !socket.isClosed()) socket.close();

                callbackContext.success("disconnected");

            } else {
                callbackContext.error("socket already closed");
            }
        } catch (IOException e) {
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * NO_RESULT with keepCallback false lets Cordova drop the callback without delivering a value;
     * clearing mainCallback also stops the read loop from forwarding further data.
     */
    private void releaseCallback(){
        if (mainCallback != null) {
            PluginResult res = new PluginResult(PluginResult.Status.NO_RESULT);
            res.setKeepCallback(false);
            mainCallback.sendPluginResult(res);
            mainCallback = null;
        }
    }



}
