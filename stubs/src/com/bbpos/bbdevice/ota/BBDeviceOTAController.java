/*
 * Stand-in for the card reader SDK (no registry serves it): only the members the project calls.
 * The OTA updater checks its controller and URL; the reader itself is BBDeviceController.
 */
package com.bbpos.bbdevice.ota;

import android.content.Context;

import com.bbpos.bbdevice.BBDeviceController;

import java.util.Hashtable;
import java.util.List;

public class BBDeviceOTAController {
    public enum OTAResult { SUCCESS, FAILED, STOPPED, NO_UPDATE_REQUIRED, SETUP_ERROR, SERVER_COMM_ERROR, DEVICE_COMM_ERROR, BATTERY_LOW_ERROR, INCOMPATIBLE_FIRMWARE_HEX, INCOMPATIBLE_CONFIG_HEX }

    public interface BBDeviceOTAControllerListener {
        void onReturnRemoteConfigUpdateResult(OTAResult otaResult, String s);
        void onReturnOTAProgress(double v);
        void onReturnLocalConfigUpdateResult(OTAResult otaResult, String s);
        void onReturnLocalFirmwareUpdateResult(OTAResult otaResult, String s);
        void onReturnOTADebugLog(Hashtable<String, Object> hashtable);
        void onReturnRemoteFirmwareUpdateResult(OTAResult otaResult, String s);
        void onReturnRemoteKeyInjectionResult(OTAResult otaResult, String s);
        void onReturnSetTargetVersionResult(OTAResult otaResult, String s);
        void onReturnTargetVersionListResult(OTAResult otaResult, List<Hashtable<String, String>> list, String s);
        void onReturnTargetVersionResult(OTAResult otaResult, Hashtable<String, String> hashtable);
    }

    private final BBDeviceOTAControllerListener listener;
    private BBDeviceController controller;
    private String serverUrl;

    private BBDeviceOTAController(BBDeviceOTAControllerListener listener) {
        this.listener = listener;
    }

    public static BBDeviceOTAController getInstance(Context context, BBDeviceOTAControllerListener listener) {
        return new BBDeviceOTAController(listener);
    }

    public void setBBDeviceController(BBDeviceController controller) {
        this.controller = controller;
    }

    public void setOTAServerURL(String url) {
        this.serverUrl = url;
    }

    private void check() throws BBDeviceControllerNotSetException, OTAServerURLNotSetException, BBDeviceNotConnectedException {
        if (controller == null) throw new BBDeviceControllerNotSetException();
        if (serverUrl == null) throw new OTAServerURLNotSetException();
        if (controller.getConnectedBTDevice() == null) throw new BBDeviceNotConnectedException();
    }

    /**
     * In this stub only the controller, URL and connection checks run, and the support and
     * internet exceptions are never thrown; no update starts and no listener result follows,
     * whereas the SDK reports the update's outcome through the listener.
     */
    public void startRemoteConfigUpdate(Hashtable<String, Object> options) throws BBDeviceControllerNotSetException, BBDeviceControllerNotSupportOTAException, OTAServerURLNotSetException, BBDeviceNotConnectedException, NoInternetConnectionException {
        check();
    }

    public void startRemoteFirmwareUpdate(Hashtable<String, Object> options) throws BBDeviceControllerNotSetException, BBDeviceControllerNotSupportOTAException, OTAServerURLNotSetException, BBDeviceNotConnectedException, NoInternetConnectionException {
        check();
    }
}
