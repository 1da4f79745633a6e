package com.cyvivel.lingasocket;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * The running flag and the pool are shared by all calls. After stop() both stay off, and further
 * submits are rejected, so the instance cannot be reused.
 */
public class CyvivelCDSListener {
    private final ExecutorService executorService = Executors.newCachedThreadPool();
    private volatile boolean running = true;  // Flag to control the loop

    public void sendDataToCDS(JSObject data, PluginCall call) {
        executorService.submit(() -> {
            String ipAddress = data.getString("ipAddress");
            // Falls back to port 9002 when the request has none.
            int port = data.getInteger("port", 9002);
            JSObject sendingData = data.getJSObject("data");

            try (Socket socket = new Socket(ipAddress, port);
                 OutputStream out = socket.getOutputStream();
                 PrintWriter writer = new PrintWriter(out);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {

                // Start a new thread to continuously read from the socket
                executorService.submit(() -> readFromServer(reader, call));

                // Send the initial data packet to the server
                if (sendingData != null) {
                    writer.println(sendingData.toString());
                } else {
                    writer.println("");  // Send empty packet if sendingData is null
                }
                writer.flush();

                // Continuously send data at a 1-second interval after the initial request
                while (running) {
                    JSObject newData = getNewData();
                    if (newData != null) {
                        writer.println(newData.toString());
                        writer.flush();
                    }

                    Thread.sleep(1000);  // 1 second interval
                }
            } catch (IOException | InterruptedException e) {
                // Also reached when shutdownNow interrupts the sleep. The reader may reject the
                // same call too.
                call.reject(e.getMessage());
                e.printStackTrace();
            }
        });
    }

    private void readFromServer(BufferedReader reader, PluginCall call) {
        try {
            StringBuilder response = new StringBuilder();
            String responseLine;
            while (running && (responseLine = reader.readLine()) != null) {
                response.append(responseLine).append("\n");
                // Every line must be a complete JSON object. A non-JSON line ends reading and
                // rejects the call.
                call.resolve(new JSObject(responseLine));
            }
        } catch (IOException e) {
            call.reject(e.getMessage());
            e.printStackTrace();
        } catch (JSONException e) {
            call.reject(e.getMessage());
            e.printStackTrace();
        }
    }

    // Stop the loop and shut down the executor
    public void stop() {
        running = false;
        // Interrupts the sleeping sender. The reader blocked on socket input stops only once the
        // sender closes the socket.
        executorService.shutdownNow();
    }

    // Simulate fetching new data to send to the server
    private JSObject getNewData() {

        // Return the new data packet
        return null;
    }
}
