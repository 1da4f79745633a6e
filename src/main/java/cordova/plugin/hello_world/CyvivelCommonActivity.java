package cordova.plugin.hello_world;

import android.content.Context;

import com.cyvivel.lingasocket.CyvivelClientSocket;

import java.io.IOException;
import java.net.Socket;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The network printer jobs of HelloWorld, a plain class despite its name: the printer's status
 * (can it be reached on TCP 9100) and sending it the print commands. The status check answers as
 * com.cyvivel.lingasocket.CyvivelSocket.checkPrinterAsync does, on a Cordova callback instead of a
 * Capacitor call; the commands go out through lingasocket's CyvivelClientSocket.
 */
public class CyvivelCommonActivity {

    /**
     * Answers {status, ipAddress}: status true when the printer accepts a connection on port 9100,
     * false when it cannot be reached. Never answers an error.
     */
    public void checkPrinterStatus(String ipAddress, CallbackContext callbackContext) {
        boolean status = false;
        try {
            Socket socket = new Socket(ipAddress, 9100);
            status = socket.isConnected();
            socket.close();
        } catch (IOException exception) {
            status = false;
        }
        try {
            JSONObject respObj = new JSONObject();
            respObj.put("status", status);
            respObj.put("ipAddress", ipAddress);
            callbackContext.success(respObj);
        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * Sends "printData" (the printer's commands, as text) to the printer at "ipAddress", on "port"
     * (9100 when absent). Throws when the printer cannot be reached.
     */
    public void printerTheCommands(Context context, JSONObject data) throws JSONException, IOException {
        String ipAddress = data.getString("ipAddress");
        int port = data.optInt("port", 9100);
        String printData = data.getString("printData");
        new CyvivelClientSocket().writeData(ipAddress, port, printData.getBytes());
    }
}
