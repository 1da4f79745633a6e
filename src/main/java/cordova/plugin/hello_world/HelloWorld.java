/*
 * Routes each JavaScript action to card-reader, payment or printer code and answers only through
 * the CallbackContext passed in. Some actions answer at once; others start a Cordova thread-pool
 * task and answer later from that thread. Several actions first store the application context in
 * the shared context field, which printerTheCommands then reads back. JSON strings nested in the
 * argument are turned into CardInfo, MagtekEMVCardData and MagtekCheck objects with Gson before
 * being handed on.
 */
package cordova.plugin.hello_world;

import android.content.Context;
import android.os.Build;

import com.cyvivel.cardreader.USBDeviceScanerActivity;
import com.google.gson.Gson;

import java.io.FileWriter;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova entry point. Every JavaScript call lands in execute, which reads arguments and hands the
 * work to PaymentActivity's shared instance or to CyvivelCommonActivity.
 */
public class HelloWorld extends CordovaPlugin {

    /**
     * Set only in setAddress to the callback of the latest initializeMagtek call.
     */
    CallbackContext callBack;
    /**
     * Reassigned to the application context by most actions before they delegate, so it always
     * holds the value from the latest such call.
     */
    Context context;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    /**
     * Returns true for every action name listed below and false for any other name, which Cordova
     * reports back to JavaScript as an invalid action. Most actions catch JSONException around
     * reading args and answer with "JSON Error". The cases without a try block let that exception
     * escape through the throws clause instead.
     */
    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        switch (action) {
            // The first argument must be a JSON object. A missing argument or one that is not an
            // object makes getJSONObject(0) throw, which ends in "JSON Error".
            case "initializeMagtek":
                try {
                    context = (cordova.getActivity().getApplicationContext());
                    setAddress(args.getJSONObject(0), callbackContext, context);
                } catch (JSONException e) {
                    callbackContext.error("JSON Error");
                }
                return true;
            case "openDevice":
                try {
                    context = (cordova.getActivity().getApplicationContext());
                    openDevice(args.getJSONObject(0), callbackContext, context);
                } catch (JSONException e) {
                    callbackContext.error("JSON Error");
                }
                return true;
            // Uses a local appContext and leaves the shared context field untouched.
            case "processEMV":
                try {
                    Context appContext = (cordova.getActivity().getApplicationContext());
                    processEMV(args.getJSONObject(0), callbackContext, appContext);
                } catch (JSONException e) {
                    callbackContext.error("JSON Error");
                }
                return true;
            case "cancelTransaction":
                try {
                    context = (cordova.getActivity().getApplicationContext());
                    cancelTransaction(args.getJSONObject(0), callbackContext);
                } catch (JSONException e) {
                    callbackContext.error("JSON Error");
                }
                return true;
            case "sendToUSBLinePrinter":
                try {
                    printOnUSBLinePrinter(args.getJSONObject(0), callbackContext);
                } catch (JSONException e) {
                    callbackContext.error("Error");
                }
                return true;
            // The catch is allowed because getIMEI declares JSONException, even though its own try
            // block already catches every Exception.
            case "getIMEI":
                try {
                    getIMEI(callbackContext);
                } catch (JSONException e) {
                    callbackContext.error("Error");
                }

                return true;
            // Both "xmlRequest" and "processType" are required; if either is missing, getString
            // throws and the call answers "JSON Error".
            case "processIncrementalAuth":
                try {
                    JSONObject respData=args.getJSONObject(0);
                    String xmlReq=respData.getString("xmlRequest");
                    String type=respData.getString("processType");
                    context = (cordova.getActivity().getApplicationContext());
                    processIncrementAuth(xmlReq,callbackContext,type);
                }catch (JSONException e){
                    callbackContext.error("JSON Error");
                }
                return true;

              // There is no try block here, so a missing "voidData" or "transactionType" throws
              // JSONException out of execute. The optional keys fall back to defaults: with
              // neither "isTempus" nor "tempusUrl" present, voidPayment receives false and "".
              case "voidOrRefundPayment":
                        {
                                JSONObject respData=args.getJSONObject(0);
                                String
                                xmlReq=respData.getString("voidData");
                                String type=respData.getString("transactionType");
                                Boolean isTempus = respData.has("isTempus") ? respData.getBoolean("isTempus") : false;
                                String tempusUrl = respData.has("tempusUrl") ? respData.getString("tempusUrl") : "";
                                PaymentActivity.getInstance().voidPayment(xmlReq,type,callbackContext,isTempus,tempusUrl);

                        }
                        return true;
            // "cardData" and "checkData" hold JSON text, not nested objects, and Gson parses each
            // into its class. The request object is built on this thread and sent back right away.
            case "getSwipeRequestData":
                try {
                    JSONObject respData=args.getJSONObject(0);
                    String cardData=respData.getString("cardData");
                    CardInfo cardObj=new Gson().fromJson(cardData,CardInfo.class);
                    String checkData=respData.getString("checkData");
                    MagtekCheck checkDataObj=new Gson().fromJson(checkData,MagtekCheck.class);
                    context = (cordova.getActivity().getApplicationContext());
                    JSONObject res=PaymentActivity.getInstance().getSwipeRequestData(cardObj,checkDataObj);
                    callbackContext.success(res);
                }catch (JSONException e){
                    callbackContext.error("JSON Error");
                }
                return true;

            // The argument object is read but not used. Only the callback and an empty message are
            // passed on.
            case "closeMPPGSpinner":
                try {
                    JSONObject respData=args.getJSONObject(0);
                    context = (cordova.getActivity().getApplicationContext());
                    PaymentActivity.getInstance().handlingCallBackError(callbackContext,"");
                }catch (JSONException e){
                    callbackContext.error("JSON Error");
                }
                return true;
            // Both keys are optional and default to "", so {} as the argument still reaches
            // getCardDetailsForLPG.
            case "getCardDetailsForLPG":
                try {
                    JSONObject respData=args.getJSONObject(0);
                    String tempusData = respData.has("tempusData") ? respData.getString("tempusData") : "";
                    String tempusUrl = respData.has("tempusUrl") ? respData.getString("tempusUrl") : "";
                    PaymentActivity.getInstance().getCardDetailsForLPG(callbackContext, tempusData, tempusUrl);
                }catch (JSONException e){
                    callbackContext.error("JSON Error");
                }
                return true;
            // "edynamoInfo" must be a nested JSON object. capturePayment rejects an empty
            // "paymentXML" before anything reaches PaymentActivity.
            case "captureMPPGPayment":
                try {
                    JSONObject respData=args.getJSONObject(0);
                    String data=respData.getString("paymentXML");
                    JSONObject edynamoInfo = respData.getJSONObject("edynamoInfo");
                    context = (cordova.getActivity().getApplicationContext());
                    capturePayment(data,callbackContext,context,edynamoInfo);
                }catch (JSONException e){
                    callbackContext.error("JSON Error");
                }
                return true;
            // The EMV card data and the check settings arrive as JSON strings parsed by Gson, and
            // the result of getEMVRequestData is returned at once.
            case "getEMVRequestDataForPostAuth":
                try {
                    JSONObject respData = args.getJSONObject(0);
                    String cardData=respData.getString("cardData");
                    MagtekEMVCardData cardObj=new Gson().fromJson(cardData,MagtekEMVCardData.class);
                    String checkData=respData.getString("checkData");
                    MagtekCheck checkObj=new Gson().fromJson(checkData, MagtekCheck.class);
                    context = (cordova.getActivity().getApplicationContext());
                    callbackContext.success(PaymentActivity.getInstance().getEMVRequestData(cardObj,checkObj));
                } catch (JSONException e) {
                    callbackContext.error("JSON Error");
                }
                return true;
            // "requestXML" and "requestType" are required. "tempusUrl" defaults to "" and
            // "isTempus" defaults to false.
            case "processOfflineMagtekPayment":
                    try {
                        JSONObject respData = args.getJSONObject(0);
                        String xmlReq  = respData.getString("requestXML");
                        String reqParam = respData.getString("requestType");
                        String tempusUrl = respData.has("tempusUrl") ? respData.getString("tempusUrl") : "";
                        Boolean isTempus = respData.has("isTempus") ? respData.getBoolean("isTempus") : false;
                        PaymentActivity.getInstance().processOfflineMagtekPayment(xmlReq,callbackContext,reqParam,isTempus,tempusUrl);
                    }catch (JSONException e){
                        callbackContext.error("JSON Error");
                    }
                    return true;
            // There is no try block, so a missing "ipAddress" throws out of execute. The status
            // check runs on a thread-pool thread with a fresh CyvivelCommonActivity. The
            // lambda-free inner class can read printerip because the variable is effectively
            // final.
            case "checkPrinterStatus":
                {
                    JSONObject respData=args.getJSONObject(0);
                    String printerip=respData.getString("ipAddress");
                    CyvivelCommonActivity cyvivelCommonActivityCheck = new CyvivelCommonActivity();
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            cyvivelCommonActivityCheck.checkPrinterStatus(printerip,callbackContext);

                        }
                    });

                }
                return true;
            // Reads no arguments, so it works even when args is empty.
            case "getDeviceStatus":
                PaymentActivity.getInstance().getDeviceStatus(callbackContext);
                return true;
            // printerTheCommands receives the whole argument object. The context set here is
            // replaced again inside that method.
            case "printerTheCommands":
                try{
                    context = (cordova.getActivity().getApplicationContext());
                    printerTheCommands(args.getJSONObject(0), callbackContext);
                }catch (JSONException e){
                    callbackContext.error("JSON Error");
                }
                return true;
            // "deviceId" is required. isTdynamo defaults to false and connectionType defaults to
            // "BLUETOOTH" when the key is absent.
            case "getCardNumverUsingEDynamo":
                try{
                    JSONObject respData=args.getJSONObject(0);
                    context = (cordova.getActivity().getApplicationContext());
                    Boolean isTdynamo= respData.has("isTdynamo") ? respData.getBoolean("isTdynamo") : false;
                    String connectionType=respData.has("connectionType")?respData.getString("connectionType"):"BLUETOOTH";
                    PaymentActivity.getInstance().getCardDetails(context,respData.getString("deviceId"),callbackContext,isTdynamo,connectionType);
                }catch (JSONException e){
                    callbackContext.error("JSON Error");
                }
                return true;
            // The argument object must be present even though its contents are ignored; otherwise
            // the call answers "JSON Error".
            case "getEMVProcessStatus":
                try {
                    JSONObject respData=args.getJSONObject(0);
                    context = (cordova.getActivity().getApplicationContext());
                    PaymentActivity.getInstance().getEMVProcessStatus(callbackContext);
                }catch (JSONException e){
                    callbackContext.error("JSON Error");
                }
                return true;
            // Each element is a JSONObject, so ArrayList.toString joins their JSON text as
            // "[{...}, {...}]". If the list is null, no success or error is ever sent for this
            // call.
            case "getUSBDevices":
                try {
                    Context appContext = (cordova.getActivity().getApplicationContext());

                    ArrayList<JSONObject> USBAddress=new USBDeviceScanerActivity().getUsbDeviceAddress(appContext);
                    if(USBAddress!=null && callbackContext!=null)
                    {
                        callbackContext.success(USBAddress.toString());
                    }
                }catch (JSONException e)
                {
                    callbackContext.error("JSON Error");
                }
                return true;

            // "tempusData" is read only when "isTempus" is true. For example, isTempus false with
            // tempusData present still passes "". The final copies exist so the anonymous Runnable
            // can capture them, and the sale request then runs off the calling thread.
            case "sendEmvSaleRequestApi":
                     {
                         JSONObject respData = args.getJSONObject(0);
                         String request = respData.has("emvSaleRequest") ? respData.getString("emvSaleRequest") : "";
                         String cardData = respData.has("emvCardDataToString") ? respData.getString("emvCardDataToString") : "";
                         Boolean isTempus = respData.has("isTempus") ? respData.getBoolean("isTempus") : false;
                         String tempusData = respData.has("tempusData") && isTempus ? respData.getString("tempusData") : "";
                         String tempusUrl = respData.has("tempusUrl") ? respData.getString("tempusUrl") : "";
                         final PaymentActivity finalPayment = PaymentActivity.getInstance();
                         final String finalRequest = request;
                         final String finalCardData = cardData;
                         final String finalTempusData = tempusData;
                         final String finalTempusUrl = tempusUrl;
                         cordova.getThreadPool().execute(new Runnable() {
                             public void run() {
                                 finalPayment.sendEmvSaleRequest(finalRequest, callbackContext, finalCardData, finalTempusData, finalTempusUrl);
                             }
                         });
                     }
                return true;
            // This case works like sendEmvSaleRequestApi but calls sendSaleRequest and reads the
            // "saleRequest" and "cardData" keys. A missing key becomes "" rather than an error,
            // except that a non-boolean "isTempus" throws out of execute.
            case "sendSwipeSaleRequestApi":
                     {
                         JSONObject respData = args.getJSONObject(0);
                         String request = respData.has("saleRequest") ? respData.getString("saleRequest") : "";
                         String cardData = respData.has("cardData") ? respData.getString("cardData") : "";

                         Boolean isTempus = respData.has("isTempus") ? respData.getBoolean("isTempus") : false;
                         String tempusData = respData.has("tempusData") && isTempus ? respData.getString("tempusData") : "";
                         String tempusUrl = respData.has("tempusUrl") ? respData.getString("tempusUrl") : "";
                         final PaymentActivity finalPayment = PaymentActivity.getInstance();
                         final String finalRequest = request;
                         final String finalCardData = cardData;
                         final String finalTempusData = tempusData;
                         final String finalTempusUrl = tempusUrl;
                         cordova.getThreadPool().execute(new Runnable() {
                             public void run() {
                                 finalPayment.sendSaleRequest(finalRequest, callbackContext, finalCardData, finalTempusData, finalTempusUrl);
                             }
                         });

                     }
                 return true;
                  // An empty or absent "tempusData" sends "requestXML" with the flag false. Any
                  // non-empty "tempusData" is sent in its place with the flag true, and
                  // "requestXML" is ignored in that case.
                  case "processManualMagtekCCPayment":
                    try {
                        JSONObject respData = args.getJSONObject(0);
                        String scanData = respData.has("requestXML") ? respData.getString("requestXML") : "";
                        String tempusData = respData.has("tempusData") ? respData.getString("tempusData") : "";
                        String tempusUrl = respData.has("tempusUrl") ? respData.getString("tempusUrl") : "";
                        PaymentActivity finalPayment = PaymentActivity.getInstance();
                        if (tempusData.equals("")) {
                            finalPayment.processMagtekManualPayment(scanData, callbackContext, false, tempusUrl);
                        } else {
                            finalPayment.processMagtekManualPayment(tempusData, callbackContext, true, tempusUrl);
                        }
                    } catch (JSONException e) {
                        callbackContext.error("JSON Error");
                    }
                return true;
            // isManualClose is true only when the key is present and holds true. The catch covers
            // only reading the argument and scheduling the task; exceptions thrown later inside
            // closeDevice on the pool thread do not reach it.
            case "closeDevice":
                    try {
                        JSONObject respData = args.getJSONObject(0);
                        final Boolean isManualClose = (respData.has("isManualClose") && respData.getBoolean("isManualClose"));
                        final PaymentActivity finalPayment = PaymentActivity.getInstance();
                        cordova.getThreadPool().execute(new Runnable() {
                            public void run() {
                                finalPayment.closeDevice(callbackContext, isManualClose);
                            }
                        });

                    } catch (Exception e) {
                        callbackContext.error("ERROR DEVICE");
                    }
                return true;
        }
        // Any action name not matched above ends here.
        return false;
    }

    /**
     * A null or zero-length XML string is rejected here. eDynamoInfo is passed through unchanged.
     */
    private void capturePayment(String message, CallbackContext callbackContext, Context appContext, JSONObject eDynamoInfo) throws JSONException {
        if (message != null && message.length() > 0) {
            PaymentActivity.getInstance().capturePayment(message, callbackContext,eDynamoInfo);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * For a JSONObject, length() counts its keys, so {} is rejected. Success is sent only after
     * printerTheCommands returns, and any exception it throws becomes an error carrying that
     * exception's message.
     */
    private void printerTheCommands(JSONObject message, CallbackContext callbackContext) throws JSONException {
        if (message!=null && message.length() > 0) {
            try {
                this.context=(cordova.getActivity().getApplicationContext());
                new CyvivelCommonActivity().printerTheCommands(this.context,message);
                callbackContext.success();
            } catch (Exception e) {
                callbackContext.error(e.getMessage());        
            }
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * The "check" key must hold an object. It is turned back into text so that Gson can map it
     * onto MagtekCheck. A missing key or a parse failure is caught and reported with the
     * exception's message.
     */
    private void setAddress(JSONObject message, CallbackContext callbackContext, Context appContext) throws JSONException {
        if (message != null && message.length() > 0) {
            try {
                callBack = callbackContext;
                JSONObject checkData = message.getJSONObject("check");
                MagtekCheck feature = new Gson().fromJson(checkData.toString(), MagtekCheck.class);
                PaymentActivity.getInstance().initializePayment(appContext, feature, callbackContext);
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * The whole argument object is forwarded to PaymentActivity.openDevice, which reads whatever
     * keys it needs.
     */
    private void openDevice(JSONObject message, CallbackContext callbackContext, Context appContext) throws JSONException {
        if (message != null && message.length() > 0) {
            try {
                PaymentActivity.getInstance().openDevice(message, appContext, callbackContext);
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * The "check" object is converted the same way as in setAddress and then used to start EMV
     * processing with the given context.
     */
    private void processEMV(JSONObject message, CallbackContext callbackContext, Context appContext) {
        if (message != null && message.length() > 0) {
            try {
                JSONObject checkData = message.getJSONObject("check");
                MagtekCheck feature = new Gson().fromJson(checkData.toString(), MagtekCheck.class);
                PaymentActivity.getInstance().processEMV(appContext, feature, callbackContext);
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * Apart from requiring at least one key, the argument's contents are not read. The cancel
     * always sends the fixed message "Transaction Cancelled" and the flag true.
     */
    private void cancelTransaction(JSONObject message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            try {

                PaymentActivity.getInstance().cancelTransaction(callbackContext,"Transaction Cancelled",true);
            } catch (Exception e) {
                if (callbackContext!=null) {
                    callbackContext.error(e.getMessage());
                }
            }
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * The "printData" text is written straight to the device file /dev/usblp0. Try-with-resources
     * closes the writer before success is reported. A missing "printData" key and any write
     * failure both end in the same "File not found" error.
     */
    private void printOnUSBLinePrinter(JSONObject message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            try {
                String data = message.getString("printData");
                try (FileWriter writer = new FileWriter("/dev/usblp0")) {
                    writer.write(data);
                }
                callbackContext.success("Succesfully printed on POSIFLEX");
            } catch (UnknownHostException e1) {
                callbackContext.error("file not found");
            } catch (IOException | JSONException e) {
                callbackContext.error("File not found");
            }

        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * Answers with the platform's Build.SERIAL value and reads no arguments.
     */
    private void getIMEI(CallbackContext callbackContext) throws JSONException {
        try {
            String serial = Build.SERIAL;
            callbackContext.success(serial);

        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }
  /**
   * Here length() counts characters, so only an empty or null XML string is rejected.
   */
  private void processIncrementAuth(String message,CallbackContext callbackContext,String processType){
      if(message!=null && message.length()>0)
      {
        PaymentActivity.getInstance().processIncrementalAuth(message,callbackContext,processType);
      }
      else
      {
          callbackContext.error("Expected one non-empty string argument.");
      }
  }
}
