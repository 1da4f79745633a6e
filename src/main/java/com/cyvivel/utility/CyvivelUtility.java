/*
 * Turns a JavaScript call's data object into arguments for HandleServerRequest, which settles the
 * PluginCall asynchronously. Neither method here resolves or rejects the call itself.
 */
package com.cyvivel.utility;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

public class CyvivelUtility {


    public void postRequest(JSObject data,PluginCall pluginCall,Context cx) {
        String url = data.getString("url");
        String mediaType = data.getString("mediaType");
        JSObject headers = data.getJSObject("headers");
        String payload = data.getString("payload");
        // When the caller leaves out isQueryParam it defaults to true, so the payload goes out as
        // form fields unless JSON is explicitly asked for.
        boolean isQueryParam = data.getBoolean("isQueryParam",true);
        Gson gson = new Gson();
        Map<String, String> hd = gson.fromJson(String.valueOf(headers), new TypeToken<HashMap<String, String>>() {}.getType());
        new HandleServerRequest().sendPostRequest(pluginCall,payload,url,mediaType,hd,cx,isQueryParam);
    }


    public void getRequest(JSObject data,PluginCall pluginCall,Context cx) {
        String url = data.getString("url");
        new HandleServerRequest().getRequest(url,pluginCall);
    }
}
