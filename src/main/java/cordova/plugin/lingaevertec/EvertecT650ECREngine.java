/*
 * Talks to a local HTTP service on port 2030 of this device through a singleton holding the
 * current request, callback, context, transaction type, the last duplicated reply and a re-logon
 * flag. sendPost opens a POST to /<transactionType> on one of two static connections chosen by
 * connType and writes requestData as the JSON body; getResponse reads the same connection and
 * parses the body with Gson into a HashMap. The setters must run before sendPost, which reads all
 * four. disconnect flags connections so later reads return null, and resetData clears the
 * per-transaction fields.
 */
package cordova.plugin.lingaevertec;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class EvertecT650ECREngine {
    public static  final int REGULAR_RESPONSE_ID = 0;
    public static  final int STATUS_ID = 1;
    private static HttpURLConnection requestConn;
    private static  HttpURLConnection statusConn;
    /**
     * Set by disconnect and reset to false when setConnection opens a new connection of that kind;
     * getResponse returns null while set.
     */
    private static boolean isRequestDisconnected = false, isStatusDisconnected = false;

    static  EvertecT650ECREngine instance;


    JSONObject requestData;

    /**
     * Holds the last reply that reported a duplicated transaction, for the duplicate screen to
     * rebuild a request from.
     */
    JSONObject transactionData;
    CallbackContext callbackContext;
    Context context;
    String transactionType;
    /**
     * Set after an INVALID SESSION ID. reply and cleared by resetData.
     */
    boolean  isReLogon;

    public static EvertecT650ECREngine getInstance() {
        if(instance == null){
            instance = new EvertecT650ECREngine();
        }
        return  instance;
    }

    public void setTransactionData(JSONObject transactionData){
        this.transactionData = transactionData;
    }
    public JSONObject getTransactionData(){
        return  transactionData;
    }

    public void setRequestData(JSONObject requestData){
        this.requestData = requestData;
    }

    public void setCallbackContext(CallbackContext callbackContext){
        this.callbackContext = callbackContext;
    }
    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public  void setContext(Context context){
        this.context = context;
    }
    public  void setReLogon(boolean  isReLogon){
        this.isReLogon = isReLogon;
    }

    public JSONObject getRequestData(){
        return  this.requestData;
    }
    public CallbackContext getCallbackContext(){

        return  this.callbackContext;
    }
    public Context getContext(){
        return  this.context;
    }
    public  String getTransactionType(){
        return  this.transactionType;
    }
    public  boolean getIsRelogon(){
        return  this.isReLogon;
    }


    /**
     * Any connType other than 0 selects the status connection, e.g. 1 or 5.
     */
    public HttpURLConnection getConnection(int connType){
        return  connType==REGULAR_RESPONSE_ID ? requestConn : statusConn;
    }

    /**
     * HttpURLConnection connects when getOutputStream is first called, so connect errors and the
     * 32 s connect timeout surface in this try; they go to the stored callback rather than being
     * thrown, and the caller still goes on to getResponse.
     */
    public void sendPost(int connType) throws IOException, JSONException {

        getDeviceIP(context);
        // The transaction type becomes the URL path, e.g. "logon" posts to /logon and "void" to
        // /void.
        setConnection("http://127.0.0.1:2030/"+transactionType, connType);

        try{
            try (DataOutputStream wr = new DataOutputStream(getConnection(connType).getOutputStream())) {
                // requestData must already be set; its toString is the whole JSON body.
                wr.write(requestData.toString().getBytes("UTF-8"));
                wr.flush();
            }
        }
        catch (Exception e){
            callbackContext.error(e.getMessage());
        }
    }
    public  void setConnection(String urlStr, int connType) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection  connection =  (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(32000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        connection.setRequestProperty("Accept","application/json");
        connection.setRequestProperty("API_Key","YOUR_API_KEY");
        connection.setDoOutput(true);
        connection.setDoInput(true);
        // Compares with 0 directly, the value of REGULAR_RESPONSE_ID; any other type stores into
        // statusConn.
        if(connType == 0){
            requestConn = connection;
            isRequestDisconnected = false;
        }
        else{
            statusConn = connection;
            isStatusDisconnected = false;
        }

    }

    /**
     * WifiManager returns the IPv4 address as an int with the first dotted field in its lowest
     * byte, so the shifts read bytes low to high; with no Wi-Fi address the int is 0 and the text
     * is 0.0.0.0.
     */
    public  String getDeviceIP(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ipInt = wifiManager.getConnectionInfo().getIpAddress();
        String ipAddress = String.format("%d.%d.%d.%d",
                (ipInt & 0xff),
                (ipInt >> 8 & 0xff),
                (ipInt >> 16 & 0xff),
                (ipInt >> 24 & 0xff));
        return  ipAddress;
    }

    public HashMap getResponse(int connType) throws IOException {
        String line;
        StringBuilder  response = new StringBuilder();
        BufferedReader br;

        try {

            // && binds tighter than ||, so this returns null only when the requested kind of
            // connection is flagged disconnected.
            if(
                    connType==REGULAR_RESPONSE_ID && isRequestDisconnected ||
                    connType==STATUS_ID && isStatusDisconnected){
                return null;
            }

            // getResponseCode blocks until the status line arrives; a non-200 reply is still
            // parsed from the error stream, so a JSON error body reaches the caller as a normal
            // map.
            if(getConnection(connType).getResponseCode()== HttpURLConnection.HTTP_OK){
                br = new BufferedReader(new InputStreamReader(getConnection(connType).getInputStream()));
            }
            else {
                if(getConnection(connType).getErrorStream() == null) return null;
                br = new BufferedReader(new InputStreamReader(getConnection(connType).getErrorStream()));
            }


            // Line breaks are dropped while joining, which JSON parsing does not need.
            while((line = br.readLine() ) != null){
                response.append(line);
            }
            // An empty body makes Gson return null, which the caller treats as an empty response;
            // malformed JSON throws Gson's runtime syntax exception.
            return new Gson().fromJson(response.toString().trim(), HashMap.class);
        }
        catch (ConnectException  e){
            return  null;
        }

    }

    /**
     * Closing the regular connection also closes the status one and flags both; closing status
     * leaves the regular one open. requestConn must have been opened before, as it is used without
     * a null check.
     */
    public void disconnect(int connType){
        if(connType ==  REGULAR_RESPONSE_ID){
            requestConn.disconnect();

            if(statusConn != null){
                statusConn.disconnect();
            }

            isRequestDisconnected = true;
            isStatusDisconnected = true;
        }
        else{
            statusConn.disconnect();

            isStatusDisconnected = true;
        }

    }

    /**
     * The callback and the static connections are left untouched.
     */
    void  resetData(){
        setTransactionType(null);
        setTransactionData(null);
        setRequestData(null);
        setContext(null);
        setReLogon(false);
    }

}
