/*
 * Parses TMS settings from a JSON string into a URL and a Credentials object; malformed JSON or a
 * missing key becomes a ConfigurationException with BbposTmsConfigurationFormatError.
 */
package com.tellalix.chipdnamobile;

import org.json.JSONException;
import org.json.JSONObject;

class TmsConfig {
    private final static String URL_KEY = "url";
    private final static String CREDENTIALS_KEY = "credentials";

    private final String url;
    private final Credentials credentials;

    TmsConfig(String json) throws ConfigurationException {
        JSONObject config;
        try {
            config = new JSONObject(json);
            this.url = config.getString("url");
            this.credentials = new Credentials(config.getJSONObject(CREDENTIALS_KEY));
        } catch (JSONException e) {
            throw new ConfigurationException(ConfigurationErrorCode.BbposTmsConfigurationFormatError);
        }
    }


    public String getUrl() {
        return url;
    }

    public Credentials getCredentials() {
        return credentials;
    }

}
