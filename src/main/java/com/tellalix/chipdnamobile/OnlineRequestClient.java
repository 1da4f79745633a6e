/*
 * Every request starts in newRequest, which sets the type, the credential pair picked by the
 * payment type, and the software fields. Each builder then adds amounts, references and card data.
 * Some methods send at once through sendRequest and return the parsed AuthResponse. The build
 * methods only return the XML, or Base64 of it, for later sending. buildRequest and element treat
 * such stored XML as plain text, using regular expressions. The sending methods catch the
 * library's request and communication exceptions and return them as an Empty result carrying an
 * error code.
 */
package com.tellalix.chipdnamobile;

import android.util.Base64;

import com.tellalix.CardEaseXMLCommunicationException;
import com.tellalix.CardEaseXMLRequestException;
import com.tellalix.CardEaseXMLResponseException;
import com.tellalix.Client;
import com.tellalix.CredentialOnFile;
import com.tellalix.ExtendedProperty;
import com.tellalix.ICCTag;
import com.tellalix.PurchaseLevel2Data;
import com.tellalix.Request;
import com.tellalix.RequestInfo;
import com.tellalix.RequestType;
import com.tellalix.Response;
import com.tellalix.ServerURL;
import com.tellalix.TerminalCapabilities;
import com.tellalix.VoiceReferralResult;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * The payment gateway client: builds the gateway's requests (as their XML, which is also what the
 * offline queue stores), sends them to the server URL of the properties and reads the answers.
 * The terminal ID and transaction key of the registration go with every request; a tap to mobile
 * payment uses the tap to mobile pair.
 */
class OnlineRequestClient {

    /**
     * Day, month, two-digit year, a space, then 24-hour hours, minutes and seconds. The same
     * pattern is sent with the value, so the time can be read back.
     */
    private static final String OFFLINE_DATE_TIME_FORMAT = "ddMMyy HHmmss";

    /**
     * Held by reference and read on each call, so later changes to server URL, credentials or
     * currency apply to the next request.
     */
    private final ChipDnaMobileProperties properties;

    OnlineRequestClient(ChipDnaMobileProperties properties) {
        this.properties = properties;
    }

    /**
     * An error the gateway reported, under its own code.
     */
    static class GatewayErrorCode extends AbstractChipDnaMobileErrorCode {
        private static final long serialVersionUID = 1L;

        /**
         * The code is the gateway's own error number as text; the description is the gateway
         * error's string form.
         */
        GatewayErrorCode(String code, String description) {
            super(code);
            setErrorDescription(description);
        }
    }

    // ---- sending

    /**
     * Asks the gateway for its status: Approved while it takes requests.
     */
    RequestResponse send() {
        try {
            // A Status request with no other fields; its XML goes through sendRequest like any
            // other request.
            return sendRequest(Client.getRequestXml(newRequest(RequestType.Status, PaymentType.PAYMENT_DEVICE)));
        } catch (CardEaseXMLRequestException e) {
            return failed(new AuthResponse(), TransactionErrorCode.ServerRequestError);
        }
    }

    AuthResponse sendRequest(String request) {
        return sendRequest(request, PaymentType.PAYMENT_DEVICE);
    }

