package com.tellalix.chipdnamobile

import com.tellalix.ICCTag

/**
 * The generated equals and hashCode compare cvmTags by array reference, not contents, so two
 * responses holding equal tags in separate arrays are unequal. Nullable fields may carry null.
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
