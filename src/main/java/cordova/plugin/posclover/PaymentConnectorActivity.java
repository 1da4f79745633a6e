/*
 * Bridges Cordova calls to a Clover payment connector. cloverRequest reads the isPayment, isRefund
 * and processType options and hands the payload to one builder method. That builder records the
 * request kind in requestType, stores the callback, opens a fresh connector and builds the
 * matching SDK request from the JSON. When the connector reports a device connection,
 * paymentServiceListener sends the stored request that requestType selects. The response callbacks
 * turn the SDK reply into a JSON success or an error string on the stored callback and normally
 * dispose the connector. All of this state lives in shared instance fields, so a new request
 * replaces the callback, connector and request kind of any earlier one.
 */
package cordova.plugin.posclover;

import android.accounts.Account;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.clover.connector.sdk.v3.DisplayConnector;
import com.clover.connector.sdk.v3.PaymentConnector;
import com.clover.sdk.util.CloverAccount;
import com.clover.sdk.v3.connector.IDisplayConnector;
import com.clover.sdk.v3.connector.IDisplayConnectorListener;
import com.clover.sdk.v3.connector.IPaymentConnectorListener;
import com.clover.sdk.v3.payments.CardTransaction;
import com.clover.sdk.v3.payments.Payment;
import com.clover.sdk.v3.remotepay.AuthRequest;
import com.clover.sdk.v3.remotepay.AuthResponse;
import com.clover.sdk.v3.remotepay.CapturePreAuthResponse;
import com.clover.sdk.v3.remotepay.CloseoutRequest;
import com.clover.sdk.v3.remotepay.CloseoutResponse;
import com.clover.sdk.v3.remotepay.ConfirmPaymentRequest;
import com.clover.sdk.v3.remotepay.ManualRefundRequest;
import com.clover.sdk.v3.remotepay.ManualRefundResponse;
import com.clover.sdk.v3.remotepay.PreAuthResponse;
import com.clover.sdk.v3.remotepay.ReadCardDataResponse;
import com.clover.sdk.v3.remotepay.RefundPaymentRequest;
import com.clover.sdk.v3.remotepay.RefundPaymentResponse;
import com.clover.sdk.v3.remotepay.RetrievePaymentRequest;
import com.clover.sdk.v3.remotepay.RetrievePaymentResponse;
import com.clover.sdk.v3.remotepay.RetrievePendingPaymentsResponse;
import com.clover.sdk.v3.remotepay.SaleRequest;
import com.clover.sdk.v3.remotepay.SaleResponse;
import com.clover.sdk.v3.remotepay.TipAdded;
import com.clover.sdk.v3.remotepay.TipAdjustAuthRequest;
import com.clover.sdk.v3.remotepay.TipAdjustAuthResponse;
import com.clover.sdk.v3.remotepay.VaultCardResponse;
import com.clover.sdk.v3.remotepay.VerifySignatureRequest;
import com.clover.sdk.v3.remotepay.VoidPaymentRefundResponse;
import com.clover.sdk.v3.remotepay.VoidPaymentRequest;
import com.clover.sdk.v3.remotepay.VoidPaymentResponse;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one request in flight at a time. The builder methods overwrite the fields below, and the
 * listeners read them when connector events arrive.
 */
public class PaymentConnectorActivity extends CordovaPlugin {
  /**
   * Built by refundRequest when isRefundWithId is false, and sent by onDeviceConnected for
   * REFUND_WITHOUT_ID.
   */
  ManualRefundRequest manualRefundRequest;
  /**
   * Current connector. getPaymentConnector disposes the previous one and replaces this field,
   * while disposePaymentConnector disposes it but leaves the reference set.
   */
  PaymentConnector paymentConnector;
  /**
   * Callback of the most recent request. Every response listener reports to whichever callback was
   * stored last, not to the one that was current when the request was sent.
   */
  CallbackContext callbackContext;
  /** Used for Log information. **/
  private static final String TAG = "CYVIVEL DISPLAY CONNECTOR";

