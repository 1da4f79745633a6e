/*
 * Turns the plugin's request text into the UTF-8 bytes the socket engine writes.
 */
package cordova.plugin.lingaevertec;

import java.nio.charset.StandardCharsets;

public class EvertecPaymentRequestAdapter {
    byte[] getRequestBytesFromString(String requestString){
        return requestString.getBytes(StandardCharsets.UTF_8);
    }
}
