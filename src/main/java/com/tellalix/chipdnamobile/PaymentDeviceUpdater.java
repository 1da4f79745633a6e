/*
 * Runs a remote firmware or configuration update on a BBPOS reader by handing its Bluetooth link
 * from the base device to the vendor SDK. startFirmwareUpdate sets firmwareUpdating and two
 * latches, then switchToSdk closes the current link through the overridden disconnect, scans for
 * the reader by name and waits for SdkListener to report the connection. For each file an OTA
 * controller gets the server URL, credentials and file data, and OtaListener passes remote results
 * to handleOtaResult. failAndDisconnect reports an error and releases the SDK controller, and
 * firmwareUpdating decides which path disconnect takes.
 */
package com.tellalix.chipdnamobile;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;
import com.bbpos.bbdevice.ota.BBDeviceControllerNotSetException;
import com.bbpos.bbdevice.ota.BBDeviceControllerNotSupportOTAException;
import com.bbpos.bbdevice.ota.BBDeviceNotConnectedException;
import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.bbdevice.ota.NoInternetConnectionException;
import com.bbpos.bbdevice.ota.OTAServerURLNotSetException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

class PaymentDeviceUpdater extends BbposDevice {
    /**
     * Seconds to wait for the old link to drop, and the scan time used when connectionTimeout is
     * zero.
     */
    private static final int SCAN_TIMEOUT_SECONDS = 10;
    /**
     * Null until startFirmwareUpdate and again after disconnectSdk; the teardown paths check it
     * for null first.
     */
    BBDeviceController controller;
    SdkListener sdkListener;
    OtaListener otaListener;
    /**
     * First device of the latest scan result, the one connectBT is called with.
     */
    BluetoothDevice scannedDevice;
    /**
     * Replaced with a new instance and a new listener for each file in startFirmwareUpdate.
     */
    BBDeviceOTAController otaController;
    /**
     * While true, disconnect only closes the current connection and counts down disconnectedLatch;
     * cleared by failAndDisconnect and after each OTA result.
     */
    boolean firmwareUpdating;
    /**
     * Counted down by the update path of disconnect; switchToSdk waits on it for up to
     * SCAN_TIMEOUT_SECONDS.
     */
    private CountDownLatch disconnectedLatch;
    /**
     * Counted down by SdkListener.onBTConnected once the SDK has connected to the scanned reader.
     */
    private CountDownLatch connectedLatch;

    PaymentDeviceUpdater(String address, Context context) throws PaymentDeviceException {
        super(address, context);
    }

