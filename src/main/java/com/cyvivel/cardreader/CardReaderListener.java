/*
 * Bridges Capacitor plugin calls to a card reader driven through the MTSCRA library, for
 * magnetic-stripe swipes and EMV chip sales. The entry points (openDevice, startSwipeTransaction,
 * startEMVTransaction) store the caller's PluginCall and mode flags, then reuse a connected MTSCRA
 * or open a new one whose Handler sends every reader event through SCRAHandlerCallback to the
 * On... methods. Those methods parse the event, often as TLV through TLVParser, and settle
 * mainPluginCall with resolve or reject. deviceStatusPluginCall gets connection states and
 * emvStatusCall gets display messages. All state sits in instance fields that the callbacks share,
 * so an EMV sale runs in a fixed order: flags set, reader connected, a device response starts
 * processEMVTransaction, then ARQC, result or command-result events arrive.
 */
package com.cyvivel.cardreader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.magtek.mobile.android.mtlib.IMTCardData;
import com.magtek.mobile.android.mtlib.MTCardDataState;
import com.magtek.mobile.android.mtlib.MTConnectionState;
import com.magtek.mobile.android.mtlib.MTConnectionType;
import com.magtek.mobile.android.mtlib.MTDeviceConstants;
import com.magtek.mobile.android.mtlib.MTSCRA;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import org.json.JSONException;

public class CardReaderListener {

    /**
     * Chosen by setConnectionType on each open or start. OnDeviceStateChanged and setMSRForTdynamo
     * branch on it, and it is applied to each new MTSCRA before openDevice.
     */
    private MTConnectionType m_connectionType = MTConnectionType.BLEEMVT;
    private static final String TAG = "PaymentActivity:";
    /**
     * isARQCReceived tells OnTransactionResult whether the sale already delivered its card data;
     * emvCancelClicked turns later cancel-related events into "Transaction cancelled"; isRetry is
     * echoed as "retry" in every status sent by sendStatusToPOS.
     */
    private boolean isARQCReceived, emvCancelClicked, isRetry;
    private static CardReaderListener cardReaderListener = null;
    /**
     * Set by startEMVTransaction and cleared by the first device response that starts the sale, so
     * one start request begins at most one EMV transaction.
     */
    private boolean emvTransactionPending = false;
    private int totalSaleAmount = 0;
    /**
     * When true, a swipe reports the digits of the masked track 2 and skips the track 2 and
     * service-code checks that a payment swipe must pass.
     */
    boolean isForCardInfo = false;
    private String processType, deviceId;

    private MTSCRA m_scra;
    /**
     * Armed by startSwipeTransaction; OnCardDataReceived handles card data only while it is true
     * and clears it first, so only the first swipe after a start is reported.
     */
    private boolean swipeTransactionPending = false;
    private boolean isTdynamo = false;
    /**
     * Second byte of startTransaction, set with the connection type: 0x07 for tDynamo devices,
     * 0x02 otherwise.
     */
    private byte cardType;

    private Handler m_scraHandler;
    /**
     * This is the handler of a reader that openDevice closed and replaced. Its late events are
     * ignored.
     */
    private Handler m_replacedHandler;

    /**
     * mainPluginCall is settled once by the current open, swipe or sale; deviceStatusPluginCall
     * and emvStatusCall are kept from getDeviceStatus and getEMVProcessStatus and resolved again
     * for each status or display message.
     */
    private PluginCall mainPluginCall, deviceStatusPluginCall, emvStatusCall;

    public CardReaderListener() {
        isRetry = false;
        deviceId = "";
    }

    /**
     * Lazily creates one shared instance on the first call; later calls return that same object
     * with all its transaction state.
     */
    public static CardReaderListener getInstance() {
        if (cardReaderListener == null) {
            cardReaderListener = new CardReaderListener();
        }
        return cardReaderListener;
    }

    /**
     * Stores the call that sendMessageToDisplay resolves with reader prompts and that closeSpinner
     * rejects with an empty message.
     */
    void getEMVProcessStatus(PluginCall call) {
        emvStatusCall = call;
    }

