/*
 * Exposes the terminal operations to a Capacitor web layer under the name CyvivelNmiBbpos. Each
 * @PluginMethod forwards its PluginCall, together with the context or bridge it needs, to one
 * shared CyvivelNmiBbpos instance. Methods marked RETURN_CALLBACK can be answered after they
 * return. connectPinPad, autoReconnectDevice, getDeviceStatus and getCardDetails also set
 * keepAlive here before delegating.
 */
package com.cyvivel.plugins.bbpos;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "CyvivelNmiBbpos")
public class CyvivelNmiBbposPlugin extends Plugin {

    /**
     * Created once per plugin. It declares no fields, so shared state lives in LPGPaymentListener
     * and the ChipDnaMobile singleton.
     */
    private final CyvivelNmiBbpos implementation = new CyvivelNmiBbpos();

    @PluginMethod()
    public void initialiseNMI(PluginCall call) {
        implementation.initializeDevice(call, getContext(),bridge);
    }

    @PluginMethod()
    public void getAllPinPads(PluginCall call) {
        implementation.getAllPinPads(getContext(),call);
    }

    @PluginMethod()
    public void getAllUsbPinPads(PluginCall call) {
        implementation.getAllUsbPinPads(getContext(),call);
    }

    @PluginMethod()
    public void selectPinPad(PluginCall call) {
        implementation.selectPinPad(call,getContext());
    }

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void connectPinPad(PluginCall call) {
        // keepAlive must be set before delegating, because the connect result arrives from an
        // AsyncTask after this method returns, and the failure paths release the call from the
        // bridge.
        call.setKeepAlive(true);
        implementation.connectPinPad(call,bridge,false);
    }

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void autoReconnectDevice(PluginCall call) {
        call.setKeepAlive(true);
        // Follows the same path as connectPinPad, with true passed as forReconnect.
        implementation.connectPinPad(call,bridge,true);
    }

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void sale(PluginCall call) {
        // With autoConfirm true, the sale is sent with AUTO_CONFIRM. processSale sets keepAlive
        // itself.
        implementation.processSale(call,bridge,true);
    }

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void auth(PluginCall call) {
        // With autoConfirm false, the transaction is sent with TIPPING_TYPE END_OF_DAY instead of
        // AUTO_CONFIRM.
        implementation.processSale(call,bridge,false);
    }

    @PluginMethod()
    public void voidTransaction(PluginCall call) {
        implementation.doVoidTransaction(call,bridge);
    }

    @PluginMethod()
    public void refund(PluginCall call) {
        implementation.doRefund(call,bridge);
    }

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void refundWithoutReference(PluginCall call) {
        // Marked RETURN_CALLBACK because refundWithoutReference keeps the call alive itself,
        // unlike the synchronous linked refund.
        implementation.refundWithoutReference(call,bridge);
    }

    @PluginMethod()
    public void offlineConfirm(PluginCall call) {
        implementation.offlineConfirmation(call,bridge);
    }

    @PluginMethod()
    public void getTransaction(PluginCall call) {
        implementation.getTransactionStatus(call,bridge);
    }

    @PluginMethod()
    public void disconnectDevice(PluginCall call) {
        implementation.disconnectDevice(call);
    }

    @PluginMethod()
    public void signatureConfirmation(PluginCall call) {
        implementation.verifySignature(call);
    }

    @PluginMethod()
    public void captureSignature(PluginCall call) {
        implementation.captureSignature(call);
    }

    @PluginMethod()
    public void terminateTransaction(PluginCall call) {
        implementation.terminateTransaction(call);
    }

    /**
     * The call is kept alive and stored here; the listener answers it at every device status
     * change.
     */
    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void getDeviceStatus(PluginCall call) {
        call.setKeepAlive(true);
        implementation.getDeviceStatus(call,bridge);
    }

    @PluginMethod()
    public void getStatus(PluginCall call) {
        implementation.getStatus(call);
    }

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void getCardDetails(PluginCall call) {
        // The call is kept alive before delegating, and getCardDetails releases it on its failure
        // branch.
        call.setKeepAlive(true);
        implementation.getCardDetails(call,bridge);
    }

    @PluginMethod()
    public void stopCardRead(PluginCall call) {
        implementation.stopCardReaderListener(call);
    }
}
