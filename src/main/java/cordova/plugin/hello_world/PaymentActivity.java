/*
 * Drives a card reader through the MTSCRA library and forwards reader events and gateway replies
 * to Cordova callbacks. One shared instance from getInstance holds the reader, its Handler and the
 * flags that link a request to later reader events. initializePayment, processEMV and
 * getCardDetails set those flags, then reuse or open the reader in initializeTransaction. The
 * reader answers through SCRAHandlerCallback, which routes each message by code to an On... method
 * that builds request data or an error for callbackContext; sendMessageToDisplay and closeSpinner
 * talk to a separate status callback. The remaining public methods post XML bodies with OkHttp and
 * hand the reply text, or an error, to the callback passed in.
 */
package cordova.plugin.hello_world;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cyvivel.cardreader.TLVParser;
import com.google.gson.Gson;
import com.magtek.mobile.android.mtlib.IMTCardData;
import com.magtek.mobile.android.mtlib.MTCardDataState;
import com.magtek.mobile.android.mtlib.MTConnectionState;
import com.magtek.mobile.android.mtlib.MTConnectionType;
import com.magtek.mobile.android.mtlib.MTDeviceConstants;
import com.magtek.mobile.android.mtlib.MTSCRA;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity {
    /**
     * Set by setConnectionType on each request and starts as BLEEMVT. It selects the MTSCRA link
     * type and decides which branches setMSRForTdynamo and OnDeviceStateChanged take.
     */
    private MTConnectionType m_connectionType = MTConnectionType.BLEEMVT;
    private static final String TAG = "PaymentActivity:";
    /**
     * Set by processEMV. The first device response or extended response seen while it is true
     * clears it and starts the chip transaction, so a chip read begins only after the reader has
     * answered a command. Command results, cancel and close also clear it.
     */
    private boolean emvTransactionPending = false;
    /**
     * Callback of the request now in progress. Every new request overwrites it, and several
     * terminal error paths set it to null so later reader events of the same transaction cannot
     * answer it again.
     */
    private CallbackContext callbackContext;
    /**
     * Status listener registered by getEMVProcessStatus. Display messages go to it as successes,
     * and closeSpinner sends it an empty error.
     */
    private CallbackContext emvStatusCallback;
    /**
     * Handler given to the current MTSCRA. Each new reader gets a new one, and the field is
     * cleared whenever the reader is dropped.
     */
    private Handler m_scraHandler;
    /**
     * This is the handler of a reader that openDevice closed and replaced. Its late events are
     * ignored.
     */
    private Handler m_replacedHandler;
    /**
     * Null until a request creates a reader, and null again after a disconnect, a device error or
     * closeDevice with isForClose set.
     */
    private MTSCRA m_scra;
    /**
     * Set false by sendSaleRequest and getCardDetailsForLPG, and true by sendEmvSaleRequest.
     */
    boolean isEMV = false;
    /**
     * Holds "Swipe", "EMV", or the empty string set by openDevice. OnDeviceStateChanged sets the
     * MSR mode only for "Swipe", OnEMVCommandResult cancels only for "EMV", and display messages
     * carry the value to the status listener.
     */
    private String processType;
    /**
     * Cleared when processEMV starts and set as soon as an ARQC event arrives. Once it is set,
     * OnTransactionResult treats the result as already handled unless the user cancelled.
     */
    private boolean isARQCReceived;
    /**
     * Request details from the last payment call. They feed the sale XML builders and supply the
     * gateway and process type when a swipe reply is parsed.
     */
    private MagtekCheck checkEntity;
    /**
     * Sale amount parsed in processEMV. processEMVTransaction writes it as twelve decimal digits
     * packed two per byte.
     */
    private int totalSaleAmount = 0;
    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static PaymentActivity INSTANCE;
    /**
     * True for getCardDetails and false for initializePayment. It decides whether a swipe returns
     * raw card fields or sale request data.
     */
    boolean isForGetCardNumber = false;
    /**
     * Set by swipe requests and cleared by the first card data event, so only one swipe is handled
     * per request. processEMV, cancelTransaction and closeDevice also clear it.
     */
    private boolean swipeTransactionPending = false;
    private int emvErrorCount = 0;
    /**
     * Takes its value from cancelTransaction's flag. While set, ARQC events are dropped, and later
     * command results and transaction results report "Transaction cancelled". It is cleared once
     * the cancel has been reported.
     */
    private boolean emvCancelClicked;
    /**
     * Connection-status listener from getDeviceStatus. sendStatusToPOS sends it only Connected,
     * Disconnected and Error.
     */
    private CallbackContext deviceStatus;
    /**
     * Set together with the connection type: 7 when isTdynamo is true, otherwise 2. It is passed
     * as the second argument of startTransaction.
     */
    private byte cardType;

    /**
     * Returns the one shared instance, creating it on first use. Every caller therefore shares the
     * reader, the flags and the callbacks held in its fields.
     */
    public static PaymentActivity getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PaymentActivity();
        }
        return INSTANCE;
    }

    /**
     * Stores the status listener. It stays in place until replaced and receives display messages
     * and spinner-close signals for every later transaction.
     */
    void getEMVProcessStatus(CallbackContext statusCallBack) {
        emvStatusCallback = statusCallBack;
    }

    /**
     * Starts a swipe sale. It records the request, sets the link and card type, marks a swipe as
     * pending and clears any earlier cancel, then reuses or opens the reader. The later card data
     * event turns the swipe into sale request data for this callback.
     */
    void initializePayment(Context cordovaContext, MagtekCheck cordovaArgs, CallbackContext callbackContext) {
        Log.i(TAG, "Plugin initialized... ");
        checkEntity = cordovaArgs;
        boolean isTdynamo = cordovaArgs.isTdynamo;
        // connectionType must not be null; any value other than "USB" selects a Bluetooth link.
        boolean isUSBDevice = cordovaArgs.connectionType.equals("USB");
        setConnectionType(isTdynamo, isUSBDevice);
        this.callbackContext = callbackContext;
        isForGetCardNumber = false;
        swipeTransactionPending = true;
        processType = "Swipe";
        emvCancelClicked = false;
        initializeTransaction(cordovaContext, cordovaArgs.deviceId);
    }

    /**
     * Starts a chip sale. isARQCReceived and emvCancelClicked are reset so that events left over
     * from an earlier transaction are not taken for this one. The transaction itself starts only
     * once the reader answers a command.
     */
    public void processEMV(Context cordovaContext, MagtekCheck cordovaArgs, CallbackContext callbackContext) {
        isARQCReceived = false;
        emvCancelClicked = false;
        checkEntity = cordovaArgs;
        Log.i(TAG, "processEMV: Emv first callback ....");
        boolean isTdynamo = cordovaArgs.isTdynamo;
        boolean isUSBDevice = cordovaArgs.connectionType.equals("USB");
        setConnectionType(isTdynamo, isUSBDevice);
        this.callbackContext = callbackContext;
        // Integer.parseInt throws NumberFormatException for an empty or non-numeric amount, before
        // the pending flags below change; that exception is not caught in this method.
        this.totalSaleAmount = Integer.parseInt(cordovaArgs.totalSaleAmountStr);
        swipeTransactionPending = false;
        emvTransactionPending = true;
        processType = "EMV";
        initializeTransaction(cordovaContext, cordovaArgs.deviceId);
    }

    /**
     * Reuses a connected reader or builds a new one. With a connected reader it resets the MSR
     * settings and reports Connected at once; the reply to those commands can start a pending chip
     * sale. Otherwise a new Handler and MTSCRA are made and openDevice runs, and the connection
     * result arrives later as a state-change message handled by OnDeviceStateChanged.
     */
    void initializeTransaction(Context cordovaContext, String deviceId) {
        if (m_scra != null) {
            m_scra.clearBuffers();
        }
       
        if (m_scra != null && m_scra.isDeviceConnected()) {
            m_scra.clearBuffers();
            setMSRForTdynamo();
            sendStatusToPOS(MTConnectionState.Connected);
        } else if (m_scra == null || !m_scra.isDeviceConnected()) {
            // SCRAHandlerCallback keeps no state of its own and reads this object's fields, so a
            // fresh instance per reader is enough.
            m_scraHandler = new Handler(new SCRAHandlerCallback());
            m_scra = new MTSCRA(cordovaContext, m_scraHandler);
            m_scra.clearBuffers();
            m_scra.setConnectionType(m_connectionType);
            m_scra.setAddress(deviceId);
            m_scra.setConnectionRetry(true);
            // Connection progress is reported asynchronously through the handler, not by a return
            // value.
            m_scra.openDevice();
        }
    }

    /**
     * Starts the chip read with the saved amount and cardType. If the reader is not connected, it
     * clears the pending flag and reports "Device Not Connected".
     */
    void processEMVTransaction() {
        if (m_scra.isDeviceConnected()) {
            if (m_scra != null) {
                // The amount becomes twelve zero-padded decimal digits, then two digits per byte:
                // 1234 gives "000000001234" and then the six bytes 00 00 00 00 12 34.
                String amountStr = String.format(Locale.US, "%012d", totalSaleAmount);
                byte[] byTransAmount = hexStringToByteArray(amountStr);
                byte[] byTransCatCode = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                byte[] byCashBack = {0x08, 0x40};
                Log.i(TAG, "EMV startTransaction called");
                // Apart from the amount and cardType, every argument is a fixed value passed
                // unchanged on each transaction.
                m_scra.startTransaction((byte) 0x78,
                        cardType,
                        (byte) 0x80,
                        byTransAmount,
                        (byte) 0x00,
                        byTransCatCode,
                        byCashBack,
                        (byte) 0x02);
            }
        } else {
            emvTransactionPending = false;
            handlingCallBackError(callbackContext, "Device Not Connected");
        }
    }

    /**
     * Reads one card for its number rather than for a sale. isForGetCardNumber makes
     * OnCardDataReceived return the masked track digits and raw reader fields instead of sale
     * request data. Unlike initializePayment, it leaves checkEntity and emvCancelClicked as they
     * were.
     */
    void getCardDetails(Context cordovaContext, String deviceId, CallbackContext callback, boolean isTdynamo, String connectionType) {
        Log.i(TAG, "Plugin initialized for GET CARD DETAILS... ");
        boolean isUSBDevice = connectionType.equals("USB");
        setConnectionType(isTdynamo, isUSBDevice);
        callbackContext = callback;
        isForGetCardNumber = true;
        swipeTransactionPending = true;
        processType = "Swipe";
        initializeTransaction(cordovaContext, deviceId);
    }

    /*MTSCRA class Method calls
      ---------------------------------------------------------------------------------------------------//
    */

    private void setLED(boolean isOn) {
        // Sends the fixed LED-on or LED-off command and does nothing without a reader. The chip
        // flow turns the LED on after connecting and off after each transaction result.
        if (m_scra != null) {
            if (isOn) {
                m_scra.sendCommandToDevice(MTDeviceConstants.SCRA_DEVICE_COMMAND_STRING_SET_LED_ON);
            } else {
                m_scra.sendCommandToDevice(MTDeviceConstants.SCRA_DEVICE_COMMAND_STRING_SET_LED_OFF);
            }
        }
    }

    private void sendCommand(String command) {
        // Sends a raw command string; without a reader nothing is sent.
        if (m_scra != null) {
            m_scra.sendCommandToDevice(command);
        }
    }

    /**
     * Returns MTSCRA's result for the extended command, or 9 when no reader exists. The only
     * caller in this class passes the value on to a log line.
     */
    private int sendExtendedCommand(String command) {
        if (m_scra != null) {
            return m_scra.sendExtendedCommand(command);
        }
        return 9;
    }

    /*  MTSCRA class Callback responses
        ---------------------------------------------------------------------------------------------------//
    */
    protected void OnDeviceResponse(String data) {
        // Reply to a plain command. While a chip sale is pending, the first reply clears the flag
        // before starting the transaction, so later replies do not start it a second time.
        Log.i(TAG, data);
        if (emvTransactionPending) {
            emvTransactionPending = false;
            processEMVTransaction();
        }
    }

    /**
     * Same as OnDeviceResponse but for extended-command replies, such as the one to the date and
     * time command. Either kind of reply can start a pending chip sale.
     */
    void OnDeviceExtendedResponse(String data) {
        if (emvTransactionPending) {
            emvTransactionPending = false;
            processEMVTransaction();
        }
    }

    private void OnCardDataStateChanged(MTCardDataState state) {
        // Every card data state currently falls through without any action.
        switch (state) {
            case DataNotReady: {
                break;
            }
            case DataReady: {
                break;
            }
            case WaitingForData: {
                break;
            }
            case DataCorrupted:
                break;
            default: {
                break;
            }
        }
    }

    /**
     * Reports the new state to the status listener, then reacts. Disconnected drops the reader and
     * fails the current request. Connected prepares the reader. Error fails the request and closes
     * the reader. Other states have no effect here.
     */
    private void OnDeviceStateChanged(MTConnectionState connectionState) {
        sendStatusToPOS(connectionState);
        switch (connectionState) {
            case Disconnected:
                if (m_scra != null) {
                    // Dropping the reference makes the next request build and open a new reader in
                    // initializeTransaction or openDevice.
                    m_scra = null;
                    m_scraHandler = null;
                }
                handlingCallBackError(callbackContext, "Device disconnected");
                break;
            case Connected:
                // For a pending chip sale only the LED command is sent; the next device response
                // or extended response then starts the transaction.
                if (emvTransactionPending) {
                    setLED(true);
                } else {
                    // Only the BLEEMVT link gets its MSR mode set for a swipe and its clock set on
                    // a new connection. USB and BLEEMV connections take no action in this branch.
                    if (m_connectionType == MTConnectionType.BLEEMVT && !emvTransactionPending) {
                        if (processType.equals("Swipe")) {
                            setMSRForTdynamo();//MSR for tDynamo in Initial connection
                        }
                        sendSetDateTimeCommand();
                    }
                }
                break;
            case Error: {
                // The request is failed first; the reader is then cleared, closed and dropped so
                // that the next request opens a new one.
                handlingCallBackError(callbackContext, "Device Error");
                if (m_scra != null) {
                    m_scra.clearBuffers();
                    m_scra.closeDevice();
                    m_scra = null;
                    m_scraHandler = null;
                }
                break;
            }
        }
    }

    /**
     * Forwards only Connected, Disconnected and Error, as the enum name such as "Connected".
     * Nothing is sent when no listener is registered.
     */
    private void sendStatusToPOS(MTConnectionState connectionState) {
        if (connectionState != null && deviceStatus != null){
            if(connectionState == MTConnectionState.Connected || connectionState==MTConnectionState.Disconnected || connectionState == MTConnectionState.Error){
                deviceStatus.success(String.valueOf(connectionState));
            }
        }
    }

    /**
     * Handles swiped card data once per pending swipe. The card number comes from masked track 2
     * for a card-number read, or from the reader's PAN for a sale; an empty number fails the
     * request. Otherwise the reader fields are copied into an MscraObj. A sale turns them into a
     * CardInfo and sale request data, while a card-number read returns the MscraObj as JSON text.
     */
    private void OnCardDataReceived(IMTCardData cardData) {
        Log.i(TAG, "OnCardDataReceived"+cardData);
        if (swipeTransactionPending) {
           
            // Cleared before the card is read, so another swipe before the next request is
            // ignored.
            swipeTransactionPending = false;
            String cardNO;
            if (isForGetCardNumber) {
                // All non-digits are removed, so mask characters and field separators vanish and
                // the digits on either side are joined.
                cardNO = cardData.getTrack2Masked().replaceAll("[^0-9]", "");
            } else {
                cardNO = m_scra.getCardPAN();
            }
           
            if ((cardNO.isEmpty())) {
                
                String paymentType = isForGetCardNumber ? "Access Card" : "Credit Card";
                handlingCallBackError(callbackContext, "Card Swipe Error (or) Unable to read" + paymentType);
            } else if (!cardData.getTrack2().isEmpty() && !cardData.getCardServiceCode().isEmpty() || isForGetCardNumber) {
               
                // Reached when track 2 and the service code are both non-empty, or always for a
                // card-number read, because && binds tighter than || in the test above.
                MscraObj mscraObj = new MscraObj();
                mscraObj.setKSN(m_scra.getKSN());
                mscraObj.setMagnePrint(m_scra.getMagnePrint());
                mscraObj.setMagnePrintStatus(m_scra.getMagnePrintStatus());
                mscraObj.setCardName(m_scra.getCardName());
                mscraObj.setCardPAN(cardNO);
                mscraObj.setCardPANLength(cardNO.length());
                mscraObj.setCardServiceCode(m_scra.getCardServiceCode());
                mscraObj.setCardStatus(m_scra.getCardStatus());
                mscraObj.setTrack1(m_scra.getTrack1());
                mscraObj.setTrack2(m_scra.getTrack2());
                mscraObj.setTrack3(m_scra.getTrack3());
                mscraObj.setDeviceSerial(m_scra.getDeviceSerial());
                mscraObj.setTrackDecodeStatus(m_scra.getTrackDecodeStatus());
                mscraObj.setSDKVersion(m_scra.getSDKVersion());
                mscraObj.setBatteryLevel(m_scra.getBatteryLevel());
                mscraObj.setMaskedCardTrack1(m_scra.getTrack1Masked());
                mscraObj.setSessionId(m_scra.getSessionID());
                // Gson serialises the MscraObj; only the card-number path sends this string, under
                // the key "success".
                String result = new Gson().toJson(mscraObj);
        
                JSONObject response = new JSONObject();
                try {
                    if (!isForGetCardNumber) {
                        // On the sale path the reply is the object from getSwipeRequestData: the
                        // saleRequest XML, processType "Swipe", and the card data as JSON.
                        CardInfo cardinfo = getCardInfo(mscraObj);
                        JSONObject json = getSwipeRequestData(cardinfo, checkEntity);
                        if (callbackContext != null) {
                            callbackContext.success(json);
                        }
                    } else {
                        response.put("success", result);
                        response.put("processType", "Swipe");
                        if (callbackContext != null) {
                            callbackContext.success(response);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                handlingCallBackError(callbackContext, "Card Swipe Error (or) Unable to read Credit Card");
            }
        }
    }

    /**
     * Logs the reader's transaction progress. The status code is the third byte, taken as hex
     * characters 4 and 5, so data 00 00 0F gives "0F" and is logged as "Online processing". A code
     * missing from the table is logged as null. Nothing is sent to any callback.
     */
    protected void OnTransactionStatus(byte[] data) {
        String statusCode = TLVParser.getHexString(data).substring(4, 6);
        HashMap<String, String> statusMap = new HashMap<>();
        statusMap.put("00", "No transaction in progress");
        statusMap.put("01", "Waiting for user to insert card");
        statusMap.put("02", "Powering up the card");
        statusMap.put("03", "Selecting the application");
        statusMap.put("04", "Waiting user language selection");
        statusMap.put("05", "Waiting user application selection");
        statusMap.put("06", "Initiating application");
        statusMap.put("07", "Reading application data");
        statusMap.put("08", "Offline data authentication");
        statusMap.put("09", "Process restrictions");
        statusMap.put("0A", "Card holder verification");
        statusMap.put("0B", "Terminal risk management");
        statusMap.put("0C", "Terminal action analysiss");
        statusMap.put("0D", "Generating first application cryptogram");
        statusMap.put("0E", "Card action analysis");
        statusMap.put("0F", "Online processing");
        statusMap.put("10", "Waiting online processing response");
        statusMap.put("11", "Waiting online processing response");
        statusMap.put("12", "Transaction error");
        statusMap.put("13", "Card Data Processed");
        statusMap.put("14", "Transaction declined");
        statusMap.put("15", "Transaction canceled by MSR Swipe");
        statusCode = statusMap.get(statusCode);
        String status = " OnTransactionStatus:" + statusCode;
        Log.i(TAG, status);

    }

    protected void OnDisplayMessageRequest(byte[] data) {
        // Reads the message text from the start of the data and forwards it to the status
        // listener. A cancel button is offered for every message except exactly "TRANSACTION
        // TERMINATED".
        String statusData = TLVParser.getTextString(data, 0);
        Log.i(TAG, "OnDisplayMessageRequest...." + statusData);
        sendMessageToDisplay(statusData, !statusData.equals("TRANSACTION TERMINATED"),processType);

    }

    /**
     * Handles the ARQC block of a chip read. It takes the card data, ksn, encryption type and
     * device serial from the parsed tags and builds a MagtekEMVCardData. getEMVRequestData turns
     * that into sale request data, which goes to the request callback after the status spinner is
     * closed. Any exception is reported as an error carrying its message.
     */
    protected void OnARQCReceived(byte[] byTags) {
        Log.i(TAG, "OnARQCReceived.... length " + (byTags != null ? byTags.length : 0));
        try {
            // Set before the cancel check, so OnTransactionResult skips its error reporting for
            // this transaction even when the ARQC itself is dropped.
            isARQCReceived = true;
            // After a user cancel the ARQC is dropped; the pending cancel is reported later by
            // OnTransactionResult or OnEMVCommandResult.
            if (emvCancelClicked) {
                return;
            }
            if (byTags != null && byTags.length != 0) {
                List<HashMap<String, String>> data = TLVParser.parseEMVData(byTags, true, "");

                String encryptedCardData = TLVParser.getTagValue(data, "DFDF4D");
                // Without the DFDF4D value no card number can be formed. The request fails, the
                // callback is dropped so that later events cannot answer it, and the reader's
                // transaction is cancelled.
                if(encryptedCardData == null){
                    handlingCallBackError(callbackContext, "Invalid Card Number.");
                    callbackContext = null;
                    if(m_scra != null)
                        m_scra.cancelTransaction();
                    return;
                }
                String ksn = TLVParser.getTagValue(data, "DFDF56");
                String encryptionType = TLVParser.getTagValue(data, "DFDF57");
                TLVParser.getByteArrayFromHexString(encryptionType);
                String DeviceSerial = TLVParser.getTagValue(data, "DFDF25");
                TLVParser.getByteArrayFromHexString(DeviceSerial);
                ListIterator<HashMap<String, String>> iterator = data.listIterator();
                String emvCardDataTempusTags = "";

                while (iterator.hasNext()) {
                    HashMap<String, String> hmpTemp = iterator.next();
                    // Of all parsed tags, this keeps only those that start with 5F, contain 5F30
                    // or 5F20, and contain none of DF, F7, F8, F9 or FA. Each kept tag is appended
                    // as tag, length and value.
                    if (!(hmpTemp.get("tag").contains("DF") || hmpTemp.get("tag").contains("F8") || hmpTemp.get("tag").contains("F9") || hmpTemp.get("tag").contains("FA")) && !(hmpTemp.get("tag").contains("F7") || hmpTemp.get("tag").startsWith("F") || hmpTemp.get("tag").startsWith("2")) && hmpTemp.get("tag").startsWith("5F") && (hmpTemp.get("tag").contains("5F30") || hmpTemp.get("tag").contains("5F20"))) {
                        int length = 0;
                        try{
                            // len is parsed as a decimal number and written back as two uppercase
                            // hex digits, so 26 becomes "1A". A length that fails to parse is
                            // written as "00".
                            length = Integer.parseInt(hmpTemp.get("len"));
                        }catch(Exception e){
                        
                        }
                        
                        emvCardDataTempusTags = emvCardDataTempusTags + hmpTemp.get("tag") + String.format("%02X", length) + hmpTemp.get("value");
                    }
                }


                String numberOfPaddedBytes = "0";
                final MagtekEMVCardData magtekEMVCardDataFromBLEObject = new MagtekEMVCardData();
                byte[] encryptedCardDataTrackArray = TLVParser.getByteArrayFromHexString(encryptedCardData);
                // The DFDF4D value is hex-decoded and read as text. If it holds "=", the digits
                // before the first "=" become the card number, so ";1234=5678" yields "1234";
                // otherwise the whole text is used unchanged.
                String encryptedCardDataTrackString = TLVParser.getTextString(encryptedCardDataTrackArray, 0);
               
                if (encryptedCardDataTrackString.contains("=")) {
                    String track2Masked = encryptedCardDataTrackString.split("=")[0];
                    track2Masked = track2Masked.replaceAll("[^0-9]", "");
                    magtekEMVCardDataFromBLEObject.setCardNumber(track2Masked);
                } else {
                    magtekEMVCardDataFromBLEObject.setCardNumber(encryptedCardDataTrackString);
                }
                // The encrypted data field holds the whole ARQC block as hex, not only the DFDF4D
                // value.
                String tempEncryptedCardDataTrackString = TLVParser.getHexString(byTags);
                magtekEMVCardDataFromBLEObject.encryptedREDData = tempEncryptedCardDataTrackString;

                magtekEMVCardDataFromBLEObject.encryptionType = encryptionType;
                magtekEMVCardDataFromBLEObject.ksn = ksn;
                magtekEMVCardDataFromBLEObject.numberOfPaddedBytes = numberOfPaddedBytes;
                magtekEMVCardDataFromBLEObject.emvCardDataTempus = emvCardDataTempusTags;
                magtekEMVCardDataFromBLEObject.encryptedDataBlockTempus = TLVParser.getTagValue(data, "DFDF59");
                magtekEMVCardDataFromBLEObject.deviceSerial = DeviceSerial;

                // Over BLEEMVT, a DFDF53 value of "00" marks a chip read and any other value marks
                // magnetic stripe; other links always report EMV. If the tag is missing, the
                // equals call throws and the catch below reports the exception message.
                String tranStatus = TLVParser.getTagValue(data, "DFDF53");
                if (m_connectionType == MTConnectionType.BLEEMVT) {
                    if (tranStatus.equals("00")) {
                        magtekEMVCardDataFromBLEObject.paymentMode = "EMV";
                    } else {
                        magtekEMVCardDataFromBLEObject.paymentMode = "MagStripe";
                    }
                } else {
                    magtekEMVCardDataFromBLEObject.paymentMode = "EMV";
                }

                String cardholderTag = TLVParser.getTagValue(data, "5F20");//Card holder Name tag
                byte[] cardholderByte = TLVParser.getByteArrayFromHexString(cardholderTag);
                // The cardholder name bytes become text; every character other than a letter or
                // digit becomes a space, and the ends are trimmed.
                magtekEMVCardDataFromBLEObject.cardholderName = TLVParser.getTextString(cardholderByte, 0).replaceAll("[^a-zA-Z0-9]", " ").trim();

                magtekEMVCardDataFromBLEObject.expDate = TLVParser.getTagValue(data, "5F24");
                JSONObject response = getEMVRequestData(magtekEMVCardDataFromBLEObject, checkEntity);
                // The status spinner is closed before the sale data is passed to the request
                // callback.
                closeSpinner();
                if (callbackContext != null) {
                    callbackContext.success(response);
                }
            } else {
                handlingCallBackError(callbackContext, "NO DATA RECEIVED");
            }
        } catch (Exception e) {
            handlingCallBackError(callbackContext, e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Acts on the result of an EMV command by comparing its leading hex with three fixed codes.
     * "0396" sets the reader clock, waits one second and asks the user to try again. "038D" fails
     * the request as cancelled after a user cancel, and otherwise with the code itself. "038F"
     * cancels a pending chip sale. Every result clears the pending flag at the end.
     */
    private void OnEMVCommandResult(byte[] commandResult) {

        String result = TLVParser.getHexString(commandResult);
        // Results of eight or more hex characters are cut to their first four; shorter ones are
        // compared whole, so a two-byte result "038D" still matches.
        if (result.length() > 7)
            result = result.substring(0, 4);
        if (result.equals("0396")) {
            if (m_scra != null) {
                int retVal = sendSetDateTimeCommand();
                try {
                    // Thread.sleep blocks the thread running the handler for one second before the
                    // spinner closes and the error is sent.
                    Thread.sleep(1000);
                    closeSpinner();
                    if (callbackContext != null) {
                        callbackContext.error("Please Try again");
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Log.i(TAG, "Date And Time set: " + retVal);
            }
        } else if(result.equals("038D")){
        
            if(emvCancelClicked){
                emvCancelClicked = false;
                handlingCallBackError(callbackContext,"Transaction cancelled");
            }else{
                handlingCallBackError(callbackContext,result);
            }
                
           
        } else if(result.equals("038F")){
            if("EMV".equals(processType)){
               
                try {
                    // cancelTransaction cancels the reader and sends "Please Try Again" to the
                    // callback; passing false leaves emvCancelClicked cleared.
                    cancelTransaction(callbackContext, "Please Try Again", false);
                }catch (Exception e){
                    handlingCallBackError(callbackContext, e.getMessage());
                }
            }
        }

        if (emvTransactionPending) {
            emvTransactionPending = false;
        }

    }

    /**
     * Copies the reader fields that request building needs from the MscraObj into a CardInfo.
     * Battery level, decode status, SDK version and masked track 1 are not carried over.
     */
    private CardInfo getCardInfo(MscraObj mscraObj) {
        CardInfo cardinfo = new CardInfo();
        cardinfo.setCardKSN(mscraObj.getKSN());
        cardinfo.setCardMagnePrint(mscraObj.getMagnePrint());
        cardinfo.setCardMagnePrintStatus(mscraObj.getMagnePrintStatus());
        cardinfo.setCardName(mscraObj.getCardName());
        cardinfo.setCardNo(mscraObj.getCardPAN());
        cardinfo.setCardNoLength(mscraObj.getCardPANLength());
        cardinfo.setCardServiceCode(mscraObj.getCardServiceCode());
        cardinfo.setCardStatus(mscraObj.getCardStatus());
        cardinfo.setCardTrack1(mscraObj.getTrack1());
        cardinfo.setCardTrack2(mscraObj.getTrack2());
        cardinfo.setCardTrack3(mscraObj.getTrack3());
        cardinfo.setDeviceSerial(mscraObj.getDeviceSerial());
        cardinfo.setSessionId(mscraObj.getSessionId());
        return cardinfo;
    }

    /*Tempus API Calls
        ----------------------------------------------------------------------------------------------------------------------//
    */
    public void sendSaleRequest(String saleRequest, final CallbackContext swipeCallBack, String saleRequestStr, String Tempus_Request, final String gatewayUrl) {
        // Posts the swipe sale. An empty Tempus_Request sends saleRequest to the fixed gateway
        // endpoint with the swipe SOAP action. Otherwise Tempus_Request goes to gatewayUrl, or to
        // a fixed default when gatewayUrl is empty. This client keeps OkHttp's default timeouts,
        // unlike the 30-second ones in voidPayment and the later calls.
        Log.i(TAG, "sendSaleRequest: Swipe Third request called..");
        isEMV = false;
        OkHttpClient client = new OkHttpClient();
        Request request;
        MediaType mediaType = MediaType.parse("text/xml");
        if (Tempus_Request.equals("")) {
            RequestBody body = RequestBody.create(mediaType, saleRequest);
            request = new Request.Builder()
                    .url("https://mppg.magensa.net/v3/MPPGv3Service.svc")
                    .post(body)
                    .addHeader("content-type", "text/xml")
                    .addHeader("soapaction", "http://www.magensa.net/MPPGv3/IMPPGv3Service/ProcessCardSwipe")
                    .addHeader("cache-control", "no-cache")
                    .build();
        } else {
            String customUrl = gatewayUrl;
            if (gatewayUrl.equals("")) {
                customUrl = "https://qa1.gateway.example/PPSAPI";
            }
            RequestBody body = RequestBody.create(mediaType, Tempus_Request);
            request = new Request.Builder()
                    .url(customUrl)
                    .post(body)
                    .addHeader("content-type", "text/xml")
                    .addHeader("cache-control", "no-cache")
                    .build();
        }
        // enqueue returns at once; OkHttp runs onFailure or onResponse later on its own worker
        // thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                Log.i(TAG, "onFailure: Swipe Failure..");
                handlingCallBackError(swipeCallBack, e.getMessage());
                closeSpinner();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    Log.i(TAG, "onResponse: successful SWIPE response");
                    String success;
                    try {
                        success = getResponseFromAPI(response);
                    } catch (IOException e) {
                        // An error while reading the body is handled the same way as a network
                        // failure.
                        onFailure(call, e);
                        return;
                    }
                    try {
                        // The last argument tells sendSwipeResponseToPOS whether the reply skips
                        // XML parsing.
                        sendSwipeResponseToPOS(success, swipeCallBack, saleRequestStr, "Swipe", !Tempus_Request.equals(""));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        swipeCallBack.error("Server error");
                        closeSpinner();
                    }


                } else {
                    response.close();
                    Log.i(TAG, "onResponse: Magtech server error");
                    handlingCallBackError(swipeCallBack, "Server error");
                    closeSpinner();
                }
            }
        });
    }

    /**
     * Reads the whole body line by line and adds "\n" after each line. The text therefore always
     * ends with a newline when the body is non-empty, and every line ending becomes "\n". Bytes
     * are decoded with the platform default charset.
     */
    private String getResponseFromAPI(Response response) throws IOException {
        InputStream in = response.body().byteStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder out = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            out.append(line).append('\n');
        }
        return out.toString();
    }

    /**
     * Wraps a gateway reply for the plugin caller. For non-Tempus replies, MagtekXMLParser turns
     * the XML into "data", and its transactionMessage, if present, is kept as fallback error text.
     * For Tempus replies data stays null, and JSONObject.put with a null value leaves the key out.
     * A null callback means nothing is sent.
     */
    private void sendSwipeResponseToPOS(String response, CallbackContext swipeCallBack, String saleRequestJson, String processType,Boolean isTempus) throws JSONException {
        JSONObject result = new JSONObject();
        if (swipeCallBack != null) {
            JSONObject responseObjectFormatted = null;
            MagtekXMLParser xmlParser = new MagtekXMLParser();
            String paymentGatWay = "";
            String processTypeStr = "";
            String Msg = "";
            if(!isTempus) {
                // checkEntity may be null here, in which case the gateway and process type default
                // to empty strings.
                paymentGatWay = checkEntity != null ? checkEntity.paymentGateWay : "";
                processTypeStr = checkEntity != null ? checkEntity.processType : "";
                responseObjectFormatted = xmlParser.parseXMLResponseForMagtek(response, processType, paymentGatWay, saleRequestJson, processTypeStr);
                if(responseObjectFormatted.has("transactionMessage")){
                    Msg = responseObjectFormatted.getString("transactionMessage");
                }
            }
            try {
                result.put("response", response);
                result.put("cardData", saleRequestJson);
                result.put("processType", processType);
                result.put("data", responseObjectFormatted);
                result.put("isTempus",isTempus);
                swipeCallBack.success(result);
                closeSpinner();


            } catch (JSONException e) {
                // The callback receives an error only when one of the puts fails; it then carries
                // the parsed transaction message or an empty string.
                swipeCallBack.error(Msg);
                closeSpinner();
            }
        }
    }

    /**
     * Reads the body and passes the text to sendResponseBackToPOS; a read error goes to the
     * callback as an error. With a null callback the body is still read but nothing is sent.
     */
    private void parseResponse(Response response, CallbackContext captureCallBack) throws IOException {
        Log.i(TAG, "parseResponse: Success callback");
        String todolistString;
        try {
            todolistString = getResponseFromAPI(response);
        } catch (IOException e) {
            handlingCallBackError(captureCallBack, e.getMessage());
            return;
        }
        if (captureCallBack != null) {
            sendResponseBackToPOS(todolistString, captureCallBack);
        }
    }

    /**
     * Builds a reply buffer of TLV items for the reader. It starts with a two-byte big-endian
     * length and an F9 header with a one-byte length. Three DFDF items follow, holding the given
     * name, address and PLN values, then a fixed FA item and an 8A item chosen by bApprove. A null
     * input gives a zero-length item.
     */
    protected byte[] buildAcquirerResponseFormat1(byte[] byNameTLV,
                                                  byte[] byAddressTLV,
                                                  byte[] byPLNTLV,
                                                  boolean bApprove) {
        int offset = 0;

        int iLength = 0;
        if (byNameTLV != null)
            iLength = byNameTLV.length;

        int iAddressLength = 0;
        if (byAddressTLV != null)
            iAddressLength = byAddressTLV.length;


        int iPlnTLVLength = 0;
        if (byPLNTLV != null)
            iPlnTLVLength = byPLNTLV.length;

        // Each length goes into a single byte, so a value longer than 255 bytes has its length cut
        // to the low eight bits while the whole value is still copied.
        byte[] cardholderName = {(byte) 0xDF, (byte) 0xDF, 0x54, (byte) iLength};
        byte[] cardholderBalTLV = {(byte) 0xDF, (byte) 0xDF, 0x55, (byte) iAddressLength};
        byte[] cardholderPlnTLV = {(byte) 0xDF, (byte) 0xDF, 0x25, (byte) iPlnTLVLength};
        byte[] mixedDataTLV = {(byte) 0xFA, 0x06, (byte) 0x70, 0x04};

        byte[] payFieldsTLV = {(byte) 0x8A, 0x02, (byte) 0x30, (byte) 0x30};
        byte[] payFieldsTLVError = {(byte) 0x8A, 0x02, (byte) 0x30, (byte) 0x35};

        // Worked size: a 10-byte name with no address or PLN gives 4 + 14 + 4 + 4 + 4 + 4 = 34
        // bytes of content.
        int iBufferSize = 4 + //header
                (iLength + 4) + //Name
                (iAddressLength + 4) + //Address
                (iPlnTLVLength + 4) + //PLN
                4 + //mixed data tlv
                4; //pay Fields

        //add padding
        int iPadLength = 0;
        // Content is padded to a multiple of 8. For 34 bytes, 34 % 8 = 2, so 6 zero bytes are
        // added; a size already divisible by 8 gets no padding.
        if (iBufferSize % 8 > 0) {
            iPadLength = 8 - iBufferSize % 8;
        }

        // Continuing the example, the total is 34 + 6 + 4 = 44 bytes. The pad and trailing bytes
        // stay zero because a new byte array starts zeroed.
        int iTotalSize = iBufferSize + iPadLength + 4; //padding plus 4 trailing zero bytes

        byte[] byBuffer = new byte[iTotalSize];

        // The leading length excludes its own two bytes: 44 - 2 = 42, written as 00 2A.
        int iTransportLength = iTotalSize - 2;

        byBuffer[offset++] = (byte) ((iTransportLength >> 8) & 0xFF);
        byBuffer[offset++] = (byte) (iTransportLength & 0xFF);

        byBuffer[offset++] = (byte) 0xF9;
        // For the example this byte is 34 - 4 = 30, or 0x1E.
        byBuffer[offset++] = (byte) (iBufferSize - 4);//length of the unpadded content after the header

        System.arraycopy(cardholderName, 0, byBuffer, offset, 4);
        offset += 4;

        if (byNameTLV != null) {
            System.arraycopy(byNameTLV, 0, byBuffer, offset, byNameTLV.length);
            offset += byNameTLV.length;
        }

        System.arraycopy(cardholderBalTLV, 0, byBuffer, offset, 4);
        offset += 4;

        if (byAddressTLV != null) {
            System.arraycopy(byAddressTLV, 0, byBuffer, offset, byAddressTLV.length);
            offset += byAddressTLV.length;
        }

        System.arraycopy(cardholderPlnTLV, 0, byBuffer, offset, 4);
        offset += 4;

        if (byPLNTLV != null) {
            System.arraycopy(byPLNTLV, 0, byBuffer, offset, byPLNTLV.length);
            offset += byPLNTLV.length;
        }

        System.arraycopy(mixedDataTLV, 0, byBuffer, offset, 4);
        offset += 4;

        // bApprove picks between the two fixed 8A items defined above.
        if(bApprove){
            System.arraycopy(payFieldsTLV, 0, byBuffer, offset, 4);
            offset += 4;
        }else{
            System.arraycopy(payFieldsTLVError, 0, byBuffer, offset, 4);
            offset += 4;
        }

        return byBuffer;
    }

    /*
    TRANSACTION RESULTS
    00 Approved
    01 Declined
    02 Error
    10 Cancelled by Host
    1E Manual Selection Cancelled by Host
    1F Manual Selection Timeout
    21 Waiting for Card Cancelled by Host
    22 Waiting for Card Timeout
    23 Cancelled by Card Swipe (MSR Only)
    FF Chip Error
    */
    private void OnTransactionResult(byte[] result) {
        // Reports the end of a chip sale. Before an ARQC has arrived, every result ends the
        // request with an error and drops the callback: the tag data after the first three bytes
        // is parsed, and DFDF1A is looked up in the table above. After an ARQC, only a user cancel
        // is reported. The LED is turned off at the end.
        if (!isARQCReceived) {
            if ((result != null) && (result.length > 0)) {
                // The first three bytes come before the tag data; a message of three bytes or
                // fewer is reported as "READING CARD ERROR".
                int iTotalLengthOfValues = result.length - 3;
                if (iTotalLengthOfValues > 0) {
                    byte[] transResultByte = new byte[iTotalLengthOfValues];
                    System.arraycopy(result, 3, transResultByte, 0, iTotalLengthOfValues);
                    List<HashMap<String, String>> data = TLVParser.parseEMVData(transResultByte, false, "");
                    String tagValue = TLVParser.getTagValue(data, "DFDF1A");//transaction result tag
                    HashMap<String, String> transResultMap = new HashMap<>();
                    transResultMap.put("00", "Approved");
                    transResultMap.put("01", "Declined");
                    transResultMap.put("02", "Error");
                    transResultMap.put("10", "Cancelled by Host");
                    transResultMap.put("1E", "Manual Selection Cancelled by Host");
                    transResultMap.put("1F", "Manual Selection Timeout");
                    transResultMap.put("21", "Waiting for Card Cancelled by Host");
                    transResultMap.put("22", "Waiting for Card Timeout");
                    transResultMap.put("23", "Cancelled by Card Swipe (MSR Only)");
                    transResultMap.put("FF", "Chip Error");
                    String transResultVal = transResultMap.get(tagValue);
                    Log.i(TAG, "OnTransactionResult" + transResultVal + tagValue);

                    // A non-empty DFDF1A value is reported with its text, so "22" gives "Waiting
                    // for Card Timeout" and a code not in the table gives "Unknown Error". An
                    // empty value resets the MSR mode and reports "UNKNOWN ERROR".
                    if (tagValue.length() > 0) {
                        emvCancelClicked = false;
                        String errorMgs = transResultVal != null && transResultVal.length() > 0 ? transResultVal : "Unknown Error";
                        handlingCallBackError(callbackContext, errorMgs);
                        callbackContext = null;
                    } else {
                        setMSRForTdynamo();
                        handlingCallBackError(callbackContext, "UNKNOWN ERROR");
                        callbackContext = null;
                    }
                } else {
                    emvCancelClicked = false;
                    handlingCallBackError(callbackContext, "READING CARD ERROR");
                    callbackContext = null;
                }
            } else {
                emvCancelClicked = false;
                handlingCallBackError(callbackContext, "Payment Error - Data null");
                callbackContext = null;
            }
        } else {
            // The callback is set to null after the cancel is sent, so it cannot be answered
            // twice.
            if (emvCancelClicked) {//CANCELLED BY USER
                emvCancelClicked = false;
                if (callbackContext != null) {
                    handlingCallBackError(callbackContext, "Transaction cancelled");
                    callbackContext = null;
                }
            }
        }
        

        setLED(false);
    }


    /*Send EMV payment to third party
        ----------------------------------------------------------------------------------------------------------------------//
    */
    public void sendEmvSaleRequest(String emvSaleRequest, final CallbackContext cordovaCallback, String emvCardDataToString,String emvTempusRequest,final String gatewayUrl) {
        // Posts the EMV sale in the same way as sendSaleRequest, with the EMV SOAP action and
        // emvTempusRequest choosing the target. The reply goes through sendSwipeResponseToPOS with
        // processType "EMV".
        Log.i(TAG, "sendEvmSaleRequest: API called ...");
        isEMV = true;
        OkHttpClient client = new OkHttpClient();
        Request request;
        MediaType mediaType = MediaType.parse("text/xml");
        if (emvTempusRequest.equals("")) {
            RequestBody body = RequestBody.create(mediaType, emvSaleRequest);
            request = new Request.Builder()
                    .url("https://mppg.magensa.net/v3/MPPGv3Service.svc")
                    .post(body)
                    .addHeader("content-type", "text/xml")
                    .addHeader("soapaction", "http://www.magensa.net/MPPGv3/IMPPGv3Service/ProcessEMVSRED")
                    .addHeader("cache-control", "no-cache")
                    .build();

        } else {
            String customUrl = gatewayUrl;
            if (gatewayUrl.equals("")) {
                customUrl = "https://qa1.gateway.example/PPSAPI";
            }
            RequestBody body = RequestBody.create(mediaType, emvTempusRequest);
            request = new Request.Builder()
                    .url(customUrl)
                    .post(body)
                    .addHeader("content-type", "text/xml")
                    .addHeader("cache-control", "no-cache")
                    .build();
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                handlingCallBackError(cordovaCallback, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String success;
                    try {
                        success = getResponseFromAPI(response);
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    }
             
                    try {
                        sendSwipeResponseToPOS(success, cordovaCallback, emvCardDataToString, "EMV",!emvTempusRequest.equals(""));
                    } catch (JSONException e) {
                        // A JSONException here reports "Server Error"; handlingCallBackError also
                        // closes the spinner.
                        handlingCallBackError(cordovaCallback, "Server Error");
                        e.printStackTrace();
                    }
                } else {
                    response.close();
                    handlingCallBackError(cordovaCallback, "Emv Server Error");
                    closeSpinner();
                }
            }
        });
    }

    /**
     * Sets the reader clock from the device's local time with one extended command. Each field is
     * two lowercase hex digits in the order month, day, hour, minute, second, then a fixed "00",
     * then the year. Minute 45 is written "2d" and month 11 "0b". Returns the command result, or 0
     * without a reader.
     */
    private int sendSetDateTimeCommand() {

        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
        int minuteOfDay = cal.get(Calendar.MINUTE);
        int secondsOfDay = cal.get(Calendar.SECOND);
        int year = cal.get(Calendar.YEAR);
        // The year is sent as its offset from 2008, in one byte.
        year = year - 2008;

        String setDateAndTimeCommand = "030C00180000000000000000000000000000000000" +
                String.format("%1$02x%2$02x%3$02x%4$02x%5$02x00%6$02x",
                        month,
                        day,
                        hourOfDay,
                        minuteOfDay,
                        secondsOfDay,
                        year);

        if (m_scra != null)
            return sendExtendedCommand(setDateAndTimeCommand);
        else
            return 0;
    }


    /*Void Payment Process
    --------------------------------------------------------------------------------------------------*/
    public void voidPayment(String voidRequest, String voidToken, final CallbackContext callbackContext, Boolean isCustomUrl, String gatewayUrl) {
        // Posts a void with 30-second timeouts. When isCustomUrl is false, voidRequest is JSON for
        // a VoidObj; MagtekXMlRequestBuilder rebuilds it as XML with voidToken and it goes to the
        // fixed endpoint. Otherwise voidRequest is sent as it is to gatewayUrl or the default.
        // Replies go through parseResponse. Any exception while building, such as malformed JSON,
        // is reported to the callback.
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(30, TimeUnit.SECONDS);
            builder.readTimeout(30, TimeUnit.SECONDS);
            builder.writeTimeout(30, TimeUnit.SECONDS);
            OkHttpClient client = builder.build();
            MediaType mediaType = MediaType.parse("text/xml");
            Request request;
            String customUrl = gatewayUrl;
            if (gatewayUrl.equals("")) {
                customUrl = "https://qa1.gateway.example/PPSAPI";
            }
            if (!isCustomUrl) {
                VoidObj voidObj = new Gson().fromJson(voidRequest, VoidObj.class);
                String data = new MagtekXMlRequestBuilder().voidPaymentRequest(voidObj, voidToken);
                RequestBody body = RequestBody.create(mediaType, data);
                // One gateway literal selects "ReferenceID" and every other value selects "Token";
                // the chosen word completes the SOAP action.
                String processType = voidObj.getPaymentGateWay().equals("TSYS") ? "ReferenceID" : "Token";
                String soapActionVal = "http://www.magensa.net/MPPGv3/IMPPGv3Service/Process" + processType;
                request = new Request.Builder()
                        .url("https://mppg.magensa.net/v3/MPPGv3Service.svc")
                        .post(body)
                        .addHeader("content-type", "text/xml; charset=utf-8")
                        .addHeader("SOAPAction", soapActionVal)
                        .addHeader("cache-control", "no-cache")
                        .build();

            } else {
                RequestBody body = RequestBody.create(mediaType, voidRequest);
                request = new Request.Builder()
                        .url(customUrl)
                        .post(body)
                        .addHeader("content-type", "text/xml")
                        .addHeader("cache-control", "no-cache")
                        .build();

            }
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                    handlingCallBackError(callbackContext, e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        parseResponse(response, callbackContext);
                    } else {
                        response.close();
                        handlingCallBackError(callbackContext, "SERVER ERROR");
                    }
                }
            });
        } catch (Exception e) {
            handlingCallBackError(callbackContext, e.getMessage());
        }
    }

    /*Capture Process
       ----------------------------------------------------------------------------------------------------------------------*/
    public void capturePayment(String captureRequest, final CallbackContext captureCallBack, JSONObject captureObject) {
        // Posts a capture to the fixed endpoint with 30-second timeouts. captureObject must hold
        // paymentGateWay, otherwise getString throws and the callback gets the exception message.
        // A non-success reply passes the HTTP status message to the callback as the error.
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(30, TimeUnit.SECONDS);
            builder.readTimeout(30, TimeUnit.SECONDS);
            builder.writeTimeout(30, TimeUnit.SECONDS);
            OkHttpClient client = builder.build();
            MediaType mediaType = MediaType.parse("text/xml");
            RequestBody body = RequestBody.create(mediaType, captureRequest);
            String paymentGatWay = captureObject.getString("paymentGateWay");
            // As in voidPayment, one gateway literal selects "ReferenceID" and every other value
            // "Token".
            String processType = paymentGatWay.equals("TSYS") ? "ReferenceID" : "Token";
            String soapActionVal = "http://www.magensa.net/MPPGv3/IMPPGv3Service/Process" + processType;
            Request request = new Request.Builder()
                    .url("https://mppg.magensa.net/v3/MPPGv3Service.svc")
                    .post(body)
                    .addHeader("content-type", "text/xml")
                    .addHeader("soapaction", soapActionVal)
                    .addHeader("cache-control", "no-cache")
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                    handlingCallBackError(captureCallBack, e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        parseResponse(response, captureCallBack);
                    } else {
                        response.close();
                        // message() is the status-line reason, which is not part of the body and
                        // so is still readable after close.
                        String errorMessage = response.message();
                        handlingCallBackError(captureCallBack, errorMessage);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            handlingCallBackError(captureCallBack, e.getMessage());
        }
    }

    /*Close the device
       ----------------------------------------------------------------------------------------------------------------------*/
    public void closeDevice(CallbackContext callbackContext, boolean isForClose) {
        // Stops any pending swipe or chip sale. With isForClose, the reader is closed and dropped
        // so the next request opens a new one; otherwise the current transaction is cancelled and
        // buffers are cleared, but the connection stays up. The callback hears back only when no
        // reader exists, and then gets the error "CLOSED DEVICE".
        swipeTransactionPending = false;
        emvTransactionPending = false;
        if (m_scra != null) {
            if (isForClose) {
                m_scra.closeDevice();
                m_scra = null;
                m_scraHandler = null;
            } else {
                m_scra.cancelTransaction();
                m_scra.clearBuffers();
            }
        } else {
            handlingCallBackError(callbackContext, "CLOSED DEVICE");
        }

    }

    /**
     * Connects a reader on request. deviceId, isForUSB, isTdynamo and isDeviceChanged must be in
     * cordovaArgs, or the JSONException reaches the caller. A new reader is made when
     * isDeviceChanged is set or no connected reader exists. Otherwise the clock is set and
     * Connected is reported at once. processType is cleared so the Connected handler does not
     * switch the reader to swipe mode.
     */
    public void openDevice(JSONObject cordovaArgs, Context cordovaContext, CallbackContext callbackContext) throws JSONException {
        processType = "";
        this.callbackContext = callbackContext;
        String deviceId = cordovaArgs.getString("deviceId");
        boolean isForUSBDevice = cordovaArgs.getBoolean("isForUSB");
        boolean isTdynamo = cordovaArgs.getBoolean("isTdynamo");
        setConnectionType(isTdynamo, isForUSBDevice);
        boolean isDeviceChanged = cordovaArgs.getBoolean("isDeviceChanged");
        if (isDeviceChanged || (m_scra == null || !m_scra.isDeviceConnected())) {
            if (m_scra != null && m_scra.isDeviceConnected()) {
                // The closed reader's handler is remembered so its late messages are ignored.
                // Without this, its own Disconnected would reach OnDeviceStateChanged and null the
                // new reader created below.
                m_replacedHandler = m_scraHandler;
                m_scra.closeDevice();
            }
            m_scraHandler = new Handler(new SCRAHandlerCallback());
            m_scra = new MTSCRA(cordovaContext, m_scraHandler);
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
     * Routes MTSCRA messages to the On... methods by message code. Messages sent to the replaced
     * handler are dropped, and codes not listed here are ignored. Code 1400 is only logged. Any
     * exception is logged, and the message still counts as handled.
     */
    private class SCRAHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
          
            try {
                Log.i(TAG, "SCRAHandlerCallback" + msg.what);
                // getTarget is the Handler the message was sent to, which tells events of a
                // replaced reader apart from those of the current one.
                if (msg.getTarget() == m_replacedHandler) {
                    return true;
                }
                switch (msg.what) {
                    case 1:
                        OnCardDataStateChanged((MTCardDataState) msg.obj);
                        break;

                    case 2:
                        OnCardDataReceived((IMTCardData) msg.obj);
                        break;

                    case 0:
                        OnDeviceStateChanged((MTConnectionState) msg.obj);
                        break;

                    case 3:
                        OnDeviceResponse((String) msg.obj);
                        break;

                    case 206:
                        OnDeviceExtendedResponse((String) msg.obj);
                        break;
                    case 1400:
                        Log.i(TAG, "MTBankingEvent.OnDeviceState" + msg.obj);
                        break;
                    case 200:
                        OnTransactionStatus((byte[]) msg.obj);
                        break;
                    case 201:
                        OnDisplayMessageRequest((byte[]) msg.obj);
                        break;
                    case 203:
                        OnARQCReceived((byte[]) msg.obj);
                        break;
                    case 205:
                        OnEMVCommandResult((byte[]) msg.obj);
                        break;
                    case 204:
                        OnTransactionResult((byte[]) msg.obj);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    /**
     * Sends the reply text as a success, then closes the spinner; captureCallBack must not be
     * null.
     */
    void sendResponseBackToPOS(String responseToPOS, CallbackContext captureCallBack) {//To send the success response to POS
        captureCallBack.success(responseToPOS);
        closeSpinner();
    }

    /**
     * Reads pairs of hex digits into bytes, so "0123" gives 01 23. The length must be even, since
     * an odd length reads past the end and throws.
     */
    private byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Cancels the reader's transaction and clears its buffers, then sends message to callBack as
     * an error whether or not a reader exists. Both pending flags are cleared. emvCancelClicked
     * takes fromEmvCancelClicked, so later ARQC, result and command events know whether the user
     * cancelled.
     */
    public void cancelTransaction(final CallbackContext callBack, String message,boolean fromEmvCancelClicked) {
        if (m_scra != null) {
            m_scra.cancelTransaction();//this will be used for both EMV and MSR
            m_scra.clearBuffers();
            handlingCallBackError(callBack, message);
        } else {
            handlingCallBackError(callBack, message);
        }
        
        swipeTransactionPending = false;
        emvTransactionPending = false;
        emvCancelClicked = fromEmvCancelClicked;
    }


    /**
     * Closes the spinner even when no callback is given, so the status listener is always
     * released.
     */
    void handlingCallBackError(CallbackContext callbackContext, String message) {//sends the error and closes the spinner
        if (callbackContext != null) {
            callbackContext.error(message);
        }
        closeSpinner();
    }
    /*
    * usb==> tdynamo ==> MTConnectionType.USB
    * usb ==> inno ==> MTConnectionType.USB
    * bt ==> tdynamo ==> MTConnectionType.BLEEMVT
    * bt ==> inno. ==> MTConnectionType.BLEEMV
    * */
    private void setConnectionType(boolean isTdynamo, boolean isForUSB) {
        // A USB link uses the USB type for either model, while Bluetooth uses BLEEMVT or BLEEMV by
        // isTdynamo. cardType follows isTdynamo in every case.
        if (isForUSB) {
            m_connectionType = MTConnectionType.USB;
            if (isTdynamo)
                cardType = 7;
            else
                cardType = 2;

        } else if (isTdynamo) {
            m_connectionType = MTConnectionType.BLEEMVT;
            cardType = 7;
        } else {
            m_connectionType = MTConnectionType.BLEEMV;
            cardType = 2;
        }
    }


    /**
     * BLEEMVT and USB each get two fixed commands that differ only in the second command's last
     * byte; any other link only turns the LED on.
     */
    void setMSRForTdynamo() {
        if (m_connectionType == MTConnectionType.BLEEMVT) {
            sendCommand("580101");//Set the default MSR
            sendCommand("480101");
        } else if (m_connectionType == MTConnectionType.USB) {
            sendCommand("580101");//Set the default MSR
            sendCommand("480100");
        } else {
            setLED(true);
        }
    }

    /**
     * Sends a status message, with whether a cancel button should show, to the listener. A null or
     * empty message, or a missing listener, sends nothing.
     */
    void sendMessageToDisplay(String message,boolean isForCancelButton, String processType) {//sends the transaction status to the status callback
        if ((message != null) && (message.length() > 0)) {
            JSONObject result = new JSONObject();
            try {
                result.put("transactionStatus", message);
                result.put("hasCancelButton", isForCancelButton);
                result.put("processType", processType);
                if (emvStatusCallback != null) {
                    emvStatusCallback.success(result);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An empty error on the status listener is the closing signal; nothing happens when no
     * listener is registered.
     */
    void closeSpinner() {
        if (emvStatusCallback != null) {
            emvStatusCallback.error("");
        }
    }

    /**
     * Stores the listener that sendStatusToPOS reports connection changes to.
     */
    void getDeviceStatus(CallbackContext getDeviceStatusCallback) {
        deviceStatus = getDeviceStatusCallback;
    }

    //manual payment
    public void processMagtekManualPayment(String manualPaymentReq, final CallbackContext captureCallBack, Boolean isCustomUrl, String gatewayUrl) {
        // Posts a manual-entry payment with 30-second timeouts. A custom URL, or the default when
        // gatewayUrl is empty, gets the body without a SOAP action; otherwise it goes to the fixed
        // endpoint with the manual-entry SOAP action. Replies go through parseResponse.
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(30, TimeUnit.SECONDS);
            builder.readTimeout(30, TimeUnit.SECONDS);
            builder.writeTimeout(30, TimeUnit.SECONDS);
            OkHttpClient client = builder.build();
            MediaType mediaType = MediaType.parse("text/xml");
            Request request;
            if (isCustomUrl) {
                String customUrl = gatewayUrl;
                if (gatewayUrl.equals("")) {
                    customUrl = "https://qa1.gateway.example/PPSAPI";
                }
                RequestBody body = RequestBody.create(mediaType, manualPaymentReq);
                request = new Request.Builder()
                        .url(customUrl)
                        .post(body)
                        .addHeader("content-type", "text/xml")
                        .addHeader("cache-control", "no-cache")
                        .build();
            } else {
                RequestBody body = RequestBody.create(mediaType, manualPaymentReq);
                request = new Request.Builder()
                        .url("https://mppg.magensa.net/v3/MPPGv3Service.svc")
                        .post(body)
                        .addHeader("content-type", "text/xml; charset=utf-8")
                        .addHeader("SOAPAction", "http://www.magensa.net/MPPGv3/IMPPGv3Service/ProcessManualEntry")
                        .addHeader("cache-control", "no-cache")
                        .build();
            }
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                    handlingCallBackError(captureCallBack, e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        parseResponse(response, captureCallBack);
                    } else {
                        response.close();
                        handlingCallBackError(captureCallBack, "SERVER ERROR");
                    }
                }
            });
        } catch (Exception e) {
            handlingCallBackError(captureCallBack, e.getMessage());
        }
    }

    //Offline payment (swipe and manual)
    public void processOfflineMagtekPayment(String manualPaymentReq, final CallbackContext captureCallBack, String processType, Boolean isCustomUrl, String gatewayUrl) {
        // Posts an offline payment with 30-second timeouts. For the fixed endpoint, processType is
        // appended to the SOAP action; for a custom URL it is not used.
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
         
            builder.connectTimeout(30, TimeUnit.SECONDS);
            builder.readTimeout(30, TimeUnit.SECONDS);
            builder.writeTimeout(30, TimeUnit.SECONDS);
            OkHttpClient client = builder.build();
            MediaType mediaType = MediaType.parse("text/xml");
            Request request;
            if (!isCustomUrl) {
                RequestBody body = RequestBody.create(mediaType, manualPaymentReq);
                String soapActionVal = "http://www.magensa.net/MPPGv3/IMPPGv3Service/Process" + processType;
                request = new Request.Builder()
                        .url("https://mppg.magensa.net/v3/MPPGv3Service.svc")
                        .post(body)
                        .addHeader("content-type", "text/xml; charset=utf-8")
                        .addHeader("SOAPAction", soapActionVal)
                        .addHeader("cache-control", "no-cache")
                        .build();
            } else {
                String customUrl = gatewayUrl;
                if (gatewayUrl.equals("")) {
                    customUrl = "https://qa1.gateway.example/PPSAPI";
                }
                RequestBody body = RequestBody.create(mediaType, manualPaymentReq);
                request = new Request.Builder()
                        .url(customUrl)
                        .post(body)
                        .addHeader("content-type", "text/xml")
                        .addHeader("cache-control", "no-cache")
                        .build();
            }
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                    Log.i(TAG, "onFailure: void Failure..");
                    handlingCallBackError(captureCallBack, e.getMessage());

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        Log.i(TAG, "onResponse: successful void response");
                        parseResponse(response, captureCallBack);
                    } else {
                        response.close();
                        Log.i(TAG, "onResponse: Magtech server error");
                        handlingCallBackError(captureCallBack, "SERVER ERROR");
                    }
                }
            });
        } catch (Exception e) {
            handlingCallBackError(captureCallBack, e.getMessage());
        }
    }

    //Incremental Authorization
    public void processIncrementalAuth(String incrementalAuthRequest, final CallbackContext captureCallBack, String processType) {
        // Posts an incremental authorization to the fixed endpoint, with processType appended to
        // the SOAP action. A failure while building the request is only printed, and
        // captureCallBack receives nothing.
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(30, TimeUnit.SECONDS);
            builder.readTimeout(30, TimeUnit.SECONDS);
            builder.writeTimeout(30, TimeUnit.SECONDS);
            OkHttpClient client = builder.build();
            MediaType mediaType = MediaType.parse("text/xml");
            RequestBody body = RequestBody.create(mediaType, incrementalAuthRequest);
            String soapActionVal = "http://www.magensa.net/MPPGv3/IMPPGv3Service/Process" + processType;
            Request request = new Request.Builder()
                    .url("https://mppg.magensa.net/v3/MPPGv3Service.svc")
                    .post(body)
                    .addHeader("content-type", "text/xml")
                    .addHeader("soapaction", soapActionVal)
                    .addHeader("cache-control", "no-cache")
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                    handlingCallBackError(captureCallBack, e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        parseResponse(response, captureCallBack);
                    } else {
                        response.close();
                        String errorMessage = response.message();
                        handlingCallBackError(captureCallBack, errorMessage);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the EMV sale XML with MagtekXMlRequestBuilder and returns it with the card data as
     * Gson JSON and processType "EMV". It also stores checkDetails as checkEntity for parsing the
     * later reply.
     */
    public JSONObject getEMVRequestData(MagtekEMVCardData magtekEMVCardDataFromBLEObject, MagtekCheck checkDetails)
    {
        MagtekXMlRequestBuilder magtekXMlRequestBuilder = new MagtekXMlRequestBuilder();
        String emvSaleRequest = magtekXMlRequestBuilder.formEMVSaleRequest(magtekEMVCardDataFromBLEObject,checkDetails);
        JSONObject response = new JSONObject();
        this.checkEntity = checkDetails;
        try {
            response.put("emvSaleRequest",emvSaleRequest);
            Gson gson = new Gson();
            String emvCardDataToString = gson.toJson(magtekEMVCardDataFromBLEObject);
            response.put("emvCardDataToString",emvCardDataToString);
            response.put("processType","EMV");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }
    /**
     * Swipe counterpart of getEMVRequestData. Any exception leaves only the keys already added, so
     * a failed build can return an empty object.
     */
    public JSONObject getSwipeRequestData(CardInfo cardinfo, MagtekCheck checkDetails) {
        JSONObject response = new JSONObject();
        try {
            MagtekXMlRequestBuilder magtekXMlRequestBuilder = new MagtekXMlRequestBuilder();
            String saleRequest = magtekXMlRequestBuilder.formSaleRequest(cardinfo, checkDetails);
            this.checkEntity = checkDetails;
            response.put("saleRequest", saleRequest);
            response.put("processType", "Swipe");
            response.put("cardData", new Gson().toJson(cardinfo));

        } catch (Exception e) {
        }
        return response;
    }

    /**
     * Posts a prebuilt request to gatewayUrl, or to the default when it is empty, and returns the
     * raw reply text as a success without parsing. The spinner is closed only on failure.
     */
    public void getCardDetailsForLPG(CallbackContext swipeCallBack, String magtekLPGRequestString, final String gatewayUrl) {
        isEMV = false;
        OkHttpClient client = new OkHttpClient();
        Request request;
        MediaType mediaType = MediaType.parse("text/xml");
        String customUrl = gatewayUrl;
        if (customUrl.equals("")) {
            customUrl = "https://qa1.gateway.example/PPSAPI";
        }
        RequestBody body = RequestBody.create(mediaType, magtekLPGRequestString);
        request = new Request.Builder()
                .url(customUrl)
                .post(body)
                .addHeader("content-type", "text/xml")
                .addHeader("cache-control", "no-cache")
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                handlingCallBackError(swipeCallBack, e.getMessage());
                closeSpinner();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String success;
                    try {
                        success = getResponseFromAPI(response);
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    }
                    swipeCallBack.success(success);
                } else {
                    response.close();
                    handlingCallBackError(swipeCallBack, "Server error");
                    closeSpinner();
                }
            }
        });
    }


}
