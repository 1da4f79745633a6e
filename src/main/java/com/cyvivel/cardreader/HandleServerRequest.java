/*
 * Posts an XML request body over HTTPS and answers the PluginCall with the server's reply.
 * sendRequest chooses the endpoint and headers from isTempus: either a configurable Tempus URL
 * with plain XML, or a fixed Magensa SOAP service whose SOAPAction depends on processType. The
 * request runs asynchronously through OkHttp, and its callbacks read the body with
 * getResponseFromAPI, then resolve or reject through sendSuccessResponse and sendErrorResponse,
 * both of which skip a null call. Each error carries an offline flag: true for network and HTTP
 * failures, false when building the request throws.
 */
package com.cyvivel.cardreader;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HandleServerRequest {

    public void sendRequest(final PluginCall pluginCall, final String request, Boolean isTempus, String tempusURL, String processType) {
        try {
            // A new client is built for each request, with 30-second connect, read and write
            // timeouts.
            OkHttpClient.Builder okClientBuilder = new OkHttpClient.Builder();
            okClientBuilder.connectTimeout(30, TimeUnit.SECONDS);
            okClientBuilder.readTimeout(30, TimeUnit.SECONDS);
            okClientBuilder.writeTimeout(30, TimeUnit.SECONDS);
            OkHttpClient okClient = okClientBuilder.build();

            Request getRequest = null;
            MediaType MEDIA_TYPE = MediaType.parse("text/xml");
            RequestBody requestBody = null;

            if (isTempus) {
                // tempusURL must not be null here; an empty string selects the built-in QA
                // endpoint, and CyvivelCardReader defaults the value to "".
                String tempusURLTemp = (tempusURL.equals("")) ? "https://QA1.Spectrumretailnet.com/PPSAPI" : tempusURL;

                requestBody = RequestBody.create(MEDIA_TYPE, request);
                getRequest = new Request.Builder()
                        .url(tempusURLTemp)
                        .post(requestBody)
                        .addHeader("content-type", "text/xml")
                        .addHeader("cache-control", "no-cache")
                        .build();
            } else {
                requestBody = RequestBody.create(MEDIA_TYPE, request);
                // Appends processType to the action base. For example, "Swipe" gives
                // ".../IMPPGv3Service/ProcessSwipe", and an empty processType leaves just
                // ".../Process".
                String soapAction = "http://www.magensa.net/MPPGv3/IMPPGv3Service/" + "Process" + processType;

                getRequest = new Request.Builder()
                        .url("https://mppg.magensa.net/v3/MPPGv3Service.svc")
                        .post(requestBody)
                        .addHeader("content-type", "text/xml; charset=utf-8")
                        .addHeader("SOAPAction", soapAction)
                        .addHeader("cache-control", "no-cache")
                        .build();
            }

            // enqueue returns at once; the callback runs on an OkHttp worker thread and settles
            // the PluginCall there.
            okClient.newCall(getRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                    // Timeouts and DNS failures are both reported with the same message and with
                    // offline set to true.
                    if (e instanceof SocketTimeoutException || e instanceof UnknownHostException) {
                        sendErrorResponse(pluginCall, "Unable to resolve host", true);
                    } else {
                        sendErrorResponse(pluginCall, e.getMessage(), true);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // Any status outside 200–299 becomes "SERVER ERROR", and the body is not
                        // read.
                        if (response.isSuccessful()) {
                            String responseF = getResponseFromAPI(response);
                            sendSuccessResponse(responseF, request, pluginCall, processType, isTempus, tempusURL);
                        } else {
                            sendErrorResponse(pluginCall, "SERVER ERROR", true);
                        }
                    } catch (IOException e) {
                        sendErrorResponse(pluginCall, e.getMessage(), true);
                    } finally {
                        // Closing in finally releases the connection on every branch, read
                        // failures included.
                        response.close();
                    }
                }
            });
        } catch (Exception ex) {
            // Errors thrown while building the client or request, such as an
            // IllegalArgumentException for a malformed URL, are reported with offline set to
            // false.
            sendErrorResponse(pluginCall, ex.getMessage(), false);
        }
    }

    private String getResponseFromAPI(Response response) throws IOException {
        InputStream in = response.body().byteStream();
        // Decodes with the platform default charset, which is UTF-8 on Android.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder result = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            // Each line gets a '\n', so CRLF endings become LF, and a non-empty result always ends
            // with a newline.
            result.append(line).append('\n');
        }
        return result.toString();
    }

    private void sendErrorResponse(PluginCall pluginCall, String message, boolean offlineStatus) {
        if (pluginCall != null) {
            JSObject error = new JSObject();
            error.put("message", message);
            error.put("offline", offlineStatus);

            // Rejects with no error code and no exception, and the JavaScript side receives
            // message and offline in the data object.
            pluginCall.reject(message, null, null, error);
        }
    }

    private void sendSuccessResponse(String response, String request, PluginCall pluginCall, String processType, boolean isTempus, String tempusURL) {
        if (pluginCall != null) {
            com.getcapacitor.JSObject returnObject = new com.getcapacitor.JSObject();
            // The reply returns the routing inputs and the request XML to the caller together with
            // the body.
            returnObject.put("response", response);
            returnObject.put("processType", processType);
            returnObject.put("isTempus", isTempus);
            returnObject.put("tempusUrl", tempusURL);
            returnObject.put("requestXML", request);      //original request XML
            // The key is spelled "isSucess" exactly, and JavaScript code has to read it under that
            // name.
            returnObject.put("isSucess", true);
            pluginCall.resolve(returnObject);
        }
    }

}