    /**
     * fileIds name software files held by DeviceHolder; isConfigUpdate chooses a remote
     * configuration update or a remote firmware update, and it applies to every file in the list.
     */
    @Override
    protected void startFirmwareUpdate(ArrayList<String> fileIds, boolean isConfigUpdate) {
        Timber.i("Starting BBPOS Software Update");
        Timber.i("Firmware files to update\n%s", fileIds.toString());

        // New latches for each run, created before switchToSdk and before any SDK callback can
        // count them down.
        disconnectedLatch = new CountDownLatch(1);
        connectedLatch = new CountDownLatch(1);

        // Must be set before switchToSdk, because only the update path of disconnect counts down
        // disconnectedLatch, and the 10-second wait there depends on it.
        firmwareUpdating = true;

        TmsConfig firmwareConfig = DeviceHolder.getFirmwareConfig();

        // Without the TMS firmware config there is no server URL and no credentials, so the update
        // fails before any SDK controller is created.
        if (firmwareConfig == null) {
            failAndDisconnect(ConfigurationErrorCode.FirmwareFileDataMissing);
            return;
        }

        sdkListener = new SdkListener();
        // The listener comes first because the controller reports scan, connect and disconnect
        // events to it, and those events release the latches switchToSdk waits on.
        controller = BBDeviceController.getInstance(context, sdkListener);

        // On a failed switch an ongoing scan is stopped; controller can already be null when
        // onBTScanTimeout has run disconnectSdk.
        if (!switchToSdk()) {
            Timber.w("FAILED SWITCH TO SDK");
            if (controller != null) {
                controller.stopBTScan();
            }
            failAndDisconnect((AbstractChipDnaMobileErrorCode) PaymentDeviceErrorCode.ConnectionFailed);
            return;
        }

        setConfigUpdate(isConfigUpdate);
        // State moves from SwitchingSDK, set in switchToSdk, to Firmware only after the SDK holds
        // the link.
        setState(BBPOS.State.Firmware);

        // Each pass starts an update and goes on without waiting for it; results come later
        // through OtaListener. Any setup exception fails the whole run and skips the remaining
        // files.
        for (String fileId : fileIds) {
            Timber.i("Updating firmware file [identifier=%s]", fileId);

            byte[] firmwareBlob = DeviceHolder.getFileData(fileId, ChipDnaMobileProperties.FileCategory.Software, null);

            try {
                otaListener = new OtaListener();
                // A new listener and OTA controller for each file, both bound to the SDK
                // controller that now holds the Bluetooth link.
                otaController = BBDeviceOTAController.getInstance(context, otaListener);
                otaController.setBBDeviceController(controller);
                otaController.setOTAServerURL(firmwareConfig.getUrl());

                // Server URL and all four credentials come from the same TMS config; the keys are
                // passed to the OTA controller as they stand.
                Hashtable<String, Object> options = new Hashtable<>();
                options.put("vendorID", firmwareConfig.getCredentials().getVendorId());
                options.put("vendorSecret", firmwareConfig.getCredentials().getVendorSecret());
                options.put("appID", firmwareConfig.getCredentials().getAppId());
                options.put("appSecret", firmwareConfig.getCredentials().getAppSecret());
                // The stored file bytes are decoded as UTF-8 and sent as text, not as raw bytes.
                options.put("encHex", new String(firmwareBlob, StandardCharsets.UTF_8));

                if (isConfigUpdate) {
                    otaController.startRemoteConfigUpdate(options);
                } else {
                    otaController.startRemoteFirmwareUpdate(options);
                }
            } catch (BBDeviceControllerNotSupportOTAException ex) {
                failAndDisconnect(PaymentDeviceErrorCode.UnsupportedCommand);
                return;
            } catch (OTAServerURLNotSetException ex) {
                failAndDisconnect(ConfigurationErrorCode.CommunicationsFailed);
                return;
            } catch (BBDeviceNotConnectedException ex) {
                failAndDisconnect(ConfigurationErrorCode.ConnectionClosed);
                return;
            } catch (NoInternetConnectionException | BBDeviceControllerNotSetException ex) {
                failAndDisconnect(ConfigurationErrorCode.CommunicationsFailed);
                return;
            }
        }
    }

