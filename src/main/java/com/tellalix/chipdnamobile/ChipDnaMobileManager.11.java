package com.tellalix.chipdnamobile;
import com.tellalix.TLSSocketFactory;
import com.tellalix.internal.XMLWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;

import timber.log.Timber;

/**
 * Each shown API operation reports its outcome in the returned Parameters rather than by throwing.
 * RESULT is "True" or "False", and failures carry one or more error strings.
 */
class ChipDnaMobileManager 
    implements ChipDnaMobileApi {

    static Object lock = new Object();
    static final Timber.DebugTree debugTree;
    static LogUploadManager cachedSession;
    private ChipDnaMobileProperties properties;

    @Override
    public Parameters setIdleMessage(Parameters request) {
        Parameters response = new Parameters();

        try {
            if (request == null)
                request = new Parameters();

            Timber.i("setIdleMessage: %s", request.describe());

            if (ChipDnaMobileStatusHolder.getStatus() != ChipDnaMobileStatusEnum.Idle) {
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());

                Timber.i("setIdleMessage response: %s", response.describe());
                return response;
            }

            // Reads the field once so the null check and the isConnected check see the same
            // object.
            PinPad pad = pinPad;

            if (pad == null || !pad.isConnected()) {
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());

                Timber.i("setIdleMessage response: %s", response.describe());
                return response;
            }

            // Only presence is required here. An empty IDLE_MESSAGE is accepted and sent to the
            // device.
            if (!request.containsKey("IDLE_MESSAGE") || request.getValue("IDLE_MESSAGE") == null) {
                response.add("RESULT", "False");
                response.addError(PaymentDeviceErrorCode.DisplayTextMissing.getErrorString());

                Timber.i("setIdleMessage response: %s", response.describe());
                return response;
            }

            String idleMessage = request.getValue("IDLE_MESSAGE");
            int displayTime;

            // DISPLAY_TIME is optional. A value that does not parse as an int is rejected, and an
            // absent one becomes -1.
            if (request.containsKey("DISPLAY_TIME")) {
                try {
                    displayTime = Integer.parseInt(request.getValue("DISPLAY_TIME"));
                } catch (NumberFormatException ex) {
                    response.add("RESULT", "False");
                    response.addError(PaymentDeviceErrorCode.DisplayTimeInvalid.getErrorString());

                    Timber.i("setIdleMessage response: %s", response.describe());
                    return response;
                }
            } else {
                displayTime = -1;
            }

            // Integer.MAX_VALUE / 1000
            if (displayTime > 2147483) {
                response.add("RESULT", "False");
                response.addError(PaymentDeviceErrorCode.DisplayTimeInvalid.getErrorString());

                Timber.i("setIdleMessage response: %s", response.describe());
                return response;
            }

            try {
                // "CLEAR_MESSAGE" in any letter case clears the idle message instead of displaying
                // it, and the display time is then ignored.
                if ("CLEAR_MESSAGE".equalsIgnoreCase(idleMessage)) {
                    pinPad.clearIdleMessage();
                } else {
                    pinPad.setIdleMessage(idleMessage, displayTime);
                }

                response.add("RESULT", "True");

                Timber.i("setIdleMessage response: %s", response.describe());
                return response;
            } catch (PaymentDeviceException ex) {
                response.add("RESULT", "False");
                response.addError(ex.getErrorCode().getErrorString());

                Timber.i("setIdleMessage response: %s", response.describe());
                return response;
            }
        } catch (Exception ex) {
            Parameters response2 = new Parameters();
            response2.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response2.add("RESULT", "False");

            Timber.w(ex, "setIdleMessage response: %s", response2.describe());
            return response2;
        }
    }

    @Override
    public synchronized Parameters startAuthorization(Parameters request) {
        Parameters response = new Parameters();

        try {
            if (request == null)
                request = new Parameters();

            Timber.i("processReceipt: %s", request.describe());

            if (properties.getApplicationId() == null || properties.getApplicationId().length() == 0) {
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.ApplicationIdNotConfigured.getErrorString());

                Timber.i("processReceipt response: %s", response.describe());
                return response;
            }

            ReceiptSourceEnum properReceiptSource = properties.getReceiptSource();

            // The SMS support check runs before clearReceiptState and the email support check runs
            // after it. A rejected SMS request therefore leaves receipt state untouched, while a
            // rejected email request does not.
            if (properReceiptSource == ReceiptSourceEnum.Neither 
                    || properReceiptSource == ReceiptSourceEnum.Device) {

                // Only "True" in any letter case turns a receipt type on. A missing key or any
                // other value means that receipt is not requested.
                if ("True".equalsIgnoreCase(request.getValue("SMS_RECEIPT"))) {
                    response.add("RESULT", "False");
                    response.addError(ChipDnaMobileErrorCode.ReceiptSourceSMSNotSupported.getErrorString());

                    Timber.i("processReceipt response: %s", response.describe());
                    return response;
                }
            }

            properties.clearReceiptState();

            if (properReceiptSource == ReceiptSourceEnum.Neither 
                    || properReceiptSource == ReceiptSourceEnum.Device) {

                if ("True".equalsIgnoreCase(request.getValue("EMAIL_RECEIPT"))) {
                    response.add("RESULT", "False");
                    response.addError(ChipDnaMobileErrorCode.ReceiptSourceEmailNotSupported.getErrorString());

                    Timber.i("processReceipt response: %s", response.describe());
                    return response;
                }
            }

            if (!request.containsKey("RECEIPT_SOURCE_NAME") || request.getValue("RECEIPT_SOURCE_NAME") == null || request.getValue("RECEIPT_SOURCE_NAME").length() == 0) {
                response.add("RESULT", "False");
                response.addError(TransactionErrorCode.SourceNameMissing.getErrorString());

                Timber.i("processReceipt response: %s", response.describe());
                return response;
            }

            if (!request.containsKey("RECEIPT_TEXT") || request.getValue("RECEIPT_TEXT") == null || request.getValue("RECEIPT_TEXT").length() == 0) {
                response.add("RESULT", "False");
                response.addError(TransactionErrorCode.ReceiptTextMissing.getErrorString());

                Timber.i("processReceipt response: %s", response.describe());
                return response;
            }

            if (!request.containsKey("USER_REFERENCE") || request.getValue("USER_REFERENCE") == null || request.getValue("USER_REFERENCE").length() == 0) {
                response.add("RESULT", "False");
                response.addError(TransactionErrorCode.UserReferenceMissing.getErrorString());

                Timber.i("processReceipt response: %s", response.describe());
                return response;
            }

            if ("True".equalsIgnoreCase(request.getValue("EMAIL_RECEIPT"))) {
                if (!request.containsKey("EMAIL_ADDRESS") || request.getValue("EMAIL_ADDRESS") == null || request.getValue("EMAIL_ADDRESS").length() == 0) {
                    response.add("RESULT", "False");
                    response.addError(TransactionErrorCode.EmailAddressMissing.getErrorString());

                    Timber.i("processReceipt response: %s", response.describe());
                    return response;
                }

                if (!ChipDnaMobileUtils.isValidEmailAddress(request.getValue("EMAIL_ADDRESS"))) {
                    response.add("RESULT", "False");
                    response.addError(TransactionErrorCode.InvalidEmailAddress.getErrorString());

                    Timber.i("processReceipt response: %s", response.describe());
                    return response;
                }

                if (!request.containsKey("RECEIPT_SOURCE_EMAIL") || request.getValue("RECEIPT_SOURCE_EMAIL") == null || request.getValue("RECEIPT_SOURCE_EMAIL").length() == 0) {
                    response.add("RESULT", "False");
                    response.addError(TransactionErrorCode.SourceEmailMissing.getErrorString());

                    Timber.i("processReceipt response: %s", response.describe());
                    return response;
                }

                if (!request.containsKey("RECEIPT_EMAIL_SUBJECT") || request.getValue("RECEIPT_EMAIL_SUBJECT") == null || request.getValue("RECEIPT_EMAIL_SUBJECT").length() == 0) {
                    response.add("RESULT", "False");
                    response.addError(TransactionErrorCode.ReceiptSubjectMissing.getErrorString());

                    Timber.i("processReceipt response: %s", response.describe());
                    return response;
                }
            }

            if ("True".equalsIgnoreCase(request.getValue("SMS_RECEIPT"))) {
                if (!request.containsKey("PHONE_NUMBER") || request.getValue("PHONE_NUMBER") == null || request.getValue("PHONE_NUMBER").length() == 0) {
                    response.add("RESULT", "False");
                    response.addError(TransactionErrorCode.PhoneNumberMissing.getErrorString());

                    Timber.i("processReceipt response: %s", response.describe());
                    return response;
                }

                if (!ChipDnaMobileUtils.isValidPhoneNumber(request.getValue("PHONE_NUMBER"))) {
                    response.add("RESULT", "False");
                    response.addError(TransactionErrorCode.InvalidPhoneNumber.getErrorString());

                    Timber.i("processReceipt response: %s", response.describe());
                    return response;
                }
            }

            // Printing needs a connected pin pad at request time. The print thread checks the Idle
            // status again when it runs.
            if ("True".equalsIgnoreCase(request.getValue("PRINT_RECEIPT"))) {
                if (pinPad == null || pinPad.getDeviceStatus().getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected) {
                    response.add("RESULT", "False");
                    response.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());

                    Timber.i("processReceipt response: %s", response.describe());
                    return response;
                }
            }

            ChipDnaDatabase database = ChipDnaDatabase.getInstance();
            TransactionRegisterEntry entry;

            try {
                // Database errors are reported with their own error code. A missing entry is
                // reported as TransactionNotFound.
                entry = database.getTransactionByUserReference(request.getValue("USER_REFERENCE"));
            } catch (ChipDnaMobileException ex) {
                response.add("RESULT", "False");
                response.addError(ex.getChipDnaMobileErrorCode().getErrorString());

                Timber.i("processReceipt response: %s", response.describe());
                return response;
            }

            if (entry == null) {
                response.add("RESULT", "False");
                response.addError(TransactionErrorCode.TransactionNotFound.getErrorString());

                Timber.i("processReceipt response: %s", response.describe());
                return response;
            }

            String receiptText = request.getValue("RECEIPT_TEXT");
            String phoneNumber = request.getValue("PHONE_NUMBER");
            String sourceName = request.getValue("RECEIPT_SOURCE_NAME");
            // The currency code comes from the stored transaction, not from the request.
            String currencyCode = entry.getTransactionDetails().getCurrencyCode();

            // Each requested receipt runs on its own thread and reports separately through
            // notifyProcessReceiptFinished. RESULT "True" below means the sends were started, not
            // that they succeeded, so up to three completion notifications can follow.
            if ("True".equalsIgnoreCase(request.getValue("SMS_RECEIPT"))) {
                sendSmsReceipt(receiptText, phoneNumber, sourceName, currencyCode);
            }

            if ("True".equalsIgnoreCase(request.getValue("EMAIL_RECEIPT"))) {
                String emailAddress = request.getValue("EMAIL_ADDRESS");
                String emailSubject = request.getValue("RECEIPT_EMAIL_SUBJECT");
                String sourceEmail = request.getValue("RECEIPT_SOURCE_EMAIL");
                sendEmailReceipt(emailSubject, receiptText, emailAddress, sourceEmail, sourceName, currencyCode);
            }

            if ("True".equalsIgnoreCase(request.getValue("PRINT_RECEIPT"))) {
                printReceipt(receiptText);
            }

            response.add("RESULT", "True");

            Timber.i("processReceipt response: %s", response.describe());
            return response;
        } catch (Exception ex) {
            Parameters response2 = new Parameters();
            response2.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response2.add("RESULT", "False");

            Timber.w(ex, "processReceipt response: %s", response2.describe());
            return response2;
        }
    }

    /**
     * Sends the email receipt request on a new thread. The finally block guarantees exactly one
     * notifyProcessReceiptFinished call, including on the early returns.
     */
    private void sendEmailReceipt(final String emailSubject, final String receiptText, final String emailAddress, final String emailSource, final String sourceName, final String currencyCode) {
        Thread sendThread = new Thread() {
            public void run() {
                Parameters response = new Parameters();

                try {
                    HttpsURLConnection connection;

                    try {
                        connection = openTmsConnection();
                    } catch (ChipDnaMobileException ex) {
                        response.add("EMAIL_RECEIPT_RESULT", "False");
                        response.addError(ex.chipDnaMobileErrorCode.getErrorString());
                        return;
                    }

                    OutputStream outputStream = connection.getOutputStream();
                    XMLWriter writer = new XMLWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                    // The request body is written before getResponseCode, which completes the
                    // request and waits for the server reply.
                    writeEmailRequest(writer, properties.getServerUrl(), properties.getMerchantId(), properties.getApplicationId(), emailAddress, emailSubject, receiptText, emailSource, sourceName, currencyCode);

                    if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                        response.add("EMAIL_RECEIPT_RESULT", "False");
                        response.addError(ChipDnaMobileErrorCode.UnsuccessfulHttpRequest.getErrorString());
                        return;
                    }

                    response.add("EMAIL_RECEIPT_RESULT", "True");
                } catch (MalformedURLException ex) {
                    response.add("EMAIL_RECEIPT_RESULT", "False");
                    response.addError(ChipDnaMobileErrorCode.SpecifiedUrlMalformed.getErrorString());
                } catch (IOException ex) {
                    response.add("EMAIL_RECEIPT_RESULT", "False");
                    response.addError(ChipDnaMobileErrorCode.UnableToReadResponseXml.getErrorString());
                } catch (Exception ex) {
                    Timber.w(ex);
                    response.add("EMAIL_RECEIPT_RESULT", "False");
                    response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
                } finally {
                    notifyProcessReceiptFinished(response);
                }
            }
        };

        sendThread.start();
    }

    /**
     * Same flow as the email receipt: one background request, one notification in finally, and the
     * same exception ordering.
     */
    private void sendSmsReceipt(final String receiptText, final String phoneNumber, final String sourceName, final String currencyCode) {
        Thread sendThread = new Thread() {
            public void run() {
                Parameters response = new Parameters();

                try {
                    HttpsURLConnection connection;

                    try {
                        connection = openTmsConnection();
                    } catch (ChipDnaMobileException ex) {
                        response.add("SMS_RECEIPT_RESULT", "False");
                        response.addError(ex.chipDnaMobileErrorCode.getErrorString());
                        return;
                    }

                    OutputStream outputStream = connection.getOutputStream();
                    XMLWriter writer = new XMLWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                    writeSmsRequest(writer, properties.getServerUrl(), properties.getMerchantId(), properties.getApplicationId(), phoneNumber, receiptText, sourceName, currencyCode);

                    if (connection.getResponseCode() != 200) {
                        response.add("SMS_RECEIPT_RESULT", "False");
                        response.addError(ChipDnaMobileErrorCode.UnsuccessfulHttpRequest.getErrorString());
                        return;
                    }

                    response.add("SMS_RECEIPT_RESULT", "True");
                } catch (MalformedURLException ex) {
                    response.add("SMS_RECEIPT_RESULT", "False");
                    response.addError(ChipDnaMobileErrorCode.SpecifiedUrlMalformed.getErrorString());
                } catch (IOException ex) {
                    response.add("SMS_RECEIPT_RESULT", "False");
                    response.addError(ChipDnaMobileErrorCode.UnableToReadResponseXml.getErrorString());
                } catch (Exception ex) {
                    Timber.w(ex);
                    response.add("SMS_RECEIPT_RESULT", "False");
                    response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
                } finally {
                    notifyProcessReceiptFinished(response);
                }
            }
        };

        sendThread.start();
    }

    /**
     * The Idle check and the status change happen when the thread runs, not when the receipt was
     * requested. If another operation has started in between, printing is refused.
     */
    private void printReceipt(final String receiptText) {
        Thread printThread = new Thread() {
            public void run() {
                Parameters response = new Parameters();

                try {
                    try {
                        if (ChipDnaMobileStatusHolder.getStatus() != ChipDnaMobileStatusEnum.Idle) {
                            response.add("PRINT_RECEIPT_RESULT", "False");
                            response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                        } else {
                            ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.PrintingReceipt);

                            try {
                                // On success the device's response replaces the local one
                                // entirely.
                                response = pinPad.print(receiptText);
                            } catch (PaymentDeviceException ex) {
                                response.add("PRINT_RECEIPT_RESULT", "False");
                                response.addError(ex.getErrorCode().getErrorString());
                            } catch (ConfigurationException ex) {
                                response.add("PRINT_RECEIPT_RESULT", "False");
                                response.addError(ex.getErrorCode().getErrorString());
                            } finally {
                                synchronized (ChipDnaMobileStatusHolder.lock) {
                                    ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Timber.w(ex);
                        response = new Parameters();
                        response.add("PRINT_RECEIPT_RESULT", "False");
                        response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
                    }
                } finally {
                    notifyProcessReceiptFinished(response);
                }
            }
        };

        printThread.start();
    }

    /**
     * Connection failures are mapped to specific ChipDnaMobileException codes. No request is sent
     * here; the caller writes the body.
     */
    private synchronized HttpsURLConnection openTmsConnection() throws ChipDnaMobileException {
        HttpsURLConnection connection;
        try {
            // Production takes precedence over the development flag. Otherwise the test host is
            // used.
            if (properties.isProduction()) {
                connection = (HttpsURLConnection)new URL("https://tms.payments.example").openConnection();
            } else if (properties.isDevEnvironment()) {
                connection = (HttpsURLConnection)new URL("https://dev.payments.example:22443").openConnection();
            } else {
                connection = (HttpsURLConnection)new URL("https://testtms.payments.example").openConnection();
            }
        } catch (IOException ex) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.UnableToOpenURL);
        }

        try {
            connection.setSSLSocketFactory(new TLSSocketFactory());
        } catch (Exception ex) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.UnableToCreateTLSSockets);
        }

        try {
            // These are 10 seconds to connect and 45 seconds to wait for data.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(45000);
            // doOutput must be set before getOutputStream is called, or the caller cannot write
            // the XML body.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("CONTENT-TYPE", "text/xml; charset=utf-8");
        } catch (ProtocolException ex) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.UnableToSpecifyCommunicationProtocol);
        }

        return connection;
    }

    /**
     * Selects the currency for a payment method and persists it. If it is already selected
     * (case-insensitive match), nothing is saved.
     */
    private void setCurrency(String currencyChar3Code, PaymentMethod paymentMethod) throws ConfigurationException, ChipDnaMobileException {
        ArrayList<Currency> currencies;
        Currency properCurrency = properties.getCurrency();
        
        if (properCurrency != null) {
            if (properCurrency.getCharCode().equalsIgnoreCase(currencyChar3Code))
                return;
        }

        currencies = (ArrayList<Currency>) properties.getCurrencyMap().get(paymentMethod);
        Currency selectedCurrency = ChipDnaMobileUtils.findCurrencyByCode(currencyChar3Code, currencies);

        // A code not listed for this payment method is rejected and the current selection is kept.
        if (selectedCurrency == null)
            throw new ConfigurationException(ConfigurationErrorCode.CurrencyNotFound);

        properties.setCurrency(selectedCurrency);
        // Saves and then reloads, so the properties field holds the persisted state rather than
        // the edited object.
        properties.save();
        properties = ChipDnaMobileProperties.load();
    }

    @Override
    public Parameters startCompletion(Parameters request) {
        Parameters response = new Parameters();

        // The null request is replaced before the try, so describe() below never sees null.
        if (request == null)
            request = new Parameters();

        try {
            Timber.i("disconnect: %s", request.describe());

            if (ChipDnaMobileStatusHolder.getStatus() != ChipDnaMobileStatusEnum.Idle) {
                response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());

                response.add("RESULT", "False");
                Timber.i("disconnect response: %s", response.describe());
                return response;
            }

            // Disconnects only when a pin pad exists and reports connected. Every other state
            // yields PinPadNotConnected.
            if (pinPad != null) {
                if (pinPad.deviceStatus.getStatus() == DeviceStatus.DeviceStatusEnum.DeviceStatusConnected) {
                    pinPad.disconnect();
                    // Clearing the field makes later operations see no pin pad until a new one is
                    // assigned.
                    pinPad = null;

                    response.add("RESULT", "True");
                    Timber.i("disconnect response: %s", response.describe());

                    return response;
                }
            }

            response.add("RESULT", "False");
            response.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());

            Timber.i("disconnect response: %s", response.describe());

            return response;
        } catch (Exception ex) {
            Parameters response2 = new Parameters();

            response2.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response2.add("RESULT", "False");

            Timber.w(ex, "disconnect response: %s", response2.describe());

            return response2;
        }

    }

    private PinPad pinPad;
    /**
     * Listener collections are sets, so registering the same listener twice keeps a single entry.
     */
    private HashSet<IAvailablePinPadsListener> availablePinPadsListeners = new HashSet<>();
    private HashSet<IConnectAndConfigureFinishedListener> connectAndConfigureListeners = new HashSet<>();

    private HashSet<IConfigurationUpdateListener> configurationUpdateListeners = new HashSet<>();
    private HashSet<IVerifyIdListener> verifyIdListeners = new HashSet<>();
    private HashSet<ITmsUpdateListener> tmsUpdateListeners = new HashSet<>();

    /**
     * The lock field is initialised at its declaration. This block only sets up the debug tree and
     * starts with no cached log upload session.
     */
    static
    {
        debugTree = new Timber.DebugTree();
        cachedSession = null;
    }

    @Override
    public void addListener(IAvailablePinPadsListener listener)
    {
        availablePinPadsListeners.add(listener);
    }
}
