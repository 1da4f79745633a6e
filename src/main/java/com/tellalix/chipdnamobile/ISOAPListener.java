package com.tellalix.chipdnamobile;

import java.util.List;

/**
 * Receives the results of transaction history requests; a failed request delivers a null result
 * and its error code.
 */
public interface ISOAPListener {
    void retrievedTransactions(List<SOAPTransaction> transactions, ChipDnaMobileErrorCode errorCode);

    void retrievedTransactionStatistics(List<SOAPTransactionStatistics> statistics, ChipDnaMobileErrorCode errorCode);

    void retrievedTransaction(SOAPExtendedTransaction transaction, ChipDnaMobileErrorCode errorCode);
}
