/*
 * Cordova plugin entry point for a caller-ID listener. execute maps JavaScript actions onto the
 * shared RemoteClientActivity, which binds the UDP service and later sends parsed calls to the
 * stored callbacks. The class also has its own socket loop, connectCallerIdServer, which passes
 * each datagram to sendFormattedData. That method drops repeats using lastCallerData, and
 * parseResponseData builds the result that notifyCallToPOS sends to this class's receiverCallBack.
 * The socket thread and these methods share state through plain instance fields.
 */
package cordova.plugin.callerid;

import android.content.Context;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CyvivelCallerID extends CordovaPlugin {


    /**
     * Set by startCallerIdServer; connectCallerIdServer reports CONNECTED or CONNECTION ERROR
     * through it.
     */
    CallbackContext mainCallback;
    /**
     * Read only by this class's own parsing path; the receiveCallsFromCallerId action stores its
     * callback on RemoteClientActivity, not here.
     */
    CallbackContext receiverCallBack;
    DatagramSocket socket = null;
    /**
     * The last record text handled, so a record repeated in back-to-back datagrams is reported
     * once.
     */
    String lastCallerData = null;

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        if (action.equals("startCallerIdServer")) {
            // The first argument must be a JSON object; if it is missing or not an object, execute
            // throws JSONException.
            JSONObject jsonObject = data.getJSONObject(0);


            // The port defaults to 3520 when the options object has no portNumber key.
            int portNumber = jsonObject.has("portNumber") ? jsonObject.getInt("portNumber") : 3520;
            startCallerIdServer(portNumber, callbackContext, this.cordova.getActivity().getApplicationContext());
            return true;
        } else if (action.equals("disconnectCallerIdServer")) {
            diconnectCallerId(this.cordova.getActivity().getApplicationContext(), callbackContext);
            return true;
        } else if (action.equals("receiveCallsFromCallerId")) {
            // No result is sent now; the callback waits until RemoteClientActivity parses the next
            // call record.
            RemoteClientActivity.getInstance().setReceiverCallBack(callbackContext);
            return true;
        }
        return false;
    }

    private void diconnectCallerId(Context context, CallbackContext callbackContext) {
        RemoteClientActivity.getInstance().stopCallerIdService(context, callbackContext);

    }

    /**
     * Stores the callback and asks RemoteClientActivity to bind the listening service; the
     * CONNECTED reply comes later, once Android connects the service.
     */
    private void startCallerIdServer(int portNumber, CallbackContext callbackContext, Context context) {
        this.mainCallback = callbackContext;
        String port = String.valueOf(portNumber);


        if (port.length() > 0) {
            RemoteClientActivity.getInstance().bindService(context, callbackContext, portNumber);
        } else {
            callbackContext.error("CONNECTION ERROR");
        }


    }

    void connectCallerIdServer() {
        new Thread(new Runnable() {
            public void run() {
                try {                // Create a UDP socket
                    CyvivelCallerID.this.socket = new DatagramSocket(null);
                    InetSocketAddress address = new InetSocketAddress("255.255.255.255", 3520);
                    // Bind to the limited broadcast address.
                    CyvivelCallerID.this.socket.setReuseAddress(true);
                    CyvivelCallerID.this.socket.setBroadcast(true);
                    CyvivelCallerID.this.socket.bind(address);

                    // This is reached only after bind succeeds; a bind failure jumps to the outer
                    // catch, which reports CONNECTION ERROR instead.
                    if (CyvivelCallerID.this.mainCallback != null) {
                        CyvivelCallerID.this.mainCallback.success("CONNECTED");
                    }

                    byte[] message = new byte[65507]; // Buffer to hold message received from a client

                    boolean flag = true; // Keeps the receive loop running until an error occurs

                    while (flag)

                    {
                        // Instantiate a new DatagramPacket to receive data from client
                        DatagramPacket pack = new DatagramPacket(message, 65507);
                        // A new packet is needed on each pass because receive sets the packet's
                        // length to the size of the last datagram.
                        try {


                            CyvivelCallerID.this.socket.receive(pack);
                            // Offset 0 equals the packet's offset here because the packet was
                            // built without one.
                            String data = new String(pack.getData(), 0, pack.getLength());
                            CyvivelCallerID.this.sendFormattedData(data);
                        } catch (Exception e) {
                            if (CyvivelCallerID.this.mainCallback != null) {
                                CyvivelCallerID.this.mainCallback.error("CONNECTION ERROR");
                            }
                            // A receive failure also sends an error, carrying an empty object, to
                            // the receive callback before the loop stops.
                            JSONObject executeObj = new JSONObject();
                            CyvivelCallerID.this.notifyCallToPOS(executeObj, false, CyvivelCallerID.this.receiverCallBack);

                            flag = false;

                        }
                    }
                } catch (Exception ex) {
                    if (CyvivelCallerID.this.mainCallback != null) {
                        CyvivelCallerID.this.mainCallback.error("CONNECTION ERROR");
                    }
                    System.out.print("Exception: " + ex.toString());
                }
            }
        }).start();
    }

    /**
     * Takes the text between the first and second '$' and skips it if it equals the last text
     * handled. It then tries the dash-dated record pattern before the slash-dated one.
     */
    public void sendFormattedData(String data) {
        String reg = ".*(\\d\\d) ([IO]) ([ES]) (\\d{4}) ([GB]) (.)(\\d) (\\d\\d/\\d\\d \\d\\d:\\d\\d [AP]M) (.{8,15})(.*)";
        String date_reg = ".*(\\d\\d) ([IO]) ([ES]) (\\d{4}) ([GB]) (.)(\\d) (\\d\\d-\\d\\d \\d\\d:\\d\\d [AP]M) (.{8,15})(.*)";
        Pattern pattern = Pattern.compile(reg);
        Pattern datePattern = Pattern.compile(date_reg);

        String[] array = data.split("\\$");
        String result = "";

        if (array.length < 2) {
            return;
        }
        result = array[1].trim();
        result = result.trim();

        Matcher m = pattern.matcher(result);

        Matcher match = datePattern.matcher(result);
        // The repeat check runs before any matching, so even a record that fails to parse is
        // remembered, and an identical one right after it is dropped.
        if (Objects.equals(this.lastCallerData, result)) {
            return;
        } else {
            this.lastCallerData = result;

        }

        try {
            // The dash form is tried first; the slash form is used only when no dash-dated record
            // is found in the text.
            if (match.find()) {
                parseResponseData(match, receiverCallBack);

            } else if (m.find()) {
                parseResponseData(m, receiverCallBack);
            }
        } catch (Exception e) {
            // Any runtime failure during parsing becomes an error result, with an empty object, on
            // the receive callback.
            JSONObject executeObj = new JSONObject();

            notifyCallToPOS(executeObj, false, receiverCallBack);
        }
    }

    /**
     * Builds the call JSON from a matched record. For example, line text "07" becomes the integer
     * 7, a number field "555-123-4567   " keeps only its digits to give "5551234567", and
     * indicator S maps to START while E maps to END.
     */
    void parseResponseData(Matcher matcher, CallbackContext receiverCallBack) {
        Integer line = 0;

        String number = "";
        String name = "";

        String inOrOutBound = "";
        String stringTime = "";
        String stringIndicator = "";
        // Group 1 always takes part in a successful match, so here it is two digits.
        String lineText = matcher.group(1);
        if (lineText != null) {
            line = Integer.parseInt(lineText);
        }
        inOrOutBound = matcher.group(2);
        if (inOrOutBound != null && (inOrOutBound.equals("I") || inOrOutBound.equals("O"))) {
            stringIndicator = matcher.group(3);
            stringTime = matcher.group(8);
            number = matcher.group(9);
            name = matcher.group(10);

            String mainIndicator = matcher.group(3);
            JSONObject executeObj = new JSONObject();
            try {
                executeObj.put("myIndicator", stringIndicator);
                executeObj.put("time", stringTime);
                executeObj.put("number", number != null ? number.replaceAll("[^0-9]", "") : "");
                executeObj.put("name", name);
                executeObj.put("line", line);
                executeObj.put("inOrOutBound", inOrOutBound);

                executeObj.put("startOrEnd", mainIndicator != null ? (mainIndicator.equals("S") ? "START" : "END") : "");

                // closeToast is always true for a call record.
                executeObj.put("closeToast", true);

                notifyCallToPOS(executeObj, true, receiverCallBack);
            } catch (JSONException e) {

                executeObj = new JSONObject();

                // If a put fails, an error result with an empty object goes out instead of the
                // partly built one.
                notifyCallToPOS(executeObj, false, receiverCallBack);

                e.printStackTrace();
            }

        }
    }

    /**
     * Sends success with the object, or error with "Error", to the stored receive callback and
     * then replaces that callback with cb; nothing is sent when no callback is stored. Callers
     * pass the field itself, so the stored callback stays the same.
     */
    void notifyCallToPOS(JSONObject executeObj, boolean status, CallbackContext cb) {
        if (this.receiverCallBack != null && status) {
            this.receiverCallBack.success(executeObj);
            this.receiverCallBack = cb;
        } else if (this.receiverCallBack != null) {
            this.receiverCallBack.error("Error");
            this.receiverCallBack = cb;
        }
    }

}
