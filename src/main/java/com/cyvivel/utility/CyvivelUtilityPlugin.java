package com.cyvivel.utility;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Exposed to JavaScript as "CyvivelUtility". Each method hands over the call, which is settled later
 * rather than on return.
 */
@CapacitorPlugin(name = "CyvivelUtility")
public class CyvivelUtilityPlugin extends Plugin {

    private CyvivelUtility implementation = new CyvivelUtility();

    @PluginMethod()
    public void postRequest(PluginCall call) {
        implementation.postRequest(call.getData(),call,getContext());
    }

    @PluginMethod()
    public void getRequest(PluginCall call) {
        implementation.getRequest(call.getData(),call,getContext());
    }

}
