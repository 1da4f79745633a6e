/*
 * Gives each BBDeviceControllerListener callback declared here an empty body. A listener subclass
 * then overrides only the callbacks it acts on, and the reader controller's other events arrive
 * and are dropped. The class holds no state and sends nothing back to the controller. BBPOS's
 * ReaderListener extends it and overrides the scan, scan timeout, Bluetooth connect and
 * disconnect, device info, card check, amount, application selection, final confirmation, online
 * processing, transaction result, error and CAPK list callbacks.
 */
package com.tellalix.chipdnamobile;

import android.bluetooth.BluetoothDevice;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Reader callbacks that BBPOS does not act on are ignored; its listener overrides the ones it uses.
 */
abstract class BBDeviceListenerAdapter implements BBDeviceController.BBDeviceControllerListener {
    /**
     * Left empty here, a scan result goes unanswered. ReaderListener overrides it to stop the scan
     * and connect to the first device reported, since the scan was started for the reader's single
     * address.
     */
    @Override public void onBTReturnScanResults(List<BluetoothDevice> devices) { }
    @Override public void onReturnDisplayPromptResult(BBDeviceController.DisplayPromptResult result) { }
    @Override public void onReturnAmount(BBDeviceController.AmountInputResult result, Hashtable<String, String> amount) { }
    @Override public void onReturnAmountConfirmResult(boolean isSuccess) { }
    @Override public void onReturnPrintResult(BBDeviceController.PrintResult result) { }
    @Override public void onReturnPinEntryResult(BBDeviceController.PinEntryResult result, Hashtable<String, String> data) { }
    /**
     * Session callbacks are not acted on, so a session error reaches no caller through this class.
     * Reader errors surface only through onError, which ReaderListener turns into a failed
     * connection only while connecting.
     */
    @Override public void onSessionInitialized() { }
    @Override public void onSessionError(BBDeviceController.SessionError error, String message) { }
    /**
     * Serial, USB and barcode-reader links are not used by BBPOS, which connects over Bluetooth
     * LE. Of the Bluetooth callbacks below it overrides connected, disconnected and scan timeout,
     * while pairing requests and a stopped scan do nothing.
     */
    @Override public void onSerialConnected() { }
    @Override public void onSerialDisconnected() { }
    @Override public void onUsbConnected() { }
    @Override public void onUsbDisconnected() { }
    @Override public void onBTConnected(BluetoothDevice bluetoothDevice) { }
    @Override public void onBTRequestPairing() { }
    @Override public void onBTScanTimeout() { }
    @Override public void onBTScanStopped() { }
    @Override public void onBTDisconnected() { }
    /**
     * Standby changes nothing here: BBPOS's connected flag is cleared only by onBTDisconnected,
     * disconnect and onRebootDisconnected.
     */
    @Override public void onEnterStandbyMode() { }
    @Override public void onBarcodeReaderConnected() { }
    @Override public void onBarcodeReaderDisconnected() { }
    @Override public void onError(BBDeviceController.Error errorState, String errorMessage) { }
    /**
     * ReaderListener overrides some of these request callbacks and replies to them through the
     * controller (setAmount, selectApplication, sendFinalConfirmResult, sendOnlineProcessResult).
     * The ones left empty, such as PIN, manual PAN, account type and terminal time, get no reply.
     */
    @Override public void onRequestSelectApplication(ArrayList<String> applicationList) { }
    @Override public void onRequestAmountConfirm(Hashtable<String, String> data) { }
    @Override public void onRequestSetAmount() { }
    @Override public void onRequestPinEntry(BBDeviceController.PinEntrySource source) { }
    @Override public void onRequestManualPanEntry(BBDeviceController.ManualPanEntryType type) { }
    @Override public void onRequestFinalConfirm() { }
    /**
     * ReaderListener overrides this to parse the hex TLV into ICC tags. It then either reports
     * card details or goes online, on a separate thread.
     */
    @Override public void onRequestOnlineProcess(String tlv) { }
    @Override public void onRequestTerminalTime() { }
    @Override public void onRequestDisplayText(BBDeviceController.DisplayText displayText, String additionalDisplayData) { }
    @Override public void onRequestProduceAudioTone(BBDeviceController.ContactlessStatusTone contactlessStatusTone) { }
    @Override public void onRequestClearDisplay() { }
    @Override public void onRequestSelectAccountType() { }
    /**
     * Of the result callbacks from here on, ReaderListener overrides device info, check card,
     * transaction result and CAPK list. The rest answer controller commands that BBPOS itself
     * never sends, so their results are dropped.
     */
    @Override public void onReturnApduResult(boolean isSuccess, Hashtable<String, Object> data) { }
    @Override public void onReturnBarcode(String barcode) { }
    @Override public void onReturnCAPKList(List<CAPK> capkList) { }
    @Override public void onReturnCAPKDetail(CAPK capk) { }
    /**
     * ReaderListener treats any check-card result other than ICC as a card-entry timeout, because
     * BBPOS starts EMV in insert-only mode.
     */
    @Override public void onReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult, Hashtable<String, String> message) { }
    @Override public void onReturnDeviceInfo(Hashtable<String, String> data) { }
    @Override public void onReturnEmvCardDataResult(boolean isSuccess, String hashTable) { }
    @Override public void onReturnEmvCardNumber(boolean result, String cardNumber) { }
    @Override public void onReturnEmvReport(String emvReport) { }
    @Override public void onReturnEmvReportList(Hashtable<String, String> emvReportList) { }
    @Override public void onReturnFunctionKey(BBDeviceController.FunctionKey functionKey) { }
    @Override public void onReturnPowerOffIccResult(boolean result) { }
    @Override public void onReturnPowerOnIccResult(boolean result, String ksn, String atr, int atrLen) { }
    @Override public void onReturnReversalData(String reversalData) { }
    /**
     * ReaderListener overrides this so that payments finish on their own thread. For a
     * card-details read, only TERMINATED and CANCELED produce a report.
     */
    @Override public void onReturnTransactionResult(BBDeviceController.TransactionResult transactionResult) { }
    @Override public void onReturnUpdateCAPKResult(boolean result) { }
    @Override public void onReturnCAPKLocation(String response) { }
    @Override public void onReturnUpdateTerminalSettingsResult(Hashtable<String, BBDeviceController.TerminalSettingStatus> terminalSettingStatus) { }
    @Override public void onReturnUpdateTerminalSettingResult(BBDeviceController.TerminalSettingStatus terminalSettingStatus) { }
    @Override public void onReturnDisableAccountSelectionResult(boolean success) { }
    @Override public void onReturnEnableAccountSelectionResult(boolean success) { }
    @Override public void onReturnAccountSelectionResult(BBDeviceController.AccountSelectionResult result, int selectedAccount) { }
    /**
     * Battery state reaches deviceStatus only through batteryPercentage in the device info.
     * Low-battery and power-source events here leave it unchanged.
     */
    @Override public void onBatteryLow(BBDeviceController.BatteryStatus batteryStatus) { }
    @Override public void onReturnVasResult(BBDeviceController.VASResult vasResult, Hashtable<String, Object> vasData) { }
    @Override public void onRequestDisplayAsterisk(String placeHolderString, int asteriskLength) { }
    @Override public void onDeviceHere(boolean isHere) { }
    @Override public void onDeviceResetAlert(int seconds) { }
    @Override public void onReturnNfcDetectCardResult(BBDeviceController.NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> result) { }
    @Override public void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> responseData) { }
    @Override public void onReturnReadAIDResult(Hashtable<String, Object> data) { }
    @Override public void onReturnUpdateAIDResult(Hashtable<String, Object> result) { }
    @Override public void onReturnReadTerminalSettingResult(Hashtable<String, Object> terminalSetting) { }
    @Override public void onReturnRemoveCAPKResult(boolean success) { }
    @Override public void onReturnDisableInputAmountResult(boolean result) { }
    @Override public void onReturnEnableInputAmountResult(boolean result) { }
    @Override public void onReturnCancelCheckCardResult(boolean cancelResult) { }
    @Override public void onReturnDebugLog(Hashtable<String, Object> debugLogMap) { }
    @Override public void onReturnVirtuCryptPEDKCommandResult(boolean b, Hashtable<String, String> hashtable) { }
    @Override public void onReturnVirtuCryptPEDICommandResult(boolean b, Hashtable<String, String> hashtable) { }
    @Override public void onReturnReadDisplaySettingsResult(boolean b, Hashtable<String, Object> hashtable) { }
    @Override public void onReturnUpdateDisplaySettingsResult(boolean b, String s) { }
    /**
     * Progress arrives as a double and is dropped, like the display, VirtuCrypt and encryption
     * results around it.
     */
    @Override public void onReturnUpdateDisplaySettingsProgress(double v) { }
    @Override public void onPowerButtonPressed() { }
    @Override public void onPowerDown() { }
    @Override public void onReturnReadDisplayStringResult(boolean b, Hashtable<String, String> hashtable) { }
    @Override public void onReturnUpdateDisplayStringResult(boolean b, String s) { }
    @Override public void onReturnBatchData(String tlv) { }
    @Override public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> encryptedData) { }
    @Override public void onReturnSetPinPadButtonsResult(boolean result) { }
    @Override public void onReturnEnableBluetoothResult(boolean result) { }
    @Override public void onReturnDisableBluetoothResult(boolean result) { }
    @Override public void onDeviceDisplayingPrompt() { }
    @Override public void onReturnAccessiblePINPadTouchEvent(BBDeviceController.PinPadTouchEvent pinPadTouchEvent) { }
    @Override public void onReturnWatchdogTimerReset() { }
    @Override public void onPrintDataEnd() { }
    @Override public void onPowerDisconnected(BBDeviceController.PowerSource powerSource) { }
    @Override public void onPowerConnected(BBDeviceController.PowerSource powerSource, BBDeviceController.BatteryStatus batteryStatus) { }
    @Override public void onHardwareFunctionalTestResult(int i, int i1, String s) { }
    @Override public void onRequestVirtuCryptPEDIResponse(boolean isSuccess, Hashtable<String, String> response) { }
    @Override public void onRequestVirtuCryptPEDKResponse(boolean isSuccess, Hashtable<String, String> response) { }
    /**
     * BBPOS does not prompt from this callback. It notifies CardEntryPrompted itself before
     * startEmv and learns of the card from onReturnCheckCardResult.
     */
    @Override public void onWaitingForCard(BBDeviceController.CheckCardMode checkCardMode) { }
    @Override public void onDeviceReset(boolean isSuccess, BBDeviceController.DeviceResetReason deviceResetReason) { }
    @Override public void onWaitingReprintOrPrintNext() { }
    /**
     * Left empty, since BBPOS calls startEmv directly from beginTransaction.
     */
    @Override public void onRequestStartEmv() { }
    @Override public void onReturnSetPinPadOrientationResult(boolean b) { }
    @Override public void onRequestDisplayLEDIndicator(BBDeviceController.ContactlessStatus contactlessStatus) { }
    @Override public void onReturnControlLEDResult(boolean b, String s) { }
    @Override public void onPrintDataCancelled() { }
    /**
     * Print, keypad and other-amount requests get no reply from this class or from ReaderListener.
     */
    @Override public void onRequestPrintData(int i, boolean b) { }
    @Override public void onRequestKeypadResponse() { }
    @Override public void onRequestOtherAmount(BBDeviceController.AmountInputType amountInputType) { }
}