    /**
     * Sends the request XML and reads the answer. No answer leaves the result Empty with
     * ServerCommunicationError; the gateway's errors come as its codes.
     */
    AuthResponse sendRequest(String request, PaymentType paymentType) {
        AuthResponse result = new AuthResponse();
        // Empty or null XML fails before any network use.
        if (request == null || request.isEmpty()) {
            return failed(result, TransactionErrorCode.ServerRequestError);
        }
        String serverUrl = properties.getServerUrl();
        // With no server URL configured, nothing is sent and the result is a communication error.
        if (serverUrl == null || serverUrl.isEmpty()) {
            return failed(result, TransactionErrorCode.ServerCommunicationError);
        }
        // The method only gets text, so the RequestInfo fields are read back from the XML. For
        // example, <MessageType>Auth</MessageType> picks the RequestType whose toString is "Auth".
        // No match leaves requestType unset.
        RequestInfo info = new RequestInfo();
        String messageType = element(request, "MessageType");
        for (RequestType type : RequestType.values()) {
            if (type.toString().equals(messageType)) info.requestType = type;
        }
        // Missing elements leave these fields null.
        info.terminalId = element(request, "TerminalID");
        info.apiKey = element(request, "ApiKey");
        info.cardEaseReference = element(request, "CardEaseReference");
        try {
            // The post timeout is the OperationPostTimeout option, with 60000 as its fallback
            // value.
            ServerURL url = new ServerURL(new URL(serverUrl), Client.getConfigOption("OperationPostTimeout", 60000));
            Response response = Client.sendRequest(url, request, info);
            // The response is read before the errors are appended, so a reply that carries both
            // data and errors keeps both in the result.
            result.populateFromResponse(response, properties.getCurrency());
            if (response.getErrors() != null) {
                for (com.tellalix.Error error : response.getErrors()) {
                    result.addErrorCode(new GatewayErrorCode(String.valueOf(error.getCode()), error.toString()));
                }
            }
        } catch (MalformedURLException | CardEaseXMLCommunicationException | CardEaseXMLResponseException e) {
            // A malformed URL, a failed exchange and an unreadable reply all become
            // ServerCommunicationError; only a request the library cannot build becomes
            // ServerRequestError.
            Timber.w(e, "No answer from the gateway");
            return failed(result, TransactionErrorCode.ServerCommunicationError);
        } catch (CardEaseXMLRequestException e) {
            return failed(result, TransactionErrorCode.ServerRequestError);
        }
        return result;
    }

    /**
     * Keeps whatever was already populated, sets Empty and appends the code. It returns the same
     * object, so callers can return it directly.
     */
    private static AuthResponse failed(AuthResponse result, TransactionErrorCode code) {
        result.setOnlineResult(OnlineResult.Empty);
        result.addErrorCode(code);
        return result;
    }

    /**
     * Registers this terminal with the api key; the answer's extended properties carry the new
     * terminal ID and transaction key.
     */
    RequestResponse register(boolean tapToMobile) {
        // Built without newRequest, so no terminal ID or transaction key is set; the api key
        // identifies the terminal instead.
        Request request = new Request();
        request.setRequestType(RequestType.Register);
        addSoftware(request);
        request.setApiKey(properties.getApiKey());
        // A tap to mobile registration sends no point of interaction.
        if (!tapToMobile) {
            request.setPointOfInteraction(properties.getPointOfInteraction());
        }
        try {
            return sendRequest(Client.getRequestXml(request));
        } catch (CardEaseXMLRequestException e) {
            return failed(new AuthResponse(), TransactionErrorCode.ServerRequestError);
        }
    }

    /**
     * The gateway's reference of the transaction sent under this user reference; null when it is
     * unknown or the gateway cannot be asked.
     */
    String lookupCardEaseReference(String userReference, PaymentType paymentType) {
        try {
            // Built under the given payment type's credential pair, so a tap to mobile lookup uses
            // that terminal ID.
            Request request = newRequest(RequestType.Status, paymentType);
            request.setUserReference(userReference);
            RequestResponse response = sendRequest(Client.getRequestXml(request), paymentType);
            // Any outcome other than Approved, including Empty after a failed send, gives null.
            return response.getOnlineResult() == OnlineResult.Approved ? response.getCardEaseReference() : null;
        } catch (CardEaseXMLRequestException e) {
            return null;
        }
    }

