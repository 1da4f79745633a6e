/*
 * Connects the web layer to a card-payment terminal layer. Each payment, void, batch, print and
 * device method forwards the PluginCall with the Android context to a single shared object, which
 * reads the call's data and settles it. getDeviceModel is the only method answered here, from
 * Build.MODEL, without touching that object.
 */
package cyvivel.plugins.torvizo;

import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Exposed to the web layer as "CyvivelTorvizo". Every method forwards the call and context to one
 * shared CyvivelTorvizo. That object must resolve or reject each call exactly once, since none are
 * kept alive.
 */
@CapacitorPlugin(name = "CyvivelTorvizo")
public class CyvivelTorvizoPlugin extends Plugin {

    /**
     * Every call on this plugin instance uses this same object, so whatever state one call leaves
     * in it is seen by the next.
     */
    private CyvivelTorvizo implementation = new CyvivelTorvizo();

    @PluginMethod
    public void initialize(PluginCall call) {
         // initialize takes the context first and the call second, the reverse of every other
         // forward in this class.
         implementation.initialize(getContext(),call);
    }

    @PluginMethod
    public void doEMVParamDownload(PluginCall call) {
        implementation.doEMVParamDownload(call,getContext());
    }

    @PluginMethod
    public void doEMVSale(PluginCall call) {
        // Sale, return, pre-auth and the other card operations all follow this pattern: amounts
        // and options travel inside the call's data, not as separate arguments.
        implementation.doEMVSale(call,getContext());
    }

    @PluginMethod
    public void doVoidSaleByRecordNo(PluginCall call) {
        implementation.doVoidSaleByRecordNo(call,getContext());
    }

    @PluginMethod
    public void doEMVPadReset(PluginCall call) {
        implementation.doEMVPadReset(call,getContext());
    }

    @PluginMethod
    public void doEMVReturn(PluginCall call) {
        implementation.doEMVReturn(call,getContext());
    }

    @PluginMethod
    public void doVoidByInvoiceNo(PluginCall call) {
        implementation.doVoidByInvoiceNo(call,getContext());
    }

    @PluginMethod
    public void doBatchClose(PluginCall call) {
        implementation.doBatchClose(call,getContext());
    }

    @PluginMethod
    public void doDeviceVersion(PluginCall call) {
        implementation.doDeviceVersion(call,getContext());
    }

    @PluginMethod
    public void doAdjustByRecordNo(PluginCall call) {
        implementation.doAdjustByRecordNo(call,getContext());
    }

    @PluginMethod
    public void doBatchSummary(PluginCall call) {
        implementation.doBatchSummary(call,getContext());
    }

    @PluginMethod
    public void doReturnByRecordNo(PluginCall call) {
        implementation.doReturnByRecordNo(call,getContext());
    }

    @PluginMethod
    public void doPrint(PluginCall call) {
        implementation.doPrint(call,getContext());
    }

    @PluginMethod
    public void getSN(PluginCall call) {
        implementation.getSN(call,getContext());
    }

    @PluginMethod
    public void sendPrint(PluginCall call) {
        implementation.sendPrint(call,getContext());
    }

    @PluginMethod
    public void doEMVPreAuth(PluginCall call) {
        implementation.doEMVPreAuth(call,getContext());
    }

    @PluginMethod
    public void doIncrementalAuthByRecordNo(PluginCall call) {
        implementation.doIncrementalAuthByRecordNo(call,getContext());
    }

    @PluginMethod
    public void doPreAuthCaptureByRecordNo(PluginCall call) {
        implementation.doPreAuthCaptureByRecordNo(call,getContext());
    }

    @PluginMethod
    public void doPartialReversalByRecordNo(PluginCall call) {
        implementation.doPartialReversalByRecordNo(call,getContext());
    }

    @PluginMethod
    public void getDeviceInfo(PluginCall call) {
        implementation.getDeviceInfo(call,getContext());
    }

    @PluginMethod
    public void getDeviceModel(PluginCall call) {
        JSObject result = new JSObject();
        // Build.MODEL is the model name Android reports for the device, so this answer needs no
        // terminal setup at all.
        result.put("model", Build.MODEL);
        call.resolve(result);
    }

}
