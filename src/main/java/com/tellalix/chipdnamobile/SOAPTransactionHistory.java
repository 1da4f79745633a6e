/*
 * Gives lazy, single-instance access to a SOAP transaction history service built from
 * ChipDnaMobileProperties. Each request method checks its arguments on the calling thread, so bad
 * input throws straight to the caller. It then starts a new thread that converts the display dates
 * and calls the matching SOAPService request with the listener. dispose resets the service and
 * drops the instance, so the next getInstance reads the properties again.
 */
package com.tellalix.chipdnamobile;

public class SOAPTransactionHistory {
    private SOAPService service;
    private static SOAPTransactionHistory instance;

    private SOAPTransactionHistory() {
        ChipDnaMobileProperties properties = ChipDnaMobileProperties.getInstance();
        if (!properties.isTransactionHistorySupported()) {
            throw new IllegalStateException("Transaction history not supported");
        }
        if (!properties.hasCredentials()) {
            throw new IllegalStateException("WebMIS Username or/and Password not set");
        }

        String username = properties.getUsername();
        String password = properties.getPassword();
        String terminalId = properties.getTerminalId();
        String secretKey = properties.getSecretKey();
        // The endpoint is chosen by environment: dev when isDevEnvironment holds, otherwise live
        // when isLiveEnvironment holds, otherwise test; dev wins if both flags are set.
        String serviceUrl = properties.isDevEnvironment() ? "https://dev.gateway.example:20443/SOAP.asmx" : properties.isLiveEnvironment() ? "https://soap.gateway.example/SOAP.asmx" : "https://testsoap.gateway.example/SOAP.asmx";
        service = new SOAPService(serviceUrl, username, password, terminalId, secretKey);
    }

    /**
     * SOAP Transactions history instance
     *
     * @return instance
     */
    public static SOAPTransactionHistory getInstance() {
        if (instance != null) {
            return instance;
        }
        // If the constructor throws, instance stays null and the next call tries again.
        instance = new SOAPTransactionHistory();
        return instance;
    }

    /**
     * Dispose SOAP Transactions history instance;
     */
    public static void dispose() {
        if (instance != null) {
            instance.service.reset();
            instance = null;
        }
    }

    /**
     * @param fromDate start of the date range
     * @param toDate   end of the date range
     * @param listener Callback Listener
     */
    public void getTransactions(final String fromDate, final String toDate, final ISOAPListener listener) {
        DateUtils.validateDateRange(fromDate, toDate);
        // Results reach the caller only through listener, from the service call on this background
        // thread; the method itself returns at once.
        Thread thread = new Thread() {
            @Override
            public void run() {

                service.requestTransactions(listener, DateUtils.displayToFile(fromDate), DateUtils.displayToFile(toDate));
            }
        };
        thread.start();

    }

    /**
     * @param transactionDate Transaction date
     * @param guid            Transaction guid
     * @param listener        Callback Listener
     */
    public void getTransaction(final String transactionDate, final String guid, final ISOAPListener listener) {
        if (transactionDate == null) {
            throw new IllegalArgumentException("transactionDate should not be null");
        }
        // Called only to check the date format; the parsed value is discarded.
        DateUtils.parseDisplayDate(transactionDate);

        if (guid == null) {
            throw new IllegalArgumentException("guid should not be null");
        }

        Thread thread = new Thread() {
            @Override
            public void run() {
                service.requestExtendedTransaction(listener, DateUtils.displayToFile(transactionDate), guid);

            }
        };
        thread.start();

    }

    /**
     * @param fromDate start of the date range
     * @param toDate   end of the date range
     * @param listener Callback Listener
     */
    public void getTransactionsStatistics(final String fromDate, final String toDate, final ISOAPListener listener) {
        DateUtils.validateDateRange(fromDate, toDate);

        Thread thread = new Thread() {
            @Override
            public void run() {
                service.requestTransactionStatistics(listener, DateUtils.displayToFile(fromDate), DateUtils.displayToFile(toDate));
            }

        };
        thread.start();

    }
}
