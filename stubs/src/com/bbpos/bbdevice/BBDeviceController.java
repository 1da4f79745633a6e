/*
 * Stand-in for the card reader SDK (no registry serves it): only the members the project calls.
 * It acts as a CHB reader reached over (simulated) Bluetooth LE. System properties:
 *   bbdevice.readers  names of the readers in reach, comma separated (e.g. CHB3012345678); a scan
 *                     for another name times out
 *   bbdevice.firmware firmware version the readers report (default 1.0.0)
 *   bbdevice.cards    card files inserted in turn, comma separated (examples/cards/*.txt: TAG=hex
 *                     chip tags; 9F34 gives the card's CVM result, 1E0300 a signature, none 1F0302)
 * A transaction (startEmv) takes the next card: it asks for the amount and the final confirmation,
 * then hands the code the card's chip data plus the terminal data and an ARQC computed from them
 * (onRequestOnlineProcess); the host answer's tag 8A "00" approves, anything else declines. No
 * card left: the check ends with NONE and the transaction TERMINATED. A card file line wait=MS
 * keeps the reader waiting MS milliseconds before that card is presented; cancelCheckCard during
 * the wait ends the check (cancel result true, transaction TERMINATED). Callbacks come on the
 * controller's own thread.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.Hashtable;
import java.util.List;

public class BBDeviceController {
    public enum AccountSelectionResult {  }
    public enum AmountInputResult {  }
    public enum AmountInputType {  }
    public enum BatteryStatus {  }
    public enum CheckCardMode { SWIPE_OR_INSERT, INSERT }
    public enum CheckCardResult { NONE, ICC }
    public enum ContactlessStatus {  }
    public enum ContactlessStatusTone {  }
    public enum DeviceResetReason { APP_RESET_DEVICE, FIRMWARE_SELF_TEST, RECOVERY_ATTEMPT, UNKNOWN, WATCHDOG_TIMEOUT }
    public enum DisplayPromptResult {  }
    public enum DisplayText {  }
    public enum Error { COMM_ERROR }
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
    public enum TransactionResult { APPROVED, DECLINED, TERMINATED, CANCELED }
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

    private static int cardIndex;
    private static int transactionCounter;

    private final BBDeviceControllerListener listener;
    private final ExecutorService thread = Executors.newSingleThreadExecutor();
    private volatile BluetoothDevice connected;
    private String connectedName;
    private boolean scanning;
    private Map<String, String> card;
    private String amount;
    private String currencyCode;
    private String transactionType;
    private boolean waiting;

    private BBDeviceController(BBDeviceControllerListener listener) {
        this.listener = listener;
    }

    public static BBDeviceController getInstance(Context context, BBDeviceControllerListener listener) {
        return new BBDeviceController(listener);
    }

    private static List<String> list(String property) {
        List<String> values = new ArrayList<>();
        for (String value : System.getProperty(property, "").split(","))
            if (!value.trim().isEmpty()) values.add(value.trim());
        return values;
    }

    /**
     * Each reader gets a made-up address: 00:0B followed by the four bytes of the name's hashCode.
     * For example, a name hashing to 0x12345678 gives 00:0B:12:34:56:78. A real Bluetooth scan
     * reports each reader's own hardware address.
     */
    private static BluetoothDevice device(String name) {
        int h = name.hashCode();
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(String.format("00:0B:%02X:%02X:%02X:%02X",
                (h >>> 24) & 0xff, (h >>> 16) & 0xff, (h >>> 8) & 0xff, h & 0xff));
    }

    /**
     * The timeout argument is ignored here. The scan answers at once from bbdevice.readers,
     * calling either onBTReturnScanResults or onBTScanTimeout, where the SDK's scan runs for up to
     * the given timeout.
     */
    public void startBTScan(String[] deviceNames, int timeout) {
        scanning = true;
        thread.execute(() -> {
            List<BluetoothDevice> found = new ArrayList<>();
            for (String name : deviceNames)
                if (list("bbdevice.readers").contains(name)) {
                    found.add(device(name));
                    connectedName = name;
                }
            if (!found.isEmpty()) listener.onBTReturnScanResults(found);
            else if (scanning) {
                scanning = false;
                listener.onBTScanTimeout();
            }
        });
    }

    public void stopBTScan() {
        if (scanning) {
            scanning = false;
            thread.execute(listener::onBTScanStopped);
        }
    }

    public void connectBT(BluetoothDevice device) {
        thread.execute(() -> {
            connected = device;
            listener.onBTConnected(device);
        });
    }

    public void disconnectBT() {
        if (connected != null) {
            connected = null;
            card = null;
            thread.execute(listener::onBTDisconnected);
        }
    }

    public BluetoothDevice getConnectedBTDevice() {
        return connected;
    }

    public void releaseBBDeviceController() {
        connected = null;
        thread.shutdown();
    }

    public void getDeviceInfo() {
        thread.execute(() -> {
            if (connected == null) {
                listener.onError(Error.COMM_ERROR, "Not connected");
                return;
            }
            Hashtable<String, String> info = new Hashtable<>();
            info.put("modelName", connectedName.substring(0, Math.min(5, connectedName.length())));
            info.put("serialNumber", connectedName.substring(Math.min(5, connectedName.length())));
            info.put("firmwareVersion", System.getProperty("bbdevice.firmware", "1.0.0"));
            info.put("batteryPercentage", "100");
            listener.onReturnDeviceInfo(info);
        });
    }

    private static List<String> cardFiles;

    private static synchronized Map<String, String> nextCard() {
        List<String> files = list("bbdevice.cards");
        if (!files.equals(cardFiles)) {
            // a new list of cards starts from its first
            cardFiles = files;
            cardIndex = 0;
        }
        if (cardIndex >= files.size()) return null;
        Map<String, String> tags = new LinkedHashMap<>();
        try {
            for (String line : Files.readAllLines(Paths.get(files.get(cardIndex++)))) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.startsWith("#") || eq < 0) continue;
                String key = line.substring(0, eq).toUpperCase();
                if (key.matches("[0-9A-F]{2,6}|WAIT")) tags.put(key, line.substring(eq + 1).trim().toUpperCase());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return tags;
    }

    public void startEmv(Hashtable<String, Object> data) {
        thread.execute(() -> {
            if (connected == null) {
                listener.onError(Error.COMM_ERROR, "Not connected");
                return;
            }
            listener.onWaitingForCard((CheckCardMode) data.getOrDefault("checkCardMode", CheckCardMode.INSERT));
            card = nextCard();
            if (card != null && card.containsKey("WAIT") && !awaitCard(Long.parseLong(card.remove("WAIT")))) {
                card = null;
                listener.onReturnCancelCheckCardResult(true);
                listener.onReturnTransactionResult(TransactionResult.TERMINATED);
                return;
            }
            if (card == null) {
                listener.onReturnCheckCardResult(CheckCardResult.NONE, new Hashtable<>());
                listener.onReturnTransactionResult(TransactionResult.TERMINATED);
                return;
            }
            listener.onReturnCheckCardResult(CheckCardResult.ICC, new Hashtable<>());
            listener.onRequestSetAmount();
        });
    }

    public void setAmount(Hashtable<String, String> data) {
        thread.execute(() -> {
            if (card == null) return;
            amount = data.get("amount");
            currencyCode = data.get("currencyCode");
            transactionType = data.get("transactionType");
            listener.onRequestFinalConfirm();
        });
    }

    public void selectApplication(int index) {
        thread.execute(() -> {
            if (card != null) listener.onRequestSetAmount();
        });
    }

    public void cancelSelectApplication() {
        cancelCheckCard();
    }

    public void sendFinalConfirmResult(boolean confirmed) {
        thread.execute(() -> {
            if (card == null) return;
            if (!confirmed) {
                card = null;
                listener.onReturnTransactionResult(TransactionResult.CANCELED);
                return;
            }
            transactionCounter++;
            Map<String, String> tags = new LinkedHashMap<>(card);
            tags.put("9F02", pad(amount, 12));
            tags.put("5F2A", pad(currencyCode, 4));
            tags.put("9A", new SimpleDateFormat("yyMMdd", Locale.US).format(new Date()));
            tags.put("9C", "REFUND".equals(transactionType) ? "20" : "00");
            tags.put("9F36", String.format("%04X", transactionCounter));
            tags.put("9F37", String.format("%08X", new Random().nextInt()));
            tags.putIfAbsent("82", "1980");
            tags.put("95", "0000000000");
            tags.putIfAbsent("9F34", "1F0302");
            tags.put("9F27", "80");
            tags.put("9F26", cryptogram(tags, "ARQC"));
            card = tags;
            listener.onRequestOnlineProcess(tlv(tags));
        });
    }

    public void sendOnlineProcessResult(String tlv) {
        thread.execute(() -> {
            if (card == null) return;
            String responseCode = tag(tlv, "8A");
            boolean approved = "3030".equals(responseCode);
            Map<String, String> tags = card;
            card = null;
            if (responseCode != null) tags.put("8A", responseCode);
            tags.put("9F27", approved ? "40" : "00");
            tags.put("9F26", cryptogram(tags, approved ? "TC" : "AAC"));
            listener.onReturnBatchData(tlv(tags));
            listener.onReturnTransactionResult(approved ? TransactionResult.APPROVED : TransactionResult.DECLINED);
        });
    }

    /** Waits up to ms for the card; false when cancelCheckCard ended the wait. */
    private synchronized boolean awaitCard(long ms) {
        long until = System.currentTimeMillis() + ms;
        waiting = true;
        while (waiting && System.currentTimeMillis() < until) {
            try {
                wait(Math.max(1, until - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                break;
            }
        }
        boolean presented = waiting;
        waiting = false;
        return presented;
    }

    public void cancelCheckCard() {
        synchronized (this) {
            if (waiting) {
                waiting = false;
                notifyAll();
                return;
            }
        }
        thread.execute(() -> {
            boolean active = card != null;
            card = null;
            listener.onReturnCancelCheckCardResult(active);
            if (active) listener.onReturnTransactionResult(TransactionResult.TERMINATED);
        });
    }

    private static String pad(String digits, int length) {
        String value = digits == null ? "" : digits.replaceAll("[^0-9]", "");
        while (value.length() < length) value = "0" + value;
        return value.substring(value.length() - length);
    }

    private static String cryptogram(Map<String, String> tags, String kind) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(kind.getBytes(StandardCharsets.US_ASCII));
            for (Map.Entry<String, String> tag : tags.entrySet())
                if (!tag.getKey().equals("9F26")) digest.update((tag.getKey() + tag.getValue()).getBytes(StandardCharsets.US_ASCII));
            StringBuilder hex = new StringBuilder();
            byte[] hash = digest.digest();
            for (int i = 0; i < 8; i++) hex.append(String.format("%02X", hash[i]));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String tlv(Map<String, String> tags) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            int length = tag.getValue().length() / 2;
            out.append(tag.getKey()).append(length < 0x80 ? String.format("%02X", length) : String.format("81%02X", length)).append(tag.getValue());
        }
        return out.toString();
    }

    /** Value of a tag in a TLV string of one- or two-byte tags. */
    private static String tag(String tlv, String wanted) {
        int i = 0;
        while (tlv != null && i + 4 <= tlv.length()) {
            int tagLength = (Integer.parseInt(tlv.substring(i, i + 2), 16) & 0x1f) == 0x1f ? 4 : 2;
            String id = tlv.substring(i, i + tagLength);
            i += tagLength;
            int length = Integer.parseInt(tlv.substring(i, i + 2), 16);
            i += 2;
            if (length == 0x81) {
                length = Integer.parseInt(tlv.substring(i, i + 2), 16);
                i += 2;
            }
            String value = tlv.substring(i, Math.min(tlv.length(), i + length * 2));
            if (id.equalsIgnoreCase(wanted)) return value;
            i += length * 2;
        }
        return null;
    }
}
