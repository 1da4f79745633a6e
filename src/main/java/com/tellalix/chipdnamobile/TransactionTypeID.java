/*
 * Fixed set of integer-coded transaction type constants, with fromCode turning a code back into
 * the matching shared instance.
 */
package com.tellalix.chipdnamobile;

public class TransactionTypeID {
    public static final TransactionTypeID Auth = new TransactionTypeID(0);
    public static final TransactionTypeID LinkedRefund = new TransactionTypeID(1);
    public static final TransactionTypeID AccountVerification = new TransactionTypeID(3);
    public static final TransactionTypeID OfflineAuth = new TransactionTypeID(4);
    public static final TransactionTypeID VoiceReferral = new TransactionTypeID(5);
    public static final TransactionTypeID StandaloneRefund = new TransactionTypeID(6);
    public static final TransactionTypeID DeferredAuth = new TransactionTypeID(30);
    private int code;

    /**
     * Package-private, so new instances can only be made from this package; such an instance is
     * not == a constant even with an equal code, since no equals is defined.
     */
    TransactionTypeID(int code) {
        this.code = code;
    }

    public int getTransactionTypeID() {
        return this.code;
    }

    static TransactionTypeID fromCode(int codeToGet) {
        if (codeToGet == Auth.getTransactionTypeID()) {
            return Auth;
        } else if (codeToGet == LinkedRefund.getTransactionTypeID()) {
            return LinkedRefund;
        } else if (codeToGet == AccountVerification.getTransactionTypeID()) {
            return AccountVerification;
        } else if (codeToGet == OfflineAuth.getTransactionTypeID()) {
            return OfflineAuth;
        } else if (codeToGet == VoiceReferral.getTransactionTypeID()) {
            return VoiceReferral;
        } else if (codeToGet == StandaloneRefund.getTransactionTypeID()) {
            return StandaloneRefund;
        } else {
            // A code with no constant, such as 2 or 7, gives null, so callers must handle a null
            // result.
            return codeToGet == DeferredAuth.getTransactionTypeID() ? DeferredAuth : null;
        }
    }
}
