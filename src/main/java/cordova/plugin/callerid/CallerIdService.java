/*
 * Listens on UDP port 3520 in a background thread and turns caller-ID text from each datagram into
 * a JSON object that it writes to the log. onStartCommand starts a listener thread only when no
 * earlier one is still alive. That thread binds the socket, loops on receive and passes each
 * payload to sendFormattedData. The socket is published in a volatile field, so onDestroy on the
 * main thread can close it; closing it makes the blocked receive throw and ends the loop.
 */
package cordova.plugin.callerid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CallerIdService extends Service {

    /**
     * Volatile because the listener thread writes it and onDestroy reads it on the main thread; it
     * stays null until the thread has created the socket.
     */
    private volatile DatagramSocket socket;
    /**
     * The most recently started listener; isAlive lets a thread that stopped after a receive error
     * be replaced on the next start command.
     */
    private Thread listener;

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("CallerIdService", "caller id service called");
        // Returning null means clients cannot bind to this service, so it can only be run through
        // startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("CallerIdService", "called");
        // A listener thread is spawned only when none is running.
        if (listener == null || !listener.isAlive()) {
            watchUDPServerActivities();
        }
        
      // If the process is killed, Android restarts the service and redelivers the last intent,
      // which starts a new listener.
      return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        DatagramSocket s = socket;
        if (s != null) {
            // Closing here makes the pending receive throw, which clears the loop flag so the
            // listener thread exits.
            s.close();
        }
        super.onDestroy();
    }

    void watchUDPServerActivities() {
        listener = new Thread(new Runnable() {
            public void run() {
                DatagramSocket sock = null;
                try {
                    // Create a UDP socket
                    sock = new DatagramSocket(null);
                    // The socket is created with no address so that reuse-address can be set
                    // before bind. It is published before binding so onDestroy can close it even
                    // while setup is still running.
                    socket = sock;
                    InetSocketAddress address = new InetSocketAddress("0.0.0.0", 3520);
                    // Bind to all local interfaces and allow broadcast packets.
                    sock.setReuseAddress(true);
                    sock.setBroadcast(true);
                    sock.bind(address);

                    // 65507 bytes is the largest UDP payload over IPv4, so no datagram is cut
                    // short; the same buffer is reused on every pass.
                    byte[] message = new byte[65507]; // Buffer to hold message received from a client

                    Boolean flag = true; // Keeps the receive loop running until an error occurs

                    while (flag)

                    {
                        // Instantiate a new DatagramPacket to receive data from client
                        DatagramPacket pack = new DatagramPacket(message, 65507);
                        // A fresh packet is built on each pass because receive shrinks a packet's
                        // length to the datagram it got, and reusing it would cap later reads at
                        // that size.
                        try {
                            sock.receive(pack);
                            byte[] invertedData = pack.getData();

                            // Only the bytes actually received are decoded, using the platform
                            // default charset, so leftover bytes from a longer earlier datagram
                            // are ignored.
                            String data = new String(invertedData, pack.getOffset(), pack.getLength());
                            // A payload equal to this exact literal is logged but not parsed.
                            if (!data.equals("^^IdX")) {
                                CallerIdService.this.sendFormattedData(data);
                            }
                            Log.i("SOCKET", data);
                        } catch (Exception e) {
                            System.out.println("Exception: " + e.toString());
                            // Any receive failure ends the loop, including the close done by
                            // onDestroy; no new thread starts until the next start command.
                            flag = false;

                        }

                    }
                    System.out.println("Thread ended.");
                } catch (Exception ex) {
                    System.out.print("Exception: " + ex.toString());
                } finally {
                    if (sock != null) {
                        sock.close();
                    }
                }
            }
        });
        listener.start();
    }

    public void sendFormattedData(String data) {
        String reg = ".*(\\d\\d) ([IO]) ([ES]) (\\d{4}) ([GB]) (.)(\\d) (\\d\\d/\\d\\d \\d\\d:\\d\\d [AP]M) (.{8,15})(.*)";
        Pattern pattern = Pattern.compile(reg);

        String[] array = data.split("\\$");
        String number = "";
        String name = "";
        String result = "";

        // A payload with no '$', or one that ends at its first '$', splits into a single piece and
        // is dropped. With several '$', only the text between the first and second is used.
        if (array.length < 2) {
            return;
        }
        result = array[1].trim();
        result = result.trim();
        Log.i("RESULT", result);

        String stringTime = "";
        String stringIndicator = "";
        String inOrOutBound = "";

        Matcher m = pattern.matcher(result);
        // Because find is used and the pattern starts with a greedy .*, text may come before the
        // record, and the match starts at the last position where the whole record still fits.
        if (m.find()) {


            Integer line = Integer.parseInt(m.group(1));
            inOrOutBound = m.group(2);
            if (inOrOutBound.equals("I") || inOrOutBound.equals("O")) {
                stringIndicator = m.group(3);
                stringTime = m.group(8);
                // Group 9 is greedy, so it takes 15 characters whenever at least 15 remain after
                // the stamp, and group 10 gets whatever is left.
                number = m.group(9);
                name = m.group(10);

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("myIndicator", stringIndicator);
                    jsonObject.put("myDateTime", stringTime);
                    jsonObject.put("myNumber", number);
                    jsonObject.put("myName", name);
                    // The object is only written to the log here; no callback receives it.
                    Log.i("jsonObject", jsonObject.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

    }
}
