/*
 * Performs HTTP calls for the plugin and settles each PluginCall with the outcome. A POST runs
 * asynchronously through OkHttp: the URL is checked, the JSON payload becomes either a raw JSON
 * body or form fields, and headers are added. The OkHttp callback then resolves with the response
 * text, or rejects with a message and an offline flag. A GET runs in an AsyncTask over
 * HttpURLConnection. It rejects inside the background step on I/O errors and otherwise resolves
 * afterwards on the main thread.
 */
package com.cyvivel.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class HandleServerRequest {

    public void sendPostRequest(final PluginCall pluginCall, String payload,
                                String url,
                                String content_type,
                                Map<String,String> headers,
                                Context cx,
                                Boolean isQueryParam
    ) {


        try {

            // A URL that fails validation is rejected with offline false, and no request is made.
            final boolean urlExists = isValidUrl(url);
            if (urlExists) {
                // A new client is built for every call, with 30-second connect, read and write
                // timeouts. An expired timeout reaches onFailure as a SocketTimeoutException.
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(30, TimeUnit.SECONDS);
                builder.readTimeout(30, TimeUnit.SECONDS);
                builder.writeTimeout(30, TimeUnit.SECONDS);

                OkHttpClient client = builder.build();

                final RequestBody requestBodyJson;
                Request.Builder builders;

                // The payload is parsed on both branches. So a payload that is not a JSON object
                // throws here and is rejected by the outer catch with offline false, even when it
                // would have been sent verbatim.
                JSONObject dataJson = new JSONObject(payload);
                if(!isQueryParam){
                    MediaType mediaType = MediaType.parse("application/json");
                    // The payload string is sent unchanged as the body, typed application/json.
                    requestBodyJson = RequestBody.create(mediaType, payload);
                    builders = new Request.Builder()
                            .url(url)
                            .post(requestBodyJson);
                }else{

                    FormBody.Builder bodyBuilder = new FormBody.Builder();

                    // Each top-level key becomes one form field. getString turns non-string values
                    // into text, so {"amount":5} is sent as amount=5.
                    Iterator<String> keysIterator = dataJson.keys();
                    while (keysIterator.hasNext()) {
                        String key = keysIterator.next();
                        String value = dataJson.getString(key);
                        bodyBuilder.add(key, value);
                    }
                    builders = new Request.Builder()
                            .url(url)
                            .post(bodyBuilder.build());

                }

                // A null headers map means only the body's own content type is sent.
                if (headers != null) {
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        builders.addHeader(entry.getKey(), entry.getValue());
                    }
                }
                Request request = builders.build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(final Call call, IOException e) {
                        call.cancel();
                        // Failures map to a message and an offline flag. An unknown host is
                        // treated as a configuration problem with offline false, while timeouts
                        // and all other I/O errors set offline true.
                        if (e instanceof UnknownHostException) {
                            sendErrorResponse(pluginCall, "Invalid configuration. Please check the setup", false);
                        } else if (e instanceof SocketTimeoutException) {
                            sendErrorResponse(pluginCall, "UNABLE TO RESOLVE HOST", true);

                        } else {
                            sendErrorResponse(pluginCall, e.getMessage(), true);
                        }

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                        final int code = response.code();

                        // A 2xx body is read into a string. A read error here rejects with offline
                        // true and returns early, so the call is not also resolved.
                        if (response.isSuccessful()) {
                            String responseJson;
                            try {
                                responseJson = getResponseFromAPI(response);
                            } catch (IOException e) {
                                sendErrorResponse(pluginCall, e.getMessage(), true);
                                return;
                            }
                            sendResponse(responseJson, pluginCall);

                        } else if (code == 404) {
                            sendErrorResponse(pluginCall, "Invalid configuration. Please check the setup", false);
                        } else {
                            sendErrorResponse(pluginCall, "SERVER ERROR", false);

                        }
                        } finally {
                            // Closing in finally releases the response on every branch, including
                            // the early return after a read error.
                            response.close();
                        }
                    }
                });
            } else {
                sendErrorResponse(pluginCall, "Invalid configuration. Please check the setup", false);
            }

        } catch (Exception e) {
            sendErrorResponse(pluginCall, e.getMessage(), false);
        }
    }

    /**
     * The result is true only when both URL and URI parsing succeed. For example, "example.com"
     * has no scheme, so new URL throws and the method returns false.
     */
    private static boolean isValidUrl(final String stringUrl) {
        boolean urlValid = false;
        try {
            URL url = new URL(stringUrl);
            url.toURI();
            urlValid = true;
        } catch (Exception e) {
            urlValid = false;
        }
        return urlValid;
    }


    /**
     * The body is read line by line, and appending '\n' and then removing every '\n' joins the
     * lines with no breaks. For example, the lines "{", " \"a\":1" and "}" become "{ \"a\":1}".
     */
    private  String getResponseFromAPI(Response response) throws IOException {
        BufferedReader responseReader = null;
        InputStream inputStream = response.body().byteStream();
        responseReader = new BufferedReader(new InputStreamReader(inputStream));

        StringBuilder built = new StringBuilder();
        String inputStr = null;
        while ((inputStr = responseReader.readLine()) != null) built.append(inputStr).append('\n');
        String responseBody = built.toString();
        responseBody = responseBody.replace("\n","");
        return responseBody;
    }


    /**
     * Rejects with message as both the error text and data.message. The requireAuthentication
     * argument reaches JavaScript as offline. A null call is ignored.
     */
    private void sendErrorResponse(PluginCall pluginCall, String message,boolean requireAuthentication) {
        if (pluginCall != null) {
            JSObject responseData = new JSObject();
            responseData.put("message", message);
            responseData.put("offline", requireAuthentication);
            pluginCall.reject(message, null, null, responseData);
        }
    }

    /**
     * Resolves with the body text under response, together with success true. A null call is
     * ignored.
     */
    private void sendResponse(String responseBody, PluginCall pluginCall) {
        if (pluginCall != null) {
            JSObject responseData = new JSObject();
            responseData.put("response", responseBody);
            responseData.put("success", true);
            pluginCall.resolve(responseData);
        }
    }

    /**
     * Returns true only when an active network reports itself connected and its capabilities
     * include internet access. A missing service, network info or capabilities object yields
     * false.
     */
    private boolean isConnectedToInternet(Context cx) {
        boolean connected = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) cx.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                Network network = connectivityManager.getActiveNetwork();
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities != null) {
                    connected = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                }
            }
        }

        return connected;
    }


    /**
     * Starts the task and returns at once; ApiCallTask settles the PluginCall later.
     */
    public static void getRequest(String url,PluginCall pluginCall){
                new ApiCallTask(pluginCall).execute(url);
    }

    /**
     * Performs a plain GET on a background thread. The rejected flag records that doInBackground
     * already rejected the call, so onPostExecute does not also resolve it.
     */
    private static class ApiCallTask extends AsyncTask<String, Void, String> {
        private PluginCall callback;
        private boolean rejected;

        public ApiCallTask(PluginCall callback) {
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... urls) {
            // Only the first URL passed to execute is used.
            String urlString = urls[0];
            String result = null;
            HttpURLConnection connection = null;
            InputStream inputStream = null;

            try {
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");

                // getInputStream throws for HTTP error statuses as well as for network failures.
                // Both reach the catch and reject with the exception's message.
                inputStream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder response = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    // Unlike the POST path, line breaks are kept here, so a successful result ends
                    // with a newline.
                    response.append(line).append("\n");
                }

                inputStream.close();
                result = response.toString();
            } catch (IOException e) {
                rejected = true;
                callback.reject(e.getMessage());
            } finally {
                // On success this closes the stream a second time; after a failure it is the only
                // close. Close errors are ignored before the connection is disconnected.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Handle the result of the API call
            if (callback != null && !rejected) {
                // Runs on the main thread after doInBackground. The body text is resolved under
                // response.
                JSObject jsonResult = new JSObject();
                jsonResult.put("response", result);
                callback.resolve(jsonResult);
            }
        }
    }


}
