/*
 * Converts a Mastercard PaymentOutcomeResponse into this module's types. toTransactionResponse
 * copies the response's fields into a TransactionResponse, taking six card details from the
 * optional partner data map. The other two functions read the same uirdMessageID and turn it into
 * either a TransactionUpdate or a UserNotification. Their ID sets do not overlap, so a single
 * response yields at most one non-null result across the two.
 */
package com.tellalix.chipdnamobile

import com.tellalix.ICCTag
import com.mastercard.cpos.facade.model.PaymentOutcomeResponse
import timber.log.Timber

/**
 * Holds the final result of a payment. cvmTags is an Array, so the generated equals and hashCode
 * compare it by reference rather than by its contents.
 */
data class TransactionResponse(
    val transactionId: String,
    val transactionOutcome: String,
    val authorizedAmount: String,
    val authorizationCode: String?,
    val authorizationResponseCode: String?,
    val cardBrandName: String,
    val maskedCardNumber: String,
    val externalReferenceId: String,
    val message: String,
    val issuer: String,
    val cardHash: String?,
    val issueNumber: String?,
    val cardReference: String?,
    val cardSchemeAccountType: String?,
    val cardSchemeId: String?,
    val primaryAccountReference: String?,
    val applicationPreferredName: String?,
    val applicationIdentifier: String?,
    val applicationCryptogram: String?,
    val applicationTransactionCounter: String?,
    val terminalVerificationResults: String?,
    val issuerApplicationData: String?,
    val applicationPANSequenceNumber: String?,
    val cvmTags: Array<ICCTag>?,
    val cvmAction: String?,
) {

}

/**Simple method to extend the base mastercard response (PaymentOutcomeResponse) and convert this to a TransactionResponse
 * */
internal fun PaymentOutcomeResponse.toTransactionResponse(): TransactionResponse {
    // Logs "null" when the response carries no partner data map.
    Timber.d("%s%s", "Partner Data Map: ", partnerDataMap?.toString() ?: "null")
    // Each partner value below is null when the map is absent or the key is missing. The six keys
    // must match exactly.
    val cardHash: String? = partnerDataMap?.get("cardHash")
    val issueNumber: String? = partnerDataMap?.get("issueNumber")
    val cardReference: String? = partnerDataMap?.get("cardReference")
    val cardSchemeAccountType: String? = partnerDataMap?.get("cardSchemeAccountType")
    val cardSchemeId: String? = partnerDataMap?.get("cardSchemeId")
    val primaryAccountReference: String? = partnerDataMap?.get("primaryAccountReference")
    // The response's cvmTags are only logged here and are not carried into the result.
    Timber.d("%s%s", "CVM Tags: ", cvmTags?.toString() ?: "null")

    // No ICC tags are mapped from the response
    val tags = emptyArray<ICCTag>()

    // authorizedAmount arrives as bytes and is decoded as UTF-8, with malformed bytes replaced
    // rather than thrown on.
    return TransactionResponse(
        transactionId = transactionId,
        transactionOutcome = transactionOutcome,
        authorizedAmount = authorizedAmount.decodeToString(),
        authorizationCode = authorizationCode,
        authorizationResponseCode = authorizationResponseCode,
        cardBrandName = cardBrandName,
        maskedCardNumber = maskedCardNumber,
        externalReferenceId = externalReferenceId,
        message = message,
        issuer = issuer,
        cardHash = cardHash,
        issueNumber = issueNumber,
        cardReference = cardReference,
        cardSchemeAccountType = cardSchemeAccountType,
        cardSchemeId = cardSchemeId,
        primaryAccountReference = primaryAccountReference,
        applicationPreferredName = applicationPreferredName,
        applicationIdentifier = applicationIdentifier,
        applicationCryptogram = applicationCryptogram,
        applicationTransactionCounter = applicationTransactionCounter,
        terminalVerificationResults = terminalVerificationResults,
        issuerApplicationData = issuerApplicationData,
        applicationPANSequenceNumber = applicationPANSequenceNumber,
        cvmTags = tags,
        cvmAction = cvmAction
    )
}

internal fun PaymentOutcomeResponse.mapToTransactionUpdate(): TransactionUpdate? {
    // The match is exact and case-sensitive. For example, "PRESENT_CARD" gives CardEntryPrompted,
    // while "present_card", a null ID or an unknown ID gives null.
    return when (uirdMessageID) {
        "AUTHORISING" -> {
            TransactionUpdate.OnlineAuthorisation
        }
        "PRESENT_CARD" -> {
            TransactionUpdate.CardEntryPrompted
        }
        "CARD_READ_OK_REMOVED_CARD" -> {
            TransactionUpdate.CardTapped
        }
        else -> {
            null
        }
    }

}

internal fun PaymentOutcomeResponse.mapToUserNotification(): UserNotification? {
    // Returns null for every ID that the progress mapper above handles, and also for null or
    // unknown IDs.
    return when (uirdMessageID) {
        "SEE_PHONE" -> {
            UserNotification.ReferToDevice
        }
        "TRY_AGAIN" -> {
            UserNotification.TryCardAgain
        }
        else -> {
            null
        }
    }
}
