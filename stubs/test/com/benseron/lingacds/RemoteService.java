/*
 * Stand-in for the customer display app com.benseron.lingacds (another program): the service that
 * the POS binds as com.benseron.lingacds.RemoteService. The start (com.cyvivel.pos.App) makes it
 * bindable under Robolectric. It keeps the orders and payment details it was sent, and answers each
 * request from what it was sent: onCheckStatus "CONNECTED" after connectCDS("CONNECT") and
 * "NOT CONNECTED" before it or after "DISCONNECT"; connectCDS {"success":true,"message":<request>,"method":"connectCDS"};
 * every screen request the JSON it was sent plus "method" (its own name).
 */
package com.benseron.lingacds;

import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteService extends IRemoteService.Stub {

    private volatile boolean connected;
    public volatile String orders;
    public volatile String paymentDetails;

    @Override
    public void onCheckStatus(String data, IRemoteServiceInterface callback) throws RemoteException {
        callback.onResponse(connected ? "CONNECTED" : "NOT CONNECTED");
    }

    @Override
    public void connectCDS(String data, IRemoteServiceInterface callback) throws RemoteException {
        connected = "CONNECT".equals(data);
        answer(callback, "connectCDS", "{\"success\":true,\"message\":" + JSONObject.quote(data) + "}");
    }

    @Override
    public void shareData(String data, IRemoteServiceInterface callback) throws RemoteException {
        answer(callback, "shareData", data);
    }

    @Override
    public void updateOrders(String orders) {
        this.orders = orders;
    }

    @Override
    public void updatePaymentDetails(String paymentDetails) {
        this.paymentDetails = paymentDetails;
    }

    @Override
    public void openTipScreen(String data, IRemoteServiceInterface callback) throws RemoteException {
        answer(callback, "openTipScreen", data);
    }

    @Override
    public void openReceiptScreen(String data, IRemoteServiceInterface callback) throws RemoteException {
        answer(callback, "openReceiptScreen", data);
    }

    @Override
    public void openAddCustomerScreen(String data, IRemoteServiceInterface callback) throws RemoteException {
        answer(callback, "openAddCustomerScreen", data);
    }

    @Override
    public void syncCdsAdvertisements(String data, IRemoteServiceInterface callback) throws RemoteException {
        answer(callback, "syncCdsAdvertisements", data);
    }

    @Override
    public void updateCdsAdvertisements(String data, IRemoteServiceInterface callback) throws RemoteException {
        answer(callback, "updateCdsAdvertisements", data);
    }

    @Override
    public void showCreditCardImage(String data, IRemoteServiceInterface callback) throws RemoteException {
        answer(callback, "showCreditCardImage", data);
    }

    @Override
    public void hideCreditCardImage(String data, IRemoteServiceInterface callback) throws RemoteException {
        answer(callback, "hideCreditCardImage", data);
    }

    private static void answer(IRemoteServiceInterface callback, String method, String data) throws RemoteException {
        try {
            callback.onResponse(new JSONObject(data).put("method", method).toString());
        } catch (JSONException e) {
            throw new RemoteException(e.getMessage());
        }
    }
}
