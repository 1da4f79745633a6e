/*
 * Sends three kinds of query (transaction statistics, transaction lists and a single extended
 * transaction) to a SOAP web service over one SoapHttpClient. Results reach an ISOAPListener
 * through callbacks. sendRequest chooses between a full login, a session reset or a direct send,
 * based on the connection and on how long ago sessionStartTime was set. Each successful path ends
 * in performRequest, which refreshes sessionStartTime, parses the XML and dispatches by
 * SOAPReturnType. Failures at any step go to the listener through DateUtils instead of being
 * thrown, and reset forces the next request to log in again.
 */
package com.tellalix.chipdnamobile;

import java.io.IOException;
import java.util.Date;
import java.util.List;

class SOAPService {

    /**
     * Used only to build the login request.
     */
    private String terminalId, secretKey;
    private SoapHttpClient soapClient;
    /**
     * Null means no session. It is set to the current time after each successful login, session
     * reset or request, and it drives both age checks below.
     */
    private Date sessionStartTime;

    SOAPService(String url, String user, String password, String tid, String key) {

        terminalId = tid;
        secretKey = key;

        soapClient = new SoapHttpClient(url, user, password);
    }

    void reset() {
        sessionStartTime = null;
        soapClient.close();
    }

    void requestTransactionStatistics(ISOAPListener listener, String startUTC, String endUTC) {
        String request = SoapRequestBuilder.buildTransactionStatisticsRequest(startUTC, endUTC);

        sendRequest(request, SOAPReturnType.TransactionStatistics, listener);
    }

    void requestTransactions(ISOAPListener listener, String settlementUTC, String transactionUTC) {
        String request = SoapRequestBuilder.buildTransactionsRequest(settlementUTC, transactionUTC);

        sendRequest(request, SOAPReturnType.Transactions, listener);
    }

    void requestExtendedTransaction(ISOAPListener listener, String guid, String onlyGuidsInList){
        String request = SoapRequestBuilder.buildExtendedTransactionRequest(guid, onlyGuidsInList);

        sendRequest(request, SOAPReturnType.ExtendedTransaction, listener);
    }

    /**
     * The staleness check must come first, because a session older than 15 minutes is also older
     * than 13. For example, at 10 minutes old the request goes straight out, at 14 minutes the
     * session is reset, and at 16 minutes or after a disconnect a full login runs.
     */
    private synchronized void sendRequest(String request, final SOAPReturnType type, final ISOAPListener listener) {

        if(isAuthenticationStale()) { // Just completely re-authenticate first

            logInWithCredentials(request, type, listener);

        } else if (isSessionExpired()) { // Reset the session before performing the request

            authenticate(request, type, listener);
        }
        else { // Session is still valid so send the request directly

            performRequest(request, type, listener);
        }
    }

    private void authenticate(final String originalRequest, final SOAPReturnType type, final ISOAPListener listener) {

        // Tries the cheaper session reset before falling back to a full login.
        String request = SoapRequestBuilder.buildSessionResetRequest();
        soapClient.send(request, (response, code) -> {

                // A transport error goes straight to the listener with no retry through login.
                if (code != null) {
                    DateUtils.dispatchError(listener, type, code);
                    return;
                }

                XmlResponseParser parser = new XmlResponseParser();

                if (parser.parse(response) == false) {
                    DateUtils.dispatchError(listener, type, ChipDnaMobileErrorCode.ErrorParsingResponseXml);
                    return;
                }

                String error = parser.getErrorCode();
                if (error != null) {
                    DateUtils.dispatchError(listener, type, DateUtils.parseErrorCode(error));
                    return;
                }

                // Only a call result that parses as true, ignoring case, counts as success. Any
                // other value, including null, falls through to a full login.
                if (Boolean.parseBoolean(parser.getCallResult())) {
                    // Session is reset use our old request and return
                    sessionStartTime = new Date();
                    performRequest(originalRequest, type, listener);
                    return;
                }

                // Session reset has failed so log into the webservice proper
                logInWithCredentials(originalRequest, type, listener);
        });
    }

    /**
     * Has no further fallback: any failure is reported and the original request is dropped.
     */
    private void logInWithCredentials(final String originalRequest, final SOAPReturnType type, final ISOAPListener listener) {

        String request = SoapRequestBuilder.buildLoginRequest(terminalId, secretKey);

        soapClient.send(request, (response, error) -> {

            if (error != null) {
                DateUtils.dispatchError(listener, type, error);
                return;
            }

            XmlResponseParser responseParser = new XmlResponseParser();
            if (responseParser.parse(response) == false) {
                DateUtils.dispatchError(listener, type, ChipDnaMobileErrorCode.ErrorParsingResponseXml);
                return;
            }

            String soapError = responseParser.getErrorCode();
            if (soapError != null) {
                DateUtils.dispatchError(listener, type, DateUtils.parseErrorCode(soapError));
                return;
            }

            // Re-logged into the SOAP WebServices so update our time and call back.
            sessionStartTime = new Date();
            // Runs the request the caller actually asked for, now that the new session is in
            // place.
            performRequest(originalRequest, type, listener);
        });
    }