    /**
     * Sets the swipe flags before initializeTransaction, because a reader that is already
     * connected can report a card as soon as the swipe mode is applied. A JSONException from the
     * flags rejects the call and nothing is started.
     */
    void startSwipeTransaction(Context context, JSObject jsobject, PluginCall call) {
        try {
            isRetry = false;
            Log.i(TAG, "initialize Swipe ... ");
            String deviceName = getStringData(jsobject, "deviceName");
            String connectionType = getStringData(jsobject, "connectionType");
            setConnectionType(deviceName.contains("tDynamo"), connectionType.equals("USB"));
            isForCardInfo = getBoolean(jsobject, "isForCardInfo");
            deviceId = getStringData(jsobject, "deviceId");
            mainPluginCall = call;
            swipeTransactionPending = true;
            processType = "Swipe";
            emvCancelClicked = false;
            initializeTransaction(context, deviceId);
        } catch (JSONException e) {
            call.reject(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reuses a connected reader by clearing its buffers, reapplying the swipe mode and reporting
     * Connected at once. Otherwise it builds a new MTSCRA bound to a new Handler and opens it, and
     * the outcome comes back later as a state event. The older handler is not stored in
     * m_replacedHandler here, so its events still reach the callback.
     */
    void initializeTransaction(Context context, String deviceAddress) {
        isRetry = false;

        if (m_scra != null) m_scra.clearBuffers();

        if (m_scra != null && m_scra.isDeviceConnected()) {
            setMSRForTdynamo();
            sendStatusToPOS(MTConnectionState.Connected);

        } else if(m_scra == null || !m_scra.isDeviceConnected()) {
            m_scraHandler = new Handler(new SCRAHandlerCallback());
            m_scra = new MTSCRA(context, m_scraHandler);
            m_scra.setConnectionType(m_connectionType);
            m_scra.setAddress(deviceAddress);
            m_scra.setConnectionRetry(true);
            m_scra.openDevice();
        }
    }

    /**
     * Sends the start command only if the reader is connected; otherwise it clears the pending
     * flag and rejects the main call.
     */
    void processEMVTransaction() {
        isRetry = false;
        if (m_scra.isDeviceConnected()) {
            if (m_scra != null) {
                // The amount is printed as 12 decimal digits and packed two digits per byte. For
                // example 1234 becomes "000000001234" and then bytes 00 00 00 00 12 34. The value
                // must be non-negative and fit in twelve digits for every character to be a digit.
                byte[] byteArray = hexStringToByteArray(String.format(Locale.US, "%012d", totalSaleAmount));
                byte firstByte = 0x78;
                byte secondByte = cardType;
                byte processType = (byte) 0x80;
                byte cashBack = 0;
                byte[] cashBackArray = {0, 0, 0, 0, 0, 0};
                byte[] startOptionArray = {8, 64};
                byte MAC = 2;

                m_scra.startTransaction(firstByte, secondByte, processType, byteArray, cashBack, cashBackArray, startOptionArray, MAC);
            }
        } else {
            emvTransactionPending = false;
            handlingCallBackError(mainPluginCall, "Device Not Connected");
        }

    }

    /**
     * Sends the LED on or off command; with no reader it does nothing. On the EMV path this
     * command also matters because its response triggers OnDeviceResponse.
     */
    private void setLED(boolean value) {
        if (m_scra != null) {
            if (value)
                m_scra.sendCommandToDevice(MTDeviceConstants.SCRA_DEVICE_COMMAND_STRING_SET_LED_ON);
            else
                m_scra.sendCommandToDevice(MTDeviceConstants.SCRA_DEVICE_COMMAND_STRING_SET_LED_OFF);
        }
    }

    private void sendCommand(String commandString) {
        if (m_scra != null) m_scra.sendCommandToDevice(commandString);
    }

    /**
     * Returns the library's result code, or 9 unchanged when no reader exists.
     */
    private int sendExtendedCommand(String commandString) {
        int sendCommandResult = 9;
        if (m_scra != null) sendCommandResult = m_scra.sendExtendedCommand(commandString);

        return sendCommandResult;
    }

    /**
     * A response to any command while a sale is pending starts that sale. The flag is cleared
     * before the call so a second response cannot start the sale twice. During an EMV start, the
     * LED or mode command sent after connecting is what leads here.
     */
    protected void OnDeviceResponse(String data) {
        Log.i(TAG, data);
        if (emvTransactionPending) {
            emvTransactionPending = false;
            processEMVTransaction();
        }
    }

    /**
     * Same start trigger as OnDeviceResponse, for responses to extended commands such as the
     * date/time command.
     */
    void OnDeviceExtendedResponse(String data) {
        if (emvTransactionPending) {
            emvTransactionPending = false;
            processEMVTransaction();

        }
    }

    private void OnCardDataStateChanged(MTCardDataState state) {
        switch (state) {
            default:
                break;
        }

    }

    /**
     * Forwards the state to the status listener before acting on it. On Connected with a sale
     * pending, the LED command's response starts the sale. On a BLE link with no sale pending, it
     * reapplies swipe mode for swipes and sets the device clock. On Disconnected or Error it drops
     * the reader so the next start opens a new one, and it rejects the main call.
     */
    private void OnDeviceStateChanged(MTConnectionState state) {

        sendStatusToPOS(state);
        switch (state) {
            case Connected:
                if (emvTransactionPending) {
                    setLED(true);
                } else {
                    // The inner emvTransactionPending check always passes here because this branch
                    // runs only when the flag is false.
                    if ((m_connectionType == MTConnectionType.BLEEMVT || m_connectionType == MTConnectionType.BLEEMV)) {
                        if (!emvTransactionPending) {
                            // processType is "" after openDevice, so only a pending swipe start
                            // reapplies swipe mode.
                            if (processType.equals("Swipe")) {
                                setMSRForTdynamo();
                            }
                            sendSetDateTimeCommand();
                            break;
                        }
                    }
                }
                break;
            case Disconnected:
                if (m_scra != null) {
                    m_scra = null;
                    m_scraHandler = null;
                }
                handlingCallBackError(mainPluginCall, "Device disconnected");
                break;
            case Error:
                handlingCallBackError(mainPluginCall, "Device Error");
                if (m_scra != null) {
                    m_scra.clearBuffers();
                    m_scra.closeDevice();
                    m_scra = null;
                    m_scraHandler = null;
                }
                break;
            default:
                break;
        }

    }

    /**
     * In card-info mode the card number is the digits left after stripping the masked track 2, so
     * a masked track like "1234**5678" gives "12345678". Otherwise the full PAN comes from the
     * reader. An empty number, or for payments an empty track 2 or service code, rejects the call.
     * Otherwise it copies the reader's fields into CardInfo, parses its toString output as JSON
     * and resolves the call with it.
     */
    private void OnCardDataReceived(IMTCardData cardData) {
        Log.i(TAG, "OnCardDataReceived" + cardData);
        if (swipeTransactionPending) {
            swipeTransactionPending = false;
            String cardNumber = "";
            if (isForCardInfo) {
                cardNumber = cardData.getTrack2Masked().replaceAll("[^0-9]", "");
            } else {
                cardNumber = m_scra.getCardPAN();
            }

            if (cardNumber.isEmpty()) {
                String cardtype = isForCardInfo ? "Access Card" : "Credit Card";
                handlingCallBackError(mainPluginCall, "Card Swipe Error (or) Unable to read " + cardtype);
            } else if ((cardData.getTrack2().isEmpty() || cardData.getCardServiceCode().isEmpty()) && !isForCardInfo) {
                handlingCallBackError(mainPluginCall, "Card Swipe Error (or) Unable to read Credit Card");
            } else {
                CardInfo cardInfo = new CardInfo();
                cardInfo.setCardKSN(m_scra.getKSN());
                cardInfo.setCardMagnePrint(m_scra.getMagnePrint());
                cardInfo.setCardMagnePrintStatus(m_scra.getMagnePrintStatus());
                cardInfo.setCardName(m_scra.getCardName());
                cardInfo.setCardNo(cardNumber);
                cardInfo.setCardNoLength(m_scra.getCardPANLength());
                cardInfo.setCardServiceCode(m_scra.getCardServiceCode());
                cardInfo.setCardStatus(m_scra.getCardStatus());
                cardInfo.setCardTrack1(m_scra.getTrack1());
                cardInfo.setCardTrack2(m_scra.getTrack2());
                cardInfo.setCardTrack3(m_scra.getTrack3());
                cardInfo.setDeviceSerial(m_scra.getDeviceSerial());
                cardInfo.setSessionId(m_scra.getSessionID());
                cardInfo.setMaskedCardTrack1(m_scra.getTrack1Masked());
                if (mainPluginCall != null) {
                    try {
                        JSObject resultData = new JSObject(cardInfo.toString());
                        mainPluginCall.resolve(resultData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handlingCallBackError(mainPluginCall, e.getMessage());
                    }
                }

            }
        }
    }

    /**
     * The status code is the third byte of the event: hex characters 4 and 5. For example "01020A"
     * gives "0A", which is "Card holder verification". The data must be at least three bytes long.
     * The text is only logged; no call is settled here.
     */
    protected void OnTransactionStatus(byte[] data) {

        String message = TLVParser.getHexString(data);
        String strStatusCode = message.substring(4, 6);

        final HashMap<String, String> statusCodeMap = new HashMap<String, String>();
        statusCodeMap.put("00", "No transaction in progress");
        statusCodeMap.put("01", "Waiting for user to insert card");
        statusCodeMap.put("02", "Powering up the card");
        statusCodeMap.put("03", "Selecting the application");
        statusCodeMap.put("04", "Waiting user language selection");
        statusCodeMap.put("05", "Waiting user application selection");
        statusCodeMap.put("06", "Initiating application");
        statusCodeMap.put("07", "Reading application data");
        statusCodeMap.put("08", "Offline data authentication");
        statusCodeMap.put("09", "Process restrictions");
        statusCodeMap.put("0A", "Card holder verification");
        statusCodeMap.put("0B", "Terminal risk management");
        statusCodeMap.put("0C", "Terminal action analysiss");
        statusCodeMap.put("0D", "Generating first application cryptogram");
        statusCodeMap.put("0E", "Card action analysis");
        statusCodeMap.put("0F", "Online processing");
        statusCodeMap.put("10", "Waiting online processing response");
        statusCodeMap.put("11", "Waiting online processing response");
        statusCodeMap.put("12", "Transaction error");
        statusCodeMap.put("13", "Card Data Processed");
        statusCodeMap.put("14", "Transaction declined");
        statusCodeMap.put("15", "Transaction canceled by MSR Swipe");

        Log.i(TAG, " OnTransactionStatus:" + statusCodeMap.get(strStatusCode));
    }

    /**
     * For "TRANSACTION TERMINATED" or "PROCESSING ERROR", the message goes out with
     * hasCancelButton false, and showStatusMessage becomes false only once an ARQC has arrived.
     * Any other message goes out with hasCancelButton true and showStatusMessage true. The message
     * is then passed to sendMessageToDisplay.
     */
    protected void OnDisplayMessageRequest(byte[] data) {
        boolean hasCancel = true;
        String message = TLVParser.getTextString(data, 0);
        Log.i(TAG, "OnDisplayMessageRequest...." + message);
        boolean isStatus = false;
        if (message.equals("TRANSACTION TERMINATED") || message.equals("PROCESSING ERROR")) {
            isStatus = true;
            if(isARQCReceived) {
                hasCancel = false;
            }
        }
        sendMessageToDisplay(message, !isStatus, processType, hasCancel);
    }

    /**
     * Builds the EMV sale result from the ARQC TLV data. It sets isARQCReceived first so that
     * OnTransactionResult stops reporting errors for this sale. If the user already cancelled, the
     * payload is ignored and the call stays unsettled. Any exception, including a missing tag
     * value, rejects the call with the exception's message.
     */
    protected void OnARQCReceived(byte[] data) {

        // Only the size is logged; the payload carries card data
        Log.i(TAG, "OnARQCReceived...." + (data != null ? data.length : 0));
        try {
            isARQCReceived = true;
            if (!emvCancelClicked) {
                if (data == null || data.length == 0) {
                    handlingCallBackError(mainPluginCall, "NO DATA RECEIVED");
                } else {
                    List<HashMap<String, String>> tlvData = TLVParser.parseEMVData(data, true, "");
                    // Tag DFDF4D must be present. Its value is later decoded as text to give the
                    // card number.
                    String EMVKSN = TLVParser.getTagValue(tlvData, "DFDF4D");
                    if (EMVKSN == null) {
                        handlingCallBackError(mainPluginCall, "Invalid Card Number.");
                        // The call is nulled after rejecting so that events from the cancelled
                        // transaction cannot settle it again.
                        mainPluginCall = null;
                        if (m_scra != null) {
                            m_scra.cancelTransaction();
                        }
                        return;
                    }
                    String KSNValue = TLVParser.getTagValue(tlvData, "DFDF56");
                    String EncryptValue = TLVParser.getTagValue(tlvData, "DFDF57");
                    String deviceSerial = TLVParser.getTagValue(tlvData, "DFDF25");
                    String emvCardDataTempus = "";
                    // Of all tags, only 5F30 and 5F20 survive the filters and are appended to the
                    // tempus string as tag, a two-digit hex length and the value. The length is
                    // parsed as decimal and printed as hex, so len "26" becomes "1A", and an
                    // unparsable len becomes "00".
                    for (ListIterator<HashMap<String, String>> it = tlvData.listIterator(); it.hasNext(); ) {
                        int tagLength = 0;
                        HashMap<String, String> map = it.next();
                        if (map.get("tag").contains("DF")) {
                            continue;
                        }
                        if (map.get("tag").contains("F8")) {
                            continue;
                        }
                        if (map.get("tag").contains("F9")) {
                            continue;
                        }
                        if (map.get("tag").contains("FA")) {
                            continue;
                        }
                        if (map.get("tag").contains("F7")) {
                            continue;
                        }
                        if (map.get("tag").startsWith("F")) {
                            continue;
                        }
                        if (map.get("tag").startsWith("2")) {
                            continue;
                        }
                        if (!map.get("tag").startsWith("5F")) {
                            continue;
                        }
                        if (map.get("tag").contains("5F30") || map.get("tag").contains("5F20")) {
                            try {
                                tagLength = Integer.parseInt(map.get("len"));
                            } catch (Exception e) {
                                tagLength = 0;
                            }
                            emvCardDataTempus += map.get("tag") + String.format("%02X", tagLength) + map.get("value");
                        }
                    }

                    MagtekEMVCardData MTKEMVData = new MagtekEMVCardData();
                    String CardType = TLVParser.getTagValue(tlvData, "DFDF52");
                    // Maps the reader's card type to an input code: "01" to "2", "05" to "6", "06"
                    // or "08" to "7", and anything else to an empty string. The raw type is kept
                    // beside it.
                    MTKEMVData.setCardInputCode((CardType.equals("01")) ? "2" : ((CardType.equals("05")) ? "6" : ((CardType.equals("06") || CardType.equals("08")) ? "7" : "")));
                    MTKEMVData.setCardInputValue(CardType);
                    if (isTdynamo) {
                        // On tDynamo readers only types 01 and 07 count as MagStripe and 05 and 06
                        // as EMV. Any other type rejects the call and stops without a result.
                        if (CardType.equals("01") || CardType.equals("07")) {
                            MTKEMVData.setPaymentMode("MagStripe");
                        } else if (CardType.equals("05") || CardType.equals("06")) {
                            MTKEMVData.setPaymentMode("EMV");

                        } else {
                            handlingCallBackError(mainPluginCall, "Invalid card type - " + CardType);
                            return;
                        }

                    } else {
                        MTKEMVData.setPaymentMode("EMV");
                    }
                    byte[] ArrayVal = TLVParser.getByteArrayFromHexString(EMVKSN);
                    String CardPANNo = TLVParser.getTextString(ArrayVal, 0);
                    // When the decoded text has "=", only the digits before it are kept, so
                    // "1234=5678" gives "1234". Without "=" the text is used whole.
                    String trimCardPANNo = CardPANNo.contains("=") ? CardPANNo.split("=")[0].replaceAll("[^0-9]", "") : CardPANNo;
                    MTKEMVData.setCardNumber(trimCardPANNo);
                    MTKEMVData.setEncryptedREDData(TLVParser.getHexString(data));
                    MTKEMVData.setEncryptionType(EncryptValue);
                    MTKEMVData.setKsn(KSNValue);
                    MTKEMVData.setNumberOfPaddedBytes("0");
                    MTKEMVData.setEmvCardDataTempus(emvCardDataTempus);
                    MTKEMVData.setEncryptedDataBlockTempus(TLVParser.getTagValue(tlvData, "DFDF59"));
                    MTKEMVData.setDeviceSerial(deviceSerial);
                    MTKEMVData.setDeviceId(deviceId);

                    byte[] CardNamebytes = TLVParser.getByteArrayFromHexString(TLVParser.getTagValue(tlvData, "5F20"));
                    // Any character that is not a letter or digit becomes a space and the ends are
                    // trimmed, so "A/B" becomes "A B".
                    String cardholderName = TLVParser.getTextString(CardNamebytes, 0).replaceAll("[^a-zA-Z0-9]", " ").trim();
                    MTKEMVData.setCardholderName(cardholderName);
                    MTKEMVData.setExpDate(TLVParser.getTagValue(tlvData, "5F24"));
                    MTKEMVData.setProcessType("EMV");
                    // The status listener is signalled before the result is delivered, so the
                    // display flow ends even when mainPluginCall is null.
                    closeSpinner();

                    if (mainPluginCall != null) {
                        JSObject dataObject = new JSObject(MTKEMVData.toString());
                        mainPluginCall.resolve(dataObject);
                    }
                }
            }
        } catch (Exception e) {
            handlingCallBackError(mainPluginCall, e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * The result is matched on its first four hex characters when it has eight or more; shorter
     * results of five to seven characters keep their full length and fall through to the final
     * branch. 0396 sets the clock and asks the user to retry. 038D reports a cancel or failure.
     * 038F cancels during an EMV sale. Any other code found in the table, except 0000, rejects the
     * call.
     */
    private void OnEMVCommandResult(byte[] data) {


        String hexData = TLVParser.getHexString(data);
        if (hexData.length() > 7) {
            hexData = hexData.substring(0, 4);
        }
        if (hexData.equals("0396")) {

            if (m_scra != null) {
                int returnCode = sendSetDateTimeCommand();
                try {
                    // Blocks the thread running this callback for one second after the date/time
                    // command, before the retry rejection.
                    Thread.sleep(1000);
                    closeSpinner();
                    if (mainPluginCall != null)
                        mainPluginCall.reject("Please Try again");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "Date And Time set: " + returnCode);
            }
        } else if (hexData.equals("038D")) {

            if (emvCancelClicked) {
                emvCancelClicked = false;
                handlingCallBackError(mainPluginCall, "Transaction cancelled");
            } else {
                String ErrorMessage = getEMVCommandResult(hexData);
                handlingCallBackError(mainPluginCall, ErrorMessage);
            }

        } else if (hexData.equals("038F")) {

            // 038F is handled only during an EMV sale. With a live call, cancelTransaction
            // resolves it as cancelled, and the retry text is not used.
            if ("EMV".equals(processType)) {
                try {
                    cancelTransaction(mainPluginCall, "Please Try Again", false);
                } catch (Exception exception) {
                    handlingCallBackError(mainPluginCall, exception.getMessage());
                }
            }
        } else {
            String ErrorMessage = getEMVCommandResult(hexData);
            // Codes missing from the table return null and are ignored, as is 0000, which marks a
            // started transaction.
            if (ErrorMessage != null && !hexData.equals("0000")) {
                handlingCallBackError(mainPluginCall, ErrorMessage);
            }
        }
        // Any command result ends the pending start, so a later device response cannot start the
        // sale again.
        if (emvTransactionPending) {
            emvTransactionPending = false;
        }
    }

    /**
     * Before an ARQC, the first three bytes are skipped and the rest is parsed as TLV; the DFDF1A
     * result code picks the message. Any non-empty code rejects the call with its text, even 00
     * "Approved", because card data for a good sale arrives through OnARQCReceived. After an ARQC
     * it only reports a user cancel. In every case the LED is turned off at the end.
     */
    private void OnTransactionResult(byte[] data) {

        final HashMap<String, String> ErrorMsgMap = new HashMap<>();
        if (!isARQCReceived) {
            byte[] TLVData = null;
            String ErrorMessage = null, ErrorCode = null;
            if (data == null || data.length <= 0) {
                emvCancelClicked = false;
                handlingCallBackError(mainPluginCall, "Payment Error - Data null");
                mainPluginCall = null;
                return;
            }
            // Data of three bytes or fewer has no TLV part; for example a 3-byte result gives
            // "READING CARD ERROR".
            if ((data.length - 3) > 0) {
                TLVData = new byte[data.length - 3];
                System.arraycopy(data, 3, TLVData, 0, TLVData.length);
            } else {
                emvCancelClicked = false;
                handlingCallBackError(mainPluginCall, "READING CARD ERROR");
                mainPluginCall = null;
                return;
            }

            List<HashMap<String, String>> tlvData = TLVParser.parseEMVData(TLVData, false, "");

            ErrorCode = TLVParser.getTagValue(tlvData, "DFDF1A");

            ErrorMsgMap.put("00", "Approved");
            ErrorMsgMap.put("01", "Declined");
            ErrorMsgMap.put("02", "Error");
            ErrorMsgMap.put("10", "Cancelled by Host");
            ErrorMsgMap.put("1E", "Manual Selection Cancelled by Host");
            ErrorMsgMap.put("1F", "Manual Selection Timeout");
            ErrorMsgMap.put("21", "Waiting for Card Cancelled by Host");
            ErrorMsgMap.put("22", "Waiting for Card Timeout");
            ErrorMsgMap.put("23", "Cancelled by Card Swipe (MSR Only)");
            ErrorMsgMap.put("FF", "Chip Error");

            ErrorMessage = ErrorMsgMap.get(ErrorCode);

            Log.i(TAG, "OnTransactionResult" + ErrorMessage + ErrorCode);

            if (ErrorCode.length() > 0) {
                // A code that is not in the table, such as "05", is reported as "Unknown Error".
                ErrorMessage = (ErrorMessage != null && ErrorMessage.length() > 0) ? ErrorMessage : "Unknown Error";
                emvCancelClicked = false;
                handlingCallBackError(mainPluginCall, ErrorMessage);
                mainPluginCall = null;
            } else {
                setMSRForTdynamo();
                handlingCallBackError(mainPluginCall, "UNKNOWN ERROR");
                mainPluginCall = null;
            }
        } else {
            if (emvCancelClicked) {
                emvCancelClicked = false;
                if (mainPluginCall != null) {
                    handlingCallBackError(mainPluginCall, "Transaction cancelled");
                    mainPluginCall = null;
                }
            }
        }
        setLED(false);
    }

    /**
     * Only Connected, Disconnected and Error reach the status listener, each with the current
     * retry flag. Other states are only logged.
     */
    private void sendStatusToPOS(MTConnectionState status) {
        Log.i(TAG, "DEVICE STATE----" + status.toString());
        if (status != null) {
            if (deviceStatusPluginCall != null) {
                if (status == MTConnectionState.Connected || status == MTConnectionState.Disconnected || status == MTConnectionState.Error) {
                    JSObject resultData = new JSObject();
                    resultData.put("status", status);
                    resultData.put("retry", isRetry);
                    deviceStatusPluginCall.resolve(resultData);
                }
            }
        }
    }

    /**
     * Builds the extended date/time command. The month, day, hour, minute and second are two
     * lowercase hex digits each, followed by "00" and the year counted from 2008. For example
     * month 12 prints as 0c, hour 23 as 17, and a year 16 past 2008 as 10. Returns 0 when there is
     * no reader.
     */
    private int sendSetDateTimeCommand() {

        Calendar rightNow = Calendar.getInstance();
        int theMonth = rightNow.get(Calendar.MONTH) + 1;
        int theDay = rightNow.get(Calendar.DATE);
        int theHour = rightNow.get(Calendar.HOUR_OF_DAY);
        int theMinute = rightNow.get(Calendar.MINUTE);
        int theSecond = rightNow.get(Calendar.SECOND);
        int theYear = rightNow.get(Calendar.YEAR) - 2008;

        String extDateTime = "030C00180000000000000000000000000000000000"
                + String.format("%1$02x%2$02x%3$02x%4$02x%5$02x00%6$02x",
                theMonth,
                theDay,
                theHour,
                theMinute,
                theSecond,
                theYear);

        int status = 0;

        if (m_scra != null) {
            status = sendExtendedCommand(extDateTime);
        }

        return status;
    }

    /**
     * Clears the pending flags so no late event completes a swipe or starts a sale. With a reader
     * it closes it and leaves the call unsettled; without one it rejects the call with "CLOSED
     * DEVICE". Events the closed reader still posts are not filtered by m_replacedHandler and go
     * through OnDeviceStateChanged.
     */
    public void closeDevice(PluginCall call) {
        isRetry = false;
        swipeTransactionPending = false;
        emvTransactionPending = false;

        if (m_scra != null) {
            m_scra.closeDevice();
            m_scra = null;
            m_scraHandler = null;
        } else {
            handlingCallBackError(call, "CLOSED DEVICE");
        }
    }

    /**
     * deviceId and isDeviceChanged are read with the direct getters, not the defaulting helpers. A
     * changed device, or no connected reader, opens a new reader for the address. If the old
     * reader was connected, it is closed and its handler recorded so its late events are dropped.
     * Otherwise the clock is set and Connected is reported at once.
     */
    public void openDevice(JSObject jsobject, Context context, PluginCall call) throws JSONException {
        processType = "";
        mainPluginCall = call;
        String deviceName = getStringData(jsobject, "deviceName");
        String connectionType = getStringData(jsobject, "connectionType");

        isRetry = getBoolean(jsobject, "retry");
        setConnectionType(deviceName.contains("tDynamo"), connectionType.equals("USB"));
        deviceId = jsobject.getString("deviceId");
        boolean isdeviceChanged = jsobject.getBoolean("isDeviceChanged");
        if (isdeviceChanged || (m_scra == null || !m_scra.isDeviceConnected())) {
            if (m_scra != null && m_scra.isDeviceConnected()) {
                m_replacedHandler = m_scraHandler;
                m_scra.closeDevice();
            }
            m_scraHandler = new Handler(new SCRAHandlerCallback());
            m_scra = new MTSCRA(context, m_scraHandler);
            m_scra.setConnectionType(m_connectionType);
            m_scra.setAddress(deviceId);
            m_scra.setConnectionRetry(true);
            m_scra.openDevice();
        } else {
            sendSetDateTimeCommand();
            sendStatusToPOS(MTConnectionState.Connected);
        }
    }

    /**
     * Reads two hex characters per byte, so "1234" becomes 0x12 0x34. The string must have even
     * length, or charAt throws on the last odd character.
     */
    private byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }

        return data;
    }

    /**
     * With a reader, it cancels and clears buffers, then resolves a non-null call as cancelled; a
     * null call only closes the spinner. Without a reader, the call is rejected with errorMessage.
     * The isEmvCancel flag decides whether a later 038D or transaction result reports "Transaction
     * cancelled".
     */
    public void cancelTransaction(PluginCall call, String errorMessage, boolean isEmvCancel) {
        if (m_scra != null) {
            m_scra.cancelTransaction();
            m_scra.clearBuffers();

            if (call != null) {
                JSObject resultData = new JSObject();
                resultData.put("status", "TRANSACTION CANCELLED");
                call.resolve(resultData);
            } else {
                handlingCallBackError(call, errorMessage);
            }
        } else {
            handlingCallBackError(call, errorMessage);
        }

        swipeTransactionPending = false;
        emvTransactionPending = false;
        emvCancelClicked = isEmvCancel;
    }

    /**
     * Returns "" for a null object or a missing key, so callers can use contains and equals on the
     * result without null checks.
     */
    private String getStringData(JSObject jsobject, String key) {
        return (jsobject != null && jsobject.has(key)) ? jsobject.getString(key) : "";
    }


    /**
     * A missing key reads as false.
     */
    private boolean getBoolean(JSObject jsobject, String key) throws JSONException {
        return (jsobject.has(key) && jsobject.getBoolean(key));
    }

    private int getIntData(JSObject jsobject, String key) throws JSONException {
        return jsobject.getInt(key);
    }

    /**
     * Rejects only a non-null call, but always signals the status listener through closeSpinner,
     * so error paths end the display flow even after mainPluginCall was nulled.
     */
    void handlingCallBackError(PluginCall call, String errorMessage) {
        if (call != null) {
            call.reject(errorMessage, null, null, null);
        }
        closeSpinner();
    }

    /**
     * USB keeps the tDynamo distinction only in cardType. BLE chooses BLEEMVT for tDynamo and
     * BLEEMV otherwise, each with a matching cardType.
     */
    private void setConnectionType(boolean _isTdynamo, boolean isUSB) {
        isTdynamo = _isTdynamo;
        if (isUSB) {
            m_connectionType = MTConnectionType.USB;
            cardType = (_isTdynamo) ? (byte) 0x07 : (byte) 0x02;
        } else {
            if (_isTdynamo) {
                m_connectionType = MTConnectionType.BLEEMVT;
                cardType = 0x07;
            } else {
                m_connectionType = MTConnectionType.BLEEMV;
                cardType = 0x02;
            }
        }
    }

    /**
     * Sends the two mode commands for tDynamo BLE, a different second command for USB, and for
     * BLEEMV only turns the LED on. Each of these commands produces a response that can start a
     * pending EMV sale.
     */
    void setMSRForTdynamo() {
        if (m_connectionType == MTConnectionType.BLEEMVT) {
            sendCommand("580101");
            sendCommand("480101");
        } else if (m_connectionType == MTConnectionType.USB) {
            sendCommand("580101");
            sendCommand("480100");
        } else {
            setLED(true);
        }
    }

    private class SCRAHandlerCallback implements Handler.Callback {
        /**
         * Messages whose target is the handler replaced in openDevice are consumed unhandled.
         * Every other code is cast to the payload type its handler expects. Exceptions are printed
         * and swallowed, and the message is always reported as handled.
         */
        public boolean handleMessage(Message msg) {
            try {
                Log.i(TAG, "SCRAHandlerCallback" + msg.what);
                if (msg.getTarget() == m_replacedHandler) {
                    return true;
                }
                switch (msg.what) {
                    case 0: {
                        MTConnectionState state = (MTConnectionState) msg.obj;
                        OnDeviceStateChanged(state);
                        break;
                    }
                    case 1: {
                        MTCardDataState state = (MTCardDataState) msg.obj;
                        OnCardDataStateChanged(state);
                        break;
                    }
                    case 2: {
                        IMTCardData cardData = (IMTCardData) msg.obj;
                        OnCardDataReceived(cardData);
                        break;
                    }
                    case 3:
                        OnDeviceResponse((String) msg.obj);
                        break;
                    case 200: {
                        byte[] data = (byte[]) msg.obj;
                        OnTransactionStatus(data);
                        break;
                    }
                    case 201: {
                        byte[] data = (byte[]) msg.obj;
                        OnDisplayMessageRequest(data);
                        break;
                    }
                    case 203: {
                        byte[] data = (byte[]) msg.obj;
                        OnARQCReceived(data);
                        break;
                    }
                    case 204: {
                        byte[] data = (byte[]) msg.obj;
                        OnTransactionResult(data);
                        break;
                    }
                    case 205: {
                        byte[] data = (byte[]) msg.obj;
                        OnEMVCommandResult(data);
                        break;
                    }
                    case 206: {
                        String data = (String) msg.obj;
                        OnDeviceExtendedResponse(data);
                        break;
                    }
                    case 1400:
                        Log.i(TAG, "MTBankingEvent.OnDeviceState" + msg.obj);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;

        }
    }

    /**
     * Null or empty messages are dropped. Each message resolves the stored status call, if there
     * is one, with the text, the cancel and status flags, and the current process type.
     */
    void sendMessageToDisplay(String message, boolean hasCancel, String processType, boolean isStatus) {
        if (message != null && message.length() > 0) {
            JSObject resultData = new JSObject();
            resultData.put("status", message);
            resultData.put("hasCancelButton", hasCancel);
            resultData.put("processType", processType);
            resultData.put("showStatusMessage", isStatus);
            if (emvStatusCall != null) {
                emvStatusCall.resolve(resultData);
            }
        }
    }

    /**
     * Rejects the stored status call with an empty message as the end-of-processing signal; it
     * does nothing when no call is stored.
     */
    void closeSpinner() {
        if (emvStatusCall != null) {
            emvStatusCall.reject("");
        }
    }

    /**
     * Stores the call that sendStatusToPOS resolves for each connection state change.
     */
    void getDeviceStatus(PluginCall call) {
        deviceStatusPluginCall = call;
    }

    /**
     * Resets the ARQC and cancel flags and marks an EMV sale as pending, then connects or reuses
     * the reader. The sale is not started here; it starts when the next device response reaches
     * OnDeviceResponse or OnDeviceExtendedResponse. The amount comes from "amountStr" as an int,
     * and a JSONException rejects the call.
     */
    void startEMVTransaction(Context context, JSObject jsobject, PluginCall call) {

        try {
            isARQCReceived = false;
            emvCancelClicked = false;
            Log.i(TAG, "Processing Transaction");
            String deviceName = getStringData(jsobject, "deviceName");
            String connectionType = getStringData(jsobject, "connectionType");

            setConnectionType(deviceName.contains("tDynamo"), connectionType.equals("USB"));

            mainPluginCall = call;
            totalSaleAmount = getIntData(jsobject,"amountStr");
            swipeTransactionPending = false;
            emvTransactionPending = true;
            processType = "EMV";

            deviceId = getStringData(jsobject, "deviceId");
            initializeTransaction(context, deviceId);


        } catch (JSONException e) {
            call.reject(e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Maps four-character command result codes to text. Unknown codes return null, which
     * OnEMVCommandResult treats as nothing to report.
     */
    private String getEMVCommandResult(String strMTStatus) {

        final HashMap<String, String> commandResultMap = new HashMap<String, String>();
        commandResultMap.put("0000", "Success, the transaction process has been started");
        commandResultMap.put("0381", "Failure, DUKPT scheme is not loaded");
        commandResultMap.put("0382", "Failure, DUKPT scheme is loaded but all of its keys have been used");
        commandResultMap.put("0383", "Failure, DUKPT scheme is not loaded (Security Level not 3 or 4)");
        commandResultMap.put("0384", "Invalid Total Transaction Time field");
        commandResultMap.put("0385", "Invalid Card Type field");
        commandResultMap.put("0386", "Invalid Options field");
        commandResultMap.put("0387", "Invalid Amount Authorized field");
        commandResultMap.put("0388", "Invalid Transaction Type field");
        commandResultMap.put("0389", "Invalid Cash Back field");
        commandResultMap.put("038A", "Invalid Transaction Currency Code field");
        commandResultMap.put("038B", "Invalid Selection Status");
        commandResultMap.put("038C", "Invalid Selection Result");
        commandResultMap.put("038D", "Failure, no transaction currently in progress");
        commandResultMap.put("038E", "Invalid Reporting Option");
        commandResultMap.put("038F", "Failure, transaction in progress, card already inserted");
        commandResultMap.put("0390", "Device Has No Keys");
        commandResultMap.put("0391", "Invalid Device Serial Number");
        commandResultMap.put("0392", "Invalid Type of MAC field");
        commandResultMap.put("0393", "Invalid Slot Number field");
        commandResultMap.put("0394", "Invalid Operation field");
        commandResultMap.put("0395", "Invalid Database Selector field");
        commandResultMap.put("0396", "Invalid Date / Time data (Date / Time has not been set yet)");
        commandResultMap.put("0397", "Invalid MAC");
        commandResultMap.put("0398", "No Slots Available");
        commandResultMap.put("0399", "Object Write Protected");
        commandResultMap.put("039B", "Invalid CAPK Checksum");
        commandResultMap.put("039C", "Invalid Configuration Identifier");

        return commandResultMap.get(strMTStatus);
    }
}