    /**
     * Asks whether the stored request reached the gateway: Approved when the transaction it names
     * is known there in the state that request leaves it in.
     */
    RequestResponse queryStatus(String storedRequest) {
        try {
            Request request = newRequest(RequestType.Status, PaymentType.PAYMENT_DEVICE);
            // The stored request's message type becomes the subtype, telling the gateway which
            // operation to check. Missing elements give null.
            request.setSubType(element(storedRequest, "MessageType"));
            request.setUserReference(element(storedRequest, "Reference"));
            request.setCardEaseReference(element(storedRequest, "CardEaseReference"));
            return sendRequest(Client.getRequestXml(request));
        } catch (CardEaseXMLRequestException e) {
            return failed(new AuthResponse(), TransactionErrorCode.ServerRequestError);
        }
    }

    // ---- authorisation

    /**
     * The online authorisation of a card transaction read by the pin pad: an Auth, or a Refund
     * for a refund. The TransactionRequest is read as PinPad.buildAuthRequest fills it (the tip
     * in its currency code, the user reference in its merchant id, the auto-confirm flag in its
     * manual entry and the card reference in its language code).
     */
    AuthResponse authorize(TransactionRequest transaction) {
        try {
            // Any failure to build the XML returns ServerRequestError instead of throwing.
            return sendRequest(Client.getRequestXml(buildAuthRequest(transaction)));
        } catch (CardEaseXMLRequestException e) {
            return failed(new AuthResponse(), TransactionErrorCode.ServerRequestError);
        }
    }

    /**
     * A refund linked to an earlier sale by the gateway's reference; no card is read.
     */
    AuthResponse authorize(String cardEaseReference, String amount, String userReference, String bankCode,
                           PaymentMethod paymentMethod, PaymentType paymentType) {
        try {
            Request request = newRequest(RequestType.Refund, paymentType);
            // Auto-confirm is always on here; the card auth instead takes it from the transaction.
            request.setAutoConfirm(true);
            request.setCardEaseReference(cardEaseReference);
            // The bank code travels in the transaction id field.
            request.setTransactionId(bankCode);
            request.setAmount(amount);
            setCurrency(request, properties.getCurrency());
            request.setUserReference(userReference);
            // Only Cash and Cheque set a subtype, e.g. Cash gives "cash". Locale.US keeps the
            // lower-casing the same on every device locale.
            if (paymentMethod == PaymentMethod.Cash || paymentMethod == PaymentMethod.Cheque) {
                request.setSubType(paymentMethod.toString().toLowerCase(Locale.US));
            }
            return sendRequest(Client.getRequestXml(request), paymentType);
        } catch (CardEaseXMLRequestException e) {
            return failed(new AuthResponse(), TransactionErrorCode.ServerRequestError);
        }
    }

