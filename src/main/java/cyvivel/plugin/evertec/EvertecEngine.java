/*
 * Holds the state of one HTTP payment exchange in a shared instance and performs the request. The
 * connector fills the setters first. Then initialize opens a POST connection to the device's
 * transaction endpoint and writes the JSON body, getResponse reads and parses the reply, and
 * disconnect tears the connection down. Two static connection slots, one for regular transactions
 * and one for status queries, let a status request use its own connection. Each slot has a flag
 * that makes getResponse return null once the slot has been disconnected.
 */
package cyvivel.plugin.evertec;

import android.content.Context;

import com.getcapacitor.PluginCall;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EvertecEngine {

    /**
     * REGULAR_RESPONSE_ID selects requestConn and STATUS_ID selects statusConn;
     * EvertecPaymentConnector declares the same two values.
     */
    public static final int REGULAR_RESPONSE_ID = 0;

    public static final int STATUS_ID = 1;
    // For response.
    private static HttpURLConnection requestConn;
    private static HttpURLConnection statusConn;

    /**
     * disconnect sets these flags and setConnection clears them, so after a teardown a slot reads
     * as null until a new connection is made for it.
     */
    private static boolean isRequestDisconnected;
    private static boolean isStatusDisconnected;

    PluginCall call;
    JSONObject requestData;
    JSONObject transactionData;
    Context context;
    String transactionType;
    /**
     * Created lazily and shared. The fields keep their values from one transaction to the next
     * until resetData clears some of them.
     */
    static EvertecEngine instance;
    boolean isReLogon;
    String apiKey;

    boolean internal;

    String ipAddress;
    String port;



    public static EvertecEngine getInstance() {
        if (instance == null) {
            instance = new EvertecEngine();
        }
        return instance;
    }


    public void setTransactionData(JSONObject transactionData) {
        this.transactionData = transactionData;
    }

    public JSONObject getTransactionData() {
        return transactionData;
    }

    public void setRequestData(JSONObject requestData) {
        this.requestData = requestData;
    }

    public void setPluginCall(PluginCall call) {
        this.call = call;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setReLogon(boolean isReLogon) {
        this.isReLogon = isReLogon;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getApiKey() {
        return apiKey;
    }

    public JSONObject getRequestData() {
        return requestData;
    }

    public PluginCall getPluginCall() {
        return this.call;
    }

    public Context getContext() {
        return context;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public boolean getIsRelogon() {
        return isReLogon;
    }

    public boolean getInternal() {
        return internal;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getPort() {
        return port;
    }

    public HttpURLConnection getConnection(int id) {
        // Any id other than REGULAR_RESPONSE_ID, not only STATUS_ID, returns the status
        // connection.
        if (id == REGULAR_RESPONSE_ID) {
            return requestConn;
        }
        return statusConn;
    }

    public void initialize(int connectionKey, String apiKey, String ipAddress, String port, boolean internal) throws IOException, JSONException {
        //builds the URL for connection
        String initialURL = "http://";

        String url = initialURL + (internal ? "127.0.0.1" : ipAddress) + ":" + port + "/" + transactionType;
        //sets the connection
        setConnection(url, connectionKey, apiKey);

        try {
            //gets the output
            final DataOutputStream dataOutputStream = new DataOutputStream(getConnection(connectionKey).getOutputStream());

            //writes bytes
            dataOutputStream.write(requestData.toString().getBytes("UTF-8"));

            //flushes everything to the stream
            dataOutputStream.flush();

            //closes the stream
            dataOutputStream.close();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    /**
     * @param urlStr         The URL
     * @param connectionKey  Id for the connection:
     * @param apiKey         The apikey for the connection
     * @throws IOException Exception
     */
    public void setConnection(String urlStr, int connectionKey, String apiKey)  throws IOException {
        final URL url = new URL(urlStr);
        final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // A connect wait over 32 seconds or a read wait over 34 seconds throws
        // SocketTimeoutException to the caller.
        conn.setConnectTimeout(32 * 1000);
        conn.setReadTimeout(34 * 1000);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        conn.setRequestProperty("Accept", "application/json");
        // The key travels as a request header named API_Key.
        conn.setRequestProperty("API_Key", apiKey);
        conn.setDoOutput(true);
        conn.setDoInput(true);
        // Storing the connection in its slot also clears that slot's disconnected flag, so
        // getResponse will read it.
        if (connectionKey == REGULAR_RESPONSE_ID) {
            requestConn = conn;
            isRequestDisconnected = false;
        } else {
            statusConn = conn;
            isStatusDisconnected = false;
        }
    }

    public HashMap getResponse(int connectionKey) throws IOException{
        StringBuilder response = new StringBuilder();

        try {
            if (connectionKey == REGULAR_RESPONSE_ID && isRequestDisconnected) {
                return null;
            } else if (connectionKey == STATUS_ID && isStatusDisconnected) {
                return null;
            }
            // getResponseCode completes the request. A 200 reply is read from the input stream and
            // any other status from the error stream, so error bodies from the device are parsed
            // too.
            final BufferedReader bufferedReader = getConnection(connectionKey).getResponseCode() == HttpURLConnection.HTTP_OK ?
                    new BufferedReader(new InputStreamReader(getConnection(connectionKey).getInputStream())) :
                    new BufferedReader(new InputStreamReader(getConnection(connectionKey).getErrorStream()));
            //gets the buffer

            String responseSingle;
            // readLine drops line breaks, so a body spread over several lines is joined into one
            // string before parsing.
            while ((responseSingle = bufferedReader.readLine()) != null) {
                response.append(responseSingle);
            }
            // Gson maps the JSON object into a HashMap, so numbers come back as Double and nested
            // objects as maps.
            final Gson gson = new Gson();
            //returns the response
            return gson.fromJson(response.toString().trim(), HashMap.class);
        }catch (ConnectException ce) {
            // A failed connect yields null, which the connector reports as a communication
            // failure; other IO errors propagate.
            return null;
        }

    }

    public void disconnect(int connectionKey) {
        if (connectionKey == REGULAR_RESPONSE_ID) {
            // Tearing down the regular slot also closes any status connection and flags both
            // slots, so neither can be read afterward.
            requestConn.disconnect();
            if (statusConn != null) {
                statusConn.disconnect();
            }
            isRequestDisconnected = true;
            isStatusDisconnected = true;
        } else {
            // Closing the status slot leaves the regular connection untouched.
            statusConn.disconnect();
            isStatusDisconnected = true;
        }
    }

    void resetData() {
        // Only the per-transaction fields are cleared; the call, apiKey, internal, ipAddress and
        // port stay set.
        this.setTransactionType(null);
        this.setTransactionData(null);
        this.setRequestData(null);
        this.setContext(null);
        this.setReLogon(false);
    }
}