  /**
   * Passed as the api key to every connector that the builder methods create through
   * getPaymentConnector.
   */
  String REMOTE_APPLICATION_ID = "YOUR_REMOTE_APPLICATION_ID";
  /**
   * One request slot per kind. A slot keeps its last value until a request of the same kind is
   * built again, and onDeviceConnected only reads the slot named by requestType.
   */
  RetrievePaymentRequest retrievePaymentRequest;
  SaleRequest saleRequest;
  AuthRequest authRequest;
  VoidPaymentRequest voidPaymentRequest;
  CloseoutRequest closeoutRequest;
  RefundPaymentRequest refundPaymentRequest;
  TipAdjustAuthRequest tipAdjustRequest;
  /**
   * Holds SALE, AUTHORIZE, VOID, REFUND_WITH_ID, REFUND_WITHOUT_ID, CLOSEOUT, TIP_ADJUST or
   * RETRIVE, as set by the builder methods, and selects the branch in onDeviceConnected.
   */
  String requestType;
  /**
   * Set only by cloverRequest. It is used for Toast messages when no callback is stored.
   */
  Context appContext;
  /**
   * Created by initDisplayConnector and released and cleared by disposeDisplayConnector.
   */
  IDisplayConnector displayConnector;
  IDisplayConnectorListener iDisplayConnectorListener;



