package cordova.plugin.pospax;

import android.content.Context;

import com.pax.poslink.peripheries.POSLinkPrinter;
import com.pax.poslink.peripheries.ProcessResult;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prints the text of a print call (key "printData") on the terminal's own printer and answers the
 * call with the printer's message.
 */
public class CyvivelPaxPrinter {

    public void printToPax(JSONObject printObj, CallbackContext callbackContext, Context context) {
        try {
            String printData = printObj.getString("printData");
            ProcessResult result = POSLinkPrinter.getPOSLinkPrinter(context).print(printData);
            if (result.getCode().equals("000000")) {
                callbackContext.success(result.getMessage());
            } else {
                callbackContext.error(result.getMessage());
            }
        } catch (JSONException ex) {
            callbackContext.error(ex.getMessage());
        }
    }
}