    /**
     * Returns true only when the old link dropped within SCAN_TIMEOUT_SECONDS and the SDK reported
     * a Bluetooth connection within the scan time plus five seconds; an interrupt or either
     * timeout returns false.
     */
    private boolean switchToSdk() {
        setState(BBPOS.State.SwitchingSDK);

        final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

        try {
            // With firmwareUpdating set, this goes to the override below, which closes the link
            // and releases the wait that follows.
            disconnect();

            if (!disconnectedLatch.await(SCAN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                return false;
            }
        } catch (InterruptedException ex) {
            Timber.w(ex, "Disconnection Timeout Interrupted");
            return false;
        }

        // Zero means unset: a connectionTimeout of 0 becomes 10, so the scan runs up to 10 seconds
        // and the wait below allows 15; a value of 20 gives a 25-second wait. The field keeps the
        // new value afterwards.
        connectionTimeout = (connectionTimeout != 0) ? connectionTimeout : SCAN_TIMEOUT_SECONDS;
        // The reader's Bluetooth name is the only name given to the scan, so onBTReturnScanResults
        // can take the first device it reports.
        final String serialNumber = getDevice().getName();
        final String[] deviceNames = new String[]{serialNumber};

        try {
            controller.startBTScan(deviceNames, connectionTimeout);

            // The five extra seconds leave room for the connect that follows a scan hit near the
            // end of the scan time.
            if (!connectedLatch.await(connectionTimeout + 5, TimeUnit.SECONDS)) {
                return false;
            }
        } catch (InterruptedException ex) {
            // Sets the interrupt flag again so callers further up can still see it.
            Thread.currentThread().interrupt();
            Timber.w(ex, "Connection Timeout Interrupted");
            return false;
        } finally {
            executor.shutdown();
        }
        return true;
    }

    /**
     * Also called from SdkListener.onBTDisconnected, so a link drop while firmwareUpdating is
     * still true takes the short path too.
     */
    @Override
    protected void disconnect() {
        if (!firmwareUpdating) {
            super.disconnect();
            return;
        }

        // While updating, only the current connection is closed and the SDK switch is signalled
        connection.close();
        disconnectedLatch.countDown();
    }

    /**
     * The failure is reported before the SDK is released; clearing firmwareUpdating makes later
     * disconnect calls take the base path.
     */
    private void failAndDisconnect(AbstractChipDnaMobileErrorCode error) {
        completeUpdate(false, error);
        disconnectSdk();
        firmwareUpdating = false;
    }

    /**
     * After the first call controller is null, so later calls from the scan-timeout, disconnect
     * and failure paths only reset sdkListener.
     */
    private void disconnectSdk() {
        Timber.i("Disconnecting from BBPOS SDK");
        if (controller != null) {
            if (controller.getConnectedBTDevice() != null) {
                controller.disconnectBT();
            }
            controller.releaseBBDeviceController();
            controller = null;
        }
        sdkListener = null;
    }

    /**
     * isFirmware is true for remote firmware results and false for remote config results; it only
     * changes the SUCCESS branch.
     */
    void handleOtaResult(BBDeviceOTAController.OTAResult type, String data, boolean isFirmware) {
        try {
            Timber.i("OTA Update Result Message: %s", data);

            switch (type) {
                case SUCCESS:
                    Timber.i("OTA Update Success");
                    // After a firmware update the link is not closed here; after a config update
                    // it is. setRebooting runs first, so whatever it records is already set when
                    // onBTDisconnected checks for the Rebooting process state.
                    if (isFirmware) {
                        Timber.i("Rebooting");
                        setRebooting(true);
                    } else {
                        Timber.i("Rebooting");
                        setRebooting(true);
                        Timber.i("Disconnecting BT");
                        controller.disconnectBT();
                    }
                    break;
                // Setup, battery, device and server errors all map to CommunicationsFailed; FAILED
                // and STOPPED map to PinPadNotConfigured.
                case SETUP_ERROR:
                    Timber.w("OTA Setup Error");
                    failAndDisconnect(ConfigurationErrorCode.CommunicationsFailed);
                    break;
                case BATTERY_LOW_ERROR:
                    Timber.w("Battery Low Error");
                    failAndDisconnect(ConfigurationErrorCode.CommunicationsFailed);
                    break;
                case DEVICE_COMM_ERROR:
                    Timber.w("Device Communication Error");
                    failAndDisconnect(ConfigurationErrorCode.CommunicationsFailed);
                    break;
                case SERVER_COMM_ERROR:
                    Timber.w("ServerCommunicationError");
                    failAndDisconnect(ConfigurationErrorCode.CommunicationsFailed);
                    break;
                case FAILED:
                    Timber.w("OTA Update Failed");
                    failAndDisconnect(ConfigurationErrorCode.PinPadNotConfigured);
                    break;
                case STOPPED:
                    Timber.w("OTA Update Stopped");

                    failAndDisconnect(ConfigurationErrorCode.PinPadNotConfigured);
                    break;
                case NO_UPDATE_REQUIRED:
                    // The reader needs no update, so it is not treated as a failure: pin pad info
                    // is refreshed and a configuration check is queued, and the SDK is not
                    // released on this path.
                    try {
                        updatePinPadInfo();

                        pendingActions.add(new BBPOS.Action(BBPOS.ActionType.PinPadCheckConfiguration));
                    } catch (PaymentDeviceException ex) {
                        Timber.w("Unable to set pinpad info");
                        // The exception's own error code is passed on instead of a fixed one.
                        failAndDisconnect(ex.getErrorCode());
                    }
                    break;
                case INCOMPATIBLE_CONFIG_HEX:
                    Timber.w("Incompatible Configuration Hex File");
                    failAndDisconnect(ConfigurationErrorCode.IncompatibleDeviceConfiguration);
                    break;
                case INCOMPATIBLE_FIRMWARE_HEX:
                    Timber.w("Incompatible Firmware Hex File");
                    failAndDisconnect(ConfigurationErrorCode.FirmwareFileParsingFailed);
                    break;
                // Any result not listed above fails with the General error.
                default:
                    Timber.w("Unknown OTA Result");
                    failAndDisconnect(PaymentDeviceErrorCode.General);
                    break;
            }
            // Reached after every case, success included, so the next disconnect, such as one from
            // a later onBTDisconnected, takes the base path.
            firmwareUpdating = false;
        } catch (Exception ex) {
            Timber.e(ex);
            throw ex;
        }
    }

    /**
     * Forwards only the remote config and remote firmware results to handleOtaResult and logs
     * progress; the local update, key injection, target version and debug log callbacks do
     * nothing.
     */
    class OtaListener implements BBDeviceOTAController.BBDeviceOTAControllerListener {
        @Override
        public void onReturnRemoteConfigUpdateResult(BBDeviceOTAController.OTAResult otaResult, String s) {
            handleOtaResult(otaResult, s, false);
        }

        @Override
        public void onReturnOTAProgress(double v) {
            // Logged with two decimals, so 0.456 appears as 0.46.
            Timber.i("OTA Process: %.2f", v);
        }

        @Override
        public void onReturnLocalConfigUpdateResult(BBDeviceOTAController.OTAResult otaResult, String s) {

        }

        @Override
        public void onReturnLocalFirmwareUpdateResult(BBDeviceOTAController.OTAResult otaResult, String s) {

        }

        @Override
        public void onReturnOTADebugLog(Hashtable<String, Object> hashtable) {

        }

        @Override
        public void onReturnRemoteFirmwareUpdateResult(BBDeviceOTAController.OTAResult otaResult, String s) {
            handleOtaResult(otaResult, s, true);
        }

        @Override
        public void onReturnRemoteKeyInjectionResult(BBDeviceOTAController.OTAResult otaResult, String s) {
        }

        @Override
        public void onReturnSetTargetVersionResult(BBDeviceOTAController.OTAResult otaResult, String s) {
        }

        @Override
        public void onReturnTargetVersionListResult(BBDeviceOTAController.OTAResult otaResult, List<Hashtable<String, String>> list, String s) {
        }

        @Override
        public void onReturnTargetVersionResult(BBDeviceOTAController.OTAResult otaResult, Hashtable<String, String> hashtable) {

        }
    }

    /**
     * Only scan results, connect, disconnect, scan timeout, error and reset events change
     * anything; the other callbacks are empty or only log.
     */
    class SdkListener implements BBDeviceController.BBDeviceControllerListener {
        @Override
        public void onBTReturnScanResults(final List<BluetoothDevice> devices) {
            // The first scan hit is connected on a separate single-use thread; shutdown lets that
            // thread end after its one task.
            ExecutorService scanExecutor = Executors.newSingleThreadExecutor();
            scanExecutor.execute(() -> {
                try {
                    Timber.d("scan results");
                    // The scan was filtered by the reader's name, so the first device is taken; an
                    // empty list throws, and the exception is logged and rethrown on the worker
                    // thread, not to the caller of this callback.
                    scannedDevice = devices.get(0);
                    controller.stopBTScan();
                    controller.connectBT(scannedDevice);
                } catch (Exception ex) {
                    Timber.e(ex);
                    throw ex;
                }
            });
            scanExecutor.shutdown();
        }

        @Override
        public void onReturnDisplayPromptResult(BBDeviceController.DisplayPromptResult result) {

        }

        @Override
        public void onReturnAmount(BBDeviceController.AmountInputResult result, Hashtable<String, String> amount) {

        }

        @Override
        public void onReturnAmountConfirmResult(boolean isSuccess) {

        }

        @Override
        public void onReturnPrintResult(BBDeviceController.PrintResult result) {

        }

        @Override
        public void onReturnPinEntryResult(BBDeviceController.PinEntryResult result, Hashtable<String, String> data) {

        }

        @Override
        public void onSessionInitialized() {

        }

        @Override
        public void onSessionError(BBDeviceController.SessionError error, String message) {

        }

        @Override
        public void onSerialConnected() {

        }

        @Override
        public void onSerialDisconnected() {

        }

        @Override
        public void onUsbConnected() {

        }

        @Override
        public void onUsbDisconnected() {

        }

        @Override
        public void onBTConnected(final BluetoothDevice bluetoothDevice) {
            try {
                Timber.i("Connected");
                // Releases the wait in switchToSdk, so startFirmwareUpdate can go on to the file
                // loop.
                connectedLatch.countDown();
            } catch (Exception ex) {
                Timber.e(ex);
                throw ex;
            }
        }

        @Override
        public void onBTRequestPairing() {

        }

        /**
         * No reader was found in time: the SDK is released here, switchToSdk then runs out its own
         * wait and returns false, and startFirmwareUpdate skips stopBTScan because controller is
         * already null.
         */
        @Override
        public void onBTScanTimeout() {
            try {
                Timber.i("Scan Timeout");
                disconnectSdk();
            } catch (Exception ex) {
                Timber.e(ex);
                throw ex;
            }
        }

        @Override
        public void onBTScanStopped() {
            Timber.i("Scan Stopped");
        }

        @Override
        public void onBTDisconnected() {
            try {
                Timber.i("onBTDisconnected");

                // A drop during a reboot goes to onRebootDisconnected; any other drop goes through
                // disconnect, which only closes the link and counts down disconnectedLatch while
                // firmwareUpdating is still set.
                if (getProcessState().equals(PinPad.ProcessState.Rebooting)) {
                    onRebootDisconnected();
                } else {
                    PaymentDeviceUpdater.this.disconnect();
                }
                // The SDK is released on both paths, so the next update run gets its controller
                // again from getInstance.
                disconnectSdk();
            } catch (Exception ex) {
                Timber.e(ex);
                throw ex;
            }
        }

        @Override
        public void onEnterStandbyMode() {

        }

        @Override
        public void onBarcodeReaderConnected() {

        }

        @Override
        public void onBarcodeReaderDisconnected() {

        }

        /**
         * Every SDK error, whatever its type or message, fails the update with
         * IncompatibleDeviceConfiguration and releases the SDK.
         */
        @Override
        public void onError(BBDeviceController.Error errorState, String errorMessage) {

            try {
                Timber.w("FW-UPDATE: Error attempting to connect to device");
                Timber.w("ErrorType: %s, Message: %s", errorState, errorMessage);
                failAndDisconnect(ConfigurationErrorCode.IncompatibleDeviceConfiguration);
            } catch (Exception ex) {
                Timber.e(ex);
                throw ex;
            }
        }

        @Override
        public void onRequestSelectApplication(ArrayList<String> applicationList) {

        }

        @Override
        public void onRequestAmountConfirm(Hashtable<String, String> data) {

        }

        @Override
        public void onRequestSetAmount() {

        }

        @Override
        public void onRequestPinEntry(BBDeviceController.PinEntrySource source) {

        }

        @Override
        public void onRequestManualPanEntry(BBDeviceController.ManualPanEntryType type) {

        }

        @Override
        public void onRequestFinalConfirm() {

        }

        @Override
        public void onRequestOnlineProcess(String tlv) {

        }

        @Override
        public void onRequestTerminalTime() {

        }

        @Override
        public void onRequestDisplayText(BBDeviceController.DisplayText displayText, String additionalDisplayData) {

        }

        @Override
        public void onRequestProduceAudioTone(BBDeviceController.ContactlessStatusTone contactlessStatusTone) {

        }

        @Override
        public void onRequestClearDisplay() {

        }

        @Override
        public void onRequestSelectAccountType() {

        }

        @Override
        public void onReturnApduResult(boolean isSuccess, Hashtable<String, Object> data) {

        }

        @Override
        public void onReturnBarcode(String barcode) {

        }

        @Override
        public void onReturnCAPKList(List<CAPK> capkList) {

        }

        @Override
        public void onReturnCAPKDetail(CAPK capk) {

        }

        @Override
        public void onReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult, Hashtable<String, String> message) {

        }

        @Override
        public void onReturnDeviceInfo(Hashtable<String, String> data) {

        }

        @Override
        public void onReturnEmvCardDataResult(boolean isSuccess, String hashTable) {

        }

        @Override
        public void onReturnEmvCardNumber(boolean result, String cardNumber) {

        }

        @Override
        public void onReturnEmvReport(String emvReport) {

        }

        @Override
        public void onReturnEmvReportList(Hashtable<String, String> emvReportList) {

        }

        @Override
        public void onReturnFunctionKey(BBDeviceController.FunctionKey functionKey) {

        }

        @Override
        public void onReturnPowerOffIccResult(boolean result) {
        }

        @Override
        public void onReturnPowerOnIccResult(boolean result, String ksn, String atr, int atrLen) {
        }

        @Override
        public void onReturnReversalData(String reversalData) {

        }

        @Override
        public void onReturnTransactionResult(BBDeviceController.TransactionResult transactionResult) {

        }

        @Override
        public void onReturnUpdateCAPKResult(boolean result) {

        }

        @Override
        public void onReturnCAPKLocation(String response) {

        }

        @Override
        public void onReturnUpdateTerminalSettingsResult(Hashtable<String, BBDeviceController.TerminalSettingStatus> terminalSettingStatus) {

        }

        @Override
        public void onReturnUpdateTerminalSettingResult(BBDeviceController.TerminalSettingStatus terminalSettingStatus) {
        }

        @Override
        public void onReturnDisableAccountSelectionResult(boolean success) {

        }

        @Override
        public void onReturnEnableAccountSelectionResult(boolean success) {

        }

        @Override
        public void onReturnAccountSelectionResult(BBDeviceController.AccountSelectionResult result, int selectedAccount) {

        }

        @Override
        public void onBatteryLow(BBDeviceController.BatteryStatus batteryStatus) {

        }

        @Override
        public void onReturnVasResult(BBDeviceController.VASResult vasResult, Hashtable<String, Object> vasData) {

        }

        @Override
        public void onRequestDisplayAsterisk(String placeHolderString, int asteriskLength) {
        }

        @Override
        public void onDeviceHere(boolean isHere) {

        }

        /**
         * Only logged; no update state changes here.
         */
        @Override
        public void onDeviceResetAlert(int seconds) {
            Timber.d("Reset Device in: %d", seconds);
        }

        @Override
        public void onReturnNfcDetectCardResult(BBDeviceController.NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> result) {

        }

        @Override
        public void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> responseData) {

        }

