/*
 * Passes web-layer calls for a customer-facing display to one long-lived client object, usually
 * with the call's JSON payload and the Android context. The tip and receipt screens mark their
 * calls keep-alive so one call can deliver several results. Connect and disconnect share a single
 * client method chosen by a mode string. A status failure becomes a rejection here, the client is
 * unbound on destroy, and focusMainDisplay is the only method that never touches the client.
 */
package cyvivel.plugins.cdsclient;

import android.app.Activity;
import android.content.Intent;
import android.os.RemoteException;
import android.view.View;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Exposed to the web layer as "CyvivelCDSClient". Each method hands the call to one shared
 * CyvivelCDSClient, which resolves or rejects it.
 */
@CapacitorPlugin(name = "CyvivelCDSClient")
public class CyvivelCDSClientPlugin extends Plugin {

    /**
     * Created once per plugin instance, so any connection or listener state it holds lasts across
     * calls until handleOnDestroy unbinds it.
     */
    private CyvivelCDSClient implementation = new CyvivelCDSClient();

    @PluginMethod
    public void sendDataToCDS(PluginCall call)  {
        JSObject ret = call.getData();
        implementation.sendDataToCDS(ret, call, getContext());
    }

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void openTipScreenInCds(PluginCall call)  {
        // Keep-alive stops Capacitor from releasing the call after its first resolve, so later
        // results from the tip screen can reach the same JS callback.
        call.setKeepAlive(true);
        JSObject ret = call.getData();
        implementation.openTipScreenInCds(ret,call);
    }

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void openReceiptScreen(PluginCall call)  {
        call.setKeepAlive(true);
        JSObject ret = call.getData();
        implementation.openReceiptScreen(ret,call);
    }
    @PluginMethod
    public void openAddCustomerScreen(PluginCall call)  {
        JSObject ret = call.getData();
        implementation.openAddCustomerScreen(ret,call);
    }

    @PluginMethod
    public void connectCds(PluginCall call)  {
        // Only the literal mode string tells connect from disconnect; both go through
        // connectCDSApp.
        implementation.connectCDSApp("CONNECT",call,getContext());
    }

    @PluginMethod
    public void disconnectCds(PluginCall call)  {
        implementation.connectCDSApp("DISCONNECT",call,getContext());
    }

    @PluginMethod
    public void listenCustomerActivity(PluginCall call)  {
        implementation.setCustomerCallback(call);
    }

    @PluginMethod
    public void syncCdsAds(PluginCall call)  {
        JSObject cartDetails = call.getData();
        implementation.syncDataToCDS(cartDetails,call,getContext());
    }

    @PluginMethod
    public void updateCdsAds(PluginCall call)  {
        // The arguments here come in the order context, call, data, unlike the other forwards in
        // this class.
        implementation.updateCdsAdsSuccess(getContext(),call,call.getData());
    }

    @PluginMethod
    public void checkStatus(PluginCall call) {
        try {
            implementation.checkStatus(call,getContext());
        } catch (RemoteException e) {
            // The call is rejected here so the JS promise does not wait forever.
            call.reject("Unable to check CDS status", e);
        }
    }


    @PluginMethod
    public void openTipLoader(PluginCall call)  {

        implementation.openTipLoader(call.getData(), call, getContext());

    }

    @PluginMethod
    public void showCreditCardImage(PluginCall call)  {

        implementation.showCreditCardImage(call.getData(), call);

    }

    @PluginMethod
    public void hideCreditCardImage(PluginCall call)  {

        implementation.hideCreditCardImage(call.getData(), call);
    }

    @Override
    protected void handleOnDestroy() {
        implementation.unbindCDSService(getContext());
    }

    @PluginMethod
    public void focusMainDisplay(PluginCall call) {
       // getActivity can return null when the plugin isn't attached to an activity, so the call is
       // rejected instead of being left pending.
       Activity activity = getActivity();
       if (activity == null) {
           call.reject("Main POS Activity is not available");
           return;
       }

         activity.runOnUiThread(() -> {
            // The intent targets the activity's own class. REORDER_TO_FRONT brings the existing
            // instance forward instead of stacking a new one, and SINGLE_TOP keeps it from being
            // recreated when it is already on top.
            Intent intent = new Intent(activity, activity.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);

            View decorView = activity.getWindow().getDecorView();
            decorView.setFocusableInTouchMode(true);
            decorView.requestFocus();
            // Resolving inside the runnable means the JS promise settles only after the activity
            // has been started and focus requested on the UI thread.
            call.resolve();
        });
    }

}