    private void performRequest(String request, final SOAPReturnType type, final ISOAPListener listener) {

        soapClient.send(request, (response, error) -> {

            if (error != null) {
                DateUtils.dispatchError(listener, type, error);
                return;
            }

            XmlResponseParser responseParser = new XmlResponseParser();
            if (responseParser.parse(response) == false) {
                DateUtils.dispatchError(listener, type, ChipDnaMobileErrorCode.ErrorParsingResponseXml);
                return;
            }

            String soapError = responseParser.getErrorCode();
            if (soapError != null) {
                DateUtils.dispatchError(listener, type, DateUtils.parseErrorCode(soapError));
                return;
            }

            // Successful call so refresh the session time.
            sessionStartTime = new Date();

            // The deliver methods call isEmpty on this value, so a null call result throws there
            // instead of reaching the listener.
            String data = responseParser.getCallResult();

            // Every SOAPReturnType constant has a branch. A new constant without one would make
            // the listener receive nothing.
            if(type == SOAPReturnType.TransactionStatistics)
                deliverTransactionStatistics(listener, data);
            else if(type == SOAPReturnType.Transactions)
                deliverTransactions(listener, data);
            else if(type == SOAPReturnType.ExtendedTransaction)
                deliverExtendedTransaction(listener, data);
        });
    }

    private void deliverTransactions(ISOAPListener listener, String data) {

        // An empty payload and a payload that fails to parse are both reported as DataNotAvailable
        // with a null result, so the listener cannot tell them apart.
        if(data.isEmpty()) {
            DateUtils.notifyTransactions(listener, (List)null, ChipDnaMobileErrorCode.DataNotAvailable);
            return;
        }

        List<SOAPTransaction> transactions = null;

        try
        {
            // Only IOException is caught; unchecked exceptions from the parser propagate out of
            // the callback.
            transactions = SoapTransactionParser.parseTransactions(data);
        }
        catch (IOException e) {

            DateUtils.notifyTransactions(listener, (List)null, ChipDnaMobileErrorCode.DataNotAvailable);
            return;
        }

        DateUtils.notifyTransactions(listener, transactions, null);
    }

    private void deliverTransactionStatistics(ISOAPListener listener, String data) {

        if(data.isEmpty()) {
            DateUtils.notifyTransactionStatistics(listener, null, ChipDnaMobileErrorCode.DataNotAvailable);
            return;
        }

        List<SOAPTransactionStatistics> statistics = null;

        try
        {
            statistics = SoapTransactionParser.parseTransactionStatistics(data);
        }
        catch (IOException e) {

            DateUtils.notifyTransactionStatistics(listener, null, ChipDnaMobileErrorCode.DataNotAvailable);
            return;
        }

        DateUtils.notifyTransactionStatistics(listener, statistics, null);
    }

    private void deliverExtendedTransaction(ISOAPListener listener, String data) {

        if(data.isEmpty()) {
            DateUtils.notifyTransaction(listener, (SOAPExtendedTransaction)null, ChipDnaMobileErrorCode.DataNotAvailable);
            return;
        }

        SOAPExtendedTransaction transaction = null;

        try
        {
            // Parse failures are handled the same way as in deliverTransactions: DataNotAvailable
            // with a null transaction.
            transaction = SoapTransactionParser.parseExtendedTransaction(data);
        }
        catch(IOException ex) {
            DateUtils.notifyTransaction(listener,(SOAPExtendedTransaction)null, ChipDnaMobileErrorCode.DataNotAvailable);
            return;
        }

        DateUtils.notifyTransaction(listener, transaction, null);

    }

    /**
     * Integer division counts whole minutes, so 13 min 59 s gives 13 and is not expired, while 14
     * min 0 s is. If the device clock moves backward, the elapsed time is negative and the session
     * never counts as expired.
     */
    private boolean isSessionExpired() {

        if (sessionStartTime == null)
            return true;

        Date current = new Date();

        long minutes = ((current.getTime() - sessionStartTime.getTime()) / 60000);

        if (minutes > 13)
            return true;

        return false;
    }

    /**
     * A full login is needed when the client reports it is not connected, when there is no
     * session, or at 16 or more whole minutes. For example, 15 min 59 s still counts as 15 and is
     * not stale.
     */
    private boolean isAuthenticationStale() {

        if (!soapClient.isConnected())
            return true;

        if (sessionStartTime == null)
            return true;

        Date current = new Date();

        long minutes = ((current.getTime() - sessionStartTime.getTime()) / 60000);
        if (minutes > 15)
            return true;

        return false;
    }

    /**
     * Chooses both the parser and the listener callback in performRequest, and also labels errors
     * passed to dispatchError.
     */
    enum SOAPReturnType
    {
        TransactionStatistics,
        Transactions,
        ExtendedTransaction
    }
}