        @Override
        public void onReturnReadAIDResult(Hashtable<String, Object> data) {

        }

        @Override
        public void onReturnUpdateAIDResult(Hashtable<String, Object> result) {

        }

        @Override
        public void onReturnReadTerminalSettingResult(Hashtable<String, Object> terminalSetting) {

        }

        @Override
        public void onReturnRemoveCAPKResult(boolean success) {

        }

        @Override
        public void onReturnDisableInputAmountResult(boolean result) {

        }

        @Override
        public void onReturnEnableInputAmountResult(boolean result) {

        }

        @Override
        public void onReturnCancelCheckCardResult(boolean cancelResult) {

        }

        @Override
        public void onReturnDebugLog(Hashtable<String, Object> debugLogMap) {

        }

        @Override
        public void onReturnVirtuCryptPEDKCommandResult(boolean b, Hashtable<String, String> hashtable) {
        }

        @Override
        public void onReturnVirtuCryptPEDICommandResult(boolean b, Hashtable<String, String> hashtable) {
        }

        @Override
        public void onReturnReadDisplaySettingsResult(boolean b, Hashtable<String, Object> hashtable) {
        }

        @Override
        public void onReturnUpdateDisplaySettingsResult(boolean b, String s) {
        }

        @Override
        public void onReturnUpdateDisplaySettingsProgress(double v) {
        }

