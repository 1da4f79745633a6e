/*
 * Stand-in for the card reader SDK (no registry serves it): only the members the project calls.
 * A plain stand-in: no reader is reached through it, so a scan finds nothing and nothing connects.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class BBDeviceController {
    public enum AccountSelectionResult {  }
    public enum AmountInputResult {  }
    public enum AmountInputType {  }
    public enum BatteryStatus {  }
    public enum CheckCardMode {  }
    public enum CheckCardResult {  }
    public enum ContactlessStatus {  }
    public enum ContactlessStatusTone {  }
    public enum DeviceResetReason { APP_RESET_DEVICE, FIRMWARE_SELF_TEST, RECOVERY_ATTEMPT, UNKNOWN, WATCHDOG_TIMEOUT }
    public enum DisplayPromptResult {  }
    public enum DisplayText {  }
    public enum Error {  }
    public enum FunctionKey {  }
    public enum ManualPanEntryType {  }
    public enum NfcDetectCardResult {  }
    public enum PinEntryResult {  }
    public enum PinEntrySource {  }
    public enum PinPadTouchEvent {  }
    public enum PowerSource {  }
    public enum PrintResult {  }
    public enum SessionError {  }
    public enum TerminalSettingStatus {  }
    public enum TransactionResult {  }
    public enum VASResult {  }

    public interface BBDeviceControllerListener {
        void onBTReturnScanResults(List<BluetoothDevice> devices);
        void onReturnDisplayPromptResult(DisplayPromptResult result);
        void onReturnAmount(AmountInputResult result, Hashtable<String, String> amount);
        void onReturnAmountConfirmResult(boolean isSuccess);
        void onReturnPrintResult(PrintResult result);
        void onReturnPinEntryResult(PinEntryResult result, Hashtable<String, String> data);
        void onSessionInitialized();
        void onSessionError(SessionError error, String message);
        void onSerialConnected();
        void onSerialDisconnected();
        void onUsbConnected();
        void onUsbDisconnected();
        void onBTConnected(BluetoothDevice bluetoothDevice);
        void onBTRequestPairing();
        void onBTScanTimeout();
        void onBTScanStopped();
        void onBTDisconnected();
        void onEnterStandbyMode();
        void onBarcodeReaderConnected();
        void onBarcodeReaderDisconnected();
        void onError(Error errorState, String errorMessage);
        void onRequestSelectApplication(ArrayList<String> applicationList);
        void onRequestAmountConfirm(Hashtable<String, String> data);
        void onRequestSetAmount();
        void onRequestPinEntry(PinEntrySource source);
        void onRequestManualPanEntry(ManualPanEntryType type);
        void onRequestFinalConfirm();
        void onRequestOnlineProcess(String tlv);
        void onRequestTerminalTime();
        void onRequestDisplayText(DisplayText displayText, String additionalDisplayData);
        void onRequestProduceAudioTone(ContactlessStatusTone contactlessStatusTone);
        void onRequestClearDisplay();
        void onRequestSelectAccountType();
        void onReturnApduResult(boolean isSuccess, Hashtable<String, Object> data);
        void onReturnBarcode(String barcode);
        void onReturnCAPKList(List<CAPK> capkList);
        void onReturnCAPKDetail(CAPK capk);
        void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> message);
        void onReturnDeviceInfo(Hashtable<String, String> data);
        void onReturnEmvCardDataResult(boolean isSuccess, String hashTable);
        void onReturnEmvCardNumber(boolean result, String cardNumber);
        void onReturnEmvReport(String emvReport);
        void onReturnEmvReportList(Hashtable<String, String> emvReportList);
        void onReturnFunctionKey(FunctionKey functionKey);
        void onReturnPowerOffIccResult(boolean result);
        void onReturnPowerOnIccResult(boolean result, String ksn, String atr, int atrLen);
        void onReturnReversalData(String reversalData);
        void onReturnTransactionResult(TransactionResult transactionResult);
        void onReturnUpdateCAPKResult(boolean result);
        void onReturnCAPKLocation(String response);
        void onReturnUpdateTerminalSettingsResult(Hashtable<String, TerminalSettingStatus> terminalSettingStatus);
        void onReturnUpdateTerminalSettingResult(TerminalSettingStatus terminalSettingStatus);
        void onReturnDisableAccountSelectionResult(boolean success);
        void onReturnEnableAccountSelectionResult(boolean success);
        void onReturnAccountSelectionResult(AccountSelectionResult result, int selectedAccount);
        void onBatteryLow(BatteryStatus batteryStatus);
        void onReturnVasResult(VASResult vasResult, Hashtable<String, Object> vasData);
        void onRequestDisplayAsterisk(String placeHolderString, int asteriskLength);
        void onDeviceHere(boolean isHere);
        void onDeviceResetAlert(int seconds);
        void onReturnNfcDetectCardResult(NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> result);
        void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> responseData);
        void onReturnReadAIDResult(Hashtable<String, Object> data);
        void onReturnUpdateAIDResult(Hashtable<String, Object> result);
        void onReturnReadTerminalSettingResult(Hashtable<String, Object> terminalSetting);
        void onReturnRemoveCAPKResult(boolean success);
        void onReturnDisableInputAmountResult(boolean result);
        void onReturnEnableInputAmountResult(boolean result);
        void onReturnCancelCheckCardResult(boolean cancelResult);
        void onReturnDebugLog(Hashtable<String, Object> debugLogMap);
        void onReturnVirtuCryptPEDKCommandResult(boolean b, Hashtable<String, String> hashtable);
        void onReturnVirtuCryptPEDICommandResult(boolean b, Hashtable<String, String> hashtable);
        void onReturnReadDisplaySettingsResult(boolean b, Hashtable<String, Object> hashtable);
        void onReturnUpdateDisplaySettingsResult(boolean b, String s);
        void onReturnUpdateDisplaySettingsProgress(double v);
        void onPowerButtonPressed();
        void onPowerDown();
        void onReturnReadDisplayStringResult(boolean b, Hashtable<String, String> hashtable);
        void onReturnUpdateDisplayStringResult(boolean b, String s);
        void onReturnBatchData(String tlv);
        void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> encryptedData);
        void onReturnSetPinPadButtonsResult(boolean result);
        void onReturnEnableBluetoothResult(boolean result);
        void onReturnDisableBluetoothResult(boolean result);
        void onDeviceDisplayingPrompt();
        void onReturnAccessiblePINPadTouchEvent(PinPadTouchEvent pinPadTouchEvent);
        void onReturnWatchdogTimerReset();
        void onPrintDataEnd();
        void onPowerDisconnected(PowerSource powerSource);
        void onPowerConnected(PowerSource powerSource, BatteryStatus batteryStatus);
        void onHardwareFunctionalTestResult(int i, int i1, String s);
        void onRequestVirtuCryptPEDIResponse(boolean isSuccess, Hashtable<String, String> response);
        void onRequestVirtuCryptPEDKResponse(boolean isSuccess, Hashtable<String, String> response);
        void onWaitingForCard(CheckCardMode checkCardMode);
        void onDeviceReset(boolean isSuccess, DeviceResetReason deviceResetReason);
        void onWaitingReprintOrPrintNext();
        void onRequestStartEmv();
        void onReturnSetPinPadOrientationResult(boolean b);
        void onRequestDisplayLEDIndicator(ContactlessStatus contactlessStatus);
        void onReturnControlLEDResult(boolean b, String s);
        void onPrintDataCancelled();
        void onRequestPrintData(int i, boolean b);
        void onRequestKeypadResponse();
        void onRequestOtherAmount(AmountInputType amountInputType);
    }

    private final BBDeviceControllerListener listener;
    private BluetoothDevice connected;

    private BBDeviceController(BBDeviceControllerListener listener) {
        this.listener = listener;
    }

    public static BBDeviceController getInstance(Context context, BBDeviceControllerListener listener) {
        return new BBDeviceController(listener);
    }

    public void startBTScan(String[] deviceNames, int timeout) {
    }

    public void stopBTScan() {
    }

    public void connectBT(BluetoothDevice device) {
    }

    public void disconnectBT() {
        connected = null;
    }

    public BluetoothDevice getConnectedBTDevice() {
        return connected;
    }

    public void releaseBBDeviceController() {
        connected = null;
    }
}
