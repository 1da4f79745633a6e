/*
 * Exposes four methods to the web layer through the Capacitor bridge and passes each call, with
 * its data, to one shared CyvivelEvertec instance. The two transaction methods keep their call
 * alive so several results can flow back through it; disconnect and forceDuplicateTransaction
 * settle once.
 */
package cyvivel.plugin.evertec;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "CyvivelEvertec")
public class CyvivelEvertecPlugin extends Plugin {

    /**
     * One implementation instance serves every call made to this plugin instance.
     */
    private CyvivelEvertec implementation = new CyvivelEvertec();

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void startECRTransaction(PluginCall call) {
        // Keep-alive stops the call being released after its first result; it is set before the
        // call is handed off.
        call.setKeepAlive(true);
        JSObject data = call.getData();
        // The ECR path receives the bridge, whereas startTransaction below receives only the
        // Android context.
        implementation.startECRTransaction(data, call, this.bridge);
    }

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void startTransaction(PluginCall call) {
        call.setKeepAlive(true);
        JSObject data = call.getData();
        implementation.startTransaction(data, call, getContext());
    }

    @PluginMethod()
    public void disconnect(PluginCall call) {
        implementation.disconnect(this.bridge, call);
    }

    @PluginMethod()
    public void forceDuplicateTransaction(PluginCall call) {
        JSObject data = call.getData();
        // Not kept alive, so one result ends this call.
        implementation.forceDuplicate(data, call, getContext());
    }
}