        @Override
        public void onPowerButtonPressed() {

        }

        @Override
        public void onPowerDown() {

        }

        @Override
        public void onReturnReadDisplayStringResult(boolean b, Hashtable<String, String> hashtable) {

        }

        @Override
        public void onReturnUpdateDisplayStringResult(boolean b, String s) {
        }

        @Override
        public void onReturnBatchData(String tlv) {
        }

        @Override
        public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> encryptedData) {
        }

        @Override
        public void onReturnSetPinPadButtonsResult(boolean result) {
        }

        @Override
        public void onReturnEnableBluetoothResult(boolean result) {
        }

        @Override
        public void onReturnDisableBluetoothResult(boolean result) {
        }

        @Override
        public void onDeviceDisplayingPrompt() {
        }

        @Override
        public void onReturnAccessiblePINPadTouchEvent(BBDeviceController.PinPadTouchEvent pinPadTouchEvent) {
        }

        @Override
        public void onReturnWatchdogTimerReset() {
        }

        @Override
        public void onPrintDataEnd() {
        }

        @Override
        public void onPowerDisconnected(BBDeviceController.PowerSource powerSource) {
        }

        @Override
        public void onPowerConnected(BBDeviceController.PowerSource powerSource, BBDeviceController.BatteryStatus batteryStatus) {
        }

        @Override
        public void onHardwareFunctionalTestResult(int i, int i1, String s) {

        }

        @Override
        public void onRequestVirtuCryptPEDIResponse(boolean isSuccess, Hashtable<String, String> response) {
        }

        @Override
        public void onRequestVirtuCryptPEDKResponse(boolean isSuccess, Hashtable<String, String> response) {
        }

        @Override
        public void onWaitingForCard(BBDeviceController.CheckCardMode checkCardMode) {
        }

        /**
         * Only logs the reset reason; isSuccess is not checked and no update state changes.
         */
        @Override
        public void onDeviceReset(boolean isSuccess, BBDeviceController.DeviceResetReason deviceResetReason) {
            try {
                Timber.i("Resetting the device...");

                switch (deviceResetReason) {
                    case UNKNOWN:
                        Timber.d("Reset Reason: Unknown");
                        break;
                    case APP_RESET_DEVICE:
                        Timber.d("Reset initiated by application");
                        break;
                    case FIRMWARE_SELF_TEST:
                        Timber.d("Reset due to firmware self-test");
                        break;
                    case WATCHDOG_TIMEOUT:
                        Timber.d("Reset due to watchdog timeout");
                        break;
                    case RECOVERY_ATTEMPT:
                        Timber.d("Reset in attempt to recover from error");
                        break;
                    default:
                        Timber.d("Unexpected reset reason");
                        break;
                }
            } catch (Exception ex) {
                Timber.e(ex);
                throw ex;
            }
        }

        @Override
        public void onWaitingReprintOrPrintNext() {
        }

        @Override
        public void onRequestStartEmv() {
        }

        @Override
        public void onReturnSetPinPadOrientationResult(boolean b) {
        }

        @Override
        public void onRequestDisplayLEDIndicator(BBDeviceController.ContactlessStatus contactlessStatus) {
        }

        @Override
        public void onReturnControlLEDResult(boolean b, String s) {
        }

        @Override
        public void onPrintDataCancelled() {

        }

        @Override
        public void onRequestPrintData(int i, boolean b) {

        }

        @Override
        public void onRequestKeypadResponse() {

        }

        @Override
        public void onRequestOtherAmount(BBDeviceController.AmountInputType amountInputType) {
        }

    }
}