    /**
     * The auth request as a string for later submission (delayed online processing).
     */
    String encodeRequest(TransactionRequest transaction) throws CardEaseXMLRequestException, CertificateException, IOException {
        String xml = Client.getRequestXml(buildAuthRequest(transaction));
        // Unlike the sending methods, this one throws, since nothing is sent. NO_WRAP keeps the
        // Base64 on one line with no line breaks.
        return Base64.encodeToString(xml.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private Request buildAuthRequest(TransactionRequest transaction) {
        // REFUND gives a Refund; every other transaction type, null included, gives an Auth.
        Request request = newRequest(transaction.getTransactionType() == TransactionTypeEnum.REFUND ? RequestType.Refund : RequestType.Auth,
                PaymentType.PAYMENT_DEVICE);
        request.setAutoConfirm(transaction.isManualEntry());
        request.setAmount(transaction.getAmount());
        request.setAmountTip(transaction.getCurrencyCode());
        setCurrency(request, properties.getCurrency());
        request.setUserReference(transaction.getMerchantId());
        // The interface type is passed here, so the contactless flag is set.
        addCardData(request, transaction.getInterfaceType(), transaction.getIccTags(), transaction.getExtendedProperties());
        request.setMerchantDefinedFields(transaction.getAdditionalData());
        request.setBillingInformation(transaction.getBillingInformation());
        request.setPurchaseLevel2Data(transaction.getPurchaseLevel2Data());
        request.setTerminalCapabilities(transaction.getTerminalCapabilities());
        request.setTransactionLinks(transaction.getTransactionLinks());
        request.setCredentialOnFile(transaction.getCredentialOnFile());
        request.setCardReference(transaction.getLanguageCode());
        // Each token is rebuilt as the library's FeatureToken from its value; a null list adds
        // none.
        if (transaction.getFeatureTokens() != null) {
            for (FeatureToken token : transaction.getFeatureTokens()) {
                request.addFeatureToken(new com.tellalix.FeatureToken(token.getValue()));
            }
        }
        return request;
    }

    /**
     * A cash or cheque sale or refund, with no card.
     */
    String createRequest(String amount, String userReference, ProcessTypeEnum processType, TransactionTypeEnum transactionType)
            throws CardEaseXMLRequestException {
        // Same Refund or Auth choice as the card auth, but with no card data; the process type
        // decides the subtype.
        Request request = newRequest(transactionType == TransactionTypeEnum.REFUND ? RequestType.Refund : RequestType.Auth,
                PaymentType.PAYMENT_DEVICE);
        request.setAutoConfirm(true);
        request.setAmount(amount);
        setCurrency(request, properties.getCurrency());
        request.setUserReference(userReference);
        setProcessType(request, processType);
        return Client.getRequestXml(request);
    }

    // ---- completions

    /**
     * Confirms the authorised transaction for the amount (plus tip), with the card data of the
     * completion.
     */
    String buildConfirmationRequest(String guid, String bankCode, String amount, String tipAmount, List<ICCTag> iccTags,
                                    List<ExtendedProperty> extendedProperties, String userReference, boolean offline,
                                    TransactionTypeEnum transactionType) throws CardEaseXMLRequestException {
        Request request = newRequest(RequestType.Conf, PaymentType.PAYMENT_DEVICE);
        request.setCardEaseReference(guid);
        request.setTransactionId(bankCode);
        request.setAmount(amount);
        // The tip goes in its own field, apart from the amount.
        request.setAmountTip(tipAmount);
        setCurrency(request, properties.getCurrency());
        request.setUserReference(userReference);
        // No interface type is passed, so the contactless flag is left unset.
        addCardData(request, null, iccTags, extendedProperties);
        // A null date means an offline confirmation is stamped with the current time; online, no
        // offline fields are set.
        setOffline(request, offline, null);
        return Client.getRequestXml(request);
    }

    /**
     * Confirms a stored transaction: the completion's amount when it has one, else the amount;
     * a completed offline authorisation is confirmed under the gateway reference it got (the
     * completion text).
     */
    String buildConfirmationRequest(String guid, String bankCode, String amount, Currency currency, String authCode,
                                    String completionText, String completionAmount, boolean offline,
                                    TransactionTypeEnum transactionType) throws CardEaseXMLRequestException {
        Request request = newRequest(RequestType.Conf, PaymentType.PAYMENT_DEVICE);
        // An empty completion text counts as none, e.g. completion text "" with guid "G1" sends
        // "G1".
        request.setCardEaseReference(completionText != null && !completionText.isEmpty() ? completionText : guid);
        request.setTransactionId(bankCode);
        // e.g. amount "1000" with completion amount "800" sends "800"; a null or empty completion
        // amount sends "1000".
        request.setAmount(completionAmount != null && !completionAmount.isEmpty() ? completionAmount : amount);
        // Uses the currency passed in, not the properties' currency as the other overload does.
        setCurrency(request, currency);
        request.setAuthCode(authCode);
        setOffline(request, offline, null);
        return Client.getRequestXml(request);
    }

    String buildVoidRequest(String guid, String bankCode, List<ICCTag> iccTags, List<ExtendedProperty> extendedProperties,
                            String userReference) throws CardEaseXMLRequestException {
        Request request = newRequest(RequestType.Void, PaymentType.PAYMENT_DEVICE);
        // Names the transaction by the gateway reference, with the bank code as the transaction
        // id.
        request.setCardEaseReference(guid);
        request.setTransactionId(bankCode);
        request.setUserReference(userReference);
        addCardData(request, null, iccTags, extendedProperties);
        return Client.getRequestXml(request);
    }

    /**
     * Voids a stored transaction; the card hash names the card it was paid with.
     */
    String buildVoidRequest(String guid, List<CardHash> cardHashes, List<ICCTag> iccTags,
                            List<ExtendedProperty> extendedProperties, String userReference, PaymentType paymentType)
            throws CardEaseXMLRequestException {
        Request request = newRequest(RequestType.Void, paymentType);
        request.setCardEaseReference(guid);
        request.setUserReference(userReference);
        if (cardHashes != null && !cardHashes.isEmpty()) {
            // Only the first hash is sent; a null or empty list sends none.
            request.setCardHash(cardHashes.get(0).getHash());
        }
        addCardData(request, null, iccTags, extendedProperties);
        return Client.getRequestXml(request);
    }

    String buildVoiceReferralRequest(AuthResponse authResponse, VoiceReferralResult result,
                                     List<ExtendedProperty> extendedProperties) throws CardEaseXMLRequestException {
        // Takes the auth code, guid and card reference from the auth response, and always skips
        // tip entry.
        return buildVoiceReferralRequest(authResponse.getAuthCode(), authResponse.getGuid(), authResponse.getCardReference(),
                result, extendedProperties, true);
    }

    /**
     * Tells the gateway the outcome of a voice referral and the auth code given on the phone.
     * Skipping tip entry confirms it at once; else a confirmation with the tip follows.
     */
    String buildVoiceReferralRequest(String authCode, String guid, String cardReference, VoiceReferralResult result,
                                     List<ExtendedProperty> extendedProperties, boolean skipTipEntry)
            throws CardEaseXMLRequestException {
        Request request = newRequest(RequestType.VoiceReferralNotification, PaymentType.PAYMENT_DEVICE);
        // Auto-confirm follows skipTipEntry: true confirms with this notification, false leaves a
        // confirmation to follow.
        request.setAutoConfirm(skipTipEntry);
        request.setAuthCode(authCode);
        request.setCardEaseReference(guid);
        request.setCardReference(cardReference);
        request.setVoiceReferralResult(result);
        // Only extended properties go in; no ICC tags and no interface type.
        addCardData(request, null, null, extendedProperties);
        return Client.getRequestXml(request);
    }

    /**
     * A transaction the card approved offline (or a deferred authorisation, or an offline
     * refund), sent with its card data and the time it was taken.
     */
    String buildOfflineRequest(RequestType type, String amount, ChipDnaMobileAmountTypeEnum amountType, String tipAmount,
                               String userReference, String posReference, String authCode, PinPad.InterfaceType interfaceType,
                               List<ICCTag> iccTags, List<ExtendedProperty> extendedProperties, boolean cardRemoved,
                               boolean autoConfirm, PurchaseLevel2Data level2Data, Currency currency, Date transactionDate,
                               String offlineData, TerminalCapabilities capabilities, CredentialOnFile credentialOnFile,
                               HashMap<String, String> merchantDefinedFields) throws CardEaseXMLRequestException {
        Request request = newRequest(type, PaymentType.PAYMENT_DEVICE);
        request.setAutoConfirm(autoConfirm);
        request.setAmount(amount);
        request.setAmountTip(tipAmount);
        setCurrency(request, currency);
        // The POS reference is used only when the user reference is null; an empty user reference
        // is kept.
        request.setUserReference(userReference != null ? userReference : posReference);
        request.setAuthCode(authCode);
        addCardData(request, interfaceType, iccTags, extendedProperties);
        request.setPurchaseLevel2Data(level2Data);
        // Always stamped offline; a null transaction date falls back to the current time.
        setOffline(request, true, transactionDate);
        request.setTerminalCapabilities(capabilities);
        request.setCredentialOnFile(credentialOnFile);
        request.setMerchantDefinedFields(merchantDefinedFields);
        return Client.getRequestXml(request);
    }

    /**
     * The offline request of a stored transaction; a cash or cheque one carries no card.
     */
    String buildOfflineRequest(RequestType type, String amount, String reference, Currency currency, String authCode,
                               String completionAmount, String receiptNumber, ProcessTypeEnum processType,
                               String completionAuthCode, String completionText, String posReference, boolean skipTipEntry,
                               boolean signatureRequired, Currency transactionCurrency, Date transactionDate,
                               String completionDate, TerminalCapabilities capabilities,
                               HashMap<String, String> additionalData, HashMap<String, String> merchantDefinedFields)
            throws CardEaseXMLRequestException {
        Request request = newRequest(type, PaymentType.PAYMENT_DEVICE);
        request.setAutoConfirm(skipTipEntry);
        // Completion values win over the originals when present: a non-empty completion amount, a
        // non-null completion auth code.
        request.setAmount(completionAmount != null && !completionAmount.isEmpty() ? completionAmount : amount);
        // The stored currency first, then the transaction currency when it is null.
        setCurrency(request, currency != null ? currency : transactionCurrency);
        request.setAuthCode(completionAuthCode != null ? completionAuthCode : authCode);
        request.setUserReference(posReference);
        setProcessType(request, processType);
        setOffline(request, true, transactionDate);
        request.setTerminalCapabilities(capabilities);
        // Merchant defined fields win; the additional data is sent only when they are null.
        request.setMerchantDefinedFields(merchantDefinedFields != null ? merchantDefinedFields : additionalData);
        return Client.getRequestXml(request);
    }

    /**
     * The refund of a stored offline refund, queued for sending later.
     */
    String buildRefundRequest(RequestType type, String sourceId, String reference, String amount, String authCode,
                              String completionAmount, String tipAmount, String receiptNumber, String posReference,
                              String completionAuthCode, String completionText, ProcessTypeEnum processType,
                              String completionDate, HashMap<String, String> merchantDefinedFields)
            throws CardEaseXMLRequestException {
        Request request = newRequest(type, PaymentType.PAYMENT_DEVICE);
        request.setAutoConfirm(true);
        // The completion text carries the gateway reference here, with no fallback to another
        // value.
        request.setCardEaseReference(completionText);
        request.setAmount(completionAmount != null && !completionAmount.isEmpty() ? completionAmount : amount);
        request.setAmountTip(tipAmount);
        // Uses the properties' currency, not a stored one, and unlike buildOfflineRequest adds no
        // offline date.
        setCurrency(request, properties.getCurrency());
        request.setAuthCode(completionAuthCode != null ? completionAuthCode : authCode);
        request.setUserReference(posReference);
        setProcessType(request, processType);
        request.setMerchantDefinedFields(merchantDefinedFields);
        return Client.getRequestXml(request);
    }

    /**
     * The stored request again, sent as the given message type.
     */
    static String buildRequest(String storedRequest, RequestType type) throws TransactionException {
        // Matches the first MessageType element, with or without attributes, and captures its
        // opening and closing tags. A null request, or one without the element, fails as
        // ServerRequestError.
        Matcher matcher = storedRequest == null ? null
                : Pattern.compile("(<MessageType(?:\\s[^>]*)?>)[^<]*(</MessageType>)").matcher(storedRequest);
        if (matcher == null || !matcher.find()) {
            throw new TransactionException(TransactionErrorCode.ServerRequestError);
        }
        // Only the text between the tags changes, e.g. "<MessageType>Auth</MessageType>" with Conf
        // becomes "<MessageType>Conf</MessageType>"; everything around it stays as stored.
        return storedRequest.substring(0, matcher.start()) + matcher.group(1) + type + matcher.group(2)
                + storedRequest.substring(matcher.end());
    }

    // ---- parts of every request

    private Request newRequest(RequestType type, PaymentType paymentType) {
        Request request = new Request();
        request.setRequestType(type);
        // TAP_TO_MOBILE reads the separate pair stored under "tapToMobileTerminalId" and
        // "tapToMobileTransactionKey". Any other payment type, null included, uses the
        // registration's pair.
        if (paymentType == PaymentType.TAP_TO_MOBILE) {
            request.setTerminalID(properties.get("tapToMobileTerminalId"));
            request.setTransactionKey(properties.get("tapToMobileTransactionKey"));
        } else {
            request.setTerminalID(properties.getTerminalId());
            request.setTransactionKey(properties.getTransactionKey());
        }
        addSoftware(request);
        return request;
    }

    private void addSoftware(Request request) {
        // Software name and version come from static values. register also calls this, so even
        // that request carries them.
        request.setSoftwareName(ChipDnaMobileProperties.getSoftwareName());
        request.setSoftwareVersion(ChipDnaMobileProperties.getSoftwareVersion());
        request.setApplicationId(properties.getApplicationIdentifier());
        request.setPosGuid(properties.getPosGuid());
    }

    private static void setCurrency(Request request, Currency currency) {
        if (currency != null) {
            // The numeric code is preferred, and the character code is used when it is null. A
            // null currency leaves the code unset.
            request.setCurrencyCode(currency.getNumericCode() != null ? currency.getNumericCode() : currency.getCharCode());
        }
    }

    private static void setProcessType(Request request, ProcessTypeEnum processType) {
        // Only CASH and CHEQUE set a subtype, as their lower-cased toString; every other process
        // type leaves it unset.
        if (processType == ProcessTypeEnum.CASH || processType == ProcessTypeEnum.CHEQUE) {
            request.setSubType(processType.toString().toLowerCase(Locale.US));
        }
    }

    private static void setOffline(Request request, boolean offline, Date date) {
        if (offline) {
            // A new formatter on each call, since SimpleDateFormat is not thread-safe. It formats
            // in the device's default time zone.
            request.setOfflineDateTime(new SimpleDateFormat(OFFLINE_DATE_TIME_FORMAT, Locale.US).format(date != null ? date : new Date()));
            request.setOfflineDateTimeFormat(OFFLINE_DATE_TIME_FORMAT);
        }
    }

    private static void addCardData(Request request, PinPad.InterfaceType interfaceType, List<ICCTag> iccTags,
                                    List<ExtendedProperty> extendedProperties) {
        if (iccTags != null && !iccTags.isEmpty()) {
            // The lists are copied, so the request does not share the caller's list; empty lists
            // count as absent.
            request.setICCTags(new ArrayList<>(iccTags));
        }
        if (extendedProperties != null && !extendedProperties.isEmpty()) {
            request.setExtendedProperties(new ArrayList<>(extendedProperties));
        }
        if (interfaceType != null) {
            // The contactless flag is set only when the interface type is known.
            request.setContactless(interfaceType.isContactless());
        }
    }

    /**
     * The text of the first element with this name in the request XML, or null.
     */
    private static String element(String xml, String name) {
        if (xml == null) return null;
        // Matches only an element holding plain text with optional attributes. One with child
        // elements, or a self-closing one, gives null.
        Matcher matcher = Pattern.compile("<" + name + "(?:\\s[^>]*)?>([^<]*)</" + name + ">").matcher(xml);
        if (!matcher.find()) return null;
        // &amp; is decoded last, so "&amp;lt;" becomes "&lt;" and not "<"; e.g. "A&amp;B" gives
        // "A&B".
        return matcher.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