  /**
   * Receives connection and response events for the connectors built in getPaymentConnector.
   * Callbacks marked not used do nothing, so those events never reach the JavaScript caller.
   */
  final IPaymentConnectorListener paymentServiceListener = new IPaymentConnectorListener() {
    @Override
    public void onPreAuthResponse(PreAuthResponse preAuthResponse) {
      // not used
    }

    @Override
    public void onManualRefundResponse(ManualRefundResponse manualRefundResponse) {

      // On success the caller gets an object with message and isSucess. On failure it gets only
      // the message string. The connector is disposed in both cases.
      if (manualRefundResponse.getSuccess()) {
        JSONObject result = new JSONObject();
        try {
          result.put("message", manualRefundResponse.getMessage());
          result.put("isSucess", manualRefundResponse.getSuccess());
        } catch (JSONException e) {
          e.printStackTrace();
        }
        callbackContext.success(result);
      } else {
        callbackContext.error(manualRefundResponse.getMessage());
      }
      disposePaymentConnector();
    }

    @Override
    public void onRetrievePendingPaymentsResponse(RetrievePendingPaymentsResponse retrievePendingPaymentsResponse) {
      // not used
    }

    @Override
    public void onCapturePreAuthResponse(CapturePreAuthResponse capturePreAuthResponse) {
      // not used
    }

    @Override
    public void onAuthResponse(AuthResponse response) {
      // Any exception thrown while building the result, such as a NullPointerException for a
      // payment without an order, goes to the callback, or to a toast when there is no callback.
      // In that case sendAuthResponse stops before its own dispose call.
      try {
        sendAuthResponse(response);
      } catch (Exception ex) {
        if (callbackContext != null) {
          callbackContext.error(ex.getMessage());
        } else if (appContext != null) {
          Toast.makeText(appContext, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
      }
    }

    @Override
    public void onTipAdjustAuthResponse(TipAdjustAuthResponse response) {
      // Uses the same success and error shape as the manual refund response. It disposes the
      // connector directly instead of through disposePaymentConnector, which has the same
      // null-checked effect.
      if (response.getSuccess()) {
        JSONObject result = new JSONObject();
        try {
          result.put("message", response.getMessage());
          result.put("isSucess", response.getSuccess());
        } catch (JSONException e) {
          e.printStackTrace();
        }
        callbackContext.success(result);
      } else {
        callbackContext.error(response.getMessage());
      }
      if (paymentConnector != null) {
        paymentConnector.dispose();
      }
    }

    @Override
    public void onTipAdded(TipAdded response) {
      // not used
    }

    @Override
    public void onVoidPaymentRefundResponse(VoidPaymentRefundResponse paymentRefundResponse) {
      // not used
    }

    @Override
    public void onRefundPaymentResponse(RefundPaymentResponse refundPaymentResponse) {
      // Reached only for REFUND_WITH_ID requests. It uses the same message/isSucess shape as the
      // other status-only responses.
      if (refundPaymentResponse.getSuccess()) {
        JSONObject result = new JSONObject();
        try {
          result.put("message", refundPaymentResponse.getMessage());
          result.put("isSucess", refundPaymentResponse.getSuccess());
        } catch (JSONException e) {
          e.printStackTrace();
        }
        callbackContext.success(result);
      } else {
        callbackContext.error(refundPaymentResponse.getMessage());
      }
      disposePaymentConnector();
    }

    @Override
    public void onSaleResponse(SaleResponse response) {
      try {
        // Wraps sendSaleResponse so that a runtime exception while reading the payment becomes an
        // error on the callback instead of escaping into the SDK thread.
        sendSaleResponse(response);
      } catch (Exception ex) {
        if (callbackContext != null) {
          callbackContext.error(ex.getMessage());
        } else if (appContext != null) {
          Toast.makeText(appContext, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
      }
    }

    @Override
    public void onRetrievePaymentResponse(RetrievePaymentResponse retrievePaymentResponse) {
      try {
        // Same wrapping as the sale and auth responses. The retrieved payment is flattened into
        // the same result keys.
        sendRetrivePaymentResponse(retrievePaymentResponse);
      } catch (Exception ex) {
        if (callbackContext != null) {
          callbackContext.error(ex.getMessage());
        } else if (appContext != null) {
          Toast.makeText(appContext, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
      }
    }

    @Override
    public void onVaultCardResponse(VaultCardResponse vaultCardResponse) {
      // not used
    }

    @Override
    public void onCloseoutResponse(CloseoutResponse closeoutResponse) {
      // Closeout reports only success and a message. No payment data is read here.
      if (closeoutResponse.getSuccess()) {
        JSONObject result = new JSONObject();
        try {
          result.put("message", closeoutResponse.getMessage());
          result.put("isSucess", closeoutResponse.getSuccess());
        } catch (JSONException e) {
          e.printStackTrace();
        }
        callbackContext.success(result);
      } else {
        callbackContext.error(closeoutResponse.getMessage());
      }

      disposePaymentConnector();
    }

    @Override
    public void onReadCardDataResponse(ReadCardDataResponse readCardDataResponse) {
      // not used
    }

    @Override
    public void onVoidPaymentResponse(VoidPaymentResponse voidPaymentResponse) {

      // Same message/isSucess shape as the refund and closeout responses.
      if (voidPaymentResponse.getSuccess()) {
        JSONObject result = new JSONObject();
        try {
          result.put("message", voidPaymentResponse.getMessage());
          result.put("isSucess", voidPaymentResponse.getSuccess());
        } catch (JSONException e) {
          e.printStackTrace();
        }
        callbackContext.success(result);
      } else {
        callbackContext.error(voidPaymentResponse.getMessage());
      }
      disposePaymentConnector();
    }

    @Override
    public void onVerifySignatureRequest(VerifySignatureRequest verifySignatureRequest) {
      // not used
    }

    @Override
    public void onConfirmPaymentRequest(ConfirmPaymentRequest confirmPaymentRequest) {
      // not used
    }

    @Override
    public void onDeviceConnected() {
      // Sends the request stored for requestType once the connector reports it is connected. If
      // that slot is null or requestType matches no branch, nothing is sent and the stored
      // callback is not answered here.
      if (paymentConnector != null) {
        // Example: isPayment true with processType AUTHORIZE sets requestType to AUTHORIZE and
        // fills authRequest, so auth(authRequest) runs instead of sale.
        if (requestType.equals("SALE")) {
          if (saleRequest != null) {
            paymentConnector.sale(saleRequest);
          }
        } else if (requestType.equals("AUTHORIZE")) {
          if (authRequest != null) {
            paymentConnector.auth(authRequest);
          }
        }else if (requestType.equals("VOID")) {
          if (voidPaymentRequest != null) {
             paymentConnector.voidPayment(voidPaymentRequest);
          }
        }else if (requestType.equals("REFUND_WITH_ID")) {
          if (refundPaymentRequest != null) {
              paymentConnector.refundPayment(refundPaymentRequest);
          }
        }else if (requestType.equals("REFUND_WITHOUT_ID")) {
          if (manualRefundRequest != null) {
              paymentConnector.manualRefund(manualRefundRequest);
          }
        }else if (requestType.equals("CLOSEOUT")) {
          if (closeoutRequest != null) {
              paymentConnector.closeout(closeoutRequest);
          }
        }else if (requestType.equals("TIP_ADJUST")) {
         if (tipAdjustRequest != null) {
              paymentConnector.tipAdjustAuth(tipAdjustRequest);
          }
        }else if (requestType.equals("RETRIVE")) {
          if (retrievePaymentRequest != null) {
            paymentConnector.retrievePayment(retrievePaymentRequest);
          }
        }
      }
    }

    @Override
    public void onDeviceDisconnected() {
      // not used
    }
  };
  /**
   * Only logs display connection changes. It is the listener that initDisplayConnector passes to
   * the DisplayConnector.
   */
  final IDisplayConnectorListener dcListener = new IDisplayConnectorListener() {
    @Override
    public void onDeviceDisconnected() {
      Log.d(TAG, "onDeviceDisconnected");
    }

    /**
     * Called by framework when a connector is connected to
     * the Clover Connect application
     */
    @Override
    public void onDeviceConnected() {
      Log.d(TAG, "onDeviceConnected");
    }
  };

  /**
   * Overwrites displayConnector without disposing any existing one.
   */
  private void initDisplayConnector(Context context, Account account) {
    displayConnector = new DisplayConnector(context, account, dcListener);
  }

  /**
   * Entry point. It stores the app context before the null check so that later toasts have a
   * context, then routes the options to exactly one builder or reports an error.
   */
  public void cloverRequest(JSONObject options, CallbackContext pCallbackContext, Context context) {
    appContext = context;
    // The error goes to the passed callback because the callbackContext field has not been
    // replaced yet at this point.
    if (options == null) {
      pCallbackContext.error("Expected one non-empty string argument.");
      return;
    }
    callbackContext = pCallbackContext;

    try {
      // JSONObject.getBoolean also accepts the strings true and false, and it throws when the key
      // is missing or holds another type.
      Boolean isPayment = options.getBoolean("isPayment");
      Boolean isRefund = options.getBoolean("isRefund");
      String processType = options.getString("processType");
      JSONObject payload = options.getJSONObject("payload");
      // isPayment wins over isRefund when both are true. isPayment, isRefund, processType and
      // payload must all be present. A missing key throws JSONException, which goes back to the
      // caller as an error below.
      if (isPayment) {
        // AUTHORIZE builds an AuthRequest and any other processType builds a SaleRequest, which
        // onDeviceConnected sends as SALE.
        saleOrAuthRequest(payload, callbackContext, context, processType);
      } else if (isRefund) {
        // The flag must be present, but refunds always go through as manual refunds
        options.getBoolean("isRefundWithId");
        refundRequest(payload, callbackContext, context, false);
      } else if (processType.equals("CLOSEOUT")) {
        closeOutRequest(payload, callbackContext, context);
      } else if (processType.equals("TIP_ADJUST")) {
        tipAdjustRequest(payload, callbackContext, context);
      } else if (processType.equals("VOID")) {
        voidRequest(payload, callbackContext, context);
      } else {
        sendRetrivePaymentRequest(payload, callbackContext, context);
      }

    } catch (JSONException e) {
      e.printStackTrace();
      // The JSONException message, usually naming the missing or mistyped key, becomes the error
      // string.
      callbackContext.error(e.getMessage());
    }
  }

  /**
   * The parameter requestType shadows the field, so the field is assigned through this. Any value
   * other than AUTHORIZE is stored as SALE, so processType PURCHASE builds a SaleRequest.
   */
  public void saleOrAuthRequest(JSONObject options, CallbackContext pCallbackContext, Context context, String requestType) {

    if (options == null) {
      pCallbackContext.error("Expected one non-empty string argument.");
      return;
    }
    this.requestType = requestType.equals("AUTHORIZE") ? "AUTHORIZE" : "SALE";
    callbackContext = pCallbackContext;

    // The connector is opened before the request object exists. onDeviceConnected reads the
    // request field only when the connection event arrives.
    paymentConnector = getPaymentConnector(REMOTE_APPLICATION_ID, context, paymentServiceListener);

    if (requestType.equals("AUTHORIZE")) {
      // Only the slot for this kind is replaced. The other slot keeps any earlier request.
      authRequest = new AuthRequest(options);
    } else {
      saleRequest = new SaleRequest(options);
    }


  }

  /**
   * Unlike the other builders, a missing paymentId or orderId reports an error and leaves the old
   * callback and connector in place, although requestType has already been set to VOID by then.
   */
  public void voidRequest(JSONObject options, CallbackContext pCallbackContext, Context context) {

    if (options == null) {
      pCallbackContext.error("Expected one non-empty string argument.");
      return;
    }
    this.requestType = "VOID";
    try {
      // Both ids are required before the void request is built
      options.getString("paymentId");
      options.getString("orderId");
      
      callbackContext = pCallbackContext;
      paymentConnector = getPaymentConnector(REMOTE_APPLICATION_ID, context, paymentServiceListener);
      // Built from the whole payload, including the two ids checked above. The result arrives in
      // onVoidPaymentResponse.
      voidPaymentRequest = new VoidPaymentRequest(options);
    } catch (JSONException e) {
      pCallbackContext.error(e.getMessage());
    }
    
  }

  /**
   * Builds the closeout request from the payload without checking any keys. Its result arrives in
   * onCloseoutResponse.
   */
  public void closeOutRequest(JSONObject options, CallbackContext pCallbackContext, Context context) {

    if (options == null) {
      pCallbackContext.error("Expected one non-empty string argument.");
      return;
    }
    this.requestType = "CLOSEOUT";
    callbackContext = pCallbackContext;
    paymentConnector = getPaymentConnector(REMOTE_APPLICATION_ID, context, paymentServiceListener);
    closeoutRequest = new CloseoutRequest(options);
  }

  /**
   * Builds the tip adjustment request from the payload without checking any keys. Its result
   * arrives in onTipAdjustAuthResponse.
   */
  public void tipAdjustRequest(JSONObject options, CallbackContext pCallbackContext, Context context) {

    if (options == null) {
      pCallbackContext.error("Expected one non-empty string argument.");
      return;
    }
    this.requestType = "TIP_ADJUST";
    callbackContext = pCallbackContext;
    paymentConnector = getPaymentConnector(REMOTE_APPLICATION_ID, context, paymentServiceListener);
    tipAdjustRequest = new TipAdjustAuthRequest(options);

  }

  /**
   * cloverRequest always passes false, so a call from there reaches only the manual refund branch.
   * REFUND_WITH_ID is set only by a direct caller passing true.
   */
  public void refundRequest(JSONObject options, CallbackContext pCallbackContext, Context context, Boolean isRefundWithId) {

    if (options == null) {
      pCallbackContext.error("Expected one non-empty string argument.");
      return;
    }

    callbackContext = pCallbackContext;
    new PaymentConnectorListener(context, pCallbackContext);
    paymentConnector = getPaymentConnector(REMOTE_APPLICATION_ID, context, paymentServiceListener);
    if (isRefundWithId) {
      this.requestType = "REFUND_WITH_ID";
      refundPaymentRequest = new RefundPaymentRequest(options);
    } else {
      this.requestType = "REFUND_WITHOUT_ID";
      manualRefundRequest = new ManualRefundRequest(options);
    }


  }


  /**
   * Disposes the previous connector, asks CyvivelCloverConnector for a connector tied to the
   * device's Clover account and starts its connection. The listener then gets onDeviceConnected.
   * The field is set here as well as returned, so the callers' assignments store the same object.
   */
  PaymentConnector getPaymentConnector(String paymentServiceApplicationId, Context context,
      IPaymentConnectorListener iPaymentConnectorListener) {
    String apiKey = paymentServiceApplicationId;
    disposePaymentConnector();
    paymentConnector = CyvivelCloverConnector.getPaymentConnector(context, CloverAccount.getAccount(context),
        iPaymentConnectorListener, apiKey);
    paymentConnector.initializeConnection();

    return paymentConnector;
  }


  /**
   * Clears the reference after disposing, so a second call does nothing.
   */
  private void disposeDisplayConnector() {
    if (displayConnector != null) {
      displayConnector.dispose();
      displayConnector = null;
    }
  }

  /**
   * Handles three outcomes. Success with a payment builds a result object. Success without a
   * payment gives a fixed error. Anything else gives an error built from the reason and the
   * message.
   */
  private void sendSaleResponse(SaleResponse response) {
    String cloverPrintData = "";
    if (response.getSuccess() && response.getPayment() != null) {
      JSONObject dataObject = new JSONObject();
      JSONObject result = new JSONObject();
      try {

        Payment payment = response.getPayment();
        CardTransaction cardTransaction = payment.getCardTransaction();
        Long tip = payment.getTipAmount();
        // Card fields fall back to empty strings when the payment has no card transaction, and
        // tipPayment falls back to 0 when the tip is null.
        result.put("authCode", cardTransaction != null ? cardTransaction.getAuthCode() : "");
        result.put("paymentAmount", payment.getAmount());
        result.put("transactionId", payment.getId());
        result.put("cardType", cardTransaction != null ? cardTransaction.getCardType() : "");
        result.put("transactionType", cardTransaction != null ? cardTransaction.getEntryType() : "");
        result.put("maskedCardNumber", cardTransaction != null ? cardTransaction.getLast4() : "");
        result.put("cardHolderName", cardTransaction != null ? cardTransaction.getCardholderName() : "");
        result.put("tipPayment", tip != null ? tip : 0);
        // A payment without an order throws NullPointerException here. Because that is not a
        // JSONException, it leaves this method and onSaleResponse reports it, and the dispose at
        // the end is not reached.
        result.put("orderId", payment.getOrder().getId());
        result.put("externalPaymentId", payment.getExternalPaymentId());
        // Holds the card transaction's extra data, or the empty string when there is no card
        // transaction.
        result.put("cloverPrintData", cardTransaction != null ? cardTransaction.getExtra() : cloverPrintData);
        result.put("paymentType", "Clover");

        // The raw SDK response object sits next to the flattened result, so the caller gets both.
        dataObject.put("saleResponse", response);
        dataObject.put("result", result);

        if (callbackContext != null) {
          callbackContext.success(dataObject);
        } else if (appContext != null) {
          Toast.makeText(appContext, "Sale Response cotext not found", Toast.LENGTH_SHORT).show();
        }
      } catch (JSONException e) {
        if (callbackContext != null) {
          callbackContext.error(e.getMessage());
        } else if (appContext != null) {
          Toast.makeText(appContext, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        e.printStackTrace();
      }
    }  else if (response.getSuccess() && response.getPayment() == null) {
      // Unlike the other branches, this one calls the callback without a null check.
      callbackContext.error("Error: Sale response was missing the payment");
    }  else {
      String reason = "";
      String message = "";
      if (response.getReason() != null) {
        reason = response.getReason();
      }
      if (response.getMessage() != null) {
        message = response.getMessage();
      }
      // Reason and message are joined with no separator before the reason. For example, reason
      // DECLINED and message Card declined give Payment was unsuccessfulDECLINED:Card declined.
      String errorMsg = "Payment was unsuccessful" + reason + ":" + message;
      if (callbackContext != null) {
        callbackContext.error(errorMsg);
      } else if (appContext != null) {
        Toast.makeText(appContext, errorMsg, Toast.LENGTH_SHORT).show();
      }
    }
    // Runs after every branch that returns normally, so the next request starts from a disposed
    // connector.
    disposePaymentConnector();
  }

  /**
   * Builds the same result keys as sendSaleResponse, still under the saleResponse key, so the
   * caller can read auth and sale results alike. Only the texts of the failure branches differ.
   */
  private void sendAuthResponse(AuthResponse response) {
    String cloverPrintData = "";
    if (response.getSuccess() && response.getPayment() != null) {
      JSONObject dataObject = new JSONObject();
      JSONObject result = new JSONObject();
      try {

        Payment payment = response.getPayment();
        CardTransaction cardTransaction = payment.getCardTransaction();
        Long tip = payment.getTipAmount();

        result.put("authCode", cardTransaction != null ? cardTransaction.getAuthCode() : "");
        result.put("paymentAmount", payment.getAmount());
        result.put("transactionId", payment.getId());
        result.put("cardType", cardTransaction != null ? cardTransaction.getCardType() : "");
        result.put("transactionType", cardTransaction != null ? cardTransaction.getEntryType() : "");
        result.put("maskedCardNumber", cardTransaction != null ? cardTransaction.getLast4() : "");
        result.put("cardHolderName", cardTransaction != null ? cardTransaction.getCardholderName() : "");
        result.put("tipPayment", tip != null ? tip : 0);
        result.put("orderId", payment.getOrder().getId());
        result.put("externalPaymentId", payment.getExternalPaymentId());
        result.put("cloverPrintData", cardTransaction != null ? cardTransaction.getExtra() : cloverPrintData);
        result.put("paymentType", "Clover");

        dataObject.put("saleResponse", response);
        dataObject.put("result", result);

        if (callbackContext != null) {
          callbackContext.success(dataObject);
        } else if (appContext != null) {
          Toast.makeText(appContext, "Auth response callback context not found", Toast.LENGTH_SHORT).show();
        }
      } catch (JSONException e) {
        if (callbackContext != null) {
          callbackContext.error(e.getMessage());
        } else if (appContext != null) {
          Toast.makeText(appContext, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        e.printStackTrace();
      }
    }  else if (response.getSuccess() && response.getPayment() == null) {
      callbackContext.error("Error: Sale response was missing the payment");
    }  else {
      String reason = "";
      String message = "";
      if (response.getReason() != null) {
        reason = response.getReason();
      }
      if (response.getMessage() != null) {
        message = response.getMessage();
      }
      // Same concatenation as for sales, with the Auth prefix.
      String errorMsg = "Auth Payment was unsuccessful" + reason + ":" + message;
      if (callbackContext != null) {
        callbackContext.error(errorMsg);
      } else {
        // This branch has no appContext check, unlike the matching branch in the sale handler.
        Toast.makeText(appContext, errorMsg, Toast.LENGTH_SHORT).show();
      }
    }
    disposePaymentConnector();
  }

  /**
   * Flattens a retrieved payment into the same keys as a sale. A failed lookup uses the sale
   * handler's error texts.
   */
  private void sendRetrivePaymentResponse(RetrievePaymentResponse response) {

    String cloverPrintData = "";
    if (response.getSuccess() && response.getPayment() != null) {
      JSONObject dataObject = new JSONObject();
      JSONObject result = new JSONObject();
      try {

        Payment payment = response.getPayment();
        CardTransaction cardTransaction = payment.getCardTransaction();
        Long tip = payment.getTipAmount();

        result.put("authCode", cardTransaction != null ? cardTransaction.getAuthCode() : "");
        result.put("paymentAmount", payment.getAmount());
        result.put("transactionId", payment.getId());
        result.put("cardType", cardTransaction != null ? cardTransaction.getCardType() : "");
        result.put("transactionType", cardTransaction != null ? cardTransaction.getEntryType() : "");
        result.put("maskedCardNumber", cardTransaction != null ? cardTransaction.getLast4() : "");
        result.put("cardHolderName", cardTransaction != null ? cardTransaction.getCardholderName() : "");
        result.put("tipPayment", tip != null ? tip : 0);
        result.put("orderId", payment.getOrder().getId());
        result.put("externalPaymentId", payment.getExternalPaymentId());
        result.put("cloverPrintData", cardTransaction != null ? cardTransaction.getExtra() : cloverPrintData);
        result.put("paymentType", "Clover");

        dataObject.put("saleResponse", response);
        dataObject.put("result", result);

        if (callbackContext != null) {
          callbackContext.success(dataObject);
        } else if (appContext != null) {
          Toast.makeText(appContext, "Sale Response cotext not found", Toast.LENGTH_SHORT).show();
        }
      } catch (JSONException e) {
        if (callbackContext != null) {
          callbackContext.error(e.getMessage());
        } else if (appContext != null) {
          Toast.makeText(appContext, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        e.printStackTrace();
      }
    }  else if (response.getSuccess() && response.getPayment() == null) {
      callbackContext.error("Error: Sale response was missing the payment");
    }  else {
      String reason = "";
      String message = "";
      if (response.getReason() != null) {
        reason = response.getReason();
      }
      if (response.getMessage() != null) {
        message = response.getMessage();
      }
      // Uses the same format and example as the sale failure text.
      String errorMsg = "Payment was unsuccessful" + reason + ":" + message;
      if (callbackContext != null) {
        callbackContext.error(errorMsg);
      } else if (appContext != null) {
        Toast.makeText(appContext, errorMsg, Toast.LENGTH_SHORT).show();
      }
    }
    disposePaymentConnector();
  }

  /**
   * Default route of cloverRequest, taken whenever no flag and no known processType match. Its
   * reply arrives in onRetrievePaymentResponse.
   */
  public void sendRetrivePaymentRequest(JSONObject options, CallbackContext pCallbackContext, Context context) {

    if (options == null) {
      pCallbackContext.error("Expected one non-empty string argument.");
      return;
    }

    // Spelled RETRIVE, which must match the branch in onDeviceConnected exactly.
    requestType = "RETRIVE";

    callbackContext = pCallbackContext;
    paymentConnector = getPaymentConnector(REMOTE_APPLICATION_ID, context, paymentServiceListener);
    retrievePaymentRequest = new RetrievePaymentRequest(options);
  }



  /**
   * Disposes the connector but keeps the reference, so paymentConnector stays non-null afterwards.
   * getPaymentConnector calls this before replacing the connector.
   */
  void disposePaymentConnector() {
    if (paymentConnector != null) {
      paymentConnector.dispose();
    }
  }

}
