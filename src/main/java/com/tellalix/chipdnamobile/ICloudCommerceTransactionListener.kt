package com.tellalix.chipdnamobile

/**
 * Callbacks for a transaction. They deliver state updates, user notifications, the final response
 * and errors, each with its own payload type.
 */
interface ICloudCommerceTransactionListener {
    /**
     * Called when there is a transaction update.
     *
     * @param transactionUpdate New state of the transaction.
     */
    fun onTransactionUpdate(transactionUpdate: TransactionUpdate)

    /**
     * Called when the transaction has finished.
     *
     * @param transactionResponse Contains the results of the transaction.
     */
    fun onTransactionFinished(transactionResponse: TransactionResponse)

    /**
     * Called when the transaction has errored.
     *
     * @param error Details of the error.
     */
    fun onTransactionError(error: CloudCommerceError)

    /**
     * Called when the user should be notified of an event.
     *
     * @param userNotification Details for the notification.
     */
    fun onUserNotification(userNotification: UserNotification)
}
